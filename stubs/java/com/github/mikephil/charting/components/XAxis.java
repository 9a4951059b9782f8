// Stand-in for MPAndroidChart 2.x API (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

/** The label axis: one slot per x value, labels thinned out when they would overlap. */
public class XAxis extends AxisBase {

    public enum XAxisPosition {
        TOP, BOTTOM
    }

    private XAxisPosition mPosition = XAxisPosition.TOP;
    /** Room left between two labels, in characters. */
    private int mSpaceBetweenLabels = 4;
    /** Labels skipped between two drawn ones; negative means worked out from the room. */
    private int mLabelsToSkip = -1;

    public void setPosition(XAxisPosition pos) {
        this.mPosition = pos;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setSpaceBetweenLabels(int characters) {
        this.mSpaceBetweenLabels = characters;
    }

    public int getSpaceBetweenLabels() {
        return mSpaceBetweenLabels;
    }

    /** Goes back to working out the labels to skip from the room the labels need. */
    public void resetLabelsToSkip() {
        this.mLabelsToSkip = -1;
    }

    public int getLabelsToSkip() {
        return mLabelsToSkip;
    }
}
