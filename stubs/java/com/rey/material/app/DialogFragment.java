// Stand-in for rey material 1.2.5's DialogFragment (see Dialog.java): on androidx's DialogFragment.
package com.rey.material.app;

import android.content.Context;
import android.os.Bundle;

/** Shows the dialog its Builder builds and hands the action clicks to that Builder. */
public class DialogFragment extends androidx.fragment.app.DialogFragment {

    public interface Builder {
        Dialog build(Context context);

        void onPositiveActionClicked(DialogFragment fragment);

        void onNegativeActionClicked(DialogFragment fragment);
    }

    protected Builder mBuilder;

    public static DialogFragment newInstance(Builder builder) {
        DialogFragment fragment = new DialogFragment();
        fragment.mBuilder = builder;
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = mBuilder.build(requireActivity());
        dialog.positiveActionClickListener(v -> mBuilder.onPositiveActionClicked(this));
        dialog.negativeActionClickListener(v -> mBuilder.onNegativeActionClicked(this));
        return dialog;
    }
}
