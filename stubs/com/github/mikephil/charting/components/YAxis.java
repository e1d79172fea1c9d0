/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a y axis of a bar chart (the
 * left one sets the value range): its lowest value, the room above the highest bar in
 * percent of the range, and evenly spread labels outside the chart.
 */
package com.github.mikephil.charting.components;

public class YAxis extends AxisBase {

    public enum YAxisLabelPosition {
        OUTSIDE_CHART
    }

    private boolean mCustomAxisMin = false;
    private float mAxisMinimum;
    private float mSpacePercentTop = 10f;

    // the labels here are always outside the chart
    public void setPosition(YAxisLabelPosition position) {
    }

    // the labels here are always spread evenly over the range
    public void setLabelCount(int count, boolean force) {
        setLabelCountInternal(count);
    }

    public void setAxisMinimum(float min) {
        mCustomAxisMin = true;
        mAxisMinimum = min;
    }

    public boolean hasAxisMinimum() {
        return mCustomAxisMin;
    }

    public float getAxisMinimum() {
        return mAxisMinimum;
    }

    public void setSpaceTop(float percent) {
        mSpacePercentTop = percent;
    }

    public float getSpaceTop() {
        return mSpacePercentTop;
    }
}
