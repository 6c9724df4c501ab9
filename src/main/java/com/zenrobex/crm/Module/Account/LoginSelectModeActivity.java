/*
 * Start screen that lets the user choose to log in by username, log in by mobile number, or sign
 * up, each opening its own activity. While building the screen, onCreate also fills the shared
 * UserCurrent time zone fields from the device when none are stored yet. When the launching intent
 * carries the showMessage extra, the last step of onCreate opens a message screen on top. That
 * screen is for an app update, a server update or an expired domain, chosen by the extra's value.
 */
package com.zenrobex.crm.Module.Account;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.NewVersionAvailableActivity;
import com.zenrobex.crm.PremiumVersionMessageActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class LoginSelectModeActivity extends AppCompatActivity {

    /**
     * Intent extra key whose string value chooses the message screen opened at the end of
     * onCreate. An empty or unrecognised value opens nothing.
     */
    public static final String EXTRAS_SHOW_MESSAGE = "showMessage";

    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_account_select_mode);

        mActivity = LoginSelectModeActivity.this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Bundle extras = getIntent().getExtras();
        // Defaults to empty, so a missing extras bundle or a missing key skips the message switch.
        String value = "";
        if (extras != null) {
            value = extras.getString(EXTRAS_SHOW_MESSAGE, "");
        }

        LinearLayout btnLoginWithUsername = findViewById(R.id.btnLoginWithUsername);
        LinearLayout btnLoginWithNumber = findViewById(R.id.btnLoginWithNumber);

        TextView txtAppName = findViewById(R.id.txtAppName);
        FontFace.instance.setFont(txtAppName);

        FontFace.instance.setFont(findViewById(R.id.txtAppDetail));
        FontFace.instance.setFont(findViewById(R.id.txtLogin));
        FontFace.instance.setFont(findViewById(R.id.txtNumber));

        // The app name view is hidden whenever the direction string resource equals "rtl".
        if(getString(R.string.direction).equals("rtl")){
            txtAppName.setVisibility(View.GONE);
        }

        ImageView imgNumber = findViewById(R.id.imgNumber);
        ImageView imgLogin = findViewById(R.id.imgLogin);


            // Both option icons use the same account-box icon, tinted black.
            imgNumber.setImageDrawable(new IconicsDrawable(mActivity , CommunityMaterial.Icon.cmd_account_box_outline).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf( Color.BLACK));
                return null;
            }));

            imgLogin.setImageDrawable(new IconicsDrawable(mActivity , CommunityMaterial.Icon.cmd_account_box_outline).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf( Color.BLACK));
                return null;
            }));

        btnLoginWithUsername.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, LoginWithUsernameActivity.class);
            startActivity(intent);
        });

        btnLoginWithNumber.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, LoginWithNumberActivity.class);
            startActivity(intent);
        });

        //sign up
        RelativeLayout btnSignUp = findViewById(R.id.btnSignUp);
        FontFace.instance.setFont(findViewById(R.id.txtSignUp));

        btnSignUp.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, SignUpActivity.class);
            startActivity(intent);
        });

        // Runs only when localTime is empty, so a time zone already stored in the singleton is
        // never overwritten by the device default. The value, its id and the daylight-saving flag
        // are set together from the device settings.
        if (UserCurrent.getInstance().localTime.isEmpty()) {
            // read system timezone
            DateTimeUtility.TimeZoneObj timeZoneObj = DateTimeUtility.getTimeZoneDefault();
            UserCurrent.getInstance().setLocalTime(timeZoneObj.Value);
            UserCurrent.getInstance().setLocalTimeId(timeZoneObj.Title);
            UserCurrent.getInstance().setSummerTime(DateTimeUtility.getInDaylightTime());
        }

        // The message screen is started after all listeners and the time zone setup. This activity
        // is not finished, so it remains underneath and is shown again when the message screen
        // closes.
        if(!value.isEmpty()){
            Intent intent;
            switch (value) {
                case "error_update_app":
                    intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                    // The update-app and update-server cases open the same activity and differ
                    // only in the mode extra passed to it.
                    intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_APP);
                    startActivity(intent);

                    break;
                case "error_update_server":
                    intent = new Intent(mActivity, NewVersionAvailableActivity.class);
                    intent.putExtra(NewVersionAvailableActivity.EXTRA_MESSAGE_MODE, NewVersionAvailableActivity.MESSAGE_MODE_UPDATE_SERVER);
                    startActivity(intent);

                    break;
                case "error_end_domain_time":
                    // An expired domain opens PremiumVersionMessageActivity with no extras.
                    startActivity(new Intent(mActivity, PremiumVersionMessageActivity.class));

                    break;
            }
        }
    }
}
