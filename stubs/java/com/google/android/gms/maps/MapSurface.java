// Stand-in for the Google Play services maps host (absent here): only the members this app calls.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Dot;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.Polyline;

import java.util.ArrayList;
import java.util.List;

/**
 * The view of a {@link GoogleMap}: paints a plain background with the tile grid, then the kept
 * circles and polylines, then the markers and the info window of a tapped marker. Dragging,
 * pinching and double-tapping move the camera while the map's gestures are enabled.
 */
final class MapSurface extends View {

    private GoogleMap map;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private final ScaleGestureDetector scaleGestures;
    private boolean movedByGesture;

    MapSurface(Context context) {
        super(context);
        textPaint.setTextSize(14 * density());
        textPaint.setColor(0xff202020);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                map.showInfoWindow(markerAt(e.getX(), e.getY()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!map.getUiSettings().gesturesEnabled()) {
                    return false;
                }
                // the point now under the centre is the one that was distance pixels away from it
                Projection projection = map.getProjection();
                android.graphics.Point center = new android.graphics.Point(
                        Math.round(getWidth() / 2f + distanceX), Math.round(getHeight() / 2f + distanceY));
                LatLng target = projection.fromScreenLocation(center);
                map.moveByGesture(new CameraPosition(target, map.getCameraPosition().zoom));
                movedByGesture = true;
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (!map.getUiSettings().gesturesEnabled()) {
                    return false;
                }
                CameraPosition camera = map.getCameraPosition();
                map.moveByGesture(new CameraPosition(camera.target, camera.zoom + 1));
                movedByGesture = true;
                return true;
            }
        });
        // Only drag, pinch and double-tap move the camera here. The real map also rotates and
        // tilts it with two-finger gestures, which this stub never handles.
        scaleGestures = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                if (!map.getUiSettings().gesturesEnabled()) {
                    return false;
                }
                CameraPosition camera = map.getCameraPosition();
                float zoom = camera.zoom + (float) (Math.log(detector.getScaleFactor()) / Math.log(2));
                map.moveByGesture(new CameraPosition(camera.target, zoom));
                movedByGesture = true;
                return true;
            }
        });
    }

    void setMap(GoogleMap map) {
        this.map = map;
    }

    float density() {
        return getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (map != null) {
            map.sizeChanged();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (map == null) {
            return false;
        }
        scaleGestures.onTouchEvent(event);
        gestures.onTouchEvent(event);
        int action = event.getActionMasked();
        if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && movedByGesture) {
            movedByGesture = false;
            map.gestureEnded();
        }
        return true;
    }

    /** The top-most marker whose icon covers the pixel, or null. */
    private Marker markerAt(float x, float y) {
        Projection projection = map.getProjection();
        List<Marker> markers = map.markers();
        for (int i = markers.size() - 1; i >= 0; i--) {
            Marker marker = markers.get(i);
            if (iconRect(marker, projection.toScreen(marker.getPosition())).contains(x, y)) {
                return marker;
            }
        }
        return null;
    }

    /** Where the marker's icon is drawn: its anchor point on the marker's pixel. */
    private RectF iconRect(Marker marker, PointF at) {
        float w;
        float h;
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            w = icon.getWidth();
            h = icon.getHeight();
        } else {
            w = 20 * density();
            h = 20 * density();
        }
        float left = at.x - marker.getAnchorU() * w;
        float top = at.y - marker.getAnchorV() * h;
        return new RectF(left, top, left + w, top + h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (map == null) {
            return;
        }
        boolean satellite = map.getMapType() == GoogleMap.MAP_TYPE_SATELLITE;
        // Only a flat colour and a grid of tile edges stand for the map in this stub, while the
        // real map draws tiles with roads and labels, or satellite imagery.
        canvas.drawColor(satellite ? 0xff3b4a36 : 0xffeeeae2);
        Projection projection = map.getProjection();
        drawGrid(canvas, projection, satellite ? 0xff56664f : 0xffd8d3c8);
        for (Object shape : map.shapes()) {
            if (shape instanceof Circle) {
                drawCircle(canvas, projection, (Circle) shape);
            } else if (shape instanceof Polyline) {
                drawPolyline(canvas, projection, (Polyline) shape);
            }
        }
        for (Marker marker : map.markers()) {
            drawMarker(canvas, projection, marker);
        }
        Marker shown = map.infoWindowMarker();
        if (shown != null) {
            drawInfoWindow(canvas, projection, shown);
        }
    }

    /** Lines on the edges of the map tiles of the current whole zoom level. */
    private void drawGrid(Canvas canvas, Projection projection, int color) {
        float zoom = map.getCameraPosition().zoom;
        double tile = projection.worldSize() / Math.pow(2, Math.floor(zoom));
        double leftWorld = projection.centerX() * projection.worldSize() - getWidth() / 2.0;
        double topWorld = projection.centerY() * projection.worldSize() - getHeight() / 2.0;
        paint.reset();
        paint.setColor(color);
        paint.setStrokeWidth(density());
        for (double x = Math.ceil(leftWorld / tile) * tile - leftWorld; x < getWidth(); x += tile) {
            canvas.drawLine((float) x, 0, (float) x, getHeight(), paint);
        }
        for (double y = Math.ceil(topWorld / tile) * tile - topWorld; y < getHeight(); y += tile) {
            canvas.drawLine(0, (float) y, getWidth(), (float) y, paint);
        }
    }

    private void drawCircle(Canvas canvas, Projection projection, Circle circle) {
        if (!circle.isVisible()) {
            return;
        }
        PointF c = projection.toScreen(circle.getCenter());
        float radius = (float) (circle.getRadius() / projection.metresPerPixel(circle.getCenter().latitude));
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(circle.getFillColor());
        canvas.drawCircle(c.x, c.y, radius, paint);
        if (circle.getStrokeWidth() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(circle.getStrokeWidth());
            paint.setColor(circle.getStrokeColor());
            canvas.drawCircle(c.x, c.y, radius, paint);
        }
    }

    private void drawPolyline(Canvas canvas, Projection projection, Polyline polyline) {
        List<LatLng> points = polyline.getPoints();
        if (points.size() < 2) {
            return;
        }
        Path path = new Path();
        for (int i = 0; i < points.size(); i++) {
            PointF p = projection.toScreen(points.get(i));
            if (i == 0) {
                path.moveTo(p.x, p.y);
            } else {
                path.lineTo(p.x, p.y);
            }
        }
        paint.reset();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(polyline.getWidth());
        paint.setColor(polyline.getColor());
        paint.setStrokeJoin(Paint.Join.ROUND);
        List<PatternItem> pattern = polyline.getPattern();
        if (pattern != null && !pattern.isEmpty()) {
            applyPattern(pattern);
        }
        canvas.drawPath(path, paint);
    }

    /** Turns dashes, gaps and dots into alternating on/off lengths; dots are zero-length round caps. */
    private void applyPattern(List<PatternItem> pattern) {
        List<Float> intervals = new ArrayList<>();
        boolean hasDot = false;
        for (PatternItem item : pattern) {
            boolean on = !(item instanceof Gap);
            float length;
            if (item instanceof Dash) {
                length = ((Dash) item).length;
            } else if (item instanceof Gap) {
                length = ((Gap) item).length;
            } else {
                length = 0f;
                hasDot |= item instanceof Dot;
            }
            boolean lastOn = intervals.size() % 2 == 1;
            if (!intervals.isEmpty() && on == lastOn) {
                // same kind as the previous element: lengthen it
                intervals.set(intervals.size() - 1, intervals.get(intervals.size() - 1) + length);
            } else {
                if (intervals.isEmpty() && !on) {
                    intervals.add(0f);
                }
                intervals.add(length);
            }
        }
        if (intervals.size() % 2 == 1) {
            intervals.add(0f);
        }
        float[] array = new float[intervals.size()];
        float total = 0;
        for (int i = 0; i < array.length; i++) {
            array[i] = intervals.get(i);
            total += array[i];
        }
        if (total <= 0) {
            return;
        }
        if (hasDot) {
            paint.setStrokeCap(Paint.Cap.ROUND);
        }
        paint.setPathEffect(new DashPathEffect(array, 0));
    }

    private void drawMarker(Canvas canvas, Projection projection, Marker marker) {
        PointF at = projection.toScreen(marker.getPosition());
        RectF rect = iconRect(marker, at);
        Bitmap icon = marker.getIcon() != null ? marker.getIcon().getBitmap() : null;
        if (icon != null) {
            canvas.drawBitmap(icon, rect.left, rect.top, null);
        } else {
            paint.reset();
            paint.setAntiAlias(true);
            // With no icon set, the marker is drawn here as a red disc with a white centre, not as
            // the real map's default red pin.
            paint.setColor(0xffe53935);
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 2, paint);
            paint.setColor(0xffffffff);
            canvas.drawCircle(rect.centerX(), rect.centerY(), rect.width() / 6, paint);
        }
    }

    /** The title (bold) and snippet of the marker in a box above its icon. */
    private void drawInfoWindow(Canvas canvas, Projection projection, Marker marker) {
        String title = marker.getTitle();
        String snippet = marker.getSnippet();
        // A marker with a snippet but no title still gets a box here, whereas the real map shows
        // no info window for a marker whose title is null.
        if (title == null && snippet == null) {
            return;
        }
        float d = density();
        float pad = 8 * d;
        textPaint.setTypeface(Typeface.DEFAULT_BOLD);
        float titleWidth = title == null ? 0 : textPaint.measureText(title);
        textPaint.setTypeface(Typeface.DEFAULT);
        float snippetWidth = snippet == null ? 0 : textPaint.measureText(snippet);
        float lineHeight = textPaint.getFontSpacing();
        int lines = (title == null ? 0 : 1) + (snippet == null ? 0 : 1);
        float boxWidth = Math.max(titleWidth, snippetWidth) + 2 * pad;
        float boxHeight = lines * lineHeight + 2 * pad;
        RectF icon = iconRect(marker, projection.toScreen(marker.getPosition()));
        float left = icon.centerX() - boxWidth / 2;
        float top = icon.top - 4 * d - boxHeight;
        paint.reset();
        paint.setAntiAlias(true);
        paint.setColor(0xffffffff);
        canvas.drawRoundRect(new RectF(left, top, left + boxWidth, top + boxHeight), 4 * d, 4 * d, paint);
        float baseline = top + pad - textPaint.ascent();
        if (title != null) {
            textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            canvas.drawText(title, left + pad, baseline, textPaint);
            baseline += lineHeight;
        }
        if (snippet != null) {
            textPaint.setTypeface(Typeface.DEFAULT);
            canvas.drawText(snippet, left + pad, baseline, textPaint);
        }
    }
}
