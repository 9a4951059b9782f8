/*
 * Stand-in for the snowdream android log 2.x API (not served here: the served 1.0.4 lacks it):
 * only the members this app calls. Turns one message into the text Log writes to the file.
 */
package com.github.snowdream.android.util;

public abstract class LogFormatter {

    public LogFormatter() {
    }

    public abstract String format(Log.LEVEL level, String tag, String msg, Throwable tr);
}
