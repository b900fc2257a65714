/*
 * Tap handling and a record menu for one tree's geometry, drawn as a GeoPathOverlay path with a
 * stroke width of 9. onSingleTapConfirmed() tests a 100-pixel square around the touch against the
 * path points; on a hit it either broadcasts the tree id for selection or, through showTreeMenu(),
 * opens a PopupMenu. Its anonymous listener handles route, navigate, edit and move actions,
 * looking records up through DatabaseManager and SyncManager2. The listener reaches the overlay's
 * dialog, activity and busy flag through the static accessors at the end, and the busy flag makes
 * edit and move return early while it is set. getIdsAt() runs the same hit test and returns the
 * tree id.
 */
package app.map.overlay;

import android.content.Context;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import app.core2.SettingsManager;
import app.core2.SyncManager2;
import app.entity.DataSet;
import app.entity.DataSetItem;
import app.popup.ListItem;
import app.popup.PopupMenu;
import app.store2.DatabaseManager;
import app.formula.Utils;

import com.welvavex.urbanforestry.R;
import com.welvavex.urbanforestry.activity.DatasetEditorActivity;
import com.welvavex.urbanforestry.activity.MapActivity;
import com.welvavex.mobile.android.map.WelvavexMapView;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;

import java.util.ArrayList;
import java.util.List;

public class TreeSelectOverlay extends GeoPathOverlay {

    public transient WelvavexMapView mapView;
    public transient Context context;
    public transient MapActivity mapActivity = null;
    /**
     * Replaced with a new PopupMenu on each showTreeMenu call; the listener reads items back from
     * it.
     */
    public PopupMenu treeDialog = null;
    public long treeId;
    public int index;
    /**
     * Checked at the start of onEditClick and onMoveClick; both set it before their main work and
     * clear it afterwards.
     */
    public transient boolean busy = false;
    public int mode;

    /**
     * The gps-only and editable flags are pushed to the map view before it is stored; they live on
     * the view, not on this overlay.
     */
    public TreeSelectOverlay(Context context, MapActivity activity, WelvavexMapView mapView, boolean gpsMode, boolean editMode, int overlayMode) {
        super(context);

        this.context = context;
        mapActivity = activity;
        mapView.setIsGpsOnly(gpsMode);
        mapView.setIsEditable(editMode);
        this.mapView = mapView;
        mode = overlayMode;
        setStrokeWidth(9.0f);
        // −1 marks that no tree has been set; getIdsAt filters out only 0, not −1.
        treeId = -1;
        index = 0;
    }

    public int getMode() {
        return mode;
    }

    public int getIndex() {
        return index;
    }

    public long getTreeId() {
        return treeId;
    }

    public void setEditable(boolean isEditable) {
        this.mapView.setIsEditable(isEditable);
    }

    public void setGpsOnly(boolean isGpsOnly) {
        this.mapView.setIsGpsOnly(isGpsOnly);
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public void setTreeId(long treeId) {
        this.treeId = treeId;
    }

    /**
     * Builds a one-entry menu for the current treeId and shows it at (x, y) over the map view;
     * nothing is shown when mapView is null.
     */
    public final void showTreeMenu(int x, int y) {
        long treeId = this.treeId;

        // The tree id is stored in the ListItem, and each action later reads it back through
        // getTimestamp().
        ListItem treeInfo = new ListItem(3, "tree", null, treeId);
        treeDialog = new PopupMenu(context, 1, treeId, mapActivity, Utils.GeometryType2.Line);

        String dialogTitle = context.getString(R.string.info);

        treeDialog.addItem(treeInfo, dialogTitle);

        PopupMenu.ActionListener listener = new PopupMenu.ActionListener() {
            // Fetched once, when the listener is created, and shared by the edit and move actions.
            public SyncManager2 syncManager = SyncManager2.getInstance(context);

            @Override
            public void onRouteClick(PopupMenu dialog, int itemIndex, int listId) {
                // Route and navigate ignore the busy flag and clear it after passing the record id
                // to the activity.
                ListItem item = getDialog(TreeSelectOverlay.this).getItem(itemIndex);
                getMapActivity(TreeSelectOverlay.this).openInMapApp(item.getTimestamp());
                setBusy(TreeSelectOverlay.this, false);
            }

            @Override
            public void onNavigateClick(PopupMenu dialog, int itemIndex, int listId) {
                ListItem item = getDialog(TreeSelectOverlay.this).getItem(itemIndex);
                getMapActivity(TreeSelectOverlay.this).startNavigation(item.getTimestamp());
                setBusy(TreeSelectOverlay.this, false);
            }

            @Override
            public void onEditClick(PopupMenu dialog, int itemIndex, int listId) {
                ListItem item = getDialog(TreeSelectOverlay.this).getItem(itemIndex);
                // The item is looked up before the busy check, so getItem runs even when the
                // action then returns early.
                if (isBusy(TreeSelectOverlay.this)) {
                    return;
                }

                DatabaseManager dataMgr = DatabaseManager.getInstance(context);

                // A missing record shows the locked message and clears busy.
                DataSetItem m_dataSetItem = dataMgr.getDataSetItemById(item.getTimestamp());
                if (m_dataSetItem == null) {
                    Toast.makeText(context, context.getString(R.string.dataset_locked), Toast.LENGTH_SHORT).show();
                    setBusy(TreeSelectOverlay.this, false);
                    return;
                }

                // The section name is looked up before the data set is checked for null.
                String sectionName = dataMgr.getSectionByName(m_dataSetItem.getDescription()).getCategory();

                DataSet dataSet = dataMgr.getDataSetById(m_dataSetItem.getDataSetId());
                // A missing data set shows the message here, then reaches the else branch below,
                // which clears busy.
                if (dataSet == null) {
                    Toast.makeText(context, context.getString(R.string.dataset_locked), Toast.LENGTH_SHORT).show();
                }

                // Editing needs both a data set and the activity's canEdit(); an ignored record
                // shows an error dialog and returns before busy is set.
                if (dataSet != null && getMapActivity(TreeSelectOverlay.this).canEdit()) {
                    if (syncManager.isIgnored(dataSet.getNotes())) {
                        getMapActivity(TreeSelectOverlay.this).showErrorDialog(R.string.warning, R.string.record_locked, R.string.ok);
                        return;
                    }
                    // The record id is marked stale before the editor opens; the intent carries
                    // its layout, section, instance position and id, and request code 3.
                    syncManager.addStaleId(dataSet.getNotes());
                    setBusy(TreeSelectOverlay.this, true);
                    Intent editIntent = new Intent(getMapActivity(TreeSelectOverlay.this), DatasetEditorActivity.class);
                    editIntent.putExtra("LAYOUT_ID", dataSet.getTag());
                    editIntent.putExtra("SECTION_NAME", sectionName);
                    editIntent.putExtra("DATASET_INSTANCE_NO", m_dataSetItem.getPosition());
                    editIntent.putExtra("DATASET_ID", dataSet.getNotes());
                    editIntent.putExtra("FIELDS_MODE", 1);
                    getMapActivity(TreeSelectOverlay.this).startActivityForResult(editIntent, 3);
                    dialog.dismiss();
                    setBusy(TreeSelectOverlay.this, false);
                } else {
                    setBusy(TreeSelectOverlay.this, false);
                }
            }

            @Override
            public void onMoveClick(PopupMenu dialog, int itemIndex, int listId) {
                // Move follows the same busy, record and data-set checks as edit, but does not
                // consult canEdit().
                ListItem item = getDialog(TreeSelectOverlay.this).getItem(itemIndex);
                if (isBusy(TreeSelectOverlay.this)) {
                    return;
                }

                DatabaseManager dataMgr = DatabaseManager.getInstance(context);

                DataSetItem m_dataSetItem = dataMgr.getDataSetItemById(item.getTimestamp());
                if (m_dataSetItem == null) {
                    setBusy(TreeSelectOverlay.this, false);
                    return;
                }

                DataSet dataSet = dataMgr.getDataSetById(m_dataSetItem.getDataSetId());
                if (dataSet == null) {
                    Toast.makeText(context, context.getString(R.string.dataset_locked), Toast.LENGTH_SHORT).show();
                    setBusy(TreeSelectOverlay.this, false);
                    return;
                }

                // An ignored record shows the error dialog and returns before busy is set.
                if (syncManager.isIgnored(dataSet.getNotes())) {
                    getMapActivity(TreeSelectOverlay.this).showErrorDialog(R.string.warning, R.string.record_locked, R.string.ok);
                    return;
                }
                setBusy(TreeSelectOverlay.this, true);
                // The next button is tagged "1" under the actions key before tracking starts.
                Button nextButton = getMapActivity(TreeSelectOverlay.this).findViewById(R.id.btn_addTree_next);
                nextButton.setTag(R.string.actions, "1");

                // The path is flattened into space-separated latitude/longitude pairs with six
                // decimals: points (45.5, −73.25) and (45.6, −73.3) give "45.500000 -73.250000
                // 45.600000 -73.300000".
                List<GeoPoint> points = getPoints();
                String pointsString = "";
                for (GeoPoint point : points) {
                    if (!pointsString.equals("")) {
                        pointsString = pointsString + " ";
                    }

                    pointsString = pointsString + String.format("%.6f", point.getLatitudeE6() / 1E6) + " " + String.format("%.6f", point.getLongitudeE6() / 1E6);
                }

                // The same string is saved in settings and then passed to startTrack along with
                // the record id.
                SettingsManager.setGeoPath(pointsString, context);

                syncManager.addStaleId(dataSet.getNotes());

                getMapActivity(TreeSelectOverlay.this).setLayoutItemId(m_dataSetItem.getKey());

                // The record's key is set on the activity before tracking starts, and the record
                // layer is hidden after.
                getMapActivity(TreeSelectOverlay.this).startTrack(pointsString, item.getTimestamp());

                getMapActivity(TreeSelectOverlay.this).hideRecordLayer();

                setBusy(TreeSelectOverlay.this, false);

            }
        };

        treeDialog.setActionListener(listener);

        if (mapView != null)
            treeDialog.showAt(x, y, 0, 0, mapView);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e, MapView mapView) {
        // The hit area is a square 100 pixels wide centred on the touch.
        MapView.Projection proj = mapView.getProjection();

        // closed square of 100 px around the touch point
        List<GeoPoint> pointList = new ArrayList<>();

        // Corners run clockwise from the top-left and the first is repeated to close the ring: a
        // tap at (200, 300) gives (150, 250), (150, 350), (250, 350), (250, 250), (150, 250).
        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() - 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() + 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() + 50, e.getY() + 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() + 50, e.getY() - 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() - 50));

        // A hit counts only when the square meets the path and the view is not in
        // select-by-polygon mode.
        if (Utils.polygonsIntersect(pointList, getPoints()) && !this.mapView.getIsSelectByPoly()) {
            if (mapActivity.mode == 1) {
                // Acts only in activity mode 1, when the tree action panel is hidden and the next
                // button's text is not the save label, compared case-insensitively.
                if (mapActivity.findViewById(R.id.tree_action).getVisibility() != View.VISIBLE &&
                        !((Button) mapActivity.findViewById(R.id.btn_addTree_next)).getText().toString().equalsIgnoreCase(context.getString(R.string.save)) &&
                        mapActivity.mode == 1) {
                    // In select mode the tree id is broadcast with the SELECTSHAPE action instead
                    // of opening the menu.
                    if (this.mapView.getIsSelectMode()) {
                        Intent intent = new Intent();
                        intent.setAction("com.welvavex.urbanforestry.SELECTSHAPE");
                        intent.putExtra("SELECT_TREE_ID", this.treeId);
                        mapActivity.sendBroadcast(intent);
                    } else {
                        // The menu opens at the touch position only while the activity's next
                        // button is not shown.
                        if (!mapActivity.isNextButtonShown()) {
                            this.showTreeMenu((int) e.getX(), (int) e.getY());
                        }
                    }
                }
            }
            // Any hit consumes the tap, even when the mode checks above stopped anything from
            // happening.
            return true;
        } else {
            return false;
        }
    }

    /**
     * Gives the same 100-pixel square hit test as onSingleTapConfirmed, but returns ids instead of
     * acting, without the select-by-polygon check.
     */
    public ArrayList<Integer> getIdsAt(MotionEvent e, MapView mapView) {
        MapView.Projection proj = mapView.getProjection();
        proj.fromPixels(e.getX(), e.getY());

        List<GeoPoint> pointList = new ArrayList<>();

        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() - 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() + 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() + 50, e.getY() + 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() + 50, e.getY() - 50));
        pointList.add((GeoPoint) proj.fromPixels(e.getX() - 50, e.getY() - 50));

        ArrayList<Integer> ids = new ArrayList<>();
        // The result holds at most one id, and none when the square misses or treeId is 0.
        if (Utils.polygonsIntersect(pointList, getPoints()) && (this.getTreeId() != 0)) {
            // The long id is turned into text and parsed as an int, so an id outside int range
            // makes Integer.valueOf throw NumberFormatException.
            ids.add(Integer.valueOf(String.valueOf(this.getTreeId())));
        }
        return ids;
    }

    /**
     * Static accessors through which the anonymous menu listener reads and changes this overlay's
     * state.
     */
    public static MapActivity getMapActivity(TreeSelectOverlay tso) {
        return tso.mapActivity;
    }

    /**
     * Returns the value it stored, so a call can be used inline as a boolean.
     */
    public static boolean setBusy(TreeSelectOverlay tso, boolean isBusy) {
        tso.busy = isBusy;
        return isBusy;
    }

    public static boolean isBusy(TreeSelectOverlay tso) {
        return tso.busy;
    }

    public static PopupMenu getDialog(TreeSelectOverlay tso) {
        return tso.treeDialog;
    }

}
