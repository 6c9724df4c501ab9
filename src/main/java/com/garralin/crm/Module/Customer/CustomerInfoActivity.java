/*
 * Shows one customer, fetched by the id passed in the intent, and lets the user edit or delete it,
 * change its picture, send a cartable message to its linked user and log an activity. onCreate
 * wires every button but keeps the edit, delete and user buttons hidden and the FAB hidden, then
 * calls getCustomerInfo. That call's success handler fills the header, reveals buttons according
 * to the permission flags the server returns and builds the three tabs once; later reloads only
 * refresh the detail tab. mWebService always holds the most recently started request, so each
 * loading dialog's cancel and onDestroy act on that request. editedCustomer records any change, so
 * that leaving the screen returns RESULT_OK with the edit action mode.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Cartable.CartableSendActivity;
import com.garralin.crm.Module.Log.LogListFragment;
import com.garralin.crm.Module.Log.LogSendActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.FilePicker.FilePicker;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CustomerInfoActivity extends AppCompatActivity {

    //<editor-fold desc="Variable">

    //<editor-fold desc="const String">
    public static final String EXTRA_CUSTOMER_ID = "id";
    /**
     * Keys and values of the result intent: callers read EXTRA_ACTION_MODE as
     * EXTRA_ACTION_MODE_EDIT after a change, or as EXTRA_ACTION_MODE_DELETE after removal,
     * together with EXTRA_CUSTOMER_ID.
     */
    public static final String EXTRA_ACTION_MODE = "actionMode";
    public static final String EXTRA_ACTION_MODE_EDIT = "edit";
    public static final String EXTRA_ACTION_MODE_DELETE = "delete";
    //</editor-fold>

    //<editor-fold desc="const int">
    public static final int REQUEST_CUSTOMER_INFO = 9878;
    //</editor-fold>

    //<editor-fold desc="private">
    private WebService mWebService;
    /**
     * An empty string means "not set". A non-empty mUserCode shows the user button and keeps the
     * delete button hidden, and an empty mPicture hides the picker's delete option.
     */
    private String mUserCode = "", mName = "", mPicture = "";
    private Context mContext;
    private int mCustCode;
    private AppCompatActivity mActivity;
    /**
     * mIsCompany starts true and is cleared only when the loaded fields include a company-mode
     * field. mAllowEdit stays false until a load succeeds with edit permission, and it gates the
     * profile picture picker.
     */
    private boolean mIsCompany = true, mAllowEdit = false;
    /**
     * Set by picture changes and by a successful edit. When true, back navigation and a failed
     * reload return an edit result to the caller.
     */
    private boolean editedCustomer = false;
    private CoordinatorLayout mainLayout;

    //<editor-fold desc="Tab">
    private TabLayout mTabLayout;
    private ViewPager mViewPager;
    private ViewPagerAdapter mViewPagerAdapter;
    private FloatingActionButton mFab;
    //</editor-fold>

    //<editor-fold desc="Layout">
    private CircularImageView imgProfile;
    private FrameLayout btnEdit, btnDelete, btnUser;
    private TextView txtName, txtDetail;
    /**
     * Copy of the fields from the latest successful load, handed to the detail fragment.
     */
    private ArrayList<CustomerField> mCustFields;
    /**
     * Created once in createTab and kept so that later reloads and new log entries can refresh
     * them in place.
     */
    private CustomerDetailFragment fragmentDetail;
    private CustomerRelatedFragment fragmentRelated;
    private LogListFragment fragmentLog;

    //<editor-fold desc="FilePicker">
    private FilePicker filePicker;
    //</editor-fold>

    //</editor-fold>

    //</editor-fold>

    //<editor-fold desc="Activity">

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_info);
        mActivity = this;
        // The application context is used for drawables, text views and toasts, while mActivity is
        // used for dialogs, intents and results.
        mContext = getApplicationContext();

        // Without extras mCustCode stays 0, and that 0 is what gets sent to the server.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCustCode = bundle.getInt(EXTRA_CUSTOMER_ID);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        //<editor-fold desc="Tracker">
        AnalyticsUtility.setActivity(mActivity);

        //</editor-fold>

        //<editor-fold desc="Toolbar">
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default navigation icon is removed because the custom btnClose below handles going
        // back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        //</editor-fold>

        //<editor-fold desc="Main Layout">
        mainLayout = findViewById(R.id.mainLayout);
        //</editor-fold>

        //<editor-fold desc="Field Information">
        txtName = findViewById(R.id.txtName);
        txtDetail = findViewById(R.id.txtDetail);
        imgProfile = findViewById(R.id.imgProfile);

        //</editor-fold>

        //<editor-fold desc="Close">
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().paddingDp(2).color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routed through onBackPressed so that the edited-customer result is set before
                // closing.
                onBackPressed();
            }
        });
        //</editor-fold>

        //<editor-fold desc="Edit">
        btnEdit = findViewById(R.id.btnEdit);
        ImageView btnEditImg = findViewById(R.id.btnEditImg);
        btnEditImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_edit).actionBar().paddingDp(2).color(Color.WHITE));
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
                // The insert screen receives the code and the company flag, and its RESULT_OK with
                // REQUEST_SAVE_CUSTOMER triggers a silent reload in onActivityResult.
                intent.putExtra("custCode", mCustCode);
                intent.putExtra("isCompany", mIsCompany);
                mActivity.startActivityForResult(intent, CustomerInsertActivity.REQUEST_SAVE_CUSTOMER);
            }
        });
        // Each header button starts hidden; getCustomerInfo shows it once the server's permissions
        // and fields are known.
        btnEdit.setVisibility(View.GONE);
        //</editor-fold>

        //<editor-fold desc="Delete">
        btnDelete = findViewById(R.id.btnDelete);
        ImageView btnDeleteImg = findViewById(R.id.btnDeleteImg);
        btnDeleteImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_delete).actionBar().paddingDp(2).color(Color.WHITE));
        btnDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deleteCustomer();
            }
        });
        btnDelete.setVisibility(View.GONE);
        //</editor-fold>

        //<editor-fold desc="User">
        btnUser = findViewById(R.id.btnUser);
        ImageView btnUserImg = findViewById(R.id.btnUserImg);
        btnUserImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_inbox).actionBar().color(Color.WHITE));
        btnUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, CartableSendActivity.class);
                // The message goes to the user code linked to this customer, with name and picture
                // passed along for display; the button only appears when that code is non-empty.
                intent.putExtra(CartableSendActivity.EXTRA_TO, mUserCode);
                intent.putExtra(CartableSendActivity.EXTRA_TO_NAME, mName);
                intent.putExtra(CartableSendActivity.EXTRA_TO_PICTURE, mPicture);
                mActivity.startActivityForResult(intent, CartableSendActivity.REQUEST_SEND_CARTABLE);
            }
        });
        btnUser.setVisibility(View.GONE);
        //</editor-fold>

        //<editor-fold desc="FAB">
        mFab = findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, LogSendActivity.class);
                // A logged activity that returns RESULT_OK makes onActivityResult refresh the log
                // tab.
                intent.putExtra(LogSendActivity.EXTRA_CUSTOMER_ID, mCustCode);
                mActivity.startActivityForResult(intent, LogSendActivity.REQUEST_SEND_LOG);
            }
        });
        // The FAB is shown only while the activity tab (position 1) is selected; see the page
        // listener in createTab.
        mFab.hide();
        //</editor-fold>

        //<editor-fold desc="Profile Picture">
        imgProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Taps are ignored until a load has granted edit permission.
                if (!mAllowEdit)
                    return;

                // A new picker is built on each tap and kept in the field so that onActivityResult
                // can forward picker results to it.
                filePicker = new FilePicker(mActivity).setSelectPictureMode(FilePicker.SelectPictureMode.square).setListener(new FilePicker.Listener() {
                    @Override
                    public void selectFile(Uri uri, String path) {
                        uploadPicture(path);
                    }

                    @Override
                    public void error(String message) {
                        Utility.showSnackBar(mainLayout, message, 3000);
                    }
                });

                // The delete option is offered only when the customer currently has a picture.
                if (!mPicture.equals("")) {
                    filePicker.setAllowDelete(new FilePicker.ListenerDelete() {
                        @Override
                        public void callback() {
                            deletePicture();
                        }
                    });
                }

                filePicker.build();
            }
        });
        //</editor-fold>

        getCustomerInfo(mCustCode, true);//show loading
    }

    /**
     * Removes the customer's picture on the server behind a cancellable loading dialog. On success
     * it clears mPicture, marks the customer edited, syncs the current user if needed and redraws
     * the avatar. Callbacks are switched to the UI thread before touching views.
     */
    private void deletePicture() {
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(mActivity.getFragmentManager(), "");
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                // mWebService is assigned just below, so a cancel while this dialog is open
                // targets the delete request.
                mWebService.cancel();
            }
        });

        mWebService = Customer.deletePicture(mActivity, mCustCode, new WebService.Callback() {
            @Override
            public void success(JSONObject data) {
                mPicture = "";
                editedCustomer = true;
                checkCustomerIsCurrentUser();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The avatar is redrawn from a throwaway Customer with id 0 and an empty
                        // title, carrying only the name, the now-empty picture and the company
                        // flag.
                        Customer.setPicture(mContext, imgProfile, new Customer(0, mName, "", mPicture, mIsCompany));

                        dialogLoading.dismiss();
                    }
                });

                AnalyticsUtility.setEvent(mActivity, "customer", "Delete Avatar");
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, message, 1000);

                        dialogLoading.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Uploads a picked file as the customer's picture, using the same loading, cancel and
     * UI-thread pattern as deletePicture. The path returned by the server becomes mPicture.
     */
    private void uploadPicture(String filePath) {
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(mActivity.getFragmentManager(), "");
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                mWebService.cancel();
            }
        });

        mWebService = Customer.uploadPicture(mActivity, mCustCode, filePath, new Customer.uploadListener() {
            @Override
            public void success(String picturePath) {
                // The fields are updated on the callback's thread before the UI runnable reads
                // them to redraw the avatar.
                mPicture = picturePath;
                editedCustomer = true;
                checkCustomerIsCurrentUser();

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Customer.setPicture(mContext, imgProfile, new Customer(0, mName, "", mPicture, mIsCompany));

                        dialogLoading.dismiss();
                    }
                });

                AnalyticsUtility.setEvent(mActivity, "customer", "set Customer picture");
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, message, 1000);

                        dialogLoading.dismiss();
                    }
                });
            }
        });
    }

    /**
     * Two-step confirmation. For a person, "yes" deletes at once without force. For a company, a
     * second dialog follows: "yes" there deletes with forceDelete true and "no" still deletes, but
     * with forceDelete false. The first dialog's "no" does nothing.
     */
    private void deleteCustomer() {
        AlertDialog alertDialog = new AlertDialog.Builder(CustomerInfoActivity.this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (mIsCompany) {
                            dialog.dismiss();

                            AlertDialog alertDialog = new AlertDialog.Builder(CustomerInfoActivity.this)
                                    .setMessage(R.string.abc_message_delete_company)
                                    .setCancelable(true)
                                    .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            deleteCustomerCallInService(true);
                                        }
                                    })
                                    .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            deleteCustomerCallInService(false);
                                        }
                                    }).show();
                            // Applying the custom font is best effort; any exception is caught and
                            // ignored so the dialog stays usable.
                            try {
                                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
                                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
                            } catch (Exception e) {

                            }
                        } else {
                            deleteCustomerCallInService(false);
                        }
                    }
                })
                .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {

                    }
                }).show();
        try {
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
        } catch (Exception e) {

        }
    }

    /**
     * Asks the server to delete this customer behind a cancellable loading dialog. On success it
     * returns RESULT_OK with the delete action mode and finishes; on error it only shows a toast
     * and the screen stays open.
     */
    private void deleteCustomerCallInService(boolean forceDelete) {
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(mActivity.getFragmentManager(), "");
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                mWebService.cancel();
            }
        });

        mWebService = Customer.delete(mActivity, mCustCode, forceDelete, new WebService.Callback() {
            @Override
            public void success(JSONObject data) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        AnalyticsUtility.setEvent(mActivity, "customer", "Delete");

                        Utility.showToast(mActivity, getString(R.string.abc_delete_success), 2000);

                        dialogLoading.dismiss();

                        Intent intent = new Intent();
                        // Callers use the id and the delete mode to tell a removal from an edit.
                        intent.putExtra(EXTRA_CUSTOMER_ID, mCustCode);
                        intent.putExtra(EXTRA_ACTION_MODE, EXTRA_ACTION_MODE_DELETE);
                        mActivity.setResult(RESULT_OK, intent);

                        mActivity.finish();
                    }
                });
            }

            @Override
            public void error(final String messageText) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, messageText, 1000);

                        dialogLoading.dismiss();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Each block below checks its own request code, and all of them require RESULT_OK except
        // the picker forwarding at the end.
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK && requestCode == LogSendActivity.REQUEST_SEND_LOG) {
            // Reloads the log list after a new entry was saved; nothing happens if the tabs were
            // never built.
            if (fragmentLog != null)
                fragmentLog.getData("");
        }

        if (resultCode == Activity.RESULT_OK && requestCode == CartableSendActivity.REQUEST_SEND_CARTABLE) {
            // The confirmation snackbar is deferred through Utility.setTimeOut by 1000.
            Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    Utility.showSnackBar(mActivity, getString(R.string.abc_send_cartable_success), 3000);
                }
            });
        }

        if (resultCode == Activity.RESULT_OK && requestCode == CustomerInsertActivity.REQUEST_SAVE_CUSTOMER) {
            // After a saved edit, the data is reloaded without the loading dialog, and the flag
            // makes leaving the screen report an edit.
            editedCustomer = true;

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getCustomerInfo(mCustCode, false);
                }
            });

            Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_edit_successfully), 3000);
                }
            });
        }

        // result of the customer search screen
        if (resultCode == Activity.RESULT_OK && requestCode == 487) {
            Customer selected = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);
            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
            intent.putExtra(EXTRA_CUSTOMER_ID, selected.id);
            mActivity.startActivityForResult(intent, REQUEST_CUSTOMER_INFO);
        }

        if (filePicker != null) {
            // Every result, whatever its request code, is handed to the picker once one has been
            // created.
            filePicker.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * When the shown customer is the logged-in user, the UserCurrent singleton receives the
     * current name and picture. It runs after each successful load and each picture change.
     */
    private void checkCustomerIsCurrentUser() {
        UserCurrent userCurrent = UserCurrent.getInstance();
        if (userCurrent.custCode == mCustCode) {
            userCurrent.setName(mName);
            userCurrent.setPicture(mPicture);
        }
    }

    @Override
    public void onBackPressed() {
        // Without a change no result is set, so the caller gets Android's default RESULT_CANCELED.
        if (editedCustomer) {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_CUSTOMER_ID, mCustCode);
            intent.putExtra(EXTRA_ACTION_MODE, EXTRA_ACTION_MODE_EDIT);
            mActivity.setResult(RESULT_OK, intent);
        }

        super.onBackPressed();
    }

    //</editor-fold>

    //<editor-fold desc="Callback">

    /**
     * <p>Get Customer Information From WebService</p>
     * <p>Set Values on Layout</p>
     * <p>Create Tab</p>
     *
     * @param custcode Current Customer CustCode
     */
    private void getCustomerInfo(final int custcode, final boolean showLoading) {
        // The dialog is always created but only shown, and later dismissed, when showLoading is
        // true. The first load uses it; reloads after an edit do not.
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        if (showLoading) {
            dialogLoading.show(mActivity.getFragmentManager(), "");

            dialogLoading.setOnCancel(new DialogLoading.listener() {
                @Override
                public void onCancel() {
                    // Cancelling the first load closes the screen, since there is nothing yet to
                    // show.
                    mWebService.cancel();
                    mActivity.finish();
                }
            });
        }

        // Fields are requested in view mode. Success delivers the field list plus the server's
        // allowDelete and allowEdit flags for this customer.
        mWebService = CustomerField.select(mActivity, false, CustomerField.SelectMode.view, custcode, new CustomerField.selectListener() {
            @Override
            public void success(final List<CustomerField> customerFields, final boolean allowDelete, final boolean allowEdit) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mCustFields = new ArrayList<>();
                        mCustFields.addAll(customerFields);

                        String custTitle = "";
                        for (CustomerField customer : customerFields) {
                            // Fields are matched by mode, and the last field of each mode wins.
                            // Modes that are absent leave the previous values of mName, mPicture
                            // and mUserCode unchanged across reloads.
                            if (customer.mode == CustomerField.fieldMode.name)
                                mName = customer.value;
                            else if (customer.mode == CustomerField.fieldMode.picture)
                                mPicture = customer.value;
                            else if (customer.mode == CustomerField.fieldMode.title)
                                custTitle = customer.value;
                            else if (customer.mode == CustomerField.fieldMode.company)
                                mIsCompany = false;
                            else if (customer.mode == CustomerField.fieldMode.user)
                                mUserCode = customer.value;
                        }

                        FontFace.instance.setFont(txtName, mName);
                        if (custTitle.equals("")) {
                            // With no title, the name gets 16dp of top padding, converted to
                            // pixels, and the detail line is cleared. With a title, the padding is
                            // removed and the title fills the detail line.
                            txtName.setPadding(0, (int) Utility.convertDpToPixel(16, mContext), 0, 0);
                            txtDetail.setText("");
                        } else {
                            txtName.setPadding(0, 0, 0, 0);
                            FontFace.instance.setFont(txtDetail, custTitle);
                        }

                        Customer.setPicture(mContext, imgProfile, new Customer(0, mName, custTitle, mPicture, mIsCompany));

                        mAllowEdit = allowEdit;
                        // Buttons are only ever made visible here; a later reload does not hide
                        // them again.
                        if (!mUserCode.equals(""))
                            btnUser.setVisibility(View.VISIBLE);

                        if (allowEdit)
                            btnEdit.setVisibility(View.VISIBLE);

                        // Delete appears only when the server allows it and the customer has no
                        // linked user code.
                        if (allowDelete && mUserCode.equals(""))
                            btnDelete.setVisibility(View.VISIBLE);

                        // The first successful load builds the tabs; later loads only push the new
                        // fields into the detail tab.
                        createTab();

                        checkCustomerIsCurrentUser();

                        if (showLoading)
                            dialogLoading.dismiss();

                        AnalyticsUtility.setEvent(mActivity, "View Customer", mIsCompany ? "Company" : "Person");
                    }
                });
            }

            @Override
            public void error(final String messageText) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mContext, messageText, 1000);

                        if (showLoading)
                            dialogLoading.dismiss();

                        // A failed load closes the screen. If an edit already happened, the caller
                        // still receives the edit result first.
                        if (editedCustomer) {
                            Intent intent = new Intent();
                            intent.putExtra(EXTRA_CUSTOMER_ID, mCustCode);
                            intent.putExtra(EXTRA_ACTION_MODE, EXTRA_ACTION_MODE_EDIT);
                            mActivity.setResult(RESULT_OK, intent);
                        }
                        mActivity.finish();
                    }
                });
            }
        });
    }

    /**
     * <p>Create Tab</p>
     * <p>ViewPager onPageChangeListener</p>
     */
    private void createTab() {
        // Reload path: the adapter already exists, so only the detail fragment is refreshed, and
        // the log and related tabs keep their current state.
        if (mViewPagerAdapter != null) {
            fragmentDetail.resetData(mCustFields);
            return;
        }

        // The tab order is detail (0), log (1), related (2); the FAB's page listener depends on
        // the log tab being at position 1.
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
        // setupWithViewPager creates the tabs from the adapter's titles, so it must run before
        // setTabLayout reads those tabs by index.
        mTabLayout.setupWithViewPager(mViewPager);
        setTabLayout(0);
        setTabLayout(1);
        setTabLayout(2);

        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // For example, swiping to position 1 shows the FAB, and moving to 0 or 2 hides it
                // again.
                if (position == 1)
                    mFab.show();
                else
                    mFab.hide();
            }
        });
    }

    /**
     * Replaces the tab at pos with a centered white TextView that shows the tab's own title in the
     * app font at 14sp. It expects a tab to exist at pos.
     */
    private void setTabLayout(int pos) {
        TabLayout.Tab tab = mTabLayout.getTabAt(pos);
        TextView tabOne = new TextView(mContext);
        FontFace.instance.setFont(tabOne, tab.getText().toString());
        tabOne.setTextColor(Color.WHITE);
        tabOne.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        tabOne.setGravity(Gravity.CENTER);
        tab.setCustomView(tabOne);
    }

    /**
     * Holds fragments and titles in two parallel lists kept in step by addFragment, so index i
     * gives both the page and its title. All three pages are added before the adapter is attached.
     */
    private class ViewPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragmentList = new ArrayList<>();
        private final List<String> mFragmentTitleList = new ArrayList<>();

        ViewPagerAdapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragmentList.get(position);
        }

        @Override
        public int getCount() {
            return mFragmentList.size();
        }

        void addFragment(Fragment fragment, String title) {
            mFragmentList.add(fragment);
            mFragmentTitleList.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitleList.get(position);
        }
    }

    //</editor-fold>

    //<editor-fold desc="Action And Event">

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels whatever request mWebService last held when the activity is destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }

    //</editor-fold>

}
