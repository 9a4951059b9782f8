/*
 * Lets the grid adapter report the tapped entry's list position.
 */
package com.tordefen.mobile.dashboardmodule.bottomsheet;

public interface OnHelpClickListener {
    void onItemClick(int index);
}
