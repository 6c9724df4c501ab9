/*
 * Shows a set of rounded labels (chips) that wrap into rows inside a custom ViewGroup. Fluent
 * setters store styling in fields, and each addChips call reads those fields once to inflate and
 * style one chip, so later setter calls do not restyle chips already shown. The item is appended
 * to mItems while its view is inserted at child index 0, so the newest chip is laid out first.
 * Adds and close-button removals notify Listener and then OnChangeListener with the live list.
 * onMeasure and onLayout place the children left to right and wrap when a row is full.
 */
package com.zenrobex.crm.View.ChipsView;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.LinkedList;
import java.util.List;

public class ChipsView extends ViewGroup {
    private int mDefaultPicture;
    private int mChipsColor;
    private int mChipsTextColor;
    /**
     * Gaps in pixels between chips in a row (horizontal) and between rows (vertical); the setters
     * take dp and convert.
     */
    private int mHorizontalPadding;
    private int mVerticalPadding;
    private boolean mShowPicture;
    private boolean mShowCloseButton;
    private OnItemClickListener mOnItemClickListener;
    private OnChangeListener mOnChangeListener;
    /**
     * Told about each single add or remove, before OnChangeListener receives the whole list.
     */
    private Listener mListener;
    /**
     * Live list in add order, which is the reverse of the child view order; getSelectedItems hands
     * out this same object.
     */
    private List<ChipsViewItem> mItems;
    private Context mContext;

    public ChipsView setOnItemClickListener(OnItemClickListener listener)
    {
        mOnItemClickListener=listener;
        return this;
    }

    public ChipsView setOnChangeListener(OnChangeListener listener)
    {
        mOnChangeListener=listener;
        return this;
    }

    public ChipsView setListener(Listener listener)
    {
        mListener=listener;
        return this;
    }

    public ChipsView(Context context) {
        this(context, null);
    }

    public ChipsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * All constructors end here, so init sets the defaults before any setter or addChips can run.
     */
    public ChipsView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Resets the list and the styling defaults but leaves existing child views in place.
     */
    public void init(Context context)
    {
        mContext=context;
        mItems=new LinkedList<>();
        mChipsColor=Utility.getColor(mContext,R.color.colorPrimary);
        mChipsTextColor=Color.WHITE;
        mHorizontalPadding=(int)Utility.convertDpToPixel(3,mContext);
        mVerticalPadding=(int)Utility.convertDpToPixel(3,mContext);
        mDefaultPicture=R.drawable.nouser;
        mShowPicture=true;
        mShowCloseButton=true;
    }

    public ChipsView setShowPicture(boolean show)
    {
        mShowPicture=show;
        return this;
    }

    public ChipsView setShowCloseButton(boolean show)
    {
        mShowCloseButton=show;
        return this;
    }

    /**
     * Takes a color resource id and resolves it now; setChipsColor takes an already resolved color
     * int.
     */
    public ChipsView setChipsColorRes(int color)
    {
        mChipsColor=Utility.getColor(mContext,color);
        return this;
    }

    public ChipsView setChipsColor(int color)
    {
        mChipsColor=color;
        return this;
    }

    public ChipsView setChipsTextColor(int color)
    {
        mChipsTextColor=color;
        return this;
    }

    /**
     * size is in dp; at density 3, setHorizontalPadding(4) stores 12 px. No relayout is requested,
     * so the new gap shows at the next measure pass.
     */
    public ChipsView setHorizontalPadding(int size)
    {
        mHorizontalPadding=(int)Utility.convertDpToPixel(size,mContext);
        return this;
    }

    public ChipsView setVerticalPadding(int size)
    {
        mVerticalPadding=(int)Utility.convertDpToPixel(size,mContext);
        return this;
    }

    public ChipsView setDefaultPicture(int picture)
    {
        mDefaultPicture=picture;
        return this;
    }

    /**
     * Replaces mItems with a new list instead of emptying it, so a list obtained earlier from
     * getSelectedItems keeps the old items. No listener is notified.
     */
    public ChipsView clear()
    {
        removeAllViews();
        mItems=new LinkedList<>();
        return this;
    }

    public List<ChipsViewItem> getSelectedItems()
    {
        return mItems;
    }

    /**
     * Styles the chip with the given colors rather than the stored defaults. The picture,
     * close-button and item-click settings are read now, so a click listener set after this call
     * does not make this chip clickable.
     */
    public ChipsView addChips(final ChipsViewItem chips, int color, int textColor)
    {
        View view=inflate(getContext(),R.layout.view_chips_item,null);
        mItems.add(chips);

        LinearLayout layout=view.findViewById(R.id.layout);
        ImageView imgProfile=view.findViewById(R.id.imgProfile);
        TextView txtUsername=view.findViewById(R.id.txtUsername);
        final ImageView btnDelete=view.findViewById(R.id.btnDelete);

        GradientDrawable shape = new GradientDrawable();
        // The radius is in pixels, not dp.
        shape.setCornerRadius(60);
        shape.setColor(color);
        view.setBackground(shape);

        FontFace.instance.setFont(txtUsername,chips.Text);
        txtUsername.setTextColor(textColor);

        if(mShowPicture) {
            imgProfile.setVisibility(View.VISIBLE);
            User.setUserPicture(mContext,imgProfile,chips.Picture);
        }
        else {
            imgProfile.setVisibility(View.GONE);

            // Without a picture the label gets 16dp on its leading side, and the direction string
            // decides which side that is.
            int padding16dp=(int)Utility.convertDpToPixel(16,mContext);
            if(mContext.getString(R.string.direction).equals("rtl"))
                txtUsername.setPadding(0,0,padding16dp,0);
            else
                txtUsername.setPadding(padding16dp,0,0,0);
        }

        if(mShowCloseButton) {
            btnDelete.setVisibility(View.VISIBLE);

            IconicsDrawable closeIcon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(textColor));
                iconicsDrawable.setPaddingPx((int)Utility.convertDpToPixel(8,mContext));
                return null;
            });
            btnDelete.setImageDrawable(closeIcon);

            // Removes by identity, since ChipsViewItem does not override equals, then drops this
            // chip's view and notifies Listener before OnChangeListener.
            btnDelete.setOnClickListener(view1 -> {
                mItems.remove(chips);
                removeView(view);
                if (mListener != null)
                    mListener.remove(chips);
                if (mOnChangeListener != null)
                    mOnChangeListener.change(mItems);
            });
        }
        else {
            btnDelete.setVisibility(View.GONE);
            // Both sides get 16dp here, which replaces the one-sided padding set above when the
            // picture is also hidden.
            int padding16dp=(int)Utility.convertDpToPixel(16,mContext);
            txtUsername.setPadding(padding16dp,0,padding16dp,0);
        }

        if(mOnItemClickListener!=null) {
            layout.setClickable(true);
            // The listener field is read at click time, not captured when the chip is added.
            layout.setOnClickListener(v -> mOnItemClickListener.click(chips));
        }

        // Index 0 puts the newest chip first in layout order, while mItems keeps it last.
        addView(view,0);

        // Listeners run after the view is attached, so a callback already sees the chip in place.
        if(mListener!=null)mListener.add(chips);
        if (mOnChangeListener != null)
            mOnChangeListener.change(mItems);
        return this;
    }

    public ChipsView addChips(ChipsViewItem chips)
    {
        addChips(chips,mChipsColor,mChipsTextColor);
        return this;
    }

    /**
     * Adds in list order, and because each view goes to index 0, the last item of chips appears
     * first. Listeners are called once per item.
     */
    public ChipsView addChips(List<ChipsViewItem> chips)
    {
        for (ChipsViewItem item : chips) {
            addChips(item,mChipsColor,mChipsTextColor);
        }
        return this;
    }

    /**
     * x and y are the next chip's left and top offsets. childHeight is the tallest chip in the
     * current row. onLayout repeats the same wrap arithmetic, and the two must stay in step or
     * chips are placed outside the measured height.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = 0;
        int height = 0;

        int x = getPaddingLeft();
        int y = getPaddingTop();

        // With an EXACTLY spec maxwidth is the given width; with AT_MOST it is the smaller of 100
        // and the limit; with UNSPECIFIED it is 100. Rows wrap at this width.
        int maxwidth = 100;
        maxwidth = resolveSize(maxwidth, widthMeasureSpec);
        int childHeight = 0;

        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                // Children get the parent's specs with no padding subtracted, so a match_parent
                // chip can be as wide as the whole view.
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                        getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));

                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                // Example with zero padding, maxwidth 300, a 9px gap and 120px chips: the first
                // two start at x 0 and 129. The third would end at 378, so it starts a new row at
                // x 0 and y moves down by the row height plus the vertical gap. A chip wider than
                // the row wraps even in first place, which pushes it down by the vertical gap.
                if (x + childw + getPaddingRight() > maxwidth) {
                    x = getPaddingLeft();
                    y += mVerticalPadding + childHeight;
                    childHeight = childh;
                }
                childHeight = Math.max(childh, childHeight);
                x += childw + mHorizontalPadding;
            }
        }
        width = maxwidth;
        // Height covers the rows above plus the tallest chip of the last row; with no visible
        // chips it is just the vertical padding.
        height = y + childHeight + getPaddingBottom();

        width = resolveSize(width, widthMeasureSpec);
        height = resolveSize(height, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int x = getPaddingLeft();
        int y = getPaddingTop();

        // Uses the laid-out width rather than the measured maxwidth; the two match when the parent
        // honors the measured width.
        int maxwidth = right - left;
        int childHeight = 0;

        // Uses the sizes from the last onMeasure. When mirrored with zero padding in width 300, a
        // 100px chip at x 0 spans x 200..300.
        for (int index = 0; index < getChildCount(); index++) {
            final View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                int childw = child.getMeasuredWidth();
                int childh = child.getMeasuredHeight();
                if (x + childw + getPaddingRight() > maxwidth) {
                    x = getPaddingLeft();
                    y += mVerticalPadding + childHeight;
                    childHeight = childh;
                }
                childHeight = Math.max(childh, childHeight);

                // mirror the row for right-to-left layout
                if(UserCurrent.getInstance().language.equals("fa"))
                    child.layout(maxwidth - (x+childw), y, maxwidth - x, y + childh);
                else
                    child.layout(x, y, x+childw, y + childh);
                x += childw + mHorizontalPadding;
            }
        }
    }

    public interface OnItemClickListener
    {
        void click(ChipsViewItem item);
    }

    /**
     * Receives the live mItems list after every add and every close-button removal, but not after
     * clear.
     */
    public interface OnChangeListener
    {
        void change(List<ChipsViewItem> items);
    }

    /**
     * Called once per chip, on add and on close-button removal.
     */
    public interface Listener
    {
        void add(ChipsViewItem item);
        void remove(ChipsViewItem item);
    }
}
