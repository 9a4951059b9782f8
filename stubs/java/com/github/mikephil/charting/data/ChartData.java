// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Highlight;

import java.util.ArrayList;
import java.util.List;

/** The x labels of a chart and the data sets drawn against them. */
public abstract class ChartData<T extends DataSet<? extends Entry>> {

    protected final List<String> mXVals;
    protected final List<T> mDataSets;

    public ChartData(List<String> xVals, List<T> dataSets) {
        this.mXVals = xVals == null ? new ArrayList<String>() : xVals;
        this.mDataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    protected static <S> List<S> listOf(S set) {
        List<S> list = new ArrayList<>();
        if (set != null) list.add(set);
        return list;
    }

    public List<String> getXVals() {
        return mXVals;
    }

    /** The label at an x index, or "" when there is none. */
    public String getXVal(int index) {
        return index >= 0 && index < mXVals.size() && mXVals.get(index) != null ? mXVals.get(index) : "";
    }

    /** Number of x slots: the labels, or more when an entry lies past the last label. */
    public int getXValCount() {
        int count = mXVals.size();
        for (T set : mDataSets) {
            for (Entry e : set.getYVals()) count = Math.max(count, e.getXIndex() + 1);
        }
        return count;
    }

    public List<T> getDataSets() {
        return mDataSets;
    }

    public int getDataSetCount() {
        return mDataSets.size();
    }

    public T getDataSetByIndex(int index) {
        return index >= 0 && index < mDataSets.size() ? mDataSets.get(index) : null;
    }

    public int getYValCount() {
        int count = 0;
        for (T set : mDataSets) count += set.getEntryCount();
        return count;
    }

    public Entry getEntryForHighlight(Highlight h) {
        T set = h == null ? null : getDataSetByIndex(h.getDataSetIndex());
        return set == null ? null : set.getEntryForXIndex(h.getXIndex());
    }

    public void setDrawValues(boolean enabled) {
        for (T set : mDataSets) set.setDrawValues(enabled);
    }

    /** Text size of the drawn values, in dp, for every data set. */
    public void setValueTextSize(float size) {
        for (T set : mDataSets) set.setValueTextSize(size);
    }

    public float getYMin() {
        float min = Float.MAX_VALUE;
        for (T set : mDataSets) if (set.getEntryCount() > 0) min = Math.min(min, set.getYMin());
        return min == Float.MAX_VALUE ? 0f : min;
    }

    public float getYMax() {
        float max = -Float.MAX_VALUE;
        for (T set : mDataSets) if (set.getEntryCount() > 0) max = Math.max(max, set.getYMax());
        return max == -Float.MAX_VALUE ? 0f : max;
    }
}
