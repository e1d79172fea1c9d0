/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the x axis of a bar chart. Its
 * labels sit below the bars (BOTTOM) or along the top inside the chart (TOP_INSIDE), at
 * steps of at least the granularity.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM,
        TOP_INSIDE
    }

    private XAxisPosition mPosition = XAxisPosition.BOTTOM;
    private float mGranularity = 1f;
    private boolean mDrawAxisLine = true;
    private boolean mCenterAxisLabels = false;

    public void setPosition(XAxisPosition position) {
        mPosition = position;
    }

    public XAxisPosition getPosition() {
        return mPosition;
    }

    public void setGranularity(float granularity) {
        mGranularity = granularity;
    }

    public float getGranularity() {
        return mGranularity;
    }

    public void setLabelCount(int count) {
        setLabelCountInternal(count);
    }

    public void setDrawAxisLine(boolean enabled) {
        mDrawAxisLine = enabled;
    }

    public boolean isDrawAxisLineEnabled() {
        return mDrawAxisLine;
    }

    // labels between the steps instead of on them
    public void setCenterAxisLabels(boolean enabled) {
        mCenterAxisLabels = enabled;
    }

    public boolean isCenterAxisLabelsEnabled() {
        return mCenterAxisLabels;
    }
}
