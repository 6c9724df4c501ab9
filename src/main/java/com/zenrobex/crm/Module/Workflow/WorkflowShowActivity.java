/*
 * Shows a server-side workflow page inside a full-screen WebView. onCreate sets the language and
 * status bar, builds a toolbar whose back arrow finishes the activity, and loads a URL built from
 * the current user's session fields. onDestroy releases the WebView and clears the field, so the
 * release happens only once.
 */
package com.zenrobex.crm.Module.Workflow;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class WorkflowShowActivity extends AppCompatActivity {

    public static final String EXTRA_VIEW_TITLE = "title";
    public static final String EXTRA_VIEW_HTML = "html";

    AppCompatActivity mActivity;
    Context mContext;

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the language step.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_view_html);

        mActivity = this;
        mContext = getApplicationContext();
        UserCurrent uc = UserCurrent.getInstance();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed because the btnClose frame below acts as
        // the back control.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView mTitle = findViewById(R.id.toolbar_title);
        FrameLayout btnClose = findViewById(R.id.btnClose);

        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        // Draws a white arrow 56 by 56 pixels; the lambda returns null because apply takes a
        // Kotlin function returning Unit.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(input -> {
            input.setColorList(ColorStateList.valueOf(Color.WHITE));
            input.setSizeXPx(56);
            input.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(v -> finish());

        FontFace.instance.setFont(mTitle, getString(R.string.abc_workflow));

        webView = findViewById(R.id.webView);

        // Renders this WebView in software rather than with hardware acceleration.
        webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        webView.setWebChromeClient(new WebChromeClient());

        // serverURL must end with a slash, since the page path is appended with no separator.
        String url = uc.serverURL + "pages/mobile_wf_show.aspx?" +
                "loginId=" + uc.loginId +
                "&appTime=" + uc.getAppTime() +
                "&domain=" + uc.domain +
                "&userCode=" + uc.usercode;

        webView.loadUrl(url);
    }

    @Override
    protected void onDestroy() {
        // The null check and reset let a second pass skip destroy; super.onDestroy runs last.
        if (webView != null) {
            webView.destroy();
            webView = null;
        }
        super.onDestroy();
    }
}
