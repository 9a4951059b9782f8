/*
 * Draws a ring-shaped gauge: each setter changes a paint or the value and calls invalidate, and
 * onDraw then paints a full circle and over it an arc from the top whose sweep is the value's
 * share of maxValue.
 */
package com.tordefen.mobile.realtimemodule;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * Speed ring of the realtime screen: a grey track and an arc of the current value out of the
 * maximum, in the line colour and width the fragment sets.
 */
public class CircleView extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    /**
     * Fixed at 240 with no setter; larger values are clamped at draw time, so the arc never passes
     * a full circle.
     */
    private int maxValue = 240;
    private int currentValue = 0;

    public CircleView(Context context) {
        this(context, null);
    }

    public CircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        trackPaint.setStyle(Paint.Style.STROKE);
        trackPaint.setColor(Color.LTGRAY);
        linePaint.setStyle(Paint.Style.STROKE);
        linePaint.setColor(Color.RED);
        // Sets the stroke of both paints, so the track and the arc always share one width.
        setLineWidth(8);
    }

    public void setLineColor(int color) {
        linePaint.setColor(color);
        invalidate();
    }

    public void setLineWidth(int width) {
        trackPaint.setStrokeWidth(width);
        linePaint.setStrokeWidth(width);
        invalidate();
    }

    public void setCurrentValue(int value) {
        currentValue = value;
        invalidate();
    }

    public int getCurrentValue() {
        return currentValue;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The stroke is centred on the oval, so insetting by half of it keeps the ring inside the
        // view; with width 8 the oval runs from 4 to width minus 4.
        float inset = linePaint.getStrokeWidth() / 2;
        rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(rect, 0, 360, false, trackPaint);
        // Starts at -90 degrees, the top, and sweeps clockwise; a value of 120 gives 360 * 120 /
        // 240 = 180 degrees, half the ring.
        canvas.drawArc(rect, -90, 360f * Math.min(currentValue, maxValue) / maxValue, false, linePaint);
    }
}
