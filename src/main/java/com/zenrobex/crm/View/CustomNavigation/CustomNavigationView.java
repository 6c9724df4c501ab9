/*
 * Builds a vertical menu from groups and items, inflating a header view for each group and a row
 * for each item, and keeps the rows in the order they were added. Selecting a row by click or by
 * id first restores every row's default icon color, text color and ripple background, then paints
 * the chosen row with the selected colors. A click applies that styling only when
 * autoSelectedStyle is true, while selection by id always applies it. Both paths report the item
 * id to the listener, and the id path does so only when asked.
 */
package com.zenrobex.crm.View.CustomNavigation;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.LinkedList;
import java.util.List;

public class CustomNavigationView extends LinearLayout {
    Context mContext;

    /**
     * Row holders in the order they were added; lookup by id scans them and returns the first
     * match, so duplicate ids resolve to the earliest row.
     */
    List<NavigateItemViewHolder> mItemsView;

    CustomNavigationItemListener mListener;

    int selectedItemColor, selectedItemTextColor;
    boolean autoSelectedStyle;

    public CustomNavigationView(Context context) {
        this(context, null);
    }

    public CustomNavigationView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CustomNavigationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        init(context);
    }

    public void init(Context context) {
        mContext = context;
        mItemsView = new LinkedList<>();
        // Background of the selected row and color of its text and icon; nothing in this class
        // changes them after init.
        selectedItemColor = Color.parseColor("#e5e5e5");
        selectedItemTextColor = Utility.getColor(mContext, R.color.colorPrimary);
        autoSelectedStyle = true;

        setOrientation(VERTICAL);
    }

    public CustomNavigationView addNavigationItem(CustomNavigationItem navItem) {
        NavigateItemViewHolder item = new NavigateItemViewHolder(navItem);
        mItemsView.add(item);
        addView(item.itemLayout);
        return this;
    }

    public CustomNavigationView addNavigationGroup(CustomNavigationGroup navGroup) {
        List<CustomNavigationGroup> navGroups = new LinkedList<>();
        navGroups.add(navGroup);
        return addNavigationGroup(navGroups);
    }

    public CustomNavigationView addNavigationGroup(List<CustomNavigationGroup> navGroups) {

        for (CustomNavigationGroup itemGroup : navGroups) {
            // Each group gets its own header view, added before its items, so rows appear under
            // their group in list order.
            View groupView = View.inflate(mContext, R.layout.view_nav_group, null);
            TextView txtTitle = (TextView) groupView.findViewById(R.id.txtTitle);
            FontFace.instance.setFont(txtTitle, itemGroup.getText());
            // A group left with the default empty text shows no title, though its header view is
            // still added.
            if (itemGroup.getText().isEmpty()) {
                txtTitle.setVisibility(View.GONE);
            }
            addView(groupView);

            for (CustomNavigationItem item : itemGroup.getItems()) {
                addNavigationItem(item);
            }
        }
        return this;
    }

    /**
     * Converts the number with String.valueOf, so it matches items whose id was set through
     * setId(int).
     */
    public void selectNavigationItem(int itemId, boolean callTheListener) {
        selectNavigationItem(String.valueOf(itemId), callTheListener);
    }

    public void selectNavigationItem(String itemId, boolean callTheListener) {
        NavigateItemViewHolder itemToSelected = findNavigateItemViewHolderById(itemId);
        // An unknown id changes no styling and does not call the listener.
        if (itemToSelected == null) return;
        setDefaultItemStyle();
        selectNavigationItem(itemToSelected);
        // Passes the stored id of the matched row, which equals itemId because the lookup compared
        // on it.
        if (callTheListener && mListener != null)
            mListener.click(itemToSelected.navItem.getId());
    }

    private NavigateItemViewHolder findNavigateItemViewHolderById(String itemId) {
        for (NavigateItemViewHolder vh : mItemsView)
            if (vh.navItem.getId().equals(itemId))
                return vh;
        return null;
    }

    private void selectNavigationItem(NavigateItemViewHolder item) {
        // Builds a new IconicsDrawable for the same icon, tinted with the selected text color,
        // instead of recoloring the current one.
        item.imgIcon.setImageDrawable(new IconicsDrawable(mContext, item.navItem.getIcon())
                .apply(icon -> {
                    icon.setColorList(ColorStateList.valueOf(selectedItemTextColor));
                    return null;
                }));
        item.txtTitle.setTextColor(selectedItemTextColor);
        item.itemLayout.setBackgroundColor(selectedItemColor);
    }

    /**
     * Resets every row, not only the one selected before, so only the newly chosen row keeps the
     * selected look.
     */
    private void setDefaultItemStyle() {
        for (NavigateItemViewHolder vh : mItemsView) {
            vh.imgIcon.setImageDrawable(new IconicsDrawable(mContext, vh.navItem.getIcon())
                    .apply(icon -> {
                        icon.setColorList(ColorStateList.valueOf(vh.navItem.getIconColor()));
                        return null;
                    }));
            vh.txtTitle.setTextColor(vh.navItem.getTextColor());

            // Resolves the theme's selectableItemBackground to the standard touch-feedback
            // drawable, which replaces the flat color a selected row was given.
            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            vh.itemLayout.setBackgroundResource(outValue.resourceId);
        }
    }

    /**
     * When false, clicks only notify the listener and leave the styling as it is;
     * selectNavigationItem restyles regardless.
     */
    public CustomNavigationView setAutoSelectedStyle(boolean val) {
        autoSelectedStyle = val;
        return this;
    }

    public void setOnItemClickListener(CustomNavigationItemListener listener) {
        mListener = listener;
    }

    private class NavigateItemViewHolder {
        public View itemLayout;
        public CustomNavigationItem navItem;
        public TextView txtTitle, txtCount;
        public ImageView imgIcon;

        public NavigateItemViewHolder(CustomNavigationItem navItem) {
            this.navItem = navItem;

            // Inflated with no parent; addNavigationItem attaches itemLayout to this view
            // afterwards.
            itemLayout = inflate(CustomNavigationView.this.mContext, R.layout.view_nav_item, null);

            txtTitle = (TextView) itemLayout.findViewById(R.id.txtTitle);
            txtCount = (TextView) itemLayout.findViewById(R.id.txtCount);
            imgIcon = (ImageView) itemLayout.findViewById(R.id.imgIcon);

            FontFace.instance.setFont(txtTitle, this.navItem.getText());
            txtTitle.setTextColor(this.navItem.getTextColor());

            // A zero count leaves txtCount as inflated, so any nonzero count, including a negative
            // one, is written.
            if (this.navItem.getCount() != 0)
                FontFace.instance.setFont(txtCount, String.valueOf(this.navItem.getCount()));

            imgIcon.setImageDrawable(new IconicsDrawable(mContext, this.navItem.getIcon())
                    .apply(icon -> {
                        icon.setColorList(ColorStateList.valueOf(this.navItem.getIconColor()));
                        return null;
                    }));

            itemLayout.setOnClickListener(view -> {
                // Restyling runs before the listener call, so the listener sees the new selection
                // already applied.
                if (autoSelectedStyle) {
                    setDefaultItemStyle();
                    selectNavigationItem(this);
                }

                if (mListener != null)
                    mListener.click(this.navItem.getId());
            });
        }
    }
}
