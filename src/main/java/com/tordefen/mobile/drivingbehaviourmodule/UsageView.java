/*
 * Draws three concentric filled discs, each 24dp smaller in radius than the last, and over each
 * disc with a non-null value an arc in the primary colour that starts at the top and sweeps
 * clockwise by that many degrees. Each arc has a dot at both ends and, when one is set, an icon
 * bitmap centred on the end dot. All geometry is recomputed in onDraw from the current size minus
 * a 12dp padding. setValue1 to 3 and setValues trigger a redraw; the icon setters do not, so new
 * icons show on the next redraw.
 */
package com.tordefen.mobile.drivingbehaviourmodule;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import com.tordefen.mobile.appframework.CobraAppLib;
import com.tordefen.mobile.appframework.Utils;

/*
  Concentric rings, each with an optional arc value drawn from the top,
  a dot at both arc ends and an icon at the arc end
*/
public class UsageView extends View {
    private Paint pbg1 = new Paint(), // first ring background - (outer)
            pbg2 = new Paint(),// second ring background (middle)
            pbg3 = new Paint(),// third ring background
            pLine = new Paint(), // primary color line
            pdot = new Paint();

    /**
     * 3dp, half the arc stroke width, which is also how far the arc's centre line sits inside each
     * ring edge.
     */
    private float strokeW;

    private float dotRadius;

    /**
     * Sweep angles in degrees; null skips that ring's arc, dots and icon.
     */
    private Float value1, value2, value3;

    /**
     * Allocated once and reset in every onDraw, like r1 to r3, to avoid allocating while drawing.
     */
    private Rect clipBounds;

    private Bitmap icon1, icon2, icon3;

    RectF r1 = new RectF();
    RectF r2 = new RectF();
    RectF r3 = new RectF();

    public UsageView(Context context) {
        super(context);

        initView(context);
    }

    public UsageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public UsageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public void setValue1(Float value1) {
        this.value1 = value1;

        invalidate();
    }

    public void setValue2(Float value2) {
        this.value2 = value2;

        invalidate();
    }

    public void setValue3(Float value3) {
        this.value3 = value3;

        invalidate();
    }

    protected void initView(Context ctx) {
        // The primary colour is read once here and stored in pLine and pdot.
        int primaryColor = CobraAppLib.getInstance(ctx).getAppConfig().getPrimaryColor();

        clipBounds = new Rect();

        pbg1.setAntiAlias(true);
        pbg1.setColor(getResources().getColor(R.color.grey_100));
        pbg1.setStyle(Paint.Style.FILL);

        pbg2.setAntiAlias(true);
        pbg2.setColor(getResources().getColor(R.color.grey_50));
        pbg2.setStyle(Paint.Style.FILL);

        pbg3.setAntiAlias(true);
        pbg3.setColor(Color.WHITE);
        pbg3.setStyle(Paint.Style.FILL);

        pLine.setAntiAlias(true);
        pLine.setColor(primaryColor);
        pLine.setStyle(Paint.Style.STROKE);

        strokeW = Utils.dpToPx(3, getContext().getResources());

        // The stroke is 6dp, centred on the arc path, so it extends strokeW on each side.
        pLine.setStrokeWidth(strokeW * 2);

        pdot.setAntiAlias(true);
        pdot.setColor(primaryColor);
        pdot.setStyle(Paint.Style.FILL);

        dotRadius = Utils.dpToPx(12, getContext().getResources());
    }

    public void setValues(Float value1, Float value2, Float value3) {
        this.value1 = value1;
        this.value2 = value2;
        this.value3 = value3;

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int pagePadding = Utils.dpToPx(12, getContext().getResources());

        // The bounds are in local coordinates, matching the canvas, wherever the view sits in its parent.
        clipBounds.set(pagePadding, pagePadding, getWidth() - pagePadding, getHeight() - pagePadding);

        float cx = clipBounds.left + clipBounds.width() / 2.0f;
        float cy = clipBounds.top + clipBounds.height() / 2.0f;
        // The radius comes from the width alone, and radius2 and radius3 step in by 24dp each, so
        // at 300px of clip width with 24dp at 60px they are 150, 90 and 30.
        float radius1 = clipBounds.width() / 2.0f;
        float radius2 = radius1 - Utils.dpToPx(24, getContext().getResources());
        float radius3 = radius2 - Utils.dpToPx(24, getContext().getResources());


        // Larger discs are drawn first, so each smaller disc covers the centre of the one before
        // it, leaving visible bands.
        canvas.drawCircle(cx, cy, radius1, pbg1);
        canvas.drawCircle(cx, cy, radius2, pbg2);
        canvas.drawCircle(cx, cy, radius3, pbg3);

        // Insetting the arc rectangle by half the stroke keeps the 6dp line inside the clip
        // bounds.
        float yOffsetPaint = pLine.getStrokeWidth() / 2;


        if (value1 != null) {
            float cxDot;
            float cyDot;
            // On a square view this rectangle's half-width is radius1 - strokeW, the same radius
            // the end dot uses below.
            r1.set(
                    clipBounds.left + yOffsetPaint, clipBounds.top + yOffsetPaint, clipBounds.right - yOffsetPaint, clipBounds.bottom - yOffsetPaint
            );

            // Android measures angles from 3 o'clock, clockwise on screen, so -90 starts the arc
            // at 12 o'clock.
            float startAngle = -90;

            canvas.drawArc(r1, startAngle, value1, false, pLine);


            // The start dot is centred where the outer disc's edge meets the top.
            canvas.drawCircle(cx, cy - radius1, dotRadius, pdot);

            // Matches drawArc's clockwise sweep from the top: 90 gives (cx + r, cy) at 3 o'clock,
            // and 270 gives sin = -1 and cos = 0, so (cx - r, cy) at 9 o'clock.
            cxDot = cx + ((radius1 - strokeW) * (float) Math.sin(Math.toRadians(value1)));
            cyDot = cy - ((radius1 - strokeW) * (float) Math.cos(Math.toRadians(value1)));

            canvas.drawCircle(cxDot, cyDot, dotRadius, pdot);

            if (icon1 != null) {
                drawIcon(icon1, canvas, cxDot, cyDot);
            }
        }

        if (value2 != null) {
            float cxDot;
            float cyDot;

            // Same inset as r1 plus 24dp on every side, matching radius2.
            r2.set(
                    clipBounds.left + yOffsetPaint + Utils.dpToPx(24, getContext().getResources()), clipBounds.top + yOffsetPaint + Utils.dpToPx(24, getContext().getResources()), clipBounds.right - yOffsetPaint - Utils.dpToPx(24, getContext().getResources()), clipBounds.bottom - yOffsetPaint - Utils.dpToPx(24, getContext().getResources())
            );

            float startAngle = -90;

            canvas.drawArc(r2, startAngle, value2, false, pLine);

            canvas.drawCircle(cx, cy - radius2, dotRadius, pdot);
            cxDot = cx + ((radius2 - strokeW) * (float) Math.sin(Math.toRadians(value2)));
            cyDot = cy - ((radius2 - strokeW) * (float) Math.cos(Math.toRadians(value2)));

            canvas.drawCircle(cxDot, cyDot, dotRadius, pdot);

            if (icon2 != null) {
                drawIcon(icon2, canvas, cxDot, cyDot);
            }
        }

        if (value3 != null) {
            float cxDot;
            float cyDot;
            // Inset by 48dp beyond r1's inset on every side, matching radius3.
            r3.set(
                    clipBounds.left + yOffsetPaint + Utils.dpToPx(24, getContext().getResources()) + Utils.dpToPx(24, getContext().getResources()), clipBounds.top + yOffsetPaint + Utils.dpToPx(24, getContext().getResources()) + Utils.dpToPx(24, getContext().getResources()), clipBounds.right - yOffsetPaint - Utils.dpToPx(24, getContext().getResources()) - Utils.dpToPx(24, getContext().getResources()), clipBounds.bottom - yOffsetPaint - Utils.dpToPx(24, getContext().getResources()) - Utils.dpToPx(24, getContext().getResources())
            );

            float startAngle = -90;

            canvas.drawArc(r3, startAngle, value3, false, pLine);

            canvas.drawCircle(cx, cy - radius3, dotRadius, pdot);
            cxDot = cx + ((radius3 - strokeW) * (float) Math.sin(Math.toRadians(value3)));
            cyDot = cy - ((radius3 - strokeW) * (float) Math.cos(Math.toRadians(value3)));

            canvas.drawCircle(cxDot, cyDot, dotRadius, pdot);

            if (icon3 != null) {
                drawIcon(icon3, canvas, cxDot, cyDot);
            }
        }

    }

    private void drawIcon(Bitmap icon, Canvas canvas, float cxDot, float cyDot) {
        // Centres the bitmap on the point; the integer halving means a 25px-wide icon is shifted
        // left by 12px, not 12.5.
        canvas.drawBitmap(icon, cxDot - icon.getWidth() / 2, cyDot - icon.getHeight() / 2, null);
    }

    public Bitmap getIcon1() {
        return icon1;
    }

    /**
     * Stores the bitmap without calling invalidate, so it appears only on the next redraw.
     */
    public void setIcon1(Bitmap icon1) {
        this.icon1 = icon1;
    }

    public Bitmap getIcon2() {
        return icon2;
    }

    public void setIcon2(Bitmap icon2) {
        this.icon2 = icon2;
    }

    public Bitmap getIcon3() {
        return icon3;
    }

    public void setIcon3(Bitmap icon3) {
        this.icon3 = icon3;
    }

    public Float getValue1() {
        return value1;
    }

    public Float getValue2() {
        return value2;
    }

    public Float getValue3() {
        return value3;
    }
}
