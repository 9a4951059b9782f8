/*
 * Builds the vehicle dashboard, which shows a map image, the car's address and last fix time, find
 * and SOS buttons, and a list of widgets supplied by the app's configured modules. When the view
 * is created, fillViews reads the current contract and stops early if there is no contract or
 * user. Otherwise it styles the header and calls preparePortraitLayout, which fills activeModules
 * and activeWidgets. Pull-to-refresh, onResume and module update events later refresh widgets
 * through those two maps. The street address is reverse-geocoded on a background thread, cached in
 * one file per coordinate pair, and posted to the main thread only while the fragment is resumed.
 */
package com.tordefen.mobile.dashboardmodule;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.ToolbarListener;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.events.TheftEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseFragment;
import com.tordefen.mobile.appframework.ui.CobraUIModule;
import com.tordefen.mobile.appframework.ui.UIWidget;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.AnalyticContract;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSAddress;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.dashboardmodule.bottomsheet.HelpBottomSheetFragment;
import com.tordefen.mobile.dashboardmodule.databinding.FragmentDashboardBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.material.appbar.AppBarLayout;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

public class DashboardFragment extends CobraBaseFragment implements View.OnClickListener {
    /**
     * Modules allowed for the current contract, keyed by module name; preparePortraitLayout
     * rebuilds it and updateWidgets walks it.
     */
    private final HashMap<String, CobraUIModule> activeModules = new HashMap<>();
    /**
     * Widgets of the active modules that have one, under the same key, so an update event's module
     * name finds its widget directly.
     */
    private final HashMap<String, UIWidget> activeWidgets = new HashMap<>();
    /**
     * Non-null only between onCreateView and onDestroyView; background work checks isResumed
     * before touching it.
     */
    private FragmentDashboardBinding binding;
    /**
     * Stays null when the host does not implement ToolbarListener, so every use is guarded.
     */
    private ToolbarListener toolbarListener;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = FragmentDashboardBinding.inflate(inflater, container, false);

        return binding.getRoot();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Dropping the binding keeps the destroyed view hierarchy from being held by the fragment.
        binding = null;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        fillViews();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // A host of another type throws ClassCastException, which is swallowed and leaves
            // toolbarListener null.
            toolbarListener = (ToolbarListener) context;
        } catch (ClassCastException e) {
        }
    }

    /**
     * Either early return leaves the views unstyled and sets no listeners, including the swipe
     * refresh one.
     */
    void fillViews() {
        Contract contract = getCurrentContract();
        if (contract == null)
            return;
        if (appLib.getServerLib().getUser() == null)
            return;

        // Shows any address already stored in the contract, and starts geocoding only when the
        // contract has no address object.
        loadPosition();

        applyAppFontToViewGroup(binding.dashboardRoot);

        binding.map.setImageBitmap(appConfig().getMap());

        Typeface appIconsFont = CobraAppLib.getInstance(null).getAppIconsFont();
        binding.findButton.setIconTypeface(appIconsFont);
        binding.findButton.setTypeface(appLib.getAppFontBold());
        binding.sosButton.setIconTypeface(appIconsFont);
        binding.sosButton.setTypeface(appLib.getAppFontBold());

        binding.findButton.setOnClickListener(view -> {
            clickedCarfinder();
        });

        binding.sosButton.setOnClickListener((view -> {
            sosButtonClicked();
        }));

        // Make the button container pill-shaped once its height is known
        binding.buttonContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The listener removes itself so the radius is set on the first layout pass only;
                // a container 56px tall gets a 28px radius, giving fully round ends.
                binding.buttonContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                binding.buttonContainer.setRadius(binding.buttonContainer.getHeight() / 2f);
            }
        });

        // Gradient overlay over the map
        int startColor = appConfig().getPrimaryColor();
        // Colour 0 is transparent, so with stops {primary, transparent, transparent} the overlay
        // fades from the primary colour at the top to nothing by the middle.
        int endColor = 0;
        GradientDrawable gd = new GradientDrawable(
                GradientDrawable.Orientation.TOP_BOTTOM, new int[] {startColor, endColor, endColor});
        binding.gradientOverlay.setBackground(gd);

        // Color the button
        binding.sosButton.setBgColor(ColorStateList.valueOf(startColor));
        binding.sosButton.setContentColor(ColorStateList.valueOf(Color.WHITE));

        // Prepare layout
        String licencePlate = contract.asset.plateNumber;
        String name;
        // appType 2 combined with an app name containing "TMAX" gets a fixed title; every other
        // app shows maker and model, e.g. "Fiat Panda".
        if (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) {
            name = "My TMAX";
        } else
            name = contract.asset.maker + " " + contract.asset.model;
        try {
            // The saved index picks an analytic contract whose description is appended to the
            // plate, e.g. "AB123CD - Fleet A". The index is also copied into the server library
            // singleton. Any exception, such as an index past the list end, falls back to the bare
            // plate.
            if (contract.analyticContracts != null && contract.analyticContracts.size() > 0) {
                CobraServerLibrary.getInstance().currentAnalyticContractIndex = Prefs.getAppPrefs().getCurrentAnalyticContractIndex();
                AnalyticContract currentAnalyticContract = contract.analyticContracts.get(Prefs.getAppPrefs().getCurrentAnalyticContractIndex());
                licencePlate = contract.asset.plateNumber + " - " + currentAnalyticContract.description;
            }
        } catch (Exception e) {
            licencePlate = contract.asset.plateNumber;
        }

        if (toolbarListener != null)
            toolbarListener.updateVehicle(name, licencePlate);
        binding.vehicleModel.setText(name);
        binding.address.setTextColor(appLib.getAppConfig().getPrimaryTextColor());

        // Widgets are added only after the header has been styled.
        preparePortraitLayout();


        // verticalOffset is 0 when the app bar is fully expanded and minus the total scroll range
        // when it is fully collapsed.
        binding.appbar.addOnOffsetChangedListener((AppBarLayout.OnOffsetChangedListener) (appBarLayout, verticalOffset) -> {
            // Disable swipe to refresh if not on top of the screen
            binding.swipeRefresh.setEnabled(verticalOffset == 0);

            // Notify the activity that the list of widgets has been collapsed of expanded
            if (toolbarListener != null) {
                // When fully collapsed, the list background gets square corners. Any other offset
                // restores 24dp top corners. The corner check stops the radii being rebuilt on
                // every scroll step.
                if (Math.abs(verticalOffset) == appBarLayout.getTotalScrollRange()) {

                    Drawable drawable = binding.scrollView.getBackground();
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        if (gradientDrawable.getCornerRadii()[0] != 0)
                            gradientDrawable.setCornerRadii(new float[]{0, 0, 0, 0, 0, 0, 0, 0});

                    }
                    toolbarListener.toolbarCollapsed();
                } else {
                    Drawable drawable = binding.scrollView.getBackground();
                    if (drawable instanceof GradientDrawable) {
                        GradientDrawable gradientDrawable = (GradientDrawable) drawable;
                        if (gradientDrawable.getCornerRadii()[0] == 0) {
                            int radiusInPixels = Utils.dpToPx(24f, getResources());
                            gradientDrawable.setCornerRadii(new float[]{radiusInPixels, radiusInPixels, radiusInPixels, radiusInPixels, 0, 0, 0, 0});
                        }
                    }
                    toolbarListener.toolbarExpanded();
                }
            }
        });


        // A pull re-renders every active widget, and updateWidgets then stops the spinner.
        binding.swipeRefresh.setOnRefreshListener(this::updateWidgets);
    }

    @Override
    public void onResume() {
        super.onResume();

        Contract currentContract = getCurrentContract();
        if (currentContract != null) {

            // Runs each time the fragment returns to the front; the per-coordinate cache file
            // makes repeat lookups for the same position cheap.
            updateGpsAddress(currentContract.gpsPositionInfo);
        }

        updateWidgets();
    }

    /**
     * Only modules that report a widget and have an entry in activeWidgets are refreshed; the
     * refresh indicator is cleared even when nothing was updated.
     */
    void updateWidgets() {
        for (CobraUIModule module : activeModules.values()) {
            if (!module.hasWidget()) continue;

            UIWidget widget = activeWidgets.get(module.getName());
            if (widget != null)
                widget.updateWidgetView(getActivity());
        }
        binding.swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Pairing register in onStart with unregister in onStop delivers events only while the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * EventBus calls this on the main thread. A contract under theft posts a TheftEvent and
     * updates nothing. A car finder event re-geocodes the position. Any other module name
     * refreshes its widget if it is active.
     */
    public void onEventMainThread(ModuleDataUpdatedEvent event) {
        Logger.debug("Module updated event received on dashboard for module:" + event.moduleName);
        Contract currentContract = getCurrentContract();
        if (currentContract == null)
            return;
        if (currentContract.isUnderTheft) {
            EventBus.getDefault().post(new TheftEvent());
            return;
        }

        if ("CarFinderModule".equals(event.moduleName)) {
            updateGpsAddress(getCurrentContract().gpsPositionInfo);
            return;
        }

        UIWidget widget = activeWidgets.get(event.moduleName);
        if (widget != null)
            widget.updateWidgetView(getActivity());
    }

    void preparePortraitLayout() {
        // Index 0 of the available module list is never turned into a widget.
        int n = appConfig().getAvailableModules().size();
        activeModules.clear();
        activeWidgets.clear();

        for (int i = 1; i < n; i++) {// Index 0 is skipped
            try {

                String moduleName = appConfig().getAvailableModules().get(i);


                    /*
                     * Before allowing a module to be shown, look if there is some reason to hide it
                     */
                CobraUIModule module = appLib.getModuleWithName(moduleName);
                // Modules that report themselves not allowed for the contract are left out of both
                // maps. The surrounding try logs any failure, such as an unknown name, and moves
                // on to the next module.
                if (!module.isAllowedFor(getCurrentContract())) continue;

                activeModules.put(module.getName(), module);


                if (module.hasWidget()) {
                    UIWidget widget = module.getWidget();
                    activeWidgets.put(module.getName(), widget);
                    // Each widget view is tagged with its module, which onClick reads to find the
                    // activity to open.
                    View v = widget.getView(getActivity(), 0, 0);
                    v.setOnClickListener(this);
                    v.setTag(module);
                    applyAppFontToViewGroup((ViewGroup) v);
                    binding.dashboardItems.addView(v);
                }
            } catch (Exception e) {
                Logger.error("Error building dashboard", e);
            }
        }

    }


    @Override
    public void onClick(View view) {
        // The tag set in preparePortraitLayout gives the module; a null activity class makes the
        // tap do nothing.
        Class activity = ((CobraUIModule) view.getTag()).getActivityClass();
        if (activity != null) {
            Intent i = new Intent(getActivity(), activity);
            startActivity(i);
        }
    }

    /**
     * Show the position of the car stored in the current contract
     */
    private void loadPosition() {
        Contract currentContract = getCurrentContract();

        GPSPositionInfo carPosition = currentContract != null ? currentContract.gpsPositionInfo : null;
        Logger.debug("GpsPosition:" + carPosition);
        if (carPosition != null) {
            Logger.debug("lat long:" + carPosition.latitude + ", " + carPosition.longitude);
            // The fallback text stays if the address object or its street is missing. Otherwise it
            // reads "street number, city", e.g. "Via Roma 1, Milano".
            String address = getString(R.string.db_address_not_available);
            GPSAddress curAddr = carPosition.address;

            if ((curAddr != null) && (curAddr.street != null)) {
                address = (curAddr.street + " " + curAddr.number + ", " + curAddr.city);
            }
            binding.address.setText(address);
            if (carPosition.gpsDate != null)
                binding.lastUpdate.setText(Utils.formatDateTime(carPosition.gpsDate, false));
            // Geocoding starts only when the address object itself is null, not when only its
            // street is null.
            if (curAddr == null)
                updateGpsAddress(carPosition);
        }
    }

    public void updateGpsAddress(GPSPositionInfo positionInfo) {

        // Each call gets its own single-thread executor. The task quits if the fragment is no
        // longer resumed or detached.
        Executors.newSingleThreadExecutor().execute(() -> {

            GPSPositionInfo __positionInfo = positionInfo;
            if (__positionInfo == null || !isResumed() || getActivity() == null)
                return;
            String addressToShow = null;


            // The key is the two coordinates as concatenated text, so 45.1 and 9.2 give "45.19.2",
            // whose hashCode names the file "addr<hash>" in the cache directory.
            String key = "" + __positionInfo.latitude + "" + __positionInfo.longitude;
            String fileName = "" + key.hashCode();
            File f = new File(getActivity().getCacheDir(), "addr" + fileName);
            if (f.exists()) {
                try {
                    byte[] _v = Utils.readFile(f);
                    addressToShow = new String(_v, "UTF8");
                    Logger.debug("Car position restored from cache");
                } catch (Exception e) {
                    Logger.error("Error Restore Car Position from cache", e);
                }
            }

            // Reached on a cache miss or a failed read. Only the first geocoder result is used.
            // Its non-empty lines are each prefixed with ", ", so "Via Roma 1" and "Milano" become
            // "Via Roma 1, Milano". Any failure leaves the value null, and nothing is cached or
            // shown.
            if (addressToShow == null) {
                StringBuilder builder = new StringBuilder();
                Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());
                try {
                    List<Address> addresses = geocoder.getFromLocation(__positionInfo.latitude, __positionInfo.longitude, 1);
                    if (addresses != null && !addresses.isEmpty()) {
                        Address address = addresses.get(0);
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            String addressLine = address.getAddressLine(i);
                            if (addressLine != null && addressLine.length() > 0)
                                builder.append(", ").append(addressLine);
                        }
                        if (builder.length() > 0) {
                            Logger.debug("resolved position for car  ->" + builder);
                            // Drop the leading ", "
                            addressToShow = builder.substring(2);
                        }
                    }
                } catch (Throwable ignored) {
                }
                // Only a successful lookup is written to the cache; write errors are ignored.
                if (addressToShow != null) {
                    try {
                        Utils.writeFile(f, addressToShow.getBytes("UTF8"));
                        Logger.debug("Car position cached");
                    } catch (Throwable ignored) {
                    }
                }
            }
            // The state is checked again on the main thread because the fragment can pause between
            // posting and running. A position without gpsDate never updates the text.
            if (isResumed() && getActivity() != null && addressToShow != null && addressToShow.length() > 0) {
                final String _addresstoShow = addressToShow;
                new Handler(Looper.getMainLooper()).post(() -> {

                    if (!isResumed() || __positionInfo == null || __positionInfo.gpsDate == null)
                        return;
                    binding.address.setText(_addresstoShow);
                    binding.lastUpdate.setText(Utils.formatDateTime(__positionInfo.gpsDate, false));
                });
            }
        });
    }

    public void sosButtonClicked() {
        HelpBottomSheetFragment sheetFragment = new HelpBottomSheetFragment();
        // The tag lets the fragment manager identify the help sheet.
        sheetFragment.show(getChildFragmentManager(), "SOSBottomSheet");
    }

    public void clickedCarfinder() {

        // A configuration flag can turn the find button off entirely. A missing module or any
        // exception ends the click silently.
        if (appConfig().disableCarFinder) return;
        try {
            CobraUIModule module = appLib.getModuleWithName("CarFinderModule");
            Class activity = module.getActivityClass();
            if (activity != null) {
                Intent i = new Intent(getActivity(), activity);
                startActivity(i);
            }
        } catch (Exception e) {
            return;
        }
    }


}
