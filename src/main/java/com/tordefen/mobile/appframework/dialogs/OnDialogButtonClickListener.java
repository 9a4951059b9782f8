/*
 * Callback a dialog invokes when one of its buttons is clicked.
 */
package com.tordefen.mobile.appframework.dialogs;

import android.app.Dialog;

public interface OnDialogButtonClickListener
{
    void onButtonClick(Dialog dialog);
}
