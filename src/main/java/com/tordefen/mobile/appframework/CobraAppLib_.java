package com.tordefen.mobile.appframework;

import android.content.Context;

/**
 * Entry point used by the AndroidAnnotations-style classes (appLib = CobraAppLib_.getInstance_(...)).
 * Written by hand: it hands out the one CobraAppLib singleton, the same object as
 * CobraAppLib.getInstance, so both ways of reaching the library share one state.
 */
public final class CobraAppLib_ {

    private CobraAppLib_() {
    }

    public static CobraAppLib getInstance_(Context context) {
        return CobraAppLib.getInstance(context);
    }

}
