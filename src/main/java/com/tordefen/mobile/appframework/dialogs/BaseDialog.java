/*
 * A dialog with a title, message, confirm button and cancel button, on a transparent window
 * background so only the layout's own drawing shows. Callers fill it through `setTitle`,
 * `setMessage` and the `setPositiveButton` and `setNegativeButton` overloads. Each button setter
 * makes its button visible and stores the listener that the button's click handler calls. Confirm
 * calls its listener then dismisses; cancel calls its listener then cancels. Fonts come from
 * `CobraAppLib`.
 */
package com.tordefen.mobile.appframework.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.R;

public class BaseDialog extends Dialog
{

    private final TextView            titleTV;
    private final TextView            messageTV;
    private final Button              confirmButton;
    private final Button              cancelButton;
    /**
     * Called unguarded by the confirm click handler, so a non-null listener must be set before
     * that button can be clicked.
     */
    private       OnDialogButtonClickListener onPositiveDialogButtonClickListener;
    /**
     * Called unguarded by the cancel click handler, so it must be set before that button can be
     * clicked.
     */
    private       OnDialogButtonClickListener onNegativeDialogButtonClickListener;



    public BaseDialog(Context context)
    {
        super(context);
        setContentView(R.layout.base_dialog);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        titleTV = findViewById(R.id.title);
        messageTV = findViewById(R.id.message);
        confirmButton = findViewById(R.id.confirm_button);
        // The listener runs before `dismiss()`, so it can still read the dialog's views.
        confirmButton.setOnClickListener(view ->
        {
            onPositiveDialogButtonClickListener.onButtonClick(BaseDialog.this);
            dismiss();
        });
        cancelButton = findViewById(R.id.cancel_button);
        cancelButton.setOnClickListener(view ->
        {
            onNegativeDialogButtonClickListener.onButtonClick(BaseDialog.this);
            // `cancel()` rather than `dismiss()`, so a registered `OnCancelListener` fires as well
            // as the dismiss listeners.
            cancel();
        });

        applyAppFont();
    }



    private void applyAppFont()
    {
        CobraAppLib cobraAppLib = CobraAppLib.getInstance(null);

        confirmButton.setTypeface(cobraAppLib.getAppFont(), Typeface.BOLD);
        cancelButton.setTypeface(cobraAppLib.getAppFont(), Typeface.BOLD);
        cobraAppLib.applyAppFontToTextView(titleTV);
        cobraAppLib.applyAppFontToTextView(messageTV);
    }



    /**
     * Writes into the layout's own title view and shows it, instead of setting the window title.
     */
    @Override
    public void setTitle(int textId)
    {
        titleTV.setVisibility(View.VISIBLE);
        titleTV.setText(textId);
    }



    public void setMessage(int textId)
    {
        messageTV.setText(textId);
    }



    /**
     * Null or empty text keeps the current label, and a `textColor` of -1 keeps the current color.
     * Opaque white is also -1 as an ARGB int, so white cannot be set through this parameter.
     */
    public void setPositiveButton(String text, int textColor, final OnDialogButtonClickListener listener)
    {
        if (text != null && !text.isEmpty())
            confirmButton.setText(text);

        if (textColor != -1)
            confirmButton.setTextColor(textColor);

        confirmButton.setVisibility(View.VISIBLE);
        this.onPositiveDialogButtonClickListener = listener;
    }



    public void setPositiveButton(int textColor, final OnDialogButtonClickListener listener)
    {
        setPositiveButton(null, textColor, listener);
    }



    public void setPositiveButton(String text, final OnDialogButtonClickListener listener)
    {
        setPositiveButton(text, -1, listener);
    }



    public void setPositiveButton(final OnDialogButtonClickListener listener)
    {
        setPositiveButton(null, -1, listener);
    }



    /**
     * Same rules as `setPositiveButton`: null or empty text and a color of -1 leave the button's
     * current look unchanged.
     */
    public void setNegativeButton(String text, int textColor, OnDialogButtonClickListener listener)
    {
        if (text != null && !text.isEmpty())
            cancelButton.setText(text);

        if (textColor != -1)
            cancelButton.setTextColor(textColor);

        cancelButton.setVisibility(View.VISIBLE);
        this.onNegativeDialogButtonClickListener = listener;
    }



    public void setNegativeButton(int textColor, OnDialogButtonClickListener listener)
    {
        setNegativeButton(null, textColor, listener);
    }



    public void setNegativeButton(String text, OnDialogButtonClickListener listener)
    {
        setNegativeButton(text, -1, listener);
    }



    public void setNegativeButton(OnDialogButtonClickListener listener)
    {
        setNegativeButton(null, -1, listener);
    }

}
