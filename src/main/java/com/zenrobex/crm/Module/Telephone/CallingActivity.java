/*
 * Shows a call prompt for one phone number, with the contact's name, number and picture, and plays
 * a calling sound while it is open. Buttons dial the number, open an SMS to it, or dismiss the
 * prompt. Tapping the name opens the customer's record or, when the id is "0", a new-customer form
 * prefilled with the number. Each of these actions closes the prompt, and onDestroy releases the
 * sound player.
 */
package com.zenrobex.crm.Module.Telephone;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInsertActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class CallingActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate. Each is read as a String and defaults to an empty string
     * when absent.
     */
    public final static String EXTRAS_CUSTOMER_ID  = "custId";
    public final static String EXTRAS_CUSTOMER_NAME = "custName";
    public final static String EXTRAS_CUSTOMER_PICTURE = "custPic";
    public final static String EXTRAS_CUSTOMER_TEL = "custTel";

    /**
     * Created only when the intent has extras, so onDestroy checks it for null before releasing.
     */
    private MediaPlayer mp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A touch outside the window closes the prompt, just as the hang-up button does.
        setFinishOnTouchOutside(true);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_calling);


        Bundle extras = getIntent().getExtras();
        // Without extras no views are bound, no listeners are set and no sound plays.
        if (extras != null) {
            final String custId = extras.getString(EXTRAS_CUSTOMER_ID, "");
            String custName = extras.getString(EXTRAS_CUSTOMER_NAME, "");
            String custPic = extras.getString(EXTRAS_CUSTOMER_PICTURE, "");
            final String custTel = extras.getString(EXTRAS_CUSTOMER_TEL, "");

            final TextView txtTitle = (TextView) findViewById(R.id.txtTitle);
            TextView txtSMS = (TextView) findViewById(R.id.txtSMS);
            TextView txtCall = (TextView) findViewById(R.id.txtCall);
            TextView txtNumber = (TextView) findViewById(R.id.txtNumber);
            final ImageView imgProfile = (ImageView) findViewById(R.id.imgProfile);
            ImageView imgCall = (ImageView) findViewById(R.id.imgCall);
            ImageView imgNoCall = (ImageView) findViewById(R.id.imgNoCall);

            FontFace.instance.setFontRange(txtSMS,txtCall);
            FontFace.instance.setFont(txtTitle, custName);
            FontFace.instance.setFont(txtNumber, custTel);

            // Reuses the user picture loader, so a "../" path resolves against the server URL and
            // an empty string shows the default image.
            User.setUserPicture(this, imgProfile, custPic);

            // The green call button gets padding 15 and the red hang-up button gets padding 12.
            imgCall.setImageDrawable(callButton(CommunityMaterial.Icon3.cmd_phone, 15, "#3edf55"));
            imgNoCall.setImageDrawable(callButton(CommunityMaterial.Icon3.cmd_phone_hangup, 12, "#ff3d33"));

            // Starts playing as soon as the prompt opens; the player is released in onDestroy.
            mp   = MediaPlayer.create(getApplicationContext(), R.raw.calling );
            mp.start();

            imgNoCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });

            imgCall.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // finish only marks the activity to close, so the dial screen still starts.
                    // ACTION_DIAL opens the dialer with the number filled in and does not place
                    // the call.
                    finish();
                    startActivity(new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", custTel, null)));

                }
            });

            txtSMS.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                    // The sms URI opens a messaging app addressed to the number.
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.fromParts("sms", custTel, null)));
                }
            });

            final Activity activity = this;
            txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // An id of "0" opens the insert screen with the number and showToast set. Any
                    // other id goes through Integer.parseInt, so an empty or non-numeric id throws
                    // NumberFormatException there.
                    if(custId.equals("0")){
                        Intent intent = new Intent(activity, CustomerInsertActivity.class);
                        intent.putExtra("telephone", custTel);
                        intent.putExtra("showToast",true);
                        activity.startActivity(intent);
                    }else {
                        Intent intent = new Intent(activity, CustomerInfoActivity.class);
                        intent.putExtra("id", Integer.parseInt(custId));
                        activity.startActivity(intent);
                    }
                    finish();
                }
            });

        }
    }

    @Override
    protected void onDestroy() {
        // Nulling the field after release keeps a later check from releasing the same player
        // twice.
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * A white phone icon on a round 56px button of the given colour.
     */
    private IconicsDrawable callButton(IIcon icon, int padding, String color) {
        return new IconicsDrawable(this, icon).apply(iconicsDrawable -> {
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            iconicsDrawable.setPaddingPx(padding);
            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.parseColor(color)));
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            // A 28 px radius is half of the 56 px size, so the rounded corners meet and the
            // background becomes a full circle.
            iconicsDrawable.setRoundedCornerRxPx(28);
            iconicsDrawable.setRoundedCornerRyPx(28);
            return null;
        });
    }
}
