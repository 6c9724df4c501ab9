/*
 * Composes and sends a cartable message, either a new one with a typed subject and chosen
 * recipients, or a reply when the intent carries EXTRA_ID. Intent extras fill the reply fields and
 * an optional first recipient chip. send validates the form, turns body line breaks into HTML
 * breaks and hands everything to Cartable.send, keeping the returned WebService so onDestroy can
 * cancel it. On success the activity returns RESULT_OK with the new flow id under "id" and closes;
 * on error it stays open and shows a toast.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.Module.User.UserSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.util.LinkedList;
import java.util.List;

public class CartableSendActivity extends AppCompatActivity {

    Context mContext;
    AppCompatActivity mActivity;

    boolean replyMode = false;
    /**
     * Empty strings are the defaults, so a new message sends empty id and step values, and reply
     * mode overwrites them from the extras.
     */
    String mId = "", mId_step = "", mTo = "", mToName = "", mToPicture = "", mSubject = "";

    ChipsView chipsView;
    EditText txtTitle, txtBody;
    WebService mWebService;

    public static String EXTRA_ID = "id", EXTRA_ID_STEP = "id_step", EXTRA_TITLE = "title", EXTRA_TO = "to", EXTRA_TO_NAME = "toName", EXTRA_TO_PICTURE = "toPicture";
    public static int REQUEST_SEND_CARTABLE = 57456;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_send);

        this.mActivity = this;
        this.mContext = getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mTo = extras.getString(EXTRA_TO);
            mToName = extras.getString(EXTRA_TO_NAME, "");
            mToPicture = extras.getString(EXTRA_TO_PICTURE, "");
            // The presence of EXTRA_ID alone switches to reply mode; id, step and title are then
            // read with no default and can be null if they are missing.
            if (extras.containsKey(EXTRA_ID)) {
                replyMode = true;
                mId = extras.getString(EXTRA_ID);
                mId_step = extras.getString(EXTRA_ID_STEP);
                mSubject = extras.getString(EXTRA_TITLE);
            }
        }
        Utility.changeStatusColor(this.mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(this.mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_send_cartable));

        chipsView = findViewById(R.id.chipsView);
        txtTitle = findViewById(R.id.txtTitle);
        txtBody = findViewById(R.id.txtBody);
        FontFace.instance.setFont(txtTitle);
        FontFace.instance.setFont(txtBody);
        FontFace.instance.setFont(findViewById(R.id.txtTo));

        FrameLayout btnSend = findViewById(R.id.btnSend);
        ImageView btnSendImg = findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnSendImg);
        btnSend.setOnClickListener(v -> {
            send();
        });

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            iconicsDrawable.setPaddingPx(3);
            return null;
        }));
        btnClose.setOnClickListener(v -> {
            finish();
        });

        RelativeLayout btnSelectUser = findViewById(R.id.btnSelectUser);
        btnSelectUser.setOnClickListener(v -> {
            selectUser();
        });

        // A reply takes its recipient and subject from the extras, so the user picker and the
        // title field are hidden.
        if (replyMode) {
            btnSelectUser.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
        }

        // A recipient chip is pre-added only when a display name was passed, and its fourth value
        // is left empty.
        if (!mToName.isEmpty()) {
            chipsView.addChips(new ChipsViewItem(mTo, mToName, mToPicture, ""));
        }
    }

    private void send() {
        // Each line break, with or without a carriage return before it, becomes <br />, so
        // hi\r\nthere becomes hi<br />there; the empty check below runs on this converted text.
        String body = txtBody.getText().toString().replaceAll("\\r?\\n", "<br />");

        // Only a new message reads its subject and recipients from the form. Checks run in the
        // order subject, recipients, body, and the first failure stops the send.
        if (!replyMode) {
            // Recipients are taken from the chips, including a pre-added one.
            mTo = getSelectedUserCodes();
            mSubject = txtTitle.getText().toString();

            if (mSubject.isEmpty()) {
                txtTitle.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
                txtTitle.requestFocus();
                return;
            }
            if (mTo.isEmpty()) {
                // With no recipients, the picker opens at once together with a 2000 ms toast.
                selectUser();
                Utility.showToast(mContext, getString(R.string.abc_please_select_user), 2000);
                return;
            }
        }
        if (body.isEmpty()) {
            txtBody.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
            txtBody.requestFocus();
            return;
        }

        DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getSupportFragmentManager(), "");

        // The returned WebService is kept so onDestroy can cancel the request if the screen closes
        // first.
        mWebService = Cartable.send(mActivity, mSubject, body, mTo, mId, mId_step, new Cartable.sendListener() {
            @Override
            public void success(int flow_id) {
                dialogLoading.dismiss();

                Intent returnIntent = new Intent();
                returnIntent.putExtra("id", flow_id);
                // The result is set before finish, so the caller receives RESULT_OK and the id.
                mActivity.setResult(Activity.RESULT_OK, returnIntent);
                mActivity.finish();
                AnalyticsUtility.setEvent(mActivity, "Cartable", "send");
            }

            @Override
            public void error(String error) {
                // On failure the loading dialog is dismissed and the form stays filled, so the
                // user can send again.
                Utility.showToastInThread(mActivity, error, 2000);
                dialogLoading.dismiss();
            }
        });
    }

    private void selectUser() {
        // Picked users are added as chips unless a chip with the same user code already exists, so
        // picking someone twice does not duplicate them.
        UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect).setListener(users -> {
            List<ChipsViewItem> users_chips = chipsView.getSelectedItems();

            for (User entity : users) {
                boolean _continue = false;
                for (ChipsViewItem chip : users_chips) {
                    if (entity.user_code.equals(chip.Id)) {
                        _continue = true;
                        break;
                    }
                }
                if (_continue) {
                    continue;
                }
                // The customer code is stored as text in the chip's fourth value.
                chipsView.addChips(new ChipsViewItem(entity.user_code, entity.name, entity.picture, String.valueOf(entity.cust_code)));
            }
        }).show(getSupportFragmentManager(), "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (this.mWebService != null) {
            this.mWebService.cancel();
        }
    }

    private String getSelectedUserCodes() {
        List<ChipsViewItem> chipsViewItems = this.chipsView.getSelectedItems();
        List<String> arr = new LinkedList<>();
        for (ChipsViewItem item : chipsViewItems) {
            arr.add(item.Id);
        }

        // Chip ids are joined with commas, so u1 and u2 give u1,u2; no chips give an empty string,
        // which send treats as no recipients.
        return TextUtils.join(",", arr);
    }
}
