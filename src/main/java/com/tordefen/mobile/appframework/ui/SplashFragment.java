/*
 * Shows the splash layout, then starts the activity of the login module named in the app config
 * and finishes its own activity. A failed launch clears launched, so the next onResume schedules
 * one retry after a second through the handler. onPause cancels a retry that has not run yet, so
 * the following resume schedules it again.
 */
package com.tordefen.mobile.appframework.ui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.shared.logger.Logger;

public class SplashFragment extends CobraBaseFragment {

	/**
	 * True once a launch has succeeded or a retry is scheduled; while it is set, onResume
	 * schedules nothing.
	 */
	private boolean launched = false;

	/**
	 * True while launchRunnable is posted but has not run.
	 */
	private boolean pending = false;

	private final Handler handler = new Handler();

	private final Runnable launchRunnable = new Runnable() {
		@Override
		public void run() {
			pending = false;
			launchLogin();
		}
	};

	public SplashFragment() {}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		return inflater.inflate(R.layout.fragment_splash, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Launch is attempted right away; if it fails, onResume retries after one second. The
		// first success finishes the activity.
		launchLogin();

	}

	@Override
	public void onResume() {
		super.onResume();

		// After a successful first launch, launched is already true and nothing is scheduled. A
		// retry that fails again clears launched but schedules nothing until the fragment resumes
		// again.
		if (!launched) {
			launched = true;
			pending = true;
			handler.postDelayed(launchRunnable, 1000);
		}

	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a still-pending retry is undone; resetting launched lets the next onResume post it
		// again.
		if (pending) {
			handler.removeCallbacks(launchRunnable);
			pending = false;
			launched = false;
		}
	}



	void launchLogin() {

		Logger.info("launchLogin, resumed:" + isResumed() + ", removing:" + isRemoving() + "" + ", activity:" + getActivity());

		try {

			
			// Any exception on this path, such as a null module here, is caught below.
			CobraUIModule loginModule = appLib.getModuleWithName(appLib.getAppConfig().getLoginModuleName());
			Logger.info("loginModuleName ->" + appLib.getAppConfig().getLoginModuleName() + ", LoginModule=" + loginModule + ", activity class:" + loginModule.getActivityClass());
			startActivity(new Intent(getActivity(), loginModule.getActivityClass()));

			getActivity().overridePendingTransition(
					android.R.anim.fade_in,
					android.R.anim.fade_out);

			// Finishing the splash activity after starting the login activity takes it off the
			// back stack.
			getActivity().finish();
			launched = true;
		} catch (Exception e) {
			Logger.error("MCC", e, "Error Launch Login");
			//error launching Login, set launched to false and will try again on
			//resume
			launched = false;
		}

	}

	

}
