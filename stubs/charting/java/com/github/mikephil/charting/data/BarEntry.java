/*
 * Stand-in for MPAndroidChart (stubs/, see README): one bar, x its position and y its length.
 */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

    public BarEntry(float x, float y) {
        super(x, y);
    }
}
