/*
 * Shows one message in detail. It reads a MessageData from the launching intent and fills the
 * toolbar, the type, clock and speed icons, the date, the speed and the title, using the app's
 * configured colors. It then asks the map fragment for its map asynchronously. When the map
 * arrives in onMapReady, the camera moves to the message's position and a marker drawn from an
 * icon-font glyph is placed there; if there is no position, a toast says so instead.
 */
package com.tordefen.mobile.messagesmodule;

import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.Toast;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Prefs;
import com.tordefen.mobile.appframework.Utils;
import com.tordefen.mobile.appframework.ui.CobraBaseActivity;
import com.tordefen.mobile.appframework.ui.TextDrawable;
import com.tordefen.mobile.messagesmodule.databinding.ActivityMessageDetailBinding;
import com.tordefen.mobile.shared.logger.Logger;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

public class MessageDetailActivity extends CobraBaseActivity implements OnMapReadyCallback {
    /**
     * Set only in onMapReady, so it is null until the map has loaded.
     */
    protected GoogleMap map;
    /**
     * Read from the extra under MESSAGE_KEY; initViews reads its fields without a null check, so
     * the launching intent must carry it.
     */
    protected MessageData messageData;

    public static final String MESSAGE_KEY = "MESSAGE_KEY";
    /**
     * Zoom level passed to newLatLngZoom when the camera moves to the message position.
     */
    public static final int DEFAULT_MAP_ZOOM = 15;
    private ActivityMessageDetailBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        binding = ActivityMessageDetailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        initViews();
    }

    public void initViews() {
        // Get data from intent
        Bundle extras = getIntent().getExtras();
        // The extra is stored as a Serializable, so this cast needs the sender to have put a
        // MessageData under MESSAGE_KEY, as MessagesFragment does.
        if (extras != null) {
            messageData = (MessageData) extras.getSerializable(MESSAGE_KEY);
        }

        binding.toolbar.init(this);
        binding.toolbar.getBackButton().setOnClickListener(view -> onBackPressed());

        binding.footerHeader.setBackgroundColor(appConfig().getPrimaryColor());
        binding.title.setTextColor(appConfig().getPrimaryTextColor());

        binding.buttonType.setBackgroundTintList(ColorStateList.valueOf(appConfig().getPrimaryTextColor()));

        Typeface appIconsFont = appLib.getAppIconsFont();

        // The type button shows one glyph for EVENT_TYPE_SPEED events and another for every other
        // event type, drawn in the icons font at 32dp.
        TextDrawable textDrawable = new TextDrawable(this);
        if (messageData.eventType == MessagesFragment.EVENT_TYPE_SPEED) {
            textDrawable.setText("i");
        } else {
            textDrawable.setText("p");
        }
        textDrawable.setTextColor(appConfig().getPrimaryColor());
        textDrawable.setTypeface(appIconsFont);
        textDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 32);
        binding.buttonType.setImageDrawable(textDrawable);

        TextDrawable clockIconDrawable = new TextDrawable(this);
        clockIconDrawable.setTextColor(CobraAppLib.getInstance(null).getAppConfig().getPrimaryColor());
        clockIconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        // Without the icons font the glyph letter is drawn in the default typeface, and only a
        // debug log records it.
        if (appIconsFont != null) {
            clockIconDrawable.setTypeface(appIconsFont);
        } else {
            Logger.debug("icons font is null!");
        }
        clockIconDrawable.setText("Q");
        binding.clockIcon.setImageDrawable(clockIconDrawable);

        TextDrawable speedIconDrawable = new TextDrawable(this);
        speedIconDrawable.setTextColor(CobraAppLib.getInstance(null).getAppConfig().getPrimaryColor());
        speedIconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 24);
        if (appIconsFont != null) {
            speedIconDrawable.setTypeface(appIconsFont);
        } else {
            Logger.debug("icons font is null!");
        }
        speedIconDrawable.setText("O");
        binding.speedIcon.setImageDrawable(speedIconDrawable);

        binding.date.setTextColor(getResources().getColor(R.color.date_color));
        binding.date.setText(Utils.formatDateTime(messageData.eventDateTime, false));

        double multiplier;
        String unit;
        // speedAlert is taken as mph: with the "Km" preference it is scaled by 1.61 and labeled
        // Km/h, otherwise it is shown unchanged as mph.
        if (Prefs.getAppPrefs().getDistanceUnits().equals("Km")) {
            multiplier = 1.61;
            unit = "Km/h";
        } else {
            multiplier = 1;
            unit = "mph";
        }

        // Non-speed events (and events with no speed, sent as -1) leave the speed label empty
        // instead of showing a zero.
        String speedText = "";

        if (messageData.eventType == MessagesFragment.EVENT_TYPE_SPEED && messageData.speedAlert >= 0) {
            // Math.round returns a long, hence the int cast; 50 with the Km multiplier gives 80.5,
            // which rounds to 81 and shows as "81 Km/h".
            speedText += String.valueOf((int) Math.round(messageData.speedAlert * multiplier));
            speedText += " " + unit;
        }

        binding.speed.setText(speedText);
        binding.speed.setTextColor(getResources().getColor(R.color.date_color));
        binding.durationLabel.setTextColor(getResources().getColor(R.color.text_color));
        binding.distanceLabel.setTextColor(getResources().getColor(R.color.text_color));

        binding.title.setText(messageData.msg);

        // getMapAsync calls onMapReady on this activity once the GoogleMap is available, so all
        // map setup happens there.
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(R.id.map);
        map = googleMap;

        UiSettings uiSettings = map.getUiSettings();
        uiSettings.setAllGesturesEnabled(true);

        // Without a position the camera stays where it is, no marker is added and only the toast
        // is shown.
        if (messageData != null && messageData.position != null) {
            LatLng latLng = new LatLng(messageData.position.latitude, messageData.position.longitude);
            map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, DEFAULT_MAP_ZOOM));

            TextDrawable pinIconDrawable = new TextDrawable(this);
            pinIconDrawable.setText("n");
            pinIconDrawable.setTextColor(appConfig().getPrimaryColor());
            pinIconDrawable.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 64);
            Typeface tfAppIcons = appLib.getAppIconsFont();
            pinIconDrawable.setTypeface(tfAppIcons);

            // Bitmap.createBitmap rejects zero or negative sizes, so both intrinsic sizes are
            // clamped to at least 1.
            int width = pinIconDrawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = pinIconDrawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;
            // The bitmap is inset pixels taller than the glyph and the drawable's bounds start
            // inset pixels down, which shifts the glyph lower in the marker image; a 100x120 glyph
            // gives a 100x140 bitmap with bounds 0,20 to 100,160.
            int inset = 20;
            Bitmap myBitmap = Bitmap.createBitmap(width, height + inset, Bitmap.Config.ARGB_8888);
            Canvas myCanvas = new Canvas(myBitmap);
            pinIconDrawable.setBounds(0, inset, myCanvas.getWidth(), myCanvas.getHeight() + inset);
            pinIconDrawable.draw(myCanvas);

            map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromBitmap(myBitmap)));

        } else {
            Toast.makeText(this, getResources().getString(R.string.messages_no_position), Toast.LENGTH_LONG).show();
        }
    }
}
