/*
 * Stand-in for MPAndroidChart (stubs/, see README): the category (entry x) axis, labelled below the chart area.
 * With avoidFirstLastClipping the first and last labels are kept inside the chart's width.
 */
package com.github.mikephil.charting.components;

public class XAxis extends AxisBase {

    public enum XAxisPosition {
        BOTTOM
    }

    private boolean mAvoidFirstLastClipping = false;

    public void setPosition(XAxisPosition position) {
        // BOTTOM is the only position: the labels are always drawn below the chart area.
    }

    public void setAvoidFirstLastClipping(boolean enabled) {
        mAvoidFirstLastClipping = enabled;
    }

    public boolean isAvoidFirstLastClippingEnabled() {
        return mAvoidFirstLastClipping;
    }
}
