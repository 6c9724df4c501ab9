/*
 * Shows a notice that either the app or the server needs updating, chosen by the messageMode
 * string extra. onCreate applies the language, status color and toolbar, reads the extra, then
 * fills the icon, the message text and the download button. Only MESSAGE_MODE_UPDATE_APP keeps the
 * button; any other value, including a missing extra, hides it and shows the server message.
 */
package com.zenrobex.crm;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class NewVersionAvailableActivity extends AppCompatActivity {

    /**
     * Extra key; callers put MESSAGE_MODE_UPDATE_APP or MESSAGE_MODE_UPDATE_SERVER under it.
     */
    public static String EXTRA_MESSAGE_MODE = "messageMode";
    public static String MESSAGE_MODE_UPDATE_APP = "updateApp";
    public static String MESSAGE_MODE_UPDATE_SERVER = "updateServer";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_new_version_available);
        Context mContext = getApplicationContext();

        Utility.changeStatusColor(this, R.color.colorPrimaryDark);

        //Log Create Activity to Analytics
        AnalyticsUtility.setActivity(this);

        //Create toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.app_name));

        Bundle extras = getIntent().getExtras();
        // The empty default sends a missing bundle or missing extra into the server-update branch.
        String messageMode = "";
        if (extras != null) {
            messageMode = extras.getString(EXTRA_MESSAGE_MODE, "");
        }

        ImageView img = findViewById(R.id.imgIcon);
        TextView txt = findViewById(R.id.txtTitle);
        Button btn = findViewById(R.id.btnDownload);

        img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_refresh).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(getColor(R.color.colorAccent)));
                return null;
            }
        }));

        // The comparison is against the app-update value only, so unknown modes are treated as
        // server updates.
        if (messageMode.equals(MESSAGE_MODE_UPDATE_APP)) {

            //Set font face
            FontFace.instance.setFont(btn);

            btn.setOnClickListener(view -> {
                String appPackageName = Utility.getPackageName();
                try {
                    // Opens the store listing through the market scheme; if no installed app
                    // handles it, startActivity throws ActivityNotFoundException and the same
                    // listing opens as a web URL.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            });

            FontFace.instance.setFont(txt, getString(R.string.abc_new_version_available));
        } else {
            // GONE removes the button from the layout, so the server message offers no action.
            btn.setVisibility(View.GONE);
            FontFace.instance.setFont(txt, getString(R.string.abc_server_must_be_update));
        }
    }
}
