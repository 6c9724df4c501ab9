/*
 * Builds a vertical navigation menu from CustomNavigationItem rows, optionally placed under group
 * headers, and tracks which row is highlighted. Rows are appended in call order and kept in
 * mItemsView, which is searched by id for programmatic selection. Highlighting first resets every
 * row to its own colors and the theme's selectable background, then paints the chosen row with the
 * primary color on a light background. A click restyles only when autoSelectedStyle is on, and
 * either way it reports the row's id to the listener if one is set.
 */
package com.garralin.crm.View.CustomNavigation;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class CustomNavigationView extends LinearLayout {

    List<NavigateItemViewHolder> mItemsView;
    Context mContext;
    /**
     * Background and icon/text color used for the highlighted row.
     */
    int selectedItemColor;
    int selectedItemTextColor;
    /**
     * When false, clicks only notify the listener and leave row styling as it is.
     */
    boolean autoSelectedStyle;
    CustomNavigationItemListener mListener;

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

    /**
     * Runs from the three-argument constructor, which the other two delegate to, so every instance
     * starts vertical with an empty row list.
     */
    public void init(Context context) {
        mContext = context;
        mItemsView = new LinkedList<>();

        selectedItemColor = Color.parseColor("#e5e5e5");
        selectedItemTextColor = Utility.getColor(mContext, R.color.colorPrimary);
        autoSelectedStyle = true;

        this.setOrientation(VERTICAL);
    }

    /**
     * The row view is added after everything already in the layout, so call order is display
     * order.
     */
    public CustomNavigationView addNavigationItem(CustomNavigationItem navigationItem) {
        NavigateItemViewHolder item = new NavigateItemViewHolder(navigationItem);
        mItemsView.add(item);
        this.addView(item.itemLayout);
        return this;
    }

    public CustomNavigationView addNavigationGroup(CustomNavigationGroup group) {
        List<CustomNavigationGroup> list = new LinkedList<>();
        list.add(group);
        return addNavigationGroup(list);
    }

    public CustomNavigationView addNavigationGroup(List<CustomNavigationGroup> groups) {
        for (CustomNavigationGroup group : groups) {
            // The header is inflated without a parent and then added. A blank title hides the
            // header view, leaving only its items.
            View groupView = inflate(mContext, R.layout.view_nav_group, null);
            TextView txtGroupTitle = (TextView) groupView.findViewById(R.id.txtTitle);
            FontFace.instance.setFont(txtGroupTitle, group.getText());
            if(group.getText().equals(""))
                txtGroupTitle.setVisibility(View.GONE);
            this.addView(groupView);

            List<CustomNavigationItem> items = group.getItems();
            for (CustomNavigationItem item : items)
                addNavigationItem(item);
        }
        return this;
    }

    public void selectNavigationItem(int id, boolean notify) {
        selectNavigationItem(String.valueOf(id), notify);
    }

    /**
     * An unknown id returns before any styling or callback. This path restyles whatever
     * autoSelectedStyle is set to, and calls the listener only when notifyListener is true.
     */
    public void selectNavigationItem(String id, boolean notifyListener) {

        NavigateItemViewHolder selectedNavItem = findNavigateItemViewHolderById(id);

        if(selectedNavItem == null)
            return;

        setDefaultItemStyle();
        selectNavigationItem(selectedNavItem);

        if(notifyListener)
            if(mListener != null)
                mListener.click(selectedNavItem.navItem.getId());
    }

    /**
     * Linear search over rows in insertion order, so with duplicate ids the first added row wins.
     */
    private NavigateItemViewHolder findNavigateItemViewHolderById(String id) {
        for (NavigateItemViewHolder nivh : mItemsView) {
            if (nivh.navItem.getId().equals(id))
                return nivh;
        }
        return null;
    }

    private void selectNavigationItem(NavigateItemViewHolder navItemHolder) {
        navItemHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, navItemHolder.navItem.getIcon()).color(selectedItemTextColor));
        navItemHolder.txtTitle.setTextColor(selectedItemTextColor);
        navItemHolder.itemLayout.setBackgroundColor(selectedItemColor);
    }

    /**
     * Rebuilds each row's icon in that row's own icon color, and resolves selectableItemBackground
     * from the theme so unselected rows get their touch feedback back.
     */
    private void setDefaultItemStyle() {
        for (NavigateItemViewHolder navItemHolder : mItemsView) {
            navItemHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, navItemHolder.navItem.getIcon()).color(navItemHolder.navItem.getIconColor()));
            navItemHolder.txtTitle.setTextColor(navItemHolder.navItem.getTextColor());
            TypedValue outValue = new TypedValue();
            mContext.getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            navItemHolder.itemLayout.setBackgroundResource(outValue.resourceId);
        }
    }

    public CustomNavigationView setAutoSelectedStyle(boolean autoSelectedStyle) {
        this.autoSelectedStyle = autoSelectedStyle;

        return this;
    }

    public void setOnItemClickListener(CustomNavigationItemListener listener) {
        mListener = listener;
    }

    private class NavigateItemViewHolder {
        public TextView txtTitle;
        public TextView txtCount;
        public ImageView imgIcon;
        public View itemLayout;
        public CustomNavigationItem navItem;

        public NavigateItemViewHolder(CustomNavigationItem item) {
            navItem = item;

            itemLayout = View.inflate(mContext, R.layout.view_nav_item, null);
            txtTitle = (TextView) itemLayout.findViewById(R.id.txtTitle);
            txtCount = (TextView) itemLayout.findViewById(R.id.txtCount);
            imgIcon = (ImageView) itemLayout.findViewById(R.id.imgIcon);

            FontFace.instance.setFont(txtTitle, navItem.getText());
            txtTitle.setTextColor(navItem.getTextColor());
            // A count of 0 leaves txtCount as inflated.
            if (navItem.getCount() != 0)
                FontFace.instance.setFont(txtCount, String.valueOf(navItem.getCount()));

            imgIcon.setImageDrawable(new IconicsDrawable(mContext, navItem.getIcon()).color(navItem.getIconColor()));

            // Captured so the click listener can pass this holder to selectNavigationItem.
            final NavigateItemViewHolder vh = this;
            itemLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(autoSelectedStyle) {
                        setDefaultItemStyle();
                        selectNavigationItem(vh);
                    }

                    if(mListener != null)
                        mListener.click(navItem.getId());
                }
            });
        }
    }
}
