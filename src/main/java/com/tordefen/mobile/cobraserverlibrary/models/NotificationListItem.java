/*
 * Carries one notification row in public fields: its message, priority, read flag, place, status,
 * position and event details. Each constructor fills a wider subset of the fields and leaves the
 * rest at their defaults. Several fields, such as gpsDate, reason, code, contractId and
 * isExpanded, are set by no constructor and must be assigned directly.
 */
package com.tordefen.mobile.cobraserverlibrary.models;

import java.util.Date;

public class NotificationListItem {

    public int eventType = 0;
    public String msg;
    public int priority = 0;
    public boolean isRead;
    public String place;
    /**
     * Both dates default to the moment the item is created. Only the longest constructor replaces
     * eventDateTime, and it stores whatever it is given, null included.
     */
    public Date eventDateTime = new Date();
    public String status;
    public LatLng position;
    public String theftReason;
    public String contractId;
    public double speedAlert;

    public Date gpsDate = new Date();
    public String reason;
    public String code;
    public boolean isExpanded;
    /**
     * Stays false unless the longest constructor sets it.
     */
    public boolean showMap =false;

    public NotificationListItem() {
    }


    public NotificationListItem(int notificationType, String msg, int priority, boolean isReaded) {
        this.eventType = notificationType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isReaded;
    }

    public NotificationListItem(int eventType, String msg, int priority, boolean isRead, String place, String status) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.place = place;
        this.status = status;
    }

    public NotificationListItem(int eventType, String msg, int priority, boolean isRead, String place, String status, LatLng position) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.place = place;
        this.status = status;
        this.position = position;
    }


    public NotificationListItem(int eventType, String msg, int priority, boolean isRead, Date eventTime
            , String place, String status, LatLng position, String theftReason, double speedAlert, boolean showMap) {
        this.eventType = eventType;
        this.msg = msg;
        this.priority = priority;
        this.isRead = isRead;
        this.eventDateTime = eventTime;
        this.place = place;
        this.status = status;
        this.position = position;
        this.theftReason = theftReason;
        this.speedAlert = speedAlert;
        this.showMap = showMap;
    }


}
