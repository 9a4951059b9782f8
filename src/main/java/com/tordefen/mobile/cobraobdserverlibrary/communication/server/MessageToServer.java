package com.tordefen.mobile.cobraobdserverlibrary.communication.server;

/*
 * This class represents a message in the messages queue.
 */
public class MessageToServer {
    private String  message;
    private int     xmitMode;

    public MessageToServer (int xmitMode, String message) {
        this.message    = message;
        this.xmitMode   = xmitMode;
    }

    public String getMessage() {
        return message;
    }

    public int getXmitMode() {
        return xmitMode;
    }


}
