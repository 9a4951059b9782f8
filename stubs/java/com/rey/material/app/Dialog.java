// Stand-in for rey material 1.2.5's dialogs (com.github.rey5137:material): the served library's
// DialogFragment extends the old support library's, which an androidx activity can't show, so the
// library is treated as unserved. Only the members this app calls, on the platform's widgets.
package com.rey.material.app;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * A dialog with a content view above a row of action buttons (negative, positive); an action
 * shows only once it has a text.
 */
public class Dialog extends android.app.Dialog {

    protected final Button mPositiveAction;
    protected final Button mNegativeAction;
    private final FrameLayout mContent;

    public Dialog(Context context, int style) {
        super(context, style);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        mContent = new FrameLayout(context);
        root.addView(mContent);
        LinearLayout actions = new LinearLayout(context);
        actions.setGravity(Gravity.END);
        mNegativeAction = new Button(context);
        mPositiveAction = new Button(context);
        mNegativeAction.setVisibility(View.GONE);
        mPositiveAction.setVisibility(View.GONE);
        actions.addView(mNegativeAction);
        actions.addView(mPositiveAction);
        root.addView(actions);
        setContentView(root);
    }

    public Dialog contentView(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
        return this;
    }

    public Dialog positiveAction(CharSequence text) {
        mPositiveAction.setText(text);
        mPositiveAction.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public Dialog negativeAction(CharSequence text) {
        mNegativeAction.setText(text);
        mNegativeAction.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        return this;
    }

    public Dialog positiveActionTextColor(int color) {
        mPositiveAction.setTextColor(color);
        return this;
    }

    public Dialog negativeActionTextColor(int color) {
        mNegativeAction.setTextColor(color);
        return this;
    }

    public Dialog positiveActionClickListener(View.OnClickListener listener) {
        mPositiveAction.setOnClickListener(listener);
        return this;
    }

    public Dialog negativeActionClickListener(View.OnClickListener listener) {
        mNegativeAction.setOnClickListener(listener);
        return this;
    }

    /** Builds the dialog for a DialogFragment and handles its actions; both actions dismiss it. */
    public static class Builder implements DialogFragment.Builder {

        protected int mStyleId;
        protected Dialog mDialog;
        private CharSequence mPositive;
        private CharSequence mNegative;

        public Builder(int styleId) {
            mStyleId = styleId;
        }

        public Builder positiveAction(CharSequence text) {
            mPositive = text;
            return this;
        }

        public Builder negativeAction(CharSequence text) {
            mNegative = text;
            return this;
        }

        @Override
        public Dialog build(Context context) {
            mDialog = onBuild(context, mStyleId);
            mDialog.positiveAction(mPositive).negativeAction(mNegative);
            return mDialog;
        }

        protected Dialog onBuild(Context context, int styleId) {
            return new Dialog(context, styleId);
        }

        @Override
        public void onPositiveActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }

        @Override
        public void onNegativeActionClicked(DialogFragment fragment) {
            fragment.dismiss();
        }
    }
}
