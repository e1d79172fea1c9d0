/*
 * Stand-in for LoadingDots (com.eyalbira.loadingdots): a row of three dots. While
 * animated (startAnimation() until stopAnimation()) one dot after the other jumps up.
 */
package com.eyalbira.loadingdots;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class LoadingDots extends View {
    private static final int DOTS = 3;
    private static final long FRAME_MS = 200;

    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dotSize;
    private int jumpingDot = -1;//-1 while not animated

    private final Runnable nextFrame = new Runnable() {
        @Override
        public void run() {
            jumpingDot = (jumpingDot + 1) % DOTS;
            invalidate();
            postDelayed(this, FRAME_MS);
        }
    };

    public LoadingDots(Context context) {
        this(context, null);
    }

    /**
     * This stub passes the XML attributes to View but does not read them, so it always shows three
     * grey 8dp dots; the library takes the dot count, colour and size from its own attributes.
     */
    public LoadingDots(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotSize = 8 * getResources().getDisplayMetrics().density;
        dotPaint.setColor(Color.GRAY);
    }

    public void startAnimation() {
        if (jumpingDot >= 0) return;
        jumpingDot = 0;
        postDelayed(nextFrame, FRAME_MS);
        invalidate();
    }

    public void stopAnimation() {
        removeCallbacks(nextFrame);
        jumpingDot = -1;
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        stopAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = (int) (dotSize * (2 * DOTS - 1)) + getPaddingLeft() + getPaddingRight();
        int height = (int) (dotSize * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = dotSize / 2;
        float rowWidth = dotSize * (2 * DOTS - 1);
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f + radius / 2;
        for (int i = 0; i < DOTS; i++) {
            canvas.drawCircle(x, i == jumpingDot ? y - radius : y, radius, dotPaint);
            x += 2 * dotSize;
        }
    }
}
