/*
 * Stand-in for MPAndroidChart (stubs/, see README): the row of colour boxes and labels drawn at the chart's bottom-left.
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {

    public Legend() {
        mTextSize = 11f;
    }
}
