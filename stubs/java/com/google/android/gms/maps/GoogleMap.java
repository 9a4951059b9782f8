// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * The map of a {@link MapFragment}: keeps the markers, polylines, circles, camera and map type the
 * app sets, and has its view draw them. Camera moves are applied at once; the camera-change
 * listener is told afterwards on the main thread.
 */
public class GoogleMap {

    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    /** Told after the camera has moved, by the app or by a gesture. */
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final MapSurface view;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /** Polylines and circles, drawn in the order they were added. */
    private final List<Object> shapes = new ArrayList<>();
    /** Markers, drawn above the shapes in the order they were added. */
    private final List<Marker> markers = new ArrayList<>();
    private final UiSettings uiSettings = new UiSettings();
    private CameraPosition camera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mapType = MAP_TYPE_NORMAL;
    private OnCameraChangeListener cameraChangeListener;
    private boolean cameraChangePosted;
    /** A bounds move asked for before the view had a size; applied once it has one. */
    private CameraUpdate waitingForSize;
    /** The marker whose title and snippet are shown, after a tap on it. */
    private Marker infoWindowMarker;

    GoogleMap(MapSurface view) {
        this.view = view;
        view.setMap(this);
    }

    public final int getMapType() {
        return mapType;
    }

    public final void setMapType(int type) {
        this.mapType = type;
        redraw();
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final Marker addMarker(MarkerOptions options) {
        final Marker[] made = new Marker[1];
        made[0] = new Marker(options, this::redraw, () -> removeMarker(made[0]));
        markers.add(made[0]);
        redraw();
        return made[0];
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        shapes.add(polyline);
        redraw();
        return polyline;
    }

    public final Circle addCircle(CircleOptions options) {
        Circle circle = new Circle(options);
        shapes.add(circle);
        redraw();
        return circle;
    }

    /** Removes every marker, polyline and circle. */
    public final void clear() {
        shapes.clear();
        markers.clear();
        infoWindowMarker = null;
        redraw();
    }

    public final void moveCamera(CameraUpdate update) {
        apply(update);
    }

    public final void animateCamera(CameraUpdate update) {
        apply(update);
    }

    public final CameraPosition getCameraPosition() {
        return camera;
    }

    /** A projection for the current camera and view size. */
    public final Projection getProjection() {
        return new Projection(camera, view.getWidth(), view.getHeight(), view.density());
    }

    public final void setOnCameraChangeListener(OnCameraChangeListener listener) {
        this.cameraChangeListener = listener;
    }

    private void apply(CameraUpdate update) {
        if (update.bounds != null) {
            if (view.getWidth() == 0 || view.getHeight() == 0) {
                waitingForSize = update;
                return;
            }
            camera = fit(update.bounds, update.padding);
        } else {
            LatLng target = update.target != null ? update.target : camera.target;
            float zoom = Float.isNaN(update.zoom) ? camera.zoom : clampZoom(update.zoom);
            camera = new CameraPosition(target, zoom);
        }
        waitingForSize = null;
        redraw();
        cameraChanged();
    }

    /** The camera that shows the bounds whole, centred, inside padding pixels of each edge. */
    private CameraPosition fit(LatLngBounds bounds, int padding) {
        double west = Projection.worldX(bounds.southwest.longitude);
        double east = Projection.worldX(bounds.northeast.longitude);
        if (east < west) {
            east += 1; // crosses the 180th meridian
        }
        double top = Projection.worldY(bounds.northeast.latitude);
        double bottom = Projection.worldY(bounds.southwest.latitude);
        double tile = 256.0 * view.density();
        double width = Math.max(1, view.getWidth() - 2 * padding);
        double height = Math.max(1, view.getHeight() - 2 * padding);
        double zoom = MAX_ZOOM;
        if (east > west) {
            zoom = Math.min(zoom, log2(width / (tile * (east - west))));
        }
        if (bottom > top) {
            zoom = Math.min(zoom, log2(height / (tile * (bottom - top))));
        }
        LatLng center = new LatLng(Projection.latitudeAt((top + bottom) / 2),
                Projection.longitudeAt((west + east) / 2));
        return new CameraPosition(center, clampZoom((float) zoom));
    }

    private static double log2(double v) {
        return Math.log(v) / Math.log(2);
    }

    static float clampZoom(float zoom) {
        return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
    }

    /** Tells the camera-change listener once, on the main thread, after the current moves. */
    private void cameraChanged() {
        if (cameraChangePosted) {
            return;
        }
        cameraChangePosted = true;
        mainHandler.post(() -> {
            cameraChangePosted = false;
            if (cameraChangeListener != null) {
                cameraChangeListener.onCameraChange(camera);
            }
        });
    }

    private void removeMarker(Marker marker) {
        markers.remove(marker);
        if (infoWindowMarker == marker) {
            infoWindowMarker = null;
        }
        redraw();
    }

    private void redraw() {
        view.postInvalidate();
    }

    // ---- for the view ----

    List<Object> shapes() {
        return shapes;
    }

    List<Marker> markers() {
        return markers;
    }

    Marker infoWindowMarker() {
        return infoWindowMarker;
    }

    void showInfoWindow(Marker marker) {
        infoWindowMarker = marker;
        redraw();
    }

    /** A gesture moved the camera; the listener is told when the gesture ends. */
    void moveByGesture(CameraPosition position) {
        camera = new CameraPosition(position.target, clampZoom(position.zoom));
        waitingForSize = null;
        redraw();
    }

    void gestureEnded() {
        cameraChanged();
    }

    void sizeChanged() {
        if (waitingForSize != null) {
            apply(waitingForSize);
        }
    }
}
