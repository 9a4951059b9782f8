/*
 * Stand-in for easygcm (not served here): only the members this app calls.
 * Told of each push received.
 */
package com.joxad.easygcm.listener;

import com.joxad.easygcm.model.Push;

public interface IPushListener {
    void onReceive(Push push);
}
