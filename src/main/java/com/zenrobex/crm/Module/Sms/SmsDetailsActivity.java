/*
 * Shows the details of one SMS picked by the "id" extra. It sets up a toolbar with its own back
 * button and the subject as the title, then shows a cancellable loading dialog while SmsSender
 * fetches the content. The returned SmsDetails fills the body text and adds one colored chip per
 * phone entry, and then the dialog is dismissed. On error the dialog closes, a toast shows the
 * message and the screen finishes. Cancelling the dialog finishes the screen and cancels the
 * request held in mWebService.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

public class SmsDetailsActivity extends AppCompatActivity {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout back_button;
    private TextView toolbar_title, txtSenderTitle;
    private ImageView back_button_img,imgSms, imgContentSms;
    private ChipsView chipsViewSmsTo;
    private WebService mWebService;
    private TextView txtSmsContent;
    private TextView txtSenderTitle2;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the language change.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_details);

        // This context is used to build the icon drawables below.
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default navigation icon is removed because back_button handles going back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        back_button = findViewById(R.id.back_button);


        back_button_img = findViewById(R.id.back_button_img);
        // A white arrow icon drawn at 56 by 56 pixels; the lambda configures the drawable and its
        // return value is unused.
        back_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));

        Utility.localizeImageView(mContext, back_button_img);


        back_button.setOnClickListener(v -> finish());

        imgSms = findViewById(R.id.imgSender);
        imgSms.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.BLACK));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        txtSenderTitle  = findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle,getString(R.string.abc_email_receivers));

        chipsViewSmsTo = findViewById(R.id.chipsViewSmsTo);
        // Chips only display the recipients, so they show no picture and cannot be removed.
        chipsViewSmsTo.setShowPicture(false);
        chipsViewSmsTo.setShowCloseButton(false);

        imgContentSms = findViewById(R.id.imgContentSms);

        txtSmsContent = findViewById(R.id.txtSmsContent);


        txtSenderTitle2  = findViewById(R.id.txtSenderTitle2);
        FontFace.instance.setFont(txtSenderTitle2);

        FontFace.instance.setFont(txtSmsContent);


        // The caller must put an "id" int and a non-null "subject" string in the intent extras,
        // because subject is trimmed without a null check.
        Bundle extras = getIntent().getExtras();

        int Id = extras.getInt("id");
        String subject = extras.getString("subject");
        // A subject that is empty or only whitespace, such as "  ", is replaced by the placeholder
        // title string.
        if (subject.trim().isEmpty())
            subject = getString(R.string.abc_not_title);

        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, subject);

        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), true);
        // Cancelling the dialog closes the screen and also stops the pending request, so no
        // callback fills a finished screen.
        dialogLoading.setOnCancel(() -> {
            finish();
            mWebService.cancel();
        });
        dialogLoading.show(getSupportFragmentManager(), "");

        // The callbacks may arrive off the main thread, so each one moves its view work onto the
        // UI thread with runOnUiThread.
        mWebService = SmsSender.GetSmsContent(mActivity, Id, new SmsSender.getSmsDetilsCallback() {
            @Override
            public void success(SmsDetails smsDetails) {
                mActivity.runOnUiThread(() -> {

                        txtSmsContent.setText(smsDetails.SMSBody);

                    // The chip is green when either end_Status or Status is nonzero, and red only
                    // when both are zero. For example, Status 0 and end_Status 2 gives green,
                    // while 0 and 0 gives red.
                    for (int i = 0; i < smsDetails.PhoneList.length; i++) {
                        if (smsDetails.PhoneList[i].end_Status != 0 || smsDetails.PhoneList[i].Status != 0) {

                            ChipsViewItem chipsViewItem = new ChipsViewItem();
                            chipsViewItem.Text = smsDetails.PhoneList[i].Tel;
                            // The chip id is the customer code as text, so 57 becomes "57".
                            chipsViewItem.Id = "" + smsDetails.PhoneList[i].customer_code;
                            chipsViewSmsTo.addChips(chipsViewItem, Color.parseColor("#4CAF50"), Color.WHITE);
                        } else {

                            ChipsViewItem chipsViewItem = new ChipsViewItem();
                            chipsViewItem.Text = smsDetails.PhoneList[i].Tel;
                            chipsViewItem.Id = "" + smsDetails.PhoneList[i].customer_code;
                            chipsViewSmsTo.addChips(chipsViewItem, Color.parseColor("#c73333"), Color.WHITE);

                        }
                    }

                    // The dialog is dismissed only after every chip is added. The state-loss
                    // variant avoids an exception if the activity state was already saved.
                    dialogLoading.dismissAllowingStateLoss();


                });
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(()->{
                    // The dialog is dismissed before finishing, so it does not outlive the screen.
                    dialogLoading.dismissAllowingStateLoss();
                    // A toast stays visible after finish() closes the screen.
                    Utility.showToast(getApplicationContext(), error, 3000);
                    finish();
                });
            }
        });

    }
}
