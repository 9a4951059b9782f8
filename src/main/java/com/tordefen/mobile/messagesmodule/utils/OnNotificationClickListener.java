/*
 * Callback that receives the NotificationListItem for one clicked list entry.
 */
package com.tordefen.mobile.messagesmodule.utils;

import com.tordefen.mobile.cobraserverlibrary.models.NotificationListItem;

public interface OnNotificationClickListener {
    void onItemClick(NotificationListItem item);
}
