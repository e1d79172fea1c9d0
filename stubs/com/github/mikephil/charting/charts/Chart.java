/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): what the bar and pie chart views
 * have in common. A chart keeps the data, description, legend and listener it is given and
 * draws them in onDraw(): the subclass draws the data into the area left after the offsets
 * (10dp plus the extra offsets, in dp) and the legend. A tap selects the value under it
 * and tells the OnChartValueSelectedListener; a tap beside the data or on the selected
 * value clears the selection. Click listeners still work.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.animation.Easing;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

import java.util.ArrayList;
import java.util.List;

public abstract class Chart<T> extends View {
    protected T mData;
    protected final ChartAnimator mAnimator;
    protected final ViewPortHandler mViewPortHandler = new ViewPortHandler();
    protected Highlight[] mIndicesToHighlight;
    private Description mDescription = new Description();
    private final Legend mLegend = new Legend();
    private OnChartValueSelectedListener mSelectionListener;
    private boolean mHighlightPerTapEnabled = true;
    private final float mMinOffset = Utils.convertDpToPixel(10f);
    private float mExtraLeftOffset, mExtraTopOffset, mExtraRightOffset, mExtraBottomOffset;
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFormPaint = new Paint();
    private final List<Integer> mLegendColors = new ArrayList<>();
    private final List<String> mLegendLabels = new ArrayList<>();

    public Chart(Context context) {
        this(context, null);
    }

    public Chart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mAnimator = new ChartAnimator(animation -> postInvalidate());
    }

    public void setData(T data) {
        mData = data;
        mIndicesToHighlight = null;
        invalidate();
    }

    public Description getDescription() {
        return mDescription;
    }

    public void setDescription(Description description) {
        mDescription = description;
        invalidate();
    }

    public Legend getLegend() {
        return mLegend;
    }

    public ChartAnimator getAnimator() {
        return mAnimator;
    }

    public ViewPortHandler getViewPortHandler() {
        return mViewPortHandler;
    }

    public void setOnChartValueSelectedListener(OnChartValueSelectedListener listener) {
        mSelectionListener = listener;
    }

    public void setHighlightPerTapEnabled(boolean enabled) {
        mHighlightPerTapEnabled = enabled;
    }

    // selects these values (none for null) without telling the listener
    public void highlightValues(Highlight[] highs) {
        mIndicesToHighlight = highs;
        invalidate();
    }

    // in dp
    public void setExtraOffsets(float left, float top, float right, float bottom) {
        mExtraLeftOffset = Utils.convertDpToPixel(left);
        mExtraTopOffset = Utils.convertDpToPixel(top);
        mExtraRightOffset = Utils.convertDpToPixel(right);
        mExtraBottomOffset = Utils.convertDpToPixel(bottom);
        invalidate();
    }

    public void animateXY(int durationMillisX, int durationMillisY, Easing.EasingOption easingX, Easing.EasingOption easingY) {
        mAnimator.animateXY(durationMillisX, durationMillisY, easingX, easingY);
    }

    public void animateY(int durationMillis, Easing.EasingOption easing) {
        mAnimator.animateY(durationMillis, easing);
    }

    // draws the data into the given area and sets the content rect of mViewPortHandler
    protected abstract void drawChart(Canvas canvas, RectF area);

    // the value under the point, or null
    protected abstract Highlight getHighlightByTouchPoint(float x, float y);

    protected abstract Entry getEntryForHighlight(Highlight highlight);

    // the colours and labels the legend shows
    protected abstract void collectLegend(List<Integer> colors, List<String> labels);

    protected boolean isHighlighted(Highlight h) {
        if (mIndicesToHighlight == null) return false;
        for (Highlight high : mIndicesToHighlight) {
            if (high != null && high.getX() == h.getX() && high.getDataSetIndex() == h.getDataSetIndex()) return true;
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = super.onTouchEvent(event);
        if (mData == null || !mHighlightPerTapEnabled || !isEnabled()) return handled;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            Highlight h = getHighlightByTouchPoint(event.getX(), event.getY());
            if (h == null || isHighlighted(h)) {
                highlightValues(null);
                if (mSelectionListener != null) mSelectionListener.onNothingSelected();
            } else {
                highlightValues(new Highlight[]{h});
                if (mSelectionListener != null) mSelectionListener.onValueSelected(getEntryForHighlight(h), h);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        RectF area = new RectF(mMinOffset + mExtraLeftOffset, mMinOffset + mExtraTopOffset,
                getWidth() - mMinOffset - mExtraRightOffset, getHeight() - mMinOffset - mExtraBottomOffset);

        // legend: one row, or one line per entry
        mLegendColors.clear();
        mLegendLabels.clear();
        if (mData != null && mLegend.isEnabled()) collectLegend(mLegendColors, mLegendLabels);
        mTextPaint.setTextSize(mLegend.getTextSize());
        mTextPaint.setTypeface(mLegend.getTypeface());
        mTextPaint.setTextAlign(Paint.Align.LEFT);
        float formSize = mLegend.getFormSize();
        float formToText = Utils.convertDpToPixel(5f);
        float lineHeight = Math.max(formSize, Utils.calcTextHeight(mTextPaint, "Ag")) + Utils.convertDpToPixel(3f);
        boolean horizontal = mLegend.getOrientation() == Legend.LegendOrientation.HORIZONTAL;
        float legendWidth = 0;
        for (String label : mLegendLabels) {
            float entryWidth = formSize + formToText + mTextPaint.measureText(label);
            legendWidth = horizontal ? legendWidth + entryWidth + mLegend.getXEntrySpace() : Math.max(legendWidth, entryWidth);
        }
        float legendHeight = mLegendLabels.isEmpty() ? 0 : horizontal ? lineHeight : lineHeight * mLegendLabels.size();
        boolean legendAtTop = mLegend.getVerticalAlignment() == Legend.LegendVerticalAlignment.TOP;
        float legendTop = legendAtTop ? mMinOffset : getHeight() - mMinOffset - legendHeight;
        if (!mLegend.isDrawInsideEnabled()) {
            // the legend keeps the min offset from the data area as well
            float legendRoom = legendHeight > 0 ? legendHeight + mMinOffset : 0;
            if (legendAtTop) area.top += legendRoom;
            else area.bottom -= legendRoom;
        } else {
            legendTop = legendAtTop ? area.top : area.bottom - legendHeight;
        }

        // With no data, only the description is drawn here, while the library shows its no-data
        // text in place of the chart.
        if (mData != null && area.width() > 0 && area.height() > 0) drawChart(canvas, area);

        float x = mLegend.getHorizontalAlignment() == Legend.LegendHorizontalAlignment.LEFT ? mMinOffset : getWidth() - mMinOffset - legendWidth;
        float y = legendTop;
        mTextPaint.setColor(mLegend.getTextColor());
        for (int i = 0; i < mLegendLabels.size(); i++) {
            mFormPaint.setColor(mLegendColors.get(i));
            canvas.drawRect(x, y + (lineHeight - formSize) / 2, x + formSize, y + (lineHeight + formSize) / 2, mFormPaint);
            String label = mLegendLabels.get(i);
            canvas.drawText(label, x + formSize + formToText, y + (lineHeight + Utils.calcTextHeight(mTextPaint, "A")) / 2, mTextPaint);
            if (horizontal) x += formSize + formToText + mTextPaint.measureText(label) + mLegend.getXEntrySpace();
            else y += lineHeight;
        }

        if (mDescription.isEnabled() && mDescription.getText() != null && !mDescription.getText().isEmpty()) {
            mTextPaint.setTextSize(mDescription.getTextSize());
            mTextPaint.setTypeface(mDescription.getTypeface());
            mTextPaint.setColor(mDescription.getTextColor());
            mTextPaint.setTextAlign(Paint.Align.RIGHT);
            canvas.drawText(mDescription.getText(), getWidth() - mMinOffset, getHeight() - mMinOffset, mTextPaint);
        }
    }
}
