/*
 * Mutable holder for one menu entry: text, module name, icon and accessory views, enabled and
 * visible flags, a level, an optional array of child entries for nesting, and an extras Bundle.
 * The only logic is hasSubMenu; every other member is a plain getter or setter.
 */
package com.tordefen.mobile.appframework.ui;

import android.os.Bundle;
import android.view.View;

/**
 * MenuItem is VO that holds an option in the main menu of the app.
 */
public class MenuItem {
	  private String title, moduleName;
	  private View icon, accessory;
	  private boolean enabled, visible;
	  /**
	   * Starts false and changes only through setCustomerPortal; neither constructor sets it.
	   */
	  private boolean customerPortal = false;
	  private int level;
	  private MenuItem[] subMenuItems;
	  private Bundle extras;

	  public MenuItem() {
	    
	  }

	  /**
	   * Fills every field except customerPortal, subMenuItems and extras, which stay false, null
	   * and null.
	   */
	  public MenuItem(String moduleName, String title, View icon,
	      View accessory, boolean enabled, boolean visible, int level) {
	    this.moduleName = moduleName;
	    this.title = title;
	    this.icon = icon;
	    this.accessory = accessory;
	    this.enabled = enabled;
	    this.level = level;
	    this.visible = visible;
	  }

	  /**
	   * A null array and an empty array both count as having no submenu.
	   */
	  public boolean hasSubMenu() {
	    return subMenuItems != null && subMenuItems.length > 0;
	  }

	public View getAccessory() {
		return accessory;
	}

	public Bundle getExtras() {
		return extras;
	}

	public View getIcon() {
		return icon;
	}

	public int getLevel() {
		return level;
	}

	public String getModuleName() {
		return moduleName;
	}

	public MenuItem[] getSubMenuItems() {
		return subMenuItems;
	}

	public String getTitle() {
		return title;
	}

	public boolean getcustomerPortal() {return customerPortal;}

	public boolean isEnabled() {
		return enabled;
	}

	public boolean isVisible() {
		return visible;
	}

	public void setAccessory(View accessory) {
		this.accessory = accessory;
	}

	public void setCustomerPortal(boolean customerPortal) {
		this.customerPortal = customerPortal;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void setExtras(Bundle extras) {
		this.extras = extras;
	}

	public void setIcon(View icon) {
		this.icon = icon;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setModuleName(String moduleName) {
		this.moduleName = moduleName;
	}

	/**
	 * Keeps the given array itself, so later changes to that array show through getSubMenuItems.
	 */
	public void setSubMenuItems(MenuItem[] subMenuItems) {
		this.subMenuItems = subMenuItems;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setVisible(boolean visible) {
		this.visible = visible;
	}

}
