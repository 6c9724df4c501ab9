package com.garralin.crm.View.RecycleTouchHelper;

import android.support.v7.widget.RecyclerView;

/**
 * Lets a view holder ask its owner to start dragging it.
 */
public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
