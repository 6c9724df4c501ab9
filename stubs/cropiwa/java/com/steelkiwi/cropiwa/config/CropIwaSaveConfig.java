/*
 * Stand-in for the CropIwa library (stubs/, see README): where and how CropIwaView.crop saves the cropped picture:
 * the destination Uri, the compress format and quality, and an optional output size in pixels
 * (without one the crop keeps the picture's own resolution).
 */
package com.steelkiwi.cropiwa.config;

import android.graphics.Bitmap;
import android.net.Uri;

public class CropIwaSaveConfig {

    private final Uri mDstUri;
    private final Bitmap.CompressFormat mCompressFormat;
    private final int mQuality;
    private final int mWidth;
    private final int mHeight;

    private CropIwaSaveConfig(Builder builder) {
        mDstUri = builder.mDstUri;
        mCompressFormat = builder.mCompressFormat;
        mQuality = builder.mQuality;
        mWidth = builder.mWidth;
        mHeight = builder.mHeight;
    }

    public Uri getDstUri() {
        return mDstUri;
    }

    public Bitmap.CompressFormat getCompressFormat() {
        return mCompressFormat;
    }

    public int getQuality() {
        return mQuality;
    }

    /** Output width in pixels, 0 for the cropped region's own size. */
    public int getWidth() {
        return mWidth;
    }

    /** Output height in pixels, 0 for the cropped region's own size. */
    public int getHeight() {
        return mHeight;
    }

    public static class Builder {
        private final Uri mDstUri;
        private Bitmap.CompressFormat mCompressFormat = Bitmap.CompressFormat.JPEG;
        private int mQuality = 90;
        private int mWidth;
        private int mHeight;

        public Builder(Uri dstUri) {
            mDstUri = dstUri;
        }

        public Builder setCompressFormat(Bitmap.CompressFormat format) {
            mCompressFormat = format;
            return this;
        }

        public Builder setQuality(int quality) {
            mQuality = quality;
            return this;
        }

        public Builder setSize(int width, int height) {
            mWidth = width;
            mHeight = height;
            return this;
        }

        public CropIwaSaveConfig build() {
            return new CropIwaSaveConfig(this);
        }
    }
}
