/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): draws the bars of a BarChart and
 * the texts of their values. drawData() works out each bar's rectangle into mBarBuffers
 * (one BarBuffer per data set) and fills it; drawValues() then writes each value of a
 * stack, made by its data set's formatter, above that value's rectangle (or inside it at
 * its top when values are not drawn above the bars). Animation: phaseX is the share of
 * the bars drawn, phaseY the share of each value's height. Subclasses may draw the values
 * their own way.
 */
package com.github.mikephil.charting.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;

public class BarChartRenderer {
    protected BarDataProvider mChart;
    protected ChartAnimator mAnimator;
    protected ViewPortHandler mViewPortHandler;
    protected Paint mValuePaint;
    protected BarBuffer[] mBarBuffers = new BarBuffer[0];
    private final Paint mBarPaint = new Paint();

    public BarChartRenderer(BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandler) {
        mChart = chart;
        mAnimator = animator;
        mViewPortHandler = viewPortHandler;
        mValuePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mValuePaint.setTextAlign(Paint.Align.CENTER);
        mBarPaint.setStyle(Paint.Style.FILL);
    }

    /**
     * This stub maps the chart's x and y range straight onto the content rectangle, so zoom and
     * scrolling play no part, unlike the library, whose renderer turns values into pixels through
     * the chart's Transformer and its touch matrix.
     */
    private float toPixelX(float x) {
        RectF content = mViewPortHandler.getContentRect();
        return content.left + (x - mChart.getXChartMin()) / (mChart.getXChartMax() - mChart.getXChartMin()) * content.width();
    }

    private float toPixelY(float y) {
        RectF content = mViewPortHandler.getContentRect();
        return content.bottom - (y - mChart.getYChartMin()) / (mChart.getYChartMax() - mChart.getYChartMin()) * content.height();
    }

    public void drawData(Canvas c) {
        BarData data = mChart.getBarData();
        if (mBarBuffers.length != data.getDataSetCount()) mBarBuffers = new BarBuffer[data.getDataSetCount()];
        float halfWidth = data.getBarWidth() / 2f;
        float phaseY = mAnimator.getPhaseY();

        c.save();
        c.clipRect(mViewPortHandler.getContentRect());
        for (int i = 0; i < data.getDataSetCount(); i++) {
            IBarDataSet dataSet = data.getDataSets().get(i);
            int stackSize = dataSet.getStackSize();
            int size = dataSet.getEntryCount() * stackSize * 4;
            if (mBarBuffers[i] == null || mBarBuffers[i].buffer.length != size) mBarBuffers[i] = new BarBuffer(size);
            float[] buffer = mBarBuffers[i].buffer;

            for (int e = 0; e < dataSet.getEntryCount(); e++) {
                BarEntry entry = dataSet.getEntryForIndex(e);
                float[] vals = entry.getYVals();
                float left = toPixelX(entry.getX() - halfWidth);
                float right = toPixelX(entry.getX() + halfWidth);
                float bottomValue = 0;
                for (int k = 0; k < stackSize; k++) {
                    // This stub adds each value of a stack onto one running sum, negatives
                    // included, whereas the library stacks negative values downward from zero
                    // apart from the positive ones.
                    float topValue = bottomValue + (k < vals.length ? vals[k] : 0);
                    int index = (e * stackSize + k) * 4;
                    buffer[index] = left;
                    buffer[index + 1] = toPixelY(topValue * phaseY);
                    buffer[index + 2] = right;
                    buffer[index + 3] = toPixelY(bottomValue * phaseY);
                    bottomValue = topValue;
                }
            }

            for (int j = 0; j < size * mAnimator.getPhaseX(); j += 4) {
                mBarPaint.setColor(dataSet.getColor((j / 4) % stackSize));
                c.drawRect(buffer[j], buffer[j + 1], buffer[j + 2], buffer[j + 3], mBarPaint);
            }
        }
        c.restore();
    }

    public void drawValues(Canvas c) {
        BarData data = mChart.getBarData();
        float valueOffset = Utils.convertDpToPixel(4.5f);

        // This stub writes values for every data set and entry without checking the chart's or the
        // data set's value-drawing settings, which the library honours.
        for (int i = 0; i < data.getDataSetCount() && i < mBarBuffers.length; i++) {
            IBarDataSet dataSet = data.getDataSets().get(i);
            applyValueTextStyle(dataSet);
            float valueTextHeight = Utils.calcTextHeight(mValuePaint, "8");
            int stackSize = dataSet.getStackSize();
            float[] buffer = mBarBuffers[i].buffer;

            for (int j = 0; j < buffer.length * mAnimator.getPhaseX(); j += 4) {
                float x = (buffer[j] + buffer[j + 2]) / 2f;
                if (!mViewPortHandler.isInBoundsRight(x)) break;
                if (!mViewPortHandler.isInBoundsY(buffer[j + 1]) || !mViewPortHandler.isInBoundsLeft(x)) continue;

                BarEntry entry = dataSet.getEntryForIndex(j / 4 / stackSize);
                float[] vals = entry.getYVals();
                int k = (j / 4) % stackSize;
                float value = k < vals.length ? vals[k] : 0;
                float y = mChart.isDrawValueAboveBarEnabled() ? buffer[j + 1] - valueOffset : buffer[j + 1] + valueOffset + valueTextHeight;
                drawValue(c, dataSet.getValueFormatter(), value, entry, i, x, y, dataSet.getValueTextColor(j / 4));
            }
        }
    }

    protected void applyValueTextStyle(IBarDataSet set) {
        mValuePaint.setTypeface(set.getValueTypeface());
        mValuePaint.setTextSize(set.getValueTextSize());
    }

    public void drawValue(Canvas c, IValueFormatter formatter, float value, Entry entry, int dataSetIndex, float x, float y, int color) {
        mValuePaint.setColor(color);
        c.drawText(formatter.getFormattedValue(value, entry, dataSetIndex, mViewPortHandler), x, y, mValuePaint);
    }
}
