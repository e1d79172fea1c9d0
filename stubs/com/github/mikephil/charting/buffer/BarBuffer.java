/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting): the screen rectangles of one
 * bar data set, four floats (left, top, right, bottom) for each value of each entry, in
 * entry order and, inside a stacked entry, from the bottom of the stack up.
 */
package com.github.mikephil.charting.buffer;

public class BarBuffer {
    public final float[] buffer;

    public BarBuffer(int size) {
        buffer = new float[size];
    }
}
