/*
 * Stand-in for MPAndroidChart (stubs/, see README): one data point, x (its position on the category axis) and y (its value).
 */
package com.github.mikephil.charting.data;

public class Entry {

    private final float mX;
    private final float mY;

    public Entry(float x, float y) {
        mX = x;
        mY = y;
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }
}
