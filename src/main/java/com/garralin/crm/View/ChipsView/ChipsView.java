/*
 * A ViewGroup that shows a set of chips, each a rounded label with an optional picture and close
 * button, flowing left to right and wrapping onto new rows. addChips inflates a chip view, records
 * its item in mItems and inserts the view as the first child, then notifies the add and change
 * listeners; the close button reverses both steps. onMeasure and onLayout walk the children with
 * the same wrapping rule so measured height and final positions agree. Style fields set through
 * the fluent setters are read only when a chip is added, so they must be set before the chips they
 * should affect.
 */
package com.garralin.crm.View.ChipsView;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.LinkedList;
import java.util.List;

public class ChipsView extends ViewGroup {

    private Context mContext;
    /**
     * Selected items in the order they were added; child views are in the reverse order because
     * each chip view is inserted at index 0.
     */
    private List<ChipsViewItem> mItems;
    private int mChipsColor;
    private int mChipsTextColor;
    private boolean mShowPicture;
    private boolean mShowCloseButton;
    private int mDefaultPicture;
    private int mHorizontalPadding;
    private int mVerticalPadding;
    private Listener mListener;
    private OnChangeListener mOnChangeListener;
    private OnItemClickListener mOnItemClickListener;

    public ChipsView setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
        return this;
    }
    public ChipsView setOnChangeListener(OnChangeListener onChangeListener) {
        this.mOnChangeListener = onChangeListener;
        return this;
    }
    public ChipsView setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ChipsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Defaults: primary colour with white text, 3 dp gaps, picture and close button shown.
     */
    public void init(Context context) {
        mContext = context;

        mItems = new LinkedList<>();

        mChipsColor = Utility.getColor(mContext, R.color.colorPrimary);
        mChipsTextColor = Color.WHITE;

        mHorizontalPadding = (int) Utility.convertDpToPixel(3, mContext);
        mVerticalPadding = (int) Utility.convertDpToPixel(3, mContext);

        mDefaultPicture = R.drawable.nouser;

        mShowPicture = true;
        mShowCloseButton = true;
    }

    public ChipsView setShowPicture(boolean showPicture) {
        this.mShowPicture = showPicture;
        return this;
    }

    public ChipsView setShowCloseButton(boolean showCloseButton) {
        this.mShowCloseButton = showCloseButton;
        return this;
    }

    public ChipsView setChipsColorRes(int color) {
        this.mChipsColor = Utility.getColor(mContext, color);
        return this;
    }

    public ChipsView setChipsColor(int color) {
        this.mChipsColor = color;
        return this;
    }

    public ChipsView setChipsTextColor(int textColor) {
        this.mChipsTextColor = textColor;
        return this;
    }

    public ChipsView setHorizontalPadding(int px) {
        // The argument goes through Utility.convertDpToPixel just like the 3 dp default in init.
        this.mHorizontalPadding = (int) Utility.convertDpToPixel(px, mContext);
        return this;
    }

    public ChipsView setVerticalPadding(int px) {
        this.mVerticalPadding = (int) Utility.convertDpToPixel(px, mContext);
        return this;
    }

    public ChipsView setDefaultPicture(int defaultPicture) {
        this.mDefaultPicture = defaultPicture;
        return this;
    }

    /**
     * Listeners are not notified here, unlike a close-button removal.
     */
    public ChipsView clear() {
        removeAllViews();
        mItems = new LinkedList<>();
        return this;
    }

    public List<ChipsViewItem> getSelectedItems() {
        // Returns the list object itself, not a copy; changing it does not add or remove any chip
        // views.
        return mItems;
    }

    public ChipsView addChips(final ChipsViewItem chips, int chipsColor, int chipsTextColor) {
        // Inflated without a parent, so addView later gives it ViewGroup's default wrap-content
        // layout params.
        final View v = inflate(getContext(), R.layout.view_chips_item, null);

        mItems.add(chips);

        LinearLayout layout = (LinearLayout) v.findViewById(R.id.layout);
        CircularImageView imgProfile = (CircularImageView) v.findViewById(R.id.imgProfile);
        TextView txtUsername = (TextView) v.findViewById(R.id.txtUsername);
        ImageView btnDelete = (ImageView) v.findViewById(R.id.btnDelete);

        GradientDrawable background = new GradientDrawable();
        // A 60 px radius rounds the ends into a pill for chips up to 120 px tall.
        background.setCornerRadius(60f);
        background.setColor(chipsColor);
        v.setBackground(background);

        FontFace.instance.setFont(txtUsername,chips.Text);
        txtUsername.setTextColor(chipsTextColor);

        if (mShowPicture) {
            imgProfile.setVisibility(VISIBLE);
            User.setUserPicture(mContext, imgProfile, chips.Picture);
        } else {
            imgProfile.setVisibility(GONE);
            int margin16dp = (int) Utility.convertDpToPixel(16, mContext);
            // Without a picture the label gets 16 dp on its leading side, on the right when the
            // direction string is "rtl".
            if(mContext.getString(R.string.direction).equals("rtl"))
                txtUsername.setPadding(0, 0, margin16dp, 0);
            else
                txtUsername.setPadding(margin16dp, 0, 0, 0);
        }

        if (mShowCloseButton) {
            btnDelete.setVisibility(VISIBLE);
            btnDelete.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(chipsTextColor).paddingDp(9));
            btnDelete.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The item leaves the list before the change listener runs, so the listener
                    // receives the list without it.
                    mItems.remove(chips);
                    removeView(v);
                    if (mListener != null) mListener.remove(chips);
                    if (mOnChangeListener != null) mOnChangeListener.change(mItems);
                }
            });
        } else {
            btnDelete.setVisibility(GONE);
            int margin16dp = (int) Utility.convertDpToPixel(16, mContext);
            // Without a close button the label gets 16 dp on both sides.
            txtUsername.setPadding(margin16dp, 0, margin16dp, 0);
        }

        // The click handler is attached only if the item listener was set before this chip was
        // added.
        if (mOnItemClickListener != null) {
            layout.setClickable(true);
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.click(chips);
                }
            });
        }

        // Index 0 places the newest chip first, so it is laid out at the start of the first row.
        addView(v, 0);
        if (mListener != null) mListener.add(chips);
        if (mOnChangeListener != null) mOnChangeListener.change(mItems);
        return this;
    }

    public ChipsView addChips(ChipsViewItem chips) {
        addChips(chips, mChipsColor, mChipsTextColor);
        return this;
    }

    public ChipsView addChips(List<ChipsViewItem> chips) {
        // Each item notifies the listeners separately, once per chip.
        for (ChipsViewItem item : chips) addChips(item, mChipsColor, mChipsTextColor);
        return this;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int measuredHeight = 0;
        int measuredHeightSum = 0;
        // 100 px is the width requested when the parent's spec leaves the choice to this view.
        int measuredWidth = 100;

        int widthSize = resolveSize(measuredWidth, widthMeasureSpec);

        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != View.GONE) {
                // Children are measured with their own layout params and no extra padding, so each
                // chip takes its wrap-content size.
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width), getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // wrap to the next row when the child does not fit
                if (childWidth + paddingLeft + getPaddingRight() > widthSize) {
                    // Example: width 300, no padding, 3 px gap, chips 120 wide: chips go at x 0
                    // and 123, the third would end at 366, so it starts a new row at x 0.
                    paddingLeft = getPaddingLeft();
                    // The next row starts below the tallest chip of the row just ended plus the
                    // vertical gap.
                    paddingTop += mVerticalPadding + measuredHeight;
                    // paddingTop is the top of the current row, and measuredHeight tracks the
                    // tallest chip in it.
                    measuredHeight = childHeight;
                }
                measuredHeight = Math.max(childHeight, measuredHeight);
                paddingLeft += childWidth + mHorizontalPadding;
            }
        }

        // Total height is the top of the last row plus its tallest chip plus bottom padding;
        // measuredHeightSum starts at 0, so this is a plain assignment.
        measuredHeightSum += paddingTop + measuredHeight + getPaddingBottom();

        widthSize = resolveSize(widthSize, widthMeasureSpec);
        int heightSize = resolveSize(measuredHeightSum, heightMeasureSpec);

        setMeasuredDimension(widthSize, heightSize);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int paddingLeft = getPaddingLeft();
        int paddingTop = getPaddingTop();

        int measuredHeight = 0;
        // Uses the width actually given, so wrapping matches onMeasure only when that equals the
        // measured width.
        int widthSize = r - l;

        for (int i = 0; i < getChildCount(); i++) {
            View childView = getChildAt(i);
            if (childView.getVisibility() != View.GONE) {
                int childWidth = childView.getMeasuredWidth();
                int childHeight = childView.getMeasuredHeight();
                // Same wrapping rule as onMeasure, so each chip lands where its row was measured.
                if (childWidth + paddingLeft + getPaddingRight() > widthSize) {
                    paddingLeft = getPaddingLeft();
                    paddingTop += mVerticalPadding + measuredHeight;
                    measuredHeight = childHeight;
                }
                measuredHeight = Math.max(childHeight, measuredHeight);
                // mirror horizontal positions for right-to-left languages
                if (UserCurrent.getInstance().language.equals("fa"))
                    childView.layout(widthSize - (paddingLeft+childWidth), paddingTop, (widthSize-paddingLeft), paddingTop + childHeight);
                else
                    childView.layout(paddingLeft, paddingTop, paddingLeft + childWidth, paddingTop + childHeight);

                // Advances the cursor past this chip and the horizontal gap, in the unmirrored
                // coordinates used for wrapping.
                paddingLeft += childWidth + mHorizontalPadding;
            }
        }
    }

    public interface OnItemClickListener {
        void click(ChipsViewItem chips);
    }

    public interface OnChangeListener {
        void change(List<ChipsViewItem> list);
    }

    /**
     * Receives each single add and each close-button removal, along with OnChangeListener's
     * full-list callback.
     */
    public interface Listener {
        void add(ChipsViewItem item);

        void remove(ChipsViewItem item);
    }
}
