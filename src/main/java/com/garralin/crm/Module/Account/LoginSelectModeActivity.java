/*
 * Entry screen offering login with a username, login with a number, or sign-up, each opening its
 * own activity on top of this one. At startup it fills in a default time zone on the shared
 * UserCurrent if none is stored. It opens the intro once per install, tracked by a preference
 * flag. When the launching intent carries a known message code, it also opens the matching notice
 * screen.
 */
package com.garralin.crm.Module.Account;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Intro.IntroActivity;
import com.garralin.crm.NewVersionAvailableActivity;
import com.garralin.crm.PremiumVersionMessageActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class LoginSelectModeActivity extends AppCompatActivity {

    Activity mActivity;
    /**
     * Intent extra key whose value selects which notice screen to open.
     */
    public static final String EXTRAS_SHOW_MESSAGE = "showMessage";
    /**
     * Preference key; an empty stored value means the intro has not been shown yet.
     */
    private static final String INTRO_SHOWED = "introShowed";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_select_mode);
        mActivity = LoginSelectModeActivity.this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // Defaults to "", so an intent without extras opens no notice screen.
        String showMessage = "";
        Bundle extras =getIntent().getExtras();
        if (extras != null){
            showMessage = extras.getString(EXTRAS_SHOW_MESSAGE, "");
        }

        LinearLayout btnLoginWithUsername = (LinearLayout)findViewById(R.id.btnLoginWithUsername);
        LinearLayout btnLoginWithNumber = (LinearLayout)findViewById(R.id.btnLoginWithNumber);
        TextView txtAppName = (TextView) findViewById(R.id.txtAppName);
        FontFace.instance.setFont(txtAppName);
        FontFace.instance.setFont(findViewById(R.id.txtAppDetail));
        FontFace.instance.setFont(findViewById(R.id.txtLogin));
        FontFace.instance.setFont(findViewById(R.id.txtNumber));

        // The app name is hidden whenever the direction string resource is "rtl".
        if (getString(R.string.direction).equals("rtl")){
            txtAppName.setVisibility(View.GONE);
        }
        ImageView imgNumber = (ImageView)findViewById(R.id.imgNumber);
        ImageView imgLogin = (ImageView)findViewById(R.id.imgLogin);
        imgNumber.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_account_box_outline).color(Color.BLACK));
        imgLogin.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_account_box_outline).color(Color.BLACK));

        btnLoginWithUsername.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This activity is not finished, so pressing back from the login screen returns
                // here.
                Intent intent = new Intent(mActivity, LoginWithUsernameActivity.class);
                startActivity(intent);
            }
        });

        btnLoginWithNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, LoginWithNumberActivity.class);
                startActivity(intent);
            }
        });

        RelativeLayout btnSignUp = (RelativeLayout)findViewById(R.id.btnSignUp);
        FontFace.instance.setFont(findViewById(R.id.txtSignUp));
        btnSignUp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, SignUpActivity.class);
                startActivity(intent);
            }
        });

        // An empty localTime means no zone is stored yet; it is filled from the device default
        // zone's value and title and its current daylight-saving flag.
        if (UserCurrent.getInstance().localTime.equals("")){
            DateTimeUtility.TimeZoneObj timeZoneObj = DateTimeUtility.getTimeZoneDefault();
            UserCurrent.getInstance().setLocalTime(timeZoneObj.Value);
            UserCurrent.getInstance().setLocalTimeId(timeZoneObj.Title);
            UserCurrent.getInstance().setSummerTime(DateTimeUtility.getInDaylightTime());
        }

        // The flag is written right after the intro starts, so the intro will not show again on
        // later launches even if the user leaves it early.
        if (MyPreferences.get(INTRO_SHOWED).equals("")){
            startActivity(new Intent(this, IntroActivity.class));
            MyPreferences.set(INTRO_SHOWED, "1");
        }

        // Maps "error_end_domain_time" to the premium message, and "error_update_app" and
        // "error_update_server" to the update screen in the matching mode; any other code is
        // ignored.
        if (!showMessage.equals("")){
            if (showMessage.equals("error_end_domain_time")) {
                startActivity(new Intent(mActivity, PremiumVersionMessageActivity.class));
            } else if (showMessage.equals("error_update_app")){
                Intent intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_APP);
                startActivity(intent);
            } else if (showMessage.equals("error_update_server")){
                Intent intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_SERVER);
                startActivity(intent);
            }
        }
    }

}
