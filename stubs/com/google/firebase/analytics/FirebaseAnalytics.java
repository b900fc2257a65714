// Stand-in for Firebase Analytics (not served by any registry): nothing is sent anywhere; the
// events given to it are kept in memory, in order, for the life of the process.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FirebaseAnalytics {

    private static FirebaseAnalytics instance;

    /** Event names and their parameters, in the order they were logged. */
    public final List<String> eventNames = Collections.synchronizedList(new ArrayList<String>());
    public final List<Bundle> eventParams = Collections.synchronizedList(new ArrayList<Bundle>());

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        eventNames.add(name);
        eventParams.add(params == null ? new Bundle() : new Bundle(params));
    }
}
