/*
 * Keeps the state of a tree move in settings and loads tree lists off the UI thread. startFetch
 * stores the request under the object lock, then on the UI thread cancels any pending fetchTask
 * and posts it one second later. Calls made in quick succession therefore collapse into one fetch
 * that uses the last parameters. fetchTask starts a new thread that either builds a one-item list
 * from the saved location (type 2) or queries the database, and hands the result to the controller
 * on that thread. The handler is made at construction, so the first getInstance call must come
 * from a thread with a Looper.
 */
package app.tree.manager;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;

import app.core2.SettingsManager;
import app.entity.DataSetItem;
import app.entity.Property;
import app.formula.BoundingBox;
import app.store2.DatabaseManager;
import app.util.Logger;

import java.util.ArrayList;
import java.util.List;

// controls all operations done with trees
public final class TreeManager {
    // listens trees fetch operations
    public interface TreeListener {
        void onTreesLoaded(List<DataSetItem> trees);
    }

    /**
     * Called from the fetcher thread, not the UI thread; with no controller set, loaded lists are
     * dropped.
     */
    public transient TreeListener controller = null;
    public Context      context    = null;
    public DatabaseManager treeDatabase = null;

    /**
     * Request parameters written by startFetch and read by the fetcher. Both sides use the
     * TreeManager lock, so one fetch sees a consistent set.
     */
    public long locationId;
    public  int    requestType;

    public static TreeManager  instance;

    public long getCurrentId(){return SettingsManager.getMoveTreeId(context);}
    public double [] getLatLng(){ return SettingsManager.getOldLocation(context);}
    public void resetFields(){
        SettingsManager.resetLocation(context);
        SettingsManager.clearGeoPath(context);
    }
    public String getCurrentName(){return SettingsManager.getGeoPath(context);}

    public ArrayList<Property> selectedTrees;
    public ArrayList<String> names;

    public final Handler handler = new Handler();

    public final Runnable fetchTask = new Runnable() {
        @Override
        public void run() {

            Runnable runnable = new Runnable() {

                @Override
                public void run() {
                    List<DataSetItem> list = null;
                    final int type;
                    final long id;
                    final ArrayList<Property> trees;
                    final ArrayList<String> elementNames;
                    // Copied under the lock so that a startFetch running at the same time can't
                    // mix old and new parameters into this fetch.
                    synchronized (TreeManager.this) {
                        type = requestType;
                        id = locationId;
                        trees = selectedTrees;
                        elementNames = names;
                    }
                    if(type == 2){
                        Logger.log(1,"Tree Manager", "add tree - Update tree" );
                        list = buildTreeList();
                    }else{
                        list = treeDatabase.getInventoryWindowData( id, trees, elementNames);
                        if(type == 2){
                            return;
                        }
                    }
                    // A null result from the database is not reported.
                    if(controller != null && list != null) {
                        controller.onTreesLoaded(list);
                    }
                }
            };
            Thread thread = new Thread(runnable,"Tree fetcher");
            thread.start();
        }
    };

    public TreeManager(Context context){
        this.context = context;
        // The constructor refuses to run once an instance is stored, so getInstance is the way to
        // obtain the shared one.
        if(instance != null){
            throw new IllegalAccessError("use getInstance for obtain object");
        }
        if(treeDatabase == null){
            treeDatabase = DatabaseManager.getInstance(context);

        }
    }

    /**
     * The context passed first is kept for good; later calls ignore theirs.
     */
    public static synchronized TreeManager getInstance(Context aContext){
        if(instance == null){
            instance  = new TreeManager(aContext);
        }
        return instance;
    }

    public  void  startFetch(Activity activity, int type,int layerType,  BoundingBox bbox, long locationId, ArrayList<Property> selectedTrees, ArrayList<String> elementNames) {
        synchronized (this) {
            requestType = type;
            this.locationId = locationId;
            this.selectedTrees = selectedTrees;
            this.names = elementNames;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Removing first keeps at most one fetch pending: three calls within a second lead
                // to one run, a second after the last call.
                handler.removeCallbacks(fetchTask);
                handler.postDelayed(fetchTask, 1000L);
            }
        });

    }


    // allows to receive back list of fetched trees
    public  void  setController(TreeListener controller){
        this.controller = controller;
    }

    // returns point of recently selected location
    public GeoPoint getCurrentPoint(){
        return SettingsManager.getSavedLocation(context);
    }
    public double [] getCurrentCoords(){
        return SettingsManager.getSavedLocationValues(context);
    }
    // builds a single-item list from the saved location
    public final List<DataSetItem> buildTreeList(){
        GeoPoint point = getCurrentPoint();
        List<DataSetItem> list = new ArrayList<DataSetItem>();
        if(point != null) {
            Logger.log(1,"Tree Manager", "add tree latLong" + point.getLatitude() +"," + point.getLongitude() );

            if(!String.valueOf(point.getLatitude()).equals("") && !String.valueOf(point.getLongitude()).equals("")){

                Logger.log(1,"Tree Manager", "add tree latLong -> latLong values nt empty" + point.getLatitude() +"," + point.getLongitude() );
                DataSetItem item = new DataSetItem();
                // The value is latitude and longitude joined by a comma, such as 52.1,4.3, with id
                // 0; with no saved location, the list is empty.
                item.setValue(point.getLatitude() + "," +point.getLongitude());
                item.setId(0L);
                list.add(item);
            }
        }


        return list;
    }

    public void  saveName(String name){
        SettingsManager.setGeoPathLogged(name, context);
    }

    public  void savePoint(double latitude, double longitude, double alltitude){
        SettingsManager.saveLocationFix(latitude,longitude,alltitude,context);
    }

    /**
     * Writes the old-location setting that getLatLng reads, so this sets where a cancelled move
     * returns to.
     */
    public void updatePoint(double latitude, double longitude, double alltitude){
        SettingsManager.saveOldLocation(latitude,longitude,alltitude,context);
    }
    public void  saveTreeName(String name){
        SettingsManager.setGeoPath(name,context);
    }
    public void setLocationId(long id){
        SettingsManager.setMoveTreeId(context,id);
    }
    public void  saveGeoPoint(GeoPoint point ){
        SettingsManager.saveLocationFix(point,context);
    }
}
