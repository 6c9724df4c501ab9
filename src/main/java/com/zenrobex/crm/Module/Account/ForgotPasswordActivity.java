/*
 * Asks the server to send a password for a mobile number the user enters. onCreate sets up one
 * phone field and a send button. SendPassword checks the number locally and, if it passes, shows a
 * cancelable loading dialog and starts UserCurrent.sendPassword. The returned WebService is kept
 * in mWebService, so both the dialog's cancel action and onDestroy can stop the request. The
 * success callback moves its UI work onto the main thread, while the error callback shows a toast
 * through showToastInThread and then dismisses the dialog.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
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
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

public class ForgotPasswordActivity extends AppCompatActivity {

    Activity mActivity;
    Context mContext;
    UserCurrent mUser;
    EditText txtNumber;
    Button btnSend;
    /**
     * Handle of the last request started by SendPassword. It is null until the first valid send
     * and is replaced by each later one.
     */
    WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_forgot_password);
        // Keeps the soft keyboard closed when the screen opens, until the user taps the field.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = ForgotPasswordActivity.this;
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        FontFace.instance.setFontRange(findViewById(R.id.txtLogin) ,findViewById(R.id.txtForgotPassword));

        RelativeLayout layoutNumber = findViewById(R.id.layoutNumber);
        txtNumber = layoutNumber.findViewById(R.id.editText);
        txtNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        // Limits input to 14 characters, so a longer paste is cut before Utility.isValidMobile
        // ever sees it.
        txtNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        setEditTextUI(layoutNumber, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone);


        btnSend = findViewById(R.id.btnSend);
        FontFace.instance.setFont(btnSend);

        btnSend.setOnClickListener(view -> SendPassword());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // mWebService is still null if no valid send was made, hence the guard before cancelling.
        if(mWebService != null)
            mWebService.cancel();
    }

    /**
     * Styles one input row, which must contain views with ids editText and imgIcon. It sets the
     * hint from the string resource, applies the app font and tints the row's icon a fixed light
     * grey.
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
     * Nothing is sent unless the number passes both checks. An empty field gets the required-field
     * error, and a non-empty number rejected by Utility.isValidMobile gets the not-valid error.
     */
    private void SendPassword(){
        // Reset errors.
        txtNumber.setError(null);

        // Store values at the time of the request.
        String number = txtNumber.getText().toString();

        // Built before the checks, although only the empty-number branch uses it.
        SpannableStringBuilder spannable = FontFace.instance.getSpannable(getString(R.string.error_field_required));

        View focusView = null;
        boolean cancel = false;
        // Check for a valid mobile number.
        if(TextUtils.isEmpty(number)){
            txtNumber.setError(spannable);
            focusView = txtNumber;
            cancel = true;
        }else if (!Utility.isValidMobile(number)){
            txtNumber.setError(FontFace.instance.getSpannable(getString(R.string.abc_mobile_not_valid)));
            focusView = txtNumber;
            cancel = true;
        }

        if(cancel) {
            // focusView cannot be null here, because every branch that sets cancel also sets
            // focusView.
            focusView.requestFocus();
        }else {


            DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            // The lambda reads mWebService when cancel is pressed, not now, so it reaches the
            // request assigned a few lines below.
            dialogLoading.setOnCancel(() -> mWebService.cancel());
            dialogLoading.show(getSupportFragmentManager(), "");

            mWebService = UserCurrent.sendPassword(mActivity, number, new UserCurrent.SendPasswordCallback() {
                @Override
                public void success() {

                    // Dismissing the dialog and clearing the field are posted with runOnUiThread,
                    // so they run on the main thread whatever thread calls success.
                    runOnUiThread(() -> {
                        dialogLoading.dismiss();
                        txtNumber.setText("");

                        AnalyticsUtility.setEvent(mActivity,"login" ,"forgot");

                        Utility.showToast(mActivity, getString(R.string.abc_forgot_password_message), 2000);

                    });

                }

                @Override
                public void error(String message) {
                    // On failure the server's message is shown for 2000 and the field keeps its
                    // text so the user can retry.
                    Utility.showToastInThread(mActivity, message, 2000);
                    dialogLoading.dismiss();
                }
            });
        }
    }
}
