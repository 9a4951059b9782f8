package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;

/**
 * Implemented by the application class to receive what CobraApp.initFirebase gets from Firebase:
 * push messages and the registration token.
 */
public interface FirebaseListener {

    /**
     * A push message arrived from the given sender, with its data as a bundle.
     */
    void onMessage(String senderId, Bundle data);

    /**
     * A new registration token was received and should be sent to the backend.
     */
    void sendRegistrationIdToBackend(String token);
}
