/*
 * Stand-in for easygcm (not served here): only the members this app calls.
 * One received push: its sender and its data.
 */
package com.joxad.easygcm.model;

import android.os.Bundle;

public class Push {

    private final String from;
    private final Bundle data;

    public Push(String from, Bundle data) {
        this.from = from;
        this.data = data;
    }

    public String getFrom() {
        return from;
    }

    public Bundle getData() {
        return data;
    }

    @Override
    public String toString() {
        return "Push{from=" + from + ", data=" + data + "}";
    }
}
