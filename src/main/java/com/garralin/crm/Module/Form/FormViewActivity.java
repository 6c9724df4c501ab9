/*
 * Shows one saved form value. onCreate reads the form and value IDs from the launching intent and
 * requests that record through FormValue.selectById. On success, the first returned record is
 * handed to the FormValueView on the UI thread. A popup menu offers two actions: creating an event
 * for the record, which starts for a result and is acknowledged with a snackbar when it returns
 * OK, or sharing the record through FormValue.shareFormValue. Both request handles are kept so
 * onDestroy can cancel them.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Event.EventInsertActivity;
import com.garralin.crm.Module.Form.Models.FormAccessModel;
import com.garralin.crm.Module.Form.Models.FormValueModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;

public class FormViewActivity extends AppCompatActivity {
    /**
     * Intent extra keys; FormValueView uses them to open this screen from a primary_id link.
     */
    public final static String EXTRA_FORM_ID = "formId";
    public final static String EXTRA_FORM_VALUE_ID = "formValueId";

    Context mContext;
    AppCompatActivity mActivity;
    WebService mWebService;
    WebService mShareWebService;

    /**
     * Both stay 0 when the intent has no extras or lacks a key, and that 0 is then passed to the
     * server request.
     */
    int mFormId = 0;
    int mFormValueId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the language change.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_view);

        mActivity = this;
        mContext = getApplicationContext();

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFormId = extras.getInt(EXTRA_FORM_ID, 0);
            mFormValueId = extras.getInt(EXTRA_FORM_VALUE_ID, 0);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is cleared and the title hidden because the layout has its own back
        // button and title text.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView textViewTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(textViewTitle, getString(R.string.abc_view_form));

        FrameLayout layoutBack = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnClose = (ImageView) findViewById(R.id.btnCloseImg);
        btnClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnClose);
        layoutBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout layoutMenu = (FrameLayout) findViewById(R.id.btnMenu);
        ImageView menuImg = (ImageView) findViewById(R.id.btnMenuImg);
        menuImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).actionBar().color(Color.WHITE));

        final android.support.v7.widget.PopupMenu popup = new android.support.v7.widget.PopupMenu(mActivity, layoutMenu);
        // Item IDs 1 and 2 are the values the click switch below dispatches on.
        popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_set_event)));
        popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_share)));

        layoutMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });

        popup.setOnMenuItemClickListener(new android.support.v7.widget.PopupMenu.OnMenuItemClickListener() {
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 1:
                        Intent intent = new Intent(mActivity, EventInsertActivity.class);
                        intent.putExtra(EXTRA_FORM_VALUE_ID, mFormValueId);
                        // 278 is the request code that onActivityResult checks before showing the
                        // event-created snackbar.
                        mActivity.startActivityForResult(intent, 278);
                        break;
                    case 2:
                        // This is stored apart from the load request handle, so onDestroy cancels
                        // both requests.
                        mShareWebService = FormValue.shareFormValue(mActivity, mFormId, mFormValueId);
                        break;
                    default:
                        break;
                }
                // Returning false reports the click as not consumed.
                return false;
            }
        });

        final FormValueView formView = (FormValueView) findViewById(R.id.layout);
        final ProgressWheel progress = (ProgressWheel)findViewById(R.id.progress);

        // Both callbacks post their view updates with runOnUiThread before touching the form view
        // or the progress wheel.
        mWebService = FormValue.selectById(mActivity, mFormId, mFormValueId, new FormValue.selectFromServerListener() {
            @Override
            public void success(final FormAccessModel formAccess, final ArrayList<FormValueModel> formValue, int affectedRows) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Only the first record is shown; an empty result leaves the view empty
                        // but still hides the progress wheel. primary_id links are turned off
                        // because this screen already shows that record.
                        if (!formValue.isEmpty())
                            formView.setFormId(mFormId)
                                    .setAllowLinkId(false)
                                    .setFormValueModel(mActivity, formValue.get(0));
                        progress.setVisibility(View.GONE);
                        AnalyticsUtility.setEvent(mActivity, "form", "view");
                    }
                });
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The server message is shown as a toast and the spinner is hidden,
                        // leaving the form area empty.
                        Utility.showToastInThread(mActivity, message, 1000);
                        progress.setVisibility(View.GONE);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful return from the event screen, requested with code 278, shows the
        // confirmation, and only after a 500 ms delay.
        if(resultCode == RESULT_OK) {
            if (requestCode == 278) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                            @Override
                            public void callback() {
                                Utility.showSnackBar(mActivity, getString(R.string.abc_event_created_success), 3000);
                            }
                        });
                    }
                });
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Each handle stays null until its request starts, hence the null checks before
        // cancelling.
        if(mWebService != null) mWebService.cancel();
        if(mShareWebService != null) mShareWebService.cancel();
    }
}
