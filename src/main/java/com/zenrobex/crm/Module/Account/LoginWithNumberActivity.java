/*
 * Login screen for a mobile number and password. LoginUser checks both fields, then makes two
 * requests in order. UserCurrent.getLoginData first looks up the server URL, domain and usercode
 * for the number, and only when it succeeds is UserCurrent.login called with the updated shared
 * user. mWebService always points at whichever of the two requests is current, so the loading
 * dialog's cancel action and onDestroy stop the one that is running. The screen also links to the
 * forgot-password, username-login and sign-up screens.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class LoginWithNumberActivity extends AppCompatActivity {

    Activity mActivity;
    Context mContext;
    /**
     * The UserCurrent singleton, so the mobile number, password and server fields written during
     * login can be seen by any code that calls UserCurrent.getInstance.
     */
    UserCurrent mUser;
    EditText txtNumber;
    EditText txtPassword;
    Button btnLogin;
    TextView btnForgotPassword;

    /**
     * Holds the first request of a login attempt and is replaced by the second request from inside
     * the first one's success callback. It stays null until a valid attempt is made.
     */
    WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_login_with_number);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = LoginWithNumberActivity.this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        ImageView imgIcon = findViewById(R.id.imgIcon);
        TextView txtLogin = findViewById(R.id.txtLogin);
        FontFace.instance.setFont(txtLogin);


            // The size and padding are set in raw pixels, not dp, so the avatar's on-screen size
            // changes with screen density.
            imgIcon.setImageDrawable(new IconicsDrawable(mContext , GoogleMaterial.Icon.gmd_person).apply(iconicsDrawable -> {
                //set the color of the icon
                iconicsDrawable.setColorList(ColorStateList.valueOf( Color.WHITE ));

                //set the background color of the icon
                iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf( Color.GRAY ));

                //set the size of the icon (width)
                iconicsDrawable.setSizeXPx(72);

                //set the size of the icon (height)
                iconicsDrawable.setSizeYPx(72);

                //set the padding of the icon
                iconicsDrawable.setPaddingPx(16);
                return null;
            }));


        RelativeLayout layoutNumber = findViewById(R.id.layoutNumber);
        RelativeLayout layoutPassword = findViewById(R.id.layoutPassword);

        txtNumber = layoutNumber.findViewById(R.id.editText);
        txtNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // Uses the same 14-character cap as the forgot-password screen, so numbers are cut before
        // validation.
        txtNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});

        txtPassword = layoutPassword.findViewById(R.id.editText);
        // Combining the text class with the password variation hides the typed characters.
        txtPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        setEditTextUI(layoutNumber, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone);
        setEditTextUI(layoutPassword, R.string.abc_password, CommunityMaterial.Icon2.cmd_lock);


        btnLogin = findViewById(R.id.btnLogin);
        FontFace.instance.setFont(btnLogin);

        btnLogin.setOnClickListener(view -> LoginUser());


        btnForgotPassword = findViewById(R.id.btnForgotPassword);
        FontFace.instance.setFont(btnForgotPassword);

        btnForgotPassword.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, ForgotPasswordActivity.class);
            startActivity(intent);
        });


        LinearLayout btnSignUp = findViewById(R.id.btnSignUp);
        LinearLayout btnLoginWithUsername = findViewById(R.id.btnLoginWithUsername);

        TextView txtSignUp = findViewById(R.id.txtSignUp);
        TextView txtLoginWithUsername = findViewById(R.id.txtLoginWithUsername);

        FontFace.instance.setFontRange(txtSignUp ,txtLoginWithUsername);


        btnLoginWithUsername.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, LoginWithUsernameActivity.class);
            startActivity(intent);
        });

        btnSignUp.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, SignUpActivity.class);
            startActivity(intent);
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWebService != null)
            mWebService.cancel();
    }

    /**
     * Styles one input row, which must contain views with ids editText and imgIcon. It sets the
     * hint, applies the app font and tints the icon a fixed light grey.
     */
    private void setEditTextUI(RelativeLayout layout ,int ResIdHint , IIcon icon){

        int color = Color.parseColor( "#bbbbbb" );

        EditText editText = layout.findViewById(R.id.editText);
        ImageView imgIcon = layout.findViewById(R.id.imgIcon);

        editText.setHint(ResIdHint);
        FontFace.instance.setFont(editText);

        Drawable drawable = new IconicsDrawable(mContext , icon).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf( color ));
            return null;
        });

        imgIcon.setImageDrawable(drawable);
    }

    /**
     * The password is checked before the number, so when both fields fail, both show errors but
     * focus lands on the number field, because it sets focusView last. A number that fails
     * Utility.isValidMobile is rejected even when the password is present.
     */
    private void LoginUser(){
        // Reset errors.
        txtNumber.setError(null);
        txtPassword.setError(null);

        // Store values at the time of the login attempt.
        String number = txtNumber.getText().toString();
        String passWord = txtPassword.getText().toString();

        // One spannable is shared by the required-field errors on both fields.
        SpannableStringBuilder span = FontFace.instance.getSpannable(getString(R.string.error_field_required));

        View focusView = null;
        boolean cancel = false;
        // Check that a password was entered.
        if(TextUtils.isEmpty(passWord)){
            txtPassword.setError(span);
            focusView = txtPassword;
            cancel = true;
        }
        // Check for a valid mobile number.
        if (TextUtils.isEmpty(number)){

            txtNumber.setError(span);
            focusView = txtNumber;
            cancel = true;

        }else if (!Utility.isValidMobile(number)){
            txtNumber.setError(FontFace.instance.getSpannable(getString(R.string.abc_mobile_not_valid)));
            focusView = txtNumber;
            cancel = true;
        }

        if (cancel) {
            // cancel is only set together with focusView, so focusView is not null here.
            focusView.requestFocus();
        } else {

            DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            // Because mWebService is read only when cancel is pressed, the cancel action stops
            // whichever of the two chained requests is running at that moment.
            dialogLoading.setOnCancel(() -> mWebService.cancel());
            dialogLoading.show(getSupportFragmentManager(), "");


            // The number and password are stored on the shared user before the first request,
            // because getLoginData receives them through mUser and not as separate arguments.
            mUser.setMobile(number);
            mUser.password = passWord;

            mWebService = UserCurrent.getLoginData(mActivity, mUser, new UserCurrent.LoginCallback() {
                @Override
                public void success(UserCurrent mUserResult) {

                    // The server URL, domain and usercode from the lookup are copied into the
                    // shared user, and isDemo is set to true. Only after that does the second
                    // request run, with the same mUser.
                    mUser.serverURL = mUserResult.serverURL;
                    mUser.domain = mUserResult.domain;
                    mUser.usercode = mUserResult.usercode;
                    mUser.isDemo = true;

                    // Reassigning here hands the second request to the dialog's cancel action and
                    // to onDestroy.
                    mWebService = UserCurrent.login(mActivity, mUser, new UserCurrent.LoginCallback() {
                        @Override
                        public void success(UserCurrent result) {
                            // On success this callback only dismisses the dialog and logs the
                            // "mobile" event. It starts no screen itself.
                            dialogLoading.dismiss();

                            AnalyticsUtility.setEvent(mActivity,"login" ,"mobile");

                        }

                        @Override
                        public void error(String message) {
                            // A failed second stage shows the server message, dismisses the dialog
                            // and logs "Fail mobile".
                            Utility.showToastInThread(mActivity, message, 2000);
                            dialogLoading.dismiss();

                            AnalyticsUtility.setEvent(mActivity,"login" ,"Fail mobile");
                        }
                    });

                }

                @Override
                public void error(String message) {
                    // If the first lookup fails, login is never called and no analytics event is
                    // logged. The message is shown and the dialog is dismissed.
                    Utility.showToastInThread(mActivity, message, 2000);
                    dialogLoading.dismiss();

                }
            });
        }
    }

}
