/*
 * Shows the sign-up form and sends a new account to the server through UserCurrent.signUp.
 * onCreate sets up five input rows with their input types, and shows the "have a verify code" link
 * only if the shared UserCurrent already holds a mobile number. SignUp checks every field, copies
 * the values into the singleton, and asks the user to confirm. Only after "yes" does it show a
 * cancellable loading dialog and start the request, keeping the WebService so the dialog and
 * onDestroy can cancel it. On success it moves on to phone verification and closes this screen.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pkmmte.view.CircularImageView;

public class SignUpActivity extends AppCompatActivity {

    /**
     * Shared session object; SignUp fills its profile fields, which UserCurrent.signUp then sends.
     */
    UserCurrent mUser;
    /**
     * Assigned only after the user confirms; it stays null before that, hence the null check in
     * onDestroy.
     */
    WebService mWebService;
    Activity mActivity;

    Context mContext;
    EditText txtName;
    EditText txtCompanyName;
    EditText txtNumber;
    EditText txtEmail;
    EditText txtPassword;

    Button btnSignUp;
    TextView btnHaveVerifyCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before inflation so the layout picks up the chosen language's strings.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_sign_up);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        CircularImageView imgIcon = (CircularImageView) findViewById(R.id.imgIcon);
        FontFace.instance.setFont(findViewById(R.id.txtLogin));

        Drawable drawable = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person)
                .sizeDp(72)
                .paddingDp(16)
                .color(Color.WHITE)
                .backgroundColorRes(R.color.colorPrimary);
        imgIcon.setImageDrawable(drawable);

        //********** Editbox Sign Up

        RelativeLayout layoutName = (RelativeLayout) findViewById(R.id.layoutName);
        RelativeLayout layoutCompany = (RelativeLayout) findViewById(R.id.layoutCompany);
        RelativeLayout layoutNumber = (RelativeLayout) findViewById(R.id.layoutNumber);
        RelativeLayout layoutEmail = (RelativeLayout) findViewById(R.id.layoutEmail);
        RelativeLayout layoutPassword = (RelativeLayout) findViewById(R.id.layoutPassword);

        txtName = (EditText) layoutName.findViewById(R.id.editText);
        txtName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
        txtCompanyName = (EditText) layoutCompany.findViewById(R.id.editText);
        txtNumber = (EditText) layoutNumber.findViewById(R.id.editText);
        // Number-only keyboard, capped at 14 characters by the length filter. Longer input is
        // blocked while typing, not flagged as an error.
        txtNumber.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_CLASS_PHONE);
        txtNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        txtEmail = (EditText) layoutEmail.findViewById(R.id.editText);
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        txtPassword = (EditText) layoutPassword.findViewById(R.id.editText);
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT |InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setEditTextUI(layoutName, R.string.abc_name_family, CommunityMaterial.Icon.cmd_account);
        setEditTextUI(layoutCompany, R.string.abc_company_name, GoogleMaterial.Icon.gmd_business);
        setEditTextUI(layoutNumber, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone_android);
        setEditTextUI(layoutEmail, R.string.abc_email, CommunityMaterial.Icon.cmd_email);
        setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon.cmd_lock);

        //********** Button Have Verify Code

        btnHaveVerifyCode = (TextView) findViewById(R.id.btnHaveVerifyCode);
        FontFace.instance.setFont(btnHaveVerifyCode);
        btnHaveVerifyCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, VerifyPhoneNumberActivity.class);
                startActivity(intent);
            }
        });
        // With no stored mobile there is no code to verify, so the shortcut to the verification
        // screen is hidden.
        if(UserCurrent.getInstance().mobile.equals("")){
            btnHaveVerifyCode.setVisibility(View.GONE);
        }

        //********** Button Sign Up

        btnSignUp = (Button) findViewById(R.id.btnSignUp);
        FontFace.instance.setFont(btnSignUp);
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                SignUp();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    //***********************************************************************************************
    //*********  Set Edit Text UI Start  ************************************************************
    //***********************************************************************************************

    private void setEditTextUI(RelativeLayout editText, int hint, IIcon icon) {
        // Gives every row the same hint, font and light-grey icon; the row must contain views with
        // ids editText and imgIcon.
        int gray = Color.parseColor("#bbbbbb");

        EditText et = (EditText) editText.findViewById(R.id.editText);
        ImageView img = (ImageView) editText.findViewById(R.id.imgIcon);

        et.setHint(hint);
        FontFace.instance.setFont(et);
        img.setImageDrawable(new IconicsDrawable(mContext, icon).color(gray));
    }

    //***********************************************************************************************
    //*********  Sign Up  ***********************************************************************************
    //***********************************************************************************************

    private void SignUp() {

        // Reset errors.
        txtName.setError(null);
        txtCompanyName.setError(null);
        txtNumber.setError(null);
        txtEmail.setError(null);
        txtPassword.setError(null);

        // Store values at the time of the sign up attempt.
        String name = txtName.getText().toString();
        String companyName = txtCompanyName.getText().toString();
        String Number = txtNumber.getText().toString();
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        boolean cancel = false;
        View focusView = null;

        SpannableStringBuilder sbRequired = FontFace.instance.getSpannable(getString(R.string.error_field_required));
        // Check for a valid password.
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(sbRequired);
            focusView = txtPassword;
            cancel = true;
        } else if (!Utility.isValidPassword(password)) {
            SpannableStringBuilder sbPasswordMustBe = FontFace.instance.getSpannable(getString(R.string.abc_password_must_be));
            txtPassword.setError(sbPasswordMustBe);
            focusView = txtPassword;
            cancel = true;
        }

        // Check for a valid email.
        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(sbRequired);
            focusView = txtEmail;
            cancel = true;
        } else if (!Utility.isValidEmail(email)) {
            SpannableStringBuilder sbEmailNotValid = FontFace.instance.getSpannable(getString(R.string.abc_email_not_valid));
            txtEmail.setError(sbEmailNotValid);
            focusView = txtEmail;
            cancel = true;
        }

        // Check for a valid mobile number.
        if (TextUtils.isEmpty(Number)) {
            txtNumber.setError(sbRequired);
            focusView = txtNumber;
            cancel = true;
        } else {
            if (!Utility.isValidMobile(Number)) {
                SpannableStringBuilder sbMobileNotValid = FontFace.instance.getSpannable(getString(R.string.abc_mobile_not_valid));
                txtNumber.setError(sbMobileNotValid);
                focusView = txtNumber;
                cancel = true;
            }
        }

        // Check for a valid company name.
        if (TextUtils.isEmpty(companyName)) {
            txtCompanyName.setError(sbRequired);
            focusView = txtCompanyName;
            cancel = true;
        } else if (companyName.length() < 5) {
            SpannableStringBuilder sbCompanyNameNotValid = FontFace.instance.getSpannable(getString(R.string.abc_enter_correct_info));
            txtCompanyName.setError(sbCompanyNameNotValid);
            focusView = txtCompanyName;
            cancel = true;
        }

        // Check for a valid name.
        if (TextUtils.isEmpty(name)) {
            txtName.setError(sbRequired);
            focusView = txtName;
            cancel = true;
        } else if (name.length() < 5) {
            SpannableStringBuilder sbNameNotValid = FontFace.instance.getSpannable(getString(R.string.abc_enter_correct_info));
            txtName.setError(sbNameNotValid);
            focusView = txtName;
            cancel = true;
        }

        if (cancel) {
            // There was an error; don't attempt sign up and focus the first
            // form field with an error.
            focusView.requestFocus();
        } else {
            // Stored on the singleton before the confirmation dialog, so the values stay even if
            // the user picks "modify".
            mUser.name = name;
            mUser.companyName = companyName;
            mUser.email = email;
            mUser.mobile = Number;
            mUser.password = password;

            // Asks the user to confirm the entered details. The request runs only from the
            // positive button; the negative button just closes the dialog so the form can be
            // edited.
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_sign_up_correct_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
                            dialogLoading.setOnCancel(new DialogLoading.listener() {
                                @Override
                                public void onCancel() {
                                    // Cancelling the loading dialog stops the sign-up request
                                    // assigned just below.
                                    mWebService.cancel();
                                }
                            });
                            dialogLoading.show(getFragmentManager(), "");

                            mWebService = UserCurrent.signUp(mActivity, mUser, new UserCurrent.SignUpCallback() {
                                @Override
                                public void success() {
                                    dialogLoading.dismiss();
                                    Intent intent = new Intent(mActivity, VerifyPhoneNumberActivity.class);
                                    mActivity.startActivity(intent);
                                    mActivity.finish();
                                    AnalyticsUtility.setEvent(mActivity, "login", "signUp");
                                }

                                @Override
                                public void error(final String message) {
                                    // The message is posted to the UI thread because the snackbar
                                    // and dialog dismissal touch views. It stays on screen for 3
                                    // seconds.
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Utility.showSnackBar(mActivity, message, 3000);
                                            dialogLoading.dismiss();
                                        }
                                    });

                                }
                            });
                        }
                    })
                    .setNegativeButton(R.string.abc_modify, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                        }
                    }).show();
            // Styles the dialog's message and both buttons with the app font. Any exception is
            // ignored so styling never stops the dialog from being used.
            try {
                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
            } catch (Exception exp) {
            }
        }
    }
}
