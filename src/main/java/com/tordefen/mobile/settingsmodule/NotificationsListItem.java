/*
 * Row view for one contract's push-notification switch. The Contract constructor inflates
 * push_notify_item, labels the row with the car's maker and model, and sets the switch from
 * notificationsActive; the other constructors only inflate the layout and attach no listener. A
 * toggle shows a progress dialog on the host SettingsActivity and calls the server library on a
 * background thread with the stored registration id. On success it then saves the new state, on
 * the main thread, to Prefs and to the contract object.
 */
package com.tordefen.mobile.settingsmodule;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKeys;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ui.VodafoneSwitch;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;

import java.util.ArrayList;

public class NotificationsListItem extends LinearLayout {

    /**
     * Last state confirmed by a server call; it changes only after a successful request, not when
     * the switch is toggled.
     */
    public boolean status;
    Contract data;
    CobraAppLib appLib;

    public NotificationsListItem(Context context)
    {
        super(context);

        init();
    }

    public NotificationsListItem(Context context, Contract data) {
        super(context);

        this.data = data;
        init(data);
    }

    public NotificationsListItem(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public NotificationsListItem(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    public void init()
    {
        inflate(getContext(), R.layout.push_notify_item, this);
    }

    public void init(final Contract data) {
        // appLib is set only on this path; the constructors without a contract leave it null.
        appLib = CobraAppLib.getInstance(getContext());

        inflate(getContext(), R.layout.push_notify_item, this);

        TextView mTv = (TextView) findViewById(R.id.option_label);
        mTv.setText(data.asset.maker + " " + data.asset.model);

        final VodafoneSwitch sw = (VodafoneSwitch) findViewById(R.id.item_switch);
        sw.setOnColor(appLib.getAppConfig().getPrimaryColor());
        status = data.notificationsActive;

        sw.setChecked(status);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, final boolean isChecked) {
                // The view's context must be a SettingsActivity, or this cast throws as soon as
                // the switch is toggled.
                final SettingsActivity activity = (SettingsActivity)getContext();
                final CompoundButton.OnCheckedChangeListener listener = this;

                activity.showDefaultProgressDialog(0, "Updating preference...");
                Thread th = new Thread()
                {
                    @Override
                    public void run()
                    {
                        // The server calls take a list, which here always holds only this row's
                        // contract id.
                        ArrayList<String> contractIds = new ArrayList<String>();
                        contractIds.add(data.contractId);

                        // fall back to plain preferences if the encrypted store can't be opened
                        SharedPreferences aPrefs;
                        try
                        {

                            // Opens the encrypted store with an AES-256 master key. Any failure
                            // falls back to the plain "app_prefs" file, and a missing registration
                            // id reads as an empty string.
                            String masterKeyAlias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);
                            aPrefs = EncryptedSharedPreferences.create(
                                    "encrypted_app_prefs",
                                    masterKeyAlias,
                                    CobraServerLibrary.getInstance().ctx,
                                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
                        }
                        catch (Exception e)
                        {
                            aPrefs = CobraServerLibrary.getInstance().ctx.getSharedPreferences("app_prefs", Context.MODE_PRIVATE);
                        }

                        String reg_id = aPrefs.getString("appRegId", "");

                        try
                        {
                            // Waits one second before the request; an interruption here is handled
                            // like a failed request.
                            Thread.sleep(1000);
                            if (!isChecked)
                            {
                                CobraServerLibrary.getInstance().disableNotifications(contractIds, reg_id);
                            }
                            else
                            {
                                CobraServerLibrary.getInstance().enableNotifications(contractIds, reg_id);
                            }

                            // The dialog and the shared state are touched only on the main thread.
                            // The dialog is dismissed, then status, the "push_<contractId>"
                            // preference and the contract's notificationsActive are all set to the
                            // new value, so the shared Contract object carries it.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    activity.dismissDefaultProgressDialog();

                                    status = isChecked;
                                    Prefs.getAppPrefs().setBoolean("push_" + data.contractId, status).save();

                                    data.notificationsActive = status;

                                    Logger.debug("Setting push_" + data.contractId + " to " + status);
                                }
                            });

                        }
                        catch (Exception e)
                        {
                            // On failure the dialog is dismissed and the switch is set back to
                            // status. status, the stored preference and the contract keep their
                            // old values.
                            Logger.error("MCC", e, "Error");
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (activity == null)
                                        return;

                                    activity.dismissDefaultProgressDialog();

                                    sw.setOnCheckedChangeListener(null);
                                    sw.setChecked(status);
                                    sw.setOnCheckedChangeListener(listener);
                                }
                            });
                        }
                    }
                };
                th.start();

            }
        });
    }
}
