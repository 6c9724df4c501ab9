/*
 * Shows a fixed screen about the premium version with one button that opens a purchase web page
 * through Utility.callURL. onCreate applies the saved language before inflating the layout, tints
 * the status bar, registers the activity for analytics, sets up a toolbar that shows only the app
 * name, and applies fonts to the views.
 */
package com.zenrobex.crm;

import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

/**
 * Activity that shows the premium version message with a button leading to the purchase page.
 */
public class PremiumVersionMessageActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so any locale it sets applies to the strings resolved when
        // the layout is inflated.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_premium_version_message);

        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // Setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // With the navigation icon removed the toolbar has no back arrow; only the system back
        // action leaves this screen.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            // The built-in title is hidden so that only the custom toolbar_title view, filled
            // below with the app name, shows a title.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFontBold(txtToolbarTitle, getString(R.string.app_name));

        // Populate UI
        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtDetail = (TextView) findViewById(R.id.txtDetail);
        Button btnOk = (Button) findViewById(R.id.btnOk);

        FontFace.instance.setFont(btnOk);
        FontFace.instance.setFont(txtTitle);
        FontFace.instance.setFontBold(txtDetail);

        // Open the purchase page when user clicks the button
        btnOk.setOnClickListener(v -> {
            // The address is fixed; each tap passes it, with the activity as context, to
            // Utility.callURL.
            String url = "http://shop.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm";
            Utility.callURL(mActivity, url);
        });
    }

}
