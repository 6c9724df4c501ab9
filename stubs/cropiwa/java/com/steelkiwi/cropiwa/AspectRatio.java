/*
 * Stand-in for the CropIwa library (stubs/, see README): the width:height ratio the crop frame keeps.
 */
package com.steelkiwi.cropiwa;

public class AspectRatio {

    private final int mWidth;
    private final int mHeight;

    public AspectRatio(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }

    public float getRatio() {
        return (float) mWidth / mHeight;
    }
}
