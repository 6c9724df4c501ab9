/*
 * Shows a full-screen notice that either the app or the server needs updating, picked by a string
 * extra in the launching intent. onCreate applies the language, status bar colour and analytics
 * activity, then sets up a toolbar with no navigation icon, no default title and a custom title.
 * When the extra equals MESSAGE_MODE_UPDATE_APP, the download button opens the store listing for
 * this package. For any other value, or when the intent carries no extras, the button is hidden
 * and the server message is shown instead.
 */
package com.garralin.crm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class NewVersionAvailableActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;

    /**
     * Extra key and its two mode values; callers put one mode under EXTRA_MESSAGE_MODE. Only
     * MESSAGE_MODE_UPDATE_APP is compared against, so MESSAGE_MODE_UPDATE_SERVER simply lands in
     * the default branch.
     */
    public static String EXTRA_MESSAGE_MODE = "messageMode",
            MESSAGE_MODE_UPDATE_APP = "updateApp",
            MESSAGE_MODE_UPDATE_SERVER = "updateServer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_new_version_available);

        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtToolbarTitle = (TextView)findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.app_name));

        Bundle bundle = getIntent().getExtras();
        // Missing extras or a missing key both give an empty string, so the equals check below
        // never meets null and falls to the server-update branch.
        String messageMode = bundle != null ? bundle.getString(EXTRA_MESSAGE_MODE, "") : "";

        ImageView imgIcon = (ImageView)findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
        Button btnDownload = (Button)findViewById(R.id.btnDownload);

        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_refresh)
                .colorRes(R.color.colorAccent));
        if (messageMode.equals(MESSAGE_MODE_UPDATE_APP)) {
            FontFace.instance.setFont(btnDownload);
            btnDownload.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    final String appPackageName = Utility.getPackageName();
                    try {
                        // Tries the market URI first; if no installed app handles it,
                        // ActivityNotFoundException is caught and the same package id is opened on
                        // the store's web page instead.
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                    } catch (ActivityNotFoundException anfe) {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                    }
                }
            });
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_new_version_available));
        } else {
            btnDownload.setVisibility(View.GONE);
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_server_must_be_update));
        }
    }
}
