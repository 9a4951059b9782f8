/*
 * Extends the app class to fetch the app library singleton before base startup and to move restart
 * requests onto the main thread.
 */
package com.tordefen.svr;

import android.os.Looper;

import com.tordefen.mobile.appframework.CobraAppLib_;

import org.androidannotations.api.UiThreadExecutor;

public final class MyConnectedCarApp_
    extends MyConnectedCarApp
{

    private static MyConnectedCarApp INSTANCE_;

    @Override
    public void onCreate() {
        INSTANCE_ = this;
        // appLib is set before super.onCreate(), which configures the app.
        init_();
        super.onCreate();
    }

    private void init_() {
        appLib = (CobraAppLib_.getInstance_(this));
    }

    // Always runs the restart on the main thread
    @Override
    public void restartApp(final String source, final String cause) {
        if (Thread.currentThread() == (Looper.getMainLooper().getThread())) {
            super.restartApp(source, cause);
        } else {
            // Off the main thread the restart is posted with an empty id and zero delay, so this
            // method returns before it runs.
            UiThreadExecutor.runTask("", new Runnable() {


                @Override
                public void run() {
                    // The qualified super call reaches the base method, not this override.
                    MyConnectedCarApp_.super.restartApp(source, cause);
                }

            }, 0L);
        }
    }

}
