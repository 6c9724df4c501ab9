/*
 * Lets the user write a new log entry: pick a mode through LogModeDialog, set a date and time,
 * type the text and send it. onCreate wires the views, starting from mode other and the date and
 * time that DateTimeUtility returns. send checks the text, shows a loading dialog and calls
 * Log.insert with the customer code read from the intent. On success the new id goes back to the
 * caller as the "id" extra with RESULT_OK. onDestroy cancels the pending WebService that
 * Log.insert returned.
 */
package com.zenrobex.crm.Module.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

public class LogSendActivity extends AppCompatActivity {

    public static int REQUEST_SEND_LOG = 6572;
    /**
     * Intent extra naming the customer. When it is absent, mCustCode is 0, the value that
     * LogLocal.select reads as no customer.
     */
    public static String EXTRA_CUSTOMER_ID = "custCode";

    ImageView imgLog;
    ImageView imgArrow;
    EditText txtBody;
    LinearLayout btnSelectLogMode;
    TextView txtLogTitle;
    TextView txtDate;
    TextView txtTime;

    int mCustCode;

    /**
     * The current mode, shown by setTitleIconMode and sent with the text; the LogModeDialog
     * callback replaces it.
     */
    Log.logMode mLogMode;
    /**
     * Holds the date and time that send submits. send reads them from here, not from the text of
     * txtDate and txtTime.
     */
    DateTimeUtility.DateTimeObj mDateTime;

    AppCompatActivity mActivity;
    Context mContext;

    WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_log_send);

        mActivity = this;
        // The application context is used for icons and mode titles, while the activity itself is
        // used for dialogs, pickers and the result.
        mContext = this.getApplicationContext();

        Bundle extras = getIntent().getExtras();
        mCustCode = (extras != null ? extras.getInt(EXTRA_CUSTOMER_ID, 0) : 0);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtToolbarTitle = findViewById(R.id.toolbar_title);

        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_activity));

        TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(v -> send());

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    // The close icon is drawn at 56 by 56 pixels with 3 pixels of padding.
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    iconicsDrawable.setPaddingPx(3);
                    return null;
                }));
        btnClose.setOnClickListener(v -> finish());

        btnSelectLogMode = findViewById(R.id.btnSelectLogMode);
        txtLogTitle = findViewById(R.id.txtLogTitle);
        txtDate = findViewById(R.id.txtDate);
        txtTime = findViewById(R.id.txtTime);
        txtBody = findViewById(R.id.txtBody);
        imgLog = findViewById(R.id.imgLog);
        imgArrow = findViewById(R.id.imgArrow);

        // Mode other is preselected, so send has a mode even if the user never opens the picker.
        mLogMode = Log.logMode.other;

        FontFace.instance.setFontRange(txtBody, txtLogTitle);

        imgArrow.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_drop_down).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            return null;
        }));
        setTitleIconMode(mLogMode);
        btnSelectLogMode.setOnClickListener(v -> {
            // The dialog opens with the current mode checked. On a pick, the callback updates both
            // mLogMode and the header icon and title.
            LogModeDialog.newInstance(mLogMode).setListener(new LogModeDialog.Listener() {
                @Override
                public void select(Log.logMode logMode) {
                    mLogMode = logMode;
                    setTitleIconMode(mLogMode);
                }
            }).show(getSupportFragmentManager(), "");
        });

        mDateTime = DateTimeUtility.getDateTime(mContext);

        FontFace.instance.setFont(txtDate, mDateTime.getShortDate());
        FontFace.instance.setFont(txtTime, mDateTime.getShortTime());
        // Both pickers start from mDateTime; their callbacks only refresh the displayed text.
        txtDate.setOnClickListener(v -> {
            DateTimeUtility.showDatePicker(mActivity, mDateTime, dateTime1 -> FontFace.instance.setFont(txtDate, dateTime1.getShortDate()));
        });
        txtTime.setOnClickListener(v -> {
            DateTimeUtility.showTimePicker(mActivity, mDateTime, dateTime1 -> FontFace.instance.setFont(txtTime, dateTime1.getShortTime()));
        });
    }

    private void send() {
        String text = txtBody.getText().toString();

        // Only empty text is refused, with the error shown on the body field; any non-empty text
        // is sent as typed.
        if (text.isEmpty()) {
            txtBody.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
            txtBody.requestFocus();
            return;
        }

        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getSupportFragmentManager(), "");

        // The returned WebService is kept so that onDestroy can cancel the request if the screen
        // closes first.
        mWebService = Log.insert(mActivity, mLogMode, text, mDateTime.getShortDate(), mDateTime.getShortTime(), mCustCode, new Log.insertListener() {
            @Override
            public void success(int id) {
                // dismissAllowingStateLoss avoids the exception a plain dismiss throws if the
                // callback arrives after the activity has saved its state.
                dialogLoading.dismissAllowingStateLoss();
                Intent intent = new Intent();
                intent.putExtra("id", id);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
                AnalyticsUtility.setEvent(mActivity, "log", "send");
            }

            @Override
            public void error(String errorText) {
                // On error the activity stays open with the typed text intact, so the user can
                // send again.
                Utility.showToastInThread(mActivity, errorText, 2000);
                dialogLoading.dismissAllowingStateLoss();
            }
        });
    }

    /**
     * Redraws the header row for the given mode, with its gray icon and its localized title.
     */
    private void setTitleIconMode(Log.logMode mode) {
        IIcon icon = Log.logMode.getIcon(mode);
        String title = Log.logMode.getTitle(mContext, mode);

        imgLog.setImageDrawable(
                new IconicsDrawable(mContext, icon).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            return null;
        }));

        FontFace.instance.setFont(txtLogTitle, title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mWebService != null)
            mWebService.cancel();
    }
}
