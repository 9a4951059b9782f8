// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that keeps its chart data and draws it in onDraw: the data (by the subclass), the
 * description at the bottom right, the legend under the chart, or the no-data text when there is
 * no data. A tap selects the value under it and tells the listener.
 */
public abstract class Chart<T extends ChartData<? extends DataSet<? extends Entry>>> extends View {

    /** The paint of the no-data text. */
    public static final int PAINT_INFO = 7;

    protected T mData;
    protected Highlight mHighlight;
    protected final Legend mLegend = new Legend();

    protected final Paint mInfoPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mDescPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mRenderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected final Paint mLabelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    private String mNoDataText = "No chart data available.";
    private String mDescription = "Description";
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mTouchEnabled = true;
    private float mDownX, mDownY;
    private boolean mTapCandidate;

    public Chart(Context context) {
        super(context);
        init();
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public Chart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        mInfoPaint.setColor(Color.rgb(247, 189, 51));
        mInfoPaint.setTextAlign(Paint.Align.CENTER);
        mInfoPaint.setTextSize(dp(12f));
        mDescPaint.setColor(Color.BLACK);
        mDescPaint.setTextAlign(Paint.Align.RIGHT);
        mDescPaint.setTextSize(dp(9f));
        mValuePaint.setColor(Color.rgb(63, 63, 63));
        mValuePaint.setTextAlign(Paint.Align.CENTER);
    }

    protected float dp(float value) {
        return value * getResources().getDisplayMetrics().density;
    }

    /** Keeps the data, drops any selection and redraws. */
    public void setData(T data) {
        this.mData = data;
        this.mHighlight = null;
        notifyDataSetChanged();
    }

    public T getData() {
        return mData;
    }

    /** Drops the data, so the no-data text is drawn. */
    public void clear() {
        this.mData = null;
        this.mHighlight = null;
        invalidate();
    }

    /** Takes in changes made to the data after setData. */
    public void notifyDataSetChanged() {
        if (mData != null) calcMinMax();
        invalidate();
    }

    protected abstract void calcMinMax();

    public Paint getPaint(int which) {
        return which == PAINT_INFO ? mInfoPaint : null;
    }

    public void setNoDataText(String text) {
        this.mNoDataText = text;
        invalidate();
    }

    public void setDescription(String desc) {
        this.mDescription = desc == null ? "" : desc;
        invalidate();
    }

    public void setDescriptionColor(int color) {
        mDescPaint.setColor(color);
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) {
        this.mSelectionListener = l;
    }

    public void setTouchEnabled(boolean enabled) {
        this.mTouchEnabled = enabled;
    }

    public boolean isTouchEnabled() {
        return mTouchEnabled;
    }

    /**
     * Selects the value the highlight points at and tells the listener; null (or a highlight with
     * no value behind it) clears the selection and the listener hears onNothingSelected.
     */
    public void highlightTouch(Highlight h) {
        Entry e = mData == null ? null : mData.getEntryForHighlight(h);
        if (e == null) {
            mHighlight = null;
            if (mSelectionListener != null) mSelectionListener.onNothingSelected();
        } else {
            mHighlight = h;
            if (mSelectionListener != null) mSelectionListener.onValueSelected(e, h.getDataSetIndex(), h);
        }
        invalidate();
    }

    public Highlight getHighlight() {
        return mHighlight;
    }

    /** The value under a point of the view, or null. */
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    /** Draws the data inside the given bounds. */
    protected abstract void drawChart(Canvas canvas, float left, float top, float right, float bottom);

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!mTouchEnabled || mData == null) return super.onTouchEvent(event);
        int slop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mDownX = event.getX();
                mDownY = event.getY();
                mTapCandidate = true;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(event.getX() - mDownX) > slop || Math.abs(event.getY() - mDownY) > slop)
                    mTapCandidate = false;
                return true;
            case MotionEvent.ACTION_UP:
                if (mTapCandidate) {
                    mTapCandidate = false;
                    Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
                    // A second tap on the selected value clears the selection.
                    highlightTouch(h == null || h.equals(mHighlight) ? null : h);
                    performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                mTapCandidate = false;
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mData == null || mData.getYValCount() == 0) {
            if (mNoDataText != null && mNoDataText.length() > 0) {
                canvas.drawText(mNoDataText, getWidth() / 2f, getHeight() / 2f, mInfoPaint);
            }
            return;
        }
        float bottom = getHeight() - getPaddingBottom();
        bottom -= drawLegend(canvas, bottom);
        if (mDescription.length() > 0) {
            canvas.drawText(mDescription, getWidth() - getPaddingRight() - dp(10f), bottom - dp(4f), mDescPaint);
            bottom -= mDescPaint.getTextSize() + dp(6f);
        }
        drawChart(canvas, getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), bottom);
    }

    /** Colour and name of each legend item. */
    protected List<Object[]> getLegendItems() {
        List<Object[]> items = new ArrayList<>();
        for (DataSet<? extends Entry> set : mData.getDataSets()) {
            items.add(new Object[]{set.getColor(), set.getLabel()});
        }
        return items;
    }

    /** Draws the legend in one row at the bottom and gives back the height it took. */
    private float drawLegend(Canvas canvas, float bottom) {
        if (!mLegend.isEnabled()) return 0f;
        mLabelPaint.setTextAlign(Paint.Align.LEFT);
        mLabelPaint.setTextSize(dp(mLegend.getTextSize()));
        mLabelPaint.setColor(mLegend.getTextColor());
        float box = dp(8f);
        float height = Math.max(box, mLabelPaint.getTextSize()) + dp(8f);
        float x = getPaddingLeft() + dp(5f);
        float baseline = bottom - dp(4f);
        for (Object[] item : getLegendItems()) {
            mRenderPaint.setStyle(Paint.Style.FILL);
            mRenderPaint.setColor((Integer) item[0]);
            canvas.drawRect(x, baseline - box, x + box, baseline, mRenderPaint);
            x += box + dp(4f);
            String label = item[1] == null ? "" : item[1].toString();
            canvas.drawText(label, x, baseline, mLabelPaint);
            x += mLabelPaint.measureText(label) + dp(10f);
        }
        return height;
    }

    /** Draws a value's text centred at x with its baseline at y, in the set's value size. */
    protected void drawValue(Canvas canvas, DataSet<? extends Entry> set, float value, float x, float y) {
        mValuePaint.setTextSize(dp(set.getValueTextSize()));
        canvas.drawText(set.getValueFormatter().getFormattedValue(value), x, y, mValuePaint);
    }
}
