/*
 * Registers the passcode screen with the app framework as an activity-type module.
 * getActivityClass points at PasscodeActivity and getFragment returns null. The widget, menu
 * items, version string and contract, device and privilege arrays are null, the version code is 0
 * and hasWidget is false.
 */
package com.tordefen.mobile.passcodemodule;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

/**
 * Class that represents the Passcode module
 * 
 * 
 */
public class PasscodeModule implements CobraUIModule
{

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getName()
	{
		return "PasscodeModule";
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public String getVersionString()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public int getVersionCode()
	{
		return 0;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public ModuleType getType()
	{
		// TYPE_ACTIVITY fits getActivityClass returning PasscodeActivity while getFragment returns
		// null.
		return ModuleType.TYPE_ACTIVITY;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Fragment getFragment()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public Class getActivityClass()
	{
		return PasscodeActivity.class;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CobraServerLibrary.DEVICETYPE[] allowedDevicesType()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean hasWidget()
	{
		// false here matches getWidget returning null.
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public UIWidget getWidget()
	{
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public MenuItem[] getMenuItems(Context context)
	{
		return null;
	}
}
