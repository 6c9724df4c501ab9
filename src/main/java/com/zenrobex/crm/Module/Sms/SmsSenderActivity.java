/*
 * Shows a form for adding or editing one SMS sender (mode, phone, user name, password and who may
 * use it) and saves it through SmsSender.add. onCreate binds every view and listener first and
 * only then calls ShowData. ShowData reads the operation from the launching intent, fills the form
 * in edit mode and starts loading the list of sender modes into mTypeSender. The OK button checks
 * the fields in a fixed order, copies them into the shared mSmsSender and maps the usage label to
 * a code. On a successful reply it returns the sender to the caller and closes, and mWebService
 * keeps the request started last so onDestroy can cancel it.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Event.Event;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsSenderActivity extends AppCompatActivity {

    /**
     * Operation codes passed in EXTRA_SMS_OPRATION; REQUEST_RESULT_SMS is not used as a request
     * code here but as the result code given to setResult after a successful save.
     */
    public static final int REQUEST_INSERT_SMS = 35;
    public static final int REQUEST_EDIT_SMS = 36;
    public static final int REQUEST_RESULT_SMS = 37;

    /**
     * EXTRA_SMS carries the SmsSender parcelable both ways (the sender to edit on the way in, the
     * saved sender on the way out); EXTRA_SMS_OPRATION carries the int operation code.
     */
    public static final String EXTRA_SMS = "SmsSender";
    public static final String EXTRA_SMS_OPRATION = "operation";

    /**
     * Sender modes from the server, filled by ShowData's callback; element 1 of each entry is the
     * text put into txtMode. Empty until that reply arrives, and the mode picker opens nothing
     * while it is empty.
     */
    private List<String[]> mTypeSender = new ArrayList<>();
    /**
     * Operation read from the intent, and 0 when the intent has no extras; after loading it only
     * chooses between the add and edit analytics events.
     */
    private int mOparion;
    private Context mContext;
    private Activity mActivity;
    /**
     * Holds whichever request was started last (the type list, then the save once OK is pressed)
     * so onDestroy can cancel it; an earlier request is no longer referenced once a later one
     * replaces it.
     */
    private WebService mWebService;
    /**
     * The sender being built, with Id -1 marking a new one; created or unparcelled in ShowData,
     * then written by the owner picker and the OK handler.
     */
    private SmsSender mSmsSender;

    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private TextView toolbar_title;
    private ImageView imgPhone;
    private TextView txtPhoneTitle;
    private EditText txtPhone;
    private ImageView imgMode;
    private TextView txtModeTitle;
    private TextView txtMode;
    private ImageView imgAllowUsed;
    private TextView txtAllowUsedTitle;
    private TextView txtAllowUsed;
    private RelativeLayout RLAllowUsedUser;
    private ImageView imgAllowUsedUser;
    private TextView txtAllowUsedUserTitle;
    private TextView txtAllowUsedUser;
    private ImageView imgdomain;
    private TextView txtdomainTitle;
    private EditText txtdomain;
    private ImageView imgManualSetup;
    private TextView txtManualSetupTitle;
    private TextView txtManualSetup;
    private View manualSetupLayout;
    private View moreSettingsLayout;
    private ImageView imgPassword;
    private TextView txtPasswordTitle;
    private EditText txtPassword;
    private ScrollView mScrollView;
    private TextView btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the language change has
        // been applied.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_sms_sender);
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon and title are hidden; btnClose and toolbar_title are
        // used instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnClose = findViewById(R.id.btnClose);
        btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.WHITE));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    dr.setPaddingPx(3);
                    return null;
                }));
        // Closing this way sets no result, so the caller receives the default RESULT_CANCELED.
        btnClose.setOnClickListener(v -> finish());

        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_sender_list));

        imgPhone = findViewById(R.id.imgPhone);
        txtPhoneTitle = findViewById(R.id.txtPhoneTitle);
        txtPhone = findViewById(R.id.txtPhone);
        FontFace.instance.setFont(txtPhone);
        FontFace.instance.setFont(txtPhoneTitle, getString(R.string.abc_sms_phone));
        // The small title above each field starts hidden, and the watcher below shows it only
        // while the field holds text; user name, password and mode repeat the same pattern.
        txtPhoneTitle.setVisibility(View.INVISIBLE);
        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtPhone.getText().length() == 0) {
                    txtPhoneTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtPhoneTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        imgPhone.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_phone)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.GRAY));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    dr.setPaddingPx(3);
                    return null;
                }));

        // The field named domain holds the user name (its title is the user-name string), and its
        // text is saved into mSmsSender.domain.
        imgdomain = findViewById(R.id.imgdomain);
        txtdomainTitle = findViewById(R.id.txtdomainTitle);
        txtdomain = findViewById(R.id.txtdomain);
        imgdomain.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_account_circle)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.GRAY));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    return null;
                }));
        FontFace.instance.setFont(txtdomain);
        FontFace.instance.setFont(txtdomainTitle, getString(R.string.abc_user_name));
        txtdomainTitle.setVisibility(View.INVISIBLE);

        txtdomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtdomain.getText().length() == 0) {
                    txtdomainTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtdomainTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        imgManualSetup = findViewById(R.id.imgManualSetup);
        txtManualSetupTitle = findViewById(R.id.txtManualSetupTitle);
        txtManualSetup = findViewById(R.id.txtManualSetup);
        FontFace.instance.setFont(txtManualSetup);
        FontFace.instance.setFont(txtManualSetupTitle);
        manualSetupLayout = findViewById(R.id.manualSetupLayout);
        moreSettingsLayout = findViewById(R.id.MoreSettingsLayout);
        // The password section stays hidden until the manual-setup link is tapped; that tap hides
        // the link's own layout and reveals the section.
        moreSettingsLayout.setVisibility(View.GONE);
        mScrollView = findViewById(R.id.scrollView);
        txtManualSetup.setOnClickListener(v -> {
            manualSetupLayout.setVisibility(View.GONE);
            moreSettingsLayout.setVisibility(View.VISIBLE);
            // The scroll is queued with post so it runs after the visibility change has been laid
            // out; called at once, fullScroll would still measure the old, shorter content.
            mScrollView.post(() -> {
                // Scroll To buttom
                mScrollView.fullScroll(View.FOCUS_DOWN);
            });
        });

        imgPassword = findViewById(R.id.imgPassword);
        txtPasswordTitle = findViewById(R.id.txtPasswordTitle);
        txtPassword = findViewById(R.id.txtPassword);
        imgPassword.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_lock_outline)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.GRAY));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    return null;
                }));
        FontFace.instance.setFont(txtPasswordTitle, getString(R.string.abc_password));
        txtPasswordTitle.setVisibility(View.INVISIBLE);
        FontFace.instance.setFont(txtPassword);
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtPassword.getText().length() == 0) {
                    txtPasswordTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtPasswordTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        imgMode = findViewById(R.id.imgMode);
        txtModeTitle = findViewById(R.id.txtModeTitle);
        txtMode = findViewById(R.id.txtMode);
        imgMode.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.GRAY));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    return null;
                }));
        FontFace.instance.setFont(txtMode);
        FontFace.instance.setFont(txtModeTitle, getString(R.string.abc_sms_mode));
        txtModeTitle.setVisibility(View.INVISIBLE);
        // Mode is never typed, so this watcher fires on setText from the picker below or from
        // ShowData in edit mode.
        txtMode.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtMode.getText().length() == 0) {
                    txtModeTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtModeTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        txtMode.setOnClickListener(v -> {
            // Guards against the server list not having arrived or having failed: with no entries
            // no dialog opens. The index which points into mTypeSender, so the field shows the
            // chosen entry's second element.
            if (mTypeSender.size() > 0)
                Utility.createDialog(mActivity, mTypeSender, (dialog, which) -> {
                    txtMode.setText(mTypeSender.get(which)[1]);
                    txtModeTitle.setVisibility(View.VISIBLE);
                });
        });

        imgAllowUsed = findViewById(R.id.imgAllowUsed);
        txtAllowUsedTitle = findViewById(R.id.txtAllowUsedTitle);
        txtAllowUsed = findViewById(R.id.txtAllowUsed);
        imgAllowUsed.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_account_multiple)
                .apply(dr -> {
                    dr.setColorList(ColorStateList.valueOf(Color.GRAY));
                    dr.setSizeXPx(56);
                    dr.setSizeYPx(56);
                    return null;
                }));
        FontFace.instance.setFont(txtAllowUsedTitle, getString(R.string.abc_allowused));
        FontFace.instance.setFont(txtAllowUsed);

        RLAllowUsedUser = findViewById(R.id.RLAllowUsedUser);
        RLAllowUsedUser.setVisibility(View.GONE);
        imgAllowUsedUser = findViewById(R.id.imgAllowUsedUser);
        txtAllowUsedUserTitle = findViewById(R.id.txtAllowUsedUserTitle);
        txtAllowUsedUser = findViewById(R.id.txtAllowUsedUser);
        FontFace.instance.setFont(txtAllowUsedUserTitle, getString(R.string.abc_sms_owner));
        FontFace.instance.setFont(txtAllowUsedUser);
        // A new sender defaults to all users, and the owner row stays hidden until personal is
        // chosen.
        txtAllowUsed.setText(R.string.abc_allowused_all_user);
        txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
        txtAllowUsed.setOnClickListener(v -> {
            // The keys 0, 1 and 2 only select the branch below. They differ from the codes saved
            // in AllowUsed (personal 1, system 2, all users 3), which the OK handler derives from
            // the label text instead.
            List<String[]> list = new LinkedList<>();
            list.add(new String[]{"0", (String) getText(R.string.abc_allowused_all_user)});
            list.add(new String[]{"1", (String) getText(R.string.abc_allowused_system)});
            list.add(new String[]{"2", (String) getText(R.string.abc_allowused_personal)});
            Utility.createDialog(mActivity, list, (dialog, which) -> {
                if (list.get(which)[0].equals("0")) {
                    txtAllowUsed.setText(R.string.abc_allowused_all_user);
                    RLAllowUsedUser.setVisibility(View.GONE);
                    txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                } else if (list.get(which)[0].equals("1")) {
                    txtAllowUsed.setText(R.string.abc_allowused_system);
                    RLAllowUsedUser.setVisibility(View.GONE);
                    txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                } else if (list.get(which)[0].equals("2")) {
                    txtAllowUsed.setText(R.string.abc_allowused_personal);
                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                    // Resetting the owner text to the abc_sms_owner label is exactly what the OK
                    // handler tests to decide that no owner has been picked yet.
                    txtAllowUsedUser.setText(R.string.abc_sms_owner);
                    // The owner picker's click listener is attached again each time personal is
                    // chosen, replacing the one set before.
                    txtAllowUsedUser.setOnClickListener(v1 -> UserSelectDialog.newInstance(UserSelectDialog.selectMode.single)
                            .setListener(list1 -> {
                                // The picker is in single mode, but the loop walks every returned
                                // user, so with several users the last one sets Owner (its
                                // user_code as a string) and the label. With none, both stay as
                                // they were.
                                for (User user : list1) {
                                    mSmsSender.Owner = "" + user.user_code;
                                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                                    txtAllowUsedUserTitle.setVisibility(View.VISIBLE);
                                    txtAllowUsedUser.setText(user.name);
                                }
                            }).show(getSupportFragmentManager(), ""));
                }
                txtAllowUsedUser.setFocusable(true);
                // Scrolls down after any choice, so a newly shown owner row is brought into view.
                mScrollView.post(() -> {
                    // Scroll To buttom
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                });
            });
        });
        btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(v -> {
            // The checks run in this order and stop at the first empty field, which gets an inline
            // error; nothing is saved until mode, phone, user name and password all hold text.
            if (txtMode.getText().toString().isEmpty()) {
                txtMode.setFocusable(true);
                txtMode.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_mode)));
            } else if (txtPhone.getText().toString().isEmpty()) {
                txtPhone.setFocusable(true);
                txtPhone.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_phone)));
            } else if (txtdomain.getText().toString().isEmpty()) {
                txtdomain.setFocusable(true);
                txtdomain.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_user_name)));
            } else if (txtPassword.getText().toString().isEmpty()) {
                txtPassword.setFocusable(true);
                txtPassword.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_password)));
            } else {
                // A non-empty eror marks a failed owner check and blocks the save below; only its
                // emptiness is tested, never its text.
                String eror = "";
                // Personal scope needs an owner, and a row still showing the abc_sms_owner label
                // means none was picked. In edit mode ShowData puts the stored Owner there
                // instead, so the check passes without picking again.
                if (txtAllowUsed.getText().toString().equals(getText(R.string.abc_allowused_personal))) {
                    if (txtAllowUsedUser.getText().toString().equals(getText(R.string.abc_sms_owner))) {
                        eror = "eror";
                        Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mScrollView, getString(R.string.abc_oner_Email), 3000));
                        txtAllowUsedUser.setFocusable(true);
                        txtAllowUsedUser.setError(FontFace.instance.getSpannable(getString(R.string.abc_oner_Email)));
                        mScrollView.post(() -> {
                            // Scroll To buttom
                            mScrollView.fullScroll(View.FOCUS_DOWN);
                        });
                    }
                } else {
                    // Any scope other than personal clears an owner picked earlier.
                    mSmsSender.Owner = "";
                }
                // Created here, but only filled and used by the success callback.
                Intent returnIntent = new Intent();
                if (eror.isEmpty()) {
                    mSmsSender.Mode = txtMode.getText().toString();
                    mSmsSender.Password = txtPassword.getText().toString();
                    mSmsSender.domain = txtdomain.getText().toString();
                    mSmsSender.Phone = txtPhone.getText().toString();
                    // Only a new sender (Id still -1) takes its display name from the phone; an
                    // edited sender keeps its existing name.
                    if (mSmsSender.Id == -1) {
                        mSmsSender.NameSender = txtPhone.getText().toString();
                    }
                    // The shown label is mapped back to a stored code: the personal label gives 1,
                    // system 2, all users 3. A text matching none of the three labels, such as an
                    // unknown code copied raw into txtAllowUsed by ShowData, is saved unchanged.
                    mSmsSender.AllowUsed = txtAllowUsed.getText().toString();
                    if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_personal))) {
                        mSmsSender.AllowUsed = "1";
                    } else if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_system))) {
                        mSmsSender.AllowUsed = "2";
                    } else if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_all_user))) {
                        mSmsSender.AllowUsed = "3";
                    }

                    DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
                    dialogLoading.show(getSupportFragmentManager(), "");
                    // SmsSender.add is called for both new and edited senders, with Id still -1
                    // for a new one; the returned request replaces the type-list request in
                    // mWebService.
                    mWebService = SmsSender.add(mActivity, mSmsSender, new Event.ActionCallback() {
                        @Override
                        public void success() {
                            // dismissAllowingStateLoss avoids an IllegalStateException when the
                            // reply arrives after the activity's state has been saved.
                            dialogLoading.dismissAllowingStateLoss();
                            returnIntent.putExtra(EXTRA_SMS, mSmsSender);
                            // The caller receives mSmsSender under EXTRA_SMS with
                            // REQUEST_RESULT_SMS as the result code, so it has to test for that
                            // value rather than RESULT_OK.
                            mActivity.setResult(REQUEST_RESULT_SMS, returnIntent);
                            // The operation selects the add or edit analytics event (the add
                            // reply has already replaced the Id -1 marker with the new id).
                            if (mOparion != REQUEST_EDIT_SMS) {
                                AnalyticsUtility.setEvent(mActivity, "Sms", "Add Sender Sms");
                            } else {
                                AnalyticsUtility.setEvent(mActivity, "Sms", "Edit Sender Sms");
                            }
                            finish();
                        }

                        @Override
                        public void error(String desc) {
                            // On error the form stays open with every field kept, so the user can
                            // press OK again; the message is scheduled through Utility.setTimeOut
                            // before the snackbar shows.
                            dialogLoading.dismissAllowingStateLoss();
                            Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mScrollView, desc, 3000));
                        }
                    });
                }
            }
        });

        // Called last because it writes into views that are only bound above.
        ShowData();
    }

    private void ShowData() {
        // With no extras, or with the insert operation, a fresh sender with Id -1 is created; with
        // the edit operation the passed sender is unparcelled and copied into the form.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null) {
            mOparion = bundle.getInt(EXTRA_SMS_OPRATION);
            if (mOparion == REQUEST_INSERT_SMS) {
                mSmsSender = new SmsSender();
                mSmsSender.Id = -1;
            } else if (mOparion == REQUEST_EDIT_SMS) {
                mSmsSender = bundle.getParcelable(EXTRA_SMS);
                txtMode.setText(mSmsSender.Mode);
                txtPhone.setText(mSmsSender.Phone);
                txtdomain.setText(mSmsSender.domain);
                txtPassword.setText(mSmsSender.Password);
                // The raw code is shown first and then replaced by its label when it is 1, 2 or 3;
                // any other value stays visible as it is.
                txtAllowUsed.setText(mSmsSender.AllowUsed);

                // Code 1 is personal: the owner row and its title are shown, and the placeholder
                // text is overwritten by the stored Owner, which is what lets the OK check pass.
                if (mSmsSender.AllowUsed.equals("1")) {
                    txtAllowUsed.setText(R.string.abc_allowused_personal);
                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                    txtAllowUsedUser.setText(R.string.abc_email_owner);
                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                    txtAllowUsedUserTitle.setVisibility(View.VISIBLE);
                    txtAllowUsedUser.setText(mSmsSender.Owner);
                } else if (mSmsSender.AllowUsed.equals("2")) {
                    txtAllowUsed.setText(R.string.abc_allowused_system);
                    RLAllowUsedUser.setVisibility(View.GONE);
                    txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                } else if (mSmsSender.AllowUsed.equals("3")) {
                    txtAllowUsed.setText(R.string.abc_allowused_all_user);
                    RLAllowUsedUser.setVisibility(View.GONE);
                    txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                }
                // Scrolls to the bottom once the form is filled, so the usage and owner rows are
                // in view.
                mScrollView.post(() -> {
                    // Scroll To buttom
                    mScrollView.fullScroll(View.FOCUS_DOWN);
                });
            }
        } else {
            mSmsSender = new SmsSender();
            mSmsSender.Id = -1;
        }
        // Runs for every operation. The list is assigned on the UI thread, where the mode click
        // listener reads it.
        mWebService = SmsSender.getSenderSmsType(mActivity, new SmsSender.selectSmsTypeFromServerCallback() {
            @Override
            public void success(List<String[]> list) {
                mActivity.runOnUiThread(() -> mTypeSender = list);
            }

            @Override
            public void error(String desc) {
                // A failed load leaves mTypeSender empty, so the mode picker stays inert and, for
                // a new sender, the empty-mode check keeps OK from saving.
                mActivity.runOnUiThread(() -> Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mScrollView, desc, 3000)));
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request that mWebService still refers to; an earlier one it was
        // reassigned from is not cancelled here.
        if (mWebService != null)
            mWebService.cancel();
    }
}
