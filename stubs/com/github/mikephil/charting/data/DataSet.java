/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): what bar and pie data sets have
 * in common: the entries, a label, the colours (used in turn) and the style and formatter
 * of the value texts. Text sizes are given in dp.
 */
package com.github.mikephil.charting.data;

import android.graphics.Color;
import android.graphics.Typeface;

import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.utils.Utils;

import java.text.DecimalFormat;
import java.util.List;

/**
 * Holds the entries, colours and value text style that the charts read while drawing.
 */
public abstract class DataSet<E extends Entry> {
    private static final IValueFormatter DEFAULT_FORMATTER = (value, entry, dataSetIndex, viewPortHandler) -> new DecimalFormat("###,###,##0.#").format(value);

    protected final List<E> mEntries;
    private final String mLabel;
    private int[] mColors = {Color.rgb(140, 234, 255)};
    private int[] mValueColors = {Color.BLACK};
    private IValueFormatter mValueFormatter;
    private Typeface mValueTypeface;
    private float mValueTextSize = Utils.convertDpToPixel(17f);

    /**
     * The list is kept as given, so a null list fails on first use, unlike MPAndroidChart, which
     * puts an empty list in its place.
     */
    public DataSet(List<E> entries, String label) {
        mEntries = entries;
        mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public int getEntryCount() {
        return mEntries.size();
    }

    public E getEntryForIndex(int index) {
        return mEntries.get(index);
    }

    public void setColors(int... colors) {
        mColors = colors;
    }

    public int getColor(int index) {
        return mColors[index % mColors.length];
    }

    public void setValueTextColor(int color) {
        mValueColors = new int[]{color};
    }

    public int getValueTextColor(int index) {
        return mValueColors[index % mValueColors.length];
    }

    public void setValueTypeface(Typeface typeface) {
        mValueTypeface = typeface;
    }

    public Typeface getValueTypeface() {
        return mValueTypeface;
    }

    public void setValueTextSize(float size) {
        mValueTextSize = Utils.convertDpToPixel(size);
    }

    public float getValueTextSize() {
        return mValueTextSize;
    }

    public void setValueFormatter(IValueFormatter formatter) {
        mValueFormatter = formatter;
    }

    public IValueFormatter getValueFormatter() {
        return mValueFormatter != null ? mValueFormatter : DEFAULT_FORMATTER;
    }
}
