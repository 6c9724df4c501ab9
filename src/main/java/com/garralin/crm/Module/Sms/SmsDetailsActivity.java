/*
 * Shows the details of one sent SMS, identified by an int id and subject passed in the launching
 * intent's extras. onCreate sets up the toolbar and views, shows a cancellable loading dialog,
 * then asks SmsSender.GetSmsContent for the message. On success it fills the body text and adds
 * one read-only chip per recipient phone, coloured by that phone's status fields. On error it
 * closes the dialog, shows the message in a snackbar and then finishes. Both callbacks post their
 * UI work through runOnUiThread, and the loading dialog's cancel handler uses the request handle
 * stored in mWebService.
 */
package com.garralin.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class SmsDetailsActivity extends AppCompatActivity {

    /**
     * Base context, used to build the icon drawables.
     */
    private Context mContext;
    /**
     * The activity itself, used for status-bar colouring, analytics, UI-thread posting and the
     * timeouts on the error path.
     */
    private Activity mActivity;
    /**
     * Request handle returned by GetSmsContent, kept so the loading dialog's cancel handler can
     * abort it.
     */
    private WebService mWebService;
    private FrameLayout back_button;
    private ImageView back_button_img;
    private TextView toolbar_title;
    private ChipsView chipsViewSmsTo;
    private ImageView imgSms , imgContentSms;
    private TextView txtSenderTitle , txtSenderTitle2,txtSmsContent;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the language change.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_details);
        mContext=getBaseContext();
        mActivity=this;
        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The stock navigation icon is cleared because the custom back_button frame handles going
        // back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because toolbar_title shows the subject instead.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        back_button=(FrameLayout)findViewById(R.id.back_button);
        back_button_img=(ImageView) findViewById(R.id.back_button_img);
        back_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,back_button_img);
        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom back button behaves the same as the system back key.
                onBackPressed();
            }
        });
        imgSms=(ImageView)findViewById(R.id.imgSender);
        imgSms.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms).actionBar().color(Color.BLACK));


        txtSenderTitle=(TextView)findViewById(R.id.txtSenderTitle);
        FontFace.instance.setFont(txtSenderTitle,getString(R.string.abc_email_receivers));

        chipsViewSmsTo=(ChipsView) findViewById(R.id.chipsViewSmsTo);
        // Recipients are shown for display only, with no picture and no close button on the chips.
        chipsViewSmsTo.setShowPicture(false);
        chipsViewSmsTo.setShowCloseButton(false);

        imgContentSms=(ImageView) findViewById(R.id.imgContentSms);

        txtSmsContent=(TextView)findViewById(R.id.txtSmsContent);

        txtSenderTitle2=(TextView)findViewById(R.id.txtSenderTitle2);
        FontFace.instance.setFont(txtSenderTitle2);
        FontFace.instance.setFont(txtSmsContent);


        // The launching intent must carry an int "id" and a non-null String "subject", since
        // subject is trimmed without a check.
        final Bundle extras = getIntent().getExtras();
        int mid = extras.getInt("id");
        String subject= extras.getString("subject");

        // A blank or whitespace-only subject, such as "  ", is replaced with the no-title string.
        if(subject.trim().equals("")){
            subject = getString(R.string.abc_not_title);
        }
        toolbar_title=(TextView)findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title,subject);

        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting),true);
        // Final copy, so the anonymous callbacks below can dismiss this same dialog.
        final DialogLoading finalDialogLoading = dialogLoading;
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                // Cancelling the dialog closes the screen and aborts the pending request.
                finish();
                mWebService.cancel();
            }
        });
        // The dialog is shown before the request starts, so it covers the whole wait.
        dialogLoading.show(getFragmentManager(),"");
        // The assignment gives the cancel handler above its request handle.
        mWebService= SmsSender.GetSmsContent(mActivity, mid, new SmsSender.getSmsDetilsCallback() {
            @Override
            public void success(SmsDetails smsDetails) {
                final SmsDetails item= smsDetails;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSmsContent.setText(item.SMSBody);
                        // One chip per phone, in the order of PhoneList; an empty list adds no
                        // chips and only the body is shown.
                        for (int i = 0; i<item.PhoneList.length; i++) {
                            // A phone gets the first colour only when end_Status and Status are
                            // both 0. Any other pair, for example Status 1 with end_Status 0, gets
                            // the second colour.
                            if((item.PhoneList[i].end_Status==0)&&(item.PhoneList[i].Status==0)){
                                ChipsViewItem chipsViewItem = new ChipsViewItem();
                                chipsViewItem.Text =item.PhoneList[i].Tel;
                                // The chip id is the customer code as text, so 42 becomes "42".
                                chipsViewItem.Id = item.PhoneList[i].customer_code+"";
                                chipsViewSmsTo.addChips(chipsViewItem, Color.parseColor("#c73333"), -1);
                            }else{
                                ChipsViewItem chipsViewItem = new ChipsViewItem();
                                chipsViewItem.Text =item.PhoneList[i].Tel;
                                chipsViewItem.Id = item.PhoneList[i].customer_code+"";
                                chipsViewSmsTo.addChips(chipsViewItem, Color.parseColor("#4CAF50"), -1);
                            }
                        }
                        // The dialog is dismissed only after every chip is added.
                        // dismissAllowingStateLoss still works if the activity state has already
                        // been saved.
                        finalDialogLoading.dismissAllowingStateLoss();
                    }
                });
            }

            @Override
            public void error(String message) {
                final String mmessage=message;
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The dialog is closed before the delayed snackbar is shown.
                        finalDialogLoading.dismissAllowingStateLoss();
                        // The snackbar is scheduled 500 ms after the dialog closes and shows for
                        // 3000 ms, after which the screen finishes.
                        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                            @Override
                            public void callback() {
                                // The snackbar is anchored to the screen's ScrollView and shows
                                // the server's error message unchanged.
                                Utility.showSnackBar((ScrollView)findViewById(R.id.ScrollView),mmessage,3000);
                                Utility.setTimeOut(mActivity, 3000, new Utility.setTimeOutCallback() {
                                    @Override
                                    public void callback() {
                                        finish();
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });

    }


}
