/*
 * Shows a vehicle's last reported position and the phone's own location as markers on a Google
 * map. It also lets the user sound the vehicle's horn and get walking or driving directions,
 * either drawn in the app or handed to an external maps app. The MapFragment's onMapReady calls
 * getCarLocation, which fetches a position on a background thread and posts a
 * CarPositionUpdatedEvent; onEventMainThread then calls updateMapMarkers, which redraws both
 * markers on the main looper and starts reverse geocoding through updateAddress. LocationManager
 * callbacks feed onLocationChanged, which keeps the most accurate fix in userPosition, and
 * GetDirectionsTask downloads a route that showDirections draws and the step buttons walk through.
 * Panel state, travel mode, route and current step survive recreation through the saved-instance
 * bundle, while event bus registration and location updates are paired across onStart and onStop.
 */
package com.tordefen.mobile.carfindermodule;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.events.ModuleDataUpdatedEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.carfindermodule.databinding.ActivityCarfinderBinding;
import com.tordefen.mobile.carfindermodule.helpers.DirectionResult;
import com.tordefen.mobile.carfindermodule.helpers.GMapV2Direction;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.CobraServerLibrary;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;

import de.greenrobot.event.EventBus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Executors;

/**
 * Receives location callbacks from LocationManager (registered in enableLocationUpdating and
 * onProviderEnabled), the map-ready callback requested in initViews, and connection callbacks from
 * the client built in buildGoogleApiClient; EventBus events reach it through onEventMainThread and
 * onEvent while it is registered between onStart and onStop.
 */
public class CarFinderActivity extends CobraBaseActivity
        implements LocationListener, OnMapReadyCallback,
        GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener {


    /**
     * Each redraw removes the previous marker and stores the newly added one here; route drawing,
     * centring and the external directions link all read their positions.
     */
    protected Marker carMarker;
    protected Marker userMarker;
    /**
     * Car coordinates last obtained in getCarLocation, either from the server or from the
     * demo-mode random offset; updateMapMarkers draws the car marker only while this is non-null.
     */
    protected LatLng carPosition;
    /**
     * GPS date of the fix held in carPosition, written together with it in getCarLocation.
     */
    protected Date carPositionUpdateDate;
    protected GoogleMap map;
    /**
     * Built in _showDirectionSystemDialog with request code 800; the user's choice comes back
     * through onActivityResult.
     */
    protected CobraDialogFragment directionDialog;
    protected MapFragment map_fragment;
    /**
     * Holds either "driving" or "walking"; passed as the mode to GetDirectionsTask, turned into
     * the dirflg parameter in onActivityResult, and saved across recreation.
     */
    protected String currentDirectionsMode;
    /**
     * Created on the first reverse geocode in updateAddress and reused by later lookups.
     */
    Geocoder geocoder;
    // buttons status
    protected int _buttonStatus = -1; //none
    /**
     * Values 2, 1 and -1 are the states of _buttonStatus, telling which small-button sub-panel is
     * open under the centre or directions button; the state is saved in onSaveInstanceState and
     * replayed by the switch in initViews.
     */
    public static final int CENTERS_DISPLAYED = 2;
    public static final int NOBUTTONS_DISPLAYED = -1; //none
    public static final int DIRECTIONS_DISPLAYED = 1;
    /**
     * Centring targets passed to updateMapMarkers; they reuse the numbers of the panel states, so
     * CENTER_USER equals CENTERS_DISPLAYED (2) and CENTER_CAR equals DIRECTIONS_DISPLAYED (1).
     */
    public static final int CENTER_USER = 2;
    public static final int CENTER_CAR = 1;
    public static final int CENTER_NONE = 0;
    /**
     * 16 is used when centring on the car or the user, 18 when the camera focuses on a single
     * route step in showStepLocation.
     */
    public static final int DEFAULT_MAP_ZOOM = 16;
    public static final int GREATER_MAP_ZOOM = 18;
    /**
     * Index of the route step shown in the direction bar; the step buttons keep it between 0 and
     * stepCount - 1, and it is saved across recreation.
     */
    protected int currentDirectionStep = 0;
    /**
     * Downloaded route: raw document, parser and polyline points; null while no route is shown. It
     * is serialized into the saved state so a rotation keeps the route.
     */
    protected DirectionResult directions;
    /**
     * Best user fix so far; seeded from last known locations and replaced in onLocationChanged
     * only by a fix with a smaller accuracy radius.
     */
    protected Location userPosition;
    /**
     * Set by showDirections and cleared by button_close_directionsClicked; while it is false,
     * showDirections schedules the panel slide-in.
     */
    protected boolean directionsDisplayed = false; // true dopo che hai mostrato le directions
    /**
     * While false, onLocationChanged takes any fix regardless of accuracy; handleButtonReloadClick
     * resets it so the next fix replaces the old one and the acquisition toast shows again.
     */
    protected boolean firstPositionAcquired = false;
    /**
     * Set once updateMapMarkers has moved the camera to the car or the user.
     */
    protected boolean centered = false;
    /**
     * Marker snippets; updateAddress replaces this placeholder text once the geocoder answers.
     */
    protected String carAddress = "Unknown Address";
    protected String userAddress = "Unknown Address";
    /**
     * Built in buildGoogleApiClient and connected in onCreate; onConnected only logs.
     */
    GoogleApiClient mGoogleApiClient;
    private ActivityCarfinderBinding binding;
    /**
     * Set by initViews when a route was restored from saved state; the route needs both markers,
     * so it is redrawn only after the car position arrives, in onEventMainThread or at the end of
     * getCarLocation.
     */
    private boolean showDirectionsWhenMapReady = false;
    /**
     * True between onResume and onPause.
     */
    boolean active = false;


    /**
     * Carries no data; receiving it makes onEvent redraw the markers and centre the camera on the
     * user.
     */
    public static class UserPositionUpdatedEvent extends AppEvent {
        public UserPositionUpdatedEvent() {
        }
    }

    /**
     * Carries the car fix from getCarLocation to onEventMainThread; carPos may be null when the
     * live server request returned nothing, which the handler reports as a failure.
     */
    public static class CarPositionUpdatedEvent extends AppEvent {
        private GPSPositionInfo carPos;

        public CarPositionUpdatedEvent(Object source, GPSPositionInfo carPos) {
            super(source);
            this.carPos = carPos;
        }

        public GPSPositionInfo getCarPos() {
            return carPos;
        }

        public void setCarPos(GPSPositionInfo carPos) {
            this.carPos = carPos;
        }
    }

    /**
     * On API 28 and later, when the base class flag haveNotch is set, makes the view_offset view
     * visible; any exception here is logged and otherwise ignored.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            if (Build.VERSION.SDK_INT >= 28 && haveNotch) {
                View view = findViewById(R.id.view_offset);
                if (view != null)
                    view.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            Logger.error("MCC", e, "Error");
        }
    }

    /**
     * Saves panel state, travel mode, route, current step and the two location flags under keys
     * that restoreSavedInstanceState reads back. directionsDisplayed is not saved, so after
     * recreation showDirections treats the panel as hidden and slides it in again.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt("_buttonStatus", _buttonStatus);
        outState.putString("currentDirectionsMode", currentDirectionsMode);
        outState.putSerializable("directions", directions);
        outState.putInt("currentDirectionStep", currentDirectionStep);
        outState.putBoolean("firstPositionAcquired", firstPositionAcquired);
        outState.putBoolean("centered",centered);
    }


    /**
     * Called in onCreate before initViews, which reads _buttonStatus and directions; on a first
     * launch the bundle is null and the field defaults stay.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        if(savedInstanceState == null)
            return;

        _buttonStatus = savedInstanceState.getInt("_buttonStatus");
        currentDirectionsMode = savedInstanceState.getString("currentDirectionsMode");
        directions = (DirectionResult) savedInstanceState.getSerializable("directions");
        currentDirectionStep = savedInstanceState.getInt("currentDirectionStep");
        firstPositionAcquired = savedInstanceState.getBoolean("firstPositionAcquired");
        centered =  savedInstanceState.getBoolean("centered");
    }

    /**
     * LocationManager callback for both providers. Example: holding a fix with accuracy 30 m, a
     * new fix with accuracy 12 m replaces it and one with 40 m is dropped; while
     * firstPositionAcquired is false or no fix is held, any non-null fix is taken.
     */
    public void onLocationChanged(Location location) {

        //keep only 'better' locations
        if (location != null &&
                (firstPositionAcquired == false || userPosition == null || location.getAccuracy() < userPosition.getAccuracy())) {

            Logger.debug("New location for user is better than " + userPosition);
            userPosition = location;

            // The first fix after start or after a reload shows a toast once.
            if (!firstPositionAcquired) {
                //notify first position acquisition
                firstPositionAcquired = true;
                Toast.makeText(this, R.string.user_position_acquired, Toast.LENGTH_SHORT).show();
            }

            // CENTER_NONE redraws the user marker without moving the camera.
            updateMapMarkers(CENTER_NONE);
        }
    }


    /**
     * Required by LocationListener; nothing is done with status changes.
     */
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    /**
     * When a provider is switched on, registers both GPS and network updates (at most every 1000
     * ms and every 1 m), then seeds userPosition from the last known GPS fix, falling back to the
     * network fix, only if no position is held, and redraws.
     */
    public void onProviderEnabled(String provider) {

        Logger.debug("Provider enabled:" + provider);

        // requestLocationUpdates and getLastKnownLocation throw SecurityException without one of
        // these permissions, so either one is checked first.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);

            Location last = null;
            if (userPosition == null) {
                last = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (last == null)
                    last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);

                if (last != null) {
                    Logger.debug("User position updated to:" + last);
                    userPosition = last;
                    updateMapMarkers(CENTER_NONE);
                }
            }
        }
    }

    public void onProviderDisabled(String provider) {
        Logger.debug("Provider disabled:" + provider);

    }

    /**
     * Builds the toolbar and every icon button, reopens the sub-panel recorded in _buttonStatus,
     * and starts loading the map asynchronously; the flow continues in onMapReady. Without a
     * logged-in user the app is restarted and no view is set up.
     */
    public void initViews() {
        // When reached from onCreate the map is still null, so the task posted by updateMapMarkers
        // returns at its null check.
        updateMapMarkers(CENTER_NONE);
        if (appLib.getServerLib().getUser() == null) {
            restartApp("" + this, "user null");
            return;
        }
        String title = getString(R.string.title_activity_carfinder);
        // An appType of 2 selects the alternate title string.
        if (appConfig().appType == 2) {
            title = getString(R.string.title_activity_carfinder_bike);
        }
        Contract contract = getCurrentContract();

        // The toolbar info panel and back button are set up only when a current contract exists.
        if (contract != null) {
            String carPlate = contract.asset.plateNumber;
            // When appType is 2 and the app name contains a fixed marker text, a fixed label
            // replaces maker and model.
            String carModel = (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) ? "My TMAX" : contract.asset.maker + " " + contract.asset.model;
            binding.logintoolbar.init(this);
            binding.logintoolbar.showInfoPanel(carModel, carPlate, Utils.getLastUpdateString(contract.lastUpdateDate));
            binding.logintoolbar.setTitle(title);
            binding.logintoolbar.getBackButton().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }

        // Button icons are glyphs of the app icon font; if the font is missing, each drawable
        // keeps the default typeface and a debug line is logged.
        Typeface iconsFont = CobraAppLib.getInstance(null).getAppIconsFont();

        // Each button gets a TextDrawable with one icon-font glyph. Main buttons use the fab
        // colour as tint with a primary-text glyph; sub-panel buttons invert this with a
        // primary-text tint and a primary-colour glyph; the travel mode buttons use a
        // primary-colour tint.
        TextDrawable dt2 = new TextDrawable(this);
        dt2.setText("p");
        dt2.setTextColor(appConfig().getPrimaryTextColor());
        if (iconsFont != null) {
            dt2.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonHorn.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        binding.buttonHorn.setImageDrawable(dt2);
        binding.buttonHorn.setOnClickListener(view -> button_hornClicked());

        // The horn stays visible only when the contract grants MOB_ACTIVATE_HORN;
        // button_close_directionsClicked repeats the same check when it restores the button.
        if (contract == null || !contract.hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN)) {
            binding.buttonHorn.setVisibility(View.GONE);
        }

        TextDrawable dt1 = new TextDrawable(this);
        dt1.setText("m");
        dt1.setTextColor(appConfig().getPrimaryTextColor());
        if (iconsFont != null) {
            dt1.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonDirections.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        binding.buttonDirections.setImageDrawable(dt1);
        binding.buttonDirections.setOnClickListener(view -> button_directionsClicked());

        TextDrawable dt4 = new TextDrawable(this);
        dt4.setText("d");
        dt4.setTextColor(appConfig().getPrimaryColor());
        if (iconsFont != null) {
            dt4.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonDirectionsCar.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.buttonDirectionsCar.setImageDrawable(dt4);
        binding.buttonDirectionsCar.setOnClickListener(view -> button_directions_carClicked());

        TextDrawable dt4p = new TextDrawable(this);
        dt4p.setText("k");
        dt4p.setTextColor(appConfig().getPrimaryColor());
        if (iconsFont != null) {
            dt4p.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonDirectionsFoot.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.buttonDirectionsFoot.setImageDrawable(dt4p);
        binding.buttonDirectionsFoot.setOnClickListener(view -> button_directions_footClicked());

        TextDrawable dt5 = new TextDrawable(this);
        dt5.setText("j");
        dt5.setTextColor(appConfig().getPrimaryTextColor());
        if (iconsFont != null) {
            dt5.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonCenter.setBackgroundTintList(ColorStateList.valueOf(appConfig().getFabColor()));
        binding.buttonCenter.setImageDrawable(dt5);
        binding.buttonCenter.setOnClickListener(view -> button_centerClicked());

        TextDrawable dt6 = new TextDrawable(this);
        dt6.setText("d");
        dt6.setTextColor(appConfig().getPrimaryColor());
        if (iconsFont != null) {
            dt6.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonCenterCar.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.buttonCenterCar.setImageDrawable(dt6);
        binding.buttonCenterCar.setOnClickListener(view -> button_center_carClicked());

        TextDrawable dt7 = new TextDrawable(this);
        dt7.setText("k");
        dt7.setTextColor(appConfig().getPrimaryColor());
        if (iconsFont != null) {
            dt7.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonCenterMan.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));
        binding.buttonCenterMan.setImageDrawable(dt7);
        binding.buttonCenterMan.setOnClickListener(view -> button_center_manClicked());

        TextDrawable dt8 = new TextDrawable(this);
        dt8.setText("d");
        dt8.setTextColor(appConfig().getPrimaryTextColor());
        if (iconsFont != null) {
            dt8.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonDirectionsModeCar.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.buttonDirectionsModeCar.setImageDrawable(dt8);
        binding.buttonDirectionsModeCar.setOnClickListener(view -> button_directions_mode_carClicked());

        TextDrawable dt9 = new TextDrawable(this);
        dt9.setText("k");
        dt9.setTextColor(appConfig().getPrimaryTextColor());
        if (iconsFont != null) {
            dt9.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonDirectionsModeWalk.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.buttonDirectionsModeWalk.setImageDrawable(dt9);
        binding.buttonDirectionsModeWalk.setOnClickListener(view -> button_directions_mode_walkClicked());


        // The map type and reload buttons use a plain background colour instead of a tint, with a
        // fixed 24 dp glyph.
        TextDrawable satellite_icon = new TextDrawable(this);
        satellite_icon.setText("A");
        satellite_icon.setTextColor(appConfig().getPrimaryColor());
        satellite_icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        if (iconsFont != null) {
            satellite_icon.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonChangeType.setBackgroundColor(appConfig().getPrimaryTextColor());
        binding.buttonChangeType.setImageDrawable(satellite_icon);


        TextDrawable reload_icon = new TextDrawable(this);
        reload_icon.setText("F");
        reload_icon.setTextColor(appConfig().getPrimaryColor());
        reload_icon.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        if (iconsFont != null) {
            reload_icon.setTypeface(iconsFont);
        } else Logger.debug("icons font is null!");
        binding.buttonReload.setBackgroundColor(appConfig().getPrimaryTextColor());
        binding.buttonReload.setImageDrawable(reload_icon);

        binding.buttonChangeType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonSatelliteClick();
            }
        });
        binding.buttonReload.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                handleButtonReloadClick();
            }
        });


        // The direction bar controls move currentDirectionStep through direction_nextClicked and
        // direction_backClicked.
        binding.buttonCloseDirections.setOnClickListener(view -> button_close_directionsClicked());

        binding.directionNext.setOnClickListener(view -> direction_nextClicked());

        binding.directionBack.setOnClickListener(view -> direction_backClicked());

        binding.directionName.setTextColor(appConfig().getPrimaryTextColor());
        binding.directionContainer.setBackgroundColor(appConfig().getPrimaryColor());

        //set colors
        binding.labelDirectionsTime.setTextColor(appConfig().getPrimaryColorDark());
        binding.labelDirectionsEstimate.setTextColor(appConfig().getPrimaryColorDark());

        //show the correct buttons

        switch (_buttonStatus) {
            // Reopens the sub-panel that was open before recreation. The main button above the
            // open panel gets a top margin of -28 dp in pixels: with density 2.0, -28 × 2.0 + 0.5
            // = -55.5, cast to -55 px. A saved value matching no case leaves the layout as
            // inflated.
            case CENTERS_DISPLAYED:
                _hideAll();
                binding.buttonsCenterContainer.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) binding.buttonCenter.getLayoutParams();
                p.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                binding.buttonCenter.setLayoutParams(p);
                break;
            case DIRECTIONS_DISPLAYED:
                _hideAll();
                binding.buttonsDirectionsContainer.setVisibility(View.VISIBLE);
                ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) binding.buttonDirections.getLayoutParams();
                param.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
                binding.buttonDirections.setLayoutParams(param);
                break;
            case NOBUTTONS_DISPLAYED:
                _hideAll();
        }

        // contract may be null here; the exception is swallowed and the toolbar keeps its current
        // text.
        try {
            binding.logintoolbar.setLastUpdate(Utils.getLastUpdateString(contract.lastUpdateDate));
        } catch (Exception ignored) {
        }

        // Shows the panel again when initViews runs while a route is already on screen.
        if (directionsDisplayed)
            showDirectionsPanel();

        // Markers do not exist until the car position arrives, so the restored route is drawn
        // later, not here.
        if (directions != null)
            showDirectionsWhenMapReady = true;

            // getMapAsync calls back onMapReady, which stores the map and starts getCarLocation.
            map_fragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map);
            map_fragment.getMapAsync(this);

    }


    /**
     * State is restored before initViews because it reads the restored panel state and route; the
     * Google API client is built and connected last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityCarfinderBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        restoreSavedInstanceState(savedInstanceState);

        initViews();

        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    /**
     * registerSticky delivers any pending sticky CarPositionUpdatedEvent at once, including one
     * posted while the activity was stopped; location updates then start, or the permission
     * request is shown. onStop undoes both.
     */
    @Override
    protected void onStart() {
        super.onStart();

        EventBus.getDefault().registerSticky(this);

        initLocations();
    }

    /**
     * Either permission is enough to start updates; otherwise both are requested and the answer
     * arrives in onRequestPermissionsResult.
     */
    private void initLocations() {
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            enableLocationUpdating();
        } else
            requestLocationPermission();
    }

    /**
     * Registers only providers present on the device (at most every 1000 ms and every 1 m).
     * userPosition is seeded from the last known GPS fix, falling back to network, only when none
     * is held, so a fix kept from before a stop is not replaced. No redraw happens here; the next
     * fix or updateMapMarkers draws it.
     */
    private void enableLocationUpdating() {

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 1, this);

        if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER))
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 1000, 1, this);

        if (userPosition == null && locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
            userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }

        if (userPosition == null && locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        Logger.debug("Location updates started, user position = " + userPosition);
    }

    /**
     * Request code matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_LOCATION_PERMISSION_CODE = 118;

    private void requestLocationPermission() {
        requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION_PERMISSION_CODE);
    }

    /**
     * grantResults follow the order of the requested array, coarse then fine; if either is
     * granted, updates start and the car position is reloaded, which does nothing until the map
     * exists.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == REQUEST_LOCATION_PERMISSION_CODE) {
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                enableLocationUpdating();
                handleButtonReloadClick();
            }
        }
    }

    /**
     * Mirrors onStart: unregisters from the bus and removes this listener from LocationManager
     * before super.onStop.
     */
    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);

        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        locationManager.removeUpdates(this);
        Logger.debug("Location updates stopped");

        super.onStop();
    }

    /**
     * active records whether the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        active = true;
    }

    @Override
    protected void onPause() {
        active = false;
        super.onPause();
    }

    /**
     * Delivered on the main thread. The progress dialog is dismissed even for a null event, and
     * the sticky copy is removed so the next onStart does not deliver the same fix again.
     */
    public void onEventMainThread(CarPositionUpdatedEvent ev) {
        Logger.debug("Car position updated event:" + ev);

        dismissDefaultProgressDialog();

        if (ev == null)
            return;

        EventBus.getDefault().removeStickyEvent(CarPositionUpdatedEvent.class);

        // An error, a missing fix or date, or coordinates at the lower bound of the valid range
        // (latitude -90, longitude -180) are shown as a warning containing the error message, or
        // an empty one.
        if (ev.error != null || ev.carPos == null || ev.carPos.gpsDate == null || ev.carPos.latitude == -90 || ev.carPos.longitude == -180) {
            //show alert
            String msg = getString(R.string.unable_update_car_pos, ev.error == null ? "" : ev.error.getMessage());
            CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.warning), msg, true, getString(R.string.bt_ok));
            dialog.show(getSupportFragmentManager(), "error_dialog");
            return;
        }

        // The toolbar reads the date from the contract's stored gpsPositionInfo, which the server
        // path of getCarLocation assigns before posting.
        if (ev.carPos.gpsDate != null) {
            //update info panel
            binding.logintoolbar.setLastUpdate(Utils.getLastUpdateString(getCurrentContract().gpsPositionInfo.gpsDate));
        }

        // Tells other listeners on the bus that this module's data changed, identified by the
        // module name.
        EventBus.getDefault().post(new ModuleDataUpdatedEvent("CarFinderModule"));


        // CENTER_CAR moves the camera to the car marker.
        updateMapMarkers(CENTER_CAR);
        if (showDirectionsWhenMapReady) {
            // queued after the task updateMapMarkers posts, which draws the markers the route starts from
            new Handler(Looper.getMainLooper()).post(this::showDirections);
        }
    }

    /**
     * Delivered on the posting thread; updateMapMarkers moves its work to the main looper.
     */
    public void onEvent(UserPositionUpdatedEvent ev) {
        updateMapMarkers(CENTER_USER);
    }


    /**
     * Client with the LocationServices API, whose callbacks are this activity; connected in
     * onCreate.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    /**
     * Switches between normal and satellite; any other map type goes back to normal. Nothing
     * happens before the map is ready.
     */
    protected void handleButtonSatelliteClick() {
        if (map != null) {
            if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL)
                map.setMapType(GoogleMap.MAP_TYPE_SATELLITE);
            else
                map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        }
    }

    /**
     * Does nothing until the map is ready. requestNoPIN is true when the contract has no PIN code
     * and is passed to getCarLocation as isAlarmON: true goes straight to a live fix request,
     * false first tries the cached position. Clearing firstPositionAcquired lets the next user fix
     * replace the current one whatever its accuracy.
     */
    protected void handleButtonReloadClick() {
        if (map != null) {
            showDefaultProgressDialog(0, getString(R.string.loading));

            Contract contract = getCurrentContract();
            boolean requestNoPIN = true;
            if (contract.pinCode != null && contract.pinCode.length() > 0)
                requestNoPIN = false;


            // update the position
            firstPositionAcquired = false;
            getCarLocation(requestNoPIN);

        }
    }


    /**
     * Shows the loading dialog before the horn command starts; performHorn dismisses it on every
     * outcome.
     */
    void button_hornClicked() {
        showDefaultProgressDialog(0, getString(R.string.loading));
        performHorn();
    }

    /**
     * Runs on a new single-thread executor. The dissuasion sequence is sent for the current
     * contract; if the server reports it pending, the thread blocks in waitForCommandCompleted
     * with 60000 as the wait argument. The final status goes to the UI thread: success shows an
     * info dialog, anything else a connection warning.
     */
    void performHorn() {
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                CommandStatus att = appLib.getServerLib().setDissuasionSequence(getCurrentContract(), true);
                if (att.isPending())
                    att = appLib.getServerLib().waitForCommandCompleted(att, 60000);
                final CommandStatus result = att;
                // dialogs are shown on the main thread
                runOnUiThread(() -> {
                    dismissDefaultProgressDialog();

                    if (result.isSuccess()) {
                        //show alert
                        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), getString(R.string.operation_completed), true, getString(R.string.bt_ok));
                        dialog.show(getSupportFragmentManager(), "error_dialog");
                    } else {
                        CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.warning), getString(R.string.server_connection_error), true, getString(R.string.bt_ok));
                        dialog.show(getSupportFragmentManager(), "error_dialog");
                    }
                });
            } catch (Exception e) {

                //if we are not in front don't show the error
                if (!isInFront) {
                    runOnUiThread(() -> dismissDefaultProgressDialog());
                    return;
                }

                String errMsg = getString(R.string.server_connection_error);
                if (e instanceof CobraNetworkException) {
                    CobraNetworkException cne = (CobraNetworkException) e;
                    if (cne.getErrCodeStr() != null && cne.getMessage() != null)
                        errMsg = cne.getMessage();
                }
                final String message = errMsg;
                runOnUiThread(() -> {
                    dismissDefaultProgressDialog();
                    //show alert
                    CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.info), message, true, getString(R.string.bt_ok));
                    dialog.show(getSupportFragmentManager(), "error_dialog");
                });
            }
        });

    }

    /**
     * Toggles the directions sub-panel: when it is open, _hideAll closes it; otherwise any open
     * panel is closed, the directions panel opens and its main button is lifted by 28 dp.
     */
    void button_directionsClicked() {

        if (_buttonStatus == DIRECTIONS_DISPLAYED) {
            _hideAll();
        } else {
            _hideAll();
            binding.buttonsDirectionsContainer.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) binding.buttonDirections.getLayoutParams();
            param.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            binding.buttonDirections.setLayoutParams(param);
            _buttonStatus = DIRECTIONS_DISPLAYED;
        }

    }

    /**
     * When _buttonStatus is 2 (CENTER_USER, the same value as CENTERS_DISPLAYED) the centre panel
     * closes; otherwise it opens and the centre button is lifted by 28 dp.
     */
    void button_centerClicked() {
        if (_buttonStatus == CENTER_USER) {
            _hideAll();
        } else {
            _hideAll();
            binding.buttonsCenterContainer.setVisibility(View.VISIBLE);
            ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) binding.buttonCenter.getLayoutParams();
            p.topMargin = (int) (-28 * getResources().getDisplayMetrics().density + 0.5f);
            binding.buttonCenter.setLayoutParams(p);
            _buttonStatus = CENTER_USER;
        }


    }


    /**
     * Every panel change goes through here first, so at most one sub-panel is visible: both close,
     * both main buttons get their top margin back to 0, and the state becomes NOBUTTONS_DISPLAYED.
     */
    private void _hideAll() {
        //hide the directions buttons
        binding.buttonsDirectionsContainer.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams) binding.buttonDirections.getLayoutParams();
        param.topMargin = 0;
        binding.buttonDirections.setLayoutParams(param);

        binding.buttonsCenterContainer.setVisibility(View.GONE);
        ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) binding.buttonCenter.getLayoutParams();
        p.topMargin = 0;
        binding.buttonCenter.setLayoutParams(p);

        _buttonStatus = NOBUTTONS_DISPLAYED;
    }

    /**
     * Pans to the car without changing zoom; when no car marker exists an alert explains that the
     * position is unknown.
     */
    void button_center_carClicked() {
        if (carMarker != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));
        } else {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.carf_car_position_unknown), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
        }
    }


    /**
     * Same as the car button, for the user marker; the alert asks the user to enable GPS.
     */
    void button_center_manClicked() {
        if (userMarker != null) {
            map.animateCamera(CameraUpdateFactory.newLatLng(userMarker.getPosition()));
        } else {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_enable_gps), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
        }
    }


    /**
     * Both positions are required before asking how to navigate; the mode is fixed to driving
     * before the dialog opens.
     */
    void button_directions_carClicked() {
        //show alert
        if (userPosition == null) {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
            return;
        }
        if (carPosition == null) {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.car_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
            return;

        }


        currentDirectionsMode = "driving";

        _showDirectionSystemDialog();

    }

    /**
     * Walking counterpart of button_directions_carClicked, with the same two checks.
     */
    void button_directions_footClicked() {
        //show alert
        if (userPosition == null) {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.user_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
            return;
        }
        if (carPosition == null) {
            CobraDialogFragment d = CobraDialogFragment.build(null, 0, Utils.getString(this, "alert"), getString(R.string.car_position_unknown_operation_not_available), true, false, false, 0, Utils.getString(this, "bt_ok"), null, null);
            d.show(getSupportFragmentManager(), "dialog");
            return;
        }

        currentDirectionsMode = "walking";

        _showDirectionSystemDialog();
    }


    /**
     * showDirections shows only the button for the current mode, so tapping the car button
     * switches to walking and tapping the walk button switches to driving; each refetches the
     * route in the new mode.
     */
    void button_directions_mode_carClicked() {
        currentDirectionsMode = "walking";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }

    void button_directions_mode_walkClicked() {
        currentDirectionsMode = "driving";
        new GetDirectionsTask().execute(currentDirectionsMode);
    }


    /**
     * Slides the route panel out, brings back the toolbar and map buttons, and clears the map,
     * removing the route and both markers. The camera moves to the car at zoom 16, both markers
     * are re-added, and the route is forgotten so it is neither saved nor redrawn.
     */
    void button_close_directionsClicked() {
        Animation upAndOutpanel = AnimationUtils.loadAnimation(this, R.anim.slidedown_bottom);
        Animation downAndOutpanel = AnimationUtils.loadAnimation(this, R.anim.slideup_top);
        binding.directionsView.startAnimation(upAndOutpanel);
        binding.directionsView.setVisibility(View.GONE);
        binding.logintoolbar.setVisibility(View.VISIBLE);
        //update line at bottom
        binding.directionContainer.startAnimation(downAndOutpanel);
        binding.directionContainer.setVisibility(View.GONE);

        if (getCurrentContract().hasPrivilege(CobraServerLibrary.APP_PRIVILEGE.MOB_ACTIVATE_HORN))
            binding.buttonHorn.setVisibility(View.VISIBLE);
        binding.buttonRightContainer.setVisibility(View.VISIBLE);
        map.clear();
        //spostare la mappa sulla macchina
        map.moveCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));

        if (carMarker != null) {
            TextDrawable dt6 = new TextDrawable(this);
            dt6.setText("n");
            dt6.setTextColor(appConfig().getPrimaryColor());
            dt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            dt6.setTypeface(appLib.getAppIconsFont());

            // Sizes are clamped to 1 px because Bitmap.createBitmap rejects zero or negative
            // sizes. The bitmap is 20 px taller than the glyph, which is drawn 20 px lower: a 96 ×
            // 96 glyph gives a 96 × 116 bitmap with bounds from (0, 20) to (96, 136).
            int width = dt6.getIntrinsicWidth();
            int height = dt6.getIntrinsicHeight();
            if (width <= 0)
                width = 1;
            if (height <= 0)
                height = 1;
            int margin = 20;
            Bitmap b = Bitmap.createBitmap(width, height + margin, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(b);
            dt6.setBounds(0, margin, c.getWidth(), c.getHeight() + margin);
            dt6.draw(c);

            String model = getModelandPlate();
            carMarker = map.addMarker(new MarkerOptions().position(carMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(b)).title(model).snippet(carAddress));
        }


        directionsDisplayed = false; // not displayed
        directions = null;

        binding.buttonReload.setVisibility(View.VISIBLE);
        binding.buttonChangeType.setVisibility(View.VISIBLE);

        if (userPosition != null) {

            LatLng user_position = new LatLng(userPosition.getLatitude(), userPosition.getLongitude());

            if (userMarker != null)
                userMarker.remove();

            TextDrawable dt6u = new TextDrawable(this);
            dt6u.setText("o");
            dt6u.setTextColor(appConfig().getPrimaryColor());
            dt6u.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            dt6u.setTypeface(appLib.getAppIconsFont());

            int width = dt6u.getIntrinsicWidth();
            int height = dt6u.getIntrinsicHeight();
            if (width <= 0)
                width = 1;
            if (height <= 0)
                height = 1;
            int margin = 20;
            Bitmap b3 = Bitmap.createBitmap(width, height + margin, Bitmap.Config.ARGB_8888);
            Canvas c3 = new Canvas(b3);
            dt6u.setBounds(0, margin, c3.getWidth(), c3.getHeight() + margin);
            dt6u.draw(c3);

            userMarker = map.addMarker(new MarkerOptions().position(user_position).icon(BitmapDescriptorFactory.fromBitmap(b3)).title(getString(R.string.carfinder_user_baloon)).snippet(userAddress));
            // The address is resolved in the background; the marker snippet updates when the
            // geocoder answers.
            updateAddress(userMarker.getPosition().latitude, userMarker.getPosition().longitude, true);
        }
    }


    /**
     * Steps back, stopping at 0, and hides Back on the first step; Next is always made visible
     * because a later step now exists.
     */
    void direction_backClicked() {
        currentDirectionStep--;
        if (currentDirectionStep < 0)
            currentDirectionStep = 0;
        if (currentDirectionStep == 0) {
            binding.directionBack.setVisibility(View.INVISIBLE);
        }
        binding.directionNext.setVisibility(View.VISIBLE); //at least one exists

        binding.directionName.setText(
                _cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));

        showStepLocation();


    }

    /**
     * Example with 5 steps: from step 3 the index becomes 4, stepCount drops to 4 (the last
     * index), and 4 ≥ 4 hides Next; from step 4 the index is clamped back to 4. Back is always
     * shown because an earlier step now exists.
     */
    void direction_nextClicked() {
        currentDirectionStep++;

        int stepCount = directions.md.getStepCount(directions.getDoc());
        if (currentDirectionStep >= stepCount)
            currentDirectionStep = stepCount - 1;

        stepCount--; //ultimo deve essere uno in meno

        if (currentDirectionStep >= stepCount)
            binding.directionNext.setVisibility(View.INVISIBLE);

        binding.directionBack.setVisibility(View.VISIBLE); //at least one exists

        binding.directionName.setText(
                _cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));


        showStepLocation();
    }


    /**
     * Jumps to the given step, clamping it to the last index, and moves only the camera; the
     * direction text and buttons stay as they were.
     */
    public void goToDirectionStep(int step) {
        currentDirectionStep = step;

        if (currentDirectionStep >= directions.md.getStepCount(directions.getDoc()))
            currentDirectionStep = directions.md.getStepCount(directions.getDoc()) - 1;

        showStepLocation();
    }

    /**
     * Returns each step's instruction with HTML tags replaced by spaces; the step count is read
     * from the document again on each loop pass.
     */
    public ArrayList<String> getDirectionsList() {

        ArrayList<String> res = new ArrayList<String>();

        for (int i = 0; i < directions.md.getStepCount(directions.getDoc()); i++)
            res.add(
                    _cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), i)));

        return res;
    }


    /**
     * 800 is the request code given to the direction dialog. RESULT_OK opens a Google Maps
     * directions URL built from the user marker (saddr), the car marker (daddr) and dirflg w or d,
     * through ACTION_VIEW; it needs both markers. Result 1 fetches the route in the app after an
     * 800 ms delay.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // check for the results
        if (requestCode == 800) //CHIAMATA DIALOG DIREZIONE
        {
            if (resultCode == Activity.RESULT_OK) {
                //use system
                if (userMarker == null || carMarker == null)
                    return;

                String path = "https://maps.google.com/maps?saddr=" + String.valueOf(userMarker.getPosition().latitude) + "," + String.valueOf(userMarker.getPosition().longitude);
                path += "&daddr=" + String.valueOf(carMarker.getPosition().latitude) + "," + String.valueOf(carMarker.getPosition().longitude);
                path += (currentDirectionsMode.compareTo("walking") == 0) ? "&dirflg=w" : "&dirflg=d";
                Intent i = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(path));
                startActivity(i);
            } else if (resultCode == 1) {
                // in app
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        new GetDirectionsTask().execute(currentDirectionsMode);
                    }
                }, 800);
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }


    /**
     * Request code 800 ties the answer to onActivityResult; the external maps label and the in-app
     * label go in the positive and third button slots.
     */
    private void _showDirectionSystemDialog() {
        directionDialog = CobraDialogFragment.build(null, 800, getString(R.string.dialog_direction_title),
                getString(R.string.dialog_direction_message), true, false, false, 0, getString(R.string.dialog_direction_gmap),
                null, getString(R.string.dialog_direction_inapp));

        directionDialog.show(getSupportFragmentManager(), "ask_directions_dialog");
    }



    /**
     * Runs on a new single-thread executor and shows the loading dialog through the UI thread. In
     * demo mode it waits 2 s, places the car at a random offset from the user, and posts a plain
     * event. Otherwise it needs a logged-in user and the contract at the stored index, and returns
     * silently without either.
     */
    void getCarLocation(boolean isAlarmON) {


            Executors.newSingleThreadExecutor().execute(() ->
            {
                runOnUiThread(() -> showDefaultProgressDialog(0, getString(R.string.loading)));
                if (CobraServerLibrary.getInstance().isDemoMode()) {
                    try {
                        Thread.sleep(2000);
                        // nextDouble returns a value in [0, 1), so each offset is in [0, 0.2)
                        // degrees, always north-east of the user.
                        Random r = new Random();
                        double fLatitude = r.nextDouble() * 0.2;
                        double fLongitude = r.nextDouble() * 0.2;
                        GPSPositionInfo carPos = new GPSPositionInfo(userPosition.getLatitude() + fLatitude, userPosition.getLongitude() + fLongitude, new Date());
                        carPosition = new LatLng(carPos.latitude, carPos.longitude);
                        //update date
                        carPositionUpdateDate = carPos.gpsDate;

                        EventBus.getDefault().post(new CarPositionUpdatedEvent(this, carPos));
                        return;
                    } catch (Exception e) {
                        Logger.error("Unable to update car position", e);
                        runOnUiThread(() ->
                        {
                            CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.warning),
                                    getString(R.string.unable_update_car_pos, ""), true, getString(R.string.bt_ok));
                            dialog.show(getSupportFragmentManager(), "error_dialog");
                        });
                        runOnUiThread(() -> dismissDefaultProgressDialog());
                    }
                } else {

                    Logger.debug("Requesting car position: " + isAlarmON);

                    User currUser = appLib.getServerLib().getUser();

                    if (currUser == null)
                        return;

                    Contract currContract = currUser.getContract(Prefs.getAppPrefs().getCurrentContractIndex());

                    if (currContract == null)
                        return;

                    GPSPositionInfo carPos = null;

                    // With isAlarmON false the cached server position is tried first (arguments
                    // false, 0); a network failure shows a warning and still falls through to the
                    // live request below.
                    if (isAlarmON == false) {
                        try {
                            //get last car position
                            carPos = appLib.getServerLib().getLastDeviceGPSPosition(currContract, false, 0);
                        } catch (CobraNetworkException e) {
                            Logger.error("Unable to update car position", e);
                            runOnUiThread(() ->
                            {
                                CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.warning),
                                        getString(R.string.unable_update_car_pos, ""), true, getString(R.string.bt_ok));
                                dialog.show(getSupportFragmentManager(), "error_dialog");
                            });
                        }

                        runOnUiThread(() -> dismissDefaultProgressDialog());

                        // A fix with latitude or longitude exactly 0 is treated as no fix and
                        // falls through to the live request.
                        if (carPos != null && carPos.latitude != 0 && carPos.longitude != 0) {
                            carPosition = new LatLng(carPos.latitude, carPos.longitude);
                            //update date
                            carPositionUpdateDate = carPos.gpsDate;
                            currContract.gpsPositionInfo = carPos;


                            // Posted sticky so a fix that arrives while the activity is stopped is
                            // delivered by registerSticky in the next onStart.
                            EventBus.getDefault().postSticky(new CarPositionUpdatedEvent(this, carPos));
                            return;
                        }
                    }

                    try {
                        // Live fix request, with true and 120000 as arguments; runs for isAlarmON
                        // true or when the cached position was unusable.
                        carPos = appLib.getServerLib().getLastDeviceGPSPosition(currContract, true, 120000);
                        if (carPos != null) {
                            carPosition = new LatLng(carPos.latitude, carPos.longitude);
                            //update date
                            carPositionUpdateDate = carPos.gpsDate;
                        }

                        // The contract's position is replaced even by null; the event then carries
                        // null, which onEventMainThread reports as a failure.
                        currContract.gpsPositionInfo = carPos;

                        EventBus.getDefault().postSticky(new CarPositionUpdatedEvent(this, carPos));
                    } catch (CobraNetworkException e) {
                        Logger.error("Unable to update car position", e);
                        runOnUiThread(() ->
                        {
                            CobraDialogFragment dialog = CobraDialogFragment.buildAlertDialog(null, 0, getString(R.string.warning),
                                    getString(R.string.unable_update_car_pos, ""), true, getString(R.string.bt_ok));
                            dialog.show(getSupportFragmentManager(), "error_dialog");
                            dismissDefaultProgressDialog();
                        });
                    }
                }
                // Draws a route restored from saved state once markers may exist. Success in demo
                // mode and on the cached path returns earlier, so this runs only after the live
                // request or a demo failure.
                if (showDirectionsWhenMapReady)
                    runOnUiThread(() -> showDirections());
            });

    }
    // metodo principale usato per aggiornare la mappa. Al'interno centra la posizione
    void updateMapMarkers(int centerOnParam) {


        // All map and view work runs on the main looper because callers include background
        // threads. The progress dialog is dismissed first, and nothing is drawn until onMapReady
        // has set the map.
        new Handler(Looper.getMainLooper()).post(() -> {

            dismissDefaultProgressDialog();

            if (map == null)
                return;

            // With permission and no fix held, the last known GPS fix is used, falling back to
            // network.
            if (userPosition == null && (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                    checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
                LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                userPosition = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (userPosition == null)
                    userPosition = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }

            // Stays true unless a previous car marker is removed below, which decides between
            // zooming in and panning.
            boolean zoom_centered = true;
            if (userPosition != null) {

                LatLng user_position = new LatLng(userPosition.getLatitude(), userPosition.getLongitude());
                if (userMarker != null) {
                    userMarker.remove();
                }

                // User marker glyph rendered to a bitmap, clamped to at least 1 px and padded 20
                // px at the top as in the other marker builders.
                TextDrawable dt6 = new TextDrawable(this);
                dt6.setText("o");
                dt6.setTextColor(appConfig().getPrimaryColor());
                dt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                dt6.setTypeface(appLib.getAppIconsFont());

                int width = dt6.getIntrinsicWidth();
                int height = dt6.getIntrinsicHeight();
                if (width <= 0)
                    width = 1;
                if (height <= 0)
                    height = 1;
                int margin = 20;
                Bitmap b = Bitmap.createBitmap(width, height + margin, Bitmap.Config.ARGB_8888);
                Canvas c = new Canvas(b);
                dt6.setBounds(0, margin, c.getWidth(), c.getHeight() + margin);
                dt6.draw(c);


                userMarker = map.addMarker(new MarkerOptions().position(user_position).icon(BitmapDescriptorFactory.fromBitmap(b)).title(getString(R.string.carfinder_user_baloon)).snippet(userAddress));
                // Resolves the user's address in the background; the snippet updates later.
                updateAddress(userMarker.getPosition().latitude, userMarker.getPosition().longitude, true);
            } else if (firstPositionAcquired) {
                Logger.error("Unable to find user position");
                Toast.makeText(this, getString(R.string.error_user_location), Toast.LENGTH_SHORT).show();
            }

            // The car marker is titled with model and plate and shows the latest resolved car
            // address as snippet.
            if (carPosition != null) {
                if (carMarker != null) {
                    carMarker.remove();
                    zoom_centered = false;
                }
                TextDrawable dt6 = new TextDrawable(this);
                dt6.setText(":");
                dt6.setTextColor(appConfig().getPrimaryColor());
                dt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
                dt6.setTypeface(appLib.getAppIconsFont());

                int width2 = dt6.getIntrinsicWidth();
                int height2 = dt6.getIntrinsicHeight();
                if (width2 <= 0)
                    width2 = 1;
                if (height2 <= 0)
                    height2 = 1;
                int margin1 = 20;
                Bitmap b4 = Bitmap.createBitmap(width2, height2 + margin1, Bitmap.Config.ARGB_8888);
                Canvas c5 = new Canvas(b4);
                dt6.setBounds(0, margin1, c5.getWidth(), c5.getHeight() + margin1);
                dt6.draw(c5);
                String model = getModelandPlate();
                carMarker = map.addMarker(new MarkerOptions().position(carPosition).icon(BitmapDescriptorFactory.fromBitmap(b4)).title(model).snippet(carAddress));
                updateAddress(carMarker.getPosition().latitude, carMarker.getPosition().longitude, false);
            }

            // zoom in only when the car marker is placed for the first time
            if (centerOnParam == CENTER_CAR && carMarker != null) {


                // Panning keeps whatever zoom the user has set since the first placement.
                if (zoom_centered)
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(carMarker.getPosition(), DEFAULT_MAP_ZOOM));
                else
                    map.animateCamera(CameraUpdateFactory.newLatLng(carMarker.getPosition()));

                centered = true;
            } else if (centerOnParam == CENTER_USER && userMarker != null) {
                map.animateCamera(CameraUpdateFactory.newLatLngZoom(userMarker.getPosition(), DEFAULT_MAP_ZOOM));
                centered = true;
            }


        });


    }


    //region Address handling
    public void updateAddress(final double lat, final double lng, boolean isUser) {

        // Runs on a new single-thread executor for each call. One reverse-geocode result is taken
        // and its non-empty lines are joined: lines "A" and "B" build ", A, B", and substring(2)
        // gives "A, B". The new text is set on the current marker field through the decor view's
        // handler. Any exception, such as a Geocoder IOException when no network is available,
        // only dismisses the progress dialog.
        Executors.newSingleThreadExecutor().execute(() -> {
            try {
                if (geocoder == null) {
                    geocoder = new Geocoder(this, Locale.getDefault());
                }
                List<Address> addresses = geocoder.getFromLocation(lat, lng, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    String addressText = "";

                    Address address = addresses.get(0);
                    for (int t = 0; t <= address.getMaxAddressLineIndex(); t++) {
                        String tempAddress = address.getAddressLine(t);
                        if (tempAddress != null && tempAddress.length() > 0) {
                            addressText += ", " + tempAddress;
                        }
                        if (tempAddress.length() > 0) {
                        }
                    }
                    if (addressText.length() > 0) {
                        if (isUser) {
                            Logger.debug("resolved address position for user  ->" + addressText);
                            userAddress = addressText.substring(2);
                        } else {
                            Logger.debug("resolved address position for car  ->" + addressText);
                            carAddress = addressText.substring(2);
                        }
                        getWindow().getDecorView().getHandler().post(new Runnable() {
                            @Override
                            public void run() {
                                if (isUser) {
                                    userMarker.setSnippet(userAddress);
                                } else {
                                    carMarker.setSnippet(carAddress);
                                }
                            }
                        });
                    }
                }
            } catch (Exception e) {
                dismissDefaultProgressDialog();
            }
        });
    }

    //endregion

    protected void showStepLocation() {
        // Moves the camera to the current step's location at zoom 18.
        LatLng p = directions.md.getStepLocation(directions.getDoc(), currentDirectionStep);
        CameraUpdate update = CameraUpdateFactory.newLatLngZoom(p, GREATER_MAP_ZOOM);
        map.animateCamera(update);
    }


    /**
     * Needs a route and both markers. The map is cleared, then a 10 px primary-colour polyline
     * runs from the user through every route point to the car. The camera fits the bounds of all
     * these points with 100 dp padding, and both markers are re-added because clear removed them.
     */
    protected void showDirections() {
        if (directions == null || userMarker == null || carMarker == null)
            return;
        map.clear();
        PolylineOptions rectLine = new PolylineOptions().width(10).color(appConfig().getPrimaryColor());

        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        rectLine.add(userMarker.getPosition());
        builder = builder.include(userMarker.getPosition());

        for (int i = 0; i < directions.directionPoints.size(); i++) {
            LatLng latLng = new LatLng(directions.directionPoints.get(i).latitude, directions.directionPoints.get(i).longitude);
            rectLine.add(latLng);
            builder = builder.include(latLng);
        }
        rectLine.add(carMarker.getPosition());
        builder = builder.include(carMarker.getPosition());


        TextDrawable dt6 = new TextDrawable(this);
        dt6.setText("o");
        dt6.setTextColor(appConfig().getPrimaryColor());
        dt6.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
        dt6.setTypeface(appLib.getAppIconsFont());

        int width = dt6.getIntrinsicWidth();
        int height = dt6.getIntrinsicHeight();
        if (width <= 0)
            width = 1;
        if (height <= 0)
            height = 1;
        int margin1 = 20;
        Bitmap b = Bitmap.createBitmap(width, height + margin1, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        dt6.setBounds(0, margin1, c.getWidth(), c.getHeight() + margin1);
        dt6.draw(c);


        userMarker = map.addMarker(new MarkerOptions().position(userMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(b)).title(getString(R.string.carfinder_user_baloon)).snippet(userAddress));

        TextDrawable dt6c = new TextDrawable(this);
        dt6c.setText(":");
        dt6c.setTextColor(appConfig().getPrimaryColor());
        dt6c.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
        dt6c.setTypeface(appLib.getAppIconsFont());

        int width2 = dt6c.getIntrinsicWidth();
        int height2 = dt6c.getIntrinsicHeight();
        if (width2 <= 0)
            width2 = 1;
        if (height2 <= 0)
            height2 = 1;
        int margin2 = 20;
        Bitmap b2 = Bitmap.createBitmap(width2, height2 + margin2, Bitmap.Config.ARGB_8888);
        Canvas c2 = new Canvas(b2);
        dt6c.setBounds(0, margin2, c2.getWidth(), c2.getHeight() + margin2);
        dt6c.draw(c2);

        String model = getModelandPlate();
        carMarker = map.addMarker(new MarkerOptions().position(carMarker.getPosition()).icon(BitmapDescriptorFactory.fromBitmap(b2)).title(model).snippet(carAddress));


        map.addPolyline(rectLine);
        CameraUpdate update = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(100, getResources()));
        map.animateCamera(update);


        // The distance value is divided by 1000 and truncated, so 2500 shows as 2; the duration is
        // treated as seconds and added to the current time to estimate arrival.
        int distance = (int) (directions.md.getDistanceValue(directions.getDoc()) / 1000.0);
        String duration = directions.md.getDurationText(directions.getDoc());

        int travelTimeSeconds = directions.md.getDurationValue(directions.getDoc());
        Date arrivalTime = new Date();
        arrivalTime.setTime(arrivalTime.getTime() + travelTimeSeconds * 1000);
        // "H:m" does not zero-pad, so an arrival at 09:05 prints as 9:5.
        SimpleDateFormat df = new SimpleDateFormat("H:m");

        binding.labelDirectionsTime.setText(duration + " - " + df.format(arrivalTime));
        binding.labelDirectionsEstimate.setText(String.valueOf(distance) + "  Km");

        // Only the button for the current mode is visible; tapping it switches to the other mode.
        if (currentDirectionsMode.compareTo("driving") == 0) {
            binding.buttonDirectionsModeCar.setVisibility(View.VISIBLE);
            binding.buttonDirectionsModeWalk.setVisibility(View.GONE);
        } else {
            binding.buttonDirectionsModeCar.setVisibility(View.GONE);
            binding.buttonDirectionsModeWalk.setVisibility(View.VISIBLE);
        }

        //first step
        binding.directionName.setText(
                _cleanupHtml(directions.md.getDirectionStep(directions.getDoc(), currentDirectionStep)));
        binding.directionBack.setVisibility(View.INVISIBLE);
        binding.directionNext.setVisibility(directions.md.getStepCount(directions.getDoc()) > 1 ? View.VISIBLE : View.INVISIBLE);
        // Restores a saved step: stepping back one and calling direction_nextClicked sets the
        // text, the camera and the Next/Back visibility for that step, for example 3 becomes 2 and
        // then 3 again.
        if (currentDirectionStep > 0) {
            currentDirectionStep--;
            direction_nextClicked();

        }
        // The panel slides in 800 ms later, only the first time a route is shown.
        if (!directionsDisplayed) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    showDirectionsPanel();
                }
            }, 800);
        }
        directionsDisplayed = true;
        binding.directionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * Slides the route panel up and the direction bar down, and hides the toolbar and all map
     * buttons; button_close_directionsClicked reverses each of these.
     */
    public void showDirectionsPanel() {
        Animation upAndOutpanel = AnimationUtils.loadAnimation(this, R.anim.slideup_bottom);
        Animation downAndOutpanel = AnimationUtils.loadAnimation(this, R.anim.slidedown_top);
        binding.directionsView.startAnimation(upAndOutpanel);
        binding.directionsView.setVisibility(View.VISIBLE);
        binding.logintoolbar.setVisibility(View.GONE);
        //update line at bottom
        binding.directionContainer.startAnimation(downAndOutpanel);
        binding.directionContainer.setVisibility(View.VISIBLE);

        binding.buttonHorn.setVisibility(View.GONE);
        binding.buttonRightContainer.setVisibility(View.GONE);
        binding.buttonChangeType.setVisibility(View.GONE);
        binding.buttonReload.setVisibility(View.GONE);
    }


    /**
     * Each time the map is ready it is stored and the car position is fetched with isAlarmON
     * false, so the cached server position is tried first.
     */
    @Override
    public void onMapReady(GoogleMap mapp) {
        this.map = mapp;
        Logger.debug("Map Ready");
        getCarLocation(false);

    }

    /**
     * onPreExecute runs on the UI thread and captures both marker positions before map.clear
     * removes the markers, since doInBackground cannot touch them. doInBackground downloads the
     * route document, parses its points, and returns null if a position is missing or any
     * exception occurs.
     */
    private class GetDirectionsTask extends AsyncTask<String, Void, DirectionResult> {

        LatLng user_position;
        LatLng car_position;

        @Override
        protected void onPreExecute() {
            if (userMarker != null)
                user_position = userMarker.getPosition();
            if (carMarker != null)
                car_position = carMarker.getPosition();


            map.clear();
            showDefaultProgressDialog(0, getString(R.string.loading));
        }

        @Override
        protected DirectionResult doInBackground(String... params) {
            DirectionResult result = null;
            byte[] doc;

            if (user_position == null)
                return result;
            if (car_position == null)
                return result;

            String mode = params[0];

            GMapV2Direction gmd = new GMapV2Direction();

            try {
                // get the route data first
                doc = gmd.getDocument(user_position, car_position, mode);
                ArrayList<LatLng> points = gmd.getDirection(gmd.getDocFromBytes(doc));
                return new DirectionResult(doc, gmd, points);

            } catch (Exception ee) {
                return result;
            }
        }

        @Override
        protected void onPostExecute(DirectionResult result) {
            dismissDefaultProgressDialog();

            // On failure, getCarLocation is called to redraw the markers cleared in onPreExecute.
            if (result == null) {
                Toast.makeText(CarFinderActivity.this, getString(R.string.carfinder_directions_erorr), Toast.LENGTH_LONG).show();
                getCarLocation(false);
            }

            // The route is stored and drawn only while the map fragment is attached and resumed;
            // the step starts again from 0.
            if (map_fragment == null)
                return;

            Activity act = map_fragment.getActivity();
            if (act == null)
                return;

            if (result != null && map_fragment.isResumed()) {
                directions = result;
                currentDirectionStep = 0;

                showDirections();
            }
        }


    }


    /**
     * Google API client callbacks: a connection is only logged, and suspension or failure is
     * ignored.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("Google api lib connected");

    }

    @Override
    public void onConnectionSuspended(int cause) {

    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }


    /**
     * Replaces each HTML tag with a space; the lazy .*? stops at the first >, so "Turn
     * <b>left</b>" becomes "Turn  left ". A null step gives an empty string.
     */
    private String _cleanupHtml(String res) {
        String result = res != null ? res.replaceAll("\\<.*?\\>", " ") : "";
        return result;
    }

    /**
     * Used as the car marker title: the model without the maker (or the fixed label, under the
     * same rule as initViews), then the plate, or a trailing space when the plate is missing.
     */
    public String getModelandPlate() {
        String model = (appConfig().appType == 2 && appConfig().appName.indexOf("TMAX") >= 0) ? "My TMAX" : getCurrentContract().asset.model;
        String plate = getCurrentContract().asset.plateNumber;
        return model + " " + (plate == null ? "" : plate);
    }

}
