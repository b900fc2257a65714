package com.google.firebase.crashlytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Firebase Crashlytics (com.google.firebase:firebase-crashlytics), which no registry
 * here serves. It sends nothing: it keeps the log lines, custom keys and user id it is given, in
 * memory, where a caller can read them back.
 */
public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    public final List<String> logs = new ArrayList<>();
    public final Map<String, String> customKeys = new HashMap<>();
    public String userId;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public synchronized void log(String message) {
        logs.add(message);
    }

    public synchronized void setCustomKey(String key, String value) {
        customKeys.put(key, value);
    }

    public synchronized void setUserId(String id) {
        userId = id;
    }
}
