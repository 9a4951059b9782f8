/*
 * Runs one passcode screen in three modes: ask for the stored code, set a first code, or change
 * it. initViews takes the mode from the host intent, where a "fromsettings" flag replaces it with
 * change or set depending on whether a code is stored. It then shows only the fields that mode
 * needs and wires the confirm, cancel and show-code controls. btConfirmClicked switches on the
 * same mode and checks the input against the stored code and the attempts counter in the app
 * preferences. On success it saves a code or resets the counter, then finishes the activity with
 * RESULT_OK.
 */
package com.tordefen.mobile.passcodemodule;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.PasswordTransformationMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.passcodemodule.databinding.FragmentPasscodeBinding;
import com.tordefen.mobile.shared.logger.Logger;

/**
 * Passcode fragment class
 * 
 * 
 */
public class PasscodeFragment extends CobraBaseFragment
{
	/**
	 * Set in onCreateView and cleared in onDestroyView, so views can be reached only between those
	 * two callbacks.
	 */
	private FragmentPasscodeBinding binding;
	/**
	 * Chosen in initViews and read again by btConfirmClicked, so both must handle the same three
	 * MODE_ values.
	 */
	private int mode = MODE_ASK_PASSCODE;

	/**
	 * Access codes symbols counter
	 */
	@SuppressWarnings("unused")
	public static final int ACCESS_CODE_SYMBOLS_COUNT = 4;

	/**
	 * Mode ask pin
	 */
	public static final int MODE_ASK_PASSCODE = 0;

	/**
	 * Mode set pin
	 */
	public static final int MODE_SET_PASSCODE = 1;

	/**
	 * Mode change pin
	 */
	@SuppressWarnings("unused")
	public static final int MODE_CHANGE_PASSCODE = 2;

	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
	{
		binding = FragmentPasscodeBinding.inflate(inflater, container, false);
		return binding.getRoot();
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Releases the view hierarchy after it is destroyed, since the fragment object can outlive
		// its views.
		binding = null;
	}

	@Override
	public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		initViews();
	}

	void initViews()
	{
		// RESULT_CANCELED is the default result, and only a successful confirm replaces it with
		// RESULT_OK, so back or cancel report a cancel to the caller.
		getActivity().setResult(AppCompatActivity.RESULT_CANCELED);
		if (!appConfig().getShowLoginTopBar())
			binding.topBar.setVisibility(View.GONE);

		Typeface appIcons = CobraAppLib.getInstance(null).getAppIconsFont();
		binding.btConfirmPasscode.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
		binding.btConfirmPasscode.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
		binding.btConfirmPasscode.setIconTypeface(appIcons);
		binding.btConfirmPasscode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				btConfirmClicked();
			}
		});
		boolean sec = getActivity().getIntent().getBooleanExtra("fromsettings", false);
		mode = getActivity().getIntent().getIntExtra("mode", PasscodeFragment.MODE_ASK_PASSCODE);
		// The "fromsettings" flag overrides any "mode" extra.
		if (sec)
		{
			String pinCorretto = Prefs.getAppPrefs().getSeccode();
			// A non-empty stored code selects change mode, while a null or empty one selects set
			// mode.
			if (pinCorretto != null && pinCorretto.length() > 0)
				mode = PasscodeFragment.MODE_CHANGE_PASSCODE;
			else
				mode = PasscodeFragment.MODE_SET_PASSCODE;
		}
		// Ask mode hides the old and confirm fields, set mode hides only the old field, and change
		// mode keeps all three. Any other value matches no case and leaves the layout as inflated.
		switch (mode)
		{
			case PasscodeFragment.MODE_ASK_PASSCODE:
				binding.txtOldPasscode.setVisibility(View.GONE);
				binding.txtConfirmPasscode.setVisibility(View.GONE);
				binding.txtPasscode.setHint(R.string.insert_passcode_hint);
				binding.txtPasscodeBoxTitle.setText(R.string.insert_passcode_msg);
				break;
			case PasscodeFragment.MODE_SET_PASSCODE:
				binding.txtOldPasscode.setVisibility(View.GONE);
				binding.txtPasscode.setHint(R.string.insert_passcode_hint);
				binding.txtConfirmPasscode.setHint(R.string.confirm_passcode_hint);
				binding.txtPasscodeBoxTitle.setText(R.string.set_passcode_msg);
				break;
			case PasscodeFragment.MODE_CHANGE_PASSCODE:
				binding.txtPasscode.setHint(R.string.insert_new_passcode_hint);
				binding.txtConfirmPasscode.setHint(R.string.confirm_new_passcode_hint);
				binding.txtPasscodeBoxTitle.setText(R.string.set_new_passcode_msg);
				break;
		}

		applyAppFontToViewGroup(binding.root);

		binding.toolbarLogo.setImageBitmap(appConfig().getAppLogo());
		binding.toolbarLogo.setAdjustViewBounds(true);

		// The centred logo hides the title and replaces the logo's layout params with wrap-content
		// centred in its parent. requestLayout is then called on the logo and its parent so both
		// are measured again.
		if (appConfig().centerLoginLogo)
		{
			binding.toolbarTitle.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
					RelativeLayout.LayoutParams.WRAP_CONTENT);
			params.addRule(RelativeLayout.CENTER_IN_PARENT);
			binding.toolbarLogo.setLayoutParams(params);

			binding.toolbarLogo.requestLayout();
			binding.toolbarLogo.getParent().requestLayout();
		}
		else
		{
			binding.toolbarTitle.setVisibility(View.VISIBLE);
			binding.toolbarTitle.setTextColor(appConfig().getPrimaryTextColor());
			binding.toolbarTitle.setText(getString(R.string.title_activity_passcode));
		}

		// One left-to-right gradient, from the gradient colour to the primary colour, is shared by
		// the top bar and the root background.
		GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
				new int[] { appConfig().getPrimaryColorGradient(), appConfig().getPrimaryColor() });
		binding.topBar.setBackground(gd);
		binding.root.setBackground(gd);

		binding.showPinCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				showPinCheckboxClicked(isChecked);
			}
		});
		binding.cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onCancelButtonClick();
			}
		});
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		Logger.debug("getpasscode, activity result:" + requestCode + ", " + resultCode);
		// 456 finishes the host activity and leaves the result that is already set unchanged.
		if (requestCode == 456)
		{
			getActivity().finish();
			return;
		}
		// 1001 is the code that btConfirmClicked passes to the account-reset dialog. The app is
		// reset, with a fallback that clears the stored credentials, and the activity is finished
		// either way.
		if (requestCode == 1001)
		{
			try
			{
				appLib.resetApp();
			}
			catch (Exception e)
			{
				Logger.error("MCC", e, "Error");
				// nel caso in cui CobraPrefs sia andato in errore (può succedere)
				// resetto qui tutto cosi in modo manuale
				Prefs.getAppPrefs().setPassword(null).setUsername(null).save();

			}
			getActivity().finish();
			return;
		}
		// 1500 with a non-OK result only prints a line. 1500 with RESULT_OK skips the 2000 branch
		// and reaches the superclass handler.
		if (requestCode == 1500 && resultCode != AppCompatActivity.RESULT_OK)
		{
			System.out.println("Request code 1500");
		}
		else if (requestCode == 2000)
		{
			// Both outcomes of 2000 finish the activity and differ only in the printed line.
			if (resultCode == Activity.RESULT_OK)
			{
				System.out.println("Request Code 2000 OK");
				getActivity().finish();
			}
			else
			{
				System.out.println("Request Code 2000 KO");
				getActivity().finish();
			}
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Confirm button clicked
	 */
	public void btConfirmClicked()
	{
		Editable x;
		String txtPasscode, txtConfirmPasscode;
		switch (mode)
		{
			case PasscodeFragment.MODE_SET_PASSCODE:
				x = binding.txtPasscode.getText();
				// A null Editable counts as an empty string, which then fails the length check.
				txtPasscode = x != null ? x.toString() : "";
				x = binding.txtConfirmPasscode.getText();
				txtConfirmPasscode = x != null ? x.toString() : "";
				// Four characters is the minimum and no maximum is enforced here. For example
				// "123" shows the enter-passcode alert and keeps the screen open.
				if (txtPasscode.length() < 4)
				{
					buildAlertDialog(0, getString(R.string.alert),
							getResources().getString(R.string.pasc_err_enter_passcode),
							Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
									"dialog");
					return;
				}
				if (!txtPasscode.equals(txtConfirmPasscode))
				{
					buildAlertDialog(0, getString(R.string.alert),
							getResources().getString(R.string.err_passcode_doesnt_match),
							Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
									"dialog");
					return;
				}

				// passcode is ok, so save it to Prefs and return to previous activity
				Prefs.getAppPrefs().setSecurityCode(txtPasscode).setInt("attempts_left", 3).save();
				getActivity().setResult(AppCompatActivity.RESULT_OK);
				getActivity().finish();
				break;
			case PasscodeFragment.MODE_ASK_PASSCODE:
				{
					String seccode = Prefs.getAppPrefs().getSeccode();
					x = binding.txtPasscode.getText();
					txtPasscode = x != null ? x.toString() : "";
					if (txtPasscode.length() < 4)
					{
						buildAlertDialog(0, getString(R.string.alert),
								getResources().getString(R.string.pasc_err_enter_passcode),
								Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
										"dialog");
						return;
					}
					// The check fails when the code differs or the counter is already zero or
					// below, so once attempts are used up even the right code is refused.
					if (!seccode.equals(txtPasscode) || Prefs.getAppPrefs().getInt("attempts_left", 3) <= 0)
					{
						// Trace with the default 3: a wrong entry stores 2 and shows the retries
						// message with 2, and the next stores 1. The third brings it to 0, stores
						// 0 and shows the reset dialog with 1001.
						int attempts = Prefs.getAppPrefs().getInt("attempts_left", 3);
						if (txtPasscode.length() > 0)
							attempts--;
						if (attempts > 0)
						{
							Prefs.getAppPrefs().setInt("attempts_left", attempts).save();

							buildAlertDialog(0, getString(R.string.alert),
									getResources().getString(R.string.passcode_retries,attempts),
									Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
											"dialog");
							// Clears the field and puts focus back for the next try.
							binding.txtPasscode.setText("");
							binding.txtPasscode.requestFocus();
						}
						else
						{
							Prefs.getAppPrefs().setInt("attempts_left", 0).save();
							buildAlertDialog(1001, getString(R.string.pasc_account_reset_title),
									getResources().getString(R.string.pasc_account_reset_msg),
									Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
											"dialog");
						}
						return;
					}
					// passcode is ok, so return to previous activity
					Prefs.getAppPrefs().setInt("attempts_left", 3).save();
					getActivity().setResult(AppCompatActivity.RESULT_OK);
					getActivity().finish();
					break;
				}
			case PasscodeFragment.MODE_CHANGE_PASSCODE:
				{
					String seccode = Prefs.getAppPrefs().getSeccode();
					x = binding.txtOldPasscode.getText();
					String txtOldPasscode = x != null ? x.toString() : "";
					x = binding.txtPasscode.getText();
					String newPincodeChars = x != null ? x.toString() : "";
					x = binding.txtConfirmPasscode.getText();
					String confermaNewPincodeChars = x != null ? x.toString() : "";
					// The old code is checked first, then length, then match. A wrong old code
					// here only shows an alert and leaves the attempts counter unchanged.
					if (!seccode.equals(txtOldPasscode))
					{
						buildAlertDialog(0, getString(R.string.alert),
								getResources().getString(R.string.old_passcode_wrong),
								Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
										"dialog");
						return;
					}
					if (newPincodeChars.length() < 4)
					{
						buildAlertDialog(0, getString(R.string.alert),
								getResources().getString(R.string.pasc_err_enter_passcode),
								Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
										"dialog");

						return;
					}
					if (!newPincodeChars.equals(confermaNewPincodeChars))
					{
						buildAlertDialog(0, getString(R.string.alert),
								getResources().getString(R.string.err_passcode_doesnt_match),
								Utils.getString(getActivity(), "bt_ok"), false).show(getFragmentManager(),
										"dialog");

						return;
					}
					// modifica passcode , salvo il passcode nuovo
					Prefs.getAppPrefs().setSecurityCode(newPincodeChars).setInt("attempts_left", 3).save();
					getActivity().setResult(AppCompatActivity.RESULT_OK);
					getActivity().finish();
					break;
				}
			default:
				// An unknown mode leaves the button with no effect.
				break;
		}
	}

	/**
	 * Cancel button clicked
	 */
	public void onCancelButtonClick()
	{
		// getActivity() returns null when the fragment is detached, so finish is called only while
		// it is attached.
		if (getActivity() != null)
		{
			getActivity().finish();
		}
	}

	/**
	 * Show pin code checkbox clicked
	 * 
	 * @param checked whether the entered codes are shown in clear text
	 */
	public void showPinCheckboxClicked(boolean checked)
	{

		// A null transformation shows plain text and the shared password instance masks it. The
		// same method is set on all three fields, hidden ones included, so they stay consistent.
		PasswordTransformationMethod method = checked ? null : PasswordTransformationMethod.getInstance();
		binding.txtOldPasscode.setTransformationMethod(method);
		binding.txtPasscode.setTransformationMethod(method);
		binding.txtConfirmPasscode.setTransformationMethod(method);
	}
}
