/*
 * Lets the user choose a cartable mode and, for modes 5 and 8, a single user, then returns the
 * choice to the caller. The incoming mode, forUser and forUserName extras preselect the radio
 * button whose tag is the mode number and label both user options with the chosen name. Checking a
 * user mode opens UserSelectDialog, whose selection updates the stored user. OK reads the checked
 * radio again, clears the user for other modes and finishes with RESULT_OK, while the close button
 * finishes without setting a result.
 */
package com.garralin.crm.Module.Cartable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

public class CartableFilterActivity extends AppCompatActivity
{
    AppCompatActivity mActivity;
    Context mContext;

    /**
     * Working copy of the filter, seeded from the intent and changed by the radio and dialog
     * listeners before OK sends it back.
     */
    int mMode;
    String mForUser;
    String mForUserName;

    /**
     * Request code CartableActivity uses to launch this screen and to match its result.
     */
    public static int REQUEST_CODE_FILTER = 1570;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_filter);

        mActivity = this;
        mContext = getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        // Expects all three extras. getInt returns 0 when mode is absent, and forUser must be
        // non-null for the equals check below.
        mMode = bundle.getInt("mode");
        mForUser = bundle.getString("forUser");
        mForUserName = bundle.getString("forUserName");

        Utility.changeStatusColor(mActivity, R.color.colorGrayDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString( R.string.abc_filter_with));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .actionBar()
                .color(Color.WHITE) );
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        final TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);

        TextView txtReceive = findViewById(R.id.txtReceive);
        TextView txtSend = findViewById(R.id.txtSend);
        final RadioGroup radioGroup = findViewById(R.id.radioGroup);
        final RadioButton radReceiveForUser = findViewById(R.id.radReceiveForUser);
        final RadioButton radSendForUser = findViewById(R.id.radSendForUser);

        FontFace.instance.setFontRange(txtReceive, txtSend, radReceiveForUser, radSendForUser,
                findViewById(R.id.radReceiveAll),
                findViewById(R.id.radReceiveRead),
                findViewById(R.id.radReceiveUnRead),
                findViewById(R.id.radReceiveStar),
                findViewById(R.id.radSendAll),
                findViewById(R.id.radSendStar) );

        // Radio tags hold mode numbers as text, so mode 3 looks up tag 3. A mode with no matching
        // tag leaves radio null here.
        RadioButton radio = radioGroup.findViewWithTag(mMode +"");
        radio.setChecked(true);

        // A non-empty user code means a user filter is active, so its name is shown on both user
        // options.
        if (!mForUser.equals("")) {
            radSendForUser.setText(getString(R.string.abc_for_user) +"("+ mForUserName +")");
            radReceiveForUser.setText(getString(R.string.abc_for_user) +"("+ mForUserName +")");
        }

        radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                RadioButton radio = radioGroup.findViewById(i);
                mMode = Integer.valueOf(radio.getTag().toString());

                // 5 and 8 are Cartable.MODE_RECEIVE_USER and MODE_SEND_USER. The dialog opens on
                // every check of either, and one stored user serves both directions.
                if (mMode == 5 || mMode == 8) {

                    final UserSelectDialog dialog = UserSelectDialog
                            .newInstance(UserSelectDialog.selectMode.single)
                            .setListener(new UserSelectDialog.Listener() {
                                @Override
                                public void select(List<User> users) {
                                    // The dialog runs in single-select mode, so only the first
                                    // user is taken; nothing changes until select is called.
                                    mForUser = users.get(0).user_code;
                                    mForUserName = users.get(0).name;
                                    radSendForUser.setText(getString(R.string.abc_for_user) +"("+ mForUserName +")");
                                    radReceiveForUser.setText(getString(R.string.abc_for_user) +"("+ mForUserName +")");
                                }
                            });
                    dialog.show(getFragmentManager(), "");
                }
            }
        });

        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the checked radio again instead of relying on mMode, so the returned mode
                // matches what is shown.
                RadioButton radio = radioGroup.findViewById(radioGroup.getCheckedRadioButtonId());
                mMode = Integer.valueOf(radio.getTag().toString());

                // Drops any earlier user for non-user modes. For example, choosing mode 1 after a
                // user was picked returns an empty forUser, which also keeps CartableActivity's
                // fragment tag free of that user.
                if (mMode != 5 && mMode != 8) {
                    mForUser = "";
                    mForUserName = "";
                }

                Intent intent = new Intent();
                intent.putExtra("mode", mMode);
                intent.putExtra("forUser", mForUser );
                intent.putExtra("forUserName", mForUserName );
                mActivity.setResult(RESULT_OK, intent);
                mActivity.finish();
            }
        });
    }
}
