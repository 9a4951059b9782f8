/*
 * Shows and edits one speed alert. The alert arrives as a serializable intent extra or from saved
 * state. A number picker and up/down arrows change its limit, a switch toggles it, and Save or
 * Delete send it on a background thread. The limit is stored in mph: in km mode the picker shows
 * it times 1.61, rounded to a multiple of 5, and a pick is divided back by 1.61 and truncated.
 * onCreate restores saved state before initViews, so a restored alert wins over the intent copy,
 * and server errors arrive as a sticky bus event handled while the activity is started.
 */
package com.tordefen.mobile.speedalertmodule;

import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.widget.CompoundButton;
import android.widget.NumberPicker;

import androidx.core.graphics.drawable.DrawableCompat;

import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.shared.logger.Logger;
import com.tordefen.mobile.speedalertmodule.databinding.ActivitySpeedAlertDetailBinding;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SpeedAlertActivityDetail extends CobraBaseActivity {

    /**
     * Whether the alert was active when it came in through the intent; it decides whether Delete
     * is allowed. It is set on the intent path and kept in saved state, so a restored screen keeps
     * it.
     */
    private boolean activeOrig = false;
    /**
     * The alert being edited; the picker, arrows and switch all write into it, and
     * onSaveInstanceState stores it under the key "data".
     */
    protected SpeedAlert data;
    public static final String SPEED_ALERT_KEY = "SPEED_ALERT_KEY";
    private ActivitySpeedAlertDetailBinding binding;
    /**
     * Distance units read in initViews; "Km" selects the km/h range and any other value selects
     * the mph range.
     */
    private String units;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        binding = ActivitySpeedAlertDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        restoreSavedInstanceState(savedInstanceState);
        initViews();
    }

    public void initViews() {
        Contract currentContract = getCurrentContract();
        if (currentContract == null)
            return;

        String license_plate = currentContract.asset.plateNumber;
        String veh_name;
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX"))
            veh_name = "My TMAX";
        else {
            veh_name = currentContract.asset.maker + " " + currentContract.asset.model;
        }

        String last_update = Utils.getLastUpdateString(currentContract.speedLimitStatusDate);

        binding.logintoolbar.init(this);
        binding.logintoolbar.showInfoPanel(veh_name, license_plate, last_update);
        binding.logintoolbar.setTitle("Speed Alert");

        binding.speedAlertSave.setBgColor(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.speedAlertSave.setContentColor(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.speedAlertSave.setOnClickListener(view -> speed_alert_saveClicked());


        binding.speedAlertDelete.setBgColor(ColorStateList.valueOf(appConfig().getAccentColorDark()));
        binding.speedAlertDelete.setContentColor(ColorStateList.valueOf(appConfig().getAccentTextColor()));
        binding.speedAlertDelete.setOnClickListener(view -> speed_alert_deleteClicked());

        units = Prefs.getAppPrefs().getDistanceUnits();

        Bundle extras = getIntent().getExtras();
        // The intent is read only when saved state gave no alert, so a recreated screen keeps its
        // edits. A limit that truncates to 0 (anything below 1) is replaced by 31 before display.
        if (extras != null && data == null) {
            Logger.debug("Data recovered from intent");
            data = (SpeedAlert) extras.getSerializable(SPEED_ALERT_KEY);
            activeOrig = data.isActive();
            if ((int) data.getSpeedLimit() == 0) {
                data.setSpeedLimit(31.0);
            }
        }

        _initStatus();

        if (activeOrig) {
            binding.disableLabel.setTextColor(getResources().getColor(R.color.disable_color));
            binding.enableLabel.setTextColor(appConfig().getPrimaryColor());
        } else {
            binding.enableLabel.setTextColor(getResources().getColor(R.color.disable_color));
            binding.disableLabel.setTextColor(appConfig().getPrimaryColor());
        }

        binding.triangleUp.setOnClickListener(view -> triangleUpClicked());
        binding.triangleDown.setOnClickListener(view -> triangleDownClicked());

        // Limits of 5 or less are raised to 5 before setupPicker reads them.
        if (data.getSpeedLimit() <= 5) {
            data.setSpeedLimit(5.0);
        }

        setupPicker();

        // A toggle only updates the in-memory alert and the arrow tint; nothing is sent until Save
        // is pressed. setupPicker's setChecked also fires this listener when the stored state
        // differs from the switch.
        binding.enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Contract currentContract = getCurrentContract();

                String pinCode = currentContract.pinCode;

                data.setActive(isChecked);
                _initStatus();
            }
        });

        binding.enableSwitch.setOnColor(appLib.getAppConfig().getPrimaryColor());
        binding.enableSwitch.setOnColor(appLib.getAppConfig().getPrimaryColor());

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("data", data);
        outState.putBoolean("activeOrig", activeOrig);
    }

    private void restoreSavedInstanceState(Bundle savedInstanceState) {

        if (savedInstanceState == null)
            return;

        data = (SpeedAlert) savedInstanceState.getSerializable("data");
        activeOrig = savedInstanceState.getBoolean("activeOrig");
    }

    /**
     * An active alert gets primary-coloured arrows and a highlighted Enable label; an inactive one
     * gets grey arrows and a highlighted Disable label. Wrapping the drawable lets DrawableCompat
     * apply the tint on all API levels.
     */
    private void _initStatus() {

        if (data.isActive()) {

            Drawable tri_up = DrawableCompat.wrap(getResources().getDrawable(R.drawable.triangle_up_red));
            DrawableCompat.setTint(
                    tri_up,
                    appConfig().getPrimaryColor()
            );
            binding.triangleUp.setImageDrawable(tri_up);

            Drawable tri_down = DrawableCompat.wrap(getResources().getDrawable(R.drawable.triangle_down_red));
            DrawableCompat.setTint(
                    tri_down,
                    appConfig().getPrimaryColor()
            );
            binding.triangleDown.setImageDrawable(tri_down);

            binding.disableLabel.setTextColor(getResources().getColor(R.color.disable_color));
            binding.enableLabel.setTextColor(appConfig().getPrimaryColor());

        } else {

            binding.triangleUp.setImageDrawable(getResources().getDrawable(R.drawable.triangle_up_grey));
            binding.triangleDown.setImageDrawable(getResources().getDrawable(R.drawable.triangle_down_grey));

            binding.enableLabel.setTextColor(getResources().getColor(R.color.disable_color));
            binding.disableLabel.setTextColor(appConfig().getPrimaryColor());
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sticky registration delivers the last posted completion event right away, so a result
        // posted while the screen was stopped is still handled.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // With no alert from either the intent or saved state there is nothing to edit, so the
        // screen closes. Otherwise the picker and switch are rebuilt from data each time the
        // screen resumes.
        if (data == null) {
            finish();
            return;
        }

        setupPicker();
    }

    /**
     * Builds the picker labels and selects the entry nearest the stored limit. The km range is 20
     * to 410 in steps of 5 (79 entries); the mph range is 10 to 255 (50 entries). Example in km
     * with a stored 50: 50*1.61=80.5, /5=16.1, rounds to 16, gives 80, so the index is
     * (80-20)/5=12.
     */
    private void setupPicker() {

        double realSpeed;
        int maxSpeed;
        int minSpeed;
        if ("Km".equals(units)) {
            realSpeed = ((int) Math.round(data.getSpeedLimit() * 1.61 / 5)) * 5;
            minSpeed = 20;
            maxSpeed = 410;
        } else {
            realSpeed = ((int) Math.round(data.getSpeedLimit() / 5)) * 5;
            minSpeed = 10;
            maxSpeed = 255;
        }

        ArrayList<String> arr = new ArrayList<>();
        for (int i = minSpeed; i <= maxSpeed; i += 5) {
            arr.add(i + "");
        }
        binding.speedPicker.setMaxValue(arr.size() - 1);
        binding.speedPicker.setDisplayedValues(arr.toArray(new String[0]));
        int index = ((int) (Math.round(realSpeed) - minSpeed)) / 5;
        if (index < 0) {
            index = 0;
            data.setSpeedLimit("Km".equals(units) ? (int) (minSpeed / 1.61) : minSpeed);
        }
        binding.speedPicker.setValue(index);

        // An index maps back as min + index*5. In km mode this is divided by 1.61 and truncated:
        // index 12 gives 80 km/h, then 49.69, and 49 is stored. That still displays as 80 next
        // time (49*1.61=78.89 rounds to 80).
        binding.speedPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker numberPicker, int i, int i1) {

                int minSpeed;
                if ("Km".equals(units)) {
                    minSpeed = 20;
                } else {
                    minSpeed = 10;
                }
                int new_speed = minSpeed + binding.speedPicker.getValue() * 5;
                if ("Km".equals(units)) {
                    data.setSpeedLimit((int) (new_speed / 1.61));
                } else {
                    data.setSpeedLimit(new_speed);
                }
            }
        });

        // Syncs the switch with data; once the listener is attached, this also reruns _initStatus
        // when the state changes.
        binding.enableSwitch.setChecked(data.isActive());

    }

    @Override
    protected void onStop() {
        // Unregisters before super.onStop so no events reach the activity while it is stopped.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs on the main thread for each completion event. It always dismisses the progress dialog
     * and shows a warning only when the event carries an error. A network exception's own message
     * is preferred over the generic string.
     */
    public void onEventMainThread(SpeedAlertActivity.SpeedAlertCompletedEvent event) {

        dismissDefaultProgressDialog();

        if (event != null) {
            if (event.error == null) ;
            else {
                String error_msg = getString(R.string.speed_alert_generic_error_message);
                if (event.error instanceof CobraNetworkException)
                    error_msg = ((CobraNetworkException) event.error).getMessage();

                CobraDialogFragment cobraDialogFragment = CobraDialogFragment.build(null, 475,
                        Utils.getString(this, "warning"), error_msg,
                        true, false, false, 0,
                        Utils.getString(this, "ok"), null, null);
                cobraDialogFragment.show(getSupportFragmentManager(), "alert_dialog");
            }

        }
    }

    /**
     * Moves the picker one step up. The new value is computed from the current index; at the top
     * (km index 78: 410+5=415) it exceeds the maximum and nothing changes. Setting the picker
     * value from code does not fire its change listener, so the limit is written here first.
     */
    protected void triangleUpClicked() {

        int minSpeed;
        int maxSpeed;
        int step = 5;
        try {

            if ("Km".equals(units)) {
                minSpeed = 20;
                maxSpeed = 410;
            } else {
                minSpeed = 10;
                maxSpeed = 255;
            }

            int new_speed = minSpeed + binding.speedPicker.getValue() * step;

            new_speed += step;
            if (new_speed > maxSpeed)
                return;

            if ("Km".equals(units)) {
                data.setSpeedLimit((int) (new_speed / 1.61));
            } else {
                data.setSpeedLimit(new_speed);
            }

            binding.speedPicker.setValue(binding.speedPicker.getValue() + 1);

        } catch (NumberFormatException e) {
            Logger.error("MCC", e, "Error");
        }
    }

    /**
     * Mirrors the up arrow; at index 0 the value drops below the minimum and the click is ignored.
     */
    protected void triangleDownClicked() {

        int minSpeed;
        int step = 5;
        try {

            if ("Km".equals(units)) {
                minSpeed = 20;
            } else {
                minSpeed = 10;
            }

            int new_speed = minSpeed + binding.speedPicker.getValue() * step;

            new_speed -= step;
            if (new_speed < minSpeed)
                return;

            if ("Km".equals(units)) {
                data.setSpeedLimit((int) (new_speed / 1.61));
            } else {
                data.setSpeedLimit(new_speed);
            }

            binding.speedPicker.setValue(binding.speedPicker.getValue() - 1);

        } catch (NumberFormatException e) {
            Logger.error("MCC", e, "Error");
        }
    }

    /**
     * An alert that was active when opened must be disabled first, so only an info dialog is
     * shown. Otherwise the delete runs on a background thread and the screen finishes at once,
     * without waiting for the result.
     */
    protected void speed_alert_deleteClicked() {
        if (activeOrig) {
            CobraDialogFragment dialog = CobraDialogFragment.build(null, 0,
                    Utils.getString(this, "info"), getString(R.string.spd_ask_disable_before_delete),
                    true, false, false, 0,
                    Utils.getString(this, "ok"), null, null);
            dialog.show(getSupportFragmentManager(), "alert");
            return;
        }

        deleteData();
        finish();
    }

    protected void speed_alert_saveClicked() {

        saveData();
    }

    /**
     * Saves on a new single-thread executor. Only a true result closes the screen, back on the UI
     * thread. On false the screen stays open and only onEventMainThread dismisses the progress
     * dialog.
     */
    protected void saveData() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> {
            showDefaultProgressDialog(0, getString(R.string.sa_saving_data));

            boolean result = data.saveData(appLib);
            if (result) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        finish();
                    }
                });
            }
        });
        executor.shutdown();
    }

    protected void deleteData() {
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(() -> data.delete(appLib));
        executor.shutdown();
    }
}
