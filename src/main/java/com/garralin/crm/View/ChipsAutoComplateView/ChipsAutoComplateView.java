/*
 * A flow-layout ViewGroup that collects recipients as removable chips, placed in front of a single
 * AutoCompleteTextView that init creates as its trailing child. Typed text becomes a chip when it
 * ends in a comma or newline, contains a newline, or when the field loses focus, provided it
 * passes the email or SMS-number check picked by setTypeContent; choosing a drop-down suggestion
 * adds it directly. Each add and each close-button removal updates mItems first and then calls
 * Listener and OnChangeListener. onMeasure and onLayout wrap children into rows with the same
 * arithmetic, and onLayout mirrors positions horizontally when the current user's language is
 * "fa".
 */
package com.garralin.crm.View.ChipsAutoComplateView;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class ChipsAutoComplateView extends ViewGroup {
    /**
     * Per-chip callbacks: add runs after a chip view and list entry are created, remove after its
     * close button takes it out; clear() calls neither.
     */
    public interface Listener {
        void add(ChipsAutoComplateItem contact);
        void remove(ChipsAutoComplateItem contact);
    }
    /**
     * Receives the live mItems list itself, not a copy, after every add and every close-button
     * removal.
     */
    public interface OnChangeListener {
        void change(List<ChipsAutoComplateItem> items);
    }
    /**
     * Fired when a chip is tapped; only chips built while a listener is set get this click
     * handler.
     */
    public interface OnItemClickListener {
        void click(ChipsAutoComplateItem item);
    }
    /**
     * Selects both the validator and the adapter item type; while it is unset, typed text is never
     * turned into a chip.
     */
    public enum TypeContent{
        Email,
        Sms
    }
    private int ParentId;
    private TypeContent mTypeContent;
    private OnItemClickListener mOnItemClickListener;
    /**
     * Colors are resolved ARGB ints; the two paddings are stored in pixels, converted from dp by
     * init and the setters, and act as the gap between chips in a row and between rows.
     */
    private int mDefaultPicture, mChipsColor, mChipsTextColor, mHorizontalPadding, mVerticalPadding;
    private boolean mShowPicture, mShowCloseButton;
    /**
     * Chips in insertion order; handed out directly by getSelectedItems and OnChangeListener, and
     * replaced with a new list by clear rather than emptied.
     */
    private List<ChipsAutoComplateItem> mItems;
    private Listener mListener;
    private OnChangeListener mOnChangeListener;
    private Context mContext;
    private Activity mActivity;

    /**
     * Created once in addAutoComplete and kept as the last child, since every chip is inserted in
     * front of it.
     */
    AutoCompleteTextView autoCompleteTextView;
    /**
     * Takes a view id; the suggestion drop-down is then positioned against that view instead of
     * the text field.
     */
    public void setParentId(int parentId) {
        ParentId = parentId;
        autoCompleteTextView.setDropDownAnchor(ParentId);
    }

    /**
     * Builds a fresh suggestion adapter for the chosen kind, with a round person icon as the
     * default picture, passing the mActivity value current at this call; a null type leaves the
     * adapter null, which removes suggestions.
     */
    public void setTypeContent(TypeContent typeContent) {
        mTypeContent = typeContent;
        ChipsAutocompleteAdapter adapter=null;
        if(typeContent==TypeContent.Sms)
        {
            adapter  = new ChipsAutocompleteAdapter(
                    mContext,
                    mActivity,
                    true, true ,
                    ChipsAutocompleteAdapter.ChipsAutoComplateItemtype.Sms,
                    new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                            .paddingDp(10)
                            .sizeDp(40)
                            .backgroundColorRes(R.color.colorPrimary)
                            .color(Color.WHITE)
                            .roundedCornersDp(20)
            );
        }
        else if(typeContent==TypeContent.Email)
        {
            adapter  = new ChipsAutocompleteAdapter(
                    mContext,
                    mActivity,
                    true, true ,
                    ChipsAutocompleteAdapter.ChipsAutoComplateItemtype.Email,
                    new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                            .paddingDp(10)
                            .sizeDp(40)
                            .backgroundColorRes(R.color.colorPrimary)
                            .color(Color.WHITE)
                            .roundedCornersDp(20)
            );
        }
        autoCompleteTextView.setAdapter(adapter);
    }
    /**
     * Digits are first normalized through Utility.arabicToDecimal. Input that is not all digits is
     * rejected. Any other input must be 4 to 14 characters long and match one prefix and length
     * rule below.
     */
    public final boolean isValidNumberSendSms(CharSequence s) {

        String st=Utility.arabicToDecimal(s.toString());
        CharSequence phone = st;
        // Example: "0912-345" fails here because of the dash, before any length or prefix rule
        // runs.
        if (!Pattern.matches("[0-9]+", phone)) {
            return false;
        } else {
            String PHONE_PATTERN = "";
            if ("fa".equals("en")) {
                //(XXX) XXX-XXXX

                PHONE_PATTERN = "^([1]?\\s*\\(\\s*[0-9]{3}\\s*\\)" +
                        "|\\(\\s*[1]?\\s*[0-9]{3}\\s*\\)" +
                        "|\\(\\s*[1]?\\s*[0-9]{3}\\s*\\)\\s*\\-*" +
                        "|[1]?\\s*\\(\\s*\\s*[0-9]{3}\\s*\\)\\s*\\-*" +
                        "|[1]?\\s*[0-9]{3}\\s*\\-*)\\s*" +
                        "([0-9]{3})\\s*\\-*\\s*" +
                        "([0-9]{4})";

                if (Pattern.matches(PHONE_PATTERN, phone)) {
                    return true;
                }
                return false;
            } else if ("fa".equals("fa")) {
                if (phone.length() < 4 || phone.length() > 14) {
                    return false;
                } else {
                    //service
                    if ((phone.toString().indexOf("1000") == 0)
                            || phone.toString().indexOf("2000") == 0
                            || phone.toString().indexOf("3000") == 0
                            || phone.toString().indexOf("5000") == 0) {
                        return true;
                    }
                    //tel
                    if (phone.toString().startsWith("021") && phone.toString().length() == 11) {
                        return true;
                    }
                    //mobile
                    if (phone.length() == 10 && phone.toString().indexOf("9") == 0) {
                        return true;
                    }
                    if (phone.toString().startsWith("9821") && phone.toString().length() == 12) {
                        return true;
                    }
                    if (phone.length() == 11 && phone.toString().indexOf("09") == 0) {
                        return true;
                    }
                    // Example: "989123456789" is 12 digits starting with 989 and passes; "98912"
                    // falls through every rule and returns false.
                    if (phone.length() == 12 && phone.toString().indexOf("989") == 0) {
                        return true;
                    }
                    return false;
                }
            } else {
                return false;
            }
        }
    }
    /**
     * The hint color is a fixed gray whatever the theme.
     */
    public void setHint(String hint){
        autoCompleteTextView.setHint(hint);
        autoCompleteTextView.setHintTextColor(Color.parseColor("#999999"));
    }
    /**
     * Emptying the text re-enters the TextWatcher, which ignores empty text, so no chip is
     * created.
     */
    public void clearText(){

        autoCompleteTextView.setText("");
        autoCompleteTextView.setFocusable(true);
    }
    /**
     * Runs from init before any setter can touch autoCompleteTextView; the field becomes the first
     * child here, and chips later go in front of it at index 0.
     */
    private void addAutoComplete() {

        autoCompleteTextView = new AutoCompleteTextView(mContext);
        autoCompleteTextView.setDropDownWidth(LinearLayout.LayoutParams.MATCH_PARENT);
        FontFace.instance.setFont(autoCompleteTextView);
        autoCompleteTextView.setTextSize(16);

        autoCompleteTextView.setAdapter(null);

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {

                // Only a trailing comma or newline, or an embedded newline as from a paste, yields
                // a candidate s2; any other text leaves s2 empty and nothing happens.
                String string = s.toString();

                if(string != null && string.length()>0)
                {
                    String s2="";
                    if(string.charAt(string.length()-1) == ',' || string.charAt(string.length()-1) == '\n')
                    {
                        s2 = string.substring(0,string.length()-1);
                    }
                    else
                    {
                        if(string.indexOf('\n') >= 0)
                        {
                            // Joins the lines with no separator: "0912\n3456789" becomes
                            // "09123456789".
                            String[] patrs = string.split("\n");
                            for(int x=0;x<patrs.length;x++)
                            {
                                s2+=patrs[x];
                            }
                        }
                    }
                    if(s2.length()>0)
                    {
                        if(mTypeContent==TypeContent.Email)
                        {
                            if(Utility.isValidEmail(s2))
                            {
                                ChipsAutoComplateItem contactentity = new ChipsAutoComplateItem(0, s2,s2);
                                addChips(contactentity);
                                // Clearing re-enters this watcher with an empty string, which the
                                // length check skips.
                                autoCompleteTextView.setText("");
                            }
                            else
                            {
                                Toast.makeText(mActivity, R.string.abc_error_enter_email, Toast.LENGTH_LONG).show();
                                // Writing back s2 re-enters the watcher; each pass strips at least
                                // one separator or finds none, so the recursion ends with the
                                // rejected text selected for correction.
                                autoCompleteTextView.setText(s2);
                                autoCompleteTextView.selectAll();
                            }
                        }
                        else if(mTypeContent==TypeContent.Sms)
                        {
                            if(isValidNumberSendSms(s2))
                            {
                                ChipsAutoComplateItem contactentity = new ChipsAutoComplateItem(0, s2,s2);
                                addChips(contactentity);
                                autoCompleteTextView.setText("");
                            }
                            else
                            {
                                Toast.makeText(mActivity, R.string.abc_error_enter_sms_number, Toast.LENGTH_LONG).show();
                                autoCompleteTextView.setText(s2);
                                autoCompleteTextView.selectAll();
                            }
                        }
                    }
                }


            }
        });

        autoCompleteTextView.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {

                // Losing focus commits the trimmed text without needing a separator; invalid text
                // simply stays in the field and no message is shown.
                if(!hasFocus)
                {
                    String s2=autoCompleteTextView.getText().toString().trim();
                    if(s2 != null &&  s2.length()>0)
                    {
                        if(s2.length()>0)
                        {
                            if(mTypeContent==TypeContent.Email)
                            {
                                if(Utility.isValidEmail(s2))
                                {
                                    ChipsAutoComplateItem contactentity = new ChipsAutoComplateItem(0, s2,s2);
                                    addChips(contactentity);
                                    autoCompleteTextView.setText("");
                                }

                            }
                            else if(mTypeContent==TypeContent.Sms)
                            {
                                if(isValidNumberSendSms(s2))
                                {
                                    ChipsAutoComplateItem contactentity = new ChipsAutoComplateItem(0, s2,s2);
                                    addChips(contactentity);
                                    autoCompleteTextView.setText("");
                                }

                            }
                        }
                    }
                }

            }
        });
        autoCompleteTextView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The suggestion is cast and added as is, without the email or number check
                // applied to typed text.
                ChipsAutoComplateItem item= (ChipsAutoComplateItem) parent.getItemAtPosition(position);
                addChips(item);
                autoCompleteTextView.setText("");
            }
        });


        // Background tint lists exist from API 21; older devices get only the transparent
        // background set below.
        if (Build.VERSION.SDK_INT >= 21) {
            autoCompleteTextView.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        }
        autoCompleteTextView.setBackgroundColor(Color.TRANSPARENT);

        addView(autoCompleteTextView);
    }
    /**
     * Setters return this for chaining; Listener and OnChangeListener are read at event time,
     * while the item click listener only reaches chips added after it is set.
     */
    public ChipsAutoComplateView setOnItemClickListener(OnItemClickListener listener){ mOnItemClickListener = listener; return this; }
    public ChipsAutoComplateView setOnChangeListener(OnChangeListener listener){ mOnChangeListener = listener; return this; }
    public ChipsAutoComplateView setListener(Listener listener){ mListener = listener; return this; }

    public ChipsAutoComplateView(Context context) {this(context, null);}
    public ChipsAutoComplateView(Context context, AttributeSet attrs) {this(context, attrs, 0);}
    public ChipsAutoComplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }
    public void setActivity(Activity activity) {
        this.mActivity = activity;
    }
    /**
     * Defaults are set before addAutoComplete so the field exists for setters called right after
     * construction: primary-color chips, white text, 3dp gaps, close button shown.
     */
    public void init(Context context) {
        mContext = context;
        mItems = new LinkedList<ChipsAutoComplateItem>();
        mChipsColor = Utility.getColor(mContext, R.color.colorPrimary);
        mChipsTextColor = Color.WHITE;
        mHorizontalPadding = (int) Utility.convertDpToPixel(3, mContext);
        mVerticalPadding = (int) Utility.convertDpToPixel(3, mContext);
        mDefaultPicture = R.drawable.nouser;
        mShowPicture = false;
        mShowCloseButton = true;
        addAutoComplete();
    }

    public ChipsAutoComplateView setShowPicture(boolean picture){ mShowPicture = picture; return this;}
    public ChipsAutoComplateView setShowCloseButton(boolean closeButton){ mShowCloseButton = closeButton; return this;}
    /**
     * Color setters affect only chips added later, because addChips reads the colors when it
     * builds each chip view.
     */
    public ChipsAutoComplateView setChipsColorRes(int colorRes){ mChipsColor = Utility.getColor(mContext, colorRes); return this; }
    public ChipsAutoComplateView setChipsColor(int color){ mChipsColor = color; return this; }
    public ChipsAutoComplateView setChipsTextColor(int color){ mChipsTextColor = color; return this; }
    /**
     * Takes dp and stores pixels; read on the next measure and layout pass, so existing chips are
     * respaced as well.
     */
    public ChipsAutoComplateView setHorizontalPadding(int padding){ mHorizontalPadding = (int) Utility.convertDpToPixel(padding, mContext); return this; }
    public ChipsAutoComplateView setVerticalPadding(int padding){ mVerticalPadding = (int) Utility.convertDpToPixel(padding, mContext); return this; }
    public ChipsAutoComplateView setDefaultPicture(int resourceId){ mDefaultPicture = resourceId; return this; }

    /**
     * Removes every chip view, re-adds the text field, and swaps in a new list without calling any
     * listener; lists obtained earlier keep their old contents.
     */
    public ChipsAutoComplateView clear() { removeAllViews(); addView(autoCompleteTextView); mItems = new LinkedList<ChipsAutoComplateItem>(); return this; }
    /**
     * Returns the live list; changing it adds or removes no chip views.
     */
    public List<ChipsAutoComplateItem> getSelectedItems(){ return mItems; }
    /**
     * There is no duplicate check: the same item added twice yields two list entries and two chip
     * views.
     */
    public ChipsAutoComplateView addChips(ChipsAutoComplateItem chips, int chipsColor, int chipsTextColor) {
        final View chip = inflate(getContext(), R.layout.view_chips_item, null);

        mItems.add(chips);
        LinearLayout layout = (LinearLayout) chip.findViewById(R.id.layout);
        CircularImageView img = (CircularImageView) chip.findViewById(R.id.imgProfile);
        TextView txtUsername = (TextView) chip.findViewById(R.id.txtUsername);
        ImageView button = (ImageView) chip.findViewById(R.id.btnDelete);

        GradientDrawable shape =  new GradientDrawable();
        // The corner radius is 60 raw pixels, not dp.
        shape.setCornerRadius(60);
        shape.setColor(chipsColor);
        chip.setBackground(shape);




        FontFace.instance.setFont(txtUsername, chips.namecostomer);
        txtUsername.setTextColor(chipsTextColor);

        // Pictures are hidden here regardless of setShowPicture, and the name gets 16dp padding on
        // the start side chosen by the direction string resource.
        mShowPicture=false;
            img.setVisibility(GONE);

            int dp=(int) Utility.convertDpToPixel(16, mContext);
            if(mContext.getString(R.string.direction).equals("rtl")) {
                txtUsername.setPadding(0, 0, dp, 0);
            }else {
                txtUsername.setPadding(dp, 0, 0, 0);
            }
        if (mShowCloseButton) {
            button.setVisibility(VISIBLE);
            button.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(chipsTextColor).paddingDp(9));
            button.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // List.remove drops only the first entry equal to this item, then the view is
                    // removed and listeners see the updated list.
                    mItems.remove(chips);
                    removeView(chip);
                    if (mListener != null)
                        mListener.remove(chips);
                    if (mOnChangeListener != null)
                        mOnChangeListener.change(mItems);
                }
            });
        } else {
            // Without the close button, the one-sided padding set above is replaced by 16dp on
            // both sides.
            button.setVisibility(GONE);

            dp=(int) Utility.convertDpToPixel(16, mContext);
            txtUsername.setPadding(dp, 0, dp, 0);
        }
        if (mOnItemClickListener != null) {
            layout.setClickable(true);
            layout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    mOnItemClickListener.click(chips);
                }
            });
        }
        // Index 0 puts the newest chip first, ahead of older chips, and the text field stays last.
        addView(chip, 0);

        // Listeners run only after both the view and the list entry exist, so they see the new
        // chip in mItems.
        if (mListener != null)
            mListener.add(chips);
        if (mOnChangeListener != null)
            mOnChangeListener.change(mItems);
        return this;
    }

    public ChipsAutoComplateView addChips(ChipsAutoComplateItem chips){
        addChips(chips, mChipsColor, mChipsTextColor);
        return this;
    }
    /**
     * Adds one item at a time, so listeners fire once per item.
     */
    public ChipsAutoComplateView addChips(List<ChipsAutoComplateItem> list) {
        for (ChipsAutoComplateItem contact : list)
            addChips(contact, mChipsColor, mChipsTextColor);
        return this;
    }
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Children are placed along a row and wrap to a new row when the next one would cross the
        // right padding; GONE children take no space.
        int width = getPaddingLeft();
        int height = getPaddingTop();
        // resolveSize gives the spec size for EXACTLY, 100px for UNSPECIFIED and the smaller of
        // 100 and the limit for AT_MOST, so this view only grows past 100px with an exact width.
        int currentWidth = resolveSize(100, widthMeasureSpec);
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width), getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height));
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                // Example with no padding, width 300 and a 6px gap: chips of 120 and 150 fit
                // (120+6+150=276), while a third of 50 needs 50+282=332>300 and wraps, adding the
                // row height plus mVerticalPadding.
                if (childWidth + width + getPaddingRight() > currentWidth) {
                    width = getPaddingLeft();
                    height += mVerticalPadding + lineHeight;
                    lineHeight = childHeight;
                }
                lineHeight = Math.max(childHeight, lineHeight);

                width += childWidth + mHorizontalPadding;
            }
        }

        // Height is the rows above plus the last row's height and the bottom padding.
        setMeasuredDimension(currentWidth, resolveSize(height + lineHeight + getPaddingBottom(), heightMeasureSpec));
    }
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {

        int width = getPaddingLeft();
        int height = getPaddingTop();
        // Repeats onMeasure's row arithmetic so rows land where the measured height expects them.
        int currentWidth = r - l;
        int lineHeight = 0;

        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);

            if (child.getVisibility() != GONE) {
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (childWidth + width + getPaddingRight() > currentWidth) {
                    width = getPaddingLeft();
                    height += mVerticalPadding + lineHeight;
                    lineHeight = childHeight;
                }
                lineHeight = Math.max(childHeight, lineHeight);

                // For "fa" each x range is mirrored: a child at offset 10 with width 50 in a 300px
                // row spans 240 to 290.
                if(UserCurrent.getInstance().language.equals("fa")){
                    child.layout(currentWidth-(width + childWidth), height, currentWidth-width, height + childHeight);
                }else{
                    child.layout(width, height, width + childWidth, height + childHeight);
                }

                width += childWidth + mHorizontalPadding;
            }
        }
    }
}
