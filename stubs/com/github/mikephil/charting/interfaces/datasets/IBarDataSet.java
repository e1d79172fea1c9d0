/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a data set of a bar chart, as
 * the renderers and the chart read it.
 */
package com.github.mikephil.charting.interfaces.datasets;

import android.graphics.Typeface;

import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IValueFormatter;

public interface IBarDataSet {

    String getLabel();

    int getEntryCount();

    BarEntry getEntryForIndex(int index);

    // the most values an entry of this set stacks
    int getStackSize();

    String[] getStackLabels();

    int getColor(int index);

    void setValueTextColor(int color);

    int getValueTextColor(int index);

    void setValueTypeface(Typeface typeface);

    Typeface getValueTypeface();

    void setValueTextSize(float size);

    float getValueTextSize();

    void setValueFormatter(IValueFormatter formatter);

    IValueFormatter getValueFormatter();
}
