/*
 * Builds one expandable row of a device list from a Contract and wires its tap, expand and
 * collapse behaviour. A pinCode of exactly four characters selects the not-installed layout with
 * an install button that starts a setup wizard. Any other pinCode fills the installed layout with
 * status, GPS, engine and date rows built as DeviceInfoItem views. Tapping a row runs the static
 * collapse on every sibling's contract_info_main_container and then expands or collapses its own.
 * Building the status rows also writes systemArmed and systemRearmExpireTime back into the
 * Contract passed in, so the caller's object changes.
 */
package com.tordefen.mobile.devicemodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.VodafoneButton;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.Date;

public class DeviceListItem extends LinearLayout{
	/**
	 * Assigned only in init(Contract); rows built through the other constructors leave it null.
	 */
	CobraAppLib appLib;
	public DeviceListItem(Context context) {
		super(context);
		init();
	}
	/**
	 * Only this constructor fills in device data and attaches the click listeners; the others just
	 * inflate the empty installed layout.
	 */
	public DeviceListItem(Context context, Contract data){
		super(context);
		init(data);
	}
	public DeviceListItem(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}
	public DeviceListItem(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public void setCarName(){
	}
	/**
	 * Inflates the installed layout into this row with no data and no listeners.
	 */
	public void init(){
		inflate(getContext(), R.layout.device_list_item, this);
	}

	public void init(final Contract data){
		appLib = CobraAppLib.getInstance(null);
		// Example: pinCode "1234" gives true and the not-installed layout; null, "123" or "12345"
		// give false.
		boolean isUnderInstallation = (data.pinCode != null && data.pinCode.length() == 4);
		if(isUnderInstallation)
			inflate(getContext(), R.layout.device_list_item_not_installed, this);
		else
			inflate(getContext(), R.layout.device_list_item, this);

		// Defaults for the not-installed case; the installed case replaces both, taking the title
		// from the contract's productCode.
		String deviceName = "OBD Dongle", deviceTitle = "Cobra 1070";
		if(!isUnderInstallation){
			deviceName = "Telematic Box";
			deviceTitle = data.productCode;
		}


		TextView textViewDeviceId = (TextView) findViewById(R.id.id_value);
		// Appends the device id to whatever text the layout already holds in this view, so the
		// layout text acts as a prefix.
		textViewDeviceId.setText(textViewDeviceId.getText() + data.deviceId);

		TextView textViewDeviceName = (TextView) findViewById(R.id.device_name);
		textViewDeviceName.setText(deviceName);
		TextView textViewDeviceTitle = (TextView) findViewById(R.id.device_info);
		textViewDeviceTitle.setText(deviceTitle);


		appLib.applyAppFontToTextView(textViewDeviceId);
		appLib.applyAppFontToTextView(textViewDeviceName);
		appLib.applyAppFontToTextView(textViewDeviceTitle);



		TextView textViewDetailsArrowLeft = (TextView) findViewById(R.id.arrow);
		// The arrow and device icon are glyphs drawn with the app icon font, so their text is only
		// meaningful with this typeface.
		textViewDetailsArrowLeft.setTypeface(appLib.getAppIconsFont());


		TextView textViewCarIcon = (TextView) findViewById(R.id.device_icon);
		textViewCarIcon.setTypeface(appLib.getAppIconsFont());
		if(isUnderInstallation) textViewCarIcon.setText("X");
		else textViewCarIcon.setText("q");



		// One tap closes every open row in the parent list and toggles this one, so at most one
		// detail container ends up open.
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				LinearLayout mainLayout = (LinearLayout) v.findViewById(R.id.contract_info_main_container);

				// Requires the row's parent to be a LinearLayout, otherwise this cast throws.
				ViewGroup parent = (LinearLayout) v.getParent();
				//close other layout
				for(int i=0 ; i<parent.getChildCount(); i++){
					View sibling = parent.getChildAt(i);
					View siblingContainer = sibling.findViewById(R.id.contract_info_main_container);
					collapse(siblingContainer);
				}
				//show contract info container
				if(mainLayout.getVisibility()==8) expand(mainLayout);
				else collapse(mainLayout);

			}
		});


		// Not-installed rows show the OBD container and turn its button into an install action.
		if(isUnderInstallation){

			((VodafoneButton)findViewById(R.id.btShowOBDInfos)).setText(getContext().getString(R.string.dev_install_now));

			TextView txtVodafoneDesc = (TextView)findViewById(R.id.txtOBDTitle);
			txtVodafoneDesc.setText(getContext().getString(R.string.dev_obd_not_installed));

			//add OBD device and if started in "wizard mode"
			//allow to install and configure the device
			LinearLayout deviceContainer = (LinearLayout)findViewById(R.id.obd_device_container);
			deviceContainer.setVisibility(View.VISIBLE);
			final VodafoneButton buttonShowOBDInfos = (VodafoneButton) findViewById(R.id.btShowOBDInfos);
			buttonShowOBDInfos.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					try{
						// In demo mode a dialog is shown instead and the wizard is never started;
						// getContext() must be a CobraBaseActivity for the dialog to show.
						if(appLib.getServerLib().isDemoMode()){
							CobraDialogFragment.build(null, 0, getContext().getString(R.string.info), getContext().getString(R.string.feature_not_available_in_demo), true, false, false, 0,
									getContext().getString(R.string.bt_ok), null, null).show(((CobraBaseActivity) getContext()).getSupportFragmentManager(), "dialog");
							return;
						}

						// Finds the wizard module by name and starts its activity with mode_wizard
						// set to true. Any exception, including one from a failed lookup, is
						// logged and swallowed.
						CobraUIModule obdWizard = appLib.getModuleWithName("OBDWizardModule");
						Intent i = new Intent(getContext(), obdWizard.getActivityClass());
						i.putExtra("mode_wizard", true);
						getContext().startActivity(i);
					}catch (Exception ex){
						Logger.error("Error on device OBD wizard click",ex);
					}
				}
			});

			return;

		}else {
			//else show init data
			LinearLayout infoContainer = (LinearLayout) findViewById(R.id.device_info_container);
			Resources res = getResources();
			// Reads "enabled" when any one of the garage, transport or protection-deactivation
			// flags is set.
			String systemMode = res.getString(data.garageModeActive || data.transportModeActive
					|| data.protectionDeactivationActive ? R.string.enabled : R.string.disabled);

			infoContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_special_mode), systemMode));

			// Example: 12.6 gives "12.6 V". NaN turns into the string "NaN", which the
			// case-insensitive check maps to "--", giving "-- V".
			String batteryValue = "--";
			if(data.vehicleBatteryValue != Double.NaN) {
				batteryValue = Double.toString(data.vehicleBatteryValue);
				if(batteryValue.equalsIgnoreCase("nan")) batteryValue = "--";
			}
			infoContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_battery_value), batteryValue+ " V"));

			LinearLayout gpsContainer = (LinearLayout) findViewById(R.id.gps_info_container);
			// Position rows are shown only when position info exists and its latitude is a number.
			// Otherwise the same four labels are added with the "unknown" text, so the row count
			// stays the same.
			if(data.gpsPositionInfo != null && !Double.isNaN(data.gpsPositionInfo.latitude)) {
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_gps_date), getDate(data.gpsPositionInfo.gpsDate, true)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_latitude), Double.toString(data.gpsPositionInfo.latitude)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_longitude), Double.toString(data.gpsPositionInfo.longitude)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.device_label_gps_speed), Double.toString(data.gpsPositionInfo.speed)));
			} else {
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_gps_date), res.getString(R.string.unknown)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_latitude), res.getString(R.string.unknown)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_longitude), res.getString(R.string.unknown)));
				gpsContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.device_label_gps_speed), res.getString(R.string.unknown)));
			}

			LinearLayout engineContainer = (LinearLayout) findViewById(R.id.engine_info_container);
			String engineLock = getContext().getString(data.engineLockActive ? R.string.bt_yes : R.string.bt_no);
			engineContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_engine_lock), engineLock));

			String engineStatus = getContext().getString(data.engineStatus ? R.string.device_on : R.string.device_off);
			engineContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_engine_status), engineStatus));

			String engineStatusDate = getDate(data.engineStatusUpdateDate, true);
			engineContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_engine_date), engineStatusDate));

			LinearLayout statusContainer = (LinearLayout) findViewById(R.id.device_status_container);

			String underTheft = getContext().getString(data.isUnderTheft ? R.string.bt_yes : R.string.bt_no);
			statusContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_under_theft), underTheft));

			// Falls back to an expiry time stored in app preferences under a per-contract key; 0
			// means nothing is stored.
			long tmpExpireTime = Prefs.getAppPrefs().getLong("system_rearm_expire_time" + data.contractId, 0);

			if (data.systemRearmExpireTime == null && tmpExpireTime != 0)
				data.systemRearmExpireTime = new Date(tmpExpireTime);

			// Any deviceStatus other than "UNSET", in any case and including null, counts as
			// armed.
			data.systemArmed = !"UNSET".equalsIgnoreCase(data.deviceStatus);
			// Once the rearm expiry time has passed, the device is shown as armed again and the
			// expiry is cleared on the Contract.
			if (data.systemRearmExpireTime != null && data.systemRearmExpireTime.before(new Date())) {
				Logger.debug("Deactivate Expire Time");
				data.systemArmed = true;
				data.systemRearmExpireTime = null;
			}

			String deviceStatus = data.systemArmed ? res.getString(R.string.device_armed) : res.getString(R.string.device_disarmed);

			statusContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_device_status), deviceStatus));

			// Falls back from the device data date to the engine status date and then to the last
			// update date.
			Date deviceDataDate = data.deviceDataDate;
			if (deviceDataDate == null) deviceDataDate = data.engineStatusUpdateDate;
			if (deviceDataDate == null) deviceDataDate = data.lastUpdateDate;
			LinearLayout dateContainer = (LinearLayout) findViewById(R.id.device_date_container);
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_device_data), getDate(deviceDataDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_engine_lock_status), getDate(data.engineLockStatusDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_zone1_status),  getDate(data.geoFenceStatusDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_special_mode_status), getDate(data.specialModeStatusDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_speed_limit_status), getDate(data.speedLimitStatusDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_speed_status), getDate(data.speedStatusDate, true)));
			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_mileage_status), getDate(data.mileageStatusDate, true)));

			// A null or empty expiry shows the unset label, "UNLIMITED" shows the localized
			// unlimited text, and any other value is shown as given.
			String unlimited = res.getString(R.string.unset);
			if (data.zoneDefinitionExp != null && data.zoneDefinitionExp.length() > 0) {
				if ("UNLIMITED".equals(data.zoneDefinitionExp))
					unlimited = res.getString(R.string.dev_unlimited);
				else unlimited = data.zoneDefinitionExp;

			}

			dateContainer.addView(new DeviceInfoItem(getContext(), res.getString(R.string.label_zone_definition_exp), unlimited));
		}//device installed

		if(isUnderInstallation){
			final View vobdDev = this.findViewById(R.id.obd_device_container);

			vobdDev.setVisibility(View.VISIBLE);
			this.findViewById(R.id.btShowOBDInfos).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Logger.debug("cliccato OBD Infos");
					OBDSettingsFragment obdInfos = new OBDSettingsFragment();
					Bundle args = new Bundle();
					args.putString("sn",data.serialNumber);
					obdInfos.setArguments(args);
					((FragmentActivity) getContext()).getSupportFragmentManager().beginTransaction()
							.replace(R.id.fragment_container, obdInfos, "OBDInfos").addToBackStack("OBDInfos").commit();
				}
			});

			CobraAppLib.getInstance(null).applyAppFontToViewGroup((ViewGroup)vobdDev);

		}
	}

	/**
	 * Formats the date through Utils.formatDateTime; time selects whether the time of day is
	 * included. The comparison below swaps in the "unset" label.
	 */
	public String getDate(Date date, boolean time){
		String strReceival =  Utils.formatDateTime(date, time);
		//no date available: show the "unset" label
        if (strReceival == "" ) strReceival = getResources().getString(R.string.device_date_unset);

		return strReceival;
	}

	/**
	 * Animates v from height 0 to its natural height over 700 ms and rotates the first arrow view
	 * under v's parent from 0 to 180 degrees. It returns at once if v is already VISIBLE (0).
	 */
	public static void expand(final View v)
	{
		int visibility=v.getVisibility();
		if(visibility==0) return;

		// Measures at the parent's exact width with unbounded height to get the full content
		// height before the view is shown.
		v.measure(View.MeasureSpec.makeMeasureSpec(((View) v.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		final int targetHeight = v.getMeasuredHeight();

		// Height is set to 0 before v is made visible so the first frame does not flash at full
		// height.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);
		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// On the last frame, height switches to WRAP_CONTENT; earlier frames use a fixed
				// height.
				if(interpolatedTime == 1){
					v.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
					v.requestLayout();
					return;
				}
				// Example: a targetHeight of 300 at interpolatedTime 0.5 gives a height of 150.
				v.getLayoutParams().height = (int)(targetHeight * interpolatedTime);
				v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// The DecelerateInterpolator factor of 2 makes the height change fast at first and slow
		// near the end.
		a.setDuration(700);
		a.setInterpolator(new DecelerateInterpolator(2));
		v.startAnimation(a);

		View headerView = (View) v.getParent();

		TextView textViewDetailsArrowLeft = (TextView) headerView.findViewById(R.id.arrow);
		// The pivot is the arrow's centre, using its current size. setFillAfter keeps it at 180
		// degrees after the 400 ms rotation.
		RotateAnimation rotate =
				new RotateAnimation(0, 180f,
						textViewDetailsArrowLeft.getWidth() / 2,
						textViewDetailsArrowLeft.getHeight() / 2);
		rotate.setDuration(400L);
		rotate.setFillAfter(true);
		textViewDetailsArrowLeft.startAnimation(rotate);
	}

	/**
	 * Reverses expand: it shrinks v from its measured height to 0 and then sets it GONE, rotating
	 * the arrow back from 180 to 0 degrees. It returns at once if v is already GONE (8).
	 */
	public static void collapse(final View v)
	{
		int visibility=v.getVisibility();
		if(visibility==8) return;

		// Uses the height from the last measure pass; a view that was never laid out measures 0
		// and just disappears on the last frame.
		final int initialHeight = v.getMeasuredHeight();

		Animation a = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					// Example: an initialHeight of 300 at interpolatedTime 0.25 gives 300 - 75 =
					// 225. The last frame leaves the height at its last fixed value, and expand
					// resets it to 0 before reuse.
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();
				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		a.setDuration(700);
		a.setInterpolator(new DecelerateInterpolator(2));
		v.startAnimation(a);

		View headerView = (View) v.getParent();

		TextView textViewDetailsArrowLeft = (TextView) headerView.findViewById(R.id.arrow);
		RotateAnimation rotate =
				new RotateAnimation(180f, 0,
						textViewDetailsArrowLeft.getWidth() / 2,
						textViewDetailsArrowLeft.getHeight() / 2);
		rotate.setDuration(400L);
		rotate.setFillAfter(true);
		textViewDetailsArrowLeft.startAnimation(rotate);
	}


	/**
	 * Shows a short toast with "Click " put in front of the message.
	 */
	public void toast(String message) {
		Toast.makeText(getContext(), "Click "+message, Toast.LENGTH_SHORT).show();
	}

}
