// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;
import com.github.mikephil.charting.utils.ValueFormatter;

/**
 * A chart with an x axis of labelled slots and a value axis on the left (and right): draws the
 * grid background, grid lines, axis lines and labels, then the data of the subclass.
 */
public abstract class BarLineChartBase<T extends ChartData<? extends DataSet<? extends Entry>>> extends Chart<T> {

    protected final XAxis mXAxis = new XAxis();
    protected final YAxis mAxisLeft = new YAxis();
    protected final YAxis mAxisRight = new YAxis();

    private int mGridBackgroundColor = Color.rgb(240, 240, 240);
    private boolean mScaleXEnabled = true;
    private boolean mScaleYEnabled = true;
    private boolean mDoubleTapToZoomEnabled = true;
    private boolean mPinchZoomEnabled = false;
    private boolean mDragEnabled = true;

    /** Value range of the axes and the step between two axis labels. */
    protected float mYChartMin, mYChartMax, mYStep;
    /** Where the data was last drawn. */
    protected float mLeft, mTop, mRight, mBottom;

    public BarLineChartBase(Context context) {
        super(context);
    }

    public BarLineChartBase(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    /** Colour filled behind the data; 0 (transparent) fills nothing. */
    public void setGridBackgroundColor(int color) {
        this.mGridBackgroundColor = color;
        invalidate();
    }

    /**
     * Only stores the flag, and nothing here reads it, so this stub never zooms. In MPAndroidChart
     * the flag allows or blocks scaling along the x axis.
     */
    public void setScaleXEnabled(boolean enabled) {
        this.mScaleXEnabled = enabled;
    }

    /**
     * Likewise stored and never read. In the library it allows or blocks scaling along the y axis.
     */
    public void setScaleYEnabled(boolean enabled) {
        this.mScaleYEnabled = enabled;
    }

    /**
     * Stored and never read, so no zoom follows a double tap here. The library zooms in on a
     * double tap while this is on.
     */
    public void setDoubleTapToZoomEnabled(boolean enabled) {
        this.mDoubleTapToZoomEnabled = enabled;
    }

    /**
     * Stored and never read, and this stub handles no pinch gesture. The library, with this on,
     * scales both axes together on a pinch.
     */
    public void setPinchZoom(boolean enabled) {
        this.mPinchZoomEnabled = enabled;
    }

    /** Stops parent views from taking over drags that start on the chart. */
    public void disableScroll() {
        this.mDragEnabled = false;
        if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
    }

    @Override
    public boolean dispatchTouchEvent(android.view.MotionEvent event) {
        if (!mDragEnabled && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Axis range from the data: it includes zero unless the left axis has its own minimum, gets
     * 10 % room on top, and is split into about six "nice" steps.
     */
    @Override
    protected void calcMinMax() {
        float min = mData.getYMin();
        float max = mData.getYMax();
        if (mAxisLeft.hasCustomAxisMin()) {
            min = mAxisLeft.getAxisMinValue();
        } else {
            min = Math.min(0f, min);
            max = Math.max(0f, max);
        }
        max = Math.max(max, min);
        max += (max - min) * 0.1f;
        if (max - min == 0f) max = min + 1f;
        float rawStep = (max - min) / (mAxisLeft.getLabelCount() - 1);
        double mag = Math.pow(10, Math.floor(Math.log10(rawStep)));
        double norm = rawStep / mag;
        double nice = norm <= 1 ? 1 : norm <= 2 ? 2 : norm <= 2.5 ? 2.5 : norm <= 5 ? 5 : 10;
        mYStep = (float) (nice * mag);
        mYChartMin = (float) (Math.floor(min / mYStep) * mYStep);
        if (mAxisLeft.hasCustomAxisMin()) mYChartMin = min;
        mYChartMax = (float) (Math.ceil(max / mYStep) * mYStep);
        if (mYChartMax <= mYChartMin) mYChartMax = mYChartMin + mYStep;
    }

    /** Screen y of a value. */
    protected float yPos(float value) {
        return mBottom - (value - mYChartMin) / (mYChartMax - mYChartMin) * (mBottom - mTop);
    }

    /** Screen x of the centre of an x slot. */
    protected abstract float xPos(int xIndex);

    /** Room one x slot has on screen. */
    protected abstract float slotWidth();

    protected abstract void drawData(Canvas canvas);

    protected abstract void drawHighlight(Canvas canvas, Highlight h);

    private String formatAxisValue(YAxis axis, float value) {
        ValueFormatter f = axis.getValueFormatter();
        if (f != null) return f.getFormattedValue(value);
        int decimals = mYStep >= 1f ? 0 : (int) Math.ceil(-Math.log10(mYStep));
        return String.format(java.util.Locale.getDefault(), "%." + decimals + "f", value);
    }

    private float maxAxisLabelWidth(YAxis axis) {
        float w = 0f;
        for (float v = mYChartMin; v <= mYChartMax + mYStep / 2f; v += mYStep) {
            w = Math.max(w, mLabelPaint.measureText(formatAxisValue(axis, v)));
        }
        return w;
    }

    @Override
    protected void drawChart(Canvas canvas, float left, float top, float right, float bottom) {
        if (mYStep <= 0f) calcMinMax();
        mLabelPaint.setTextSize(dp(mAxisLeft.getTextSize()));
        float leftRoom = mAxisLeft.isEnabled() ? maxAxisLabelWidth(mAxisLeft) + dp(10f) : dp(10f);
        mLabelPaint.setTextSize(dp(mAxisRight.getTextSize()));
        float rightRoom = mAxisRight.isEnabled() ? maxAxisLabelWidth(mAxisRight) + dp(10f) : dp(10f);
        mLabelPaint.setTextSize(dp(mXAxis.getTextSize()));
        float xLabelRoom = mXAxis.isEnabled() ? mLabelPaint.getTextSize() + dp(8f) : 0f;
        boolean xOnTop = mXAxis.getPosition() == XAxis.XAxisPosition.TOP;

        mLeft = left + leftRoom;
        mRight = right - rightRoom;
        mTop = top + dp(10f) + (xOnTop ? xLabelRoom : 0f);
        mBottom = bottom - dp(4f) - (xOnTop ? 0f : xLabelRoom);
        if (mRight <= mLeft || mBottom <= mTop) return;

        if (mGridBackgroundColor != Color.TRANSPARENT) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor(mGridBackgroundColor);
            canvas.drawRect(mLeft, mTop, mRight, mBottom, mRenderPaint);
        }

        drawYAxis(canvas, mAxisLeft, true);
        drawYAxis(canvas, mAxisRight, false);

        int count = mData.getXValCount();
        int skip = labelsToSkip(count);
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        if (mXAxis.isEnabled() && mXAxis.isDrawGridLinesEnabled()) {
            line.setColor(mXAxis.getGridColor());
            line.setStrokeWidth(dp(mXAxis.getGridLineWidth()));
            line.setPathEffect(mXAxis.getGridDashPathEffect());
            for (int i = 0; i < count; i += skip + 1) {
                Path p = new Path();
                p.moveTo(xPos(i), mTop);
                p.lineTo(xPos(i), mBottom);
                canvas.drawPath(p, line);
            }
        }

        drawData(canvas);
        if (mHighlight != null) drawHighlight(canvas, mHighlight);

        if (mXAxis.isEnabled()) {
            if (mXAxis.isDrawAxisLineEnabled()) {
                line.setPathEffect(null);
                line.setColor(mXAxis.getAxisLineColor());
                line.setStrokeWidth(dp(mXAxis.getAxisLineWidth()));
                float y = xOnTop ? mTop : mBottom;
                canvas.drawLine(mLeft, y, mRight, y, line);
            }
            mLabelPaint.setTextSize(dp(mXAxis.getTextSize()));
            mLabelPaint.setColor(mXAxis.getTextColor());
            mLabelPaint.setTextAlign(Paint.Align.CENTER);
            float y = xOnTop ? mTop - dp(5f) : mBottom + dp(5f) + mLabelPaint.getTextSize();
            for (int i = 0; i < count; i += skip + 1) {
                String label = mData.getXVal(i);
                float half = mLabelPaint.measureText(label) / 2f;
                // Labels at the ends are pulled in so they are not cut off at the view's edges.
                float x = Math.max(left + half, Math.min(right - half, xPos(i)));
                canvas.drawText(label, x, y, mLabelPaint);
            }
        }
    }

    /** Labels skipped between two drawn ones so that each label keeps its room. */
    private int labelsToSkip(int count) {
        if (mXAxis.getLabelsToSkip() >= 0) return mXAxis.getLabelsToSkip();
        mLabelPaint.setTextSize(dp(mXAxis.getTextSize()));
        float widest = 0f;
        for (int i = 0; i < count; i++) widest = Math.max(widest, mLabelPaint.measureText(mData.getXVal(i)));
        float needed = widest + mXAxis.getSpaceBetweenLabels() * mLabelPaint.measureText("h");
        float slot = slotWidth();
        if (slot <= 0f) return 0;
        return Math.max(0, (int) Math.ceil(needed / slot) - 1);
    }

    private void drawYAxis(Canvas canvas, YAxis axis, boolean left) {
        if (!axis.isEnabled()) return;
        Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
        line.setStyle(Paint.Style.STROKE);
        mLabelPaint.setTextSize(dp(axis.getTextSize()));
        mLabelPaint.setColor(axis.getTextColor());
        mLabelPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        for (float v = mYChartMin; v <= mYChartMax + mYStep / 2f; v += mYStep) {
            float y = yPos(v);
            if (axis.isDrawGridLinesEnabled()) {
                line.setColor(axis.getGridColor());
                line.setStrokeWidth(dp(axis.getGridLineWidth()));
                line.setPathEffect(axis.getGridDashPathEffect());
                Path p = new Path();
                p.moveTo(mLeft, y);
                p.lineTo(mRight, y);
                canvas.drawPath(p, line);
            }
            float x = left ? mLeft - dp(5f) : mRight + dp(5f);
            canvas.drawText(formatAxisValue(axis, v), x, y + mLabelPaint.getTextSize() / 3f, mLabelPaint);
        }
        if (axis.isDrawAxisLineEnabled()) {
            line.setPathEffect(null);
            line.setColor(axis.getAxisLineColor());
            line.setStrokeWidth(dp(axis.getAxisLineWidth()));
            float x = left ? mLeft : mRight;
            canvas.drawLine(x, mTop, x, mBottom, line);
        }
    }
}
