/*
 * Checked exception that carries an integer error code alongside the optional message and cause;
 * the command parsers throw it with fixed codes.
 */
package com.tordefen.mobile.cobraobdlibrary;

public class CobraException extends Exception {

    private int errorCode;

    public CobraException(int errorCode) {
        this.errorCode = errorCode;
    }

    public CobraException(int errorCode, Throwable e) {
        super(e);
        this.errorCode = errorCode;
    }

    public CobraException(int errCode, String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
        this.errorCode = errCode;
    }


}
