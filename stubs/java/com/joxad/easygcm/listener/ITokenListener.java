/*
 * Stand-in for easygcm (not served here): only the members this app calls.
 * Told the push token once it is known.
 */
package com.joxad.easygcm.listener;

public interface ITokenListener {
    void onReceived(String token);
}
