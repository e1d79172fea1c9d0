/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the area of the chart view in
 * which the data is drawn (the view minus offsets, labels and legend), set by the chart on
 * each draw, and the bounds checks the renderers make against it.
 */
package com.github.mikephil.charting.utils;

import android.graphics.RectF;

public class ViewPortHandler {
    private final RectF mContentRect = new RectF();

    public void setContentRect(float left, float top, float right, float bottom) {
        mContentRect.set(left, top, right, bottom);
    }

    public RectF getContentRect() {
        return mContentRect;
    }

    // one pixel of slack for rounding
    public boolean isInBoundsLeft(float x) {
        return mContentRect.left <= x + 1;
    }

    public boolean isInBoundsRight(float x) {
        return x <= mContentRect.right + 1;
    }

    public boolean isInBoundsY(float y) {
        return mContentRect.top <= y + 1 && y <= mContentRect.bottom + 1;
    }
}
