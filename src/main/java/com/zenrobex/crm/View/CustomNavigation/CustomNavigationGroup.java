/*
 * Holds a titled group of navigation items that CustomNavigationView shows as a header followed by
 * one row per item. Every setter returns this, so a group can be built in one chained expression.
 */
package com.zenrobex.crm.View.CustomNavigation;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class CustomNavigationGroup {
    Context mContext;

    private String mId, mText;
    private List<CustomNavigationItem> mItems;

    public CustomNavigationGroup(Context context) {
        mContext = context;

        mId = "0";
        mText = "";
        // Starts empty so addNavigationItem can append to it; setItems puts the caller's own list
        // in its place rather than copying it.
        mItems = new LinkedList<>();
    }

    public CustomNavigationGroup addNavigationItem(CustomNavigationItem item) {
        mItems.add(item);
        return this;
    }

    public List<CustomNavigationItem> getItems() {
        return mItems;
    }

    public CustomNavigationGroup setItems(List<CustomNavigationItem> items) {
        mItems = items;
        return this;
    }

    public String getText() {
        return mText;
    }

    public CustomNavigationGroup setText(String text) {
        mText = text;
        return this;
    }

    public String getId() {
        return mId;
    }

    public CustomNavigationGroup setId(String id) {
        mId = id;
        return this;
    }
}
