/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the slices of a pie chart, with
 * the gap between slices, how far a selected slice stands out, where the slice label (x)
 * and the value (y) go, and the line that leads to a text outside its slice.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {

    public enum ValuePosition {
        INSIDE_SLICE,
        OUTSIDE_SLICE
    }

    private float mSliceSpace = 0f;
    private float mSelectionShift = Utils.convertDpToPixel(18f);
    private float mValueLinePart1OffsetPercentage = 75f;
    private float mValueLinePart1Length = 0.3f;
    private float mValueLinePart2Length = 0.4f;
    private ValuePosition mXValuePosition = ValuePosition.INSIDE_SLICE;
    private ValuePosition mYValuePosition = ValuePosition.INSIDE_SLICE;

    public PieDataSet(List<PieEntry> entries, String label) {
        super(entries, label);
    }

    // in dp
    public void setSliceSpace(float spaceDp) {
        mSliceSpace = Utils.convertDpToPixel(spaceDp);
    }

    public float getSliceSpace() {
        return mSliceSpace;
    }

    // in dp
    public void setSelectionShift(float shift) {
        mSelectionShift = Utils.convertDpToPixel(shift);
    }

    public float getSelectionShift() {
        return mSelectionShift;
    }

    // where the line starts, in percent of the radius
    public void setValueLinePart1OffsetPercentage(float percentage) {
        mValueLinePart1OffsetPercentage = percentage;
    }

    public float getValueLinePart1OffsetPercentage() {
        return mValueLinePart1OffsetPercentage;
    }

    // how far the line goes out beyond the pie, in radii
    public void setValueLinePart1Length(float length) {
        mValueLinePart1Length = length;
    }

    public float getValueLinePart1Length() {
        return mValueLinePart1Length;
    }

    // the level part of the line towards the text, in radii
    public void setValueLinePart2Length(float length) {
        mValueLinePart2Length = length;
    }

    public float getValueLinePart2Length() {
        return mValueLinePart2Length;
    }

    public void setXValuePosition(ValuePosition position) {
        mXValuePosition = position;
    }

    public ValuePosition getXValuePosition() {
        return mXValuePosition;
    }

    public void setYValuePosition(ValuePosition position) {
        mYValuePosition = position;
    }

    public ValuePosition getYValuePosition() {
        return mYValuePosition;
    }
}
