/*
 * Shows an invitation prompt with the current user's company and name, read from
 * UserCurrent.getInstance(), over an animated image. Invite opens UserActivity and closes this
 * screen, while Later only closes it.
 */
package com.zenrobex.crm.Module.User;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class UserInviteMessageActivity extends AppCompatActivity {

    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_user_invite_message);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        UserCurrent userCurrent = UserCurrent.getInstance();
        AppCompatImageView imgInvite = findViewById(R.id.imgInvite);
        TextView txtCompanyName = findViewById(R.id.txtCompanyName);
        TextView txtCharName3 = findViewById(R.id.txtCharName3);
        Button btnInvite = findViewById(R.id.btnInvite);
        Button btnLater = findViewById(R.id.btnLater);

        // Sets the font on the fixed labels and both buttons.
        FontFace.instance.setFontRange(findViewById(R.id.txtCharName1), findViewById(R.id.txtCharName2),
                findViewById(R.id.txtCharName4), btnInvite, btnLater);
        FontFace.instance.setFontBold(findViewById(R.id.txtMessage));
        FontFace.instance.setFont(txtCompanyName, userCurrent.companyName);
        FontFace.instance.setFontBold(txtCharName3, userCurrent.name);

        btnLater.setOnClickListener(view -> {
            mActivity.finish();
        });
        btnInvite.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, UserActivity.class);
            mActivity.startActivity(intent);
            mActivity.finish();
        });

        // create can return null, which is checked. Any exception while loading or starting the
        // animation is swallowed, so the screen still opens, just without the animation.
        try {
            AnimatedVectorDrawableCompat d = AnimatedVectorDrawableCompat.create(mActivity, R.drawable.invite_user_anim);
            imgInvite.setImageDrawable(d);
            if (d != null)
                d.start();
        } catch (Exception ex) {
        }
    }
}
