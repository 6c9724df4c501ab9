/*
 * Composes and sends a cartable message, either new or as a reply. Intent extras can preset a
 * recipient chip. When EXTRA_ID is present, reply mode hides the title field and user picker and
 * reuses the given id, step and title. send checks the input, shows a loading dialog and calls
 * Cartable.send. On success it returns the new id to the caller as RESULT_OK with the extra "id"
 * and finishes; on error it shows a toast. For new messages, recipients are picked as chips from a
 * multi-select user dialog and joined into a comma-separated code list.
 */
package com.garralin.crm.Module.Cartable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.Module.User.UserSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class CartableSendActivity extends AppCompatActivity {

    /**
     * Whether EXTRA_ID is present decides reply mode. The id, step and title are read with
     * getString, so callers must put them as String extras, or they come back null.
     */
    public static String EXTRA_ID = "id";
    public static String EXTRA_ID_STEP = "id_step";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_TO = "to";
    public static String EXTRA_TO_NAME = "toName";
    public static String EXTRA_TO_PICTURE = "toPicture";

    /**
     * A public request code; nothing in this class reads it.
     */
    public static int REQUEST_SEND_CARTABLE = 57456;

    AppCompatActivity mActivity;
    Context mContext;
    ChipsView chipsView;
    EditText txtTitle;
    EditText txtBody;
    boolean replyMode = false;
    /**
     * For a new message, mId and mId_step stay as empty strings and are passed to Cartable.send in
     * that form.
     */
    String mId = "";
    String mId_step = "";
    String mTo = "";
    String mToName = "";
    String mToPicture = "";
    String mSubject = "";
    WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_cartable_send);
        mActivity = this;
        mContext = getApplicationContext();
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // EXTRA_TO has no default and can be null. The name and picture default to "", and the
            // chip below is added only when a name was given.
            mTo = bundle.getString(EXTRA_TO);
            mToName = bundle.getString(EXTRA_TO_NAME, "");
            mToPicture = bundle.getString(EXTRA_TO_PICTURE, "");
            if (bundle.containsKey(CartableSendActivity.EXTRA_ID)) {
                replyMode = true;
                mId = bundle.getString(EXTRA_ID);
                mId_step = bundle.getString(EXTRA_ID_STEP);
                mSubject = bundle.getString(EXTRA_TITLE);
            }
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // title
        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_send_cartable));

        // textFields
        chipsView = (ChipsView) findViewById(R.id.chipsView);
        txtTitle = (EditText) findViewById(R.id.txtTitle);
        txtBody = (EditText) findViewById(R.id.txtBody);
        FontFace.instance.setFont(txtTitle);
        FontFace.instance.setFont(txtBody);
        TextView txtTo = (TextView) findViewById(R.id.txtTo);
        FontFace.instance.setFont(txtTo);

        // btnSend
        FrameLayout btnSend = (FrameLayout) findViewById(R.id.btnSend);
        ImageView btnSendImg = (ImageView) findViewById(R.id.btnSendImg);
        btnSendImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_send)
                .actionBar()
                .color(Color.WHITE));
        Utility.localizeImageView(mContext, btnSendImg);
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send();
            }
        });

        // btnClose
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close)
                .actionBar()
                .paddingDp(3)
                .color(Color.WHITE));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // btnSelectUser
        RelativeLayout btnSelectUser = (RelativeLayout) findViewById(R.id.btnSelectUser);
        btnSelectUser.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectUser();
            }
        });

        // In reply mode the recipient and subject come from the extras, so the picker and title
        // field are hidden and send does not read them.
        if (replyMode) {
            btnSelectUser.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
        }

        // The chip uses the preset recipient code as its Id, so getSelectedUserCodes returns that
        // code unless the user picks others.
        if (!mToName.equals("")) {
            chipsView.addChips(new ChipsViewItem(mTo, mToName, mToPicture, ""));
        }
    }

    private void send() {
        // Turns each "\n" or "\r\n" into "<br />", so "a\r\nb" becomes "a<br />b". The empty check
        // runs after this, so a body holding only a line break becomes "<br />" and passes the
        // check.
        String body = txtBody.getText().toString().replaceAll("\\r?\\n", "<br />");
        if (!replyMode) {
            mTo = getSelectedUserCodes();
            mSubject = txtTitle.getText().toString();
            // The subject is checked before the recipients, so when both are missing only the
            // title error shows.
            if (mSubject.isEmpty()) {
                txtTitle.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
                txtTitle.requestFocus();
                return;
            }
            if (mTo.isEmpty()) {
                // Opens the user picker as well as showing the toast, so the user can add a
                // recipient straight away.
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

        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getFragmentManager(), "");

        // The returned WebService is kept so onDestroy can cancel it.
        mWebService = Cartable.send(mActivity, mSubject, body, mTo, mId, mId_step, new Cartable.sendListener() {
            @Override
            public void success(int id) {
                dialogLoading.dismiss();
                Intent resultIntent = new Intent();
                // The caller receives the new item's id under the extra key "id".
                resultIntent.putExtra("id", id);
                mActivity.setResult(Activity.RESULT_OK, resultIntent);
                mActivity.finish();
                AnalyticsUtility.setEvent(mActivity, "Cartable", "send");
            }

            @Override
            public void error(String msg) {
                Utility.showToastInThread(mActivity, msg, 2000);
                // The dialog is dismissed on error but the activity stays open, so the user can
                // edit and send again.
                dialogLoading.dismiss();
            }
        });
    }

    private void selectUser() {
        UserSelectDialog.newInstance(UserSelectDialog.selectMode.multiSelect)
                .setListener(new UserSelectDialog.Listener() {
                    @Override
                    public void select(List<User> users) {
                        // Chips already shown are compared by user code with each picked user, and
                        // users already present are skipped.
                        List<ChipsViewItem> list = chipsView.getSelectedItems();
                        for (User user : users) {
                            boolean exists = false;
                            for (ChipsViewItem item : list)
                                if (user.user_code.equals(item.Id))
                                    exists = true;
                            if (!exists)
                                chipsView.addChips(new ChipsViewItem(
                                        user.user_code,
                                        user.name,
                                        user.picture,
                                        String.valueOf(user.cust_code)));
                        }
                    }
                }).show(getFragmentManager(), "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the web service to cancel a send that is still pending when the activity goes away.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Joins the chip Ids with commas, so chips "u1" and "u2" give "u1,u2". With no chips the
     * result is "", which send treats as no recipient.
     */
    private String getSelectedUserCodes() {
        List<ChipsViewItem> items = chipsView.getSelectedItems();
        List<String> list = new LinkedList<>();
        for (ChipsViewItem item : items) {
            list.add(item.Id);
        }
        return TextUtils.join(",", list);
    }
}
