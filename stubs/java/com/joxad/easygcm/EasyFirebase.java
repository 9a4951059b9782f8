/*
 * Stand-in for easygcm (not served here): only the members this app calls. build() asks
 * FirebaseMessaging for the push token and hands it to the token listener, and receives the
 * pushes the host broadcasts (FirebaseMessaging.ACTION_RECEIVE) and hands each to the push
 * listener, on the main thread.
 */
package com.joxad.easygcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.joxad.easygcm.listener.IPushListener;
import com.joxad.easygcm.listener.ITokenListener;
import com.joxad.easygcm.model.Push;

public class EasyFirebase {

    private static final String TAG = "EasyFirebase";

    private static ITokenListener tokenListener;
    private static IPushListener pushListener;
    private static String token;
    private static EasyFirebase instance;

    private final Context context;
    private final String senderId;
    private final boolean log;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctx, Intent intent) {
            Bundle data = intent.getExtras() != null ? new Bundle(intent.getExtras()) : new Bundle();
            String from = data.getString(FirebaseMessaging.EXTRA_FROM);
            data.remove(FirebaseMessaging.EXTRA_FROM);
            onPush(new Push(from, data));
        }
    };

    private EasyFirebase(Context context, String senderId, boolean log) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.senderId = senderId;
        this.log = log;
    }

    public static void setTokenListener(ITokenListener listener) {
        String known;
        synchronized (EasyFirebase.class) {
            tokenListener = listener;
            known = token;
        }
        if (listener != null && known != null) listener.onReceived(known);
    }

    public static synchronized void setPushListener(IPushListener listener) {
        pushListener = listener;
    }

    private void start() {
        IntentFilter filter = new IntentFilter(FirebaseMessaging.ACTION_RECEIVE);
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
        if (log) Log.d(TAG, "Listening for pushes of sender " + senderId);
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                onToken(task.getResult());
            } else if (log) {
                Log.w(TAG, "No push token", task.getException());
            }
        });
    }

    private void onToken(String newToken) {
        if (log) Log.d(TAG, "Push token: " + newToken);
        ITokenListener listener;
        synchronized (EasyFirebase.class) {
            token = newToken;
            listener = tokenListener;
        }
        if (listener != null) listener.onReceived(newToken);
    }

    private void onPush(Push push) {
        if (log) Log.d(TAG, "Push received: " + push);
        IPushListener listener;
        synchronized (EasyFirebase.class) {
            listener = pushListener;
        }
        if (listener != null) listener.onReceive(push);
    }

    public static class Builder {
        private Context context;
        private String senderId;
        private boolean enableLog;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public Builder senderId(String senderId) {
            this.senderId = senderId;
            return this;
        }

        public Builder enableLog(boolean enableLog) {
            this.enableLog = enableLog;
            return this;
        }

        /** Starts token and push handling; a second build() replaces the first. */
        public EasyFirebase build() {
            synchronized (EasyFirebase.class) {
                if (instance != null) {
                    try {
                        instance.context.unregisterReceiver(instance.receiver);
                    } catch (IllegalArgumentException e) {
                        // its receiver went with an earlier application (a new one in each test)
                    }
                }
                instance = new EasyFirebase(context, senderId, enableLog);
            }
            instance.start();
            return instance;
        }
    }
}
