/*
 * Shows an editable form of customer fields for a new or existing person or company, and saves it
 * through CustomerField. The launching intent's extras choose the customer id, person or company,
 * and an optional telephone. getFields loads the field definitions, and ItemAdapter renders each
 * CustomerField as one of five row kinds, chosen by its type and mode. Rows write edits straight
 * into the CustomerField objects held in mItems, and the activity and its adapter both read and
 * change that list. Picker screens get the row position as a string extra and hand it back, so
 * onActivityResult can update the same entry. saveCustomer checks the required fields against
 * those objects before calling CustomerField.save and returning the saved id to the caller.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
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

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.ActivityArea.ActivityArea;
import com.garralin.crm.Module.ActivityArea.ActivityAreaSelectActivity;
import com.garralin.crm.Module.Group.Group;
import com.garralin.crm.Module.Group.GroupSelectActivity;
import com.garralin.crm.Module.Place.Place;
import com.garralin.crm.Module.Place.PlaceSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.garralin.crm.View.ContactPicker.ContactModel;
import com.garralin.crm.View.ContactPicker.ContactPickerActivity;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Hosts the field list, the toolbar buttons and the result handling for every picker screen the
 * rows launch. Until the field request answers, mItems holds a single null entry, which the
 * adapter shows as a progress row and which blocks saving.
 */
public class CustomerInsertActivity extends AppCompatActivity {
    /**
     * Extra key for the integer customer id, read on launch and written into the result intent
     * after a successful save. An id of 0, or no such extra, puts the screen in insert mode.
     */
    public static final String EXTRA_CUSTOMER_ID = "custCode";
    /**
     * Extra key for the person or company flag. It picks the toolbar title, goes to the field
     * request and the save call, and is also sent to CustomerSearchActivity when a company row is
     * tapped.
     */
    public static final String EXTRAS_IS_COMPANY = "isCompany";
    /**
     * Extra key for a telephone number that, when non-empty, is written into every telephone field
     * once the fields arrive.
     */
    public static final String EXTRAS_TELEPHONE = "telephone";
    /**
     * Extra key that decides whether a success toast is shown after saving.
     */
    public static final String EXTRAS_SHOW_TOAST = "showToast";
    public static int REQUEST_SAVE_CUSTOMER = 675;

    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * Ordered rows backing the adapter; the adapter reads this field on every call, so replacing
     * the list object (as the contact import does) is seen as long as notifyDataSetChanged
     * follows. A null entry stands for the loading row.
     */
    private List<CustomerField> mItems = new ArrayList<>();
    /**
     * Customer id from the extras; 0 selects insert mode, and the value is passed unchanged to
     * both the field request and the save call.
     */
    private int mCustCode;
    private boolean mIsCompany = false;
    /**
     * Derived from mCustCode in onCreate; it stays null when the intent has no extras, and then
     * every comparison with edit fails, so the screen behaves as an insert screen.
     */
    private CustomerField.SelectMode mSelectMode;
    /**
     * Read from the extras; when true, saveCustomer shows a person or company success toast after
     * the result is set.
     */
    private boolean mShowToast;
    /**
     * Telephone prefill from the extras; the getString default makes it an empty string when the
     * extra is absent, which the prefill check treats as no value.
     */
    private String mTelephone;

    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    /**
     * Handle returned by CustomerField.select, kept only so onDestroy can cancel the pending load;
     * it stays null when getFields never ran.
     */
    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_insert);
        // Keeps the soft keyboard closed on first display, so the first EditText row does not open
        // it by taking focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = this;
        // Drawables and the adapter's dp conversion use the application context, while dialogs and
        // startActivityForResult go through mActivity; the adapter reads mContext when it is
        // built, so this must be set first.
        mContext = getApplicationContext();
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter is attached before getFields runs, so the null placeholder that getFields
        // adds is shown as a progress row straight away.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_CUSTOMER_ID, 0);
            // Example: an intent carrying custCode 57 gives edit mode, and one carrying 0 or no
            // custCode gives insert mode.
            mSelectMode = mCustCode == 0 ? CustomerField.SelectMode.insert : CustomerField.SelectMode.edit;
            mIsCompany = extras.getBoolean(EXTRAS_IS_COMPANY, false);
            mTelephone = extras.getString(EXTRAS_TELEPHONE, "");
            mShowToast = extras.getBoolean(EXTRAS_SHOW_TOAST, false);
            // The field request starts only when extras exist; without them mItems stays empty and
            // the list shows no rows.
            getFields();
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default navigation icon is removed because the layout supplies its own close button.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        // Four titles result from mode times kind: edit company, edit person, add company and add
        // customer. A null mode falls into the add branch.
        if (mSelectMode == CustomerField.SelectMode.edit){
            if (mIsCompany) {
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit_company));
            } else {
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_edit_person));
            }
        }else{
            if (mIsCompany) {
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_add_company));
            } else {
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_add_customer));
            }
        }

        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        // OK never saves directly; saveCustomer first checks every required field and may stop
        // with the list scrolled to an error.
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveCustomer();
            }
        });

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseIcon = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseIcon);

        // Close finishes without setting a result, so the caller receives a canceled result.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        FrameLayout btnOpenContact = (FrameLayout) findViewById(R.id.btnOpenContact);
        // The contact import button is hidden in edit mode; in insert mode it gets its icon and a
        // click handler that opens the contact picker.
        if (mSelectMode == CustomerField.SelectMode.edit) {
            btnOpenContact.setVisibility(View.GONE);
        } else {
            ImageView btnOpenContactIcon = (ImageView) findViewById(R.id.btnOpenContactImg);
            btnOpenContactIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_account_card_details).actionBar().color(Color.WHITE));

            btnOpenContact.setVisibility(View.GONE);
            btnOpenContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, ContactPickerActivity.class);
                    // Request code 6874 is matched in onActivityResult, which spreads the picked
                    // contact's data over the name, comment, mobile, telephone, email and website
                    // rows.
                    startActivityForResult(intent, 6874);
                }
            });
        }
    }

    @Override
    public void onResume() {
        // Forces the keyboard closed every time the screen comes back, for example after a picker
        // activity or a dialog returns.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        super.onResume();
    }

    /**
     * Checks required fields and then saves; the flow is validation, loading dialog,
     * CustomerField.save, and on success a RESULT_OK intent carrying the saved id.
     */
    private void saveCustomer() {
        // A null entry means the fields have not loaded (or their load failed), so there is
        // nothing valid to save and the click is ignored.
        if (mItems.contains(null)) return;
        boolean isValid = true;
        int position=0;
        for (CustomerField userField : mItems) {
            if (userField.required) {
                boolean isLineValid = true;
                // Group, lead source and activity fields keep their data in selectedList as code
                // and name pairs, so they are required to have at least one pair. Every other
                // field is checked by its value string, and the empty string counts as missing.
                if (userField.mode == CustomerField.fieldMode.group || userField.mode == CustomerField.fieldMode.leadSources || userField.mode == CustomerField.fieldMode.activity) {
                    if (userField.selectedList.size() == 0) {
                        isLineValid = false;
                    }
                } else {
                    if (userField.value.equals("")) {
                        isLineValid = false;
                    }
                }

                if (!isLineValid) {
                    // Marking the field touched is what makes its row's setError paint the icon
                    // and underline in the error color on the next bind.
                    userField.touched = true;
                    // Rebinds only this row, so the error coloring appears without refreshing the
                    // whole list.
                    mItemAdapter.notifyItemChanged(position);
                    // scroll only to the first invalid field
                    if (isValid){
                        mRecyclerView.scrollToPosition(position);
                    }
                    // Example: with required rows 2 and 4 empty, both get marked and rebound, but
                    // the list scrolls only to row 2 because isValid has already turned false by
                    // row 4.
                    isValid = false;
                }
            }
            position++;
        }

        // Nothing is sent while any required field is missing; the marked rows stay red until the
        // user fills them, and their own setError clears the color.
        if (!isValid) return;

        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
        dialogLoading.show(getFragmentManager(), "");
        // mItems is passed as it stands, including duplicate rows added with the add-field button
        // and values filled in by pickers.
        CustomerField.save(mActivity, mCustCode, mIsCompany, mItems, new CustomerField.saveListener() {
            @Override
            public void success(int cusCode) {
                dialogLoading.dismiss();

                // The caller receives the saved id under the same key it used to send one in,
                // together with the person or company flag.
                Intent intent = new Intent();
                intent.putExtra(EXTRA_CUSTOMER_ID, cusCode);
                intent.putExtra(EXTRAS_IS_COMPANY, mIsCompany);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                // The toast is requested after finish, through the thread-aware helper, so it can
                // still appear once this screen has closed.
                if (mShowToast){
                    if (mIsCompany){
                        Utility.showToastInThread(mActivity, getString(R.string.abc_save_company_success), 3000);
                    }else{
                        Utility.showToastInThread(mActivity, getString(R.string.abc_save_person_success), 3000);
                    }

                }
                // The analytics label comes from the id the screen was opened with: a non-zero
                // mCustCode is logged as an edit, 0 as an insert.
                AnalyticsUtility.setEvent(mActivity, "customer", (mCustCode != 0 ? "edit customer" : "insert customer"));
            }

            @Override
            public void error(final String msg) {
                // Shows the message and dismisses the dialog on the UI thread, whatever thread the
                // error callback arrives on; the screen stays open so the user can retry.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToastInThread(mActivity, msg, 1000);
                        dialogLoading.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == GroupSelectActivity.REQUEST_CODE_SELECT_GROUP) {
            int position = Integer.valueOf(data.getStringExtra(GroupSelectActivity.EXTRA_KEY));
            CustomerField field = mItems.get(position);

            // The select mode the group picker was launched with decides whether the returned
            // extra is one Group or an ArrayList of them; one-select is the default when the mode
            // is missing.
            int selectMode = data.getIntExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_ONE_SELECT);

            if (selectMode == GroupSelectActivity.MODE_ONE_SELECT) {
                Group group = (Group) data.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
                // The returned selection replaces the previous one entirely, rather than being
                // merged with it.
                field.selectedList = convertGroupToArray(group);
            } else {
                ArrayList<Group> groupList = (ArrayList<Group>) data.getSerializableExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP);
                field.selectedList = convertGroupToArray(groupList);
            }

            // Rebinding the row rebuilds its chips from the new selectedList.
            mItemAdapter.notifyItemChanged(position);

        } else if (resultCode == Activity.RESULT_OK && requestCode == ActivityAreaSelectActivity.REQUEST_CODE_SELECT_ACTIVITY_AREA) {

            int position = Integer.valueOf(data.getStringExtra(ActivityAreaSelectActivity.EXTRA_KEY));
            CustomerField field = mItems.get(position);

            // The same one-or-many handling as for groups, applied to activity areas; the chips
            // row always launches this picker in multi-select mode.
            int selectMode = data.getIntExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_ONE_SELECT);

            if (selectMode == ActivityAreaSelectActivity.MODE_ONE_SELECT) {
                ActivityArea group = (ActivityArea) data.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
                field.selectedList = convertAreaToArray(group);
            } else {
                ArrayList<ActivityArea> areaList = (ArrayList<ActivityArea>) data.getSerializableExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY);
                field.selectedList = convertAreaToArray(areaList);
            }

            mItemAdapter.notifyItemChanged(position);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 487) {

            // Request code 487 comes from both customer-link rows and the company row, which use
            // CustomerSearchActivity; the chosen customer's name becomes the shown value and its
            // id becomes valueCode.
            int position = Integer.valueOf(data.getStringExtra(CustomerSearchActivity.EXTRA_KEY));
            CustomerField field = mItems.get(position);

            Customer group = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            field.value = group.name;
            field.valueCode = String.valueOf(group.id);

            // Only the one row is rebound, so its link view shows the name and the close button.
            mItemAdapter.notifyItemChanged(position);
        }
        else if (resultCode == Activity.RESULT_OK && requestCode == 6874) {
            // The list is rebuilt in order. Name and comment take the contact's name and note, and
            // the first mobile, telephone, email and website row each takes the contact's first
            // entry of that kind. Each further entry becomes a new duplicate row straight after
            // it. Example: mobiles [a, b] and rows [name, mobile, email] give [name, mobile a,
            // duplicate mobile b, email...].
            ContactModel contact = data.getParcelableExtra("selected_contact");
            List<CustomerField> list = new LinkedList<>();

            boolean isMobileSet = false;
            boolean isTelephoneSet = false;
            boolean isEmailSet = false;
            boolean isWebSiteSet = false;
            // Null entries are copied over so the loading placeholder, if still present, keeps its
            // place and keeps saving blocked.
            for (CustomerField field : mItems) {
                if (field == null) {
                    list.add(null);
                    continue;
                }
                if (field.mode == CustomerField.fieldMode.name){
                    field.value = contact.name;
                    list.add(field);
                }else if (field.mode == CustomerField.fieldMode.comment){
                    field.value = contact.note;
                    list.add(field);
                }
                else if (field.mode == CustomerField.fieldMode.mobile){
                    // Once the first row of a kind has been filled, later rows of the same kind
                    // are kept untouched, so a second mobile row in the form does not get the same
                    // numbers again.
                    if (isMobileSet){
                        list.add(field);
                    }else {
                        for (int i = 0; i <= contact.mobile.size()-1; i++) {
                            if (i == 0){
                                field.value = contact.mobile.get(i);
                                list.add(field);
                                isMobileSet=true;
                            }else{
                                // The copy takes the field's id, code, title, mode, type and
                                // option list; the isDuplicate flag gives it the compact layout
                                // and a close button that removes it.
                                CustomerField m = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                m.isDuplicate = true;
                                m.value = contact.mobile.get(i);
                                list.add(m);
                            }
                        }
                    }
                }
                else if (field.mode == CustomerField.fieldMode.telephone){
                    if (isTelephoneSet){
                        list.add(field);
                    }else {
                        for (int i = 0; i <= contact.telephone.size()-1; i++) {
                            if (i == 0){
                                field.value = contact.telephone.get(i);
                                list.add(field);
                                isTelephoneSet=true;
                            }else{
                                CustomerField m = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                m.isDuplicate = true;
                                m.value = contact.telephone.get(i);
                                list.add(m);
                            }
                        }
                    }
                }
                else if (field.mode == CustomerField.fieldMode.email){
                    if (isEmailSet){
                        list.add(field);
                    }else {
                        for (int i = 0; i <= contact.email.size()-1; i++) {
                            if (i == 0){
                                field.value = contact.email.get(i);
                                list.add(field);
                                isEmailSet=true;
                            }else{
                                CustomerField m = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                m.isDuplicate = true;
                                m.value = contact.email.get(i);
                                list.add(m);
                            }
                        }
                    }
                }
                else if (field.mode == CustomerField.fieldMode.website){
                    if (isWebSiteSet){
                        list.add(field);
                    }else {
                        for (int i = 0; i <= contact.website.size()-1; i++) {
                            if (i == 0){
                                field.value = contact.website.get(i);
                                list.add(field);
                                isWebSiteSet=true;
                            }else{
                                CustomerField m = new CustomerField(field.id, field.code, field.title, field.mode, field.type, field.list);
                                m.isDuplicate = true;
                                m.value = contact.website.get(i);
                                list.add(m);
                            }
                        }
                    }
                }
                else{
                    list.add(field);
                }
            }

            // The rebuilt list replaces mItems as a whole, and a full data-set change is announced
            // because rows may have been added, so item positions and counts no longer match the
            // old list.
            mItems = list;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mItemAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Puts the loading placeholder in place and requests the field definitions for the current
     * mode, kind and id; the returned handle is kept for onDestroy.
     */
    private void getFields() {
        // The null entry makes the adapter show a progress row and makes saveCustomer return early
        // until the real fields replace it.
        this.mItems.add(null);
        mWebService = CustomerField.select(mActivity, mIsCompany, mSelectMode, mCustCode, new CustomerField.selectListener() {
            @Override
            public void success(final List<CustomerField> items, final boolean isFirst, final boolean isLast) {
                // The list and adapter are changed only on the UI thread, because the adapter may
                // read mItems at any moment while the list is shown.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Clearing first removes the placeholder, so the list then holds only the
                        // received fields.
                        mItems.clear();
                        for (CustomerField i : items) {
                            // Every telephone field receives the launch number, not just the first
                            // one; with an empty mTelephone the fetched values are left as they
                            // are.
                            if (i.mode == CustomerField.fieldMode.telephone){
                                if (!mTelephone.equals("")){
                                    i.value = mTelephone;
                                }
                            }
                        }
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }

            @Override
            public void error(String msg) {
                // On failure the placeholder stays, so the progress row remains and saving stays
                // blocked until the screen is reopened.
                Utility.showToastInThread(mActivity, msg, 1000);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The handle is null when no extras arrived and getFields never ran, hence the check
        // before cancelling the pending field request.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    //region convert arrayList to Item with format [0]=>Code, [1]=>Name
    private List<String[]> convertGroupToArray(Group group) {
        ArrayList<Group> list = new ArrayList<>();
        list.add(group);
        return convertGroupToArray(list);
    }

    /**
     * Each group becomes a two-element array holding its code then its name, the layout
     * selectedList and the chips code expect.
     */
    private List<String[]> convertGroupToArray(ArrayList<Group> groupList) {
        List<String[]> list = new LinkedList<>();
        for (Group i : groupList) {
            list.add(new String[]{i.code, i.name});
        }
        return list;
    }
    //endregion


    //region convert arrayList to Item with format [0]=>Code, [1]=>Name
    private List<String[]> convertAreaToArray(ActivityArea group) {
        ArrayList<ActivityArea> list = new ArrayList<>();
        list.add(group);
        return convertAreaToArray(list);
    }

    /**
     * Each area becomes a code and name pair, matching the group layout so chips rows treat all
     * three chip kinds alike.
     */
    private List<String[]> convertAreaToArray(ArrayList<ActivityArea> groupList) {
        List<String[]> list = new LinkedList<>();
        for (ActivityArea i : groupList) {
            list.add(new String[]{i.code, i.name});
        }
        return list;
    }
    //endregion

    private LinkedList<Group> convertArrayToGroup(List<String[]> list) {
        LinkedList<Group> groupList = new LinkedList<>();
        for (String[] i : list) {
            Group g = new Group();
            g.code = i[0];
            g.name = i[1];
            groupList.add(g);
        }
        return groupList;
    }

    /**
     * Inverse of convertAreaToArray, used to preload the activity-area picker with the row's
     * current selection.
     */
    private LinkedList<ActivityArea> convertArrayToActivityArea(List<String[]> list) {
        LinkedList<ActivityArea> groupList = new LinkedList<>();
        for (String[] i : list) {
            ActivityArea g = new ActivityArea();
            g.code = i[0];
            g.name = i[1];
            groupList.add(g);
        }
        return groupList;
    }

    /**
     * Callback through which a text row's watcher pushes each change into the CustomerField that
     * is currently bound to that row.
     */
    interface ChangeTextListener {
        void change(String text);
    }

    /**
     * Every row holder except the progress one implements this, which lets onBindViewHolder cast
     * any other holder and hand it the field and its position.
     */
    interface UserFieldHolder {
        void setupView(CustomerField item, int position);
    }

    /**
     * Forwards each text change as a String to the current listener; before a listener is set,
     * changes are dropped, which the text row relies on while it writes the initial value.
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
            if (listener != null) {
                listener.change(s.toString());
            }
        }

        @Override
        public void afterTextChanged(Editable ss) {
        }
    }

    /**
     * Maps mItems entries to row views; each holder's setupView reapplies every view property on
     * bind because holders are recycled between fields of different kinds.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The progress type is used only for null entries; the other five cover check, rating,
         * chips, link and plain text rows.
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
         * Vertical padding for rows, converted from 16dp to pixels once when the adapter is built,
         * which is why mContext must already be set by then.
         */
        private int MARGIN_FIELD = (int) Utility.convertDpToPixel(16.0F, mContext);
        /**
         * Appended to titles and hints of required fields, so the mark appears wherever the title
         * is shown.
         */
        private String REQUIRED_TEXT = "(*)";


        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // Checks run in a fixed order and the first match wins. Example: a field of type
            // boolean_ is a check row whatever its mode; a rating field with a list_ type is still
            // a rating row because rating is tested before link types.
            CustomerField item = mItems.get(position);

            if (item == null) {
                return VIEW_TYPE_PROGRESS;
            }

            if (item.type == CustomerField.fieldType.boolean_) {
                return VIEW_TYPE_CHECK;
            } else if (item.mode == CustomerField.fieldMode.rating) {
                return VIEW_TYPE_RATING;
            } else if (item.mode == CustomerField.fieldMode.group || item.mode == CustomerField.fieldMode.leadSources || item.mode == CustomerField.fieldMode.activity) {
                return VIEW_TYPE_CHIPS;
            } else if (item.mode == CustomerField.fieldMode.prefix || item.mode == CustomerField.fieldMode.company || item.mode == CustomerField.fieldMode.place || item.type == CustomerField.fieldType.date_ || item.type == CustomerField.fieldType.list_ || item.type == CustomerField.fieldType.customerLink_ || item.type == CustomerField.fieldType.factorLink_) {
                return VIEW_TYPE_LINK;
            } else {
                return VIEW_TYPE_TEXT;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // getItemViewType only returns the six values handled here, so each branch inflates a
            // layout and wraps it in the matching holder.
            if (viewType == VIEW_TYPE_PROGRESS) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_inbox_loading_item, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolderProgress(layout);
                return vh;
            } else if (viewType == VIEW_TYPE_TEXT) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_customer_field_edittext, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolder_text(layout);
                return vh;
            } else if (viewType == VIEW_TYPE_LINK) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_customer_field_textview, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolder_link(layout);
                return vh;
            } else if (viewType == VIEW_TYPE_CHECK) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_customer_field_checkbox, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolder_check(layout);
                return vh;
            } else if (viewType == VIEW_TYPE_CHIPS) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_customer_field_chips, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolder_chips(layout);
                return vh;
            } else if (viewType == VIEW_TYPE_RATING) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                View layout = inflater.inflate(R.layout.layout_customer_field_rating, parent, false);
                RecyclerView.ViewHolder vh = new ItemViewHolder_rating(layout);
                return vh;
            } else {
                return null;
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // The progress row has nothing to bind; every other holder gets its field and adapter
            // position through UserFieldHolder.
            if (holder instanceof ItemViewHolderProgress) {
                ItemViewHolderProgress item = (ItemViewHolderProgress) holder;

            } else {
                final CustomerField item = mItems.get(position);
                final UserFieldHolder h = (UserFieldHolder) holder;
                h.setupView(item, position);
            }
        }

        /**
         * Icons come from CustomerField.getIcon; when it has none the image is set to transparent
         * so a recycled view does not keep the previous field's icon.
         */
        private void setIconField(ImageView imgIcon, CustomerField item, int color) {
            IIcon icon = CustomerField.getIcon(item);
            if (icon == null) {
                imgIcon.setImageResource(android.R.color.transparent);
            } else {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, icon).color(color));
            }
        }

        private void setIconField(ImageView imgIcon, CustomerField item) {
            setIconField(imgIcon, item, COLOR_ICON);
        }

        /**
         * Star rating row; the value is stored as an integer string and a rating of zero counts as
         * empty for the required check.
         */
        class ItemViewHolder_rating extends RecyclerView.ViewHolder implements UserFieldHolder {
            public ImageView imgIcon;
            public RatingBar ratingBar;
            public TextView txtTitle;
            public View line1;

            public ItemViewHolder_rating(View layout) {
                super(layout);
                imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);
                ratingBar = (RatingBar) layout.findViewById(R.id.ratingBar);
                txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
                line1 = (View) layout.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerField item, int position) {
                setIconField(imgIcon, item);
                FontFace.instance.setFont(txtTitle, item.title + (item.required ? REQUIRED_TEXT : ""));
                setError(item);

                // Setup rating
                int rating = item.value.equals("") ? 0 : Integer.valueOf(item.value);
                // The old listener is removed before setRating, so restoring the stored rating
                // does not mark the field touched or write into the field this holder showed
                // before.
                ratingBar.setOnRatingBarChangeListener(null);
                ratingBar.setRating(rating);
                ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                    @Override
                    public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                        // The rating is truncated to an int before it is stored: 3.5 stars become
                        // "3".
                        item.value = String.valueOf((int) ratingBar.getRating());
                        item.touched = true;
                        setError(item);
                    }
                });
            }

            private void setError(CustomerField item) {
                if (item.required && item.touched) {
                    // A required rating field shows the error color for both "" and "0", so
                    // clearing the stars counts as missing, while saveCustomer's own check treats
                    // only "" as missing.
                    if (item.value.equals("") || item.value.equals("0")) {
                        setIconField(imgIcon, item, COLOR_ERROR);
                        line1.setBackgroundColor(COLOR_ERROR);
                    } else {
                        setIconField(imgIcon, item);
                        line1.setBackgroundColor(COLOR_ICON);
                        txtTitle.setTextColor(COLOR_TEXT_TITLE);
                    }
                } else {
                    setIconField(imgIcon, item);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }
        }

        /**
         * Row for group, activity and lead source fields, whose values are lists of code and name
         * pairs shown as chips.
         */
        class ItemViewHolder_chips extends RecyclerView.ViewHolder implements UserFieldHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;
            public ChipsView chipsView;
            public View line1;

            public ItemViewHolder_chips(View layout) {
                super(layout);
                imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);
                txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
                txtValue = (TextView) layout.findViewById(R.id.txtValue);
                chipsView = (ChipsView) layout.findViewById(R.id.chipsView);
                line1 = (View) layout.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerField item, final int position) {
                setIconField(imgIcon, item);
                FontFace.instance.setFont(txtTitle, item.title + (item.required ? REQUIRED_TEXT : ""));
                // When nothing is selected, txtValue stands in as a placeholder showing the title;
                // setActive swaps it for the chips once any selection exists.
                FontFace.instance.setFont(txtValue, item.title + (item.required ? REQUIRED_TEXT : ""));
                txtValue.setTextColor(COLOR_INACTIVE);
                // One click handler serves both the placeholder and the chips view, so tapping
                // either opens the picker that fits the field's mode.
                View.OnClickListener listener = new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.mode == CustomerField.fieldMode.group) {
                            Intent intent = new Intent(mActivity, GroupSelectActivity.class);
                            // In edit mode the group picker opens in multi-select mode with the
                            // current groups preselected; in insert mode it opens in single-select
                            // mode with nothing passed in.
                            if (mSelectMode == CustomerField.SelectMode.edit) {
                                LinkedList<Group> selectedGroupList = convertArrayToGroup(item.selectedList);
                                intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_MULTI_SELECT);
                                intent.putExtra(GroupSelectActivity.EXTRA_SELECTED_GROUP, selectedGroupList);
                            }else{
                                intent.putExtra(GroupSelectActivity.EXTRA_SELECT_MODE, GroupSelectActivity.MODE_ONE_SELECT);
                            }
                            // The position goes out as a string and comes back in onActivityResult
                            // under the same key, which is how the result finds this row.
                            intent.putExtra(GroupSelectActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, GroupSelectActivity.REQUEST_CODE_SELECT_GROUP);
                        }
                        else if (item.mode == CustomerField.fieldMode.activity) {
                            // The activity-area picker always opens in multi-select mode with the
                            // current selection preloaded, in both insert and edit mode.
                            LinkedList<ActivityArea> selectedActivityAreaList = convertArrayToActivityArea(item.selectedList);
                            Intent intent = new Intent(mActivity, ActivityAreaSelectActivity.class);
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECT_MODE, ActivityAreaSelectActivity.MODE_MULTI_SELECT);
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_SELECTED_ACTIVITY, selectedActivityAreaList);
                            intent.putExtra(ActivityAreaSelectActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, ActivityAreaSelectActivity.REQUEST_CODE_SELECT_ACTIVITY_AREA);
                        }
                        else if (item.mode == CustomerField.fieldMode.leadSources) {
                            // Lead sources are chosen one at a time from the field's own option
                            // list; a pick whose code already appears in selectedList is ignored,
                            // so each source appears at most once. Example: picking the same
                            // source twice leaves one chip.
                            Utility.createDialog(mActivity, item.list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    String[] value = item.list.get(which);
                                    boolean isExist = false;
                                    for (String[] i : item.selectedList) {
                                        if (i[0].equals(value[0])) {//id
                                            isExist = true;
                                            break;
                                        }
                                    }
                                    if (!isExist) {
                                        item.selectedList.add(value);
                                    }
                                    // Rebinding rebuilds the chips from the updated selectedList.
                                    notifyItemChanged(position);
                                }
                            });
                        }
                    }
                };

                // The chip color tells the three kinds apart: group uses the primary color,
                // activity the accent color and lead sources a fixed green.
                if (item.mode == CustomerField.fieldMode.group) {
                    chipsView.setChipsColorRes(R.color.colorPrimary);
                }
                else if (item.mode == CustomerField.fieldMode.activity) {
                    chipsView.setChipsColorRes(R.color.colorAccent);
                }
                else if (item.mode == CustomerField.fieldMode.leadSources) {
                    chipsView.setChipsColor(Color.parseColor("#00C853"));
                }
                txtValue.setOnClickListener(listener);
                chipsView.setOnClickListener(listener);
                // Setup chips
                chipsView.setShowPicture(false);
                // The change listener is detached while the chips are rebuilt from selectedList
                // and attached afterwards, so any change event raised while rebuilding does not
                // mark the field touched or overwrite its list.
                chipsView.clear();
                chipsView.setOnChangeListener(null);
                List<ChipsViewItem> chips = convertArrayToChips(item.selectedList);
                chipsView.addChips(chips);
                chipsView.setOnChangeListener(new ChipsView.OnChangeListener() {
                    @Override
                    public void change(List<ChipsViewItem> selected) {
                        // Changes made in the chips view write back to selectedList, so the next
                        // validation and save see the removals.
                        item.touched = true;
                        item.selectedList = convertChipsToArray(selected);
                        setActive(item);
                        setError(item);
                    }
                });
                setActive(item);
                setError(item);
            }

            /**
             * With a selection, the floating title and the chips show and the placeholder is gone.
             * Without one, title and chips turn INVISIBLE and keep their space, and only the
             * placeholder shows.
             */
            private void setActive(CustomerField item) {
                if (item.selectedList.size() > 0) {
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
             * The error coloring follows the same rule saveCustomer uses for chip fields: a
             * required, touched field with an empty selectedList.
             */
            private void setError(CustomerField item) {
                if (item.required && item.touched) {
                    if (item.selectedList.size() == 0) {
                        setIconField(imgIcon, item, COLOR_ERROR);
                        line1.setBackgroundColor(COLOR_ERROR);
                    } else {
                        setIconField(imgIcon, item);
                        line1.setBackgroundColor(COLOR_ICON);
                        txtTitle.setTextColor(COLOR_TEXT_TITLE);
                    }
                } else {
                    setIconField(imgIcon, item);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }

            /**
             * Index 0 of each pair becomes the chip Id and index 1 its Text, matching the code and
             * name layout built by the convert helpers.
             */
            private List<ChipsViewItem> convertArrayToChips(List<String[]> list) {
                List<ChipsViewItem> l = new LinkedList<>();
                for (String[] i : list) {
                    ChipsViewItem item = new ChipsViewItem();
                    item.Id = i[0];
                    item.Text = i[1];
                    l.add(item);
                }

                return l;
            }

            /**
             * Inverse of convertArrayToChips, producing the pairs stored back in selectedList.
             */
            private List<String[]> convertChipsToArray(List<ChipsViewItem> l) {
                List<String[]> list = new LinkedList<>();
                for (ChipsViewItem i : l) {
                    list.add(new String[]{i.Id, i.Text});
                }
                return list;
            }
        }

        /**
         * Row for values picked from a dialog, a date picker, a place dialog or a search screen;
         * it also carries the close button and the add-field button that duplicates the row.
         */
        class ItemViewHolder_link extends RecyclerView.ViewHolder implements UserFieldHolder {
            public RelativeLayout layout;
            public ImageView imgIcon;
            public ImageView btnAction;
            public TextView txtTitle;
            public TextView txtValue;
            public TextView btnAdd;
            public View line1;

            public ItemViewHolder_link(View layout) {
                super(layout);
                this.layout = (RelativeLayout) layout.findViewById(R.id.layout);
                imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);
                btnAction = (ImageView) layout.findViewById(R.id.btnAction);
                txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
                txtValue = (TextView) layout.findViewById(R.id.txtValue);
                btnAdd = (TextView) layout.findViewById(R.id.btnAdd);
                line1 = (View) layout.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerField item, final int position) {
                setIconField(imgIcon, item);
                // For company forms the prefix row shows a business icon in place of the one from
                // CustomerField.getIcon; setError repeats this because it resets the icon.
                if (mIsCompany && item.mode == CustomerField.fieldMode.prefix) {
                    imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_business).color(COLOR_ICON));
                }
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));

                FontFace.instance.setFont(txtTitle, item.title + (item.required ? REQUIRED_TEXT : ""));
                setActive(item);
                setError(item);

                // Close works in two steps. The first tap on a filled row clears its value and
                // code and marks it touched; a tap on an already empty duplicate row removes it.
                // Original rows are never removed.
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.value.equals("")) {
                            item.touched = true;
                            item.value = "";
                            item.valueCode = "";
                            setActive(item);
                            setError(item);
                        } else if (item.isDuplicate) {
                            mItems.remove(position);
                            notifyItemRemoved(position);
                            // Rows after a removed one move up a place; rebinding from this
                            // position refreshes the positions their click handlers captured.
                            notifyItemRangeChanged(position, mItems.size());
                        }
                    }
                });
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, item.title));
                // Duplicate rows hide the icon and the add button and drop their top padding, so
                // they sit close under the row they were copied from; their close button stays
                // visible.
                if (item.isDuplicate) {
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);
                    // main_ type fields hide the add button and get no click handler for it, so
                    // they cannot be duplicated from a link row.
                    if (item.type != CustomerField.fieldType.main_) {
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The new row copies the field's id, code, title, mode, type and
                                // option list; its current value is not passed to it.
                                CustomerField field = new CustomerField(item.id, item.code, item.title, item.mode, item.type, item.list);
                                field.isDuplicate = true;
                                mItems.add(position + 1, field);
                                // The new row is inserted straight after this one, and rebinding
                                // from this position onward updates the positions captured by rows
                                // further down.
                                notifyItemInserted(position + 1);
                                notifyItemRangeChanged(position, mItems.size());
                            }
                        });
                    } else {
                        btnAdd.setVisibility(View.INVISIBLE);
                    }
                }
                txtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Any tap marks the field touched before a picker opens, so backing out of
                        // the picker still shows the required-field error.
                        item.touched = true;
                        if (item.type == CustomerField.fieldType.date_) {
                            // The date picker is seeded from the current value, read in the user's
                            // language, and the result is stored back as its short date string.
                            DateTimeUtility.DateTimeObj dateTimeObj = DateTimeUtility.getDate(mContext, UserCurrent.getInstance().language, item.value);
                            DateTimeUtility.showDatePicker(mActivity, dateTimeObj, new DateTimeUtility.OnDateTimeSetListener() {
                                @Override
                                public void onDateTimeSet(DateTimeUtility.DateTimeObj dateTimeObj) {
                                    item.value = dateTimeObj.getShortDate();
                                    setActive(item);
                                    setError(item);
                                }
                            });
                        } else if (item.type == CustomerField.fieldType.list_ || item.mode == CustomerField.fieldMode.prefix) {
                            Utility.createDialog(mActivity, item.list, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    item.valueCode = item.list.get(which)[0];
                                    item.value = item.list.get(which)[1];
                                    setActive(item);
                                    setError(item);
                                }
                            });
                        } else if (item.type == CustomerField.fieldType.customerLink_) {
                            // Opens the customer search with request code 487; onActivityResult
                            // writes the chosen customer's name and id into the row at this
                            // position.
                            Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                            intent.putExtra(CustomerSearchActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, 487);
                        }
                        else if (item.type == CustomerField.fieldType.factorLink_) {
                            Utility.showToast(mContext, "coming soon", 1000);
                            item.value = "";
                            setActive(item);
                            setError(item);
                        }
                        else if (item.mode == CustomerField.fieldMode.company) {
                            // The same search with request code 487, but with the company flag set
                            // in the intent.
                            Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                            intent.putExtra(EXTRAS_IS_COMPANY, true);
                            intent.putExtra(CustomerSearchActivity.EXTRA_KEY, String.valueOf(position));
                            mActivity.startActivityForResult(intent, 487);
                        }
                        else if (item.mode == CustomerField.fieldMode.place) {
                            PlaceSelectDialog.newInstance().setListener(new PlaceSelectDialog.Listener() {
                                @Override
                                public void select(Place place) {
                                    // The place name and code are stored; a non-empty place number
                                    // is added to both. Example: name "Hall", code "12", number
                                    // "3" give value "Hall(3)" and valueCode "12,3".
                                    item.value = place.name;
                                    item.valueCode = place.code;
                                    if (!place.number.equals("")) {
                                        item.value += "(" + place.number + ")";
                                        item.valueCode += "," + place.number;
                                    }
                                    setActive(item);
                                    setError(item);
                                }
                            }).show(mActivity.getFragmentManager(), "");
                        }
                    }
                });
            }


            /**
             * With an empty value, txtValue shows the title as a gray placeholder and the floating
             * title is hidden; close stays visible only on duplicate rows so they can be removed.
             * With a value, the value shows in black together with the title and the close button.
             */
            private void setActive(CustomerField item) {
                if (item.value.equals("")) {
                    FontFace.instance.setFont(txtValue, item.title + (item.required ? REQUIRED_TEXT : ""));
                    txtValue.setTextColor(COLOR_INACTIVE);
                    if (item.isDuplicate) {
                        btnAction.setVisibility(View.VISIBLE);
                    } else {
                        btnAction.setVisibility(View.GONE);
                    }
                    txtTitle.setVisibility(View.INVISIBLE);
                } else {
                    FontFace.instance.setFont(txtValue, item.value);
                    txtValue.setTextColor(Color.BLACK);
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
            }

            /**
             * The icon and underline turn red only for a required field that has been touched and
             * is still empty; otherwise the default colors return, and the value text is black
             * when filled and gray when empty.
             */
            private void setError(CustomerField item) {
                if (item.required && item.touched) {
                    if (item.value.equals("")) {
                        setIconField(imgIcon, item, COLOR_ERROR);
                        line1.setBackgroundColor(COLOR_ERROR);
                    } else {
                        setIconField(imgIcon, item);
                        line1.setBackgroundColor(COLOR_ICON);
                        if (item.value.equals("")) {
                            txtValue.setTextColor(COLOR_UN_ACTIVE);
                        } else {
                            txtValue.setTextColor(Color.BLACK);
                        }
                    }
                } else {
                    setIconField(imgIcon, item);
                    line1.setBackgroundColor(COLOR_ICON);
                    if (item.value.equals("")) {
                        txtValue.setTextColor(COLOR_UN_ACTIVE);
                    } else {
                        txtValue.setTextColor(Color.BLACK);
                    }
                }
                // Company prefix rows keep the business icon unless they show an error.
                if (mIsCompany && item.mode == CustomerField.fieldMode.prefix && !(item.required && item.touched && item.value.equals("")))
                    imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_business).color(COLOR_ICON));
            }
        }

        /**
         * Tri-state row for boolean_ fields, holding "" for undecided, "1" for yes and "0" for no;
         * it also supports duplicate rows.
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

            public ItemViewHolder_check(View layout) {
                super(layout);
                this.layout = (RelativeLayout) layout.findViewById(R.id.layout);
                imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);
                imgCheck = (ImageView) layout.findViewById(R.id.imgCheck);
                btnAction = (ImageView) layout.findViewById(R.id.btnAction);
                txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
                txtValue = (TextView) layout.findViewById(R.id.txtValue);
                btnAdd = (TextView) layout.findViewById(R.id.btnAdd);
                line1 = (View) layout.findViewById(R.id.line1);
            }

            @Override
            public void setupView(final CustomerField item, final int position) {
                setIconField(imgIcon, item);
                FontFace.instance.setFont(txtTitle, item.title + (item.required ? REQUIRED_TEXT : ""));
                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
                setActive(item);
                setError(item);
                // Each tap moves the value one step through "" to "1" to "0" and back to "". A
                // value outside these three is left as it is.
                imgCheck.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (item.value.equals("")) {
                            item.value = "1";
                        } else if (item.value.equals("1")) {
                            item.value = "0";
                        } else if (item.value.equals("0")) {
                            item.value = "";
                        }
                        setActive(item);
                        setError(item);
                    }
                });
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, item.title));
                // On a duplicate check row the close button removes the row at once; there is no
                // clear-first step as in link and text rows.
                if (item.isDuplicate) {
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);
                    btnAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            mItems.remove(position);
                            notifyItemRemoved(position);
                            // Rows after the removed one are rebound so the positions captured in
                            // their handlers shift down by one.
                            notifyItemRangeChanged(position, mItems.size());
                        }
                    });
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    btnAction.setVisibility(View.GONE);
                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);
                    // Unlike link and text rows, check rows do not test for the main_ type, so
                    // every original check row can be duplicated.
                    btnAdd.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            CustomerField field = new CustomerField(item.id, item.code, item.title, item.mode, item.type, item.list);
                            field.isDuplicate = true;
                            mItems.add(position + 1, field);
                            notifyItemInserted(position + 1);
                            notifyItemRangeChanged(position, mItems.size());
                        }
                    });
                }
            }

            /**
             * Maps the stored value to a label and an icon: "" gives the undecided label with an
             * empty box, "1" the active label with a marked box in the accent color, and any other
             * value, such as "0", the inactive label with a crossed box.
             */
            private void setActive(CustomerField field) {
                String msg = "";
                if (field.value.equals("")) {
                    msg = getString(R.string.abc_indeterminate);
                    txtValue.setTextColor(COLOR_INACTIVE);
                    imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_checkbox_blank_outline).color(Color.BLACK));
                }else{
                    txtValue.setTextColor(Color.BLACK);
                    if (field.value.equals("1")){
                        msg = getString(R.string.abc_active);
                        imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_checkbox_marked).color(Utility.getColor(mContext, R.color.colorAccent)));
                    }else{
                        msg = getString(R.string.abc_inactive);
                        imgCheck.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close_box).color(COLOR_INACTIVE));
                    }
                }
                FontFace.instance.setFont(txtValue, msg);
            }

            /**
             * Only "" counts as missing here, so "0" (no) satisfies a required check field.
             */
            private void setError(CustomerField item) {
                if (item.required && item.touched) {
                    if (item.value.equals("")) {
                        setIconField(imgIcon, item, COLOR_ERROR);
                        line1.setBackgroundColor(COLOR_ERROR);
                    } else {
                        setIconField(imgIcon, item);
                        line1.setBackgroundColor(COLOR_ICON);
                        txtTitle.setTextColor(COLOR_TEXT_TITLE);
                    }
                } else {
                    setIconField(imgIcon, item);
                    line1.setBackgroundColor(COLOR_ICON);
                    txtTitle.setTextColor(COLOR_TEXT_TITLE);
                }
            }
        }

        /**
         * Free-text row whose keyboard type follows the field's mode or type; every keystroke is
         * stored in the field, and like the link row it supports duplicates.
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

            public ItemViewHolder_text(View layout) {
                super(layout);
                this.layout = (RelativeLayout) layout.findViewById(R.id.layout);
                editText = (EditText) layout.findViewById(R.id.editText);
                imgIcon = (ImageView) layout.findViewById(R.id.imgIcon);
                btnAction = (ImageView) layout.findViewById(R.id.btnAction);
                txtTitle = (TextView) layout.findViewById(R.id.txtTitle);
                btnAdd = (TextView) layout.findViewById(R.id.btnAdd);
                line1 = (View) layout.findViewById(R.id.line1);
                // The watcher added here is removed and replaced in every setupView call, so one
                // row never carries more than one watcher of this holder.
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
            }

            @Override
            public void setupView(final CustomerField item, final int position) {
                // The old watcher comes off before the text is replaced, so putting the new
                // field's value into the box does not write it into the field this recycled holder
                // showed before.
                editText.removeTextChangedListener(myTextWatcher);
                // Clears a digits-only key listener that a float row may have left on the recycled
                // EditText; the setInputType calls below install a key listener for the new input
                // type.
                editText.setKeyListener(null);
                editText.setHint(item.title + (item.required ? REQUIRED_TEXT : ""));
                FontFace.instance.setFont(txtTitle, item.title + (item.required ? REQUIRED_TEXT : ""));
                // The stored value is written while no watcher is attached, so showing it does not
                // count as an edit.
                FontFace.instance.setFont(editText, item.value);
                myTextWatcher = new MyTextWatcher();
                editText.addTextChangedListener(myTextWatcher);
                // Each keystroke copies the whole text into item.value and refreshes the close
                // button, title and error coloring at once.
                myTextWatcher.setListener(new ChangeTextListener() {
                    @Override
                    public void change(String text) {
                        item.value = text;
                        setActive(item);
                        setError(item);
                    }
                });
                editText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a tap marks a text field touched, so its required-field error
                        // appears after the user has tapped into it or after saveCustomer marks
                        // it.
                        item.touched = true;
                    }
                });
                // Single-line plain text is restored on every bind, because a recycled holder may
                // still carry the multiline or numeric setup of another field.
                editText.setInputType(InputType.TYPE_CLASS_TEXT);
                editText.setSingleLine(true);
                // The first matching branch wins. Name gets person-name input; int_ type and post
                // mode get digits; float_ gets signed decimal input, with a digits listener
                // allowing a sign and a decimal point; email and website get the email keyboard;
                // telephone, fax and mobile get the phone keyboard; address and comment become
                // multiline.
                if (item.mode == CustomerField.fieldMode.name) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                } else if (item.type == CustomerField.fieldType.int_ || item.mode == CustomerField.fieldMode.post) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER);
                } else if (item.type == CustomerField.fieldType.float_) {
                    editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    editText.setKeyListener(DigitsKeyListener.getInstance(true, true));
                } else if (item.mode == CustomerField.fieldMode.email || item.mode == CustomerField.fieldMode.website) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                } else if (item.mode == CustomerField.fieldMode.telephone || item.mode == CustomerField.fieldMode.fax || item.mode == CustomerField.fieldMode.mobile) {
                    editText.setInputType(InputType.TYPE_CLASS_PHONE);
                } else if (item.mode == CustomerField.fieldMode.address || item.mode == CustomerField.fieldMode.comment) {
                    editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                    // Multiline rows drop the enter action, so the enter key adds a new line
                    // instead of running an editor action.
                    editText.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
                    editText.setSingleLine(false);
                }

                btnAction.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).color(COLOR_ACTION));
                setIconField(imgIcon, item);
                setActive(item);
                setError(item);

                // Same two-step close as the link row: a filled field is cleared and marked
                // touched, and an empty duplicate row is removed. setText("") also runs the
                // watcher, which stores the same empty value.
                btnAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!item.value.equals("")) {
                            item.touched = true;
                            item.value = "";
                            item.valueCode = "";
                            editText.setText(item.value);
                            setActive(item);
                            setError(item);
                        } else if (item.isDuplicate) {
                            mItems.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, mItems.size());
                        }
                    }
                });
                FontFace.instance.setFont(btnAdd, getString(R.string.abc_add_new_field, item.title));
                // Duplicate rows hide the icon and the add button and drop their top padding;
                // main_ type originals hide the add button, and other originals can insert an
                // empty copy right below.
                if (item.isDuplicate) {
                    btnAdd.setVisibility(View.INVISIBLE);
                    imgIcon.setVisibility(View.INVISIBLE);
                    btnAction.setVisibility(View.VISIBLE);
                    layout.setPadding(0, 0, 0, MARGIN_FIELD);
                } else {
                    imgIcon.setVisibility(View.VISIBLE);
                    btnAdd.setVisibility(View.VISIBLE);
                    layout.setPadding(0, MARGIN_FIELD, 0, MARGIN_FIELD);
                    if (item.type != CustomerField.fieldType.main_) {
                        btnAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                CustomerField field = new CustomerField(item.id, item.code, item.title, item.mode, item.type, item.list);
                                field.isDuplicate = true;
                                mItems.add(position + 1, field);
                                notifyItemInserted(position + 1);
                                notifyItemRangeChanged(position, mItems.size());
                            }
                        });
                    } else {
                        btnAdd.setVisibility(View.INVISIBLE);
                    }
                }
            }

            /**
             * Empty fields hide the floating title and leave the hint alone; filled fields show
             * the title and the close button. The last check keeps close visible on every
             * duplicate row, whatever its value.
             */
            private void setActive(CustomerField item) {
                if (item.value.equals("")) {
                    if (item.isDuplicate) {
                        btnAction.setVisibility(View.VISIBLE);
                    } else {
                        btnAction.setVisibility(View.GONE);
                    }
                    txtTitle.setVisibility(View.INVISIBLE);
                } else {
                    btnAction.setVisibility(View.VISIBLE);
                    txtTitle.setVisibility(View.VISIBLE);
                }
                if (item.isDuplicate) {
                    btnAction.setVisibility(View.VISIBLE);
                }
            }

            /**
             * Turns the icon and underline red for a required, touched, empty field; otherwise it
             * restores the default colors and resets the hint color.
             */
            private void setError(CustomerField item) {
                if (item.required && item.touched) {
                    if (item.value.equals("")) {
                        setIconField(imgIcon, item, COLOR_ERROR);
                        line1.setBackgroundColor(COLOR_ERROR);
                    } else {
                        setIconField(imgIcon, item);
                        line1.setBackgroundColor(COLOR_ICON);
                        editText.setHintTextColor(COLOR_UN_ACTIVE);
                    }
                } else {
                    setIconField(imgIcon, item);
                    line1.setBackgroundColor(COLOR_ICON);
                    editText.setHintTextColor(COLOR_UN_ACTIVE);
                }
            }
        }

        /**
         * Holder for the null placeholder entry; it only keeps a reference to the progress wheel
         * from the loading layout.
         */
        class ItemViewHolderProgress extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public ItemViewHolderProgress(View v) {
                super(v);
                progressBar = (ProgressWheel) v.findViewById(R.id.progressBar1);
            }
        }
    }
}
