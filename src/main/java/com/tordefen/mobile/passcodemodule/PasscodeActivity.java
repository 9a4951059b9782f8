/*
 * Hosts the passcode screen: onCreate inflates the view binding and sets it as content, then
 * buildView attaches one PasscodeFragment to the passcode container.
 */
package com.tordefen.mobile.passcodemodule;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.passcodemodule.databinding.ActivityPasscodeBinding;

/**
 * Passcode activity
 * 
 * 
 */
public class PasscodeActivity extends CobraBaseActivity
{

	private ActivityPasscodeBinding binding;


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		binding = ActivityPasscodeBinding.inflate(getLayoutInflater());
		setContentView(binding.getRoot());

		buildView();
	}

	public void buildView()
	{
		FragmentManager fm = getSupportFragmentManager();
		// The tag lookup finds a fragment the FragmentManager has already restored after
		// recreation, so a second copy is not added on top of it.
		if (fm.findFragmentByTag("passcode_fragment") == null)
		{
			fm.beginTransaction().add(R.id.passcode_container, new PasscodeFragment(), "passcode_fragment").commit();
		}
	}
}
