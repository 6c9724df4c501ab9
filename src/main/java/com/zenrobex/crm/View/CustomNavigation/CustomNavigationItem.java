/*
 * Describes one navigation row: its id, label, icon, optional count, and the colors used while the
 * row is not selected. Every setter returns this for chaining.
 */
package com.zenrobex.crm.View.CustomNavigation;

import android.content.Context;
import android.graphics.Color;

import com.mikepenz.iconics.typeface.IIcon;

public class CustomNavigationItem {
    Context mContext;

    private String mId, mText;
    private IIcon mIcon;
    /**
     * Stays zero unless set, and the view leaves the count text untouched for zero.
     */
    private int mCount;
    private int mIconColor, mTextColor;

    /**
     * Static defaults shared by all items; the constructor copies them into per-item fields, so
     * setIconColor or setTextColor changes only that item.
     */
    private static int TEXT_COLOR = Color.BLACK;
    private static int ICON_COLOR = Color.parseColor("#888888");

    public CustomNavigationItem(Context context) {
        mContext = context;
        mIconColor = ICON_COLOR;
        mTextColor = TEXT_COLOR;
    }

    public int getIconColor() {
        return mIconColor;
    }

    public CustomNavigationItem setIconColor(int color) {
        mIconColor = color;
        return this;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public CustomNavigationItem setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public int getCount() {
        return mCount;
    }

    public CustomNavigationItem setCount(int count) {
        mCount = count;
        return this;
    }

    public IIcon getIcon() {
        return mIcon;
    }

    public CustomNavigationItem setIcon(IIcon icon) {
        mIcon = icon;
        return this;
    }

    public String getText() {
        return mText;
    }

    public CustomNavigationItem setText(String text) {
        mText = text;
        return this;
    }

    public String getId() {
        return mId;
    }

    public CustomNavigationItem setId(String id) {
        mId = id;
        return this;
    }

    /**
     * Stores numeric ids as text, so setId(3) and setId("3") give the same id, which
     * selectNavigationItem(int) can then match.
     */
    public CustomNavigationItem setId(int id) {
        mId = String.valueOf(id);
        return this;
    }
}
