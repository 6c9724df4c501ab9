/*
 * A ViewGroup that lays out removable chips in wrapping rows, followed by one AutoCompleteTextView
 * for typing email addresses or phone numbers. init builds the text field once. setTypeContent
 * then picks Email or Sms, which sets both the suggestion adapter and the validator that typed
 * text must pass. Typed text that passes the check, or a picked suggestion, goes through addChips,
 * which records the item in mItems, inserts a chip view at child index 0 and notifies Listener and
 * OnChangeListener; a chip's close button undoes both. onMeasure and onLayout repeat the same
 * row-wrapping walk over the children. setActivity has to come before setTypeContent and before
 * any invalid entry, because the adapter and the error toasts use mActivity.
 */
package com.zenrobex.crm.View.ChipsAutoComplateView;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.LinkedList;
import java.util.List;
import java.util.regex.Pattern;

public class ChipsAutoComplateView extends ViewGroup {
    private List<ChipsAutoComplateItem> mItems;

    private int mChipsColor;
    private int mChipsTextColor;
    private int mHorizontalPadding;
    private int mVerticalPadding;
    private int mDefaultPicture;
    private boolean mShowPicture;
    private boolean mShowCloseButton;
    private Listener mListener;
    private OnItemClickListener mOnItemClickListener;
    private OnChangeListener mOnChangeListener;

    private Context mContext;

    AutoCompleteTextView autoCompleteTextView;
    /**
     * Stays null until setTypeContent is called; while null, neither validation branch matches, so
     * typed text is never turned into a chip.
     */
    private TypeContent mTypeContent;

    private int ParentId;

    /**
     * Anchors the suggestion drop-down to the view with this id, so the list opens under that view
     * instead of under the text field.
     */
    public void setParentId(int ParentId) {
        this.ParentId = ParentId;
        autoCompleteTextView.setDropDownAnchor(ParentId);
    }

    private Activity mActivity;

    public enum TypeContent {
        Email, Sms
    }

    /**
     * Both branches build the same 40x40 px white-on-gray rounded person icon and an adapter with
     * images and content shown; only the item type differs. Any other value, including null,
     * leaves the field with no adapter.
     */
    public void setTypeContent(TypeContent typeContent) {
        mTypeContent = typeContent;
        ChipsAutocompleteAdapter chipsAutocompleteAdapter = null;
        if (typeContent == TypeContent.Sms) {


            IconicsDrawable iconicsDrawable = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                    .apply(v -> {
                        v.setColorList(ColorStateList.valueOf(Color.WHITE));
                        v.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        v.setSizeXPx(40);
                        v.setSizeYPx(40);
                        v.setPaddingPx(10);

                        v.setRoundedCornerRyPx(20);
                        v.setRoundedCornerRxPx(20);
                        return null;
                    });
            chipsAutocompleteAdapter = new ChipsAutocompleteAdapter(mContext, mActivity, true, true, ChipsAutocompleteAdapter.ChipsAutoComplateItemtype.Sms, iconicsDrawable);
        } else if (typeContent == TypeContent.Email) {


            IconicsDrawable iconicsDrawable = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                    .apply(v -> {
                        v.setColorList(ColorStateList.valueOf(Color.WHITE));
                        v.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        v.setSizeXPx(40);
                        v.setSizeYPx(40);
                        v.setPaddingPx(10);

                        v.setRoundedCornerRyPx(20);
                        v.setRoundedCornerRxPx(20);
                        return null;
                    });
            chipsAutocompleteAdapter = new ChipsAutocompleteAdapter(mContext, mActivity, true, true, ChipsAutocompleteAdapter.ChipsAutoComplateItemtype.Email, iconicsDrawable);

        }
        autoCompleteTextView.setAdapter(chipsAutocompleteAdapter);
    }

    /**
     * Digits are first passed through Utility.arabicToDecimal, then the string must be 4 to 14
     * ASCII digits and match one prefix rule. Examples: "09121234567" (11 digits, starts "09")
     * passes; "9121234567" (10 digits, starts "9") passes; "10001" passes on the "1000" rule;
     * "12345" matches no rule and fails.
     */
    public final boolean isValidNumberSendSms(CharSequence phone) {
        String s = Utility.arabicToDecimal(phone.toString());

        // Pattern.matches must match the whole string and needs at least one digit, so an empty
        // string, a leading plus sign or any space is rejected here.
        if (!Pattern.matches("[0-9]+", s)) {
            return false;
        }

        if (s.length() < 4 || s.length() > 14) {
            return false;
        }
        // Service line numbers are accepted as they are
        if (s.indexOf("1000") == 0 || s.indexOf("2000") == 0 || s.indexOf("3000") == 0 || s.indexOf("5000") == 0) {
            return true;
        }
        if (s.startsWith("021") && s.length() == 11) {
            return true;
        }
        if (s.length() == 10 && s.indexOf("9") == 0) {
            return true;
        }
        if (s.startsWith("9821") && s.length() == 12) {
            return true;
        }
        if (s.length() == 11 && s.indexOf("09") == 0) {
            return true;
        }
        // Example: "989121234567" has 12 digits and starts with "989", so it passes.
        return s.length() == 12 && s.indexOf("989") == 0;
    }

    public void setHint(String hint) {
        autoCompleteTextView.setHint(hint);
        autoCompleteTextView.setHintTextColor(Color.parseColor("#999999"));
    }

    public void clearText() {
        autoCompleteTextView.setText("");
        autoCompleteTextView.setFocusable(true);
    }

    /**
     * Called once from init; creates the text field, wires typing, focus loss and suggestion
     * picking to addChips, then adds the field as a child.
     */
    private void addAutoComplete() {
        autoCompleteTextView = new AutoCompleteTextView(mContext);

        autoCompleteTextView.setDropDownWidth(ViewGroup.LayoutParams.MATCH_PARENT);
        FontFace.instance.setFont(autoCompleteTextView);
        autoCompleteTextView.setTextSize(16);

        // The field has no suggestions until setTypeContent installs an adapter.
        autoCompleteTextView.setAdapter(null);

        autoCompleteTextView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable e) {
                String text = e.toString();
                if (!text.isEmpty()) {
                    StringBuilder str = new StringBuilder();
                    if (text.charAt(text.length() - 1) == ',' || text.charAt(text.length() - 1) == '\n') {
                        str = new StringBuilder(text.substring(0, text.length() - 1));
                    } else if (text.indexOf('\n') >= 0) {
                        String[] separated = text.split("\n");
                        for (int i = 0; i < separated.length; i++) {
                            str.append(separated[i]);
                        }
                    }
                    if (str.length() > 0) {
                        if (mTypeContent == TypeContent.Email) {
                            if (Utility.isValidEmail(str.toString())) {
                                ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(0, str.toString(), str.toString());
                                addChips(chipsAutoComplateItem);
                                // Clearing the text re-enters afterTextChanged with an empty
                                // string, which the isEmpty check ignores.
                                autoCompleteTextView.setText("");
                            } else {
                                Toast toast = Toast.makeText(mActivity, R.string.abc_error_enter_email, Toast.LENGTH_LONG);
                                toast.show();
                                // Writing back the text without its separator re-enters this
                                // method. Each pass either shortens the text or finds no
                                // separator, so the re-entry stops. selectAll lets the next
                                // keystroke replace the rejected text.
                                autoCompleteTextView.setText(str.toString());
                                autoCompleteTextView.selectAll();
                            }
                        } else if (mTypeContent == TypeContent.Sms) {
                            if (isValidNumberSendSms(str.toString())) {
                                ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(0, str.toString(), str.toString());
                                addChips(chipsAutoComplateItem);
                                autoCompleteTextView.setText("");
                            } else {
                                Toast toast = Toast.makeText(mActivity, R.string.abc_error_enter_sms_number, Toast.LENGTH_LONG);
                                toast.show();
                                autoCompleteTextView.setText(str.toString());
                                autoCompleteTextView.selectAll();
                            }
                        }
                    }
                }
            }
        });
        // Focus loss commits the trimmed text without needing a separator, but only if it is
        // valid; invalid text stays in the field with no toast.
        autoCompleteTextView.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus) {
                String text = autoCompleteTextView.getText().toString().trim();
                if (!text.isEmpty()) {
                    if (mTypeContent == TypeContent.Email) {
                        if (Utility.isValidEmail(text)) {
                            ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(0, text, text);
                            addChips(chipsAutoComplateItem);
                            autoCompleteTextView.setText("");
                        }
                    } else if (mTypeContent == TypeContent.Sms) {
                        if (isValidNumberSendSms(text)) {
                            ChipsAutoComplateItem chipsAutoComplateItem = new ChipsAutoComplateItem(0, text, text);
                            addChips(chipsAutoComplateItem);
                            autoCompleteTextView.setText("");
                        }
                    }
                }
            }
        });
        // A picked suggestion is added as it is, with the id, name and content that the adapter
        // built from the customer record.
        autoCompleteTextView.setOnItemClickListener((parent, arg1, position, id) -> {
            ChipsAutoComplateItem chipsAutoComplateItem = (ChipsAutoComplateItem) parent.getItemAtPosition(position);
            addChips(chipsAutoComplateItem);
            autoCompleteTextView.setText("");
        });
        // The transparent color replaces the field's background drawable, so the field draws no
        // visible background inside the chip area.
        autoCompleteTextView.setBackgroundTintList(ColorStateList.valueOf(Color.WHITE));
        autoCompleteTextView.setBackgroundColor(Color.TRANSPARENT);
        addView(autoCompleteTextView);
    }


    public interface OnItemClickListener {
        void click(ChipsAutoComplateItem item);
    }

    public ChipsAutoComplateView setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.mOnItemClickListener = onItemClickListener;
        return this;
    }

    /**
     * Receives the live mItems list rather than a copy.
     */
    public interface OnChangeListener {
        void change(List<ChipsAutoComplateItem> list);
    }

    public ChipsAutoComplateView setOnChangeListener(OnChangeListener onChangeListener) {
        this.mOnChangeListener = onChangeListener;
        return this;
    }

    /**
     * add fires after each chip is added, and remove fires after a chip's close button is pressed.
     */
    public interface Listener {
        void add(ChipsAutoComplateItem item);

        void remove(ChipsAutoComplateItem item);
    }

    public ChipsAutoComplateView setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public ChipsAutoComplateView(Context context) {
        this(context, null);
    }

    public ChipsAutoComplateView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Every constructor ends here, so init, and with it the text field, runs exactly once per
     * instance.
     */
    public ChipsAutoComplateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public void setActivity(Activity activity) {
        mActivity = activity;
    }

    /**
     * Defaults: primary-color chips with white text, 3 dp gaps between chips and between rows, and
     * the close button shown.
     */
    public void init(Context context) {
        mContext = context;
        mItems = new LinkedList<>();
        mChipsColor = Utility.getColor(mContext, R.color.colorPrimary);
        mChipsTextColor = Color.WHITE;
        mHorizontalPadding = (int) Utility.convertDpToPixel(3, mContext);
        mVerticalPadding = (int) Utility.convertDpToPixel(3, mContext);
        mDefaultPicture = R.drawable.nouser;
        mShowPicture = false;
        mShowCloseButton = true;
        addAutoComplete();
    }

    public ChipsAutoComplateView setShowPicture(boolean showPicture) {
        this.mShowPicture = showPicture;
        return this;
    }

    public ChipsAutoComplateView setShowCloseButton(boolean showCloseButton) {
        this.mShowCloseButton = showCloseButton;
        return this;
    }

    /**
     * Takes a color resource id, while setChipsColor takes a color value. Like the other setters,
     * it only affects chips added later, because addChips reads these fields when it builds each
     * chip.
     */
    public ChipsAutoComplateView setChipsColorRes(int chipsColor) {
        this.mChipsColor = Utility.getColor(mContext, chipsColor);
        return this;
    }

    public ChipsAutoComplateView setChipsColor(int chipsColor) {
        this.mChipsColor = chipsColor;
        return this;
    }

    public ChipsAutoComplateView setChipsTextColor(int chipsTextColor) {
        this.mChipsTextColor = chipsTextColor;
        return this;
    }

    /**
     * The value is given in dp and stored in px; it is the gap between chips in a row, while the
     * vertical padding is the gap between rows.
     */
    public ChipsAutoComplateView setHorizontalPadding(int horizontalPadding) {
        this.mHorizontalPadding = (int) Utility.convertDpToPixel(horizontalPadding, mContext);
        return this;
    }

    public ChipsAutoComplateView setVerticalPadding(int verticalPadding) {
        this.mVerticalPadding = (int) Utility.convertDpToPixel(verticalPadding, mContext);
        return this;
    }

    public ChipsAutoComplateView setDefaultPicture(int defaultPicture) {
        this.mDefaultPicture = defaultPicture;
        return this;
    }

    /**
     * Removes all chip views and puts the text field back, but keeps its text. mItems is replaced
     * rather than emptied, so a list returned earlier by getSelectedItems keeps the old items. No
     * listener is notified.
     */
    public ChipsAutoComplateView clear() {
        removeAllViews();
        addView(autoCompleteTextView);
        mItems = new LinkedList<ChipsAutoComplateItem>();
        return this;
    }

    /**
     * Returns the live list; changing it does not add or remove chip views.
     */
    public List<ChipsAutoComplateItem> getSelectedItems() {
        return mItems;
    }

    /**
     * There is no duplicate check, so adding the same item twice gives two chips and two entries.
     * mItems appends the item while the view is inserted at child 0, so chips appear in reverse
     * order of addition and the text field stays last.
     */
    public ChipsAutoComplateView addChips(ChipsAutoComplateItem item, int chipsColor, int chipsTextColor) {
        View inflatedLayout = inflate(getContext(), R.layout.view_chips_item, null);

        mItems.add(item);

        LinearLayout layout = (LinearLayout) inflatedLayout.findViewById(R.id.layout);
        ImageView imgProfile = (ImageView) inflatedLayout.findViewById(R.id.imgProfile);
        TextView txtUsername = (TextView) inflatedLayout.findViewById(R.id.txtUsername);
        ImageView btnDelete = (ImageView) inflatedLayout.findViewById(R.id.btnDelete);

        GradientDrawable drawable = new GradientDrawable();
        // A 60 px radius on a chip-sized rectangle gives rounded pill ends.
        drawable.setCornerRadius(60);
        drawable.setColor(chipsColor);
        inflatedLayout.setBackground(drawable);

        FontFace.instance.setFont(txtUsername, item.name_customer);
        txtUsername.setTextColor(chipsTextColor);

        // Pictures are never shown in chips
        mShowPicture = false;
        imgProfile.setVisibility(View.GONE);
        // The 16 dp gap goes on the text's right side when the direction string resource is "rtl"
        // and on its left side otherwise.
        int p = (int) Utility.convertDpToPixel(16, mContext);
        if (mContext.getString(R.string.direction).equals("rtl")) {
            txtUsername.setPadding(0, 0, p, 0);
        } else {
            txtUsername.setPadding(p, 0, 0, 0);
        }

        if (mShowCloseButton) {
            btnDelete.setVisibility(VISIBLE);
            btnDelete.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                    .apply(v -> {
                        v.setColorList(ColorStateList.valueOf(chipsTextColor));

                        v.setPaddingPx(9);
                        return null;
                    }));

            // The click removes the first entry in mItems equal to this item and this chip's own
            // view, then reports the removal and the updated list.
            btnDelete.setOnClickListener(view -> {
                mItems.remove(item);
                removeView(inflatedLayout);

                if (mListener != null) {
                    mListener.remove(item);
                }
                if (mOnChangeListener != null) {
                    mOnChangeListener.change(mItems);
                }
            });
        } else {
            // With no close button, the text gets 16 dp on both sides, replacing the one-sided
            // padding set above.
            btnDelete.setVisibility(GONE);
            int padding = (int) Utility.convertDpToPixel(16, mContext);

            txtUsername.setPadding(padding, 0, padding, 0);
        }
        // The click listener is read when the chip is built, so a listener set later does not
        // reach existing chips.
        if (mOnItemClickListener != null) {
            layout.setClickable(true);
            layout.setOnClickListener(view -> {
                mOnItemClickListener.click(item);
            });

        }
        addView(inflatedLayout, 0);
        if (mListener != null) {
            mListener.add(item);
        }
        if (mOnChangeListener != null) {
            mOnChangeListener.change(mItems);
        }

        return this;
    }

    public ChipsAutoComplateView addChips(ChipsAutoComplateItem item) {
        return addChips(item, mChipsColor, mChipsTextColor);
    }

    public ChipsAutoComplateView addChips(List<ChipsAutoComplateItem> items) {
        for (ChipsAutoComplateItem item : items) {
            addChips(item, mChipsColor, mChipsTextColor);
        }
        return this;
    }

    /**
     * Width is resolveSize(100, spec): an exact spec gives the spec size, an at-most spec gives
     * the smaller of 100 and the limit, and an unspecified spec gives 100. Example: an exact width
     * of 500, no padding, a 9 px gap and children 200, 200 and 150 wide. The first two fit (the
     * running width reaches 418), and 418 + 150 > 500, so the third child starts a second row.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int desiredWidth = 100;

        int height = 0;

        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        int maxHeight = 0;

        desiredWidth = resolveSize(desiredWidth, widthMeasureSpec);

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {

                // Each child is measured against this view's own specs with no padding deducted.
                child.measure(
                        getChildMeasureSpec(widthMeasureSpec, 0, child.getLayoutParams().width),
                        getChildMeasureSpec(heightMeasureSpec, 0, child.getLayoutParams().height)
                );

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (currentWidth + childWidth + getPaddingRight() > desiredWidth) {
                    currentWidth = getPaddingLeft();
                    // Each completed row adds its tallest child plus the vertical gap to the
                    // running height.
                    currentHeight += mVerticalPadding + maxHeight;
                    maxHeight = childHeight;
                }
                maxHeight = Math.max(childHeight, maxHeight);

                currentWidth += childWidth + mHorizontalPadding;
            }
        }

        // The last row's height is added here, because the loop only adds a row's height when the
        // next row starts.
        height = currentHeight + maxHeight + getPaddingBottom();
        height = resolveSize(height, heightMeasureSpec);

        setMeasuredDimension(desiredWidth, height);
    }

    /**
     * Repeats the measuring walk over the same children with width r - l, so rows break in the
     * same places as in onMeasure when the final width matches the measured one.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int currentWidth = getPaddingLeft();
        int currentHeight = getPaddingTop();

        r = r - l;

        int maxHeight = 0;

        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {

                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();

                if (currentWidth + childWidth + getPaddingRight() > r) {
                    currentWidth = getPaddingLeft();
                    currentHeight += mVerticalPadding + maxHeight;
                    maxHeight = childHeight;
                }
                maxHeight = Math.max(childHeight, maxHeight);

                // For language "fa", x positions are mirrored from the right edge, so paddingLeft
                // becomes the right margin. Example: with a width of 500, a running x of 0 and a
                // child 200 wide, the child is placed at 300..500. The mirroring depends on the
                // user's language, while the chip text padding depends on the direction string
                // resource.
                if (UserCurrent.getInstance().language.equals("fa")) {
                    child.layout(r - (currentWidth + childWidth), currentHeight, r - currentWidth, currentHeight + childHeight);
                } else {
                    child.layout(currentWidth, currentHeight, currentWidth + childWidth, currentHeight + childHeight);
                }

                currentWidth += childWidth + mHorizontalPadding;
            }
        }
    }
}
