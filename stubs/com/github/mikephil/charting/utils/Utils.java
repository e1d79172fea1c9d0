/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the measuring helpers the app's
 * bar renderer uses.
 */
package com.github.mikephil.charting.utils;

import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.Rect;

public class Utils {

    public static float convertDpToPixel(float dp) {
        return dp * Resources.getSystem().getDisplayMetrics().density;
    }

    public static float calcTextHeight(Paint paint, String demoText) {
        Rect bounds = new Rect();
        paint.getTextBounds(demoText, 0, demoText.length(), bounds);
        return bounds.height();
    }
}
