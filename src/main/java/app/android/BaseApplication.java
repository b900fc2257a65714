/*
 * Application base that keeps a process-wide initialized flag, which BaseActivity reads in
 * onCreate to decide whether to run start-up and sets once start-up is done.
 */
package app.android;

import android.app.Application;
import android.content.Context;

public abstract class BaseApplication extends Application {


    public boolean initialized = false;

    public void markInitialized() {
        this.initialized = true;
    }

    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
    }
}
