/*
 * Runs the account sign-up screen: five text fields are collected, checked one by one, copied into
 * the shared UserCurrent instance and, after a confirmation dialog, sent with UserCurrent.signUp.
 * On success the phone verification screen opens and this activity finishes; on error a snackbar
 * shows the message. The request handle returned by signUp is kept in a field so both the loading
 * dialog's cancel action and onDestroy can abort it. A shortcut to the verification screen is
 * hidden whenever the shared user has no stored mobile number.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

public class SignUpActivity extends AppCompatActivity {

    Activity mActivity;
    Context mContext;

    EditText txtName;
    EditText txtCompanyName;
    EditText txtNumber;
    EditText txtEmail;
    EditText txtPassword;
    TextView btnHaveVerifyCode;
    Button btnSignUp;

    UserCurrent mUser;
    /**
     * Stays null until the user confirms sign-up; afterwards holds the request returned by
     * UserCurrent.signUp, replaced on every confirmation.
     */
    WebService mWebService;


    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers leaving the screen before any sign-up request was started.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView, so whatever it changes is in place when the layout's views
        // are created.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_account_sign_up);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        // The application context is used only to build the icon drawables.
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        final ImageView imgIcon = findViewById(R.id.imgIcon);
        FontFace.instance.setFont(findViewById(R.id.txtLogin));
        // The header icon is drawn 72 by 72 pixels with 16 pixels of padding, a white glyph on the
        // primary color; the lambda returns null because the library's apply block must hand back
        // a value when called from Java.
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_person).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            drawable.setBackgroundColorList(ColorStateList.valueOf(getColor(R.color.colorPrimary)));
            drawable.setSizeXPx(72);
            drawable.setSizeYPx(72);
            drawable.setPaddingPx(16);
            return null;
        }));


        RelativeLayout layoutName = findViewById(R.id.layoutName);
        RelativeLayout layoutCompany = findViewById(R.id.layoutCompany);
        RelativeLayout layoutNumber = findViewById(R.id.layoutNumber);
        RelativeLayout layoutEmail = findViewById(R.id.layoutEmail);
        RelativeLayout layoutPassword = findViewById(R.id.layoutPassword);

        // Every field layout contains children with the same ids (editText, imgIcon), so each
        // lookup is scoped to its own container; a lookup on the activity would only reach the
        // first match.
        txtName = layoutName.findViewById(R.id.editText);
        txtName.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);

        txtCompanyName = layoutCompany.findViewById(R.id.editText);


        txtNumber = layoutNumber.findViewById(R.id.editText);
        txtNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // The length filter caps typed or pasted input at 14 characters; the format itself is
        // still checked by Utility.isValidMobile when signing up.
        txtNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});

        txtEmail = layoutEmail.findViewById(R.id.editText);
        txtEmail.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        txtPassword = layoutPassword.findViewById(R.id.editText);
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);


        // Must run after the five layouts are resolved above; each call sets the hint, font and a
        // grey leading icon for one field.
        setEditTextUI(layoutName, R.string.abc_name_family, CommunityMaterial.Icon.cmd_account);
        setEditTextUI(layoutCompany, R.string.abc_company_name, GoogleMaterial.Icon.gmd_business);
        setEditTextUI(layoutNumber, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone);
        setEditTextUI(layoutEmail, R.string.abc_email, CommunityMaterial.Icon.cmd_email);
        setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon2.cmd_lock);


        btnHaveVerifyCode = findViewById(R.id.btnHaveVerifyCode);
        FontFace.instance.setFont(btnHaveVerifyCode);
        btnHaveVerifyCode.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, VerifyPhoneNumberActivity.class);
            startActivity(intent);
        });
        // Reads the shared user's mobile field, which must not be null since isEmpty is called on
        // it; a number stored by an earlier sign-up keeps the verification shortcut available.
        if (UserCurrent.getInstance().mobile.isEmpty()) {
            btnHaveVerifyCode.setVisibility(View.GONE);
        }

        btnSignUp = findViewById(R.id.btnSignUp);
        FontFace.instance.setFont(btnSignUp);
        btnSignUp.setOnClickListener(v -> SignUp());
    }

    private void setEditTextUI(RelativeLayout layout, int hintKey, IIcon icon) {

        int gray = Color.parseColor("#bbbbbb");

        EditText editText = layout.findViewById(R.id.editText);
        ImageView imgIcon = layout.findViewById(R.id.imgIcon);

        editText.setHint(hintKey);
        FontFace.instance.setFont(editText);
        // Only the tint is set, so the icon's size comes from the drawable's defaults.
        IconicsDrawable iconicsDrawable = new IconicsDrawable(mContext, icon).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(gray));
            return null;
        });
        imgIcon.setImageDrawable(iconicsDrawable);
    }

    /**
     * Validates all five fields without stopping at the first failure, so every invalid field
     * shows its error at once. Checks run from password up to name and each failure overwrites
     * focusView, so the field checked last wins: with an invalid email and a short name, focus
     * ends on the name field.
     */
    private void SignUp() {
        // Reset errors.
        txtName.setError(null);
        txtCompanyName.setError(null);
        txtNumber.setError(null);
        txtEmail.setError(null);
        txtPassword.setError(null);

        // Store values at the time of the sign-up attempt.
        String name = txtName.getText().toString();
        String companyName = txtCompanyName.getText().toString();
        String number = txtNumber.getText().toString();
        String email = txtEmail.getText().toString();
        String password = txtPassword.getText().toString();

        FontFace fontFace = FontFace.instance;
        boolean cancel = false;
        View focusView = null;

        // One spannable instance is built once and reused for every required-field error.
        SpannableStringBuilder txtRequired = fontFace.getSpannable(getString(R.string.error_field_required));
        // Check valid password
        if (TextUtils.isEmpty(password)) {
            txtPassword.setError(txtRequired);
            focusView = txtPassword;
            cancel = true;
        } else if (!Utility.isValidPassword(password)) {
            String txtError = getString(R.string.abc_password_must_be);
            txtPassword.setError(fontFace.getSpannable(txtError));
            focusView = txtPassword;
            cancel = true;
        }
        // Check valid email
        if (TextUtils.isEmpty(email)) {
            txtEmail.setError(txtRequired);
            focusView = txtEmail;
            cancel = true;
        } else if (!Utility.isValidEmail(email)) {
            String txtError = getString(R.string.abc_email_not_valid);
            txtEmail.setError(fontFace.getSpannable(txtError));
            focusView = txtEmail;
            cancel = true;
        }
        // Check valid mobile number
        if (TextUtils.isEmpty(number)) {
            txtNumber.setError(txtRequired);
            focusView = txtNumber;
            cancel = true;
        } else if (!Utility.isValidMobile(number)) {
            String txtError = getString(R.string.abc_mobile_not_valid);
            txtNumber.setError(fontFace.getSpannable(txtError));
            focusView = txtNumber;
            cancel = true;
        }
        // Check valid company name
        if (TextUtils.isEmpty(companyName)) {
            txtCompanyName.setError(txtRequired);
            focusView = txtCompanyName;
            cancel = true;
        } else if (companyName.length() < 5) {
            String txtError = getString(R.string.abc_enter_correct_info);
            txtCompanyName.setError(fontFace.getSpannable(txtError));
            focusView = txtCompanyName;
            cancel = true;
        }
        // Check valid name
        if (TextUtils.isEmpty(name)) {
            txtName.setError(txtRequired);
            focusView = txtName;
            cancel = true;
        } else if (name.length() < 5) {
            String txtError = getString(R.string.abc_enter_correct_info);
            txtName.setError(fontFace.getSpannable(txtError));
            focusView = txtName;
            cancel = true;
        }

        // Every branch that sets cancel also sets focusView, so focusView is non-null here.
        if (cancel) {
            // Don't Sign up and focus on the first form field with an error.
            focusView.requestFocus();
        } else {
            // The values are written to the shared user before the confirmation dialog, so they
            // stay in mUser even if the user picks Modify.
            mUser.name = name;
            mUser.companyName = companyName;
            mUser.email = email;
            mUser.mobile = number;
            mUser.password = password;

            // Yes starts the request; Modify only closes the dialog and leaves the form as
            // entered.
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_sign_up_correct_message)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, (dialog, which) -> {
                        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
                        // The lambda reads mWebService when invoked, so it sees the request
                        // assigned just below rather than the value at registration time.
                        dialogLoading.setOnCancel(() -> mWebService.cancel());
                        dialogLoading.show(getSupportFragmentManager(), "");

                        mWebService = UserCurrent.signUp(mActivity, mUser, new UserCurrent.SignUpCallback() {
                            @Override
                            public void success() {
                                // Finishing the activity after starting verification keeps Back
                                // from returning to the filled-in form; the analytics event is
                                // logged last.
                                dialogLoading.dismiss();
                                Intent intent = new Intent(mActivity, VerifyPhoneNumberActivity.class);
                                mActivity.startActivity(intent);
                                mActivity.finish();
                                AnalyticsUtility.setEvent(mActivity, "login", "signUp");
                            }

                            @Override
                            public void error(String txtError) {
                                // Snackbar display and dialog dismissal are posted to the UI
                                // thread; the message stays on screen for 3000 ms.
                                mActivity.runOnUiThread(() -> {
                                    Utility.showSnackBar(mActivity, txtError, 3000);
                                    dialogLoading.dismiss();
                                });
                            }
                        });
                    })
                    .setNegativeButton(R.string.abc_modify, (dialog, which) -> {
                    })
                    .show();

            // Fonts are applied only after show() because the dialog's message and button views
            // exist only once it is displayed; any exception from this styling is ignored so the
            // dialog still works unstyled.
            try {
                fontFace.setFont(alertDialog.findViewById(android.R.id.message));
                fontFace.setFont(alertDialog.findViewById(android.R.id.button1));
                fontFace.setFont(alertDialog.findViewById(android.R.id.button2));
            } catch (Exception ignored) {
            }
        }
    }
}
