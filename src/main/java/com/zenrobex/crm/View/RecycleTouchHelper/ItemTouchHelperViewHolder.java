/*
 * View holder callbacks for gaining and losing selection, each passed a Context.
 */
package com.zenrobex.crm.View.RecycleTouchHelper;

import android.content.Context;

public interface ItemTouchHelperViewHolder {

    void onItemSelected(Context mContext);

    void onItemClear(Context mContext);
}
