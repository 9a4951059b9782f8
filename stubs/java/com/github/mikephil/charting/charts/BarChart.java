// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.utils.Highlight;

/**
 * Bars from the zero line (or the axis bottom) to each value. With several data sets the bars of
 * one x slot stand side by side, in data-set order, each in its set's colour.
 */
public class BarChart extends BarLineChartBase<BarData> {

    /** Part of a slot left empty between two groups of bars. */
    private static final float GROUP_SPACE = 0.2f;

    public BarChart(Context context) {
        super(context);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public BarChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public BarData getBarData() {
        return mData;
    }

    @Override
    protected float slotWidth() {
        int count = Math.max(1, mData.getXValCount());
        return (mRight - mLeft) / count;
    }

    @Override
    protected float xPos(int xIndex) {
        return mLeft + (xIndex + 0.5f) * slotWidth();
    }

    private float barWidth() {
        return slotWidth() * (1f - GROUP_SPACE) / Math.max(1, mData.getDataSetCount());
    }

    private float barLeft(int xIndex, int dataSetIndex) {
        return mLeft + xIndex * slotWidth() + slotWidth() * GROUP_SPACE / 2f + dataSetIndex * barWidth();
    }

    private float baseline() {
        return yPos(Math.max(mYChartMin, Math.min(0f, mYChartMax)));
    }

    @Override
    protected void drawData(Canvas canvas) {
        mRenderPaint.setStyle(Paint.Style.FILL);
        float base = baseline();
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            BarDataSet set = mData.getDataSetByIndex(s);
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry e = set.getYVals().get(i);
                float l = barLeft(e.getXIndex(), s);
                float y = yPos(e.getVal());
                mRenderPaint.setColor(set.getColor(i));
                canvas.drawRect(l, Math.min(y, base), l + barWidth(), Math.max(y, base), mRenderPaint);
                if (set.isDrawValuesEnabled()) {
                    float ty = e.getVal() >= 0 ? y - dp(4f) : y + dp(set.getValueTextSize()) + dp(2f);
                    drawValue(canvas, set, e.getVal(), l + barWidth() / 2f, ty);
                }
            }
        }
    }

    /** The selected bar is drawn again, darkened. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h) {
        BarDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        BarEntry e = set == null ? null : set.getEntryForXIndex(h.getXIndex());
        if (e == null) return;
        mRenderPaint.setStyle(Paint.Style.FILL);
        mRenderPaint.setColor(Color.argb(120, 0, 0, 0));
        float l = barLeft(e.getXIndex(), h.getDataSetIndex());
        float y = yPos(e.getVal());
        float base = baseline();
        canvas.drawRect(l, Math.min(y, base), l + barWidth(), Math.max(y, base), mRenderPaint);
    }

    /** The bar whose column (inside its slot) holds the point. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mRight <= mLeft || x < mLeft || x > mRight || y < mTop || y > mBottom) return null;
        int xIndex = (int) ((x - mLeft) / slotWidth());
        int sets = mData.getDataSetCount();
        int s = (int) Math.floor((x - barLeft(xIndex, 0)) / barWidth());
        s = Math.max(0, Math.min(sets - 1, s));
        BarDataSet set = mData.getDataSetByIndex(s);
        if (set == null || set.getEntryForXIndex(xIndex) == null) return null;
        return new Highlight(xIndex, s);
    }
}
