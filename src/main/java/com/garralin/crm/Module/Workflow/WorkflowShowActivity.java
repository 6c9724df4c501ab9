/*
 * Opens a WebView onto the server's mobile workflow page for the signed-in user, with a toolbar
 * title and a back button that closes the activity. The page URL is built from the UserCurrent
 * singleton's server address, login id, app time, domain and user code, and it is loaded once in
 * onCreate. JavaScript and DOM storage are enabled for the page. onDestroy releases the WebView
 * before the activity is torn down.
 */
package com.garralin.crm.Module.Workflow;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class WorkflowShowActivity extends AppCompatActivity{
    public static final String EXTRA_VIEW_HTML = "html";
    public static final String EXTRA_VIEW_TITLE = "title";

    AppCompatActivity mActivity;
    Context mContext;

    WebView webView;

    /**
     * Silences the lint warning raised by setJavaScriptEnabled(true) further down.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_view_html);

        mActivity = WorkflowShowActivity.this;
        mContext = getApplicationContext();

        // The user is read only once here, so the URL uses the values current at creation. Later
        // changes are not picked up until the activity is created again.
        UserCurrent currentUser = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);

        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_workflow));

        webView = findViewById(R.id.webView);
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // A plain WebChromeClient is set so the page's JavaScript alerts and similar dialogs are
        // shown. A WebView with no WebChromeClient does not display them.
        webView.setWebChromeClient(new WebChromeClient());

        // serverURL must end in "/", because "pages/mobile_wf_show.aspx" is appended straight
        // after it. The query values are inserted exactly as stored on the current user.
        String urlStr = currentUser.serverURL +
                "pages/mobile_wf_show.aspx?loginId=" + currentUser.loginId + "&appTime=" + currentUser.getAppTime() +
                "&domain=" + currentUser.domain + "&userCode=" + currentUser.usercode;

        webView.loadUrl(urlStr);
    }

    @Override
    protected void onDestroy() {
        // The WebView is destroyed before super.onDestroy, and the field is nulled so nothing
        // later in this activity reaches the destroyed instance. The null check covers the case
        // where onCreate never reached the findViewById call.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }

        super.onDestroy();
    }
}
