/*
 * Lets a user request a password by entering a mobile number. The number is checked first for
 * emptiness and then with Utility.isValidMobile, and any failure sets an error on the field and
 * focuses it. A valid number opens a cancelable loading dialog and starts
 * UserCurrent.sendPassword. The returned WebService is kept so that cancelling the dialog or
 * destroying the activity can cancel it. On success the loading dialog is dismissed, the field
 * cleared, an analytics event logged and a confirmation toast shown; on error the message is shown
 * as a toast.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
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

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

public class ForgotPasswordActivity extends AppCompatActivity {

    Context mContext;
    Activity mActivity;
    EditText txtNumber;
    Button btnSend;

    UserCurrent mUser;
    /**
     * Pending request handle; it stays null until the first send and is overwritten on each send.
     */
    WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_forgot_password);
        // Keeps the soft keyboard hidden when the screen opens.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = ForgotPasswordActivity.this;
        // Application context, used only to build the field's icon drawable.
        mContext = getApplicationContext();
        mUser = UserCurrent.getInstance();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        FontFace.instance.setFontRange(findViewById(R.id.txtLogin),
                findViewById(R.id.txtForgotPassword));
        RelativeLayout Align_one = (RelativeLayout) findViewById(R.id.layoutNumber);

        // The field comes from an included layout, so it is found inside layoutNumber, and phone
        // input is capped at 14 characters.
        txtNumber = (EditText) Align_one.findViewById(R.id.editText);
        txtNumber.setInputType(InputType.TYPE_CLASS_PHONE);
        txtNumber.setFilters(new InputFilter[]{new InputFilter.LengthFilter(14)});
        setEditTextUI(Align_one, R.string.abc_phone_number, CommunityMaterial.Icon.cmd_cellphone_android);

        btnSend = (Button) findViewById(R.id.btnSend);
        FontFace.instance.setFont(btnSend);
        btnSend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                SendPassword();
            }
        });
    }

    @Override
    public void onDestroy() {
        // Cancels any request still held from SendPassword; the check covers the case where
        // nothing was ever sent.
        super.onDestroy();
        if (mWebService != null){
            mWebService.cancel();
        }
    }

    /**
     * Sets the hint, the font and an icon tinted a fixed light grey on the EditText and ImageView
     * inside the given layout.
     */
    private void setEditTextUI(RelativeLayout align, int hint, IIcon icon) {
        String strColor = "#bbbbbb";
        int color = Color.parseColor(strColor);
        final EditText txtEdit = (EditText) align.findViewById(R.id.editText);
        final ImageView imgIcon = (ImageView) align.findViewById(R.id.imgIcon);
        txtEdit.setHint(hint);
        FontFace.instance.setFont(txtEdit);
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, icon).color(color));
    }

    /**
     * Validates the number and, only if it passes, shows the loading dialog and starts the
     * request.
     */
    private void SendPassword(){
        // Clears any error left from the previous attempt before checking again.
        txtNumber.setError(null);
        View focusView = null;
        boolean cancel = false;
        String number = txtNumber.getText().toString();
        // The required-field message is the default; the invalid-number branch replaces it.
        SpannableStringBuilder ssb = FontFace.instance.getSpannable(getString(R.string.error_field_required));

        // Emptiness is checked first, so "" reports a required field and isValidMobile only sees
        // non-empty input.
        if (TextUtils.isEmpty(number)) {
            txtNumber.setError(ssb);
            focusView = txtNumber;
            cancel = true;
        } else if (!Utility.isValidMobile(number)) {
            ssb = FontFace.instance.getSpannable(getString(R.string.abc_mobile_not_valid));
            txtNumber.setError(ssb);
            focusView = txtNumber;
            cancel = true;
        }

        // On failure only focus moves to the field; no dialog appears and no request is made.
        if (cancel) {
            focusView.requestFocus();
        } else {
            final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
            // mWebService is read when the dialog is cancelled, by which point the assignment
            // below has already run.
            dialogLoading.setOnCancel(new DialogLoading.listener() {
                @Override
                public void onCancel() {
                    mWebService.cancel();
                }
            });
            dialogLoading.show(getFragmentManager(), "");
            // The handle is kept so the dialog's cancel and onDestroy can both stop this request.
            mWebService = UserCurrent.sendPassword(mActivity, number, new UserCurrent.SendPasswordCallback() {

                @Override
                public void success() {
                    // Posted to the UI thread because it dismisses the dialog and clears the text
                    // field.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            dialogLoading.dismiss();
                            txtNumber.setText("");
                            AnalyticsUtility.setEvent(mActivity, "login", "forgot");
                            Utility.showToast(mActivity, getString(R.string.abc_forgot_password_message), 2000);
                        }
                    });
                }

                @Override
                public void error(String error) {
                    // Uses the thread-aware toast helper, then dismisses the loading dialog from
                    // the callback itself.
                    Utility.showToastInThread(mActivity, error, 2000);
                    dialogLoading.dismiss();
                }
            });
        }
    }
}
