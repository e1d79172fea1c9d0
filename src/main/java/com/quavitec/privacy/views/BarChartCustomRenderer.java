/*
 * Draws value labels and per-entry images on an MPAndroidChart bar chart in place of the base
 * renderer's labels. For each data set, drawValues forces black text, a font loaded in the
 * constructor and an integer formatter. It then walks that set's bar buffer four floats per bar,
 * with two bars per entry. The odd bar of each pair may get a label with the entry's second y
 * value. The even bar may get that entry's bitmap from imageList, scaled to 25dp and centred below
 * the bar.
 */
package com.quavitec.privacy.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;

import androidx.core.content.res.ResourcesCompat;

import com.github.mikephil.charting.animation.ChartAnimator;
import com.github.mikephil.charting.buffer.BarBuffer;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.dataprovider.BarDataProvider;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.renderer.BarChartRenderer;
import com.github.mikephil.charting.utils.Utils;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.quavitec.privacy.R;
import com.quavitec.privacy.utils.blocker.Util;

import java.util.ArrayList;
import java.util.List;

public class BarChartCustomRenderer extends BarChartRenderer
{
    public ArrayList<Bitmap> imageList;
    public Context context;
    public Typeface mRubikRegular;

    public BarChartCustomRenderer(Context context, BarDataProvider chart, ChartAnimator animator, ViewPortHandler viewPortHandle, ArrayList<Bitmap> imageList)
    {
        super(chart, animator, viewPortHandle);
        this.context = context;
        this.imageList = imageList;
        mRubikRegular = ResourcesCompat.getFont(context, R.font.rubik_regular);
    }

    /**
     * Builds a new scaled copy on every call, so each drawn image is rescaled on every frame.
     */
    private Bitmap getScaledBitmap(Bitmap originalImage){
        int width = Util.dips2pixels(25,context);
        int height = Util.dips2pixels(25,context);
        return Bitmap.createScaledBitmap(originalImage, width, height, true);
    }
    @Override
    public void drawValues(Canvas c) {

        CustomIValueFormatter formatter = new CustomIValueFormatter();

        List<IBarDataSet> dataSets = mChart.getBarData().getDataSets();

        final float valueOffsetPlus = Utils.convertDpToPixel(22);
        float posOffset = 0f;
        // counts drawn entries across all data sets

        for (int i = 0; i < mChart.getBarData().getDataSetCount(); i++) {

            IBarDataSet dataSet = dataSets.get(i);

            // apply the text-styling defined by the DataSet
            applyValueTextStyle(dataSet);
            // These setters change the data set itself, so getValueFormatter below returns the
            // integer formatter.
            dataSet.setValueTextColor(Color.BLACK);
            dataSet.setValueTypeface(mRubikRegular);
            dataSet.setValueFormatter(formatter);

            // calculate the offset used to place the images below the bars
            float valueTextHeight = Utils.calcTextHeight(mValuePaint, "8");
            // Example: a text height of 30px plus 22dp, which is 66px at density 3, gives 96, so
            // the image centre sits 48px below the bar bottom.
            posOffset = valueTextHeight + valueOffsetPlus;

            BarBuffer buffer = mBarBuffers[i];

            // The bound shrinks with the animation phase; for example, a buffer of 16 floats (4
            // bars) at phaseX 0.5 stops before j reaches 8, so only bars 0 and 1 are visited.
            for (int j = 0; j < buffer.buffer.length * mAnimator.getPhaseX(); j += 4) {
                float x = (buffer.buffer[j] + buffer.buffer[j + 2]) / 2.0f;

                // The scan stops at the first bar whose centre lies past the right edge.
                if (!mViewPortHandler.isInBoundsRight(x))
                    break;

                    if (!mViewPortHandler.isInBoundsY(buffer.buffer[j + 1])
                            || !mViewPortHandler.isInBoundsLeft(x))
                        continue;

                    // each entry is stacked, so two bars share one entry and one image
                    int entryIndex = j / 8;
                    BarEntry entry = dataSet.getEntryForIndex(entryIndex);
                    float[] vals = entry.getYVals();
                    int val;
                    // Example: j of 12 is bar 3, which is odd, so the entry index is 1 and val is
                    // vals[1] truncated; even bars get 0 and so no label.
                    if((j / 4) % 2 == 0)
                        val = 0;
                    else
                        val = (int) vals[1];

                    mValuePaint.setTextAlign(Paint.Align.CENTER);

                    // Only positive values are labelled, with the text placed one text height
                    // above the bar top.
                    if (val > 0){
                        drawValue(c, (IValueFormatter)dataSet.getValueFormatter(),
                                val, entry, i, x,
                                buffer.buffer[j + 1] - valueTextHeight, dataSet.getValueTextColor(j / 4));
                    }

                    // Only the even bar of a pair draws the image; entries beyond imageList or
                    // null bitmaps are skipped.
                    if((j / 4) % 2 == 0 && entryIndex < imageList.size()) {
                        Bitmap originalImage = imageList.get(entryIndex);
                        if(originalImage != null) {
                            Bitmap bmpImage = getScaledBitmap(originalImage);
                            // The bitmap's width also serves as its vertical half-size, which
                            // holds because both scaled sides are 25dp.
                            c.drawBitmap(bmpImage,
                                    x - (bmpImage.getWidth() / 2f),//x
                                    (buffer.buffer[j + 3] + (posOffset * 0.5f)) - (bmpImage.getWidth() /2f),//y
                                    null);
                        }
                    }
            }
        }
    }
    /**
     * Casting to int truncates toward zero, so 3.7 is shown as "3" and -0.5 as "0".
     */
    public class CustomIValueFormatter implements IValueFormatter{
        private CustomIValueFormatter() {}

        @Override
        public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
            return ""+(int)value;
        }
    }

}
