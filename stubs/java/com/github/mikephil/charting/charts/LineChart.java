// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Lines through the values of each data set, in x order: straight segments, or a smoothed curve
 * when the set asks for cubic lines; a circle on each point when the set asks for circles.
 */
public class LineChart extends BarLineChartBase<LineData> {

    public LineChart(Context context) {
        super(context);
    }

    public LineChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LineChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /** Points spread from the left to the right edge; a single point sits in the middle. */
    @Override
    protected float slotWidth() {
        int count = mData.getXValCount();
        return count <= 1 ? (mRight - mLeft) : (mRight - mLeft) / (count - 1);
    }

    @Override
    protected float xPos(int xIndex) {
        int count = mData.getXValCount();
        return count <= 1 ? (mLeft + mRight) / 2f : mLeft + xIndex * slotWidth();
    }

    private static List<Entry> sorted(LineDataSet set) {
        List<Entry> list = new ArrayList<>(set.getYVals());
        Collections.sort(list, new Comparator<Entry>() {
            @Override
            public int compare(Entry a, Entry b) {
                return a.getXIndex() - b.getXIndex();
            }
        });
        return list;
    }

    @Override
    protected void drawData(Canvas canvas) {
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            LineDataSet set = mData.getDataSetByIndex(s);
            List<Entry> pts = sorted(set);
            if (pts.isEmpty()) continue;
            Path path = new Path();
            path.moveTo(xPos(pts.get(0).getXIndex()), yPos(pts.get(0).getVal()));
            for (int i = 1; i < pts.size(); i++) {
                float x = xPos(pts.get(i).getXIndex());
                float y = yPos(pts.get(i).getVal());
                if (set.isDrawCubicEnabled()) {
                    // Control points follow the direction from the point before to the point
                    // after, scaled by the intensity.
                    Entry prevPrev = pts.get(Math.max(0, i - 2));
                    Entry prev = pts.get(i - 1);
                    Entry next = pts.get(Math.min(pts.size() - 1, i + 1));
                    float k = set.getCubicIntensity();
                    float px = xPos(prev.getXIndex()), py = yPos(prev.getVal());
                    float c1x = px + (x - xPos(prevPrev.getXIndex())) * k;
                    float c1y = py + (y - yPos(prevPrev.getVal())) * k;
                    float c2x = x - (xPos(next.getXIndex()) - px) * k;
                    float c2y = y - (yPos(next.getVal()) - py) * k;
                    path.cubicTo(c1x, c1y, c2x, c2y, x, y);
                } else {
                    path.lineTo(x, y);
                }
            }
            mRenderPaint.setStyle(Paint.Style.STROKE);
            mRenderPaint.setStrokeWidth(dp(2f));
            mRenderPaint.setColor(set.getColor());
            canvas.drawPath(path, mRenderPaint);

            mRenderPaint.setStyle(Paint.Style.FILL);
            for (int i = 0; i < pts.size(); i++) {
                Entry e = pts.get(i);
                float x = xPos(e.getXIndex());
                float y = yPos(e.getVal());
                if (set.isDrawCirclesEnabled()) {
                    mRenderPaint.setColor(set.getColor(i));
                    canvas.drawCircle(x, y, dp(4f), mRenderPaint);
                }
                if (set.isDrawValuesEnabled()) drawValue(canvas, set, e.getVal(), x, y - dp(6f));
            }
        }
    }

    /** A vertical line through the selected point and a ring around it. */
    @Override
    protected void drawHighlight(Canvas canvas, Highlight h) {
        LineDataSet set = mData.getDataSetByIndex(h.getDataSetIndex());
        Entry e = set == null ? null : set.getEntryForXIndex(h.getXIndex());
        if (e == null) return;
        float x = xPos(e.getXIndex());
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(dp(1f));
        p.setColor(Color.rgb(255, 187, 115));
        canvas.drawLine(x, mTop, x, mBottom, p);
        canvas.drawCircle(x, yPos(e.getVal()), dp(6f), p);
    }

    /** The nearest x index, and of the sets with a value there the one closest in y. */
    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        if (mRight <= mLeft || x < mLeft - slotWidth() / 2f || x > mRight + slotWidth() / 2f) return null;
        int count = mData.getXValCount();
        int xIndex = count <= 1 ? 0 : Math.round((x - mLeft) / slotWidth());
        xIndex = Math.max(0, Math.min(count - 1, xIndex));
        int best = -1;
        float bestDist = Float.MAX_VALUE;
        for (int s = 0; s < mData.getDataSetCount(); s++) {
            Entry e = mData.getDataSetByIndex(s).getEntryForXIndex(xIndex);
            if (e == null) continue;
            float d = Math.abs(yPos(e.getVal()) - y);
            if (d < bestDist) {
                bestDist = d;
                best = s;
            }
        }
        return best < 0 ? null : new Highlight(xIndex, best);
    }
}
