/*
 * Stand-in for PunchHoleCoachMark (com.swiftkey.touchtype, the app's own variant of the
 * coach-mark library): dims the builder's anchor layout except a hole around the target
 * view and shows the builder's text view on a card next to the hole, with two buttons:
 * nextButton (tag 0) and a skip button (tag 1). A click on either hides the coach mark and
 * is handed to testClickListener, which may show the next one. A long press on the dimmed
 * part, or the builder's timeout, hides it too. Touches inside the hole reach the target.
 */
package com.swiftkey.touchtype;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class PunchHoleCoachMark {
    public PunchHoleCoachMarkBuilder builder;
    public final Button nextButton;
    public View.OnClickListener testClickListener;

    private final Overlay overlay;
    private final LinearLayout card;
    private RelativeLayout anchor;
    private TextView content;
    private View targetView;
    private long timeout;
    private int punchHolePadding;
    private int animationStyle;
    private final Runnable dismissTask = this::dismiss;

    public PunchHoleCoachMark(PunchHoleCoachMarkBuilder builder) {
        this.builder = builder;
        Context context = builder.activity;
        float density = context.getResources().getDisplayMetrics().density;

        nextButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        nextButton.setText("NEXT");
        nextButton.setTag(0);
        Button skipButton = new Button(context, null, android.R.attr.borderlessButtonStyle);
        skipButton.setText("SKIP");
        skipButton.setTag(1);
        View.OnClickListener onButton = v -> {
            dismiss();
            if (testClickListener != null) testClickListener.onClick(v);
        };
        nextButton.setOnClickListener(onButton);
        skipButton.setOnClickListener(onButton);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.END);
        buttons.addView(skipButton);
        buttons.addView(nextButton);

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (12 * density);
        card.setPadding(padding, padding, padding, 0);
        GradientDrawable cardBackground = new GradientDrawable();
        cardBackground.setColor(Color.WHITE);
        cardBackground.setCornerRadius(8 * density);
        card.setBackground(cardBackground);
        card.addView(buttons, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        overlay = new Overlay(context);
        overlay.addView(card);
        overlay.setOnLongClickListener(v -> {
            dismiss();
            return true;
        });
        initBuilder();
    }

    public void setBuilder(PunchHoleCoachMarkBuilder builder) {
        this.builder = builder;
    }

    // takes over the builder's current settings
    public void initBuilder() {
        anchor = builder.anchor;
        targetView = builder.targetView;
        timeout = builder.timeout;
        punchHolePadding = builder.punchHolePadding;
        animationStyle = builder.animationStyle;
        if (content != builder.content) {
            if (content != null) card.removeView(content);
            content = builder.content;
        }
    }

    public void show() {
        if (content.getParent() != card) {
            if (content.getParent() instanceof ViewGroup) ((ViewGroup) content.getParent()).removeView(content);
            card.addView(content, 0);
        }
        if (overlay.getParent() != anchor) {
            if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
            // a coach mark left in the anchor by an earlier screen goes
            for (int i = anchor.getChildCount() - 1; i >= 0; i--) {
                if (anchor.getChildAt(i) instanceof Overlay) anchor.removeViewAt(i);
            }
            anchor.addView(overlay, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        }
        overlay.requestLayout();
        overlay.invalidate();
        if (animationStyle != 0) {
            TypedArray a = overlay.getContext().obtainStyledAttributes(animationStyle, new int[]{android.R.attr.windowEnterAnimation});
            int enterAnimation = a.getResourceId(0, 0);
            a.recycle();
            if (enterAnimation != 0) overlay.startAnimation(AnimationUtils.loadAnimation(overlay.getContext(), enterAnimation));
        }
        overlay.removeCallbacks(dismissTask);
        if (timeout > 0) overlay.postDelayed(dismissTask, timeout);
    }

    public void dismiss() {
        overlay.removeCallbacks(dismissTask);
        if (overlay.getParent() instanceof ViewGroup) ((ViewGroup) overlay.getParent()).removeView(overlay);
    }

    // the dimmed layer with the hole; it places the card below the hole, or above it when
    // there is no room below
    private class Overlay extends ViewGroup implements ViewTreeObserver.OnPreDrawListener {
        private final RectF hole = new RectF();
        private final Path dimPath = new Path();
        private final Paint dimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final int[] targetLocation = new int[2];
        private final int[] ownLocation = new int[2];
        private final float margin;

        Overlay(Context context) {
            super(context);
            setWillNotDraw(false);
            margin = 16 * context.getResources().getDisplayMetrics().density;
            dimPaint.setColor(0xAA000000);
            dimPath.setFillType(Path.FillType.EVEN_ODD);
            rimPaint.setColor(Color.WHITE);
            rimPaint.setStyle(Paint.Style.STROKE);
            rimPaint.setStrokeWidth(margin / 8);
        }

        // the target's bounds in this view, widened by the padding; true when they moved
        private boolean updateHole() {
            float left = 0, top = 0, right = 0, bottom = 0;
            if (targetView != null && targetView.isShown()) {
                targetView.getLocationInWindow(targetLocation);
                getLocationInWindow(ownLocation);
                left = targetLocation[0] - ownLocation[0] - punchHolePadding;
                top = targetLocation[1] - ownLocation[1] - punchHolePadding;
                right = left + targetView.getWidth() + 2 * punchHolePadding;
                bottom = top + targetView.getHeight() + 2 * punchHolePadding;
            }
            if (hole.left == left && hole.top == top && hole.right == right && hole.bottom == bottom) return false;
            hole.set(left, top, right, bottom);
            return true;
        }

        @Override
        protected void onAttachedToWindow() {
            super.onAttachedToWindow();
            getViewTreeObserver().addOnPreDrawListener(this);
        }

        @Override
        protected void onDetachedFromWindow() {
            getViewTreeObserver().removeOnPreDrawListener(this);
            super.onDetachedFromWindow();
        }

        @Override
        public boolean onPreDraw() {
            // the target moves when its screen scrolls
            if (updateHole()) requestLayout();
            return true;
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            int cardWidth = (int) Math.max(0, Math.min(width - 2 * margin, 360 * getResources().getDisplayMetrics().density));
            card.measure(MeasureSpec.makeMeasureSpec(cardWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST));
            setMeasuredDimension(width, height);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            updateHole();
            int cardWidth = card.getMeasuredWidth();
            int cardHeight = card.getMeasuredHeight();
            float left = Math.max(margin, Math.min(hole.centerX() - cardWidth / 2f, getWidth() - margin - cardWidth));
            float top = hole.bottom + margin;
            if (top + cardHeight > getHeight()) top = Math.max(0, hole.top - margin - cardHeight);
            card.layout((int) left, (int) top, (int) left + cardWidth, (int) top + cardHeight);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            dimPath.reset();
            dimPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            if (!hole.isEmpty()) dimPath.addRoundRect(hole, margin / 2, margin / 2, Path.Direction.CW);
            canvas.drawPath(dimPath, dimPaint);
            if (!hole.isEmpty()) canvas.drawRoundRect(hole, margin / 2, margin / 2, rimPaint);
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent event) {
            // touches in the hole go on to the target below
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN && hole.contains(event.getX(), event.getY())) return false;
            return super.dispatchTouchEvent(event);
        }
    }
}
