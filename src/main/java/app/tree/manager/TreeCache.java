/*
 * Lazily created shared holder of point lists and names. The constructor refuses a second
 * instance, and names starts as null while entries starts empty.
 */
package app.tree.manager;

import org.osmdroid.util.GeoPoint;

import java.util.Vector;

public class TreeCache {

    public static TreeCache instance;

    public Vector<Vector<GeoPoint>> entries = null;
    public Vector<String> names = null;

    public TreeCache(){
        if(instance != null){
            throw new IllegalAccessError("use getInstance method");
        }
        entries = new Vector<Vector<GeoPoint>>();
    }

    public static TreeCache getInstance(){
        if(instance == null){
            instance = new TreeCache();
        }
        return instance;
    }
}
