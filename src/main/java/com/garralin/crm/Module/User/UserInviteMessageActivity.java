/*
 * Shows a prompt to invite a user, filled with the current user's company and name from
 * UserCurrent and an animated illustration. Invite opens UserActivity and closes this screen;
 * Later only closes it.
 */
package com.garralin.crm.Module.User;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.graphics.drawable.AnimatedVectorDrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.AppCompatImageView;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;

public class UserInviteMessageActivity extends AppCompatActivity {

    Activity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(com.garralin.crm.R.layout.activity_user_invite_message);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        mActivity = this;

        Utility.changeStatusColor(mActivity, com.garralin.crm.R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);


        // The company and user name come from the shared current-user instance.
        UserCurrent userCurrent=UserCurrent.getInstance();
        AppCompatImageView imgInvite=(AppCompatImageView) findViewById(R.id.imgInvite);
        TextView txtCompanyName=(TextView) findViewById(R.id.txtCompanyName);
        TextView txtCharName3=(TextView) findViewById(R.id.txtCharName3);

        Button btnInvite=(Button) findViewById(R.id.btnInvite);
        Button btnLater=(Button) findViewById(R.id.btnLater);

        FontFace.instance.setFontRange(findViewById(R.id.txtCharName1)
                ,findViewById(R.id.txtCharName2)
                ,findViewById(R.id.txtCharName4)
                ,btnInvite
                ,btnLater);
        FontFace.instance.setFontBold(findViewById(R.id.txtMessage));

        FontFace.instance.setFont(txtCompanyName,userCurrent.companyName);
        FontFace.instance.setFontBold(txtCharName3,userCurrent.name);



        btnLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.finish();
            }
        });

        btnInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, UserActivity.class);
                mActivity.startActivity(intent);
                // Finishing here keeps this prompt out of the back stack once the user moves on to
                // inviting.
                mActivity.finish();
            }
        });

        // Any exception while creating or starting the animation is ignored, so the screen still
        // opens without it.
        try {
            AnimatedVectorDrawableCompat animation= AnimatedVectorDrawableCompat.create(mActivity, R.drawable. invite_user_anim);
            imgInvite.setImageDrawable(animation);
            animation.start();

        }catch (Exception ex){

        }
    }

}
