/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a selected value: the x of the
 * entry (for a pie chart, the index of the slice) and the index of its data set.
 */
package com.github.mikephil.charting.highlight;

public class Highlight {
    private final float mX;
    private final int mDataSetIndex;

    public Highlight(float x, int dataSetIndex) {
        mX = x;
        mDataSetIndex = dataSetIndex;
    }

    public float getX() {
        return mX;
    }

    public int getDataSetIndex() {
        return mDataSetIndex;
    }
}
