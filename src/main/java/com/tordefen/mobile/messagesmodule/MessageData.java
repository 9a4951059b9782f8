package com.tordefen.mobile.messagesmodule;

import com.tordefen.mobile.cobraserverlibrary.models.LatLng;

import java.io.Serializable;
import java.util.Date;

/**
 * A copy of one notification that travels to MessageDetailActivity as an intent extra; the
 * position is the server library's serializable LatLng.
 */
public class MessageData implements Serializable {

    private static final long serialVersionUID = 1L;

    public String code;
    public int eventType;
    public String msg;
    public int priority;
    public boolean isRead;
    public Date eventDateTime;
    public String contractId;
    public String place;
    public String status;
    public LatLng position;
    public boolean isExpanded;
    public String theftReason;
    public double speedAlert;
    public boolean showMap;
}
