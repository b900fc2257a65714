package app.tree.manager;

import java.util.Vector;

/**
 * entries starts as an empty vector, while names stays null until assigned.
 */
public class TreeCache {

    public static TreeCache instance;

    public Vector<Vector<k.e.j.c_2>> entries = null;
    public Vector<String> names = null;

    public TreeCache(){
        if(instance != null){
            throw new IllegalAccessError("use getInstance method");
        }
        entries = new Vector<Vector<k.e.j.c_2>>();
    }

    public static TreeCache getInstance(){
        if(instance == null){
            instance = new TreeCache();
        }
        return instance;
    }
}
