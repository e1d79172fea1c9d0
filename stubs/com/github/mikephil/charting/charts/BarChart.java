/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a bar chart view. It shows the
 * x range of the entries (half a bar more on each side) and the y range from 0 (or the left
 * axis's minimum) to the highest stack plus the left axis's space on top; draws the grid
 * background, the enabled y axes with their grid lines and labels, the bars and values
 * through its renderer (setRenderer() puts in another one), then the x axis. Values are
 * drawn while there are fewer entries than the max visible value count. There is no zoom,
 * drag or per-stack highlight in this stand-in; a tap selects a whole bar.
 */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Utils;

import java.util.List;

public class BarChart extends Chart<BarData> implements BarDataProvider {
    private final XAxis mXAxis = new XAxis();
    private final YAxis mAxisLeft = new YAxis();
    private final YAxis mAxisRight = new YAxis();
    private BarChartRenderer mRenderer;
    private boolean mDrawValueAboveBar = true;
    private boolean mDrawGridBackground = false;
    private int mMaxVisibleCount = 100;
    private float mXChartMin, mXChartMax, mYChartMin, mYChartMax = 1f;
    private final Paint mAxisTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mGridPaint = new Paint();

    public BarChart(Context context) {
        this(context, null);
    }

    public BarChart(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRenderer = new BarChartRenderer(this, mAnimator, mViewPortHandler);
        mGridPaint.setColor(Color.LTGRAY);
        mGridPaint.setStrokeWidth(Utils.convertDpToPixel(1f));
    }

    public void setRenderer(BarChartRenderer renderer) {
        mRenderer = renderer;
        invalidate();
    }

    public XAxis getXAxis() {
        return mXAxis;
    }

    public YAxis getAxisLeft() {
        return mAxisLeft;
    }

    public YAxis getAxisRight() {
        return mAxisRight;
    }

    public void setDrawValueAboveBar(boolean enabled) {
        mDrawValueAboveBar = enabled;
        invalidate();
    }

    public void setDrawGridBackground(boolean enabled) {
        mDrawGridBackground = enabled;
    }

    public void setMaxVisibleValueCount(int count) {
        mMaxVisibleCount = count;
    }

    // no zoom, drag or per-stack highlight here, and the bars always fit
    public void setPinchZoom(boolean enabled) {
    }

    public void setDoubleTapToZoomEnabled(boolean enabled) {
    }

    public void setScaleEnabled(boolean enabled) {
    }

    public void setDragEnabled(boolean enabled) {
    }

    public void setHighlightPerDragEnabled(boolean enabled) {
    }

    public void setHighlightFullBarEnabled(boolean enabled) {
    }

    public void setFitBars(boolean enabled) {
    }

    @Override
    public BarData getBarData() {
        return mData;
    }

    @Override
    public float getXChartMin() {
        return mXChartMin;
    }

    @Override
    public float getXChartMax() {
        return mXChartMax;
    }

    @Override
    public float getYChartMin() {
        return mYChartMin;
    }

    @Override
    public float getYChartMax() {
        return mYChartMax;
    }

    @Override
    public boolean isDrawValueAboveBarEnabled() {
        return mDrawValueAboveBar;
    }

    private void calcMinMax() {
        float xMin = Float.MAX_VALUE, xMax = -Float.MAX_VALUE, yMax = 0;
        for (IBarDataSet set : mData.getDataSets()) {
            for (int i = 0; i < set.getEntryCount(); i++) {
                BarEntry entry = set.getEntryForIndex(i);
                xMin = Math.min(xMin, entry.getX());
                xMax = Math.max(xMax, entry.getX());
                yMax = Math.max(yMax, entry.getY());
            }
        }
        if (xMin > xMax) {
            xMin = 0;
            xMax = 0;
        }
        float halfWidth = mData.getBarWidth() / 2f;
        mXChartMin = xMin - halfWidth;
        mXChartMax = xMax + halfWidth;
        // Only the left axis sets the range here, and it starts at 0 unless a minimum is set, so
        // negative values fall below the chart; the library uses the data's own minimum plus the
        // space at the bottom, and gives each axis the range of the data sets bound to it.
        mYChartMin = mAxisLeft.hasAxisMinimum() ? mAxisLeft.getAxisMinimum() : 0f;
        mYChartMax = yMax + (yMax - mYChartMin) * mAxisLeft.getSpaceTop() / 100f;
        if (mYChartMax <= mYChartMin) mYChartMax = mYChartMin + 1f;
    }

    @Override
    protected void drawChart(Canvas canvas, RectF area) {
        calcMinMax();
        float labelOffset = Utils.convertDpToPixel(5f);

        // room for the labels outside the data area
        RectF content = new RectF(area);
        if (mAxisLeft.isEnabled()) content.left += maxYLabelWidth(mAxisLeft) + labelOffset;
        if (mAxisRight.isEnabled()) content.right -= maxYLabelWidth(mAxisRight) + labelOffset;
        // Room is kept only for labels at the bottom, so with TOP the labels are drawn inside the
        // data area, while the library keeps room for them above it.
        if (mXAxis.isEnabled() && mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM) {
            setTextStyle(mXAxis.getTextSize(), mXAxis.getTypeface(), mXAxis.getTextColor());
            content.bottom -= Utils.calcTextHeight(mAxisTextPaint, "Ag") + labelOffset;
        }
        mViewPortHandler.setContentRect(content.left, content.top, content.right, content.bottom);

        if (mDrawGridBackground) {
            mGridPaint.setColor(Color.rgb(240, 240, 240));
            canvas.drawRect(content, mGridPaint);
            mGridPaint.setColor(Color.LTGRAY);
        }
        drawYAxis(canvas, mAxisLeft, content, true, labelOffset);
        // The right axis uses the left axis's range here, while the library labels it with the
        // range of the data sets that depend on it.
        drawYAxis(canvas, mAxisRight, content, false, labelOffset);
        drawXAxis(canvas, content, labelOffset, true);

        mRenderer.drawData(canvas);
        if (mData.getEntryCount() < mMaxVisibleCount) mRenderer.drawValues(canvas);

        drawXAxis(canvas, content, labelOffset, false);
    }

    private void setTextStyle(float size, Typeface typeface, int color) {
        mAxisTextPaint.setTextSize(size);
        mAxisTextPaint.setTypeface(typeface);
        mAxisTextPaint.setColor(color);
    }

    /**
     * The labels split the range into even steps, as if the label count were forced; unless it is
     * forced, the library rounds the step to a round value instead.
     */
    private float yLabelValue(YAxis axis, int index) {
        return mYChartMin + (mYChartMax - mYChartMin) * index / (axis.getLabelCount() - 1);
    }

    private float maxYLabelWidth(YAxis axis) {
        setTextStyle(axis.getTextSize(), axis.getTypeface(), axis.getTextColor());
        float width = 0;
        for (int i = 0; i < axis.getLabelCount(); i++) {
            width = Math.max(width, mAxisTextPaint.measureText(axis.getFormattedLabel(yLabelValue(axis, i))));
        }
        return width;
    }

    private void drawYAxis(Canvas canvas, YAxis axis, RectF content, boolean left, float labelOffset) {
        if (!axis.isEnabled()) return;
        setTextStyle(axis.getTextSize(), axis.getTypeface(), axis.getTextColor());
        mAxisTextPaint.setTextAlign(left ? Paint.Align.RIGHT : Paint.Align.LEFT);
        float textHeight = Utils.calcTextHeight(mAxisTextPaint, "8");
        for (int i = 0; i < axis.getLabelCount(); i++) {
            float value = yLabelValue(axis, i);
            float y = content.bottom - (value - mYChartMin) / (mYChartMax - mYChartMin) * content.height();
            if (axis.isDrawGridLinesEnabled()) canvas.drawLine(content.left, y, content.right, y, mGridPaint);
            float x = left ? content.left - labelOffset : content.right + labelOffset;
            canvas.drawText(axis.getFormattedLabel(value), x, y + textHeight / 2, mAxisTextPaint);
        }
    }

    // the grid lines go behind the bars, the axis line and labels over them
    private void drawXAxis(Canvas canvas, RectF content, float labelOffset, boolean gridLines) {
        if (!mXAxis.isEnabled()) return;
        setTextStyle(mXAxis.getTextSize(), mXAxis.getTypeface(), mXAxis.getTextColor());
        mAxisTextPaint.setTextAlign(Paint.Align.CENTER);
        float textHeight = Utils.calcTextHeight(mAxisTextPaint, "Ag");
        boolean bottom = mXAxis.getPosition() == XAxis.XAxisPosition.BOTTOM;
        float lineY = bottom ? content.bottom : content.top;
        float textY = bottom ? content.bottom + labelOffset + textHeight : content.top + labelOffset + textHeight;
        if (!gridLines && mXAxis.isDrawAxisLineEnabled()) canvas.drawLine(content.left, lineY, content.right, lineY, mGridPaint);

        // steps of the granularity, made longer when there would be more labels than asked for
        float granularity = mXAxis.getGranularity() > 0 ? mXAxis.getGranularity() : 1f;
        float step = (float) Math.ceil((mXChartMax - mXChartMin) / mXAxis.getLabelCount() / granularity) * granularity;
        step = Math.max(step, granularity);
        float first = (float) Math.ceil(mXChartMin / step) * step;
        if (mXAxis.isCenterAxisLabelsEnabled()) first += step / 2;
        for (float value = first; value <= mXChartMax; value += step) {
            float x = content.left + (value - mXChartMin) / (mXChartMax - mXChartMin) * content.width();
            if (gridLines && mXAxis.isDrawGridLinesEnabled()) canvas.drawLine(x, content.top, x, content.bottom, mGridPaint);
            if (!gridLines) canvas.drawText(mXAxis.getFormattedLabel(value), x, textY, mAxisTextPaint);
        }
    }

    @Override
    protected Highlight getHighlightByTouchPoint(float x, float y) {
        RectF content = mViewPortHandler.getContentRect();
        if (content.width() <= 0 || x < content.left || x > content.right) return null;
        float value = mXChartMin + (x - content.left) / content.width() * (mXChartMax - mXChartMin);
        List<IBarDataSet> sets = mData.getDataSets();
        for (int i = 0; i < sets.size(); i++) {
            for (int e = 0; e < sets.get(i).getEntryCount(); e++) {
                float entryX = sets.get(i).getEntryForIndex(e).getX();
                if (Math.abs(entryX - value) <= mData.getBarWidth() / 2f) return new Highlight(entryX, i);
            }
        }
        return null;
    }

    @Override
    protected Entry getEntryForHighlight(Highlight highlight) {
        IBarDataSet set = mData.getDataSets().get(highlight.getDataSetIndex());
        for (int e = 0; e < set.getEntryCount(); e++) {
            if (set.getEntryForIndex(e).getX() == highlight.getX()) return set.getEntryForIndex(e);
        }
        return null;
    }

    // one entry per stack label (or per data set without them), each label once
    @Override
    protected void collectLegend(List<Integer> colors, List<String> labels) {
        for (IBarDataSet set : mData.getDataSets()) {
            String[] stackLabels = set.getStackLabels();
            int count = stackLabels != null ? Math.min(stackLabels.length, set.getStackSize()) : 1;
            for (int k = 0; k < count; k++) {
                String label = stackLabels != null ? stackLabels[k] : set.getLabel();
                if (label == null || label.isEmpty() || labels.contains(label)) continue;
                colors.add(set.getColor(k));
                labels.add(label);
            }
        }
    }
}
