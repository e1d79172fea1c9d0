/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a pie chart view. Slices start
 * at the rotation angle (degrees, clockwise from 3 o'clock) and grow with the animation's
 * phaseY; the selected slice stands out by the data set's selection shift. Each slice
 * shows its label (in the entry label colour) and its value (in percent of the total when
 * percent values are used, through the data set's formatter), inside the slice or, when
 * the data set puts them outside, at the end of a line. A hole, a lighter ring around it and
 * the centre text are drawn when enabled. Touch rotation is not part of this stand-in.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.utils.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * drawChart sizes the pie to the area, less the selection shift and any room that outside texts
 * need, then draws the slices, the hole and the texts; it keeps the centre and radius so that
 * getHighlightByTouchPoint can find the touched slice by its angle from the rotation angle.
 */
public class PieChart extends Chart<PieData> {
    private static final float HOLE_RADIUS_PERCENT = 50f;
    private static final float TRANSPARENT_CIRCLE_RADIUS_PERCENT = 55f;

    private boolean mUsePercentValues = false;
    private boolean mDrawHole = true;
    private int mHoleColor = Color.WHITE;
    private int mTransparentCircleColor = Color.WHITE;
    private float mRotationAngle = 270f;
    private int mEntryLabelColor = Color.WHITE;
    private boolean mDrawCenterText = true;
    private String mCenterText = "";
    private final Paint mCenterTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mSlicePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float mCenterX, mCenterY, mRadius;//of the last draw

    public PieChart(Context context) {
        this(context, null);
    }

    public PieChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mCenterTextPaint.setColor(Color.BLACK);
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(12f));
        mCenterTextPaint.setTextAlign(Paint.Align.CENTER);
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public void setUsePercentValues(boolean enabled) {
        mUsePercentValues = enabled;
        invalidate();
    }

    public void setDrawHoleEnabled(boolean enabled) {
        mDrawHole = enabled;
    }

    public void setHoleColor(int color) {
        mHoleColor = color;
    }

    public void setTransparentCircleColor(int color) {
        mTransparentCircleColor = color;
    }

    public void setRotationAngle(float angle) {
        mRotationAngle = angle;
        invalidate();
    }

    // no touch rotation here
    public void setRotationEnabled(boolean enabled) {
    }

    /**
     * The coefficient is ignored in this stub, unlike MPAndroidChart, which keeps it to slow the
     * spin that follows a drag.
     */
    public void setDragDecelerationFrictionCoef(float coefficient) {
    }

    public void setEntryLabelColor(int color) {
        mEntryLabelColor = color;
    }

    public void setDrawCenterText(boolean enabled) {
        mDrawCenterText = enabled;
    }

    public void setCenterText(String text) {
        mCenterText = text;
        invalidate();
    }

    public void setCenterTextColor(int color) {
        mCenterTextPaint.setColor(color);
    }

    // in dp
    public void setCenterTextSize(float size) {
        mCenterTextPaint.setTextSize(Utils.convertDpToPixel(size));
    }

    public void setCenterTextTypeface(Typeface typeface) {
        mCenterTextPaint.setTypeface(typeface);
    }

    private float getTotal(PieDataSet set) {
        float total = 0;
        for (int i = 0; i < set.getEntryCount(); i++) total += set.getEntryForIndex(i).getY();
        return total;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        mViewPortHandler.setContentRect(area.left, area.top, area.right, area.bottom);
        PieDataSet set = mData.getDataSet();
        boolean outside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE
                || set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
        mCenterX = area.centerX();
        mCenterY = area.centerY();
        float total = getTotal(set);
        // Entry labels share this paint, so they take the data set's value text size and typeface,
        // unlike MPAndroidChart, whose entry labels have their own paint with a default size of 13
        // dp.
        mTextPaint.setTextSize(set.getValueTextSize());
        mTextPaint.setTypeface(set.getValueTypeface());
        float lineHeight = Utils.calcTextHeight(mTextPaint, "Ag") * 1.3f;
        mRadius = Math.min(area.width(), area.height()) / 2f - set.getSelectionShift();
        if (outside) {
            // the lines and texts outside the slices have to fit beside the pie
            float widest = 0;
            for (int i = 0; i < set.getEntryCount(); i++) {
                PieEntry entry = set.getEntryForIndex(i);
                if (set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE && entry.getLabel() != null) {
                    widest = Math.max(widest, mTextPaint.measureText(entry.getLabel()));
                }
                if (set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE) {
                    widest = Math.max(widest, mTextPaint.measureText(getValueText(set, entry, total)));
                }
            }
            float lineWidth = 1f + set.getValueLinePart1Length() + set.getValueLinePart2Length();
            mRadius = Math.min(mRadius, (area.width() / 2f - widest - Utils.convertDpToPixel(3f)) / lineWidth);
            mRadius = Math.min(mRadius, (area.height() / 2f - lineHeight) / (1f + set.getValueLinePart1Length()));
        }
        if (mRadius <= 0) return;

        float phaseY = mAnimator.getPhaseY();
        float angle = mRotationAngle;
        float gap = (float) Math.toDegrees(set.getSliceSpace() / mRadius);
        List<float[]> textSpots = new ArrayList<>();//per slice: mid angle, sweep

        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = total > 0 ? set.getEntryForIndex(i).getY() / total * 360f * phaseY : 0;
            float radius = isHighlighted(new Highlight(i, 0)) ? mRadius + set.getSelectionShift() : mRadius;
            RectF oval = new RectF(mCenterX - radius, mCenterY - radius, mCenterX + radius, mCenterY + radius);
            mSlicePaint.setColor(set.getColor(i));
            if (sweep > gap) canvas.drawArc(oval, angle + gap / 2, sweep - gap, true, mSlicePaint);
            textSpots.add(new float[]{angle + sweep / 2, sweep});
            angle += sweep;
        }

        if (mDrawHole) {
            mSlicePaint.setColor(mTransparentCircleColor);
            mSlicePaint.setAlpha(100);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * TRANSPARENT_CIRCLE_RADIUS_PERCENT / 100f, mSlicePaint);
            mSlicePaint.setColor(mHoleColor);
            canvas.drawCircle(mCenterX, mCenterY, mRadius * HOLE_RADIUS_PERCENT / 100f, mSlicePaint);
        }

        // labels and values, inside the slice or at the end of a line
        float insideRadius = mDrawHole ? mRadius * (1f + HOLE_RADIUS_PERCENT / 100f) / 2f : mRadius * 0.6f;
        for (int i = 0; i < set.getEntryCount(); i++) {
            if (textSpots.get(i)[1] <= 0) continue;
            PieEntry entry = set.getEntryForIndex(i);
            String valueText = getValueText(set, entry, total);
            List<String> insideTexts = new ArrayList<>(), outsideTexts = new ArrayList<>();
            List<Integer> insideColors = new ArrayList<>(), outsideColors = new ArrayList<>();
            boolean labelOutside = set.getXValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            boolean valueOutside = set.getYValuePosition() == PieDataSet.ValuePosition.OUTSIDE_SLICE;
            if (entry.getLabel() != null) {
                (labelOutside ? outsideTexts : insideTexts).add(entry.getLabel());
                (labelOutside ? outsideColors : insideColors).add(mEntryLabelColor);
            }
            (valueOutside ? outsideTexts : insideTexts).add(valueText);
            (valueOutside ? outsideColors : insideColors).add(set.getValueTextColor(i));

            double mid = Math.toRadians(textSpots.get(i)[0]);
            float cos = (float) Math.cos(mid), sin = (float) Math.sin(mid);
            mTextPaint.setTextAlign(Paint.Align.CENTER);
            drawTexts(canvas, insideTexts, insideColors, mCenterX + insideRadius * cos, mCenterY + insideRadius * sin, lineHeight);
            if (!outsideTexts.isEmpty()) {
                float start = mRadius * set.getValueLinePart1OffsetPercentage() / 100f;
                float bend = mRadius * (1f + set.getValueLinePart1Length());
                float bendX = mCenterX + bend * cos, bendY = mCenterY + bend * sin;
                float endX = bendX + (cos >= 0 ? 1 : -1) * mRadius * set.getValueLinePart2Length();
                mLinePaint.setColor(outsideColors.get(0));
                canvas.drawLine(mCenterX + start * cos, mCenterY + start * sin, bendX, bendY, mLinePaint);
                canvas.drawLine(bendX, bendY, endX, bendY, mLinePaint);
                mTextPaint.setTextAlign(cos >= 0 ? Paint.Align.LEFT : Paint.Align.RIGHT);
                float textX = endX + (cos >= 0 ? 1 : -1) * Utils.convertDpToPixel(3f);
                drawTexts(canvas, outsideTexts, outsideColors, textX, bendY, lineHeight);
            }
        }

        if (mDrawHole && mDrawCenterText && mCenterText != null && !mCenterText.isEmpty()) {
            // The centre text is drawn here as one unwrapped line, unlike MPAndroidChart, which
            // lays it out with a StaticLayout wrapped to the width of the hole.
            canvas.drawText(mCenterText, mCenterX, mCenterY + Utils.calcTextHeight(mCenterTextPaint, mCenterText) / 2f, mCenterTextPaint);
        }
    }

    private String getValueText(PieDataSet set, PieEntry entry, float total) {
        float value = mUsePercentValues && total > 0 ? entry.getY() / total * 100f : entry.getY();
        return set.getValueFormatter().getFormattedValue(value, entry, 0, mViewPortHandler);
    }

    // lines of text centred on y
    private void drawTexts(Canvas canvas, List<String> texts, List<Integer> colors, float x, float y, float lineHeight) {
        float baseline = y - lineHeight * (texts.size() - 1) / 2f + Utils.calcTextHeight(mTextPaint, "A") / 2f;
        for (int i = 0; i < texts.size(); i++) {
            mTextPaint.setColor(colors.get(i));
            canvas.drawText(texts.get(i), x, baseline + i * lineHeight, mTextPaint);
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        float distance = (float) Math.hypot(x - mCenterX, y - mCenterY);
        if (mRadius <= 0 || distance > mRadius || (mDrawHole && distance < mRadius * HOLE_RADIUS_PERCENT / 100f)) return null;
        PieDataSet set = mData.getDataSet();
        float total = getTotal(set);
        if (total <= 0) return null;
        float angle = (float) Math.toDegrees(Math.atan2(y - mCenterY, x - mCenterX)) - mRotationAngle;
        angle = ((angle % 360f) + 360f) % 360f;
        float sliceStart = 0;
        for (int i = 0; i < set.getEntryCount(); i++) {
            float sweep = set.getEntryForIndex(i).getY() / total * 360f;
            if (angle < sliceStart + sweep) return new Highlight(i, 0);
            sliceStart += sweep;
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        return mData.getDataSet().getEntryForIndex((int) highlight.getX());
    }

    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        PieDataSet set = mData.getDataSet();
        for (int i = 0; i < set.getEntryCount(); i++) {
            String label = set.getEntryForIndex(i).getLabel();
            if (label == null || label.isEmpty()) continue;
            colors.add(set.getColor(i));
            labels.add(label);
        }
    }
}
