/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the chart's animation phases.
 * phaseX (share of the entries drawn) and phaseY (share of each value drawn) run from 0 to 1
 * while an animation plays and are 1 otherwise; each step tells the chart to redraw.
 */
package com.github.mikephil.charting.animation;

import android.animation.ValueAnimator;

public class ChartAnimator {
    private final ValueAnimator.AnimatorUpdateListener mListener;
    private float mPhaseX = 1f;
    private float mPhaseY = 1f;

    public ChartAnimator(ValueAnimator.AnimatorUpdateListener listener) {
        mListener = listener;
    }

    public float getPhaseX() {
        return mPhaseX;
    }

    public float getPhaseY() {
        return mPhaseY;
    }

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
        mPhaseX = 0f;
        mPhaseY = 0f;
        ValueAnimator animatorX = ValueAnimator.ofFloat(0f, 1f);
        animatorX.setInterpolator(easingX);
        animatorX.setDuration(durationMillisX);
        animatorX.addUpdateListener(animation -> {
            mPhaseX = (float) animation.getAnimatedValue();
            mListener.onAnimationUpdate(animation);
        });
        animateY(durationMillisY, easingY);
        animatorX.start();
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mPhaseY = 0f;
        ValueAnimator animatorY = ValueAnimator.ofFloat(0f, 1f);
        animatorY.setInterpolator(easing);
        animatorY.setDuration(durationMillis);
        animatorY.addUpdateListener(animation -> {
            mPhaseY = (float) animation.getAnimatedValue();
            mListener.onAnimationUpdate(animation);
        });
        animatorY.start();
    }
}
