/*
 * Stand-in for CarouselZoomPostLayoutListener (com.azoft.carousellayoutmanager): shrinks
 * each child of a CarouselLayoutManager the farther it is from the centre.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

public class CarouselZoomPostLayoutListener {

    // itemPositionToCenterDiff: distance of the child from the centre, in item sizes
    public void transformChild(View child, float itemPositionToCenterDiff) {
        float scale = 1f / (1f + Math.abs(itemPositionToCenterDiff) * 0.5f);
        child.setScaleX(scale);
        child.setScaleY(scale);
    }
}
