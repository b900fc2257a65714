/*
 * Drives the save and cancel buttons of the panel shown while a tree is moved on the map.
 * Locations live in settings behind TreeManager. updateLocation copies the currently saved
 * coordinates into the old-location slot. cancelMove reads that slot back through createTreePoint
 * to put the tree where it was. When the activity is in mode 1, saveTree also reopens the record
 * and flags its data set for upload. showSaveState must run before saveTree, because in this class
 * it is where selectedTreeId is set.
 */
package app.tree.manager;

import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.core2.SettingsManager;
import app.core2.SyncManager;
import app.entity.DataSet;
import app.formula.Utils;
import app.map.overlay.TreeOverlay;
import app.store2.DatabaseManager;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.MapActivity;

import org.osmdroid.util.GeoPoint;

public class MoveTreeController implements View.OnClickListener {


    transient public View parentView=null;
    transient public MapActivity activity = null;
    transient public TreeManager treeManager = null;
    transient public TreeOverlay treeRecord = null;

    /**
     * Id of a view to click later through clickPendingView; -1 means none, and findViewById
     * returns null for it.
     */
    transient public int pendingViewId = -1;
    public DatabaseManager database = null;
    public String selectedTreeId = null;
    public Utils.GeometryType2 geometryMode = Utils.GeometryType2.Point;
    /**
     * records may be null here, but it must be set through setTreeRecord before saveTree or
     * cancelMove run, as both call into it.
     */
    public MoveTreeController(View parent,TreeManager manager,MapActivity owner,TreeOverlay records){
        if(parent == null){
            throw new IllegalArgumentException("parent should not be null !!!");
        }
        if(owner == null){
            throw new IllegalArgumentException("activity should not be null !!!");
        }
        if(manager == null){
            throw new IllegalArgumentException("treeManager should not be null !!!");
        }
        parentView = parent;
        activity = owner;
        treeManager = manager;
        treeRecord = records;

        Button b = (Button)parent.findViewById(R.id.save);
        b.setOnClickListener(this);

        b = (Button)parent.findViewById(R.id.cancel_move);
        b.setOnClickListener(this);

        SyncManager.getInstance(owner);
        database = DatabaseManager.getInstance(activity);


    }

    /**
     * -1 marks a missing coordinate. With only two entries, altitude defaults to -1, so {52.1,
     * 4.3} gives the point (52.1, 4.3, -1). If latitude or longitude is -1, or nothing is stored,
     * the method returns null and saves nothing; otherwise it also writes the location back as the
     * current fix.
     */
    public  static GeoPoint createTreePoint(TreeManager manager){
        GeoPoint point = null;
        double latlng [] = manager.getLatLng();
        if(latlng != null) {
            double latitude = latlng[0];
            double longitude = latlng[1];
            double altitude = -1;
            if(latlng.length > 2) {
                altitude = latlng[2];
            }

            if(latitude != -1 && longitude != -1) {
                app.tree.manager.GeoPoint location = new app.tree.manager.GeoPoint();
                location.setLatitude(latitude);
                location.setLongitude(longitude);
                location.setAltitude(altitude);
                manager.saveGeoPoint(location);
                point = new GeoPoint(latitude,longitude,altitude);
            }
        }
        return point;

    }

    public void  saveTree(){
        long treeId = treeManager.getCurrentId();
        treeRecord.deselectTree(false,treeId);
        updateLocation();
        if(activity.mode == 1){
            activity.resumeSelectedRecord(treeId,true);
            DataSet dataSet = database.getDataSetByRef(selectedTreeId);
            // Only a data set whose sort order equals the to-be-uploaded status is re-flagged. A
            // locked one becomes updated; an unlocked one becomes device-new and is then locked on
            // the object.
            if(dataSet != null && dataSet.getSortOrder() == DatabaseManager.getSyncStatusToBeUploaded()){
                if(dataSet.getLocked()){
                    database.updateCreatedBy(DatabaseManager.getDataSetStatusUpdated(), selectedTreeId);
                }else{
                    database.updateCreatedBy(DatabaseManager.getDataSetStatusDeviceNew(), selectedTreeId);
                    dataSet.setLocked(true);
                }

                // The background upload starts only when this settings check passes; otherwise
                // only the local status changes.
                if (SettingsManager.isTrueForUserFalseForDemo(activity)) {
                    SyncManager.getInstance(activity).sendDataSetInBackground(selectedTreeId);
                }
            }
        }
    }

    public void  cancelMove(){
        GeoPoint point = createTreePoint(treeManager);
        if(point != null) {
            // The tree is restored only from a stored old location; without one, nothing on the
            // map or in settings changes.
            treeRecord.selectCurrentTree(false,point);
            updateLocation();
        }
    }

    public void  clickPendingView(){
        View v = activity.findViewById(pendingViewId);
        if(v!= null){
            v.performClick();
        }
    }

    public void setMode(Utils.GeometryType2 mode){
        geometryMode = mode;
    }

    public void setTreeRecord(TreeOverlay treeRecord){
        this.treeRecord = treeRecord;
    }
    public  void showSaveState(String treeId) {
        selectedTreeId = treeId;
        LinearLayout bottom =   (LinearLayout) activity.findViewById(R.id.view_bottom_nav);
        final Button nextButton = (Button) activity.findViewById(R.id.btn_addTree_next);
        final ImageButton drawerButton =  (ImageButton) activity.findViewById(R.id.btn_drawer);
        final ImageButton backButton =  (ImageButton) activity.findViewById(R.id.btn_back);
        final ImageButton searchButton =  (ImageButton) activity.findViewById(R.id.btn_search);
        final ImageButton collectButton =  (ImageButton) activity.findViewById(R.id.btn_collect_gps);
        searchButton.setVisibility(View.GONE);
        collectButton.setVisibility(View.VISIBLE);
        activity.addTreeMode(false);
        bottom.setVisibility(View.INVISIBLE);
        parentView.setVisibility(View.INVISIBLE);
        nextButton.setCompoundDrawablesWithIntrinsicBounds(0,  0, R.drawable.ic_done_black, 0);
        nextButton.setTag(R.string.save);
        nextButton.setVisibility(View.VISIBLE);
        drawerButton.setVisibility(View.INVISIBLE);
        backButton.setVisibility(View.VISIBLE);
    }
    public  void  showWarning(int id,int yesNo){


        activity.showConfirmDialog(id, R.string.warning, yesNo, R.string.yes, R.string.no);

    }
    public  void  updateLocation(){
        String name = treeManager.getCurrentName();
        if(geometryMode == Utils.GeometryType2.Point) {
            double[] coords = treeManager.getCurrentCoords();
            // Both coordinates at -1 mean no saved location, so the fields are cleared instead of
            // storing -1 as the restore point. getCurrentCoords must return at least three values,
            // because coords[2] is read.
            if(coords[0] == -1 && coords[1] == -1){
                treeManager.resetFields();
            }else {
                treeManager.updatePoint(coords[0], coords[1], coords[2]);
            }
            parentView.setVisibility(View.GONE);


        } else{

            // An empty name clears the location and path first, and the empty name is then still
            // stored.
            if(name.equals("")){
                treeManager.resetFields();
            }
            treeManager.saveTreeName(name);

        }
        // Both branches end by re-enabling the next button that showSaveState set up as the save
        // action.
        Button nextButton = (Button) activity.findViewById(R.id.btn_addTree_next);
        nextButton.setEnabled(true);
        nextButton.setTextColor(activity.getResources().getColor(android.R.color.black));
    }

    @Override
    public void onClick(View view) {
        if(view.getId() == R.id.save){
            saveTree();
        }
        if(view.getId() == R.id.cancel_move){
            cancelMove();
            long treeId = treeManager.getCurrentId();
            // Cancel reopens the record with false, where saveTree passes true.
            if(activity.mode == 1){
                activity.resumeSelectedRecord(treeId,false);
            }
        }
    }
}
