/*
 * Shows a single text box for user feedback and posts it to a fixed feedback server, together with
 * details of the signed-in user, the device and the app. onCreate builds the toolbar and the send
 * and close buttons, and reads the current user. send checks the text, shows a loading dialog and
 * starts the request. Its callbacks dismiss the dialog and report the result on the UI thread. The
 * request is kept in a field so onDestroy can cancel it if the screen closes while it is still
 * running.
 */
package com.zenrobex.crm.Module.Feedback;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import org.json.JSONObject;

public class FeedBackActivity extends AppCompatActivity {

    AppCompatActivity mActivity;
    Context mContext;

    /**
     * Set only by send and replaced on each send, so onDestroy cancels only the most recent
     * request; it stays null if nothing was sent.
     */
    WebService mWebService;
    UserCurrent userCurrent;

    EditText txtBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_feed_back);

        mActivity = this;
        // The application context, not the activity, is what the icon drawables below are built
        // with.
        mContext = this.getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // Clears the toolbar's own navigation icon, since closing is done by the custom close
        // button further down.
        mToolbar.setNavigationIcon(null);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_feedback));

        txtBody = (EditText) findViewById(R.id.txtBody);
        FontFace.instance.setFont(txtBody);

        FrameLayout btnSend = (FrameLayout) findViewById(R.id.btnSend);
        ImageView btnSendImg = (ImageView) findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setSizeXPx(56);
                            iconicsDrawable.setSizeYPx(56);
                            return null;
                        })
        );
        Utility.localizeImageView(mContext, btnSendImg);
        btnSend.setOnClickListener(view -> send());

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setSizeXPx(56);
                            iconicsDrawable.setSizeYPx(56);
                            iconicsDrawable.setPaddingPx(3);
                            return null;
                        })
        );
        btnClose.setOnClickListener(view -> finish());

        // Read once here; send takes the name, code, server, domain, contact and registration
        // fields from it.
        userCurrent = UserCurrent.getInstance();
    }

    private void send() {
        String message = txtBody.getText().toString();
        // Line breaks, with or without a carriage return before them, become HTML breaks, so
        // "a\r\nb" is sent as "a<br />b". The empty check runs after this and nothing is trimmed,
        // so a body of only spaces or only line breaks passes it.
        message = message.replaceAll("\\r?\\n", "<br />");
        if (message.isEmpty()) {
            // Empty input stops here with an inline error on the field, and no request is made.
            txtBody.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
            txtBody.requestFocus();
            return;
        }

        // Shown before the request starts and dismissed in both callbacks.
        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getSupportFragmentManager(), "");

        // Sent without a login id to a fixed server address rather than the user's own server; the
        // versionName parameter joins the version code and name as "code (name)".
        mWebService = WebService.newInstanceNoLoginId(mActivity)
                .setServerUrl("https://feedback.example/")
                .setAction("RVCRM_00_01")
                .setParam("message", message)
                .setParam("name", userCurrent.name)
                .setParam("userCode", userCurrent.usercode)
                .setParam("serverUrl", userCurrent.serverURL)
                .setParam("domain", userCurrent.domain)
                .setParam("deviceName", Utility.getDeviceName())
                .setParam("packageName", Utility.getPackageName())
                .setParam("versionName", Utility.getVersionCode() + " (" + Utility.getVersionName() + ")")
                .setParam("regId", userCurrent.regId)
                .setParam("mobile", userCurrent.mobile)
                .setParam("email", userCurrent.email)
                .setParam("platform", "Android")
                .setParam("platformVersion", Utility.getAndroidVersion())
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        // The dialog, toast and text changes are wrapped in runOnUiThread so they
                        // touch the views on the main thread, whichever thread delivers the
                        // callback.
                        mActivity.runOnUiThread(() -> {
                            dialogLoading.dismissAllowingStateLoss();
                            Utility.showToastInThread(mActivity, getString(R.string.abc_feedback_message_success), 2000);
                            // Clearing the field after a successful send leaves the box empty for
                            // the next message.
                            txtBody.setText("");
                        });

                        AnalyticsUtility.setEvent(mActivity, "feedback");
                    }

                    @Override
                    public void error(String message) {
                        mActivity.runOnUiThread(() -> {
                            dialogLoading.dismissAllowingStateLoss();
                            // An error with an empty message is reported to the user in the same
                            // way as success and clears the text; any other message is shown as a
                            // short toast and the text is kept.
                            if (message.isEmpty()) {
                                Utility.showToastInThread(mActivity, getString(R.string.abc_feedback_message_success), 2000);
                                txtBody.setText("");

                            } else {
                                Utility.showToastInThread(mActivity, message, 1000);
                            }
                        });

                    }
                }).post();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

}
