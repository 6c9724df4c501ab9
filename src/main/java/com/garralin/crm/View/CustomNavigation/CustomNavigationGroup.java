/*
 * Holds one titled section of navigation entries: an id defaulting to "0", a title defaulting to
 * empty, and an ordered list of CustomNavigationItem. Its setters return this, so a group can be
 * built in one chained expression. CustomNavigationView.addNavigationGroup reads the title, hiding
 * the header when it is empty, and adds the items in list order.
 */
package com.garralin.crm.View.CustomNavigation;

import android.content.Context;

import java.util.LinkedList;
import java.util.List;

public class CustomNavigationGroup {

    Context mContext;
    private List<CustomNavigationItem> mItems;
    private String mText;
    private String mId;

    public CustomNavigationGroup(Context context) {
        mContext = context;
        mId = "0";
        mText = "";
        mItems = new LinkedList<>();
    }

    public CustomNavigationGroup addNavigationItem(CustomNavigationItem item) {
        mItems.add(item);
        return this;
    }

    public List<CustomNavigationItem> getItems() {
        return mItems;
    }

    /**
     * Keeps the given list itself, so later changes to that list show through getItems.
     */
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
