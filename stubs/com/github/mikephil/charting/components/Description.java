/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): a text drawn in the bottom right
 * corner of the chart.
 */
package com.github.mikephil.charting.components;

public class Description extends ComponentBase {
    private String mText = "";

    public void setText(String text) {
        mText = text;
    }

    public String getText() {
        return mText;
    }
}
