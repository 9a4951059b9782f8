/*
 * Callbacks for toolbar expand and collapse, and for vehicle updates with a driver id and name.
 */
package com.tordefen.mobile.appframework;

public interface ToolbarListener {
    public abstract void toolbarExpanded();
    public abstract void toolbarCollapsed();
    public abstract void updateVehicle(String driverId, String driverName);

}
