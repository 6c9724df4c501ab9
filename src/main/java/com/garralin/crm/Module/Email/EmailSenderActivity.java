/*
 * Shows a form for creating or editing an outgoing mail account: server address, port, SSL flag,
 * email address, password, and who may use the account. The form sends it to the server through
 * EmailSender.add. onCreate wires every view and listener, then ShowData reads the operation
 * extra. Insert starts a fresh EmailSender with id -1 and opens the mail type picker, while edit
 * loads the parcelled sender into the fields and hides the type row. createDialog either prefills
 * server settings from a chosen preset or clears them for manual entry. On save, the button
 * handler validates the fields, copies them into the shared mEmailSender and maps the usage label
 * to a stored code; on success it returns the sender to the caller and finishes.
 */
package com.garralin.crm.Module.Email;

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
import android.widget.CheckBox;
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

import java.util.LinkedList;
import java.util.List;

public class EmailSenderActivity extends AppCompatActivity {
    /**
     * Intent key used both for the parcelled sender passed in for editing and for the updated
     * sender placed in the result intent.
     */
    public static final String EXTRA_EMAIL = "EmailSender";
    /**
     * Intent key for an int that must be REQUEST_INSERT_EMAIL or REQUEST_EDIT_EMAIL; ShowData
     * ignores any other value and then loads nothing.
     */
    public static final String EXTRA_EMAIL_OPRATION = "operation";
    public static final int REQUEST_INSERT_EMAIL = 35;
    public static final int REQUEST_EDIT_EMAIL = 36;
    /**
     * Passed to setResult as the result code on a successful save, in place of the standard
     * RESULT_OK, so callers must check for this value.
     */
    public static final int REQUEST_RESULT_EMAIL = 37;
    public static final String CREATE_EMAIL_SENDER_SHOW_HELP_DIALOG = "create_email_sender_show_help_dialog";
    private ImageView btnCloseImg;
    private TextView mTitleActivity;

    private FrameLayout btnClose;
    private ImageView btnHelpImg;

    private FrameLayout btnHelp;
    private TextView txtAllowUsedTitle;
    private TextView txtAllowUsed;
    private TextView txtAllowUsedUserTitle;
    private TextView txtAllowUsedUser;
    private ImageView imgAllowUsed;
    private ImageView imgAllowUsedUser;
    private RelativeLayout allowUsedUserLayout;
    private EditText txtPassword;
    private ImageView imgPassword;
    private TextView txtPasswordTitle;
    private TextView txtEmailTitle;
    private EditText txtEmail;
    private ImageView imgEmail;
    private ImageView imgManualSetup;
    private TextView txtManualSetupTitle;
    private TextView txtManualSetup;
    private CheckBox chkSsl;
    private ImageView imgSsl;
    private EditText txtServerAddress;
    private ImageView imgServerAddress;
    private ImageView imgServerPort;
    private EditText txtServerPort;
    private TextView txtServerAddressTitle;
    private TextView txtServerPortTitle;
    private TextView btnOk;
    private View moreSettingsLayout;
    private View manualSetupLayout;
    private View mailTypeLayout;
    private ImageView imgMailType;
    private TextView txtMailType;
    private TextView txtMailTypeTitle;

    private ScrollView mScrollView;
    /**
     * Operation read from the intent in ShowData; it is only compared there.
     */
    private int mOparion;
    /**
     * Id of the sender being edited, or -1 for a new one; copied into mEmailSender.Id on save, and
     * it also decides the display name and the analytics event label.
     */
    private int mIdEmail;
    /**
     * Display name loaded in edit mode and written back unchanged on save; new senders take their
     * email address instead.
     */
    private String mNameSender = "";

    private Context mContext;
    private Activity mActivity;
    /**
     * Single sender object shared by the owner picker, ShowData and the save handler; it is
     * created in insert mode or unparcelled in edit mode, so it exists only after ShowData has run
     * with extras.
     */
    private EmailSender mEmailSender;
    /**
     * Request handle returned by EmailSender.add, kept so onDestroy can cancel it.
     */
    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_email_sender);
        // Base context, used only to build the icon drawables.
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar shows no stock navigation icon or title; the custom title view and btnClose
        // below stand in for them.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitleActivity = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_email_sender));


        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().paddingDp(4).color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closes without setting a result, so the caller receives no sender.
                finish();
            }
        });
        //****Button help
        btnHelp = (FrameLayout) findViewById(R.id.btnHelp);
        btnHelpImg = (ImageView) findViewById(R.id.btnHelpImg);
        btnHelpImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_help).actionBar().paddingDp(2).color(Color.WHITE));
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the help page for this screen through Utility.callURL.
                Utility.callURL(mActivity, "http://help.vendor.example/KnowledgeBase/3/46#46");
            }
        });
        //****Mail type
        mailTypeLayout = findViewById(R.id.mailTypeLayout);
        imgMailType = (ImageView) findViewById(R.id.imgMailType);
        imgMailType.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).actionBar().color(Color.parseColor("#999999")));
        txtMailTypeTitle = (TextView) findViewById(R.id.txtMailTypeTitle);
        txtMailType = (TextView) findViewById(R.id.txtMailType);
        FontFace.instance.setFont(txtMailTypeTitle,getString(R.string.abc_mail_type));
        FontFace.instance.setFont(txtMailType);
        // Field labels start hidden because every field starts empty; each watcher shows its label
        // once the field has text, giving a floating-label effect.
        txtMailTypeTitle.setVisibility(View.INVISIBLE);
        txtMailType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Runs after every edit, including the programmatic setText in createDialog, so
                // choosing a type also reveals this label.
                if (txtMailType.getText().length() == 0) {
                    txtMailTypeTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtMailTypeTitle.setVisibility(View.VISIBLE);
                }
            }
        });
        txtMailType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the mail type reopens the same picker that insert mode opens on entry; a
                // new choice overwrites the server fields.
                createDialog();
            }
        });


        //**** Email
        imgEmail = (ImageView) findViewById(R.id.imgEmail);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        FontFace.instance.setFont(txtEmail);
        txtEmailTitle = (TextView) findViewById(R.id.txtEmailTitle);
        FontFace.instance.setFont(txtEmailTitle,getString(R.string.abc_email));
        txtEmailTitle.setVisibility(View.INVISIBLE);
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Same floating-label rule as the mail type, checked in onTextChanged; setText in
                // ShowData also fires it, so edit mode shows the labels of loaded fields.
                if (txtEmail.getText().length() == 0) {
                    txtEmailTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtEmailTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgEmail.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email).actionBar().color(Color.parseColor("#999999")));


        //**** Password
        imgPassword = (ImageView) findViewById(R.id.imgPassword);
        txtPasswordTitle = (TextView) findViewById(R.id.txtPasswordTitle);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        FontFace.instance.setFont(txtPassword);
        FontFace.instance.setFont(txtPasswordTitle,getString(R.string.abc_password));
        txtPasswordTitle.setVisibility(View.INVISIBLE);
        txtPassword.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtPassword.getText().length() == 0) {
                    txtPasswordTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtPasswordTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgPassword.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_lock_outline).actionBar().color(Color.parseColor("#999999")));

        //****ManualSetup
        imgManualSetup = (ImageView) findViewById(R.id.imgManualSetup);
        txtManualSetupTitle = (TextView) findViewById(R.id.txtManualSetupTitle);
        txtManualSetup = (TextView) findViewById(R.id.txtManualSetup);
        FontFace.instance.setFont(txtManualSetup);
        manualSetupLayout = findViewById(R.id.manualSetupLayout);
        moreSettingsLayout = findViewById(R.id.MoreSettingsLayout);
        // Server address, port and SSL settings stay hidden until a manual type is chosen or the
        // manual setup link is tapped.
        moreSettingsLayout.setVisibility(View.GONE);

        mScrollView = (ScrollView)findViewById(R.id.scrollView);


        txtManualSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Swaps the link for the settings block it reveals; the link is shown again only
                // when createDialog applies a preset.
                manualSetupLayout.setVisibility(View.GONE);
                moreSettingsLayout.setVisibility(View.VISIBLE);

                // Posted rather than run directly so the scroll happens after the layout pass has
                // measured the newly visible block; run at once, it would stop at the old bottom.
                mScrollView.post(new Runnable() {
                    @Override
                    public void run() {
                        mScrollView.fullScroll(View.FOCUS_DOWN);
                    }
                });
            }
        });




        //****ServerAddress
        imgServerAddress = (ImageView) findViewById(R.id.imgServerAddress);
        txtServerAddress = (EditText) findViewById(R.id.txtServerAddress);
        FontFace.instance.setFont(txtServerAddress);
        txtServerAddressTitle = (TextView) findViewById(R.id.txtServerAddressTitle);
        FontFace.instance.setFont(txtServerAddressTitle,getString(R.string.abc_AdressSender));
        txtServerAddressTitle.setVisibility(View.INVISIBLE);
        txtServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtServerAddress.getText().length() == 0) {
                    txtServerAddressTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtServerAddressTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        imgServerAddress.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).actionBar().color(Color.parseColor("#999999")));

        //****ServerPort
        imgServerPort = (ImageView) findViewById(R.id.imgServerPort);
        txtServerPort = (EditText) findViewById(R.id.txtServerPort);
        FontFace.instance.setFont(txtServerPort);
        txtServerPortTitle = (TextView) findViewById(R.id.txtServerPortTitle);
        FontFace.instance.setFont(txtServerPortTitle,getString(R.string.abs_Port));
        txtServerPortTitle.setVisibility(View.INVISIBLE);
        txtServerPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (txtServerPort.getText().length() == 0) {
                    txtServerPortTitle.setVisibility(View.INVISIBLE);
                } else {
                    txtServerPortTitle.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // chkSsl holds the flag sent as mEmailSender.ssl; it is set from presets in createDialog
        // and from the stored sender in edit mode.
        imgSsl = (ImageView) findViewById(R.id.imgWgay);
        chkSsl = (CheckBox) findViewById(R.id.chkWgay);
        FontFace.instance.setFont(chkSsl);

        //****Allow used
        imgAllowUsed = (ImageView) findViewById(R.id.imgAllowUsed);
        txtAllowUsed = (TextView) findViewById(R.id.txtAllowUsed);
        FontFace.instance.setFont(txtAllowUsed);
        txtAllowUsedTitle = (TextView) findViewById(R.id.txtAllowUsedTitle);
        FontFace.instance.setFont(txtAllowUsedTitle);
        txtAllowUsed.setText(R.string.abc_allowused);
        imgAllowUsed.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_account_multiple).actionBar().color(Color.parseColor("#999999")));
        FontFace.instance.setFont(txtAllowUsedTitle,getString(R.string.abc_allowused));
        // Overrides the text set above, so the default usage is all users, which the save handler
        // stores as "3".
        txtAllowUsed.setText(R.string.abc_allowused_all_user);
        imgAllowUsedUser = (ImageView) findViewById(R.id.imgAllowUsedUser);
        txtAllowUsedUserTitle = (TextView) findViewById(R.id.txtAllowUsedUserTitle);
        FontFace.instance.setFont(txtAllowUsedUserTitle);
        txtAllowUsedUser = (TextView) findViewById(R.id.txtAllowUsedUser);
        FontFace.instance.setFont(txtAllowUsedUser);


        allowUsedUserLayout = (RelativeLayout) findViewById(R.id.RLAllowUsedUser);
        // The owner row stays hidden unless usage is personal, either chosen in the dialog or
        // loaded as "1" in edit mode.
        allowUsedUserLayout.setVisibility(View.GONE);
        // The owner row opens the user picker, whether personal was picked here or stored.
        txtAllowUsedUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSelectDialog.newInstance(UserSelectDialog.selectMode.single)
                        .setListener(new UserSelectDialog.Listener() {
                            @Override
                            public void select(List<User> users) {
                                // Single-select mode is expected to give one user; with more, the
                                // last one wins, and an empty list leaves the owner and the row
                                // unchanged.
                                for (User u : users) {
                                    // Stores the user code as a string in the shared sender at
                                    // once, before save; only a later switch to another usage
                                    // clears it, because the save handler blanks owner when usage
                                    // is not personal.
                                    mEmailSender.owner = u.user_code + "";
                                    allowUsedUserLayout.setVisibility(View.VISIBLE);
                                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                                    txtAllowUsedUser.setText(u.name);
                                }
                            }
                        })
                        .show(getFragmentManager(),"");
            }
        });

        txtAllowUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The keys "0", "1" and "2" only identify the dialog rows and are not the codes
                // stored in AllowUsed. The save handler derives those from the label text instead:
                // all users becomes 3, system 2 and personal 1.
                final List<String[]> list = new LinkedList<>();
                list.add(new String[]{"0", (String) getText(R.string.abc_allowused_all_user)});
                list.add(new String[]{"1", (String) getText(R.string.abc_allowused_system)});
                list.add(new String[]{"2", (String) getText(R.string.abc_allowused_personal)});
                Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        if (list.get(i)[0].equals("0")) {
                            txtAllowUsed.setText(R.string.abc_allowused_all_user);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.GONE);
                        } else if (list.get(i)[0].equals("1")) {
                            txtAllowUsed.setText(R.string.abc_allowused_system);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.GONE);

                        } else if (list.get(i)[0].equals("2")) {
                            txtAllowUsed.setText(R.string.abc_allowused_personal);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.VISIBLE);
                            // Resets the owner row to its placeholder text; the save handler
                            // treats that placeholder as no owner chosen and blocks saving until a
                            // user is picked.
                            txtAllowUsedUser.setText(R.string.abc_email_owner);
                            txtAllowUsedUserTitle.setText("");

                        }
                        // Scrolls after layout so the owner row, just made visible, comes into
                        // view.
                        mScrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                mScrollView.fullScroll(View.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        });

        //****Button Add
        btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in a fixed order and stop at the first failure: empty address, empty
                // port, empty email, empty password, malformed email, then non-numeric port. For
                // example, a filled form with port "abc" passes the first five checks and fails
                // only on the last.
                if (txtServerAddress.getText().length() == 0) {
                    txtServerAddress.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_ServerAddress)));
                    txtServerAddress.setFocusable(true);
                    return;
                } else if (txtServerPort.getText().length() == 0) {
                    txtServerPort.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_ServerPort)));
                    txtServerPort.setFocusable(true);
                    return;
                } else if (txtEmail.getText().length() == 0) {
                    txtEmail.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_Email)));
                    txtEmail.setFocusable(true);
                    return;
                } else if (txtPassword.getText().length() == 0) {
                    txtPassword.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_Password)));
                    txtPassword.setFocusable(true);
                    return;
                } else if (!Utility.isValidEmail(txtEmail.getText()) ){
                    txtEmail.setError(FontFace.instance.getSpannable(getString(R.string.abc_email_not_valid)));
                    txtEmail.setFocusable(true);
                    return;
                }else if (!Utility.isValidNumber(txtServerPort.getText())){
                    txtServerPort.setError(FontFace.instance.getSpannable(getString(R.string.abc_port_not_valid)));
                    txtServerPort.setFocusable(true);
                    return;
                }else {

                    // A non-empty eror marks a failed owner check and skips the submit block
                    // below; the owner check is the only one that sets it.
                    String eror="";
                    if (txtAllowUsed.getText().equals(getText(R.string.abc_allowused_personal))) {

                        // Text still equal to the placeholder means no user was picked since
                        // personal was selected, because picking a user replaces it with the
                        // user's name.
                        if (txtAllowUsedUser.getText().equals(getText(R.string.abc_email_owner))) {
                            // The snackbar appears after a 500 ms delay, while the field error and
                            // the scroll happen at once.
                            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                @Override
                                public void callback() {
                                    Utility.showSnackBar(mScrollView, getString(R.string.abc_oner_Email), 3000);
                                }
                            });

                            eror="eror";

                            txtAllowUsedUser.setFocusable(true);
                            txtAllowUsedUser.setError(FontFace.instance.getSpannable(getString(R.string.abc_oner_Email)));

                            mScrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    mScrollView.fullScroll(View.FOCUS_DOWN);
                                }
                            });
                        }


                    }else {
                        // Any usage other than personal sends an empty owner, discarding a user
                        // picked earlier.
                        mEmailSender.owner ="";
                    }
                    if (eror.equals("")){
                        final Intent returnIntent = new Intent();
                        mEmailSender.Id = mIdEmail;
                        mEmailSender.ServerAddress = txtServerAddress.getText().toString();
                        mEmailSender.ServerPort = txtServerPort.getText().toString();
                        mEmailSender.ssl = chkSsl.isChecked();
                        mEmailSender.Email= txtEmail.getText().toString();
                        // New senders (id -1) use the email address as display name; edited ones
                        // keep the loaded name.
                        if (mIdEmail==-1){
                            mEmailSender.NameSender = txtEmail.getText().toString();
                        }else {
                            mEmailSender.NameSender = mNameSender;
                        }
                        mEmailSender.Password = txtPassword.getText().toString();
                        // AllowUsed is first set to the displayed label, then replaced by its code
                        // by comparing it with the same localized strings: personal becomes "1",
                        // system "2" and all users "3". A label that matches none, such as a raw
                        // value loaded in edit mode, is sent as is.
                        mEmailSender.AllowUsed = txtAllowUsed.getText().toString();
                        if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_personal))){
                            mEmailSender.AllowUsed="1";
                        }else if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_system))){
                            mEmailSender.AllowUsed="2";
                        }else if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_all_user))){
                            mEmailSender.AllowUsed="3";
                        }

                        // The loading dialog stays up until success or error dismisses it.
                        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting),false);
                        dialogLoading.show(getFragmentManager(),"");
                        // add is used for both insert and edit; the difference is the Id already
                        // copied into the sender, which is -1 for a new one.
                        mWebService=EmailSender.add(mActivity ,mEmailSender, new Event.ActionCallback() {
                            @Override
                            public void success() {
                                dialogLoading.dismiss();

                                // The caller gets back the same sender object that was sent, under
                                // EXTRA_EMAIL.
                                returnIntent.putExtra(EXTRA_EMAIL, mEmailSender);
                                mActivity.setResult(REQUEST_RESULT_EMAIL,returnIntent);
                                // The analytics label follows the same id -1 test as the display
                                // name above.
                                if(mIdEmail==-1)
                                {
                                    AnalyticsUtility.setEvent(mActivity, "email", "Add Sender Email");
                                }
                                else
                                {
                                    AnalyticsUtility.setEvent(mActivity, "email", "Edit Sender Email");
                                }
                                finish();

                            }

                            @Override
                            public void error(final String message) {
                                dialogLoading.dismiss();

                                // On error the activity stays open with the entered values so the
                                // user can retry; the message appears after a 500 ms delay.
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
        // Runs last, after all views and listeners exist, because it fills fields and may open the
        // type picker.
        ShowData();
    }

    private void ShowData() {
        // Without extras nothing is loaded and mEmailSender stays null, so callers must pass the
        // operation extra.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mOparion = bundle.getInt(EXTRA_EMAIL_OPRATION);
            if (mOparion==REQUEST_INSERT_EMAIL){
                // Marks a new sender; the id is read later for the display name and the analytics
                // label.
                mIdEmail=-1;
                mEmailSender = new EmailSender();
                mailTypeLayout.setVisibility(View.VISIBLE);
                // Insert mode opens the type picker as soon as the screen is created.
                createDialog();
            }else if (mOparion==REQUEST_EDIT_EMAIL){
                // Edit mode hides the type row; server settings come from the stored sender
                // instead of a preset.
                mailTypeLayout.setVisibility(View.GONE);

                // Expects the caller to have put the sender under EXTRA_EMAIL; its Id and
                // NameSender are kept for save.
                mEmailSender =bundle.getParcelable(EXTRA_EMAIL);
                mIdEmail = mEmailSender.Id;
                mNameSender = mEmailSender.NameSender;
                txtServerAddress.setText(mEmailSender.ServerAddress);
                txtServerAddressTitle.setText(R.string.abc_AdressSender);

                txtServerPort.setText(mEmailSender.ServerPort);
                txtServerPortTitle.setText(R.string.abs_Port);
                chkSsl.setChecked(mEmailSender.ssl);

                txtEmail.setText(mEmailSender.Email);
                txtEmailTitle.setText(R.string.abc_email);

                txtPassword.setText(mEmailSender.Password);
                txtPasswordTitle.setText(R.string.abc_password);

                // The raw stored code is shown first. The branches below replace it with the
                // matching label for "1", "2" or "3"; otherwise the raw code stays as the row
                // text.
                txtAllowUsed.setText(mEmailSender.AllowUsed);
                txtAllowUsedTitle.setText((String) getText(R.string.abc_allowused));
                if (mEmailSender.AllowUsed.equals("1")){
                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                    txtAllowUsed.setText(R.string.abc_allowused_personal);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.VISIBLE);
                    txtAllowUsedUser.setText(R.string.abc_email_owner);
                    allowUsedUserLayout.setVisibility(View.VISIBLE);
                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                    // The owner row shows the stored owner value; since this text differs from the
                    // placeholder, saving without reopening the picker passes the owner check.
                    txtAllowUsedUser.setText(mEmailSender.owner);
                }else if (mEmailSender.AllowUsed.equals("2")){
                    txtAllowUsed.setText(R.string.abc_allowused_system);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.GONE);
                }else if (mEmailSender.AllowUsed.equals("3")){
                    txtAllowUsed.setText(R.string.abc_allowused_all_user);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Set only once a save has been submitted.
        if (mWebService!=null){
            // Cancels an outstanding save request when the screen is destroyed.
            mWebService.cancel();
        }
    }

    /**
     * Shows the mail type picker; it runs both on entry in insert mode and whenever the mail type
     * row is tapped.
     */
    public void createDialog() {
        EmailSenderSelectTypeDialog
                .newInstance()
                .setListener(new EmailSenderSelectTypeDialog.Listener() {
                    @Override
                    public void select(EmailSenderSelectTypeDialog.EmailType emailType) {
                        // An empty server marks the manual type: the settings are revealed and
                        // cleared for entry, and SSL is unchecked.
                        if (emailType.server.equals("")) {
                            manualSetupLayout.setVisibility(View.GONE);
                            moreSettingsLayout.setVisibility(View.VISIBLE);

                            txtMailType.setText(emailType.name);
                            txtServerAddress.setText("");
                            txtServerPort.setText("");
                            chkSsl.setChecked(false);
                        }else{
                            // A preset fills the address and port and hides them behind the manual
                            // setup link, which can still reveal them for changes.
                            txtMailType.setText(emailType.name);
                            manualSetupLayout.setVisibility(View.VISIBLE);
                            moreSettingsLayout.setVisibility(View.GONE);

                            txtServerAddress.setText(emailType.server);
                            txtServerPort.setText(emailType.port);
                            // SSL is checked only for the exact string "true"; any other value
                            // unchecks it.
                            if (emailType.ssl.equals("true")){
                                chkSsl.setChecked(true);
                            }else {
                                chkSsl.setChecked(false);
                            }
                        }
                    }
                })
                .show(getFragmentManager(), "");
    }
}
