/*
 * Stand-in for the Firebase host's FirebaseMessaging (Google Play services is absent here, so the
 * served client can't work): only the members this app calls, plus deliver(), the host side that
 * hands a push to the app. The push token is made on the phone once and kept in the app's
 * preferences as "<installation id>:<random part>". A push is delivered the way the host does it:
 * as the RECEIVE broadcast to this app's package, with the data as extras and the sender in "from".
 */
package com.google.firebase.messaging;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.util.UUID;

public class FirebaseMessaging {

    /** Action of the broadcast that carries a push to the app. */
    public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    /** Extra of that broadcast that names the sender. */
    public static final String EXTRA_FROM = "from";

    private static final String PREFS = "com.google.firebase.messaging";
    private static final String KEY_TOKEN = "token";

    private static FirebaseMessaging instance;

    private final Context context;

    private FirebaseMessaging(Context context) {
        this.context = context;
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) instance = new FirebaseMessaging(FirebaseApp.getInstance().getApplicationContext());
        return instance;
    }

    /** The push token of this installation, made on first use. */
    public Task<String> getToken() {
        return Tasks.forResult(token());
    }

    private synchronized String token() {
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            String installationId = UUID.randomUUID().toString().replace("-", "");
            String secret = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", "");
            token = installationId + ":" + secret;
            prefs.edit().putString(KEY_TOKEN, token).commit();
        }
        return token;
    }

    /** Delivers a push from the given sender with the given data to this app. */
    public static void deliver(String from, Bundle data) {
        Context ctx = getInstance().context;
        Intent intent = new Intent(ACTION_RECEIVE);
        intent.setPackage(ctx.getPackageName());
        if (data != null) intent.putExtras(data);
        intent.putExtra(EXTRA_FROM, from);
        ctx.sendBroadcast(intent);
    }
}
