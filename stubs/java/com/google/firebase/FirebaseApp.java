/*
 * Stand-in for the Firebase host's FirebaseApp (Google Play services is absent here, so the served
 * client can't work): only the members this app and the other firebase stand-ins call. Keeps the
 * application context that messaging uses.
 */
package com.google.firebase;

import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp defaultApp;

    private final Context applicationContext;

    private FirebaseApp(Context applicationContext) {
        this.applicationContext = applicationContext;
    }

    /** Initialises the default app once; later calls return the same instance. */
    public static synchronized FirebaseApp initializeApp(Context context) {
        if (defaultApp == null) {
            Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
            defaultApp = new FirebaseApp(appContext);
        }
        return defaultApp;
    }

    /**
     * On a phone the host initialises the default app as the process starts, before the
     * Application's onCreate; the stand-in does the same on first use, from the process's application.
     */
    public static synchronized FirebaseApp getInstance() {
        if (defaultApp == null) {
            try {
                Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
                if (app != null) {
                    return initializeApp((Context) app);
                }
            } catch (ReflectiveOperationException ignored) {
            }
            throw new IllegalStateException("Default FirebaseApp is not initialized in this process. Make sure to call FirebaseApp.initializeApp(Context) first.");
        }
        return defaultApp;
    }

    public Context getApplicationContext() {
        return applicationContext;
    }
}
