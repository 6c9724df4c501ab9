/*
 * Screen where the user writes free-text feedback and sends it with account and device details.
 * onCreate applies language, status bar colour and analytics, sets up the send and close buttons,
 * and loads the current user, which send() reads. send turns line breaks into HTML breaks, rejects
 * an empty message, shows a loading dialog and posts the request. Both callbacks move to the UI
 * thread to close the dialog and show a toast. onDestroy cancels the request held in mWebService.
 */
package com.garralin.crm.Module.Feedback;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import org.json.JSONObject;

public class FeedBackActivity extends AppCompatActivity {
    Context mContext;
    AppCompatActivity mActivity;
    UserCurrent userCurrent;
    WebService mWebService;
    EditText txtBody;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the language change comes before the layout is inflated.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_feed_back);
        mActivity = this;
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar has no navigation icon; the close button in the layout ends the screen
        // instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle, getString(R.string.abc_feedback));

        txtBody = (EditText) findViewById(R.id.txtBody);
        FontFace.instance.setFont(txtBody);

        FrameLayout btnSend = (FrameLayout) findViewById(R.id.btnSend);
        ImageView btnSendImg = (ImageView) findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnSendImg);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).actionBar().paddingDp(3).color(Color.WHITE));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Set at the end of onCreate. send() reads its fields and can only run from a click, which
        // comes after this.
        userCurrent = UserCurrent.getInstance();
    }

    private void send() {
        // Both \r\n and \n become HTML breaks, so "a\r\nb\nc" becomes "a<br />b<br />c". The empty
        // check runs on the converted text, so only a zero-length input fails; a lone newline
        // becomes "<br />" and is sent.
        final String body = txtBody.getText().toString().replaceAll("\\r?\\n", "<br />");
        if (body.isEmpty()) {
            txtBody.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
            txtBody.requestFocus();
        } else {
            // Shown before the post and dismissed in both the success and the error callback.
            final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
            dialogLoading.show(getFragmentManager(), "");
            // The request names its own server address and action code. It carries fields from
            // userCurrent plus device data. versionName combines code and name, e.g. code 12 and
            // name 1.4 give "12 (1.4)". The request is stored so onDestroy can cancel it.
            mWebService = WebService.newInstanceNoLoginId(mActivity).setServerUrl("https://feedback-server.example/").setAction("RVCRM_00_01")
                    .setParam("message", body)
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
                        public void success(JSONObject result) {
                            // Posted to the UI thread because the runnable dismisses a dialog and
                            // edits a view.
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The state-loss variant does not throw if the activity has
                                    // already saved its state when the reply arrives.
                                    dialogLoading.dismissAllowingStateLoss();
                                    Utility.showToastInThread(mActivity, getString(R.string.abc_feedback_message_success), 2000);
                                    // Clearing the field after success keeps the same text from
                                    // being sent again by another tap.
                                    txtBody.setText("");
                                }
                            });
                            // Logged outside the runnable, on whatever thread delivered the
                            // callback.
                            AnalyticsUtility.setEvent(mActivity, "feedback");
                        }

                        @Override
                        public void error(final String message) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    dialogLoading.dismissAllowingStateLoss();
                                    // An empty error message is handled like success: the same
                                    // toast is shown and the field is cleared. A real error shows
                                    // the server message for 1000 ms instead of 2000.
                                    if (message.equals("")) {
                                        Utility.showToastInThread(mActivity, getString(R.string.abc_feedback_message_success), 2000);
                                        txtBody.setText("");
                                    } else {
                                        Utility.showToastInThread(mActivity, message, 1000);
                                    }
                                }
                            });
                        }
                    }).post();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWebService is null until the first send. Only the most recent request is referenced
        // here.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }
}
