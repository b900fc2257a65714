package app.cache.location;

import android.content.Context;

import app.network.ContextHolder;

public class ContextLocationManager extends BaseLocationManager {

    public ContextLocationManager(Context context) {
        super(new ContextHolder(context));
    }
}
