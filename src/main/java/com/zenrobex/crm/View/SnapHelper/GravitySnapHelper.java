package com.zenrobex.crm.View.SnapHelper;

import android.view.Gravity;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.LinearSnapHelper;
import androidx.recyclerview.widget.OrientationHelper;
import androidx.recyclerview.widget.RecyclerView;

/**
 * A LinearSnapHelper that brings a row to the list's start edge (Gravity.START or TOP) or end
 * edge (any other gravity) instead of its centre. "Start" follows the layout direction, so in a
 * right-to-left layout a horizontal list snaps to its right edge. Once the last row is fully in
 * view nothing snaps, so the end of the list stays reachable.
 */
public class GravitySnapHelper extends LinearSnapHelper {

    private final boolean mSnapToStart;
    private OrientationHelper mHorizontalHelper;
    private OrientationHelper mVerticalHelper;

    public GravitySnapHelper(int gravity) {
        mSnapToStart = gravity == Gravity.START || gravity == Gravity.TOP;
    }

    @Override
    public int[] calculateDistanceToFinalSnap(@NonNull RecyclerView.LayoutManager layoutManager, @NonNull View targetView) {
        int[] out = new int[2];
        if (layoutManager.canScrollHorizontally()) {
            out[0] = distance(layoutManager, targetView, getHorizontalHelper(layoutManager));
        }
        if (layoutManager.canScrollVertically()) {
            out[1] = distance(layoutManager, targetView, getVerticalHelper(layoutManager));
        }
        return out;
    }

    @Override
    public View findSnapView(RecyclerView.LayoutManager layoutManager) {
        if (!(layoutManager instanceof LinearLayoutManager)) {
            return super.findSnapView(layoutManager);
        }
        LinearLayoutManager lm = (LinearLayoutManager) layoutManager;
        OrientationHelper helper = lm.canScrollHorizontally() ? getHorizontalHelper(lm) : getVerticalHelper(lm);
        int first = mSnapToStart ? lm.findFirstVisibleItemPosition() : lm.findLastVisibleItemPosition();
        if (first == RecyclerView.NO_POSITION) {
            return null;
        }
        // At the far end of the list the rows are left where they are.
        int lastComplete = mSnapToStart ? lm.findLastCompletelyVisibleItemPosition() : lm.findFirstCompletelyVisibleItemPosition();
        if (lastComplete == (mSnapToStart ? lm.getItemCount() - 1 : 0)) {
            return null;
        }
        View child = lm.findViewByPosition(first);
        if (child == null) {
            return null;
        }
        boolean reversed = isReversed(lm);
        // Visible part of the row on the side of the snap edge.
        int visible;
        if (mSnapToStart != reversed) {
            visible = helper.getDecoratedEnd(child) - helper.getStartAfterPadding();
        } else {
            visible = helper.getEndAfterPadding() - helper.getDecoratedStart(child);
        }
        if (visible >= helper.getDecoratedMeasurement(child) / 2) {
            return child;
        }
        return lm.findViewByPosition(mSnapToStart ? first + 1 : first - 1);
    }

    private int distance(RecyclerView.LayoutManager layoutManager, View targetView, OrientationHelper helper) {
        boolean reversed = layoutManager instanceof LinearLayoutManager && isReversed((LinearLayoutManager) layoutManager);
        if (mSnapToStart != reversed) {
            return helper.getDecoratedStart(targetView) - helper.getStartAfterPadding();
        }
        return helper.getDecoratedEnd(targetView) - helper.getEndAfterPadding();
    }

    /**
     * True when the list's first row sits at the right (or bottom) edge: a horizontal list in a
     * right-to-left layout, or reverseLayout.
     */
    private boolean isReversed(LinearLayoutManager lm) {
        boolean rtl = lm.canScrollHorizontally() && lm.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        return rtl != lm.getReverseLayout();
    }

    private OrientationHelper getHorizontalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mHorizontalHelper == null || mHorizontalHelper.getLayoutManager() != layoutManager) {
            mHorizontalHelper = OrientationHelper.createHorizontalHelper(layoutManager);
        }
        return mHorizontalHelper;
    }

    private OrientationHelper getVerticalHelper(RecyclerView.LayoutManager layoutManager) {
        if (mVerticalHelper == null || mVerticalHelper.getLayoutManager() != layoutManager) {
            mVerticalHelper = OrientationHelper.createVerticalHelper(layoutManager);
        }
        return mVerticalHelper;
    }
}
