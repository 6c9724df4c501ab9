/*
 * Builds and submits a user invitation form. The field list from UserField.getFields() is held in
 * mItems. ItemAdapter draws each row either as an editable text row or, for prefix mode, as a
 * tappable choice row, and every edit is written back into the shared UserField objects. A contact
 * picked in ContactPickerActivity fills the name, first mobile and first email rows. On OK,
 * saveUser validates the rows and calls UserCurrent.inviteUser behind a loading dialog. It returns
 * RESULT_OK on success, and any request still pending is cancelled in onDestroy.
 */
package com.zenrobex.crm.Module.User;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ContactPicker.ContactModel;
import com.zenrobex.crm.View.ContactPicker.ContactPickerActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class UserInviteActivity extends AppCompatActivity {

    public static final int REQUEST_INSERT_USER = 248;

    /**
     * Form rows shared by the adapter, the contact result and saveUser. View holders change each
     * row's value, valueCode and touched in place, so list indexes equal adapter positions.
     */
    private List<UserField> mItems = new ArrayList<>();

    private Context mContext;
    private AppCompatActivity mActivity;

    /**
     * Handle of the invite request, kept only so onDestroy can cancel it. It stays null until
     * saveUser gets past validation.
     */
    private WebService mWebService;

    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_user_invite);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        // mContext must be set before the adapter is built, because ItemAdapter reads it in its
        // MARGIN_FIELD field initializer.
        mContext = getApplicationContext();

        // RecyclerView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter is created before getFields runs, since getFields calls notifyDataSetChanged
        // on it.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed, and the btnClose frame below acts as the
        // back button.
        mToolbar.setNavigationIcon(null);
        setSupportActionBar(mToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView titleTextView = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(titleTextView, getString(R.string.abc_add_employer));

        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(view -> saveUser());

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // Draws a white back arrow 56 px square as the close icon.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(view -> finish());

        // Detail layout
        RelativeLayout layoutDetail = (RelativeLayout) findViewById(R.id.layoutDetail);
        TextView txtDetail = (TextView) findViewById(R.id.txtDetail);
        TextView txtCloseDetail = (TextView) findViewById(R.id.btnCloseDetail);
        TextView txtOpenContact = (TextView) findViewById(R.id.btnOpenContact);
        FontFace.instance.setFontRange(txtDetail, txtCloseDetail, txtOpenContact);
        // Only hides the explanation panel; the form stays usable.
        txtCloseDetail.setOnClickListener(view -> layoutDetail.setVisibility(View.GONE));

        txtOpenContact.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, ContactPickerActivity.class);
            startActivityForResult(intent, ContactPickerActivity.REQUEST_SELECT_CONTACT);
        });

        getFields();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a successful contact pick is handled; cancelled picks and other request codes leave
        // the form untouched.
        if (resultCode == RESULT_OK && requestCode == ContactPickerActivity.REQUEST_SELECT_CONTACT) {
            ContactModel contactModel = data.getParcelableExtra("selected_contact");

            // The name, mobile and email rows must exist in mItems, because getFieldByMode returns
            // null for a missing mode. Only the contact's first mobile and first email are copied,
            // and an empty list keeps the current value.
            getFieldByMode(UserField.fieldMode.name).value = contactModel.name;
            if (!contactModel.mobile.isEmpty())
                getFieldByMode(UserField.fieldMode.mobile).value = contactModel.mobile.get(0);
            if (!contactModel.email.isEmpty())
                getFieldByMode(UserField.fieldMode.email).value = contactModel.email.get(0);

            // Rebinds every row so the edit texts show the copied values.
            runOnUiThread(() -> mItemAdapter.notifyDataSetChanged());
        }
    }

    @Override
    public void onResume() {
        // Forces the keyboard closed on each resume, including the return from the contact picker.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    /**
     * Makes one pass over all rows. It marks every empty required row as touched and redraws it,
     * so its error colour shows, and it collects the prefix code, name, mobile and email. Format
     * checks run only once every required field is filled.
     */
    private void saveUser() {
        String prefixCode = "";
        String name = "";
        String mobile = "";
        String email = "";

        // Counts adapter positions; it goes up for every row whether or not that row fails.
        int selectPos = 0;
        boolean valid = true;
        for (UserField model : mItems) {
            if (model.required) {
                //required
                if (model.value.isEmpty()) {
                    model.touched = true;
                    mItemAdapter.notifyItemChanged(selectPos);
                    // valid is still true only at the first failing row, so the list scrolls to
                    // the topmost error. Example: if rows 1 and 3 are empty and required, both
                    // turn red and the list scrolls to 1.
                    if (valid)
                        mRecyclerView.scrollToPosition(selectPos);
                    valid = false;
                }
            }
            selectPos++;

            if (model.mode == UserField.fieldMode.prefix) {
                // The prefix row sends its code ("1" or "2" from the choice dialog), not the label
                // it shows.
                prefixCode = model.valueCode;
            } else if (model.mode == UserField.fieldMode.name) {
                name = model.value;
            } else if (model.mode == UserField.fieldMode.mobile) {
                mobile = model.value;
            } else if (model.mode == UserField.fieldMode.email) {
                email = model.value;
            }
        }

        // Stops here so missing required fields are reported before any format message.
        if (!valid)
            return;

        // Mobile and email are checked only when filled, so an optional empty one passes. A bad
        // value shows a toast and cancels the request.
        if (!mobile.isEmpty() && !Utility.isValidMobile(mobile)) {
            //mobile
            Utility.showToast(mContext, getString(R.string.abc_mobile_not_valid), 2000);
            return;
        }
        if (!email.isEmpty() && !Utility.isValidEmail(email)) {
            //email
            Utility.showToast(mContext, getString(R.string.abc_email_not_valid), 2000);
            return;
        }

        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
        dialogLoading.show(getSupportFragmentManager(), "");

        // The returned handle is stored so onDestroy can cancel the call if the screen closes
        // first.
        mWebService = UserCurrent.inviteUser(mActivity, prefixCode, name, email, mobile, new UserCurrent.InviteUserListener() {
            @Override
            public void success() {
                // Tells the caller the invite succeeded, closes the form and logs the analytics
                // event.
                dialogLoading.dismiss();
                mActivity.setResult(RESULT_OK);
                mActivity.finish();
                AnalyticsUtility.setEvent(mActivity, "user", "Invite");
            }

            @Override
            public void error(String errorMessage) {
                // Shows the server message and closes the dialog. The form stays filled so the
                // user can fix it and retry.
                Utility.showToastInThread(mActivity, errorMessage, 3500);
                dialogLoading.dismiss();
            }
        });
    }

    private void getFields() {
        // Replaces the list reference. The adapter reads mItems on every call, so the notify that
        // follows is enough to redraw.
        mItems = new UserField().getFields();
        mItemAdapter.notifyDataSetChanged();
    }

    /**
     * Returns the first row whose mode matches, or null when there is none.
     */
    private UserField getFieldByMode(UserField.fieldMode mode) {
        for (UserField model : mItems)
            if (model.mode == mode)
                return model;
        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when saveUser never reached the request, so the check avoids cancelling nothing.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Lets onBindViewHolder bind either holder type with one cast and one call.
     */
    interface UserFieldHolder {
        void setupView(UserField model, int position);
    }

    /**
     * Passes each onTextChanged text to a listener that can be replaced; the other two callbacks
     * do nothing.
     */
    private static class MyTextWatcher implements TextWatcher {
        private ChangeTextListener listener;

        public void setListener(ChangeTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

        }

        @Override
        public void onTextChanged(CharSequence s, int i, int i1, int i2) {
            // With no listener set, text changes are ignored.
            if (listener != null)
                listener.change(s.toString());
        }

        @Override
        public void afterTextChanged(Editable editable) {

        }
    }

    interface ChangeTextListener {
        void change(String text);
    }

    /**
     * Chooses between two row layouts by field mode and binds each row straight to its UserField
     * object.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_TEXT = 1;
        private final int VIEW_TYPE_LINK = 2;

        private final int COLOR_ICON = Color.parseColor("#666666");
        private final int COLOR_UN_ACTIVE = Color.parseColor("#bbbbbb");
        private final int COLOR_ACTION = Color.parseColor("#bbbbbb");
        private final int COLOR_INACTIVE = Color.parseColor("#bbbbbb");
        /**
         * Red used on the icon and underline of a required row that was touched and left empty.
         */
        private final int COLOR_ERROR = Color.parseColor("#f44336");
        private final int COLOR_TEXT_TITLE = Color.parseColor("#999999");

        /**
         * 16 dp of vertical padding per row, turned into pixels once when the adapter is built.
         */
        private int MARGIN_FIELD = (int) Utility.convertDpToPixel(16, mContext);

        /**
         * Appended to the title and hint of required fields, giving for example the title text
         * followed by "(*)".
         */
        private String REQUIRED_TEXT = "(*)";

        ItemAdapter() {
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Prefix rows use the tappable choice layout; every other mode gets an edit text.
            if (mItems.get(position).mode == UserField.fieldMode.prefix)
                return VIEW_TYPE_LINK;
            else
                return VIEW_TYPE_TEXT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_TEXT) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_edittext, parent, false);
                return new ItemViewHolder_text(itemView);
            } else if (viewType == VIEW_TYPE_LINK) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_textview, parent, false);
                return new ItemViewHolder_link(itemView);
            }
            // Only the two types returned by getItemViewType reach this method.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The cast works because both holder classes implement UserFieldHolder.
            UserField model = mItems.get(position);
            ((UserFieldHolder) holder).setupView(model, position);
        }


        private void setIconField(ImageView imgIcon, UserField model, int color) {
            // A transparent image is set when there is no icon, so a recycled view does not keep
            // the icon of its previous row.
            if (model.icon == null) {
                imgIcon.setImageResource(android.R.color.transparent);
            } else {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, model.icon).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(color));
                    return null;
                }));
            }
        }

        private void setIconField(ImageView imgIcon, UserField model) {
            // Draws the icon in the default grey used when a row has no error.
            setIconField(imgIcon, model, COLOR_ICON);
        }

        /**
         * Edit-text row. Its watcher writes typed text into the bound model and refreshes the
         * row's title, clear button and error state.
         */
        class ItemViewHolder_text extends RecyclerView.ViewHolder implements UserFieldHolder {
            public RelativeLayout layout;
            public EditText editText;
            public View line1;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView btnAdd;

            /**
             * The watcher attached right now; each bind swaps in a new one tied to the new model.
             */
            public MyTextWatcher myTextWatcher;

            public ItemViewHolder_text(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                editText = (EditText) view.findViewById(R.id.editText);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                btnAction = (ImageView) view.findViewById(R.id.btnAction);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                btnAdd = (TextView) view.findViewById(R.id.btnAdd);
                line1 = (View) view.findViewById(R.id.line1);
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
            }

            @Override
            public void setupView(UserField model, int position) {
                // Detaches the old watcher before setting the text. Otherwise the programmatic
                // text would fire a listener that still writes into the row that was bound here
                // before.
                editText.removeTextChangedListener(myTextWatcher);

                // Clears any key listener; the setInputType calls below install one that matches
                // this field's type.
                editText.setKeyListener(null);

                editText.setHint(getString(model.titleRes) + (model.required ? REQUIRED_TEXT : ""));
                FontFace.instance.setFont(txtTitle, getString(model.titleRes) + (model.required ? REQUIRED_TEXT : ""));
                FontFace.instance.setFont(editText, model.value);

                // The new listener captures this bind's model, so typing updates only the row now
                // shown.
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
                myTextWatcher.setListener(text -> {
                    model.value = text;
                    setActive(model);
                    setError(model);
                });
                editText.setOnClickListener(v -> {
                    // A tap marks the row as touched, so clearing it later shows the
                    // required-field error.
                    model.touched = true;
                });
                // Resets to plain single-line text with no filters before the per-mode settings,
                // so a recycled mobile row does not pass on its phone keyboard or length limit.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                editText.setFilters(new InputFilter[]{});
                if (model.mode == UserField.fieldMode.name) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else if (model.mode == UserField.fieldMode.email) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (model.mode == UserField.fieldMode.mobile) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                    // Mobile input is limited to 14 characters.
                    editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
                }

                layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);

                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                    return null;
                }));

                setIconField(imgIcon, model);
                setActive(model);
                setError(model);

                btnAdd.setVisibility(View.INVISIBLE);

                // Clear works only on a non-empty value. It marks the row as touched so an empty
                // required row turns red at once. setText also fires the watcher, which sets value
                // to "" again.
                btnAction.setOnClickListener(view -> {
                    if (!model.value.isEmpty()) {
                        model.touched = true;

                        model.value = "";
                        editText.setText(model.value);

                        setActive(model);
                        setError(model);
                    }
                });
            }

            /**
             * Shows the floating title and the clear button only while the value is non-empty; an
             * empty row relies on the hint.
             */
            private void setActive(UserField model) {
                if (model.value.isEmpty()) {
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                } else {
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }

            private void setError(UserField model) {
                // The error look needs all three conditions. Example: a required name that is
                // typed and then cleared turns red, but an untouched empty one stays grey.
                if (model.required && model.touched && model.value.isEmpty()) {
                    setIconField(imgIcon, model, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, model);
                    line1.setBackgroundColor(COLOR_ICON);
                    editText.setHintTextColor(COLOR_UN_ACTIVE);
                }
            }
        }

        /**
         * Choice row that shows its value as text and fills it from a two-entry dialog; only
         * prefix-mode rows are routed here.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder implements UserFieldHolder {
            public RelativeLayout layout;
            public View line1;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;

            public ItemViewHolder_link(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                btnAction = (ImageView) view.findViewById(R.id.btnAction);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtValue = (TextView) view.findViewById(R.id.txtValue);
                btnAdd = (TextView) view.findViewById(R.id.btnAdd);
                line1 = (View) view.findViewById(R.id.line1);
            }

            @Override
            public void setupView(UserField model, int position) {

                setIconField(imgIcon, model);
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                    return null;
                }));

                FontFace.instance.setFont(txtTitle, getString(model.titleRes) + (model.required ? REQUIRED_TEXT : ""));

                setActive(model);
                setError(model);

                layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);

                btnAdd.setVisibility(View.INVISIBLE);

                btnAction.setOnClickListener(view -> {
                    if (!model.value.isEmpty()) {

                        // Both value and valueCode are cleared, so saveUser then sends an empty
                        // prefix code.
                        model.touched = true;

                        model.value = "";
                        model.valueCode = "";

                        setActive(model);
                        setError(model);
                    }
                });

                // A tap marks the row as touched and, for prefix rows, opens the choice dialog.
                // Picking index 1 stores code "2" and the female label, then redraws the row.
                txtValue.setOnClickListener(view -> {
                    model.touched = true;
                    if (model.mode == UserField.fieldMode.prefix) {
                        final List<String[]> list = new LinkedList<>();
                        list.add(new String[]{"1", getString(R.string.abc_male)});
                        list.add(new String[]{"2", getString(R.string.abc_female)});
                        Utility.createDialog(mActivity, list, (dialog, which) -> {

                            model.valueCode = list.get(which)[0];
                            model.value = list.get(which)[1];
                            setActive(model);
                            setError(model);

                        });
                    }
                });
            }

            /**
             * When the value is empty, the title and marker are shown in the value slot as a grey
             * placeholder; otherwise the value is shown in black with the clear button.
             */
            private void setActive(UserField model) {
                if (model.value.isEmpty()) {
                    FontFace.instance.setFont(txtValue, getString(model.titleRes) + (model.required ? REQUIRED_TEXT : ""));
                    txtValue.setTextColor(COLOR_INACTIVE);
                    txtTitle.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.GONE);
                } else {
                    FontFace.instance.setFont(txtValue, model.value);
                    txtValue.setTextColor(Color.BLACK);

                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The error state uses the same three conditions as the edit-text row. In the
             * non-error branch the value colour is set again, which overrides the colour set by
             * setActive.
             */
            private void setError(UserField model) {
                if (model.required && model.touched && model.value.isEmpty()) {
                    setIconField(imgIcon, model, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, model);
                    line1.setBackgroundColor(COLOR_ICON);

                    if (model.value.isEmpty()) {
                        txtValue.setTextColor(COLOR_UN_ACTIVE);
                    } else {
                        txtValue.setTextColor(Color.BLACK);
                    }
                }
            }
        }
    }
}
