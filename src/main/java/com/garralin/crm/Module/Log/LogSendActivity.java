/*
 * A screen for writing a new log entry about one customer and sending it to the server. onCreate
 * reads the customer code from the intent, sets the mode to other, and fills the date and time
 * labels from DateTimeUtility.getDateTime. The mode row opens LogModeDialog, whose callback
 * updates mLogMode and the header. The date and time labels open pickers that receive mDateTime.
 * send checks that the body is not empty, shows a loading dialog and calls Log.insert. On success
 * it returns the new id with RESULT_OK and finishes; on error it shows a toast and stays open. The
 * request handle is kept in mWebService so onDestroy can cancel it.
 */
package com.garralin.crm.Module.Log;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

public class LogSendActivity extends AppCompatActivity {

    /**
     * The extra key for the customer code. If the key is absent, mCustCode becomes 0.
     */
    public static String EXTRA_CUSTOMER_ID = "custCode";
    /**
     * A request code callers can pass to startActivityForResult and match when this screen
     * returns. This class does not use it itself.
     */
    public static int REQUEST_SEND_LOG = 6572;

    AppCompatActivity mActivity;
    Context mContext;
    WebService mWebService;
    ImageView imgArrow;
    ImageView imgLog;
    TextView txtLogTitle;
    LinearLayout btnSelectLogMode;
    EditText txtBody;
    TextView txtDate;
    TextView txtTime;

    int mCustCode;
    Log.logMode mLogMode;
    DateTimeUtility.DateTimeObj mDateTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_log_send);
        mActivity = this;
        // The application context is used for drawables, titles and DateTimeUtility. The activity
        // itself is kept in mActivity for pickers, results and analytics.
        mContext = getApplicationContext();
        // The intent must carry extras. getExtras() returns null when there are none, and then
        // this line throws.
        mCustCode = getIntent().getExtras().getInt(EXTRA_CUSTOMER_ID, 0);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is removed because closing is handled by btnClose below.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_activity));

        TextView btnOk = (TextView) findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                send();
            }
        });

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext,
                GoogleMaterial.Icon.gmd_close).actionBar().paddingDp(3).color(Color.WHITE));
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSelectLogMode = (LinearLayout) findViewById(R.id.btnSelectLogMode);
        txtLogTitle = (TextView) findViewById(R.id.txtLogTitle);
        txtDate = (TextView) findViewById(R.id.txtDate);
        txtTime = (TextView) findViewById(R.id.txtTime);
        txtBody = (EditText) findViewById(R.id.txtBody);
        imgLog = (ImageView) findViewById(R.id.imgLog);
        imgArrow = (ImageView) findViewById(R.id.imgArrow);

        // The mode starts as other. It changes only through the mode dialog callback, and send
        // reads it from this field.
        mLogMode = Log.logMode.other;

        FontFace.instance.setFontRange(txtBody, txtLogTitle);
        imgArrow.setImageDrawable(new IconicsDrawable(mContext,
                GoogleMaterial.Icon.gmd_arrow_drop_down).color(Color.GRAY));

        setTitleIconMode(mLogMode);
        btnSelectLogMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog gets the current mode so that mode is checked when it opens. The
                // callback updates both the field and the header, so the next send uses the chosen
                // mode.
                LogModeDialog.newInstance(mLogMode).setListener(new LogModeDialog.Listener() {
                    @Override
                    public void select(Log.logMode item) {
                        mLogMode = item;
                        setTitleIconMode(mLogMode);
                    }
                }).show(getFragmentManager(), "");
            }
        });

        // mDateTime is the value send reads for the date and time it submits.
        mDateTime = DateTimeUtility.getDateTime(mContext);
        FontFace.instance.setFont(txtDate, mDateTime.getShortDate());
        FontFace.instance.setFont(txtTime, mDateTime.getShortTime());

        txtDate.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This callback changes only the label, from the DateTime it is given. send still
                // reads mDateTime, so it sends whatever that object holds at send time.
                DateTimeUtility.showDatePicker(mActivity, mDateTime, new DateTimeUtility.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DateTimeUtility.DateTimeObj DateTime) {
                        FontFace.instance.setFont(txtDate, DateTime.getShortDate());
                    }
                });
            }
        });

        txtTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DateTimeUtility.showTimePicker(mActivity, mDateTime, new DateTimeUtility.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DateTimeUtility.DateTimeObj DateTime) {
                        FontFace.instance.setFont(txtTime, DateTime.getShortTime());
                    }
                });
            }
        });
    }

    private void send() {

        String text = txtBody.getText().toString();
        // Only a truly empty body is rejected. The text is not trimmed, so a body of two spaces
        // passes.
        if (text.isEmpty()) {
            txtBody.setError(FontFace.instance.getSpannable(getString(R.string.error_field_required)));
            txtBody.requestFocus();
            return;
        }

        // The loading dialog stays on screen until the insert callback calls success or error.
        final DialogLoading dialogLoading = DialogLoading.newInstance(getString(R.string.abc_waiting));
        dialogLoading.show(getFragmentManager(), "");

        // The returned handle is kept so onDestroy can cancel the request if the screen closes
        // while it is still running.
        mWebService = Log.insert(mActivity, mLogMode, text, mDateTime.getShortDate(), mDateTime.getShortTime(),
                mCustCode, new Log.insertListener() {
                    @Override
                    public void success(int id) {
                        // dismissAllowingStateLoss is used because the callback can arrive after
                        // the activity has saved its state, where a plain dismiss would throw.
                        dialogLoading.dismissAllowingStateLoss();
                        Intent intent = new Intent();
                        // The caller reads the server-assigned id of the new log from the "id"
                        // extra.
                        intent.putExtra("id", id);
                        mActivity.setResult(RESULT_OK, intent);
                        mActivity.finish();
                        AnalyticsUtility.setEvent(mActivity, "log", "send");
                    }

                    @Override
                    public void error(String message) {
                        // On error the activity stays open with the typed text, so the user can
                        // try again.
                        Utility.showToastInThread(mActivity, message, 2000);
                        dialogLoading.dismissAllowingStateLoss();
                    }
                });


    }

    /**
     * Shows the icon and title for a mode in the header. It runs once at startup and again after
     * each pick in the dialog.
     */
    private void setTitleIconMode(Log.logMode Mode) {
        IIcon icon = Log.logMode.getIcon(Mode);
        String title = Log.logMode.getTitle(mContext, Mode);
        imgLog.setImageDrawable(new IconicsDrawable(mContext, icon).color(Color.GRAY));
        FontFace.instance.setFont(txtLogTitle, title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // If a request is still running when the screen is destroyed, for example when the user
        // closes it during a send, it is cancelled here.
        if (mWebService != null)
            mWebService.cancel();
    }
}
