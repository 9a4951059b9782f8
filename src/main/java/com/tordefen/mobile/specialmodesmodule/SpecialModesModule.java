/*
 * Describes the special-modes feature to the app framework through CobraUIModule. It gives the
 * module's name and version, marks it as opening an activity (SpecialModesActivity) that also
 * offers a SpecialModesWidget, and builds its menu entry. It also lists the server privileges it
 * requests.
 */
package com.tordefen.mobile.specialmodesmodule;

import android.content.Context;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.MenuItem;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;

public class SpecialModesModule implements CobraUIModule {

	public static final String VERSIONSTRING = "0.0.2";
    public static final int VERSIONCODE = 2;
	@Override
	public String getVersionString() {
		return VERSIONSTRING;
	}

	@Override
	public int getVersionCode() {
		return VERSIONCODE;
	}

	@Override
	public String getName() {
		return "SpecialModesModule";
	}

	@Override
	public boolean hasWidget() {
		return true;
	}


	@Override
	public ModuleType getType() {
		return ModuleType.TYPE_ACTIVITY;
	}

	@Override
	public UIWidget getWidget() {
		// Each call returns a new widget instance.
		return new SpecialModesWidget();
	}

	@Override
	public Fragment getFragment() {
		// No fragment is supplied; the module's screen is the activity class returned below.
		return null;
	}

	@Override
	public Class getActivityClass() {
		return SpecialModesActivity.class;
	}

	@Override
	public MenuItem[] getMenuItems(Context cmxt) {
		TextDrawable txt_drawable = new TextDrawable(cmxt);
		txt_drawable.setTypeface(CobraAppLib.getInstance(null).getAppIconsFont());
		txt_drawable.setText("w");
		ImageView imageView = new ImageView(cmxt);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setImageDrawable(txt_drawable);
		MenuItem mi_sub = new MenuItem(this.getName(), CobraAppLib.getInstance(null).context.getString(R.string.title), imageView, null, true, true, 1);
		mi_sub.setSubMenuItems(new MenuItem[] {new MenuItem(this.getName(), CobraAppLib.getInstance(null).context.getString(R.string.title), imageView, null, true, true, 2),
				new MenuItem(this.getName(), CobraAppLib.getInstance(null).context.getString(R.string.title), imageView, null, true, true, 2),
				new MenuItem(this.getName(), CobraAppLib.getInstance(null).context.getString(R.string.title), imageView, null, true, true, 2)});
		
		return new MenuItem[] {new MenuItem(this.getName(), CobraAppLib.getInstance(null).context.getString(R.string.title), imageView, null, true, true, 1)};
	}

	@Override
	public CobraServerLibrary.CONTRACT_TYPE[] allowedContractsType() {
		return null;
	}

	@Override
	public CobraServerLibrary.DEVICETYPE[] allowedDevicesType() {
		return null;
	}

	@Override
	public CobraServerLibrary.APP_PRIVILEGE[] requestedPrivileges() {
		// Requests four privileges: special modes in general, garage mode, transport mode and
		// forced unset.
		return new CobraServerLibrary.APP_PRIVILEGE[]{
				CobraServerLibrary.APP_PRIVILEGE.MOB_SPECIAL_MODES
				, CobraServerLibrary.APP_PRIVILEGE.MOB_GARAGE_MODE
				, CobraServerLibrary.APP_PRIVILEGE.MOB_TRANSPORT_MODE
                , CobraServerLibrary.APP_PRIVILEGE.MOB_SM_FORCE_UNSET
		};
	}
}
