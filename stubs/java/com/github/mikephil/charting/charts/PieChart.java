// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * One slice per entry, clockwise from the top, its angle in proportion to the value and coloured
 * in entry order; an optional hole in the middle; the selected slice moves outwards.
 */
public class PieChart extends Chart<PieData> {

    private boolean mDrawSliceText = true;
    private boolean mDrawHole = true;
    private boolean mDrawCenterText = true;
    private float mHoleRadiusPercent = 50f;
    private final Paint mHolePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mTotal;
    private float mCenterX, mCenterY, mRadius;

    public PieChart(Context context) {
        super(context);
        mHolePaint.setColor(Color.WHITE);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mHolePaint.setColor(Color.WHITE);
    }

    public PieChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mHolePaint.setColor(Color.WHITE);
    }

    /** Whether the x label of each slice is written on it. */
    public void setDrawSliceText(boolean enabled) {
        this.mDrawSliceText = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        this.mDrawHole = enabled;
        invalidate();
    }

    /** Whether a centre text is drawn in the hole (this app sets none). */
    public void setDrawCenterText(boolean enabled) {
        // In this stub the flag is stored but never read, so no centre text is drawn, unlike
        // MPAndroidChart, which draws a set centre text in the hole while this is enabled.
        this.mDrawCenterText = enabled;
        invalidate();
    }

    public void setHoleColor(int color) {
        mHolePaint.setColor(color);
        invalidate();
    }

    /** Hole radius in percent of the pie radius. */
    public void setHoleRadius(float percent) {
        this.mHoleRadiusPercent = percent;
        invalidate();
    }

    @Override
    protected void calcMinMax() {
        PieDataSet set = mData.getDataSet();
        mTotal = set == null ? 0f : set.getYValueSum();
    }

    @Override
    protected List<Object[]> getLegendItems() {
        List<Object[]> items = new ArrayList<>();
        PieDataSet set = mData.getDataSet();
        if (set == null) return items;
        for (int i = 0; i < set.getEntryCount(); i++) {
            items.add(new Object[]{set.getColor(i), mData.getXVal(set.getYVals().get(i).getXIndex())});
        }
        return items;
    }

    private float sweep(Entry e) {
        return mTotal <= 0f ? 0f : Math.abs(e.getVal()) / mTotal * 360f;
    }

    @Override
    protected void drawChart(Canvas canvas, float left, float top, float right, float bottom) {
        PieDataSet set = mData.getDataSet();
        if (set == null) return;
        calcMinMax();
        float shift = dp(set.getSelectionShift());
        mCenterX = (left + right) / 2f;
        mCenterY = (top + bottom) / 2f;
        mRadius = Math.min(right - left, bottom - top) / 2f - shift;
        if (mRadius <= 0f) return;

        float angle = 270f;
        mRenderPaint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = sweep(e);
            double mid = Math.toRadians(angle + sweep / 2f);
            float dx = 0f, dy = 0f;
            if (mHighlight != null && mHighlight.getXIndex() == e.getXIndex()) {
                dx = (float) Math.cos(mid) * shift;
                dy = (float) Math.sin(mid) * shift;
            }
            RectF oval = new RectF(mCenterX - mRadius + dx, mCenterY - mRadius + dy,
                    mCenterX + mRadius + dx, mCenterY + mRadius + dy);
            mRenderPaint.setColor(set.getColor(i));
            canvas.drawArc(oval, angle, sweep, true, mRenderPaint);
            angle += sweep;
        }

        float holeRadius = mRadius * mHoleRadiusPercent / 100f;
        if (mDrawHole) canvas.drawCircle(mCenterX, mCenterY, holeRadius, mHolePaint);

        // Texts sit halfway between the hole (or the centre) and the rim.
        float textRadius = mDrawHole ? (mRadius + holeRadius) / 2f : mRadius * 0.6f;
        angle = 270f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getYVals().get(i);
            float sweep = sweep(e);
            double mid = Math.toRadians(angle + sweep / 2f);
            float x = mCenterX + (float) Math.cos(mid) * textRadius;
            float y = mCenterY + (float) Math.sin(mid) * textRadius;
            boolean values = set.isDrawValuesEnabled();
            if (mDrawSliceText) {
                mLabelPaint.setTextAlign(Paint.Align.CENTER);
                mLabelPaint.setColor(Color.WHITE);
                mLabelPaint.setTextSize(dp(set.getValueTextSize()));
                canvas.drawText(mData.getXVal(e.getXIndex()), x, values ? y : y + mLabelPaint.getTextSize() / 3f, mLabelPaint);
            }
            if (values) {
                drawValue(canvas, set, e.getVal(), x, mDrawSliceText ? y + dp(set.getValueTextSize()) + dp(2f) : y + dp(set.getValueTextSize()) / 3f);
            }
            angle += sweep;
        }
    }

    /** The slice under the point; the hole and the outside select nothing. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        PieDataSet set = mData.getDataSet();
        if (set == null || mRadius <= 0f || mTotal <= 0f) return null;
        float dx = x - mCenterX, dy = y - mCenterY;
        double dist = Math.sqrt(dx * dx + dy * dy);
        if (dist > mRadius || (mDrawHole && dist < mRadius * mHoleRadiusPercent / 100f)) return null;
        double deg = Math.toDegrees(Math.atan2(dy, dx));
        double fromTop = ((deg - 270.0) % 360.0 + 360.0) % 360.0;
        float angle = 0f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            Entry e = set.getYVals().get(i);
            angle += sweep(e);
            if (fromTop < angle) return new Highlight(e.getXIndex(), 0);
        }
        return null;
    }
}
