/*
 * Stand-in for MPAndroidChart (stubs/, see README): the bar series of a BarChart or HorizontalBarChart; a bar takes
 * 85% of the space of one x step.
 */
package com.github.mikephil.charting.data;

import java.util.Arrays;

public class BarData extends ChartData<BarDataSet> {

    private final float mBarWidth = 0.85f;

    public BarData(BarDataSet... dataSets) {
        super(Arrays.asList(dataSets));
    }

    public float getBarWidth() {
        return mBarWidth;
    }
}
