/*
 * Stand-in for the CropIwa library (stubs/, see README): the crop frame settings of a CropIwaView, changed in a chain
 * and handed to the view by apply(): whether the user may resize the frame (dynamic crop) and
 * the aspect ratio it keeps (none: any shape).
 */
package com.steelkiwi.cropiwa.config;

import com.steelkiwi.cropiwa.AspectRatio;

public class CropIwaOverlayConfig {

    public interface OnApply {
        void apply(CropIwaOverlayConfig config);
    }

    private final OnApply mOnApply;
    private boolean mDynamicCrop;
    private AspectRatio mAspectRatio;

    public CropIwaOverlayConfig(boolean dynamicCrop, AspectRatio aspectRatio, OnApply onApply) {
        mDynamicCrop = dynamicCrop;
        mAspectRatio = aspectRatio;
        mOnApply = onApply;
    }

    public CropIwaOverlayConfig setDynamicCrop(boolean enabled) {
        mDynamicCrop = enabled;
        return this;
    }

    public boolean isDynamicCrop() {
        return mDynamicCrop;
    }

    public CropIwaOverlayConfig setAspectRatio(AspectRatio ratio) {
        mAspectRatio = ratio;
        return this;
    }

    public AspectRatio getAspectRatio() {
        return mAspectRatio;
    }

    public void apply() {
        mOnApply.apply(this);
    }
}
