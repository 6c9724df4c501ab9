/*
 * Describes a single navigation row: its icon, text, optional count and id, plus the colors it
 * uses when not selected. Every setter returns this for chaining, and the constructor seeds the
 * icon and text colors from the class-wide defaults. CustomNavigationView reads these values when
 * building the row and again whenever it resets the row to its unselected look.
 */
package com.garralin.crm.View.CustomNavigation;

import android.content.Context;
import android.graphics.Color;

import com.mikepenz.iconics.typeface.IIcon;

public class CustomNavigationItem {

    private static int TEXT_COLOR = Color.BLACK;
    private static int ICON_COLOR = Color.parseColor("#888888");
    Context mContext;
    private IIcon mIcon;
    private int mIconColor;
    private String mId;
    /**
     * Left at 0, no count text is set on the row.
     */
    private int mCount;
    private String mText;
    private int mTextColor;

    public CustomNavigationItem(Context context) {
        mContext = context;
        mIconColor = ICON_COLOR;
        mTextColor = TEXT_COLOR;
    }

    public int getIconColor() {
        return mIconColor;
    }

    public CustomNavigationItem setIconColor(int iconColor) {
        mIconColor = iconColor;
        return this;
    }

    public int getTextColor() {
        return mTextColor;
    }

    public CustomNavigationItem setTextColor(int textColor) {
        mTextColor = textColor;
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
     * Stores the decimal form, so setId(7) and setId("7") identify the same row, and
     * selectNavigationItem(int) converts the same way.
     */
    public CustomNavigationItem setId(int id) {
        mId = String.valueOf(id);
        return this;
    }
}
