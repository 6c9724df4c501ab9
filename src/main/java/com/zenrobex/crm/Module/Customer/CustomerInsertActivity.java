/*
 * Builds a form for inserting or editing a customer, either a person or a company, out of field
 * definitions fetched through CustomerField.select. The fields sit in the shared list mItems, and
 * ItemAdapter renders each one with a view holder chosen by its type and mode. Each holder writes
 * user edits straight back into its CustomerField object, so mItems holds the form state that
 * saveCustomer checks and hands to CustomerField.save. Pickers for customers, companies, groups,
 * activity areas and phone contacts are opened through launchers registered in onCreate; each one
 * sends the row index out and uses it on return to update that row. A single null entry in mItems
 * stands for the loading row until the fields arrive, and a save tap does nothing while it is
 * present.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.ActivityArea.ActivityArea;
import com.zenrobex.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.zenrobex.crm.Module.Group.Group;
import com.zenrobex.crm.Module.Group.GroupSelectActivity;
import com.zenrobex.crm.Module.Place.PlaceSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;
import com.zenrobex.crm.View.ContactPicker.ContactModel;
import com.zenrobex.crm.View.ContactPicker.ContactPickerActivity;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * The caller starts this screen with optional extras: a nonzero EXTRA_CUSTOMER_ID selects edit
 * mode, and zero or a missing key selects insert mode. After a successful save it finishes with
 * RESULT_OK and returns the saved id and the company flag under the same EXTRA_CUSTOMER_ID and
 * EXTRAS_IS_COMPANY keys it reads.
 */
public class CustomerInsertActivity extends AppCompatActivity {

    /**
     * These keys serve both directions: onCreate reads the id and company flag from the incoming
     * intent, and the save callback writes them into the result intent.
     */
    public static final String EXTRA_CUSTOMER_ID = "custCode";
    public static final String EXTRAS_IS_COMPANY = "isCompany";
    public static final String EXTRAS_TELEPHONE = "telephone";
    public static final String EXTRAS_SHOW_TOAST = "showToast";
    public static int REQUEST_SAVE_CUSTOMER = 675;

    private AppCompatActivity mActivity;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    /**
     * Zero means a new customer. It decides mSelectMode, is passed to select and save, and sets
     * the analytics label after a save.
     */
    private int mCustCode;
    /**
     * Stays null when the activity starts without extras. In that case the title uses the add
     * strings and the contact import button stays visible, because both only check for edit.
     */
    private CustomerField.SelectMode mSelectMode;
    private boolean mIsCompany = false;
    /**
     * Handle of the field-loading request, kept only so onDestroy can cancel it.
     */
    private WebService mWebService;
    /**
     * Every launcher is registered in onCreate because AndroidX requires registerForActivityResult
     * to run before the activity is started; registering inside a click handler would throw.
     */
    private ActivityResultLauncher<Intent> startActivityForResultCustomer;
    private ActivityResultLauncher<Intent> startActivityForResultSelectGroup;
    private ActivityResultLauncher<Intent> startActivityForResultArea;
    /**
     * Defaults to an empty string when the extra is missing, and an empty value leaves the loaded
     * telephone fields untouched.
     */
    private String mTelephone;
    /**
     * When true, a success toast is shown after the screen closes.
     */
    private boolean mShowToast;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);

        setContentView(R.layout.activity_customer_insert);
        // Keeps the keyboard closed on first show even though the list holds EditText rows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();

        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing key reads as 0, which selects insert mode on the next line.
            mCustCode = extras.getInt(EXTRA_CUSTOMER_ID, 0);
            mSelectMode = mCustCode == 0 ?
                    CustomerField.SelectMode.insert :
                    CustomerField.SelectMode.edit;
            mIsCompany = extras.getBoolean(EXTRAS_IS_COMPANY, false);
            mTelephone = extras.getString(EXTRAS_TELEPHONE, "");
            mShowToast = extras.getBoolean(EXTRAS_SHOW_TOAST, false);

            // The field request starts only when extras exist. Without extras mItems stays empty
            // and the list shows no rows, not even the loading row.
            getFields();
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        // set toolbar

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed because the custom btnClose frame handles
        // going back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        // The action bar title is switched off because the centered toolbar_title view below shows
        // the title instead.
        if (actionBar != null)
            actionBar.setDisplayShowTitleEnabled(false);

        TextView txtTitle = findViewById(R.id.toolbar_title);
        // Four title strings cover the edit/insert and company/person combinations. Insert mode
        // includes the null mSelectMode case.
        if (mSelectMode == CustomerField.SelectMode.edit) {
            if (mIsCompany)
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit_company));
            else
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit_person));
        } else {
            if (mIsCompany)
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_add_company));
            else
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_add_customer));
        }

        TextView txtOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(txtOk);

        // The OK button only runs validation and the save request; the screen closes later, from
        // the save callback.
        txtOk.setOnClickListener(v -> saveCustomer());

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView imgClose = findViewById(R.id.btnCloseImg);

        // IconicsDrawable.apply takes a Kotlin lambda, so the Java lambda returns null in place of
        // Unit. The size is set in raw pixels, not dp.
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                }));

        Utility.localizeImageView(mContext, imgClose);

        // Closing finishes without setting a result, so the caller gets RESULT_CANCELED and no id.
        btnClose.setOnClickListener(v -> finish());

        // Handles both the customer-link and the company search. The row index went out as a
        // string in EXTRA_KEY and is parsed back to find the row. For example, a company field at
        // position 4 sends "4", so on return mItems.get(4) takes the customer's name as value and
        // its id as valueCode, and only row 4 is redrawn.
        startActivityForResultCustomer = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Check the result code
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                Intent data = result.getData();
                int key = Integer.valueOf(data.getStringExtra(CustomerSearchActivity.EXTRA_KEY));
                // This relies on mItems still having the same order as when the search was opened;
                // the index is not checked against the list size.
                CustomerField field = mItems.get(key);
                Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
                field.value = customer.name;
                field.valueCode = String.valueOf(customer.id);
                mItemAdapter.notifyItemChanged(key);
            }
        });

        // The group picker may answer in single or multi mode. Both answers are turned into the
        // same list of {code, name} pairs, which replaces the field's whole selection rather than
        // adding to it.
        startActivityForResultSelectGroup = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Check the result code
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                Intent data = result.getData();
                List<String[]> list = null;
                int key = Integer.valueOf(data.getStringExtra(GroupSelectActivity.EXTRA_KEY));
                CustomerField field = mItems.get(key);
                // A reply without a mode is read as single selection, so the extra is then cast to
                // one Group.
                int mode = data.getIntExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_ONE_SELECT);
                if (mode == GroupSelectActivity.MODE_ONE_SELECT) {
                    Group group = (Group) data.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
                    list = convertGroupToArray(group);
                } else {
                    // In multi mode the same extra key holds an ArrayList of groups, and this
                    // unchecked cast depends on the picker's reply matching the mode it reported.
                    list = convertGroupToArray((ArrayList<Group>) data.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP));
                }
                field.selectedList = list;
                mItemAdapter.notifyItemChanged(key);
            }
        });

        // Works like the group handler for activity areas: either reply shape becomes {code, name}
        // pairs that replace the field's selectedList before the row is redrawn.
        startActivityForResultArea = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            // Check the result code
            if (result.getResultCode() == android.app.Activity.RESULT_OK) {
                Intent data = result.getData();
                List<String[]> list = null;
                int key = Integer.valueOf(data.getStringExtra(ActivityAreaSelectActivity.EXTRA_KEY));
                CustomerField field = mItems.get(key);
                int mode = data.getIntExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_ONE_SELECT);
                if (mode == ActivityAreaSelectActivity.MODE_ONE_SELECT) {
                    ActivityArea area = (ActivityArea) data.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
                    list = convertAreaToArray(area);
                } else {
                    list = convertAreaToArray((ArrayList<ActivityArea>) data.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY));
                }
                field.selectedList = list;
                mItemAdapter.notifyItemChanged(key);
            }
        });

        FrameLayout btnOpenContact = findViewById(R.id.btnOpenContact);

        // Importing from a contact is offered only for new customers, so the button and its
        // launcher exist only outside edit mode.
        if (mSelectMode == CustomerField.SelectMode.edit)
            btnOpenContact.setVisibility(View.GONE);
        else {
            // Rebuilds mItems from a picked contact. Name and comment fields take the contact's
            // name and note. For mobile, telephone, email and website, the first field of each
            // mode takes the contact's first value, and each further value gets a new duplicate
            // row right after it. All other fields are carried over as they are.
            ActivityResultLauncher<Intent> launcher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                // fill the fields from the picked contact
                if (result.getResultCode() == RESULT_OK) {
                    Intent data = result.getData();
                    ContactModel contact = data.getParcelableExtra("selected_contact");

                    List<CustomerField> newList = new LinkedList<>();
                    // Each flag becomes 1 once a field of that mode has taken the contact's
                    // values, so only the first field of a mode expands. Later fields of the same
                    // mode, including duplicates added earlier, are copied over with their current
                    // values.
                    int duplicateMobile = 0;
                    int duplicateTelephone = 0;
                    int duplicateEmail = 0;
                    int duplicateWebsite = 0;

                    for (CustomerField field : mItems
                    ) {
                        // The loading placeholder is kept, so an import that finishes before the
                        // fields arrive still leaves the progress row and the save block in place.
                        if (field == null) {
                            newList.add(null);
                            continue;
                        }
                        // set name
                        if (field.mode == CustomerField.fieldMode.name) {
                            field.value = contact.name;
                            newList.add(field);
                        }
                        // comment
                        else if (field.mode == CustomerField.fieldMode.comment) {
                            field.value = contact.note;
                            newList.add(field);
                        }
                        // mobile
                        else if (field.mode == CustomerField.fieldMode.mobile) {
                            // If the contact has no values of this kind, the field keeps its
                            // current value and the flag stays 0, so the next field of this mode
                            // gets its turn. Example: with mobiles [A, B, C] and one mobile field,
                            // that field gets A and two duplicate rows get B and C, giving three
                            // rows.
                            if (duplicateMobile == 0 && !contact.mobile.isEmpty())
                                for (int i = 0; i <= contact.mobile.size() - 1; i++) {
                                    if (i == 0) {
                                        field.value = contact.mobile.get(i);
                                        newList.add(field);
                                        duplicateMobile = 1;
                                    } else {
                                        // Each extra value gets a new field built from the same
                                        // definition and marked isDuplicate, so its row shows a
                                        // remove button and no add button.
                                        CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                        f.isDuplicate = true;
                                        f.value = contact.mobile.get(i);
                                        newList.add(f);
                                    }
                                }
                            else
                                newList.add(field);
                        }
                        // telephone
                        else if (field.mode == CustomerField.fieldMode.telephone) {
                            if (duplicateTelephone == 0 && !contact.telephone.isEmpty())
                                for (int i = 0; i <= contact.telephone.size() - 1; i++) {
                                    if (i == 0) {
                                        field.value = contact.telephone.get(i);
                                        newList.add(field);
                                        duplicateTelephone = 1;
                                    } else {
                                        CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                        f.isDuplicate = true;
                                        f.value = contact.telephone.get(i);
                                        newList.add(f);
                                    }
                                }
                            else
                                newList.add(field);
                        }
                        // email
                        else if (field.mode == CustomerField.fieldMode.email) {
                            if (duplicateEmail == 0 && !contact.email.isEmpty())
                                for (int i = 0; i <= contact.email.size() - 1; i++) {
                                    if (i == 0) {
                                        field.value = contact.email.get(i);
                                        newList.add(field);
                                        duplicateEmail = 1;
                                    } else {
                                        CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                        f.isDuplicate = true;
                                        f.value = contact.email.get(i);
                                        newList.add(f);
                                    }
                                }
                            else
                                newList.add(field);
                        }
                        // website
                        else if (field.mode == CustomerField.fieldMode.website) {
                            if (duplicateWebsite == 0 && !contact.website.isEmpty())
                                for (int i = 0; i <= contact.website.size() - 1; i++) {
                                    if (i == 0) {
                                        field.value = contact.website.get(i);
                                        newList.add(field);
                                        duplicateWebsite = 1;
                                    } else {
                                        CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                        f.isDuplicate = true;
                                        f.value = contact.website.get(i);
                                        newList.add(f);
                                    }
                                }
                            else
                                newList.add(field);
                        } else
                            newList.add(field);
                    }

                    // The adapter reads mItems directly, so replacing the reference is enough for
                    // the next notify to pick up the new rows.
                    mItems = newList;

                    // A full refresh is used because rows may have been inserted at several
                    // places, which single-item notifications would not describe.
                    runOnUiThread(() ->
                            mItemAdapter.notifyDataSetChanged()
                    );
                }
            });

            ImageView imgOpenContact = findViewById(R.id.btnOpenContactImg);
            imgOpenContact.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_card_account_details)
                    .apply(iconicsDrawable -> {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setSizeXPx(56);
                        iconicsDrawable.setSizeYPx(56);
                        return null;
                    })
            );

            // The picker reports the chosen contact under the "selected_contact" extra that the
            // launcher above reads.
            btnOpenContact.setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, ContactPickerActivity.class);
                launcher.launch(intent);
            });
        }
    }

    @Override
    public void onResume() {
        // ALWAYS_HIDDEN keeps the keyboard closed each time the screen comes back to the front,
        // for example after one of the picker activities closes.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        super.onResume();
    }

    //region update or insert

    private void saveCustomer() {
        // noError becomes false at the first failing field; counter follows the adapter position,
        // because list index and row position are the same.
        boolean noError = true;
        int counter = 0;

        // A null entry means the fields are not loaded, or failed to load, so the tap is ignored
        // without a message.
        if (mItems.contains(null))
            return;

        for (CustomerField field : mItems
        ) {
            // A required group, leadSources or activity field fails when selectedList is empty.
            // Any other required field fails when value is empty. A field that is not required
            // never fails. Example: a required activity field with no chips fails whatever its
            // value text holds.
            if (field.required ? field.mode == CustomerField.fieldMode.group ||
                    field.mode == CustomerField.fieldMode.leadSources ||
                    field.mode == CustomerField.fieldMode.activity ? field.selectedList.isEmpty() : field.value.isEmpty() : false) {
                // -- set err
                field.touched = true;
                mItemAdapter.notifyItemChanged(counter);

                // Only the first failing row is scrolled to, but every failing row is marked and
                // redrawn.
                if (noError)
                    // -- scroll to the first error
                    mRecyclerView.scrollToPosition(counter);
                // -- flag error
                noError = false;
            }
            counter++;
        }

        if (!noError)
            return;

        // The loading dialog stays open until one of the two callbacks dismisses it.
        DialogLoading loading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
        loading.show(getSupportFragmentManager(), "");

        // The same field objects the holders edit are sent, so the saved values are exactly what
        // the rows show, duplicates included.
        CustomerField.save(mActivity, mCustCode, mIsCompany, mItems, new CustomerField.saveListener() {
            @Override
            public void success(int newCustCode) {
                loading.dismiss();
                Intent i = new Intent();
                i.putExtra(EXTRA_CUSTOMER_ID, newCustCode);
                i.putExtra(EXTRAS_IS_COMPANY, mIsCompany);
                mActivity.setResult(RESULT_OK, i);
                mActivity.finish();
                if (mShowToast)
                    if (mIsCompany)
                        Utility.showToastInThread(mActivity, getString(R.string.abc_save_company_success), 3000);
                    else
                        Utility.showToastInThread(mActivity, getString(R.string.abc_save_person_success), 3000);

                AnalyticsUtility.setEvent(mActivity, "customer", mCustCode != 0 ? "edit customer" : "insert customer");
            }

            @Override
            public void error(String message) {

                // On failure the form stays open with every value intact, so the user can correct
                // the input and tap OK again.
                mActivity.runOnUiThread(() -> {
                    // -- show error message
                    Utility.showToastInThread(mActivity, message, 1000);

                    // --
                    loading.dismiss();
                });
            }
        });
    }

    /**
     * Single source of rows for ItemAdapter: index i is adapter position i. Holders, launcher
     * callbacks and saveCustomer all read and change this list, and null appears only as the
     * loading placeholder.
     */
    private List<CustomerField> mItems = new ArrayList<>();

    /**
     * The placeholder is added first so a progress row shows at once; on success the whole list is
     * replaced by the server's fields.
     */
    private void getFields() {
        // add item for progress
        mItems.add(null);

        // service
        mWebService = CustomerField.select(mActivity, mIsCompany, mSelectMode, mCustCode, new CustomerField.selectListener() {
            @Override
            public void success(List<CustomerField> fields, boolean allowDelete, boolean allowEdit) {

                mActivity.runOnUiThread(() -> {
                    // Clearing also removes the null placeholder, which unblocks saveCustomer.
                    mItems.clear();
                    // A number handed over by the calling popup fills the telephone fields.
                    for (CustomerField field : fields)
                        if (field.mode == CustomerField.fieldMode.telephone && !mTelephone.isEmpty())
                            field.value = mTelephone;
                    mItems.addAll(fields);
                    mItemAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void error(String message) {
                // show message
                Utility.showToastInThread(mActivity, message, 1000);
            }
        });
    }

    //endregion

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The field request may still be running when the screen closes, so it is cancelled here.
        if (mWebService != null)
            mWebService.cancel();
    }

    //region adapter

    interface ChangeTextListener {
        /**
         * Receives the full text of the EditText after each change.
         */
        void change(String strChangedText);
    }

    /**
     * Passes each text change on as a string to a listener that is set after the watcher is
     * attached. The text holder creates a new watcher on every bind, so a recycled EditText never
     * writes into the field it showed before.
     */
    private class MyTextWatcher implements TextWatcher {
        private ChangeTextListener listener;

        public void setListener(ChangeTextListener listener) {
            this.listener = listener;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // The listener can be null in the short gap between addTextChangedListener and
            // setListener, and for the watcher created in the holder's constructor.
            if (listener != null)
                listener.change(s.toString());
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Implemented by every holder except the progress row; onBindViewHolder casts to this
     * interface for every other row.
     */
    interface UserFieldHolder {
        void setupView(CustomerField field, int position);
    }

    /**
     * Maps each CustomerField in mItems to one of six row layouts and passes binding on to the
     * holder's setupView.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Negative for the null placeholder; the other values only need to be distinct for
         * RecyclerView's view pools.
         */
        private final int VIEW_TYPE_PROGRESS = -1;
        private final int VIEW_TYPE_TEXT = 1;
        private final int VIEW_TYPE_LINK = 2;
        private final int VIEW_TYPE_CHECK = 3;
        private final int VIEW_TYPE_CHIPS = 4;
        private final int VIEW_TYPE_RATING = 5;
        private int COLOR_ICON = Color.parseColor("#666666");
        private int COLOR_UN_ACTIVE = Color.parseColor("#bbbbbb");
        private int COLOR_ACTION = Color.parseColor("#bbbbbb");
        private int COLOR_INACTIVE = Color.parseColor("#bbbbbb");
        private int COLOR_ERROR = Color.parseColor("#f44336");
        private int COLOR_TEXT_TITLE = Color.parseColor("#999999");
        /**
         * Converted from 16 dp in the constructor, because converting needs a Context.
         */
        private int MARGIN_FIELD;
        /**
         * Appended to the title and hint of every required field.
         */
        private String REQUIRED_TEXT = "(*)";

        ItemAdapter() {
            MARGIN_FIELD = (int) Utility.convertDpToPixel(16.0F, mContext);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The checks run in order, so a boolean-typed field is always a checkbox whatever its
            // mode, rating comes before chips, and anything not matched becomes a free-text row.
            CustomerField field = mItems.get(position);

            if (field == null)
                return VIEW_TYPE_PROGRESS;

            else if (field.type == CustomerField.fieldType.boolean_)
                return VIEW_TYPE_CHECK;

            else if (field.mode == CustomerField.fieldMode.rating)
                return VIEW_TYPE_RATING;

            else if (field.mode == CustomerField.fieldMode.group ||
                    field.mode == CustomerField.fieldMode.leadSources ||
                    field.mode == CustomerField.fieldMode.activity)
                return VIEW_TYPE_CHIPS;

            else if (field.mode == CustomerField.fieldMode.prefix ||

                    field.mode == CustomerField.fieldMode.company ||
                    field.mode == CustomerField.fieldMode.place ||

                    field.type == CustomerField.fieldType.date_ ||
                    field.type == CustomerField.fieldType.list_ ||

                    field.type == CustomerField.fieldType.customerLink_ ||
                    field.type == CustomerField.fieldType.factorLink_
            )
                return VIEW_TYPE_LINK;
            else
                return VIEW_TYPE_TEXT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // Each view type gets its own layout and holder class; the progress layout is shared
            // with the inbox list.
            if (viewType == VIEW_TYPE_PROGRESS) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new ItemViewHolderProgress(view);

            } else if (viewType == VIEW_TYPE_TEXT) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_edittext, parent, false);
                return new ItemViewHolder_text(view);

            } else if (viewType == VIEW_TYPE_LINK) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_textview, parent, false);
                return new ItemViewHolder_link(view);

            } else if (viewType == VIEW_TYPE_CHECK) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_checkbox, parent, false);
                return new ItemViewHolder_check(view);

            } else if (viewType == VIEW_TYPE_CHIPS) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_chips, parent, false);
                return new ItemViewHolder_chips(view);

            } else if (viewType == VIEW_TYPE_RATING) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_field_rating, parent, false);
                return new ItemViewHolder_rating(view);

            } else {
                // Not reached in practice, since getItemViewType returns only the six types
                // handled above.
                return null;
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // The progress row has nothing to bind.
            if (holder instanceof ItemViewHolderProgress) {
                ItemViewHolderProgress progressHolder = (ItemViewHolderProgress) holder;
            } else {
                // Every other holder implements UserFieldHolder, so this cast matches the types
                // created in onCreateViewHolder.
                CustomerField field = mItems.get(position);
                ((UserFieldHolder) holder).setupView(field, position);
            }
        }

        /**
         * Free-text row. Typing writes into field.value on each keystroke, the close button clears
         * or removes the row, and the add button inserts a duplicate row below.
         */
        class ItemViewHolder_text extends RecyclerView.ViewHolder implements UserFieldHolder {

            public RelativeLayout layout;
            public EditText editText;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView btnAdd;
            public View line1;
            public MyTextWatcher myTextWatcher;

            public ItemViewHolder_text(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                editText = itemView.findViewById(R.id.editText);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                btnAction = itemView.findViewById(R.id.btnAction);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                btnAdd = itemView.findViewById(R.id.btnAdd);
                line1 = itemView.findViewById(R.id.line1);

                // The watcher created here is replaced on every bind; it is kept in a field so
                // setupView can remove it first.
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
            }

            @Override
            public void setupView(CustomerField field, int position) {
                // The old watcher must come off before the value is written, or showing this
                // field's value would fire the previous field's listener and overwrite its value.
                editText.removeTextChangedListener(myTextWatcher);

                // set hint
                editText.setKeyListener(null);
                editText.setHint(field.title + (field.required ? REQUIRED_TEXT : ""));

                // title
                FontFace.instance.setFont(txtTitle, field.title + (field.required ? REQUIRED_TEXT : ""));

                // value
                FontFace.instance.setFont(editText, field.value);

                // events
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
                // Edits update only the row's own views, with no adapter notify, so the EditText
                // is not rebound and keeps focus while typing.
                myTextWatcher.setListener(strChangedText -> {
                    field.value = strChangedText;
                    setActive(field);
                    setError(field);
                });

                // -- mouse click for set touch
                editText.setOnClickListener(view -> {
                    field.touched = true;
                });

                // set text style type
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);

                if (field.mode == CustomerField.fieldMode.name) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else if (field.type == CustomerField.fieldType.int_ ||
                        field.mode == CustomerField.fieldMode.post) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (field.type == CustomerField.fieldType.float_) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER |
                            InputType.TYPE_NUMBER_FLAG_SIGNED |
                            InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    // The digits listener allows a sign and a decimal point. It is set after
                    // setInputType because setInputType would replace it.
                    editText.setKeyListener(DigitsKeyListener.getInstance(true, true));
                } else if (field.mode == CustomerField.fieldMode.email ||
                        field.mode == CustomerField.fieldMode.website) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (field.mode == CustomerField.fieldMode.telephone ||
                        field.mode == CustomerField.fieldMode.fax ||
                        field.mode == CustomerField.fieldMode.mobile) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (field.mode == CustomerField.fieldMode.address ||
                        field.mode == CustomerField.fieldMode.comment) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Multi-line address and comment fields lose the enter action, so the enter
                    // key adds a new line instead of an IME action.
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    editText.setSingleLine(false);
                }

                // set action
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                            return null;
                        }));

                // icon
                setIconField(imgIcon, field);

                // set active & error
                setActive(field);
                setError(field);

                // set delete & add
                btnAction.setOnClickListener(view -> {
                    if (!field.value.isEmpty()) {
                        // -- flag touch
                        field.touched = true;

                        // -- delete value
                        field.value = "";
                        field.valueCode = "";
                        // setText fires the new watcher, which writes the empty string into value
                        // again and refreshes the row.
                        editText.setText(field.value);

                        // set active & error
                        setActive(field);
                        setError(field);
                    } else if (field.isDuplicate) {
                        // -- remove item
                        mItems.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mItems.size());
                    }
                });
                // The add button label includes the field title through a formatted string
                // resource.
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, field.title));
                // A duplicate row sits tight under its original with no top padding and no icon,
                // and it cannot spawn further duplicates.
                if (field.isDuplicate) {
                    // -- hide
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);

                    // --
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);

                    // Fields of type main_ cannot be repeated, so their add button is hidden.
                    if (field.type != CustomerField.fieldType.main_)
                        btnAdd.setOnClickListener(view -> {
                            // -- create new field
                            CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                            f.isDuplicate = true;
                            // The new row goes directly after this one, built from the same
                            // definition and marked isDuplicate. Re-notifying from position onward
                            // refreshes the captured indexes of the rows that moved down.
                            mItems.add(position + 1, f);
                            notifyItemInserted(position + 1);
                            notifyItemRangeChanged(position, mItems.size());
                        });
                    else
                        btnAdd.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * The floating title shows only when there is text, since the hint already shows the
             * title otherwise. The clear button shows on filled rows and always on duplicate rows,
             * because there it also serves as the remove button.
             */
            private void setActive(CustomerField field) {
                if (field.value.isEmpty()) {
                    if (field.isDuplicate)
                        btnAction.setVisibility(View.VISIBLE);
                    else
                        btnAction.setVisibility(View.GONE);
                    txtTitle.setVisibility(View.INVISIBLE);
                } else {
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }

                if (field.isDuplicate)
                    btnAction.setVisibility(View.VISIBLE);
            }

            /**
             * An error needs all three: the field is required, touched, and empty. Untouched
             * required fields stay neutral until saveCustomer marks them touched.
             */
            private void setError(CustomerField field) {
                boolean hasErr = field.required && field.touched ?
                        field.value.isEmpty() :
                        false;
                if (hasErr) {
                    setIconField(imgIcon, field, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, field);
                    line1.setBackgroundColor(COLOR_ICON);
                    editText.setHintTextColor(COLOR_UN_ACTIVE);
                }
            }
        }

        /**
         * Read-only value row. The value is chosen by tapping, which opens a date picker, list
         * dialog, customer or company search, or place dialog depending on type and mode. Close
         * and add work as in the text row.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder implements UserFieldHolder {

            public RelativeLayout layout;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;
            public View line1;

            public ItemViewHolder_link(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                btnAction = itemView.findViewById(R.id.btnAction);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtValue = itemView.findViewById(R.id.txtValue);
                btnAdd = itemView.findViewById(R.id.btnAdd);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(CustomerField field, int position) {

                // icon
                setIconField(imgIcon, field);
                // Company records show a business icon on the prefix field instead of the icon
                // CustomerField.getIcon gives.
                if (mIsCompany && field.mode == CustomerField.fieldMode.prefix)
                    imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_business)
                            .apply(iconicsDrawable -> {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                                return null;
                            }));

                // action
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                            return null;
                        }));

                // title
                FontFace.instance.setFont(txtTitle, field.title + (field.required ? REQUIRED_TEXT : ""));

                // set active & error
                setActive(field);
                setError(field);

                // set delete & add
                btnAction.setOnClickListener(view -> {
                    if (!field.value.isEmpty()) {
                        // -- flag touch
                        field.touched = true;

                        // -- delete value
                        field.value = "";
                        field.valueCode = "";

                        // set active & error
                        setActive(field);
                        setError(field);
                    } else if (field.isDuplicate) {
                        // -- remove item
                        mItems.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mItems.size());
                    }
                });
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, field.title));
                if (field.isDuplicate) {
                    // -- hide
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);

                    // --
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);

                    if (field.type != CustomerField.fieldType.main_)
                        btnAdd.setOnClickListener(view -> {
                            // -- create new field
                            CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                            f.isDuplicate = true;
                            mItems.add(position + 1, f);
                            notifyItemInserted(position + 1);
                            notifyItemRangeChanged(position, mItems.size());
                        });
                    else
                        btnAdd.setVisibility(View.INVISIBLE);
                }

                // setOnClickListener
                txtValue.setOnClickListener(v -> {
                    // -- flag touch
                    field.touched = true;

                    // -- open select dialog
                    if (field.type == CustomerField.fieldType.date_) {
                        // The current value is parsed in the user's language so the picker opens
                        // on the date already stored; the new date is stored back in short form.
                        DateTimeUtility.DateTimeObj selectDate = DateTimeUtility.getDate(mContext, UserCurrent.getInstance().language, field.value);

                        DateTimeUtility.showDatePicker(mActivity, (selectDate), newDate -> {
                            // -- set value
                            field.value = newDate.getShortDate();

                            // -- set active
                            setActive(field);
                            setError(field);
                        });
                    } else if (field.type == CustomerField.fieldType.list_ ||
                            field.mode == CustomerField.fieldMode.prefix) {
                        // Each list entry is a {code, label} pair: the chosen index puts the code
                        // in valueCode and the label in value.
                        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                            field.valueCode = field.list.get(which)[0];
                            field.value = field.list.get(which)[1];

                            // set active & error
                            setActive(field);
                            setError(field);
                        };

                        Utility.createDialog(mActivity, field.list, onClickListener);
                    } else if (field.type == CustomerField.fieldType.customerLink_) {
                        // -- open search customer activity
                        Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                        // The row index travels with the search and comes back to
                        // startActivityForResultCustomer to locate this row.
                        intent.putExtra(CustomerSearchActivity.EXTRA_KEY, String.valueOf(position));
                        startActivityForResultCustomer.launch(intent);
                    } else if (field.type == CustomerField.fieldType.factorLink_) {
                        // -- not available yet
                        Utility.showToast(mContext, "coming soon", 1000);

                        // -- reset value
                        field.value = "";

                        // set active & error
                        setActive(field);
                        setError(field);

                    } else if (field.mode == CustomerField.fieldMode.company) {

                        // -- open search company activity
                        Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                        // Company search uses the same launcher as customer links, so the reply
                        // fills value and valueCode in the same way.
                        intent.putExtra(EXTRAS_IS_COMPANY, true);
                        intent.putExtra(CustomerSearchActivity.EXTRA_KEY, String.valueOf(position));
                        startActivityForResultCustomer.launch(intent);

                    } else if (field.mode == CustomerField.fieldMode.place) {

                        PlaceSelectDialog dialog = PlaceSelectDialog.newInstance()
                                .setListener(place -> {
                                    // -- set value
                                    field.value = place.name;
                                    field.valueCode = place.code;

                                    // A place with a number adds it to both parts. Example: name
                                    // X, code 12 and number 3 give value "X(3)" and valueCode
                                    // "12,3"; without a number they stay "X" and "12".
                                    if (!place.number.isEmpty()){
                                        field.value += "("+place.number+")";
                                        field.valueCode += ","+place.number;
                                    }

                                    // -- set active
                                    setActive(field);
                                    setError(field);
                                });
                        dialog.show(mActivity.getSupportFragmentManager(), "");

                    }
                });
            }

            /**
             * When empty, the value text shows the title in the inactive color as a placeholder
             * and the floating title hides; when filled, the value shows in black.
             */
            private void setActive(CustomerField field) {
                if (field.value.isEmpty()) {
                    FontFace.instance.setFont(txtValue, field.title + (field.required ? REQUIRED_TEXT : ""));
                    txtValue.setTextColor(COLOR_INACTIVE);

                    if (field.isDuplicate)
                        btnAction.setVisibility(View.VISIBLE);
                    else
                        btnAction.setVisibility(View.GONE);

                    txtTitle.setVisibility(View.INVISIBLE);
                } else {
                    FontFace.instance.setFont(txtValue, field.value);
                    txtValue.setTextColor(Color.BLACK);

                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Uses the same error rule as the text row. On the non-error path the company prefix
             * icon is restored, since setIconField would otherwise replace it.
             */
            private void setError(CustomerField field) {
                boolean hasErr = field.required && field.touched ?
                        field.value.isEmpty() :
                        false;
                if (hasErr) {
                    setIconField(imgIcon, field, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, field);
                    if (mIsCompany && field.mode == CustomerField.fieldMode.prefix)
                        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_business)
                                .apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                                    return null;
                                }));
                    line1.setBackgroundColor(COLOR_ICON);
                    if (field.value.isEmpty())
                        txtValue.setTextColor(COLOR_UN_ACTIVE);
                    else
                        txtValue.setTextColor(Color.BLACK);
                }
            }
        }

        /**
         * Three-state checkbox row: value "" is undetermined, "1" is active and "0" is inactive,
         * each with its own icon and label.
         */
        class ItemViewHolder_check extends RecyclerView.ViewHolder implements UserFieldHolder {

            public RelativeLayout layout;
            public ImageView imgIcon;
            public ImageView imgCheck;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;
            public View line1;

            public ItemViewHolder_check(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                imgCheck = itemView.findViewById(R.id.imgCheck);
                btnAction = itemView.findViewById(R.id.btnAction);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtValue = itemView.findViewById(R.id.txtValue);
                btnAdd = itemView.findViewById(R.id.btnAdd);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(CustomerField field, int position) {

                // icon
                setIconField(imgIcon, field);

                // title
                FontFace.instance.setFont(txtTitle, field.title + (field.required ? REQUIRED_TEXT : ""));

                // set action
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ACTION));
                            return null;
                        }));

                // set active & error
                setActive(field);
                setError(field);

                // -- cycle value: empty -> 1 -> 0 -> empty
                imgCheck.setOnClickListener(view -> {
                    // Any value other than "", "1" or "0", for example one loaded from the server,
                    // is left unchanged by a tap.
                    if (field.value.isEmpty())
                        field.value = "1";
                    else if (field.value.equals("1"))
                        field.value = "0";
                    else if (field.value.equals("0"))
                        field.value = "";
                    setActive(field);
                    setError(field);
                });

                // set delete & add
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, field.title));
                // For a duplicate checkbox the close button always removes the row; it has no
                // clear step as the text and link rows have.
                if (field.isDuplicate) {
                    // -- hide
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);

                    // --
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);

                    btnAction.setOnClickListener(view -> {
                        // -- remove item
                        mItems.remove(position);
                        notifyItemRemoved(position);
                        notifyItemRangeChanged(position, mItems.size());
                    });
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    // A non-duplicate checkbox row has no close button, so its value can only be
                    // reset by cycling back to empty.
                    btnAction.setVisibility(View.GONE);

                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);

                    // Unlike the text and link rows, every non-duplicate checkbox row can be
                    // repeated, main_ type included.
                    btnAdd.setOnClickListener(view -> {
                        // -- create new field
                        CustomerField f = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                        f.isDuplicate = true;
                        mItems.add(position + 1, f);
                        notifyItemInserted(position + 1);
                        notifyItemRangeChanged(position, mItems.size());
                    });
                }
            }

            /**
             * Maps "" to the undetermined label and blank box, "1" to the active label and marked
             * box, and any other value to the inactive label and close box.
             */
            private void setActive(CustomerField field) {
                String text = "";
                if (field.value.isEmpty()) {
                    text = getString(R.string.abc_indeterminate);
                    txtValue.setTextColor(COLOR_INACTIVE);

                    imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_checkbox_blank_outline)
                            .apply(iconicsDrawable -> {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.BLACK));
                                return null;
                            }));
                } else {
                    txtValue.setTextColor(Color.BLACK);
                    if (field.value.equals("1")) {
                        text = getString(R.string.abc_active);
                        imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_checkbox_marked)
                                .apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorAccent)));
                                    return null;
                                }));
                    } else {
                        text = getString(R.string.abc_inactive);
                        imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close_box)
                                .apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_INACTIVE));
                                    return null;
                                }));
                    }
                }

                FontFace.instance.setFont(txtValue, text);
            }

            /**
             * A required checkbox counts as empty only in the undetermined state; "0" is a valid
             * answer.
             */
            private void setError(CustomerField field) {
                boolean hasErr = field.required && field.touched ?
                        field.value.isEmpty() :
                        false;
                if (hasErr) {
                    setIconField(imgIcon, field, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, field);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }
        }

        /**
         * Multi-value row for group, activity and leadSources fields. The selection lives in
         * field.selectedList as {code, name} pairs and is shown as chips; before anything is
         * chosen the title shows as a tappable placeholder.
         */
        class ItemViewHolder_chips extends RecyclerView.ViewHolder implements UserFieldHolder {

            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;
            public ChipsView chipsView;
            public View line1;

            public ItemViewHolder_chips(View itemView) {
                super(itemView);

                imgIcon = itemView.findViewById(R.id.imgIcon);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtValue = itemView.findViewById(R.id.txtValue);
                chipsView = itemView.findViewById(R.id.chipsView);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(CustomerField field, int position) {

                // icon
                setIconField(imgIcon, field);

                // title
                FontFace.instance.setFont(txtTitle, field.title + (field.required ? REQUIRED_TEXT : ""));
                // txtValue shows the title as a placeholder until the selection is non-empty;
                // setActive then swaps it for the chips.
                FontFace.instance.setFont(txtValue, field.title + (field.required ? REQUIRED_TEXT : ""));
                txtValue.setTextColor(COLOR_INACTIVE);

                // setOnClickListener
                View.OnClickListener listener = v -> {
                    // -- open activity select
                    if (field.mode == CustomerField.fieldMode.group) {
                        Intent intent = new Intent(mActivity, GroupSelectActivity.class);
                        // In edit mode the group picker opens in multi-select with the current
                        // groups preselected; in insert mode it opens in single-select with
                        // nothing preselected.
                        if (mSelectMode == CustomerField.SelectMode.edit) {
                            LinkedList<Group> groupList = convertArrayToGroup(field.selectedList);
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MULTI_SELECT);
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, groupList);
                        } else
                            intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_ONE_SELECT);
                        intent.putExtra(GroupSelectActivity.EXTRA_KEY, String.valueOf(position));

                        startActivityForResultSelectGroup.launch(intent);

                    } else if (field.mode == CustomerField.fieldMode.activity) {

                        // Activity areas always open in multi-select with the current selection
                        // passed in.
                        LinkedList<ActivityArea> areaList = convertArrayToActivityArea(field.selectedList);

                        Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
                        intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MULTI_SELECT);
                        intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY, areaList);
                        intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, String.valueOf(position));

                        startActivityForResultArea.launch(intent);

                    } else if (field.mode == CustomerField.fieldMode.leadSources) {
                        // -- select lead sources
                        DialogInterface.OnClickListener onClickListener = (dialog, which) -> {
                            String[] resultArray = field.list.get(which);
                            boolean check = false;
                            for (String[] itemCheck : field.selectedList
                            ) {
                                if (itemCheck[0].equals(resultArray[0])) {
                                    check = true;
                                    break;
                                }
                            }
                            if (!check) {
                                field.selectedList.add(resultArray);
                            }

                            notifyItemChanged(position);
                        };

                        Utility.createDialog(mActivity, field.list, onClickListener);
                    }
                };

                // set color chips
                if (field.mode == CustomerField.fieldMode.group)
                    chipsView.setChipsColorRes(R.color.colorPrimary);
                else if (field.mode == CustomerField.fieldMode.activity)
                    chipsView.setChipsColorRes(R.color.colorAccent);
                else if (field.mode == CustomerField.fieldMode.leadSources)
                    chipsView.setChipsColor(Color.parseColor("#00C853"));
                txtValue.setOnClickListener(listener);
                chipsView.setOnClickListener(listener);

                // set mode chips
                chipsView.setShowPicture(false);
                // Chips are cleared before the current selection is added, because the holder may
                // be recycled from another field.
                chipsView.clear();

                // setOnChangeListener
                chipsView.setOnChangeListener(null);

                List<ChipsViewItem> list = convertArrayToChips(field.selectedList);
                chipsView.addChips(list);

                // User changes to the chips, such as removing one, replace selectedList with a
                // fresh pair list built from the chips.
                chipsView.setOnChangeListener(chips -> {
                    // -- flag touch
                    field.touched = true;

                    field.selectedList = convertChipsToArray(chips);

                    // -- adjust active & error
                    setActive(field);
                    setError(field);
                });

                // set active & error
                setActive(field);
                setError(field);
            }

            /**
             * Each {code, name} pair becomes a chip with Id from element 0 and Text from element
             * 1.
             */
            private List<ChipsViewItem> convertArrayToChips(List<String[]> list) {
                List<ChipsViewItem> chips = new LinkedList<>();
                for (String[] item : list
                ) {
                    ChipsViewItem chip = new ChipsViewItem();
                    chip.Id = item[0];
                    chip.Text = item[1];
                    chips.add(chip);
                }
                return chips;
            }

            /**
             * The reverse of convertArrayToChips, giving pairs in the order the chips are listed.
             */
            private List<String[]> convertChipsToArray(List<ChipsViewItem> list) {
                List<String[]> result = new LinkedList<>();
                for (ChipsViewItem chip : list
                ) {
                    String[] array = new String[2];
                    array[0] = chip.Id;
                    array[1] = chip.Text;
                    result.add(array);
                }
                return result;
            }

            /**
             * With a selection, the chips show and the placeholder text is GONE; with none, the
             * chips are only made INVISIBLE, so their space stays reserved.
             */
            private void setActive(CustomerField field) {
                if (field.selectedList.size() > 0) {
                    txtTitle.setVisibility(View.VISIBLE);
                    txtValue.setVisibility(View.GONE);
                    chipsView.setVisibility(View.VISIBLE);
                } else {
                    txtTitle.setVisibility(View.INVISIBLE);
                    txtValue.setVisibility(View.VISIBLE);
                    chipsView.setVisibility(View.INVISIBLE);
                }
            }

            /**
             * For chip rows, empty means no selected entries, which matches the check in
             * saveCustomer.
             */
            private void setError(CustomerField field) {
                boolean hasErr = field.required && field.touched ?
                        field.selectedList.size() == 0 :
                        false;
                if (hasErr) {
                    setIconField(imgIcon, field, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, field);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }
        }

        /**
         * Star rating row that stores the rating as a whole number string in field.value.
         */
        class ItemViewHolder_rating extends RecyclerView.ViewHolder implements UserFieldHolder {

            public ImageView imgIcon;
            public RatingBar ratingBar;
            public TextView txtTitle;
            public View line1;

            public ItemViewHolder_rating(View itemView) {
                super(itemView);

                imgIcon = itemView.findViewById(R.id.imgIcon);
                ratingBar = itemView.findViewById(R.id.ratingBar);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                line1 = itemView.findViewById(R.id.line1);
            }

            @Override
            public void setupView(CustomerField field, int position) {

                // icon
                setIconField(imgIcon, field);

                // title
                FontFace.instance.setFont(txtTitle, field.title + (field.required ? REQUIRED_TEXT : ""));

                // error
                setError(field);

                // rating
                ratingBar.setOnRatingBarChangeListener(null);
                // An empty value shows zero stars; any other value is parsed as an integer.
                ratingBar.setRating(field.value.isEmpty() ? 0 : Integer.valueOf(field.value));
                ratingBar.setOnRatingBarChangeListener((ratingBar, rating, fromUser) -> {
                    // set value
                    field.value = String.valueOf((int) ratingBar.getRating());

                    // flag touch & error
                    field.touched = true;
                    setError(field);
                });
            }

            private void setError(CustomerField field) {
                // For ratings, "0" counts as empty, so a required rating needs at least one star
                // once touched.
                boolean hasErr = field.required && field.touched ?
                        field.value.isEmpty() || field.value.equals("0") :
                        false;
                if (hasErr) {
                    setIconField(imgIcon, field, COLOR_ERROR);
                    line1.setBackgroundColor(COLOR_ERROR);
                } else {
                    setIconField(imgIcon, field);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }
        }

        /**
         * Draws the field's icon in the normal icon color; the three-argument form is used with
         * COLOR_ERROR to show errors.
         */
        private void setIconField(ImageView imageView, CustomerField field) {
            setIconField(imageView, field, COLOR_ICON);
        }

        private void setIconField(ImageView imageView, CustomerField field, int color) {
            // If CustomerField.getIcon returns null, the view is set to a transparent image so a
            // recycled row does not keep the previous field's icon.
            IIcon icon = CustomerField.getIcon(field);
            if (icon == null)
                imageView.setImageResource(android.R.color.transparent);
            else
                imageView.setImageDrawable(new IconicsDrawable(mContext, icon)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(color));
                            return null;
                        }));
        }

        /**
         * Holder for the loading row that stands in for the null placeholder in mItems.
         */
        class ItemViewHolderProgress extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public ItemViewHolderProgress(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * A single group is wrapped in a one-item list so both reply shapes share the same conversion.
     */
    private List<String[]> convertGroupToArray(Group group) {
        ArrayList<Group> list = new ArrayList<>();
        list.add(group);
        return convertGroupToArray(list);
    }

    /**
     * Each group becomes a {code, name} pair, the format selectedList uses for every chip field.
     */
    private List<String[]> convertGroupToArray(ArrayList<Group> list) {
        List<String[]> result = new LinkedList<>();
        for (Group item : list
        ) {
            String[] array = new String[2];
            array[0] = item.code;
            array[1] = item.name;
            result.add(array);
        }
        return result;
    }

    /**
     * A single area is wrapped in a one-item list, as in convertGroupToArray.
     */
    private List<String[]> convertAreaToArray(ActivityArea area) {
        ArrayList<ActivityArea> list = new ArrayList<>();
        list.add(area);
        return convertAreaToArray(list);
    }

    /**
     * Each area becomes a {code, name} pair for selectedList.
     */
    private List<String[]> convertAreaToArray(ArrayList<ActivityArea> list) {
        List<String[]> result = new LinkedList<>();
        for (ActivityArea item : list
        ) {
            String[] array = new String[2];
            array[0] = item.code;
            array[1] = item.name;
            result.add(array);
        }
        return result;
    }

    /**
     * Builds Group objects from {code, name} pairs so the current selection can be sent to the
     * group picker as a serializable list.
     */
    private LinkedList<Group> convertArrayToGroup(List<String[]> list) {
        LinkedList<Group> result = new LinkedList<>();
        for (String[] item : list
        ) {
            Group group = new Group();
            group.code = item[0];
            group.name = item[1];
            result.add(group);
        }
        return result;
    }

    /**
     * Builds ActivityArea objects from {code, name} pairs to preselect the current areas in the
     * area picker.
     */
    private LinkedList<ActivityArea> convertArrayToActivityArea(List<String[]> list) {
        LinkedList<ActivityArea> result = new LinkedList<>();
        for (String[] item : list
        ) {
            ActivityArea area = new ActivityArea();
            area.code = item[0];
            area.name = item[1];
            result.add(area);
        }
        return result;
    }

    //endregion
}
