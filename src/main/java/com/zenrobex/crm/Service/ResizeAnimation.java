/*
 * Animates a view's layout height from its height at construction to a target height. Each frame,
 * applyTransformation interpolates linearly, writes the result into the view's LayoutParams and
 * requests layout. willChangeBounds returns true to tell the framework the bounds change.
 */
package com.zenrobex.crm.Service;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation {
    // Properties
    View view;
    final int targetHeight;
    final int startHeight;

    public ResizeAnimation(View v, int targetHeight) {
        view = v;
        this.targetHeight = targetHeight;
        startHeight = v.getHeight();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // For example, with start 100 and target 300 at interpolatedTime 0.5, the cast truncates
        // 200.0 to 200.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

}
