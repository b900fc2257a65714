package app.tree.manager;

import android.content.Context;
import android.os.Handler;

import com.welvavex.urbanforestry.activity.EsriMapActivity.SyncState;

// contains all common, needed to be shared or store objects in necessary for application cycle life(from open to close)
public final class AppManager implements Cloneable {

    public  transient SyncState syncState = null;


    public TreeCache cache = null;

    public AppManager(Context context){
        // created before the instance check, so it must run on a thread with a Looper
        new Handler();
        if(instance != null){
            throw new IllegalAccessError("use getInstance !!!");
        }

        cache = TreeCache.getInstance();
    }

    @Override
    public Object clone()
            throws CloneNotSupportedException {
        // Always throws, so the single shared instance can never be duplicated through clone().
        throw new CloneNotSupportedException("");
    }

    /**
     * Synchronized so concurrent first calls create only one instance; later calls return the
     * stored one and ignore the passed context.
     */
    public  static synchronized AppManager getInstance(Context context){
        if(instance == null){
            instance  = new AppManager(context);
        }
        return instance;
    }

    public static   AppManager instance;
}
