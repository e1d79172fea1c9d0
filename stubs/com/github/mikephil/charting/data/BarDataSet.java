/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a data set of stacked bar
 * entries; the stack labels (with the colours in turn) make the legend.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> implements IBarDataSet {
    private String[] mStackLabels;

    public BarDataSet(List<BarEntry> entries, String label) {
        super(entries, label);
    }

    // the entries here carry no icons, so there are none to draw
    public void setDrawIcons(boolean enabled) {
    }

    public void setStackLabels(String[] labels) {
        mStackLabels = labels;
    }

    @Override
    public String[] getStackLabels() {
        return mStackLabels;
    }

    @Override
    public int getStackSize() {
        int size = 1;
        for (BarEntry entry : mEntries) size = Math.max(size, entry.getYVals().length);
        return size;
    }
}
