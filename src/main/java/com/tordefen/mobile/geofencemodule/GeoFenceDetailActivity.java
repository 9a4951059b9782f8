/*
 * Lets the user edit one rectangular geofence on a map: the area is a square of fixed screen size
 * around the camera center, so panning and zooming move and resize it, while the detail panel
 * holds its name and alert type. onCreate inflates the binding, restores saved state, runs
 * initViews (which reads the GeoFence extra if nothing was restored and requests the map) and
 * connects a Google API client. onMapReady places markers and installs a camera listener that
 * clamps the zoom and writes center, radius, zoom and corner bounds back into geoFence. Car and
 * user positions are fetched on worker threads; the car result returns through a sticky EventBus
 * event handled on the main thread. Save and delete talk to the server on worker threads and
 * finish the activity on success.
 */
package com.tordefen.mobile.geofencemodule;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.events.AppEvent;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.CobraDialogFragment;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.cobraserverlibrary.CobraNetworkException;
import com.tordefen.mobile.cobraserverlibrary.models.CommandStatus;
import com.tordefen.mobile.cobraserverlibrary.models.Configuration;
import com.tordefen.mobile.cobraserverlibrary.models.Contract;
import com.tordefen.mobile.cobraserverlibrary.models.GPSPositionInfo;
import com.tordefen.mobile.cobraserverlibrary.models.GeoFence;
import com.tordefen.mobile.cobraserverlibrary.models.LatLng;
import com.tordefen.mobile.cobraserverlibrary.models.Property;
import com.tordefen.mobile.cobraserverlibrary.models.PropertyList;
import com.tordefen.mobile.cobraserverlibrary.models.User;
import com.tordefen.mobile.geofencemodule.databinding.DetailLayoutBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

/**
 * Acts as its own map-ready callback, Google API client connection and failure listener, and fused
 * location listener, so all of these callbacks land in the methods below.
 */
public class GeoFenceDetailActivity extends CobraBaseActivity implements OnMapReadyCallback, GoogleApiClient.ConnectionCallbacks,
        GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * Zoom used when the camera jumps to a freshly obtained user position.
     */
    public static final int DEFAULT_MAP_ZOOM = 15;
    // Radius in dip
    public static final int CIRCLE_RADIUS = 150;
    private static final String PROGRESS_DIALOG_TAG = "progress_dialog";
    /**
     * Request code that onRequestPermissionsResult matches to recognise the location permission
     * answer.
     */
    private static final int REQUEST_PERMISSION_LOCATION_CODE = 124;
    /**
     * Stays null until onMapReady runs; getUserLocation and getCarLocation return at once while it
     * is null.
     */
    GoogleMap map;
    /**
     * The geofence being edited. It comes from the saved instance state or the "GEOFENCE" intent
     * extra, is rewritten by the camera listener on every accepted camera move, and is what
     * saveCurrentGeoFence sends.
     */
    protected GeoFence geoFence;
    /**
     * Written from worker threads and callbacks, read on the UI thread to place markers; also
     * saved across recreation.
     */
    public LatLng userPosition;
    public LatLng carPosition;
    private DetailLayoutBinding binding;
    private LocationRequest mLocationRequest;
    GoogleApiClient mGoogleApiClient;
    /**
     * Set when a forced user-location request finds the client disconnected; onConnected clears it
     * and starts location updates.
     */
    private boolean isToConnectGoogleApi = false;
    /**
     * True only until the first onMapReady has framed the camera; saved in the instance state so a
     * recreated activity skips the initial framing and the name prefill.
     */
    boolean firstLaunch = true;
    private Marker userMarker;
    private Marker carMarker;

    /**
     * Inverse of calculateNewRadius: returns the zoom at which screenWidth pixels cover
     * mapWidthInMeters at the given latitude, as log2(screenWidth * 156543.03392 * cos(lat) /
     * meters). At latitude 0 with 150 and 2500 m: 150 * 156543.03392 / 2500 ≈ 9392.6, and log2 of
     * that ≈ 13.2; with 100 m it is ≈ 17.84.
     */
    public static float calculateZoomLevel(double screenWidth, double mapWidthInMeters,
                                           double latitude) {
        return (float) (Math.log(screenWidth * 156543.03392
                * Math.cos(latitude * Math.PI / 180.0) / mapWidthInMeters)
                / Math.log(2));
    }

    /**
     * Needs binding to be inflated and restoreSavedInstanceState to have run first; geoFence must
     * be non-null once the extras are read, because the name prefill and type selection
     * dereference it.
     */
    public void initViews() {

        // Puts the current display metrics into a static on Utils for other code in the module to
        // read.
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        Utils.currentDisplayMetrics = metrics;

        // Obtain the MapFragment and get notified when the map is ready to be used.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        // onMapReady is called later, asynchronously; until then map stays null.
        mapFragment.getMapAsync(this);

        //get extras
        Bundle bunlde = this.getIntent().getExtras();
        // A geofence restored from the saved state takes precedence, so the intent extra is read
        // only on a fresh start.
        if (bunlde != null && geoFence == null) {
            geoFence = (GeoFence) bunlde.getSerializable("GEOFENCE");
        }

        //Current contract
        Contract currentContract = getCurrentContract();
        // The toolbar is set up only when a current contract exists.
        if (currentContract != null) {
            String plateId = currentContract.asset.plateNumber;
            // Label is "My TMAX" only when appType is 2 and the app name contains "TMAX";
            // otherwise it is the maker and model joined by a space.
            String vehicleModel = (appConfig().appType == 2 && appConfig().appName.contains("TMAX")) ? "My TMAX" : currentContract.asset.maker + " " + currentContract.asset.model;

            binding.toolbar.init(this);
            binding.toolbar.showInfoPanel(vehicleModel, plateId, com.tordefen.mobile.appframework.Utils.getLastUpdateString(currentContract.geoFenceStatusDate));
            binding.toolbar.setTitle(getString(R.string.geofence_title_activity_geofence));
        }

        binding.addressSearch.setBackgroundColor(appConfig().getPrimaryTextColor());

        // Setup button texts
        Typeface appIconsFont = CobraAppLib.getInstance(null).getAppIconsFont();

        // The drawable shows a single character, drawn with the app icon font when that font is
        // available.
        TextDrawable tDrawable = new TextDrawable(this);
        tDrawable.setText("d");
        tDrawable.setTextColor(appConfig().getPrimaryTextColor());
        if (appIconsFont != null)
            tDrawable.setTypeface(appIconsFont);
        else
            Logger.debug("icons font is null!");

        binding.centerCar.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.centerCar.setImageDrawable(tDrawable);
        binding.centerCar.setOnClickListener(v -> {
            center_carClicked();
        });

        TextDrawable tDrawableUser = new TextDrawable(this);
        tDrawableUser.setText("k");
        tDrawableUser.setTextColor(appConfig().getPrimaryTextColor());
        if (appIconsFont != null) {
            tDrawableUser.setTypeface(appIconsFont);
        } else {
            Logger.debug("icons font is null!");
        }

        binding.centerUser.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryColor()));
        binding.centerUser.setImageDrawable(tDrawableUser);
        binding.centerUser.setOnClickListener(v -> {
            center_userClicked();
        });

        // Filled only on the first launch, so after recreation the field keeps its restored text
        // instead of the stored name.
        if (firstLaunch) {
            binding.name.setText(geoFence.name);
        }

        // Spinner entries come from R.array.geofence_types; their order must match the index
        // mapping here and in save_btnClicked.
        ArrayAdapter<CharSequence> spinnerAdapter = ArrayAdapter.createFromResource(this,
                R.array.geofence_types, android.R.layout.simple_spinner_item);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        binding.type.setAdapter(spinnerAdapter);

        // INPUT and unknown types map to the first entry
        geoFence.alertType.compareTo("INPUT");
        // "BOTH" maps to index 2, "OUTPUT" to 1, and anything else, "INPUT" included, to 0;
        // save_btnClicked applies the reverse mapping.
        int selectedIndex =
                (geoFence.alertType.compareTo("BOTH") == 0) ? 2 : ((geoFence.alertType.compareTo("OUTPUT") == 0) ? 1 : 0);
        binding.type.setSelection(selectedIndex);

        binding.saveBtn.setTextColor(appConfig().getPrimaryColor());
        binding.saveBtn.setOnClickListener(v -> {
            save_btnClicked();
        });
        binding.deleteBtn.setOnClickListener(v -> {
            delete_btnClicked();
        });

        // Any editor action, not only the search key, hides the keyboard and geocodes the typed
        // text. Returning true consumes the action.
        binding.addressSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                inputManager.hideSoftInputFromWindow(binding.addressSearch.getWindowToken(), 0);
                String geocodeAddress = binding.addressSearch.getText().toString();
                updateMapPositionToAddress(geocodeAddress);
                return true;
            }
        });

        binding.name.setOnClickListener(v -> {
            nameClicked();
        });
        // The sliding panel and the map cover are only wired up in portrait.
        if (isPortrait()) {
            // An empty click listener makes the container clickable, so taps on it are consumed by
            // the container itself.
            binding.detailContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
            // Focusing the name field expands the panel and shows a cover over the map. The first
            // touch on the cover collapses the panel, hides the cover, clears the focus and
            // consumes that touch.
            binding.name.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
                        binding.mapcover.setVisibility(View.VISIBLE);
                        binding.mapcover.setOnTouchListener(new View.OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent motionEvent) {
                                SlidingUpPanelLayout sl = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
                                // If the panel is already collapsed, false is returned so the
                                // touch is not consumed.
                                if (sl.getPanelState() != SlidingUpPanelLayout.PanelState.COLLAPSED) {
                                    sl.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
                                    binding.mapcover.setVisibility(View.GONE);
                                    binding.name.clearFocus();
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.showSoftInput(getCurrentFocus(), 0);
                                    return true;
                                }

                                return false;
                            }
                        });
                    }
                }
            });
        }
    }

    //=======================    Car Position Updated event    ==================================

    public void onEventMainThread(CarPositionUpdatedEvent event) {
        // Delivered on the main thread. Because registration is sticky, an event posted earlier is
        // also delivered right at registration in onStart. The handler reads the carPosition
        // field, not the event payload.
        Logger.debug("CarPositionUpdatedEvent received");

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDefaultProgressDialog();
            }
        });

        // carPosition is still null here only if no position was ever obtained, because
        // getCarLocation keeps the old value when the server returns null.
        if (carPosition != null) {
            // Before the map is ready, onMapReady places the marker from carPosition.
            if (map == null)
                return;
            // Creates the car marker once, then only moves it on later events.
            if (carMarker == null) {

                Bitmap bmp = bitmapFromTextDrawable("n", getColor(R.color.black));

                carMarker = map.addMarker(new MarkerOptions().position(carPosition.getLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
            } else {
                carMarker.setPosition(carPosition.getLatLng());
            }

            // Every successful car update recenters the camera, which then re-runs the camera
            // listener and moves the geofence too.
            map.animateCamera(CameraUpdateFactory.newLatLng(carPosition.getLatLng()));
        } else {
            Toast.makeText(this, getString(R.string.geofence_car_position_error), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Renders one character of the icon font at 64 dip into a bitmap for a marker; the bgColor
     * argument is used as the text color.
     */
    public Bitmap bitmapFromTextDrawable(String text, int bgColor) {

        TextDrawable p = new TextDrawable(this);
        p.setText(text);
        p.setTextColor(bgColor);
        p.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);

        p.setTypeface(appLib.getAppIconsFont());

        // Create Bitmap
        int width = p.getIntrinsicWidth();
        // Clamps the intrinsic size to at least 1, because Bitmap.createBitmap rejects zero or
        // negative dimensions.
        width = width > 0 ? width : 1;
        int height = p.getIntrinsicHeight();
        height = height > 0 ? height : 1;
        // The bitmap is 20 px taller than the text. For example, an intrinsic size of 100x80 gives
        // a 100x100 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(width, height + 20, Bitmap.Config.ARGB_8888);

        Canvas tempCanvas = new Canvas(bitmap);

        // Bounds start 20 px down, so the top 20 px stay transparent. In the 100x100 example the
        // bounds are (0,20) to (100,120).
        p.setBounds(0, 20, tempCanvas.getWidth(), tempCanvas.getHeight() + 20);
        p.draw(tempCanvas);

        return bitmap;
    }

    /**
     * Payload-free event; its handler only dismisses the progress dialog.
     */
    public static class UserPositionUpdatedEvent extends AppEvent {
    }

    /**
     * Posted sticky by getCarLocation with the position it fetched, which may be null.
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
     * Prints the event and dismisses the progress dialog; nothing else is updated.
     */
    public void onEventMainThread(UserPositionUpdatedEvent event) {
        System.out.println(String.valueOf(event));

        dismissDefaultProgressDialog();
    }

    /**
     * Registers this activity as both connection callback and failure listener, with only the
     * LocationServices API added.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = DetailLayoutBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());

        // Must run before initViews so that the restored geoFence and firstLaunch are in place
        // when the views are set up.
        restoreSavedInstanceState(savedInstanceState);

        initViews();

        // The client is created only here; onStart and onStop reuse this same instance.
        buildGoogleApiClient();
        mGoogleApiClient.connect();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Registration comes after super.onStart, and it is sticky, so the last posted
        // CarPositionUpdatedEvent is delivered right away.
        EventBus.getDefault().registerSticky(this);
        mGoogleApiClient.connect();
    }

    /**
     * Moves focus to the toolbar and hides the soft keyboard each time the screen resumes, then
     * forces the toolbar to redraw and re-lay out.
     */
    @Override
    protected void onResume() {
        super.onResume();
        View v = binding.toolbar;
        binding.toolbar.requestFocus();
        InputMethodManager imm = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

        binding.toolbar.invalidate();
        binding.toolbar.requestLayout();
    }

    @Override
    protected void onStop() {
        // Unregisters first so no main-thread event arrives once the activity is stopped.
        EventBus.getDefault().unregister(this);
        // The client is disconnected while stopped and connected again in onStart.
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    /**
     * Saves four keys; each must match the key read in restoreSavedInstanceState, or that value is
     * lost on recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putSerializable("userPosition", userPosition);
        outState.putSerializable("carPosition", carPosition);
        outState.putBoolean("firstLaunch", firstLaunch);
        outState.putSerializable("geoFence", geoFence);
    }

    /**
     * Restore the user and car positions, the geofence and the first-launch flag saved in
     * onSaveInstanceState(android.os.Bundle). This is the same bundle that is passed
     * to the onCreate(android.os.Bundle) method when the activity is recreated.
     */
    private void restoreSavedInstanceState(Bundle savedInstanceState) {
        // Return early if null bundle is passed
        if (savedInstanceState == null) {
            return;
        }

        userPosition = (LatLng) savedInstanceState.getSerializable("userPosition");
        carPosition = (LatLng) savedInstanceState.getSerializable("carPosition");
        // Reached only with a non-null bundle, so the value is the saved flag, or false if the key
        // is absent.
        firstLaunch = savedInstanceState.getBoolean("firstLaunch");
        geoFence = (GeoFence) savedInstanceState.getSerializable("geoFence");
    }


    //=======================    Map Ready    ========================================================

    @Override
    public void onMapReady(GoogleMap map) {

        // Runs once the map is available. It places the markers for any known positions, installs
        // the camera listener, and on the first launch frames the stored geofence and, for a new
        // geofence, starts a car-position request.
        Logger.debug("map ready");

        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);

        // From here on, getUserLocation and getCarLocation no longer return early.
        this.map = map;

        map.getUiSettings().setAllGesturesEnabled(true);

        // Positions can already exist here, from the saved state or from a worker thread that
        // finished before the map was ready.
        if (carPosition != null) {
            if (carMarker == null) {

                Bitmap bmp = bitmapFromTextDrawable("n", getColor(R.color.black));

                carMarker = map.addMarker(new MarkerOptions().position(carPosition.getLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
            } else {
                carMarker.setPosition(carPosition.getLatLng());
            }
        }

        if (userPosition != null) {
            if (userMarker == null) {

                // The user marker uses a fixed opaque ARGB color, unlike the black car marker.
                Bitmap bmp = bitmapFromTextDrawable("o", 0xffb041b3);

                userMarker = map.addMarker(new MarkerOptions().position(userPosition.getLatLng())
                        .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
            } else {
                userMarker.setPosition(userPosition.getLatLng());
            }
        }

        // The camera listener is set on every map, the initial framing only once. After recreation
        // the saved firstLaunch is false, so the geoFence keeps the values the user already edited.

        double centerLat = (geoFence.nwLatitude + geoFence.seLatitude) / 2;
        double centerLng = (geoFence.nwLongitude + geoFence.seLongitude) / 2;

        // On each camera change the zoom is clamped to the range calculateZoomLevel gives for
        // radii of 2500 m and 100 m. Out-of-range zooms animate back, which fires this listener
        // again; only in-range positions are written into the geofence.
        this.map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition cameraPosition) {
                float currentZoomLevel = cameraPosition.zoom;
                // The first argument is CIRCLE_RADIUS, so minZoom is the zoom at which
                // calculateNewRadius gives 2500 m and maxZoom the zoom at which it gives 100 m. At
                // latitude 0 these are about 13.2 and 17.84.
                float minZoom = GeoFenceDetailActivity.calculateZoomLevel(CIRCLE_RADIUS, 2500, cameraPosition.target.latitude);
                float maxZoom = GeoFenceDetailActivity.calculateZoomLevel(CIRCLE_RADIUS, 100, cameraPosition.target.latitude);
                boolean needsUpdate = false;
                // Example at latitude 0: a zoom of 19 exceeds 17.84 and is animated back to 17.84;
                // the geofence is updated when that animation's change event arrives in range.
                if (currentZoomLevel > maxZoom) {
                    currentZoomLevel = maxZoom;
                    needsUpdate = true;
                } else if (currentZoomLevel < minZoom) {
                    currentZoomLevel = minZoom;
                    needsUpdate = true;
                }
                if (needsUpdate) {
                    map.animateCamera(CameraUpdateFactory.newLatLngZoom(cameraPosition.target, currentZoomLevel));
                } else {
                    // Center, radius, zoom and corner bounds are all taken from the same camera
                    // position, so they stay consistent with each other.
                    geoFence.setCenter(cameraPosition.target);
                    geoFence.radius = calculateNewRadius(cameraPosition.target.latitude, currentZoomLevel);
                    geoFence.mapZoomLevel = currentZoomLevel;
                    updateGeofenceBounds(geoFence);
                }

            }
        });

        if (!firstLaunch)
            return;

        // A zoom of 0 is read as no stored zoom and derived from the radius. For a radius of 2500
        // m at latitude 0 that gives about 13.2.
        if (geoFence.mapZoomLevel == 0) {
            geoFence.mapZoomLevel = calculateZoomLevel(CIRCLE_RADIUS, geoFence.radius, geoFence.centerLat);
        }
        // Frames the midpoint of the stored corners; for example, a north-west latitude of 45.10
        // and a south-east latitude of 45.00 give 45.05. The camera change then runs the listener,
        // which rewrites the geofence from the new view.
        map.animateCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(centerLat, centerLng), geoFence.mapZoomLevel));

        // A geofence with id 0 has not been saved on the server yet, so its first display also
        // looks up the car position, which recenters the map on the car.
        if (geoFence.id == 0 && firstLaunch) {
            showDefaultProgressDialog(0, getString(R.string.geofence_loading));
            getCarLocation(false);
        }

        // Cleared at the end, after the framing and the optional car request, so these happen once
        // per activity instance.
        firstLaunch = false;

        Logger.debug("Map Ready");

    }

//=======================    GoogleApiClient.ConnectionCallbacks    ==============================

    @Override
    public void onConnected(Bundle bundle) {
        Logger.debug("Google api lib connected");
        // Only a pending forced user-location request starts updates; ordinary connects from
        // onCreate and onStart do nothing else.
        if (isToConnectGoogleApi) {
            isToConnectGoogleApi = false;

            initLocationUpdate();
        }
    }

    @Override
    public void onConnectionSuspended(int i) {

    }

//=======================    GoogleApiClient.OnConnectionFailedListener    =========================

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 800 is the request code of the delete confirmation dialog; -1 is the value of
        // Activity.RESULT_OK.
        if (requestCode == 800)

        {
            if (resultCode == -1) {
                showDefaultProgressDialog(0, getString(R.string.geofence_loading));
                deleteCurrentGeoFence();
            }
        } else if (requestCode == 1768) {
            // 1768 is the code of the enable-GPS alert in getUserLocation; once it is dismissed,
            // the last known location is used instead.
            Logger.debug("Get low accuracy position");
            getUserLocation(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Checks only the GPS provider, so a device with only network location enabled counts as
     * disabled.
     */
    public boolean locationEnabled() {
        LocationManager locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        if (!locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return false;
        }
        return true;
    }

    /**
     * With forceUpdate, GPS must be enabled and a fresh fix is requested through
     * initLocationUpdate. Without it, the last known location is used, with one retry after five
     * seconds. Each call runs on a new single-thread executor.
     */
    void getUserLocation(boolean forceUpdate) {
        if (map == null)
            return;

        Executors.newSingleThreadExecutor().execute(() -> {
            Logger.debug("Requested User position");
            // The GPS check applies only to forced requests; the non-forced path accepts whatever
            // last location the client has.
            if (forceUpdate && !locationEnabled()) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 1768, getString(R.string.info),
                                getString(R.string.gf_ask_enable_gps), false, getString(R.string.bt_ok));
                        alert.show(getSupportFragmentManager(), "alert");
                    }
                });
                return;
            }

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                }
            });


            if (forceUpdate) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Connecting is asynchronous, so the flag makes onConnected start the
                        // updates once the client is connected.
                        if (mGoogleApiClient.isConnected()) {
                            initLocationUpdate();
                        } else {
                            isToConnectGoogleApi = true;
                            mGoogleApiClient.connect();
                        }
                    }
                });
            } else {

                // Runs on the worker thread, so the five-second sleep below does not block the UI.
                Location mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

                if (mCurrentLocation == null) {
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        Logger.error("Error: " + e);
                    }
                    mCurrentLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
                }

                // userPosition is set on the worker thread before the UI runnable reads it.
                if (mCurrentLocation != null) {
                    Logger.debug("User position updated");
                    userPosition = new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude());

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            com.google.android.gms.maps.model.LatLng userPositionGMP = new com.google.android.gms.maps.model.LatLng(userPosition.latitude, userPosition.longitude);

                            if (userMarker == null) {
                                Bitmap bmp = bitmapFromTextDrawable("o", 0xffb041b3);
                                userMarker = map.addMarker(new MarkerOptions().position(userPosition.getLatLng())
                                        .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                            } else {
                                userMarker.setPosition(userPositionGMP);
                            }

                            map.animateCamera(CameraUpdateFactory.newLatLngZoom(userPositionGMP, DEFAULT_MAP_ZOOM));
                        }

                    });

                } else {

                    // With no location even after the retry, the dialog is dismissed and no
                    // message is shown.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                        }

                    });

                }
            }

        });
    }

    /**
     * Either fine or coarse permission is enough to start updates with a progress dialog;
     * otherwise both are requested, and onRequestPermissionsResult starts the updates without
     * showing a dialog.
     */
    private void initLocationUpdate() {
        // Permission already granted. Start location updates.
        if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showDefaultProgressDialog(0, getString(R.string.geofence_loading));
            startLocationUpdating();
        } else {
            // Request permission.
            requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_PERMISSION_LOCATION_CODE);
        }
    }

    /**
     * Asks for high-accuracy fixes every 10000 ms, no faster than every 2000 ms. onLocationChanged
     * removes the request after the first fix, so each call yields one position.
     */
    private void startLocationUpdating() {
        // Create the location request
        mLocationRequest = LocationRequest.create()
                .setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY)
                .setInterval(10 * 1000)
                .setFastestInterval(2000);
        LocationServices.FusedLocationApi
                .requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_PERMISSION_LOCATION_CODE) {
            // Results follow the requested order, so index 0 is coarse and index 1 is fine; either
            // grant starts updates, and a denial does nothing.
            if (grantResults.length > 0 && (grantResults[0] == PackageManager.PERMISSION_GRANTED || grantResults[1] == PackageManager.PERMISSION_GRANTED)) {
                startLocationUpdating();
            }
        }
    }


    /**
     * No dialog is shown here; initLocationUpdate shows one when it starts updates.
     */
    void center_userClicked() {
        getUserLocation(true);
    }

    /**
     * The dialog is dismissed by the car event handler or by the error paths in getCarLocation.
     */
    void center_carClicked() {
        showDefaultProgressDialog(0, getString(R.string.geofence_loading));
        getCarLocation(true);
    }

    void save_btnClicked() {

        String name = binding.name.getText().toString();
        // The trimmed name must be 1 to 20 characters, so "   " and a 21-character name are both
        // rejected. The untrimmed text is what gets stored.
        if (name.trim().length() == 0 || name.trim().length() > 20) {
            Toast.makeText(this, getString(R.string.geofence_provide_valid_name), Toast.LENGTH_LONG).show();
            return;
        }
        geoFence.name = name;

        //check if already exist
        ArrayList<GeoFence> geoFences = appLib.getServerLib().getGeofences(getCurrentContract());
        // A name that differs only in case from another geofence with a different id counts as a
        // duplicate; the geofence's own entry is skipped by the id check.
        if (geoFences != null && geoFence != null) {
            for (GeoFence tmpGeoFence : geoFences) {
                if (tmpGeoFence.name.equalsIgnoreCase(geoFence.name)
                        && geoFence.id != tmpGeoFence.id) {
                    CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 0,
                            getString(R.string.warning),
                            getString(R.string.geofence_already_exists),
                            true, getString(R.string.bt_ok));
                    alert.show(getSupportFragmentManager(), "alert_dialog");
                    return;
                }
            }
        }

        // Reverse of the mapping in initViews: index 2 gives "BOTH", 1 gives "OUTPUT", 0 gives
        // "INPUT", and no selection (-1) gives null.
        int selected = binding.type.getSelectedItemPosition();
        String alertType = (selected == 2) ? ("BOTH") : ((selected == 1) ? ("OUTPUT") : ((selected == 0) ? ("INPUT") : null));

        geoFence.alertType = alertType;
        geoFence.selected = false;

        // Do save
        showDefaultProgressDialog(0, getString(R.string.geofence_loading));
        // Runs on a worker thread; the panel collapses right away, before the server has answered.
        saveCurrentGeoFence();
        if (isPortrait())
            binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);

    }

    /**
     * Confirmation is asynchronous: the dialog uses request code 800, and onActivityResult deletes
     * only when the result is OK.
     */
    void delete_btnClicked() {

        //Showing the alert dialog fragment
        CobraDialogFragment dialog = CobraDialogFragment.build(null, 800, getString(R.string.geofence_warning),
                getString(R.string.geofence_deletion_confirm),
                true, false, false, 0, getString(R.string.bt_ok),
                getString(R.string.bt_no), null);
        dialog.show(getSupportFragmentManager(), "confirm_delete_dialog");
    }

    /**
     * Receives the result of the forward name lookup in updateMapPositionToAddress and handles it
     * on the main thread.
     */
    void reverseGeoCodingResult(List<Address> addresses) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (addresses.size() == 0) {
                Toast.makeText(this, getString(R.string.geofence_address_map_error),
                        Toast.LENGTH_LONG).show();
            } else {
                try {
                    Address address = addresses.get(0);
                    // Moves to zoom 11 on the first match. That is below the listener's minimum
                    // (about 13.2 at latitude 0), so the listener then animates to the minimum
                    // zoom.
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(new com.google.android.gms.maps.model.LatLng(address.getLatitude(), address.getLongitude()), 11));
                } catch (Exception e) {
                    Logger.error("Error: " + e);
                }
            }
        });
    }

    /**
     * Without forceUpdate, the contract's cached position is tried first, then a plain server
     * query; only a missing or zero-coordinate result falls through to the forced query. Results
     * go out as a sticky CarPositionUpdatedEvent.
     */
    void getCarLocation(boolean forceUpdate) {

        if (map == null)
            return;

        Executors.newSingleThreadExecutor().execute(() -> {
            Logger.debug("Requesting car position: " + forceUpdate);

            // Without a user or a contract, only the progress dialog is dismissed.
            User currentUser = appLib.getServerLib().getUser();
            if (currentUser == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
                return;
            }

            Contract contract = currentUser.getContract(Prefs.getAppPrefs().getCurrentContractIndex());
            if (contract == null) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                    }
                });
                return;
            }

            GPSPositionInfo carPos = null;

            if (!forceUpdate) {
                carPos = contract.gpsPositionInfo;
                if (carPos == null) {
                    try {
                        // A network failure here only shows a toast; the code then falls through
                        // to the forced query below.
                        carPos = appLib.getServerLib().getLastDeviceGPSPosition(contract, false, 0);
                    } catch (CobraNetworkException e) {
                        Logger.error("Unable to update car position", e);
                        String err = e.getMessage();

                        new Handler(Looper.getMainLooper()).post(() -> {
                            Toast.makeText(this, getString(R.string.unable_update_car_pos, err), Toast.LENGTH_SHORT).show();
                        });

                    }
                }

                // A zero latitude or longitude counts as no position. For example, latitude 0 with
                // longitude 5 goes on to the forced query.
                if (carPos != null && carPos.latitude != 0 && carPos.longitude != 0) {
                    carPosition = new LatLng(carPos.latitude, carPos.longitude);
                    EventBus.getDefault().postSticky(new GeoFenceDetailActivity.CarPositionUpdatedEvent(this, carPos));
                    return;
                }
            }

            // Forced query with arguments true and 2 * 60 * 1000, that is 120000.
            try {

                carPos = appLib.getServerLib().getLastDeviceGPSPosition(contract,
                        true, 2 * 60 * 1000);

                // On null, carPosition keeps its previous value, but the event is still posted so
                // the dialog gets dismissed.
                if (carPos != null) {
                    carPosition = new LatLng(carPos.latitude, carPos.longitude);
                } else {
                    Logger.debug("Car position is NULL");
                }

                EventBus.getDefault().postSticky(new GeoFenceDetailActivity.CarPositionUpdatedEvent(this,
                        carPos));

            } catch (CobraNetworkException e) {

                Logger.error("Unable to update car position", e);

                // When isInFront is false or the activity is finishing, no dialog is built or
                // shown.
                if (!isInFront || isFinishing())
                    return;

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        GeoFenceDetailActivity.this.dismissDefaultProgressDialog();

                        CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 0,
                                com.tordefen.mobile.appframework.Utils.getString(GeoFenceDetailActivity.this, "info"),
                                getString(R.string.geofence_cannot_update_car_position, "\n" + e.getMessage()),
                                true, com.tordefen.mobile.appframework.Utils.getString(GeoFenceDetailActivity.this, "ok"));
                        alert.show(getSupportFragmentManager(), "alert");
                    }
                });
            }

        });

    }

    void updateMapPositionToAddress(String geocodeAddress) {
        Executors.newSingleThreadExecutor().execute(() -> {
            // Geocoding runs on a worker thread and asks for at most one match.
            Geocoder coder = new Geocoder(this, Locale.getDefault());

            try {
                List<Address> addresses = coder.getFromLocationName(geocodeAddress, 1);
                reverseGeoCodingResult(addresses);
            } catch (IOException e) {
                Logger.error("Error: " + e);
                // A failed lookup is reported like an empty result, which shows the address error
                // toast.
                reverseGeoCodingResult(new ArrayList<>());
            }
        });
    }

    /**
     * Looks up the configuration whose id equals the geofence id. If there is none, the geofence
     * is added; otherwise it is updated, and an activated geofence is first pushed with
     * setGeofence, waiting on the command. On success the activity finishes; on failure an error
     * dialog is shown.
     */
    void saveCurrentGeoFence() {
        Executors.newSingleThreadExecutor().execute(() -> {

            if (geoFence != null) {

                Contract contract = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                if (contract == null)
                    return;

                Configuration currentConfig = null;

                // geoFence.id 0 never matches a server-side id here, so an unsaved geofence takes
                // the add branch.
                if (contract.configurations != null) {
                    for (Configuration config : contract.configurations) {
                        if (config.id == geoFence.id) {
                            currentConfig = config;
                            break;
                        }
                    }
                }

                // The corners and the type are sent as string properties; doubles are converted
                // with string concatenation, so 45.1 becomes "45.1".
                PropertyList props = new PropertyList();
                props.addProperty(new Property("C_ZONE1_LAT_1", geoFence.nwLatitude + ""));
                props.addProperty(new Property("C_ZONE1_LON_1", geoFence.nwLongitude + ""));
                props.addProperty(new Property("C_ZONE1_LAT_2", geoFence.seLatitude + ""));
                props.addProperty(new Property("C_ZONE1_LON_2", geoFence.seLongitude + ""));
                props.addProperty(new Property("C_ZONE1_TYPE", geoFence.alertType));

                Configuration newGeofenceConfiguration = new Configuration(geoFence.id,
                        geoFence.name,
                        geoFence.selected,
                        geoFence.selected,
                        props);
                try {
                    if (currentConfig == null) {

                        // The returned list replaces the current contract's configurations, so
                        // later lookups by id find the new entry.
                        List<Configuration> updatedConfigurations = appLib.getServerLib().addConfiguration(contract.deviceId, newGeofenceConfiguration);
                        getCurrentContract().configurations = updatedConfigurations;

                        // The new id is copied from the first returned configuration whose label
                        // equals the new one's, so with duplicate labels the first match wins.
                        for (Configuration c : updatedConfigurations) {
                            if (c.label.equals(newGeofenceConfiguration.label)) {
                                newGeofenceConfiguration.id = c.id;
                                break;
                            }
                        }

                    } else {

                        // Only an activated configuration is pushed with setGeofence, waiting 3 *
                        // 60 * 1000; an unsuccessful command aborts the save with error code -3000
                        // before the configuration is updated.
                        if (currentConfig.isActivated) {
                            CommandStatus st = appLib.getServerLib().setGeofence(contract, geoFence);
                            if (!appLib.getServerLib().waitForCommandCompleted(st, 3 * 60 * 1000).isSuccess()) {
                                throw new CobraNetworkException(-3000,
                                        getString(R.string.err_unable_deactivate_geofence), null);
                            }
                        }
                        List<Configuration> updatedConfigurations = appLib.getServerLib().updateConfiguration(contract.deviceId, newGeofenceConfiguration);
                        getCurrentContract().configurations = updatedConfigurations;
                    }

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            finish();
                            Toast.makeText(GeoFenceDetailActivity.this, getString(R.string.geofence_saved), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (CobraNetworkException e) {
                    Logger.error("Error: " + e);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {

                            dismissDefaultProgressDialog();

                            String message = getString(R.string.geofence_generic_error);
                            // A positive code shows the HTTP error text; otherwise the exception
                            // message is used if present, else the generic error. The -3000 error
                            // therefore shows its own message.
                            if (e.getErrorCode() > 0)
                                message = getString(R.string.geofence_http_error, e.getErrorCode());
                            else if (e.getMessage() != null)
                                message = e.getMessage();

                            CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 0,
                                    com.tordefen.mobile.appframework.Utils.getString("info"),
                                    message,
                                    true, com.tordefen.mobile.appframework.Utils.getString("OK"));
                            alert.show(getSupportFragmentManager(), "alert");
                        }
                    });
                }
            }
        });
    }

    /**
     * Geofences with id 0 were never stored, so they are not sent to the server; the activity just
     * reports success and finishes. Otherwise an activated geofence is cleared on the device
     * before its configuration is deleted.
     */
    void deleteCurrentGeoFence() {

        Executors.newSingleThreadExecutor().execute(() -> {

            if (geoFence != null && geoFence.id > 0) {

                Contract contract = appLib.getServerLib().getUser().getContract(Prefs.getAppPrefs().getCurrentContractIndex());
                if (contract == null)
                    return;

                Configuration currentConfig = null;

                if (contract.configurations != null) {
                    for (Configuration config : contract.configurations) {
                        if (config.id == geoFence.id) {
                            currentConfig = config;
                            break;
                        }
                    }
                }

                try {
                    // Deactivation must succeed before the delete; otherwise the -3000 exception
                    // skips deleteConfiguration.
                    if (currentConfig != null && currentConfig.isActivated) {
                        CommandStatus status = appLib.getServerLib().setGeofence(contract, null);
                        if (!appLib.getServerLib().waitForCommandCompleted(status, 3 * 60 * 1000).isSuccess()) {
                            throw new CobraNetworkException(-3000,
                                    getString(R.string.err_unable_deactivate_geofence), null);
                        }
                        // Clears the contract's active geofence only after the device confirmed
                        // the command.
                        getCurrentContract().currentGeoFence = null;
                    }

                    appLib.getServerLib().deleteConfiguration(contract.deviceId, geoFence.id);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();
                            Toast.makeText(GeoFenceDetailActivity.this,
                                    getString(R.string.geofence_deleted), Toast.LENGTH_LONG).show();
                            finish();
                        }
                    });
                } catch (CobraNetworkException e) {
                    Logger.error("Error: " + e);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dismissDefaultProgressDialog();

                            String message = e.getMessage();
                            if (message == null || message.length() == 0)
                                message = getString(R.string.geofence_generic_error);

                            // Error dialog with request code 974, which onActivityResult passes on
                            // to the superclass.
                            CobraDialogFragment alert = CobraDialogFragment.buildAlertDialog(null, 974,
                                    getString(R.string.info),
                                    message,
                                    true, getString(R.string.bt_ok));
                            alert.show(getSupportFragmentManager(), "alert");
                        }
                    });

                }
            } else {

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissDefaultProgressDialog();
                        Toast.makeText(GeoFenceDetailActivity.this, getString(R.string.geofence_deleted),
                                Toast.LENGTH_LONG).show();
                        finish();
                    }
                });

            }

        });

    }

    /**
     * Converts the square of CIRCLE_RADIUS dp around the camera center into map coordinates. It
     * reads the current projection, so it must run after the camera has settled, as it does in the
     * camera listener.
     */
    private void updateGeofenceBounds(GeoFence geofence) {

        int radius = Utils.dpToPx(CIRCLE_RADIUS);

        Projection projection = map.getProjection();

        // Uses the map's current camera target rather than the geofence argument.
        Point centerPoint = projection.toScreenLocation(map.getCameraPosition().target);
        Logger.info("map center:" + centerPoint);
        // Screen y grows downward, so center minus radius is the north-west corner. For example, a
        // center of (540,960) with a radius of 450 px gives (90,510) and (990,1410).
        Point p0 = new Point(centerPoint.x - radius, centerPoint.y - radius);
        Point p1 = new Point(centerPoint.x + radius, centerPoint.y + radius);
        com.google.android.gms.maps.model.LatLng nwPoint = projection.fromScreenLocation(p0);
        com.google.android.gms.maps.model.LatLng sePoint = projection.fromScreenLocation(p1);

        Logger.info("Rect coords:" + nwPoint + " -> " + sePoint);

        geofence.nwLatitude = nwPoint.latitude;
        geofence.nwLongitude = nwPoint.longitude;
        geofence.seLatitude = sePoint.latitude;
        geofence.seLongitude = sePoint.longitude;
    }

    /**
     * Radius is CIRCLE_RADIUS times meters per pixel, where meters per pixel is cos(lat) *
     * 156543.03392 / 2^zoom. At latitude 0 and zoom 15 that is about 4.777, giving about 716.6.
     */
    private float calculateNewRadius(double latitude, float currentZoomLevel) {
        double centerPixelLatitude = latitude;
        double mpp = Math.cos(centerPixelLatitude * Math.PI / 180.0) * 156543.03392 / Math.pow(2, currentZoomLevel);
        Logger.info("calculated radius meters:" + CIRCLE_RADIUS * mpp);
        return (float) mpp * CIRCLE_RADIUS;
    }

    /**
     * Expands the panel in portrait; in landscape there is no sliding panel, so nothing happens.
     */
    public void nameClicked() {
        if (isPortrait())
            binding.slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
    }

    /**
     * Handles the first fix after startLocationUpdating: it stores the position, stops updates and
     * moves the marker and camera on the UI thread.
     */
    @Override
    public void onLocationChanged(Location location) {
        Logger.debug("User position updated to " + location);
        userPosition = new LatLng(location.getLatitude(), location.getLongitude());
        // Removing updates right away makes each forced request produce a single fix.
        LocationServices.FusedLocationApi
                .removeLocationUpdates(mGoogleApiClient, this);
        dismissDefaultProgressDialog();

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dismissDefaultProgressDialog();
                com.google.android.gms.maps.model.LatLng userPositionGMP = new com.google.android.gms.maps.model.LatLng(userPosition.latitude, userPosition.longitude);

                if (userMarker == null) {
                    Bitmap bmp = bitmapFromTextDrawable("o", 0xffb041b3);
                    userMarker = map.addMarker(new MarkerOptions().position(userPosition.getLatLng())
                            .icon(BitmapDescriptorFactory.fromBitmap(bmp)));
                } else {
                    userMarker.setPosition(userPositionGMP);
                }

                map.animateCamera(CameraUpdateFactory.newLatLngZoom(userPositionGMP, DEFAULT_MAP_ZOOM));
            }

        });
    }
}
