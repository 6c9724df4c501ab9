/*
 * Adapter callbacks reporting a dismissed item's position or an item moved between two positions.
 */
package com.zenrobex.crm.View.RecycleTouchHelper;

public interface ItemTouchHelperAdapter {

    void onItemDismiss(int position);

    void onItemMove(int fromPosition, int toPosition);
}
