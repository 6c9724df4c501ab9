/*
 * Shows one customer's profile: a header with name, title and picture, and three tabs for detail
 * fields, the activity log and related items. It also lets the user edit, delete, message the
 * customer or change the picture when the server allows it. onCreate wires the buttons and result
 * launchers, then getCustomerInfo fetches the field list and copies name, picture, title, user
 * code and the company flag into fields. It then reveals the buttons the response permits, and
 * createTab builds or refreshes the pager. Every request is stored in mWebService so a loading
 * dialog or onDestroy can cancel it. On leaving, the caller gets the customer id with an edit or
 * delete action mode when something changed.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Cartable.CartableSendActivity;
import com.zenrobex.crm.Module.Log.LogListFragment;
import com.zenrobex.crm.Module.Log.LogSendActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.FilePicker.FilePicker;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerInfoActivity extends AppCompatActivity
{

    /**
     * Request code used when this screen opens another instance of itself for a customer picked in
     * the search screen.
     */
    public final static int REQUEST_CUSTOMER_INFO = 9878;
    /**
     * Key for the customer id; it is read from the starting intent and written back into the
     * result intent after an edit or delete.
     */
    public static final String EXTRA_CUSTOMER_ID = "id";
    /**
     * Result extra whose value is EXTRA_ACTION_MODE_EDIT or EXTRA_ACTION_MODE_DELETE, telling the
     * caller what happened to the customer.
     */
    public static final String EXTRA_ACTION_MODE = "actionMode";
    public static final String EXTRA_ACTION_MODE_EDIT = "edit";
    public static final String EXTRA_ACTION_MODE_DELETE = "delete";

    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Most recent request started by this screen; each new request overwrites it, and the
     * loading-dialog cancel handlers and onDestroy cancel whatever it holds when they run.
     */
    private WebService mWebService;

    private LogListFragment fragmentLog;
    private CustomerDetailFragment fragmentDetail;
    private CustomerRelatedFragment fragmentRelated;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private TabLayout mTabLayout;
    private FloatingActionButton mFab;
    private ImageView imgProfile;
    private TextView txtName, txtDetail;
    private CoordinatorLayout mainLayout;
    private FrameLayout btnEdit, btnDelete, btnUser;
    private FilePicker filePicker;

    /**
     * Field list from the last successful load, handed to the detail fragment on first build and
     * through resetData on later reloads.
     */
    private ArrayList<CustomerField> mCustFields;

    private int mCustCode;
    /**
     * Filled from the loaded fields; a non-empty mUserCode means a linked user exists, which shows
     * the message button and keeps delete hidden, and an empty mPicture removes the picture-delete
     * option.
     */
    private String mUserCode = "", mName = "", mPicture = "";
    /**
     * Starts true and is cleared when a loaded field has the company mode; it goes to the edit
     * screen, selects the second delete prompt and picks the analytics label.
     */
    private boolean mIsCompany = true;
    /**
     * mAllowEdit gates the picture picker; editedCustomer is set by edits and picture changes so
     * that leaving reports an edit result.
     */
    private boolean mAllowEdit = false, editedCustomer = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(CustomerInfoActivity.this);
        setContentView(R.layout.activity_customer_info);

        mActivity = CustomerInfoActivity.this;
        mContext = getApplicationContext();
        // Without extras mCustCode stays 0 and the load below requests customer 0.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_CUSTOMER_ID);
        }
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mainLayout = findViewById(R.id.mainLayout);
        txtName = findViewById(R.id.txtName);
        txtDetail = findViewById(R.id.txtDetail);

        imgProfile = findViewById(R.id.imgProfile);
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .apply(b -> {
                    b.setColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(56);
                    b.setSizeYPx(56);
                    b.setPaddingPx(3);
                    return null;
                }));
        Utility.localizeImageView(mContext, btnCloseImg);
        // The close button takes the same path as system back, so an edit result is reported
        // either way.
        btnClose.setOnClickListener(v -> onBackPressedCustom());

        // Result launchers are registered during onCreate because the activity result API requires
        // registration before the activity is started.
        ActivityResultLauncher<Intent> editCustomer = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                editedCustomer = true;
                // After a successful edit the header and tabs reload without the blocking dialog,
                // and the success snackbar appears 1000 ms later.
                mActivity.runOnUiThread(() -> getCustomerInfo(mCustCode, false));
                Utility.setTimeOut(mActivity, 1000, () -> Utility.showSnackBar(mainLayout, getString(R.string.abc_edit_successfully), 3000));
            }
        });

        btnEdit = findViewById(R.id.btnEdit);
        ImageView btnEditImg = findViewById(R.id.btnEditImg);
        btnEditImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_edit)
                .apply(b -> {
                    b.setColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(56);
                    b.setSizeYPx(56);
                    b.setPaddingPx(2);
                    return null;
                }));
        btnEdit.setOnClickListener((view) -> {
            Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
            // The edit screen receives the code and company flag under its own keys, not
            // EXTRA_CUSTOMER_ID.
            intent.putExtra("custCode", mCustCode);
            intent.putExtra("isCompany", mIsCompany);
            editCustomer.launch(intent);
        });
        // Edit, delete, message button and FAB all start hidden; getCustomerInfo reveals the first
        // three according to the response, and the page listener controls the FAB.
        btnEdit.setVisibility(View.GONE);

        btnDelete = findViewById(R.id.btnDelete);
        ImageView btnDeleteImg = findViewById(R.id.btnDeleteImg);
        btnDeleteImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_delete)
                .apply(b -> {
                    b.setColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(56);
                    b.setSizeYPx(56);
                    b.setPaddingPx(2);
                    return null;
                }));
        btnDelete.setOnClickListener(view -> deleteCustomer());
        btnDelete.setVisibility(View.GONE);

        // A successful send only shows a confirmation; it does not touch editedCustomer, so it
        // does not count as an edit of the customer.
        ActivityResultLauncher<Intent> launcherForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Utility.setTimeOut(mActivity, 1000, () -> Utility.showSnackBar(mActivity, getString(R.string.abc_send_cartable_success), 3000));
            }
        });
        btnUser = findViewById(R.id.btnUser);
        ImageView btnUserImg = findViewById(R.id.btnUserImg);
        btnUserImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_inbox)
                .apply(b -> {
                    b.setColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(56);
                    b.setSizeYPx(56);
                    return null;
                }));
        Utility.localizeImageView(mContext, btnUserImg);
        btnUser.setOnClickListener(view -> {
            Intent i = new Intent(mActivity, CartableSendActivity.class);
            // The recipient is the customer's linked user code, with name and picture passed along
            // for display.
            i.putExtra(CartableSendActivity.EXTRA_TO, mUserCode);
            i.putExtra(CartableSendActivity.EXTRA_TO_NAME, mName);
            i.putExtra(CartableSendActivity.EXTRA_TO_PICTURE, mPicture);
            launcherForResult.launch(i);
        });
        btnUser.setVisibility(View.GONE);

        // A new log entry refreshes the log tab; fragmentLog stays null until the first load has
        // built the tabs.
        ActivityResultLauncher<Intent> logForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                if (fragmentLog != null) {
                    fragmentLog.getData("");
                }
            }
        });
        mFab = findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add)
                .apply(b -> {
                    b.setColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(56);
                    b.setSizeYPx(56);
                    b.setPaddingPx(3);
                    return null;
                }));
        // New log entries are tied to this customer through mCustCode.
        mFab.setOnClickListener(view -> {
            Intent i = new Intent(mActivity, LogSendActivity.class);
            i.putExtra(LogSendActivity.EXTRA_CUSTOMER_ID, mCustCode);
            logForResult.launch(i);
        });
        // Stays hidden until the log tab at index 1 is selected.
        mFab.hide();

        imgProfile.setOnClickListener(view -> {
            // Tapping the picture does nothing until a load has reported the customer as editable.
            if (!mAllowEdit)
                return;
            // A new picker is built on each tap and kept in filePicker so onActivityResult can
            // forward results to it.
            filePicker = new FilePicker(mActivity)
                    .setSelectPictureMode(FilePicker.SelectPictureMode.square)
                    .setListener(new FilePicker.Listener() {
                        @Override
                        public void selectFile(Uri uri, String path) {
                            uploadPicture(path);
                        }

                        @Override
                        public void error(String errorMessage) {
                            Utility.showSnackBar(mainLayout, errorMessage, 3000);
                        }
                    });
            // The delete choice is offered only when a picture is currently set.
            if (!mPicture.isEmpty()) {
                filePicker.setAllowDelete(() -> deletePicture());
            }
            filePicker.build();
        });

        // The first load shows a blocking dialog; cancelling it also closes the screen.
        getCustomerInfo(mCustCode, true);

        //register on back pressed
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back goes through onBackPressedCustom so the result is set before finishing.
                onBackPressedCustom();
            }
        });
    }

    /**
     * Removes the picture on the server; on success it clears mPicture, marks the customer as
     * edited, syncs the signed-in user and redraws the avatar. The redraw uses a Customer with id
     * 0 and an empty title built only to pass to setPicture.
     */
    private void deletePicture() {
        DialogLoading df = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        df.show(getSupportFragmentManager(), "");
        // Cancelling the wait dialog cancels the request held in mWebService at that moment.
        df.setOnCancel(() -> mWebService.cancel());

        mWebService = Customer.deletePicture(mActivity, mCustCode, new WebService.Callback() {
            @Override
            public void success(JSONObject result) {
                mPicture = "";
                editedCustomer = true;
                checkCustomerIsCurrentUser();
                // View updates and dismissing the dialog are posted to the UI thread.
                mActivity.runOnUiThread(() -> {
                    Customer.setPicture(mContext, imgProfile, new Customer(0, mName, "", mPicture, mIsCompany));
                    df.dismiss();
                });
                AnalyticsUtility.setEvent(mActivity, "customer", "Delete Avatar");
            }

            @Override
            public void error(String errorMessage) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, errorMessage, 1000);
                    df.dismiss();
                });
            }
        });
    }

    /**
     * Uploads the picked file; on success the returned picture value replaces mPicture, then the
     * same sync and redraw as deletePicture follow.
     */
    private void uploadPicture(String path) {
        DialogLoading df = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        df.show(getSupportFragmentManager(), "");
        df.setOnCancel(() -> mWebService.cancel());

        mWebService = Customer.uploadPicture(mActivity, mCustCode, path, new Customer.uploadListener() {
            @Override
            public void success(String picture) {
                mPicture = picture;
                editedCustomer = true;
                checkCustomerIsCurrentUser();
                mActivity.runOnUiThread(() -> {
                    Customer.setPicture(mContext, imgProfile, new Customer(0, mName, "", mPicture, mIsCompany));
                    df.dismiss();
                });
                AnalyticsUtility.setEvent(mActivity, "customer", "set Customer picture");
            }

            @Override
            public void error(String errorMessage) {
                // On failure the old picture stays in place and only a toast is shown.
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, errorMessage, 1000);
                    df.dismiss();
                });
            }
        });
    }

    /**
     * Two-step confirmation. When mIsCompany is false, yes deletes at once. When it is true, a
     * second question follows: yes passes deleteCompany true and no passes false, so both answers
     * delete the customer, while dismissing the second dialog deletes nothing.
     */
    private void deleteCustomer() {
        AlertDialog d = new AlertDialog.Builder(this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, (dialogInterface, i) -> {
                    if (mIsCompany) {
                        dialogInterface.dismiss();
                        AlertDialog d2 = new AlertDialog.Builder(this)
                                .setMessage(R.string.abc_message_delete_company)
                                .setCancelable(true)
                                .setPositiveButton(R.string.abc_yes, (dialogInterface1, i1) -> {
                                    deleteCustomerCallInService(true);
                                })
                                .setNegativeButton(R.string.abc_no, (dialogInterface1, i1) -> {
                                    deleteCustomerCallInService(false);
                                }).show();
                        // Applies the app font to the buttons and message; any exception here is
                        // ignored and the dialog stays up unstyled.
                        try {
                            FontFace.instance.setFont(d2.findViewById(android.R.id.button1));
                            FontFace.instance.setFont(d2.findViewById(android.R.id.button2));
                            FontFace.instance.setFont(d2.findViewById(android.R.id.message));
                        } catch (Exception e) {
                        }
                    } else
                        deleteCustomerCallInService(false);
                })
                .setNegativeButton(R.string.abc_no, (dialogInterface, i) -> {
                }).show();
        try {
            FontFace.instance.setFont(d.findViewById(android.R.id.button1));
            FontFace.instance.setFont(d.findViewById(android.R.id.button2));
            FontFace.instance.setFont(d.findViewById(android.R.id.message));
        } catch (Exception e) {
        }
    }

    /**
     * Deletes the customer; on success it returns the id with delete mode and finishes, and on
     * error the screen stays open with a toast.
     */
    private void deleteCustomerCallInService(boolean deleteCompany) {
        DialogLoading df = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        df.show(getSupportFragmentManager(), "");
        df.setOnCancel(() -> mWebService.cancel());

        mWebService = Customer.delete(mActivity, mCustCode, deleteCompany, new WebService.Callback() {
            @Override
            public void success(JSONObject result) {
                mActivity.runOnUiThread(() -> {
                    AnalyticsUtility.setEvent(mActivity, "customer", "Delete");
                    Utility.showToast(mActivity, getString(R.string.abc_delete_success), 2000);
                    df.dismiss();
                    // This path calls finish directly rather than going through
                    // onBackPressedCustom, so the caller sees delete mode even when an edit
                    // happened earlier.
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_CUSTOMER_ID, mCustCode);
                    intent.putExtra(EXTRA_ACTION_MODE, EXTRA_ACTION_MODE_DELETE);
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                });
            }

            @Override
            public void error(String errorMessage) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, errorMessage, 1000);
                    df.dismiss();
                });
            }
        });
    }

    /**
     * Handles results that still arrive through startActivityForResult. A customer chosen in
     * CustomerSearchActivity opens a fresh info screen for that customer, and every result is also
     * passed to the file picker once one has been built.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if ((resultCode == RESULT_OK) && (requestCode == CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER))
        {
            Customer cust = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
            // The selected customer's id becomes the new screen's EXTRA_CUSTOMER_ID.
            intent.putExtra(EXTRA_CUSTOMER_ID, cust.id);
            mActivity.startActivityForResult(intent, REQUEST_CUSTOMER_INFO);
        }
        if (filePicker != null) {
            filePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the shown customer is the signed-in user's own customer record, copies the current name
     * and picture into the UserCurrent singleton.
     */
    private void checkCustomerIsCurrentUser() {
        UserCurrent userCurrent = UserCurrent.getInstance();
        if (userCurrent.custCode == mCustCode) {
            userCurrent.setName(mName);
            userCurrent.setPicture(mPicture);
        }
    }

    /**
     * Loads the fields in view mode. visibleWaiting is true only for the first load, where
     * cancelling also closes the screen; the reload after an edit passes false, so df is created
     * but never shown or dismissed.
     */
    private void getCustomerInfo(int custCode, boolean visibleWaiting) {
        DialogLoading df = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        if (visibleWaiting) {
            df.show(getSupportFragmentManager(), "");
            df.setOnCancel(() -> {
                mWebService.cancel();
                mActivity.finish();
            });
        }

        mWebService = CustomerField.select(mActivity, false, CustomerField.SelectMode.view, custCode, new CustomerField.selectListener() {
            @Override
            public void success(List<CustomerField> result, boolean deleteable, boolean editable) {
                mActivity.runOnUiThread(() -> {
                    // Rebuilt on each load so resetData receives only the latest fields.
                    mCustFields = new ArrayList<>();
                    mCustFields.addAll(result);
                    String title = "";
                    // A later field of the same mode overwrites an earlier one; when a mode is
                    // absent, the value from the previous load stays, and mIsCompany is only ever
                    // cleared here.
                    for (CustomerField f : result) {
                        if (f.mode == CustomerField.fieldMode.name) {
                            mName = f.value;
                        } else if (f.mode == CustomerField.fieldMode.picture) {
                            mPicture = f.value;
                        } else if (f.mode == CustomerField.fieldMode.title) {
                            title = f.value;
                        } else if (f.mode == CustomerField.fieldMode.company) {
                            mIsCompany = false;
                        } else if (f.mode == CustomerField.fieldMode.user) {
                            mUserCode = f.value;
                        }
                    }
                    FontFace.instance.setFont(txtName, mName);
                    // With no title, the name is pushed down 16 dp and txtDetail is emptied.
                    if (title.isEmpty()) {
                        txtName.setPadding(0, (int) Utility.convertDpToPixel(16, mContext), 0, 0);
                        txtDetail.setText("");
                    } else {
                        txtName.setPadding(0, 0, 0, 0);
                        FontFace.instance.setFont(txtDetail, title);
                    }

                    // The avatar is drawn from name, title, picture and the company flag.
                    Customer.setPicture(mContext, imgProfile, new Customer(0, mName, title, mPicture, mIsCompany));

                    // Visibility is only ever switched on here, so a reload never hides a button
                    // that is already shown.
                    mAllowEdit = editable;
                    if (!mUserCode.isEmpty())
                        btnUser.setVisibility(View.VISIBLE);
                    if (editable) {
                        btnEdit.setVisibility(View.VISIBLE);
                    }
                    if (deleteable) {
                        // Delete needs both server permission and no linked user.
                        if (mUserCode.isEmpty()) {
                            btnDelete.setVisibility(View.VISIBLE);
                        }
                    }

                    // The first load builds the tabs; later loads only refresh the detail
                    // fragment.
                    createTab();
                    // Runs after mName and mPicture hold the new values, so the signed-in user
                    // gets the fresh ones.
                    checkCustomerIsCurrentUser();
                    if (visibleWaiting)
                        df.dismiss();
                    // Records "Company" when mIsCompany is still true, otherwise "Person".
                    AnalyticsUtility.setEvent(mActivity, "View Customer", (mIsCompany ? "Company" : "Person"));
                });
            }

            @Override
            public void error(String errorMessage) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mContext, errorMessage, 1000);
                    if (visibleWaiting)
                        df.dismiss();
                    // Any load error closes the screen, including the silent reload after an edit,
                    // which still reports the edit.
                    onBackPressedCustom();
                });
            }
        });
    }

    /**
     * mViewPagerAdapter doubles as the already-built flag. Tab order is 0 detail, 1 log, 2
     * related, and the FAB listener relies on index 1 being the log. The related fragment receives
     * the name only at first build.
     */
    private void createTab() {
        if (mViewPagerAdapter != null) {
            fragmentDetail.resetData(mCustFields);
        } else {
            fragmentLog = LogListFragment.newInstance(mCustCode);
            fragmentDetail = CustomerDetailFragment.newInstance(mCustCode, mCustFields);
            fragmentRelated = CustomerRelatedFragment.newInstance(mCustCode, mName);

            mViewPagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
            mViewPagerAdapter.addFragment(fragmentDetail, getString(R.string.abc_detail));
            mViewPagerAdapter.addFragment(fragmentLog, getString(R.string.abc_activity));
            mViewPagerAdapter.addFragment(fragmentRelated, getString(R.string.abc_related));

            mViewPager = findViewById(R.id.viewpager);
            mViewPager.setAdapter(mViewPagerAdapter);
            mTabLayout = findViewById(R.id.tabs);
            mTabLayout.setupWithViewPager(mViewPager);
            // Custom tab views must be set after setupWithViewPager, because that call creates the
            // tabs from the adapter titles.
            setTabLayout(0);
            setTabLayout(1);
            setTabLayout(2);

            mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
                @Override
                public void onPageSelected(int position) {
                    // ViewPager does not fire this for the initial page, so the FAB stays hidden
                    // until the log tab is chosen.
                    if (position == 1)
                        mFab.show();
                    else
                        mFab.hide();
                }
            });
        }
    }

    /**
     * Replaces the tab's default label with a centered white 14sp TextView in the app font,
     * keeping the same text; index must fall within the three tabs, since getTabAt returns null
     * past the count.
     */
    private void setTabLayout(int index) {
        TabLayout.Tab tab = mTabLayout.getTabAt(index);
        TextView textView = new TextView(mContext);
        FontFace.instance.setFont(textView, tab.getText().toString());
        textView.setTextColor(Color.WHITE);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        textView.setGravity(Gravity.CENTER);
        tab.setCustomView(textView);
    }

    /**
     * Sets RESULT_OK with edit mode only when something changed; otherwise the caller gets the
     * default RESULT_CANCELED.
     */
    public void onBackPressedCustom() {
        if (editedCustomer) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CUSTOMER_ID, mCustCode);
            intent.putExtra(EXTRA_ACTION_MODE, EXTRA_ACTION_MODE_EDIT);
            mActivity.setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Cancels the latest pending request when the screen is destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Pager source built from two parallel lists indexed by position; addFragment adds to both
     * together, and createTab adds all three pages before setAdapter.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter
    {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager)
        {
            super(manager);
        }

        @Override
        public Fragment getItem(int position)
        {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount()
        {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title)
        {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            // Supplies the tab text that setupWithViewPager shows and setTabLayout later copies
            // into the custom view.
            return mFragmentTitleList.get(position);
        }
    }
}
