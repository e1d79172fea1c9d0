/*
 * Stand-in for SparkButton (com.varunest.sparkbutton): an image (android:src from the
 * layout) that pops with a short bounce when playAnimation() is called and, if
 * pressOnTouch(true), when it is tapped.
 */
package com.varunest.sparkbutton;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;

public class SparkButton extends ImageView {
    private boolean pressOnTouch = true;

    public SparkButton(Context context) {
        this(context, null);
    }

    public SparkButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void pressOnTouch(boolean pressOnTouch) {
        this.pressOnTouch = pressOnTouch;
    }

    public void playAnimation() {
        animate().cancel();
        setScaleX(0.5f);
        setScaleY(0.5f);
        animate().scaleX(1f).scaleY(1f).setDuration(500).setInterpolator(new OvershootInterpolator(4f)).start();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (pressOnTouch && event.getAction() == MotionEvent.ACTION_UP) playAnimation();
        return super.onTouchEvent(event) || pressOnTouch;
    }
}
