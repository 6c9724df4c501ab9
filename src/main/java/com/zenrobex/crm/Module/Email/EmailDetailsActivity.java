/*
 * Shows one email's recipients and body. onCreate sets up the toolbar and back button, reads the
 * email id and subject from the intent, shows a loading dialog and posts the "RVCRM_08_11" request
 * for that id. On success, the response's "Message" is rendered as HTML in a new WebView placed in
 * llWebView. Each "Data" entry becomes a chip coloured by getColor from its status and end status.
 * On error or dialog cancel the screen finishes, and onDestroy cancels any request still held.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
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

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EmailDetailsActivity extends AppCompatActivity
{
    /**
     * The id is read with getInt, so callers must put an int; a missing id reads as 0. The subject
     * is trimmed, so it must be present and non-null.
     */
    public static final String EXTRA_EMAIL_ID = "id";
    public static final String EXTRA_EMAIL_subject = "subject";
    private Context mContext;
    private WebService mWebService;
    private Activity mActivity;
    private ChipsView chipsViewEmail;
    private FrameLayout btnBack;
    private ImageView btnBackImage;
    /**
     * Compared in getColor against each recipient's status field.
     */
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;
    /**
     * Consulted only when the status is STATUS_END_SEND.
     */
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;
    private LinearLayout mLinearLayout;
    private ImageView imgEmail;
    private TextView txtEmailTitle;
    private TextView toolbar_title;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_details);
        mContext = getBaseContext();
        mActivity = EmailDetailsActivity.this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is cleared; btnBack provides the back action instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        btnBack = findViewById(R.id.back_button);
        btnBackImage = findViewById(R.id.back_button_img);
        // Pixels, since the drawables are sized with setSizeXPx and setSizeYPx.
        final int iconSize = 56;
        IconicsDrawable backNavigationIcon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(
                drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setSizeXPx(iconSize);
                    drawable.setSizeYPx(iconSize);
                    return null;
                }
        );
        btnBackImage.setImageDrawable(backNavigationIcon);
        Utility.localizeImageView(mContext, btnBackImage);

        btnBack.setOnClickListener(v -> finish());
        chipsViewEmail = findViewById(R.id.chipsViewEmailTo);
        imgEmail = findViewById(R.id.imgSender);
        IconicsDrawable report_EmailTo = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_perm_identity).apply(
                drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    drawable.setSizeXPx(iconSize);
                    drawable.setSizeYPx(iconSize);
                    return null;
                }
        );
        imgEmail.setImageDrawable(report_EmailTo);
        txtEmailTitle=findViewById(R.id.txtSenderTitle);
        txtEmailTitle.setText(getString(R.string.abc_email_receivers));
        FontFace.instance.setFont(txtEmailTitle);
        mLinearLayout = findViewById(R.id.llWebView);
        // The intent must carry extras; a null Bundle would fail on the next line.
        Bundle extras = getIntent().getExtras();
        int email_id = extras.getInt(EXTRA_EMAIL_ID);
        String emailTitle = extras.getString(EXTRA_EMAIL_subject);
        // A blank or whitespace-only subject shows abc_not_title. For example, "  " becomes the
        // placeholder, while " Hi " is shown untrimmed.
        String newEmailtitle = emailTitle.trim().isEmpty() ? mActivity.getString(R.string.abc_not_title) : emailTitle;
        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title,newEmailtitle);
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting), false);
        dialogLoading.show(getSupportFragmentManager(), "");
        // The lambda reads mWebService when it runs, so it sees the service assigned below rather
        // than the null it holds now.
        dialogLoading.setOnCancel(() ->{
            finish();
            mWebService.cancel();
        });
        // The id extra is sent as the "id" parameter, and post() starts the request with the
        // callback below.
        mWebService = WebService.newInstance(mActivity).setAction("RVCRM_08_11")
                .setParam("id", email_id)
                .setCallback(new WebService.Callback()
                {
                    @Override
                    public void success(JSONObject json)
                    {
                        // The dialog is dismissed before the response is parsed. A JSON error goes
                        // to error(), which closes the screen.
                        dialogLoading.dismiss();
                        // All view building happens on the main thread, whichever thread delivers
                        // the callback.
                        mActivity.runOnUiThread(() ->
                        {
                            String message;
                            try
                            {
                                message = json.getString("Message");
                                // Gson maps each element of "Data" to one recipient row. A missing
                                // "Message" or "Data" throws JSONException and ends in error().
                                EmailListActivity.emaildetils[] array = new Gson().fromJson(json.getJSONArray("Data").toString(), EmailListActivity.emaildetils[].class);
                                List<EmailListActivity.emaildetils> ListemailDetails = new ArrayList<>();
                                ListemailDetails.clear();
                                ListemailDetails.addAll(Arrays.asList(array));

                                // A fresh WebView is added to mLinearLayout on every success, so
                                // repeated successes would stack views.
                                WebView wvTemplate_Selected = new WebView(mContext);
                                wvTemplate_Selected.setTag("wvTemplate_Selected");
                                wvTemplate_Selected.setId(R.id.webView);
                                wvTemplate_Selected.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                                mLinearLayout.addView(wvTemplate_Selected);

                                // -1 is the fallback from getColor for an unknown status; as an
                                // ARGB int it is opaque white.
                                int color = -1;
                                chipsViewEmail.setShowCloseButton(false);
                                chipsViewEmail.setShowPicture(false);
                                for (int i = 0; i < ListemailDetails.size(); i++) {
                                    ChipsViewItem item = new ChipsViewItem();
                                    // A customer_Id of 0 means no linked customer, so the raw
                                    // address to_ is shown; otherwise the customer's name is
                                    // shown.
                                    if (ListemailDetails.get(i).customer_Id==0){
                                        item.Text = ListemailDetails.get(i).to_;
                                    }else {
                                        item.Text = ListemailDetails.get(i).customer_name;
                                    }

                                    // The chip's id is the recipient row id as text, for example
                                    // 57 becomes "57".
                                    item.Id = ListemailDetails.get(i).id + "";
                                    color=getColor(ListemailDetails.get(i).end_status,ListemailDetails.get(i).status);
                                    chipsViewEmail.addChips(item,color,Color.WHITE);
                                }
                                // The base URL lets the @font-face url resolve the asset font
                                // named by FontFace.getFontStr(DEFAULT_FONT), and the * rule
                                // forces that font on every element. The text direction comes from
                                // the direction string resource. message is inserted into the div
                                // unescaped, as HTML.
                                wvTemplate_Selected.loadDataWithBaseURL("file:///android_asset/", "<!DOCTYPE html>"
                                        + "<html>"
                                        + "<head>"
                                        + "<meta charset=\"utf-8\" />"
                                        + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" //You have to define the @font-face in a <style> tag.
                                        + "<style>"
                                        + "@font-face {font-family:"+ "'tahoma'"+";src:local('"+ "\u263a"+"'),url('file:///android_asset/font/"+FontFace.getFontStr(FontFace.DEFAULT_FONT)+".ttf') format('truetype');}"
                                        + " * { font-family:tahoma !important}"
                                        +"</style>"
                                        + "</head>"
                                        + "<body>"
                                        +"<div style=\"font-family:tahoma;direction:"+getString(R.string.direction)+";text-align:justify;text-align-last: right;font-size: 12px;line-height: 2;margin: 5px 10px;\">"+message+"</div>"
                                        + "</body>"
                                        + "</html>", "text/html", "UTF-8", "");
                                // Logged only after a successful parse on the main thread.
                                AnalyticsUtility.setEvent(mActivity,"email","View Email");

                            } catch (JSONException e) {
                                e.printStackTrace();
                                error(e.getMessage());
                            }
                        });
                        // Logged right after posting the UI work, before parsing, so it is also
                        // recorded when the parse later fails.
                        AnalyticsUtility.setEvent(mActivity,"customer","view email");
                    }
                    @Override
                    public void error(final String message)
                    {
                        dialogLoading.dismiss();
                        // The message is shown 500 ms later. finish is called at once, without
                        // waiting for it.
                        Utility.setTimeOut(mActivity, 500, () -> Utility.showToast(mContext, message, 3000));
                        finish();
                    }
                }).post();

    }
    /**
     * Maps a recipient's status codes to an ARGB colour by status first, then end status. Worked
     * cases: status 4 with end 2 gives green #4CAF50; status 4 with end 1 gives yellow #ffeb3b;
     * status 4 with end 3 or any other end gives red #c73333. Status 2 and status 3 both give blue
     * #4f9cc0, status 1 gives #c0c04f, status 5 gives red, and any other status returns -1.
     */
    private int getColor(int end,int status){
        int color = -1;
        switch (status){
            case STATUS_DRAFT:
                color=Color.parseColor("#c0c04f");
                break;
            case STATUS_READY:
                color=Color.parseColor("#4f9cc0");
                break;
            case STATUS_SENT:
                color=Color.parseColor("#4f9cc0");
                break;
            case STATUS_UNFINISHED:
                color= Color.parseColor("#c73333");
                break;
            case STATUS_END_SEND:
                if (end==END_STATUS_NOTSEND){
                     color= Color.parseColor("#c73333");
                }else if (end==END_STATUS_PENDING){
                    color= Color.parseColor("#ffeb3b");
                }else if (end==END_STATUS_RECEIVED){
                    color= Color.parseColor("#4CAF50");
                }else {
                    color=Color.parseColor("#c73333");
                }
                break;
        }
        return color;
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // The null check covers a screen destroyed before the request was built. Cancelling stops
        // a callback from touching views after the activity is gone.
        if (mWebService != null)
        {
            mWebService.cancel();
        }
    }
}
