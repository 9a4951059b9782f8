/*
 * Builds and shows a dialog fragment whose whole setup lives in its arguments bundle. The static
 * build methods write the title, message, cancel flag, progress settings and button labels under
 * the ARG_ keys, and onCreateDialog reads them back to create either a themed ProgressDialog or a
 * MaterialDialog. Button presses and cancels are reported through onActivityResult: to the target
 * fragment when one was set, and otherwise to the hosting activity, which must then be a
 * CobraBaseActivity. Button results carry the pressed button and the fragment tag under the EXTRA_
 * keys. The instance is retained across configuration changes, and show commits without checking
 * for saved state.
 */
package com.tordefen.mobile.appframework.ui;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.ContextThemeWrapper;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.afollestad.materialdialogs.MaterialDialog;
import com.tordefen.mobile.appframework.R;
import com.tordefen.mobile.shared.logger.Logger;

import java.lang.reflect.Field;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class CobraDialogFragment extends AppCompatDialogFragment {

	/**
	 * Keys of the result Intent extras sent on a button press: the fragment tag and the
	 * DialogInterface button constant.
	 */
	public final static String EXTRA_DIALOG_TAG = "dialogTag";
	public final static String EXTRA_BUTTON_PRESSED = "buttonPressed";
	/**
	 * Argument keys written by build and read in onCreateDialog and onCancel; when the title,
	 * content or a button text key is absent, that part is left out of the dialog.
	 */
	public final static String ARG_REQUEST_CODE = "requestCode";
	public final static String ARG_TITLE = "title";
	public final static String ARG_CONTENT = "content";
	public final static String ARG_CANCELABLE = "cancelable";
	public final static String ARG_SHOWPROGRESS = "showProgress";
	public final static String ARG_MAXVAL = "maxVal";
	public final static String ARG_SHOWMINMAX = "showMinMax";
	public final static String ARG_POSITIVE_TEXT = "positiveText";
	public final static String ARG_NEGATIVE_TEXT = "negativeText";
	public final static String ARG_NEUTRAL_TEXT = "neutralText";

	public CobraDialogFragment() {
		// Retaining the instance keeps the fragment, and so its dialog, across configuration
		// changes; onDestroyView checks this flag.
		setRetainInstance(true);

	}
	
	/**
	 * Sets the target and attaches an arguments bundle holding only the request code.
	 */
	public static CobraDialogFragment build(Fragment targetFragment, int requestCode) {

		// With only the request code set, onCreateDialog finds no showProgress flag and builds a
		// MaterialDialog with no title, message or buttons, and the fragment keeps its default
		// cancelable state.
		CobraDialogFragment f = new CobraDialogFragment();
		f.setTargetFragment(targetFragment, requestCode);
		Bundle b = new Bundle();
		b.putInt(ARG_REQUEST_CODE, requestCode);
		f.setArguments(b);
		return f;
	}

	//delegates
	public static CobraDialogFragment buildAlertDialog(Fragment target, int requestCode, String title, String content, boolean cancelable, String positiveText) {
		// An alert has one positive button and no progress; maxVal 0 is never read because
		// showProgress is false.
		return build(target, requestCode, title, content, cancelable, false, false, 0, positiveText, null, null);
	}

	public static CobraDialogFragment buildProgressDialogIndeterminate (Fragment target, int requestCode, String title, String content, boolean cancelable) {
		// Passing maxVal 0 sends onCreateDialog to its indeterminate branch.
		return build(target, requestCode, title, content, cancelable, true, false, 0, null, null, null);
	}

	public static CobraDialogFragment buildProgressDialog(Fragment target, int requestCode, String title, String content,  boolean cancelable, int maxVal) {
		// A positive maxVal gives a horizontal bar, and showMaxMin true keeps the progress number
		// text; a maxVal of 0 or less still gives an indeterminate dialog.
		return build(target, requestCode, title, content, cancelable, true, true, maxVal, null, null, null);
	}

	public static CobraDialogFragment build(Fragment targetFragment, int requestCode, String title, String content,  boolean cancelable, boolean showProgress, boolean showMaxMin, int maxVal, String positiveText, String negativeText, String neutralText ) {

		CobraDialogFragment f = new CobraDialogFragment();
		// The target is optional; without it, results go to the hosting activity with the request
		// code stored below.
		if (targetFragment != null) {
			f.setTargetFragment(targetFragment, requestCode);
		}

		Bundle b = new Bundle();

		// The request code is also kept in the arguments so the no-target fallback can still
		// report it.
		b.putInt(ARG_REQUEST_CODE, requestCode);
		if (title != null) {
			b.putString(ARG_TITLE, title);
		}
		if (content != null) {
			b.putString(ARG_CONTENT, content);
		}
		// The boolean and int settings are written every time, so for dialogs made here the
		// containsKey checks on ARG_CANCELABLE in onCreateDialog and onCancel always pass.
		b.putBoolean(ARG_CANCELABLE, cancelable);
		b.putBoolean(ARG_SHOWPROGRESS, showProgress);
		b.putInt(ARG_MAXVAL, maxVal);
		b.putBoolean(ARG_SHOWMINMAX, showMaxMin);
		if (positiveText != null) { b.putString(ARG_POSITIVE_TEXT, positiveText); }
		if (negativeText != null) { b.putString(ARG_NEGATIVE_TEXT, negativeText); }
		if (neutralText != null) { b.putString(ARG_NEUTRAL_TEXT, neutralText); }

		f.setArguments(b);
		// Sets the fragment-level cancel flag as well as the copy stored in the arguments for the
		// dialog and for onCancel.
		f.setCancelable(cancelable);
		return f;
	}


	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {


		Bundle args = getArguments();

		// Arguments must be set, which both build methods do; a missing flag counts as false and
		// leads to the MaterialDialog branch.
		boolean showProgress = args.getBoolean(ARG_SHOWPROGRESS, false);

		if (showProgress) {
			// The ContextThemeWrapper styles the ProgressDialog with R.style.ProgressDialogTheme.
			final ProgressDialog dialog = new ProgressDialog(new ContextThemeWrapper(getContext(), R.style.ProgressDialogTheme));

			if (args.containsKey(ARG_TITLE)) {
				dialog.setTitle(args.getString(ARG_TITLE));
			}
			if (args.containsKey(ARG_CONTENT)) {
				dialog.setMessage(args.getString(ARG_CONTENT));
			}

			// Determinate with a horizontal bar when a maximum is given; otherwise indeterminate.
			int maxVal = args.getInt(ARG_MAXVAL, 0);
			if (maxVal > 0) {
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setIndeterminate(false);
				dialog.setMax(maxVal);
				if (!args.getBoolean(ARG_SHOWMINMAX, false)) {
					// A null format hides the current/max number text, such as 30/100, shown next
					// to the bar.
					dialog.setProgressNumberFormat(null);
				}
			} else {
				dialog.setIndeterminate(true);
			}

			if (args.containsKey(ARG_CANCELABLE)) {
				dialog.setCancelable(args.getBoolean(ARG_CANCELABLE));
			}
			return dialog;
		} else {
			// Buttons are added only for labels that were given, so a dialog built with no labels
			// has no buttons.
			final MaterialDialog dialog = new MaterialDialog(getActivity(), MaterialDialog.Companion.getDEFAULT_BEHAVIOR());
			
			if (args.containsKey(ARG_TITLE)) {
				dialog.title(null, args.getString(ARG_TITLE));
			}
			if (args.containsKey(ARG_CONTENT)) {
				dialog.message(null, args.getString(ARG_CONTENT), null);
			}
			if (args.containsKey(ARG_CANCELABLE)) {
				dialog.cancelable(args.getBoolean(ARG_CANCELABLE));
			}

			if (args.containsKey(ARG_POSITIVE_TEXT)) {
				// A positive press reports RESULT_OK; the negative and neutral handlers below
				// follow the same pattern with RESULT_CANCELED and RESULT_FIRST_USER.
				dialog.positiveButton(null, args.getString(ARG_POSITIVE_TEXT), md -> {
					Logger.debug("Positive button clicked:" + getTargetFragment());

					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_POSITIVE);
					b.putString(EXTRA_DIALOG_TAG, getTag());
					i.putExtras(b);
					// The target fragment gets the request code it was registered with. Otherwise
					// the activity, cast to CobraBaseActivity, gets the code stored in the
					// arguments, or 0 if it is absent.
					if (getTargetFragment() != null) {
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, i);

					} else {
						int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
						CobraBaseActivity callerActivity = (CobraBaseActivity)getActivity();
						callerActivity.onActivityResult(requestCode, Activity.RESULT_OK, i);

					}
					// The callback is a Kotlin Function1 returning Unit, so returning null from
					// Java satisfies it.
					return null;
				});

			}

			if (args.containsKey(ARG_NEGATIVE_TEXT)) {
				dialog.negativeButton(null,args.getString(ARG_NEGATIVE_TEXT), md -> {
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEGATIVE);
					b.putString(EXTRA_DIALOG_TAG, getTag());
					i.putExtras(b);
					if (getTargetFragment() != null) {
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, i);

					} else {
						int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
						CobraBaseActivity callerActivity = (CobraBaseActivity)getActivity();
						callerActivity.onActivityResult(requestCode, Activity.RESULT_CANCELED, i);

					}
					return null;
				});
			}

			if (args.containsKey(ARG_NEUTRAL_TEXT)) {
				dialog.neutralButton(null, args.getString(ARG_NEUTRAL_TEXT), md -> {
					Intent i = new Intent();
					Bundle b = new Bundle();
					b.putInt(EXTRA_BUTTON_PRESSED, DialogInterface.BUTTON_NEUTRAL);
					b.putString(EXTRA_DIALOG_TAG, getTag());
					i.putExtras(b);

					if (getTargetFragment() != null) {
						getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_FIRST_USER, i);
					} else {
						int requestCode = getArguments().getInt(ARG_REQUEST_CODE, 0);
						CobraBaseActivity callerActivity = (CobraBaseActivity)getActivity();
						callerActivity.onActivityResult(requestCode, Activity.RESULT_FIRST_USER, i);

					}
					return null;
				});

			}


			return dialog;
		}
	}


	@Override
	public void show(FragmentManager manager, String tag) {

		// set DialogFragment's internal state flags by hand, then commit allowing state loss
		try {
			// Sets by reflection the same private flags DialogFragment.show sets, marking the
			// fragment as not dismissed and shown by itself. If the fields are not found, the
			// error is logged and the fragment is still added.
			Field mDismissed = DialogFragment.class.getDeclaredField("mDismissed");
			Field mShownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
			mDismissed.setAccessible(true);
			mShownByMe.setAccessible(true);
			mDismissed.setBoolean(this, false);
			mShownByMe.setBoolean(this, true);
		} catch (NoSuchFieldException | IllegalAccessException e) {
			Logger.error("MCC", e, "Error");

		}

		FragmentTransaction transaction = manager.beginTransaction();
		transaction.add(this, tag);
		// commitAllowingStateLoss does not throw when the manager's state is already saved, but
		// the add can then be lost if the activity is later restored.
		transaction.commitAllowingStateLoss();


	}

	@Override
	public void onCancel(DialogInterface dialogInterface) {
		Bundle args = getArguments();

		// A cancel is reported only when the cancelable argument is present and true. The result
		// is RESULT_CANCELED with a null Intent, so it carries no button or tag extras.
		boolean isCancelable = (args.containsKey(ARG_CANCELABLE) && args.getBoolean(ARG_CANCELABLE));
		if (isCancelable) {
		

			if (getTargetFragment() != null) {
				getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, null);
			} else {
				int requestCode = args.getInt(ARG_REQUEST_CODE, 0);
				CobraBaseActivity callerActivity = (CobraBaseActivity)getActivity();
				callerActivity.onActivityResult(requestCode, Activity.RESULT_CANCELED, null);
			}
		}

		// The superclass call runs in both cases, after any result has been delivered.
		super.onCancel(dialogInterface);
	}

	@Override
	public void onDestroyView() {
		// For this retained fragment the dialog outlives its view on a configuration change.
		// Clearing the dismiss message keeps the dismissal during view teardown from calling the
		// fragment's onDismiss, which would remove it.
		if (getDialog() != null && getRetainInstance())
			getDialog().setDismissMessage(null);
		super.onDestroyView();
	}
}
