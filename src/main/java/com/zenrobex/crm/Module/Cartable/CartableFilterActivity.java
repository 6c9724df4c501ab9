/*
 * Lets the user choose a cartable mode, and a user for the two per-user modes, and returns the
 * choice to the caller. The mode, forUser and forUserName extras are read straight from the
 * launching intent, so the caller has to supply all three. The mode picks the radio button whose
 * tag is that number. Choosing a per-user option opens UserSelectDialog and fills the user fields.
 * OK returns mode, forUser and forUserName with RESULT_OK, clearing the user for other modes. The
 * close button finishes without setting a result, which the caller sees as a cancel.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class CartableFilterActivity extends AppCompatActivity {

    Context mContext;
    AppCompatActivity mActivity;
    String mForUser, mForUserName;
    int mMode;

    public static int REQUEST_CODE_FILTER = 1570;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_filter);

        mActivity = this;
        mContext = getApplicationContext();
        // CartableActivity's filter button supplies these three extras from its current filter.
        mMode = getIntent().getExtras().getInt("mode");
        mForUser = getIntent().getExtras().getString("forUser");
        mForUserName = getIntent().getExtras().getString("forUserName");

        Utility.changeStatusColor(mActivity, R.color.colorGrayDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(title, getString(R.string.abc_filter_with));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);

        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> finish());

        TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);

        TextView txtReceive = findViewById(R.id.txtReceive);
        TextView txtSend = findViewById(R.id.txtSend);
        RadioGroup radioGroup = findViewById(R.id.radioGroup);
        RadioButton radSendUser = findViewById(R.id.radSendForUser);
        RadioButton radReceiveUser = findViewById(R.id.radReceiveForUser);

        FontFace.instance.setFontRange(txtReceive, txtSend, radReceiveUser, radSendUser,
                findViewById(R.id.radReceiveAll),
                findViewById(R.id.radReceiveRead),
                findViewById(R.id.radReceiveUnRead),
                findViewById(R.id.radReceiveStar),
                findViewById(R.id.radSendAll),
                findViewById(R.id.radSendStar));

        // Looks up the button whose tag is the mode number as text. For example, mode 3 finds the
        // button tagged "3".
        RadioButton radio = radioGroup.findViewWithTag(String.valueOf(mMode));
        radio.setChecked(true);
        // An empty forUser means no user was chosen, so the per-user labels keep their default
        // text.
        if (!mForUser.isEmpty()) {
            radSendUser.setText(getString(R.string.abc_for_user) + "(" + mForUserName + ")");
            radReceiveUser.setText(getString(R.string.abc_for_user) + "(" + mForUserName + ")");
        }

        // Fires only when the checked button changes, so tapping the per-user option that is
        // already checked does not reopen the dialog.
        radioGroup.setOnCheckedChangeListener((radioGroup1, i) -> {
            mMode = Integer.valueOf(((RadioButton) radioGroup1.findViewById(i)).getTag().toString());
            if (mMode == Cartable.MODE_RECEIVE_USER || mMode == Cartable.MODE_SEND_USER) {
                UserSelectDialog.newInstance(UserSelectDialog.selectMode.single)
                        .setListener(users -> {
                            // The dialog runs in single-select mode, and only the first user in
                            // the returned list is used.
                            mForUser = users.get(0).user_code;
                            mForUserName = users.get(0).name;
                            radSendUser.setText(getString(R.string.abc_for_user) + "(" + mForUserName + ")");
                            radReceiveUser.setText(getString(R.string.abc_for_user) + "(" + mForUserName + ")");
                        })
                        .show(getSupportFragmentManager(), "");
            }
        });

        btnOk.setOnClickListener(view -> {
            // Reads the mode again from the checked button so the result matches what is on screen
            // when OK is pressed.
            mMode = Integer.valueOf(((RadioButton) radioGroup.findViewById(radioGroup.getCheckedRadioButtonId())).getTag().toString());
            // Clears any user left over from an earlier per-user choice. Otherwise the caller's
            // fragment tag and request would still carry that user.
            if (mMode != Cartable.MODE_RECEIVE_USER && mMode != Cartable.MODE_SEND_USER) {
                mForUser = "";
                mForUserName = "";
            }
            Intent intent = new Intent();
            intent.putExtra("mode", mMode);
            intent.putExtra("forUser", mForUser);
            intent.putExtra("forUserName", mForUserName);
            mActivity.setResult(Activity.RESULT_OK, intent);
            mActivity.finish();
        });
    }
}
