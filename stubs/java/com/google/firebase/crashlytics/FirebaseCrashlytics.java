/*
 * Stand-in for the Firebase host's FirebaseCrashlytics (Google Play services is absent here, so
 * the served client can't work): only the members this app calls. Recorded exceptions go to the
 * device log, as there is no crash report service to send them to.
 */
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

    /** Records a non-fatal exception. */
    public void recordException(Throwable throwable) {
        if (throwable == null) return;
        Log.w(TAG, "Recorded non-fatal exception", throwable);
    }
}
