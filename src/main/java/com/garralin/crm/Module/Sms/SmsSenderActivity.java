/*
 * Add or edit form for an SMS sender account that validates the fields, saves through a web call
 * and returns the saved sender to the caller. onCreate finds the views, fits each text field with
 * a label that shows only while the field has text, and wires the mode, visibility and owner
 * pickers and the OK button, then calls ShowData. ShowData picks the sender object from the
 * intent: a fresh one with Id -1 for insert, or the passed parcel for edit, which it also loads
 * into the views. It then starts the request for the list of sender types. That list, the sender
 * object and the current web request are shared by the click handlers.
 */
package com.garralin.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Event.Event;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Add/edit screen for an SMS sender account. The caller passes EXTRA_SMS_OPRATION
 * (REQUEST_INSERT_SMS or REQUEST_EDIT_SMS) and, when editing, the sender under EXTRA_SMS. On a
 * successful save the sender is returned under EXTRA_SMS.
 */
public class SmsSenderActivity extends AppCompatActivity {

    /**
     * Intent extra key for the operation code, read in ShowData; its value is expected to be
     * REQUEST_INSERT_SMS or REQUEST_EDIT_SMS.
     */
    public static final String EXTRA_SMS_OPRATION = "operation";
    /**
     * Extra key used both ways: on input it carries the sender to edit, and on success the saved
     * sender is returned under it.
     */
    public static final String EXTRA_SMS = "SmsSender";

    public static final int REQUEST_INSERT_SMS = 35;
    public static final int REQUEST_EDIT_SMS = 36;
    /**
     * Result code passed to setResult after a successful save, so the caller must check for 37
     * rather than RESULT_OK.
     */
    public static final int REQUEST_RESULT_SMS = 37;

    private Activity mActivity;
    private Context mContext;
    /**
     * The sender being built or edited; it is created or unparcelled in ShowData and then filled
     * from the views on OK, so ShowData must run before any save. An Id of -1 marks a new sender.
     */
    private SmsSender mSmsSender;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private EditText txtPhone;
    private TextView txtPhoneTitle;
    private ImageView imgPhone;
    private EditText txtPassword;
    private ImageView imgPassword;
    private TextView txtPasswordTitle;
    private EditText txtdomain;
    private ImageView imgdomain;
    private TextView txtdomainTitle;
    private ImageView imgManualSetup;
    private TextView txtManualSetupTitle;
    private TextView txtManualSetup;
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
    private TextView btnOk;
    private View moreSettingsLayout;
    private View manualSetupLayout;
    private ScrollView mScrollView;
    /**
     * Sender types from the server as string pairs, where index 1 is the text shown and stored as
     * Mode. It stays empty until the request started in ShowData succeeds.
     */
    private List<String[]> mTypeSender = new ArrayList<>();
    /**
     * Holds the most recent request (the type fetch, then any save), so onDestroy cancels only the
     * latest one.
     */
    private WebService mWebService;
    private TextView toolbar_title;
    /**
     * Operation code from the intent; it stays 0 when there are no extras.
     */
    private int mOparion;

    // *********************************************************************************************

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView so the layout is inflated with the language the utility
        // selects.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_sender);


        // The base context is used only to build the icon drawables. Dialogs and snackbars use
        // mActivity.
        mContext = this.getBaseContext();
        mActivity = this;

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The back arrow is removed and the action bar title is hidden because the custom
        // toolbar_title view and the close button replace them.
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        //btnClose: close activity
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_close).actionBar().paddingDp(4).color(Color.WHITE));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SmsSenderActivity.this.finish();
            }
        });
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_sender_list));
        //********* ******* ******* ******* ******* ******* phone
        imgPhone = (ImageView) findViewById(R.id.imgPhone);
        txtPhoneTitle = (TextView) findViewById(R.id.txtPhoneTitle);
        txtPhone = (EditText) findViewById(R.id.txtPhone);
        FontFace.instance.setFont(txtPhone);
        FontFace.instance.setFont(txtPhoneTitle, getString(R.string.abc_sms_phone));
        // The floating label starts hidden and the watcher below toggles it. For example, typing
        // the first digit shows it and deleting the last character hides it again.
        txtPhoneTitle.setVisibility(View.INVISIBLE);
        //change Edittext style
        txtPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtPhone.getText().length() == 0) {
                    txtPhoneTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtPhoneTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // Grey tint shared by every field icon on this form.
        imgPhone.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_phone).actionBar().paddingDp(4).color(Color.parseColor("#999999")));
        //********* ******* ******* ******* ******* ******* domin
        imgdomain = (ImageView) findViewById(R.id.imgdomain);
        txtdomainTitle = (TextView) findViewById(R.id.txtdomainTitle);
        txtdomain = (EditText) findViewById(R.id.txtdomain);
        //change domain style
        imgdomain.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_account_circle).actionBar().color(Color.parseColor("#999999")));
        FontFace.instance.setFont(txtdomain);
        // The domain field is labelled with the user name string, and its value is saved into
        // SmsSender.domain.
        FontFace.instance.setFont(txtdomainTitle, getString(R.string.abc_user_name));
        txtdomainTitle.setVisibility(View.INVISIBLE);
        txtdomain.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtdomain.getText().length() == 0) {
                    txtdomainTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtdomainTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //********* ******* ******* ******* ******* ******* manual setup
        imgManualSetup = (ImageView) findViewById(R.id.imgManualSetup);
        txtManualSetupTitle = (TextView) findViewById(R.id.txtManualSetupTitle);
        txtManualSetup = (TextView) findViewById(R.id.txtManualSetup);
        //change Manual setup style
        FontFace.instance.setFont(txtManualSetup);
        FontFace.instance.setFont(txtManualSetupTitle);
        manualSetupLayout = (View) findViewById(R.id.manualSetupLayout);
        //change form of layout
        moreSettingsLayout = (View) findViewById(R.id.MoreSettingsLayout);
        // Extra settings stay hidden until the manual setup link is tapped, and then the link is
        // hidden in their place.
        moreSettingsLayout.setVisibility(View.GONE);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        //when show more setting
        txtManualSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualSetupLayout.setVisibility(View.GONE);
                moreSettingsLayout.setVisibility(View.VISIBLE);
                //scroll down when used this click
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });
        //********* ******* ******* ******* ******* ******* pasword
        imgPassword = (ImageView) findViewById(R.id.imgPassword);
        txtPasswordTitle = (TextView) findViewById(R.id.txtPasswordTitle);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        //change password style
        imgPassword.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_lock_outline).actionBar().color(Color.parseColor("#999999")));
        FontFace.instance.setFont(txtPasswordTitle, getString(R.string.abc_password));
        txtPasswordTitle.setVisibility(View.INVISIBLE);
        FontFace.instance.setFont(txtPassword);
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtPassword.getText().length() == 0) {
                    txtPasswordTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtPasswordTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //********* ******* ******* ******* ******* ******* Mode
        imgMode = (ImageView) findViewById(R.id.imgMode);
        txtModeTitle = (TextView) findViewById(R.id.txtModeTitle);
        txtMode = (TextView) findViewById(R.id.txtMode);
        //change Mode style
        imgMode.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).actionBar().color(Color.parseColor("#999999")));
        FontFace.instance.setFont(txtMode);
        FontFace.instance.setFont(txtModeTitle, getString(R.string.abc_sms_mode));
        // This watcher fires on programmatic setText too, so loading a sender in edit mode or
        // choosing a type also reveals the label.
        txtModeTitle.setVisibility(View.INVISIBLE);
        txtMode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtMode.getText().length() == 0) {
                    txtModeTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtModeTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        //when used this click show type of sms server
        txtMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until the type list has arrived, or when it came back empty, tapping the mode
                // field does nothing.
                if (mTypeSender.size() > 0) {
                    Utility.createDialog(mActivity, mTypeSender, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            String[] Data = mTypeSender.get(which);
                            // The display text (index 1) goes into the field, and on save that
                            // same text is stored as Mode.
                            txtMode.setText(Data[1]);
                            txtModeTitle.setVisibility(View.VISIBLE);

                        }
                    });
                }

            }
        });
        //********* ******* ******* ******* ******* *******   allowused
        imgAllowUsed = (ImageView) findViewById(R.id.imgAllowUsed);
        txtAllowUsedTitle = (TextView) findViewById(R.id.txtAllowUsedTitle);
        txtAllowUsed = (TextView) findViewById(R.id.txtAllowUsed);
        //change allowused style

        imgAllowUsed.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_account_multiple).actionBar().color(Color.parseColor("#999999")));
        FontFace.instance.setFont(txtAllowUsedTitle, getString(R.string.abc_allowused));
        FontFace.instance.setFont(txtAllowUsed);
        RLAllowUsedUser = (RelativeLayout) findViewById(R.id.RLAllowUsedUser);
        // The owner row is hidden by default to match the default all users choice set below.
        RLAllowUsedUser.setVisibility(View.GONE);
        //********* ******* ******* ******* ******* *******   allowused user
        imgAllowUsedUser = (ImageView) findViewById(R.id.imgAllowUsedUser);
        txtAllowUsedUserTitle = (TextView) findViewById(R.id.txtAllowUsedUserTitle);
        txtAllowUsedUser = (TextView) findViewById(R.id.txtAllowUsedUser);
        //change allowused user style
        FontFace.instance.setFont(txtAllowUsedUserTitle, getString(R.string.abc_sms_owner));
        FontFace.instance.setFont(txtAllowUsedUser);
        txtAllowUsed.setText(R.string.abc_allowused_all_user);
        txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
        //when used this click show list of  allowused
        txtAllowUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choice ids here are 0 all users, 1 system, 2 personal. These are not the codes
                // saved in AllowUsed, which are mapped later from the shown label.
                final List<String[]> list = new LinkedList();
                list.add(new String[]{"0", (String) getText(R.string.abc_allowused_all_user)});
                list.add(new String[]{"1", (String) getText(R.string.abc_allowused_system)});
                list.add(new String[]{"2", (String) getText(R.string.abc_allowused_personal)});
                Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Branches on the id in column 0 of the tapped row, so the order of the
                        // rows above decides which label is shown.
                        if (list.get(which)[0].equals("0")) {
                            //all user
                            txtAllowUsed.setText(R.string.abc_allowused_all_user);//use text of result
                            RLAllowUsedUser.setVisibility(View.GONE);
                            txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                        } else if (list.get(which)[0].equals("1")) {
                            //system
                            txtAllowUsed.setText(R.string.abc_allowused_system);//use text of result
                            RLAllowUsedUser.setVisibility(View.GONE);
                            txtAllowUsedUserTitle.setVisibility(View.INVISIBLE);
                        } else if (list.get(which)[0].equals("2")) {
                            //user personal
                            txtAllowUsed.setText(R.string.abc_allowused_personal);//use text of result
                            //when used personal allowne create a text for get name and emain of user
                            RLAllowUsedUser.setVisibility(View.VISIBLE);

                            // Resets the owner text to the placeholder. The OK handler treats that
                            // placeholder as no owner chosen, so choosing personal again forces a
                            // new pick.
                            txtAllowUsedUser.setText(R.string.abc_sms_owner);//use text of result
                            // The owner picker is attached only here, so the owner row becomes
                            // clickable only after personal is chosen in this dialog.
                            txtAllowUsedUser.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {

                                    //Getuser
                                    UserSelectDialog.newInstance(UserSelectDialog.selectMode.single).setListener(new UserSelectDialog.Listener() {
                                        //use add from Uer module
                                        @Override
                                        public void select(List<User> list) {
                                            for (User user : list) {
                                                // In single select mode one user is expected. If
                                                // several came back, the last one would win. The
                                                // user's code is stored as Owner, while the user's
                                                // name is shown.
                                                mSmsSender.Owner = user.user_code + "";
                                                RLAllowUsedUser.setVisibility(View.VISIBLE);
                                                txtAllowUsedUserTitle.setVisibility(View.VISIBLE);
                                                txtAllowUsedUser.setText(user.name);

                                            }
                                        }
                                    }).show(getFragmentManager(), "");

                                }
                            });
                        }
                        // Runs for every choice, after any of the three branches.
                        txtAllowUsedUser.setFocusable(true);
                        //show rigth height for when use more setting
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }

        });
        //********* ******* ******* ******* ******* *******   okBTN
        btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //every if chech for not empty and show when used change into view

                if (txtMode.getText().toString().equals("")) {
                    txtMode.setFocusable(true);
                    txtMode.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_mode)));
                } else if (txtPhone.getText().toString().equals("")) {
                    txtPhone.setFocusable(true);
                    txtPhone.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_phone)));
                } else if (txtdomain.getText().toString().equals("")) {
                    txtdomain.setFocusable(true);
                    txtdomain.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_user_name)));
                } else if (txtPassword.getText().toString().equals("")) {
                    txtPassword.setFocusable(true);
                    txtPassword.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_sms_password)));
                } else {
                    // A non-empty value here blocks the save below. It is set only when personal
                    // is chosen without an owner.
                    String Eror = "";
                    // The personal case is detected by comparing the displayed label with the
                    // resource text, so the check depends on the label set by the picker or by
                    // ShowData.
                    if (txtAllowUsed.getText().toString().equals(getText(R.string.abc_allowused_personal))) {
                        //if text is Per
                        //an owner must be selected before saving
                        if (txtAllowUsedUser.getText().toString().equals(getText(R.string.abc_sms_owner))) {
                            // The snackbar is delayed by half a second through the utility timer,
                            // while the inline error on the owner field is set at once.
                            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                @Override
                                public void callback() {

                                    Utility.showSnackBar(mScrollView, getString(R.string.abc_oner_Email), 3000);
                                }
                            });

                            txtAllowUsedUser.setFocusable(true);
                            txtAllowUsedUser.setError(FontFace.instance.getSpannable(getString(R.string.abc_oner_Email)));

                            //show rigth height for when use more setting
                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                                }
                            });
                            // error stop save
                            Eror = "eror";

                        }
                    } else {
                        // Owner is cleared for the system and all users choices, so an earlier
                        // pick is not saved with them.
                        mSmsSender.Owner = "";
                    }
                    final Intent returnIntent = new Intent();
                    if (Eror.equals("")) {

                        mSmsSender.Mode = txtMode.getText().toString();
                        mSmsSender.Password = txtPassword.getText().toString();
                        mSmsSender.domain = txtdomain.getText().toString();
                        mSmsSender.Phone = txtPhone.getText().toString();


                        // Only a new sender takes its display name from the phone number. An
                        // edited sender keeps its existing NameSender.
                        if (mSmsSender.Id == -1) {
                            mSmsSender.NameSender = txtPhone.getText().toString();
                        }
                        //get Id of allowused

                        mSmsSender.AllowUsed = txtAllowUsed.getText().toString();

                        if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_personal))) {
                            mSmsSender.AllowUsed = "1";
                        } else if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_system))) {
                            mSmsSender.AllowUsed = "2";
                        } else if (mSmsSender.AllowUsed.equals(getString(R.string.abc_allowused_all_user))) {
                            mSmsSender.AllowUsed = "3";
                        }
                        // The loading dialog is shown before the request starts, and both
                        // callbacks dismiss it with state loss allowed, since they may run after
                        // the activity state is saved.
                        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
                        dialogLoading.show(getFragmentManager(), "");

                        // The returned request replaces the type fetch in mWebService, so the type
                        // fetch can no longer be cancelled from here.
                        mWebService = SmsSender.add(mActivity, mSmsSender, new Event.ActionCallback() {
                            @Override
                            public void success() {
                                dialogLoading.dismissAllowingStateLoss();
                                // The same mSmsSender object, now filled from the form, is
                                // returned to the caller under EXTRA_SMS.
                                returnIntent.putExtra(EXTRA_SMS, mSmsSender);
                                mActivity.setResult(REQUEST_RESULT_SMS, returnIntent);
                                // Id is still -1 for a new sender at this point, so the analytics
                                // event tells an add from an edit.
                                if (mSmsSender.Id == -1) {
                                    AnalyticsUtility.setEvent(mActivity, "Sms", "Add Sender Sms");
                                } else {
                                    AnalyticsUtility.setEvent(mActivity, "Sms", "Edit Sender Sms");
                                }
                                finish();

                            }

                            @Override
                            public void error(final String message) {
                                // On failure the form stays open with its values, so the user can
                                // correct them and tap OK again.
                                dialogLoading.dismissAllowingStateLoss();

                                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                    @Override
                                    public void callback() {

                                        Utility.showSnackBar(mScrollView, message, 3000);
                                    }
                                });
                            }
                        });
                    }
                }
            }
        });
        ShowData();
    }

    // *****************************************************************

    private void ShowData() {
        //get extra data fron intent
        Bundle extras = getIntent().getExtras();
        // Without extras, mOparion keeps its default and the else branch below prepares a new
        // sender.
        if (extras != null) {
            mOparion = extras.getInt(EXTRA_SMS_OPRATION);
        }
        if (extras != null) {
            if (mOparion == REQUEST_INSERT_SMS) {
                //create a object for add

                mSmsSender = new SmsSender();
                // -1 marks the sender as new. The OK handler relies on this for NameSender and for
                // the analytics label.
                mSmsSender.Id = -1;

            } else if (mOparion == REQUEST_EDIT_SMS) {
                //create a object for edit and show fill
                mSmsSender = extras.getParcelable(EXTRA_SMS);

                txtMode.setText(mSmsSender.Mode);
                txtPhone.setText(mSmsSender.Phone);
                txtdomain.setText(mSmsSender.domain);
                txtPassword.setText(mSmsSender.Password);

                // Shows the raw code at first. The branches below replace it with the matching
                // label for codes 1 to 3, and any other value stays as shown.
                txtAllowUsed.setText(mSmsSender.AllowUsed);

                // Maps the stored code back to a label, the reverse of the mapping used on save: 1
                // personal, 2 system, 3 all users.
                if (mSmsSender.AllowUsed.equals("1")) {
                    txtAllowUsed.setText(R.string.abc_allowused_personal);
                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                    txtAllowUsedUser.setText(R.string.abc_email_owner);
                    RLAllowUsedUser.setVisibility(View.VISIBLE);
                    txtAllowUsedUserTitle.setVisibility(View.VISIBLE);
                    // Shows the stored Owner value, which the picker sets to a user code, in place
                    // of the placeholder. This lets the save check pass without a new pick.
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
                // The scroll to the bottom is posted so it runs after the loaded values have been
                // laid out.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        } else {

            // Same defaults as the insert branch, used when the activity is started with no
            // extras.
            mSmsSender = new SmsSender();
            mSmsSender.Id = -1;
        }
        //get data from web services
        mWebService = SmsSender.getSenderSmsType(mActivity, new SmsSender.selectSmsTypeFromServerCallback() {
            @Override
            public void success(final List<String[]> items) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Assigned on the UI thread so the mode click handler, which also runs
                        // there, reads the list only on that thread.
                        mTypeSender = items;
                    }
                });

            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // The snackbar on a failed type fetch is delayed by half a second, like
                        // the other error messages on this screen.
                        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                            @Override
                            public void callback() {
                                Utility.showSnackBar(mScrollView, message, 3000);
                            }
                        });
                    }
                });
            }
        });

    }

    // *****************************************************************
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancels only the request held last, which is the save if one was started, or else the
        // type fetch. This keeps its callbacks from touching a finished activity.
        if (mWebService != null) mWebService.cancel();
    }
}
