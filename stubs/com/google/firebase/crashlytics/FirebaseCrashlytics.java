// Stands in for com.google.firebase.crashlytics.FirebaseCrashlytics (Firebase, not served by any
// registry): logs, keys and recorded exceptions are written to android.util.Log under the tag
// "FirebaseCrashlytics" and sent nowhere.
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "FirebaseCrashlytics";
    private static final FirebaseCrashlytics INSTANCE = new FirebaseCrashlytics();

    private FirebaseCrashlytics() {
    }

    public static FirebaseCrashlytics getInstance() {
        return INSTANCE;
    }

    public void log(String message) {
        Log.i(TAG, message);
    }

    public void recordException(Throwable throwable) {
        Log.w(TAG, "recordException", throwable);
    }

    public void setCustomKey(String key, String value) {
        Log.i(TAG, "setCustomKey " + key + "=" + value);
    }

    public void setUserId(String identifier) {
        Log.i(TAG, "setUserId " + identifier);
    }

    public void sendUnsentReports() {
    }
}
