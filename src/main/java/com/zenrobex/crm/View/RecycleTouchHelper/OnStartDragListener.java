/*
 * Callback asking the listener to begin dragging the given RecyclerView view holder.
 */
package com.zenrobex.crm.View.RecycleTouchHelper;

import androidx.recyclerview.widget.RecyclerView;

public interface OnStartDragListener {

    void onStartDrag(RecyclerView.ViewHolder viewHolder);
}
