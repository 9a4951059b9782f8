/*
 * Holds the state of a messages list: notifications split into read and unread lists, plus a
 * loading flag. The fields are final, but the getters return the same list objects that were
 * stored, so changes made through a getter show up in this state.
 */
package com.tordefen.mobile.messagesmodule.messages_list;

import androidx.annotation.NonNull;

import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;

import java.util.ArrayList;

public class MessagesListState {

    @NonNull
    private final ArrayList<NotificationListItem> readNotifications;
    @NonNull private final ArrayList<NotificationListItem> unreadNotifications;
    private final boolean isLoading;

    /**
     * This is the starting state before any data arrives: both lists are empty and isLoading is
     * true.
     */
    public MessagesListState() {
        this.readNotifications = new ArrayList<>();
        this.unreadNotifications = new ArrayList<>();
        this.isLoading = true;
    }

    public MessagesListState(
            @NonNull ArrayList<NotificationListItem> read,
            @NonNull ArrayList<NotificationListItem> unread,
            boolean isLoading) {
        // The lists are stored as given, not copied, so the caller and this state share the same
        // ArrayList objects.
        this.readNotifications = read;
        this.unreadNotifications = unread;
        this.isLoading = isLoading;
    }

    @NonNull
    public ArrayList<NotificationListItem> getReadNotifications() {
        return this.readNotifications;
    }

    @NonNull
    public ArrayList<NotificationListItem> getUnreadNotifications() {
        return this.unreadNotifications;
    }

    public boolean isLoading() {
        return isLoading;
    }
}
