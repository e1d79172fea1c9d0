/*
 * Stand-in for CarouselLayoutManager (com.azoft.carousellayoutmanager): a LinearLayoutManager
 * that scrolls the item asked for to the centre, shows at most maxVisibleItems items around
 * the centre and, after each layout or scroll, lets its post layout listener transform
 * each child by its distance from the centre (in item widths). No circular layout here.
 */
package com.azoft.carousellayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Unlike the library's CarouselLayoutManager, which extends RecyclerView.LayoutManager directly
 * and places each item itself, this stub extends LinearLayoutManager.
 */
public class CarouselLayoutManager extends LinearLayoutManager {
    private CarouselZoomPostLayoutListener postLayoutListener;
    private int maxVisibleItems = Integer.MAX_VALUE;

    /**
     * This stub ignores circleLayout, so the list never wraps around, while in the library true
     * makes the first item follow the last in an endless circle.
     */
    public CarouselLayoutManager(int orientation, boolean circleLayout) {
        super(null, orientation, false);
    }

    public void setPostLayoutListener(CarouselZoomPostLayoutListener postLayoutListener) {
        this.postLayoutListener = postLayoutListener;
        requestLayout();
    }

    public void setMaxVisibleItems(int maxVisibleItems) {
        this.maxVisibleItems = maxVisibleItems;
        requestLayout();
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        transformChildren();
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollHorizontallyBy(dx, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = super.scrollVerticallyBy(dy, recycler, state);
        transformChildren();
        return scrolled;
    }

    @Override
    public void smoothScrollToPosition(RecyclerView recyclerView, RecyclerView.State state, int position) {
        LinearSmoothScroller scroller = new LinearSmoothScroller(recyclerView.getContext()) {
            @Override
            public int calculateDtToFit(int viewStart, int viewEnd, int boxStart, int boxEnd, int snapPreference) {
                return (boxStart + boxEnd) / 2 - (viewStart + viewEnd) / 2;
            }
        };
        scroller.setTargetPosition(position);
        startSmoothScroll(scroller);
    }

    private void transformChildren() {
        boolean horizontal = getOrientation() == HORIZONTAL;
        float centre = (horizontal ? getWidth() : getHeight()) / 2f;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child == null) continue;
            float childCentre = horizontal ? (getDecoratedLeft(child) + getDecoratedRight(child)) / 2f
                    : (getDecoratedTop(child) + getDecoratedBottom(child)) / 2f;
            int size = horizontal ? getDecoratedMeasuredWidth(child) : getDecoratedMeasuredHeight(child);
            float diff = size > 0 ? (childCentre - centre) / size : 0;
            child.setAlpha(Math.abs(diff) > maxVisibleItems / 2f ? 0f : 1f);
            if (postLayoutListener != null) postLayoutListener.transformChild(child, diff);
        }
    }
}
