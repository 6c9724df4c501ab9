/*
 * Shows one email: its subject in the toolbar, its recipients as coloured chips and its HTML body
 * in a WebView. onCreate sets up the views, shows a loading dialog and posts one web service
 * request keyed by the email id from the intent. On success the response's "Message" becomes the
 * body and its "Data" array becomes the recipient list. On failure or cancel the activity closes.
 * The request is kept in a field so that cancelling the dialog and onDestroy can both abort it.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.google.gson.Gson;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailsActivity extends AppCompatActivity {
    /**
     * Intent extra keys under which the caller passes the email id and subject.
     */
    public static final String EXTRA_EMAIL_ID = "id";
    public static final String EXTRA_EMAIL_subject = "subject";
    /**
     * Send status and end status codes as they appear in each recipient's record; getColor maps
     * each pair to a chip colour.
     */
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;
    private Context mContext;
    private Activity mActivity;
    private WebService mWebService;
    private TextView toolbar_title, txtEmailTitle;
    private FrameLayout btnBack;
    private ImageView btnBackImage, imgEmail;
    private LinearLayout mLinearLayout;
    private ChipsView chipsViewEmail;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_details);

        // The base context feeds the icon drawables, the WebView and the toasts, while mActivity
        // serves the dialog, the web service and the UI-thread calls.
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With the navigation icon cleared and the built-in title hidden, the custom back button
        // and toolbar_title are the only header controls.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnBack = (FrameLayout) findViewById(R.id.back_button);
        btnBackImage = (ImageView) findViewById(R.id.back_button_img);
        btnBackImage.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                        .actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnBackImage);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        chipsViewEmail = (ChipsView) findViewById(R.id.chipsViewEmailTo);
        imgEmail = (ImageView) findViewById(R.id.imgSender);
        imgEmail.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_perm_identity).actionBar()
                .color(Color.parseColor("#999999")));
        txtEmailTitle = (TextView) findViewById(R.id.txtSenderTitle);
        txtEmailTitle.setText(getString(R.string.abc_email_receivers));
        FontFace.instance.setFont(txtEmailTitle);

        mLinearLayout = (LinearLayout) findViewById(R.id.llWebView);

        Bundle bundle = getIntent().getExtras();
        int emailId = bundle.getInt(EXTRA_EMAIL_ID);
        String e_subject = bundle.getString(EXTRA_EMAIL_subject);
        // A blank or whitespace-only subject, for example "  ", shows the localized no-title
        // placeholder instead.
        String Etitle = e_subject.trim().equals("") ? getString(R.string.abc_not_title) : e_subject;

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, Etitle);

        // The dialog stays up until the success or error callback dismisses it. Cancelling it
        // closes the activity and aborts the request.
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getFragmentManager(), "");
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                finish();
                mWebService.cancel();
            }
        });


        // The request is stored in mWebService before it is posted, so the cancel listener and
        // onDestroy can reach it.
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_08_11")
                .setParam("id", emailId)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        dialogLoading.dismiss();

                        // All view changes happen inside this Runnable. The dialog dismissal
                        // before it and the analytics event after it run outside it.
                        mActivity.runOnUiThread(new Runnable() {

                            @Override
                            public void run() {

                                try {


                                    String html = json.getString("Message");
                                    // Gson maps each element of "Data" onto
                                    // EmailListActivity.emaildetils. Its fields customer_Id, to_,
                                    // customer_name, id, status and end_status drive the chips.
                                    EmailListActivity.emaildetils[] emaildetilses = new Gson().fromJson(json.getJSONArray("Data").toString(), EmailListActivity.emaildetils[].class);
                                    List<EmailListActivity.emaildetils> emaildetils = new ArrayList();
                                    emaildetils.clear();
                                    emaildetils.addAll(Arrays.asList(emaildetilses));

                                    // A new WebView is made for each response and appended to
                                    // llWebView, filling it with MATCH_PARENT in both directions.
                                    WebView wv = new WebView(mContext);
                                    wv.setTag("wvTemplate_Selected");
                                    wv.setId(R.id.webView);
                                    ViewGroup.LayoutParams linearParams = new ViewGroup.LayoutParams(
                                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                                    wv.setLayoutParams(linearParams);


                                    mLinearLayout.addView(wv);

                                    // The chips are display-only: no close button and no picture.
                                    chipsViewEmail.setShowCloseButton(false);
                                    chipsViewEmail.setShowPicture(false);
                                    for (int i = 0; i < emaildetils.size(); i++) {
                                        ChipsViewItem item = new ChipsViewItem();
                                        // A customer id of 0 shows the recipient's to_ value; any
                                        // other id shows the customer name.
                                        if (emaildetils.get(i).customer_Id == 0) {
                                            item.Text = emaildetils.get(i).to_;
                                        } else {
                                            item.Text = emaildetils.get(i).customer_name;
                                        }

                                        item.Id = "" + emaildetils.get(i).id;

                                        // The colour comes from the recipient's status and end
                                        // status. For example, status 4 with end status 2 gives
                                        // green.
                                        chipsViewEmail.addChips(item, getColor(emaildetils.get(i).end_status, emaildetils.get(i).status), -1);
                                    }
                                    // Wraps the body in a full page. The bundled default font is
                                    // registered under the family name tahoma and forced on every
                                    // element, and the text direction comes from the localized
                                    // direction string. The asset folder is passed as the base
                                    // URL.
                                    wv.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                                            "<style>" +
                                            "@font-face {font-family:'tahoma';src:local('☺'),url('file:///android_asset/font/" + FontFace.getFontStr(FontFace.DEFAULT_FONT) + ".ttf') format('truetype');} * { font-family:tahoma !important}" +
                                            "</style></head>" +
                                            "<body><div style=\"font-family:tahoma;direction:" + getString(R.string.direction) + ";text-align:justify;text-align-last: right;font-size: 12px;line-height: 2;margin: 5px 10px;\">" + html + "</div>" +
                                            "</body></html>", "text/html", "UTF-8", "");
                                    AnalyticsUtility.setEvent(mActivity, "email", "View Email");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    error(e.getMessage());
                                }
                            }
                        });
                        // Logged on every successful response, whether or not parsing in the
                        // Runnable succeeds; the "View Email" event is logged only after rendering
                        // completes.
                        AnalyticsUtility.setEvent(mActivity, "customer", "view email");
                    }

                    @Override
                    public void error(final String message) {
                        dialogLoading.dismiss();
                        // The message is shown 500 ms after the loading dialog is dismissed.
                        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                            @Override
                            public void callback() {
                                Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                            }
                        });
                        // finish runs at once, before the delayed toast fires.
                        finish();
                    }
                })
                .post();

    }

    /**
     * Maps a recipient's status pair to a chip colour: draft is olive-yellow, ready and sent share
     * blue, unfinished is red, and an unknown status returns -1. For status 4 the end status picks
     * red for not sent, yellow for pending or green for received. Any other end status returns
     * nothing in that branch and falls through to the unfinished red.
     */
    private int getColor(int endStatus, int status) {
        switch (status) {
            case STATUS_DRAFT: //Draft
                return Color.parseColor("#c0c04f");
            case STATUS_READY:
                return Color.parseColor("#4f9cc0");
            case STATUS_SENT: //Send
                return Color.parseColor("#4f9cc0");
            case STATUS_END_SEND:
                if (endStatus == END_STATUS_NOTSEND) {
                    return Color.parseColor("#c73333");
                } else if (endStatus == END_STATUS_PENDING) {
                    return Color.parseColor("#ffeb3b");
                } else if (endStatus == END_STATUS_RECEIVED) {
                    return Color.parseColor("#4CAF50");
                }
            case STATUS_UNFINISHED:
                return Color.parseColor("#c73333");
            default:
                return -1;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Aborts the request if it is still pending when the activity is destroyed.
        if (mWebService != null) mWebService.cancel();
    }
}
