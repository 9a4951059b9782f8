/*
 * Holds the help sheet's list of callable entries, each entry being a phone number with title,
 * optional confirmation message and icon resource ids.
 */
package com.tordefen.mobile.dashboardmodule.bottomsheet;

import java.util.ArrayList;

public class HelpBottomSheetState {

    /**
     * messageResource is -1 when no confirmation dialog should be shown before calling.
     */
    public static class HelpItem {
        private final String phoneNumber;
        private final int titleResource;
        private final int messageResource;
        private final int iconResource;

        public HelpItem(String phoneNumber, int titleResource, int messageResource, int iconResource) {
            this.phoneNumber = phoneNumber;
            this.titleResource = titleResource;
            this.messageResource = messageResource;
            this.iconResource = iconResource;
        }

        public int getIconResource() {
            return iconResource;
        }

        public int getMessageResource() {
            return messageResource;
        }

        public String getPhoneNumber() {
            return phoneNumber;
        }

        public int getTitleResource() {
            return titleResource;
        }
    }

    /**
     * Stored and returned as the same list reference the constructor received.
     */
    private final ArrayList<HelpItem> helpItems;

    public HelpBottomSheetState(ArrayList<HelpItem> helpItems) {
        this.helpItems = helpItems;
    }

    public ArrayList<HelpItem> getHelpItems() {
        return helpItems;
    }
}
