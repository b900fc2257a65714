/*
 * Adapts an Android Context into a BaseLocationManager by wrapping it in a ContextProvider.
 */
package app.cache.location;

import android.content.Context;

import app.network.ContextProvider;

public class ContextLocationManager extends BaseLocationManager {

    public ContextLocationManager(Context context) {
        super(new ContextProvider(context));
    }
}
