// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

/**
 * Converts between the map view's pixels and latitude/longitude for one camera position, with
 * Web-Mercator maths: at zoom z the world is 256 dp * 2^z wide, and the camera target sits at the
 * centre of the view.
 */
public final class Projection {

    /** Earth radius in metres used by Web Mercator. */
    static final double EARTH_RADIUS = 6378137.0;
    /** The latitude where the square Mercator world ends. */
    static final double MAX_LATITUDE = 85.05112878;

    private final double centerX;
    private final double centerY;
    private final double worldSize;
    private final int width;
    private final int height;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.centerX = worldX(camera.target.longitude);
        this.centerY = worldY(camera.target.latitude);
        this.worldSize = worldSize(camera.zoom, density);
        this.width = width;
        this.height = height;
    }

    /** The pixel of the view where location lies (may be outside the view). */
    public Point toScreenLocation(LatLng location) {
        PointF p = toScreen(location);
        return new Point(Math.round(p.x), Math.round(p.y));
    }

    /** The location shown at the given pixel of the view. */
    public LatLng fromScreenLocation(Point point) {
        double x = centerX + (point.x - width / 2.0) / worldSize;
        double y = centerY + (point.y - height / 2.0) / worldSize;
        return new LatLng(latitudeAt(y), longitudeAt(x));
    }

    PointF toScreen(LatLng location) {
        double dx = worldX(location.longitude) - centerX;
        // the shorter way round the world
        if (dx > 0.5) dx -= 1;
        if (dx < -0.5) dx += 1;
        double dy = worldY(location.latitude) - centerY;
        return new PointF((float) (width / 2.0 + dx * worldSize), (float) (height / 2.0 + dy * worldSize));
    }

    /** Metres on the ground covered by one pixel at the given latitude. */
    double metresPerPixel(double latitude) {
        return Math.cos(Math.toRadians(latitude)) * 2 * Math.PI * EARTH_RADIUS / worldSize;
    }

    double worldSize() {
        return worldSize;
    }

    double centerX() {
        return centerX;
    }

    double centerY() {
        return centerY;
    }

    /** The world's width in pixels at the zoom level. */
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2, zoom);
    }

    /** Longitude as a fraction of the world's width, 0 at -180. */
    static double worldX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    /** Latitude as a fraction of the world's height, 0 at the north edge. */
    static double worldY(double latitude) {
        double lat = Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude));
        double sin = Math.sin(Math.toRadians(lat));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    static double longitudeAt(double x) {
        return x * 360.0 - 180.0;
    }

    static double latitudeAt(double y) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }
}
