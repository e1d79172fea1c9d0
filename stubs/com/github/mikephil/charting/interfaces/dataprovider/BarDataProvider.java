/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): what a bar renderer reads from
 * its chart: the data and the value range the data area shows.
 */
package com.github.mikephil.charting.interfaces.dataprovider;

import com.github.mikephil.charting.data.BarData;

public interface BarDataProvider {

    BarData getBarData();

    float getXChartMin();

    float getXChartMax();

    float getYChartMin();

    float getYChartMax();

    boolean isDrawValueAboveBarEnabled();
}
