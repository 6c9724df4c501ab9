/*
 * Lets the user create or edit an outgoing mail account (server, port, SSL, address, password and
 * who may use it) and saves it through EmailSender.add. onCreate wires every field, giving most of
 * them a title label that shows only while the field holds text. It then calls ShowData, which
 * reads the launch extras and either starts a blank sender and opens the mail type picker, or
 * fills the form from a passed EmailSender. The picker in createDialog either fills server, port
 * and SSL from a preset or opens the manual settings. Pressing OK checks the fields one at a time,
 * copies them into the shared mEmailSender and maps the visible usage choice to a code. When the
 * web call succeeds, the sender goes back to the caller under EXTRA_EMAIL with result
 * REQUEST_RESULT_EMAIL.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * All form widgets are fields so that the listeners created in onCreate, ShowData and createDialog
 * can read and rewrite each other's views. mEmailSender is the one object the form is copied into
 * before it is submitted.
 */
public class EmailSenderActivity extends AppCompatActivity {
    /**
     * The int stored under this key picks the mode: REQUEST_INSERT_EMAIL (35) starts an empty
     * sender, and REQUEST_EDIT_EMAIL (36) loads the parcelable under EXTRA_EMAIL.
     */
    public static final String EXTRA_EMAIL_OPRATION = "operation";
    /**
     * Operation value for a new sender: ShowData sets mIdEmail to -1 and starts from an empty
     * EmailSender.
     */
    public static final int REQUEST_INSERT_EMAIL = 35;
    /**
     * Operation value for editing: ShowData reads the EmailSender parcel under EXTRA_EMAIL and
     * hides the mail type row.
     */
    public final static int REQUEST_EDIT_EMAIL = 36;
    /**
     * Result code passed to setResult only after the web call reports success; closing the screen
     * or a failed call sets no result here.
     */
    public static final int REQUEST_RESULT_EMAIL = 37;
    /**
     * Key for the EmailSender parcel, both when the activity is opened for editing and in the
     * Intent returned on success.
     */
    public static final String EXTRA_EMAIL = "EmailSender";
    public static final String CREATE_EMAIL_SENDER_SHOW_HELP_DIALOG = "create_email_sender_show_help_dialog";
    /**
     * Operation read from the extras and compared with REQUEST_INSERT_EMAIL and
     * REQUEST_EDIT_EMAIL.
     */
    private int mOparion;
    private Context mContext;
    private EditText txtServerAddress, txtServerPort, txtEmail, txtPassword;
    private TextView txtServerAddressTitle, txtServerPortTitle, txtEmailTitle, txtAllowUsedUserTitle, txtAllowUsedTitle, txtAllowUsedUser, txtAllowUsed, txtPasswordTitle, txtManualSetup, txtManualSetupTitle, txtMailType, txtMailTypeTitle, mTitleActivity;
    private CheckBox chkSsl;
    /**
     * Request started by the OK handler, kept so onDestroy can cancel it.
     */
    private WebService mWebService;
    private TextView btnOk;
    /**
     * The sender being built. It is assigned only in ShowData; the OK handler, the owner picker
     * and the success callback all read or write this same instance.
     */
    private EmailSender mEmailSender;
    /**
     * Display name kept from the edited sender; a new sender takes its email address as its name
     * instead.
     */
    private String mNameSender = "";
    private ImageView btnCloseImg, btnHelpImg, imgSsl, imgAllowUsed, imgAllowUsedUser, imgEmail, imgPassword, imgManualSetup, imgServerAddress, imgServerPort, imgMailType;
    private FrameLayout btnClose, btnHelp;
    private View manualSetupLayout, moreSettingsLayout, mailTypeLayout;
    private Activity mActivity;
    /**
     * -1 for a new sender, otherwise the Id of the edited one. The OK handler writes it back into
     * mEmailSender.Id and uses it to pick the analytics label.
     */
    private int mIdEmail;
    private ScrollView mScrollView;
    private RelativeLayout allowUsedUserLayout;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_sender);
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is removed because btnClose in the layout acts as the back button.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The toolbar shows mTitleActivity instead of the built-in title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        mTitleActivity = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_email_sender));

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // Each icon on this screen is built the same way: a glyph tinted a single color and sized
        // to 56 by 56 px. Toolbar buttons are white and field icons are gray.
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing here skips setResult, so the caller gets no result from this screen.
                finish();
            }
        });

        btnHelp = (FrameLayout) findViewById(R.id.btnHelp);
        btnHelpImg = (ImageView) findViewById(R.id.btnHelpImg);
        btnHelpImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_help)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );
        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the help article for this screen through Utility.callURL.
                Utility.callURL(mActivity, "http://help.crm-vendor.example/KnowledgeBase/3/46#46");
            }
        });

        ///mail Type
        mailTypeLayout = findViewById(R.id.mailTypeLayout);
        imgMailType = (ImageView) findViewById(R.id.imgMailType);
        imgMailType.setImageDrawable(
                new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );
        txtMailTypeTitle = (TextView) findViewById(R.id.txtMailTypeTitle);
        txtMailType = (TextView) findViewById(R.id.txtMailType);
        FontFace.instance.setFont(txtMailTypeTitle, getString(R.string.abc_mail_type));
        FontFace.instance.setFont(txtMailType);
        // The mail type title starts hidden; the watcher below shows it once a type name is set.
        txtMailTypeTitle.setVisibility(View.INVISIBLE);
        txtMailType.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Title-label pattern: the title is visible only while the field has text. The
                // other fields make the same check in onTextChanged. Both callbacks also fire on
                // setText from code, so ShowData and createDialog reveal the titles too.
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
                // Tapping the mail type reopens the type picker, which can overwrite server, port
                // and SSL.
                createDialog();
            }
        });

        //email
        imgEmail = (ImageView) findViewById(R.id.imgEmail);
        txtEmail = (EditText) findViewById(R.id.txtEmail);
        FontFace.instance.setFont(txtEmail);
        txtEmailTitle = (TextView) findViewById(R.id.txtEmailTitle);

        FontFace.instance.setFont(txtEmailTitle, getString(R.string.abc_email));

        txtEmailTitle.setVisibility(View.INVISIBLE);
        txtEmail.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtEmail.getText().length() == 0) {
                    txtEmailTitle.setVisibility(View.INVISIBLE);

                } else {
                    txtEmailTitle.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        imgEmail.setImageDrawable(
                new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );

        //password
        imgPassword = (ImageView) findViewById(R.id.imgPassword);
        txtPasswordTitle = (TextView) findViewById(R.id.txtPasswordTitle);
        txtPassword = (EditText) findViewById(R.id.txtPassword);
        FontFace.instance.setFont(txtPassword);
        FontFace.instance.setFont(txtPasswordTitle, getString(R.string.abc_password));

        txtPasswordTitle.setVisibility(View.INVISIBLE);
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
        imgPassword.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_lock_outline)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );

        //manual setup
        imgManualSetup = (ImageView) findViewById(R.id.imgManualSetup);
        txtManualSetupTitle = (TextView) findViewById(R.id.txtManualSetupTitle);
        txtManualSetup = (TextView) findViewById(R.id.txtManualSetup);
        FontFace.instance.setFont(txtManualSetup);
        manualSetupLayout = findViewById(R.id.manualSetupLayout);
        moreSettingsLayout = findViewById(R.id.MoreSettingsLayout);
        // The advanced settings start hidden. They appear through the manual setup link, or when a
        // type with no server is picked.
        moreSettingsLayout.setVisibility(View.GONE);
        mScrollView = (ScrollView) findViewById(R.id.scrollView);
        txtManualSetup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                manualSetupLayout.setVisibility(View.GONE);
                moreSettingsLayout.setVisibility(View.VISIBLE);
                // The scroll is posted so it runs after the layout pass has measured the newly
                // visible section. Called directly, fullScroll would work from the old content
                // height.
                mScrollView.post(new Runnable() {
                    public void run() {
                        mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                    }
                });
            }
        });

        //Server Address
        imgServerAddress = (ImageView) findViewById(R.id.imgServerAddress);

        txtServerAddress = (EditText) findViewById(R.id.txtServerAddress);
        FontFace.instance.setFont(txtServerAddress);
        txtServerAddressTitle = (TextView) findViewById(R.id.txtServerAddressTitle);
        FontFace.instance.setFont(txtServerAddressTitle, getString(R.string.abc_AdressSender));

        txtServerAddressTitle.setVisibility(View.INVISIBLE);
        txtServerAddress.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtServerAddress.getText().length() == 0) {
                    txtServerAddressTitle.setVisibility(View.INVISIBLE);

                } else {
                    txtServerAddressTitle.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        imgServerAddress.setImageDrawable(
                new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );

        //Server Port
        imgServerPort = (ImageView) findViewById(R.id.imgServerPort);
        txtServerPort = (EditText) findViewById(R.id.txtServerPort);
        FontFace.instance.setFont(txtServerPort);
        txtServerPortTitle = (TextView) findViewById(R.id.txtServerPortTitle);

        FontFace.instance.setFont(txtServerPortTitle, getString(R.string.abs_Port));

        txtServerPortTitle.setVisibility(View.INVISIBLE);
        txtServerPort.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (txtServerPort.getText().length() == 0) {
                    txtServerPortTitle.setVisibility(View.INVISIBLE);

                } else {
                    txtServerPortTitle.setVisibility(View.VISIBLE);

                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        //Ssl
        imgSsl = (ImageView) findViewById(R.id.imgWgay);
        chkSsl = (CheckBox) findViewById(R.id.chkWgay);
        FontFace.instance.setFont(chkSsl);

        //AllowUsed
        imgAllowUsed = (ImageView) findViewById(R.id.imgAllowUsed);
        txtAllowUsed = (TextView) findViewById(R.id.txtAllowUsed);
        FontFace.instance.setFont(txtAllowUsed);
        txtAllowUsedTitle = (TextView) findViewById(R.id.txtAllowUsedTitle);
        FontFace.instance.setFont(txtAllowUsedTitle);
        txtAllowUsed.setText(R.string.abc_allowused);
        imgAllowUsed.setImageDrawable(
                new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_account_multiple)
                        .apply(new Function1<IconicsDrawable, Unit>() {
                            @Override
                            public Unit invoke(IconicsDrawable iconicsDrawable) {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                iconicsDrawable.setSizeXPx(56);
                                iconicsDrawable.setSizeYPx(56);
                                return null;
                            }
                        })
        );

        FontFace.instance.setFont(txtAllowUsedTitle, getString(R.string.abc_allowused));
        // This replaces the earlier text, so a new sender starts with the all-users choice, which
        // the OK handler maps to code 3.
        txtAllowUsed.setText(R.string.abc_allowused_all_user);

        //AllowUsedUser
        imgAllowUsedUser = (ImageView) findViewById(R.id.imgAllowUsedUser);
        txtAllowUsedUserTitle = (TextView) findViewById(R.id.txtAllowUsedUserTitle);
        FontFace.instance.setFont(txtAllowUsedUserTitle);
        txtAllowUsedUser = (TextView) findViewById(R.id.txtAllowUsedUser);
        FontFace.instance.setFont(txtAllowUsedUser);
        allowUsedUserLayout = (RelativeLayout) findViewById(R.id.RLAllowUsedUser);
        // The owner row stays hidden until the personal choice is made or loaded.
        allowUsedUserLayout.setVisibility(View.GONE);
        // The owner row opens the user picker, whether personal was picked here or stored.
        txtAllowUsedUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserSelectDialog.newInstance(UserSelectDialog.selectMode.single)
                        .setListener(new UserSelectDialog.Listener() {

                            @Override
                            public void select(List<User> users) {
                                // Each returned user overwrites owner, so if the list holds
                                // several users the last one wins. An empty list leaves owner and
                                // the row unchanged.
                                for (User user : users) {
                                    // owner stores the user's code, while the row shows the user's
                                    // name.
                                    mEmailSender.owner = user.user_code;
                                    allowUsedUserLayout.setVisibility(View.VISIBLE);
                                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                                    txtAllowUsedUser.setText(user.name);
                                }
                            }
                        }).show(getSupportFragmentManager(), "");
            }
        });

        txtAllowUsed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Keys 0, 1 and 2 only identify the dialog choice and are not the stored codes.
                // The stored code is derived later from the displayed text: personal is 1, system
                // is 2, all users is 3.
                List<String[]> itemArray = new LinkedList<>();
                itemArray.add(new String[]{"0", (String) getText(R.string.abc_allowused_all_user)});
                itemArray.add(new String[]{"1", (String) getText(R.string.abc_allowused_system)});
                itemArray.add(new String[]{"2", (String) getText(R.string.abc_allowused_personal)});
                Utility.createDialog(mActivity, itemArray, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // which is the index of the tapped row, so it maps to itemArray in
                        // insertion order.
                        if (itemArray.get(which)[0].equals("0")) {
                            txtAllowUsed.setText(R.string.abc_allowused_all_user);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.GONE);
                        } else if (itemArray.get(which)[0].equals("1")) {
                            txtAllowUsed.setText(R.string.abc_allowused_system);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.GONE);
                        } else if (itemArray.get(which)[0].equals("2")) {
                            txtAllowUsed.setText(R.string.abc_allowused_personal);
                            txtAllowUsedTitle.setText(R.string.abc_allowused);
                            allowUsedUserLayout.setVisibility(View.VISIBLE);

                            // Choosing personal resets the owner row to its placeholder text. The
                            // OK handler treats that placeholder as no owner chosen, so an owner
                            // must be picked before saving.
                            txtAllowUsedUser.setText(R.string.abc_email_owner);
                            txtAllowUsedUserTitle.setText("");
                        }
                        // Scrolls to the bottom so the owner row, which may have just appeared, is
                        // in view.
                        mScrollView.post(new Runnable() {
                            public void run() {
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });
                    }
                });
            }
        });

        //Ok
        btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts as a failure flag: any non-empty value blocks submission.
                String eror = "";
                // The checks form one else-if chain, so each tap marks only the first failing
                // field. Example: with address and port both empty, only the address shows an
                // error. The email and port format checks run only after all four fields are
                // non-empty.
                if (txtServerAddress.getText().length() == 0) {
                    txtServerAddress.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_ServerAddress)));
                    txtServerAddress.setFocusable(true);
                    eror = "eror";
                } else if (txtServerPort.getText().length() == 0) {
                    txtServerPort.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_ServerPort)));
                    txtServerPort.setFocusable(true);
                    eror = "eror";
                } else if (txtEmail.getText().length() == 0) {
                    txtEmail.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_Email)));
                    txtEmail.setFocusable(true);
                    eror = "eror";
                } else if (txtPassword.getText().length() == 0) {
                    txtPassword.setError(FontFace.instance.getSpannable(getString(R.string.abc_please_enter_Password)));
                    txtPassword.setFocusable(true);
                    eror = "eror";
                } else if (Utility.isValidEmail(txtEmail.getText()) == false) {
                    txtEmail.setError(FontFace.instance.getSpannable(getString(R.string.abc_email_not_valid)));
                    txtEmail.setFocusable(true);
                    eror = "eror";
                } else if (Utility.isValidNumber(txtServerPort.getText()) == false) {
                    txtServerPort.setError(FontFace.instance.getSpannable(getString(R.string.abc_port_not_valid)));
                    txtServerPort.setFocusable(true);
                    eror = "eror";
                } else if (txtAllowUsed.getText().equals(getText(R.string.abc_allowused_personal))) {
                    // If the placeholder is still shown, no owner was picked. The error goes on
                    // the owner row, and a snackbar appears after 500 ms.
                    if (txtAllowUsedUser.getText().equals(getText(R.string.abc_email_owner))) {
                        eror = "eror";
                        Utility.setTimeOut(mActivity, 500, new Runnable() {
                            @Override
                            public void run() {
                                Utility.showSnackBar(mScrollView, getString(R.string.abc_oner_Email), 3000);
                            }
                        });
                        txtAllowUsedUser.setFocusable(true);
                        txtAllowUsedUser.setError(FontFace.instance.getSpannable(getString(R.string.abc_oner_Email)));
                        mScrollView.post(new Runnable() {
                            public void run() {
                                mScrollView.fullScroll(ScrollView.FOCUS_DOWN);
                            }
                        });

                    }
                } else {
                    // Reached only when every check passes and usage is not personal. It clears
                    // any owner left over from an earlier personal choice.
                    mEmailSender.owner = "";
                }

                if (eror.isEmpty()) {
                    final Intent returnIntent = new Intent();

                    // Copies the form into mEmailSender; Id is -1 for a new sender.
                    mEmailSender.Id = mIdEmail;
                    mEmailSender.ServerAddress = txtServerAddress.getText().toString();
                    mEmailSender.ServerPort = txtServerPort.getText().toString();
                    mEmailSender.ssl = chkSsl.isChecked();
                    mEmailSender.Email = txtEmail.getText().toString();

                    // A new sender is named after its email address. An edited one keeps its
                    // loaded name, even if the address changes.
                    if (mIdEmail == -1) {
                        mEmailSender.NameSender = txtEmail.getText().toString();
                    } else {
                        mEmailSender.NameSender = mNameSender;
                    }

                    mEmailSender.Password = txtPassword.getText().toString();
                    mEmailSender.AllowUsed = txtAllowUsed.getText().toString();

                    // Maps the displayed usage text back to its code: personal to 1, system to 2,
                    // all users to 3. Text that matches none of these is stored as it is.
                    if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_personal))) {
                        mEmailSender.AllowUsed = "1";
                    } else if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_system))) {
                        mEmailSender.AllowUsed = "2";
                    } else if (mEmailSender.AllowUsed.equals(getString(R.string.abc_allowused_all_user))) {
                        mEmailSender.AllowUsed = "3";
                    }

                    // The loading dialog stays up until one of the two callbacks dismisses it.
                    final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
                    dialogLoading.show(getSupportFragmentManager(), "");

                    // EmailSender.add is called for both new and edited senders; mWebService keeps
                    // the request so onDestroy can cancel it.
                    mWebService = EmailSender.add(mActivity, mEmailSender, new Event.ActionCallback() {
                        @Override
                        public void success() {
                            dialogLoading.dismiss();
                            // The returned parcel carries the values just saved, with AllowUsed
                            // already turned into its code.
                            returnIntent.putExtra(EXTRA_EMAIL, mEmailSender);
                            mActivity.setResult(REQUEST_RESULT_EMAIL, returnIntent);
                            // The analytics label depends on mIdEmail: -1 logs an add, anything
                            // else logs an edit.
                            if (mIdEmail == -1) {
                                AnalyticsUtility.setEvent(mActivity, "email", "Add Sender Email");
                            } else {
                                AnalyticsUtility.setEvent(mActivity, "email", "Edit Sender Email");
                            }
                            finish();
                        }

                        @Override
                        public void error(final String message) {
                            dialogLoading.dismiss();
                            // The message is shown in a snackbar after a 500 ms delay. The form
                            // stays filled, so another tap on OK retries.
                            Utility.setTimeOut(mActivity, 500, new Runnable() {
                                @Override
                                public void run() {
                                    Utility.showSnackBar(mScrollView, message, 3000);
                                }
                            });
                        }
                    });
                }
            }
        });

        // Runs last, after every watcher and listener exists. Its setText calls trigger the
        // watchers that reveal the titles, and it assigns mEmailSender, which the click handlers
        // use.
        ShowData();

    }

    /**
     * Fills the form from the launch extras. Insert mode starts a fresh EmailSender and opens the
     * mail type picker at once. Edit mode loads the parcel, hides the mail type row and copies
     * each stored value into its field. With no extras, or any other operation value, nothing is
     * assigned.
     */
    private void ShowData() {
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mOparion = bundle.getInt(EXTRA_EMAIL_OPRATION);
            if (mOparion == REQUEST_INSERT_EMAIL) {
                mIdEmail = -1;
                mEmailSender = new EmailSender();
                mailTypeLayout.setVisibility(View.VISIBLE);
                createDialog();
            } else if (mOparion == REQUEST_EDIT_EMAIL) {
                mailTypeLayout.setVisibility(View.GONE);
                mEmailSender = bundle.getParcelable(EXTRA_EMAIL);
                // Id and name are kept in their own fields because the OK handler writes them back
                // after copying the form.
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
                // The raw code is shown first; the branches below replace it with the matching
                // localized text, which the OK handler maps back to the code. A code other than 1,
                // 2 or 3 stays shown as its raw value.
                txtAllowUsed.setText(mEmailSender.AllowUsed);
                txtAllowUsedTitle.setText(getText(R.string.abc_allowused));
                // Code 1 is personal. The owner row is shown with the stored owner value, so the
                // row no longer holds the placeholder text the OK check looks for.
                if (mEmailSender.AllowUsed.equals("1")) {
                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                    txtAllowUsed.setText(R.string.abc_allowused_personal);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.VISIBLE);

                    txtAllowUsedUser.setText(R.string.abc_email_owner);
                    allowUsedUserLayout.setVisibility(View.VISIBLE);
                    txtAllowUsedUserTitle.setText(R.string.abc_email_owner);
                    // The row shows owner as stored in the sender, the same field the picker fills
                    // from user_code.
                    txtAllowUsedUser.setText(mEmailSender.owner);
                } else if (mEmailSender.AllowUsed.equals("2")) {
                    txtAllowUsed.setText(R.string.abc_allowused_system);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.GONE);
                } else if (mEmailSender.AllowUsed.equals("3")) {
                    txtAllowUsed.setText(R.string.abc_allowused_all_user);
                    txtAllowUsedTitle.setText(R.string.abc_allowused);
                    allowUsedUserLayout.setVisibility(View.GONE);
                }

            }
        }
    }

    @Override
    protected void onDestroy() {
        // Cancels the save request, if one was started, when the activity is destroyed.
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Opens the mail type picker; the chosen type's server field decides the layout. An empty
     * server means a custom account: the manual section opens and server, port and SSL are
     * cleared. Otherwise the preset fills server, port and SSL, and the detailed section stays
     * behind the manual setup link.
     */
    public void createDialog() {

        EmailSenderSelectTypeDialog.newInstance().setListener(new EmailSenderSelectTypeDialog.Listener() {
            @Override
            public void select(EmailSenderSelectTypeDialog.EmailType types) {
                if (types.server.isEmpty()) {
                    manualSetupLayout.setVisibility(View.GONE);
                    moreSettingsLayout.setVisibility(View.VISIBLE);
                    txtMailType.setText(types.name);
                    txtServerAddress.setText("");
                    txtServerPort.setText("");
                    chkSsl.setChecked(false);
                } else {
                    txtMailType.setText(types.name);
                    manualSetupLayout.setVisibility(View.VISIBLE);
                    moreSettingsLayout.setVisibility(View.GONE);
                    txtServerAddress.setText(types.server);
                    txtServerPort.setText(types.port);
                    // ssl arrives as text. Only the exact string "true" checks the box; anything
                    // else, such as "True" or an empty string, leaves it unchecked.
                    if (types.ssl.equals("true")) {
                        chkSsl.setChecked(true);
                    } else {
                        chkSsl.setChecked(false);
                    }
                }
            }
        }).show(getSupportFragmentManager(), "");

    }
}
