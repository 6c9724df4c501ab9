/*
 * Shows a fixed message screen about the premium version with a single button. onCreate applies
 * the language, status bar colour and analytics activity, hides the toolbar's navigation icon and
 * default title, and sets fonts on the custom title, the two text views and the button.
 */
package com.garralin.crm;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;

public class PremiumVersionMessageActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_premium_version_message);

        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFontBold(txtToolbarTitle, getString(R.string.app_name));

        TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
        TextView txtDetail = (TextView) findViewById(R.id.txtDetail);
        Button btnOk = (Button) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        FontFace.instance.setFont(txtTitle);
        // The detail text uses the bold face while the title uses the regular one.
        FontFace.instance.setFontBold(txtDetail);

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens a fixed, percent-encoded web address through Utility.callURL, passing the
                // activity. This screen is not finished, so returning from the page leaves the
                // user here.
                Utility.callURL(mActivity, "http://crm-vendor.example/%D8%AE%D8%B1%DB%8C%D8%AF-crm");
            }
        });
    }
}
