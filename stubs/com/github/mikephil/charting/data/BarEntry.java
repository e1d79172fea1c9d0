/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a stacked bar entry: the values
 * of the stack, bottom first; its y is their sum.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    private final float[] mYVals;

    public BarEntry(float x, float[] vals) {
        super(x, sum(vals));
        mYVals = vals;
    }

    private static float sum(float[] vals) {
        float sum = 0;
        for (float val : vals) sum += val;
        return sum;
    }

    public float[] getYVals() {
        return mYVals;
    }
}
