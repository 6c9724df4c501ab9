/*
 * Shows a single form record: it reads the form id and record id from the intent, requests that
 * record from the server through FormValue.selectById, and passes the first returned record to
 * FormValueView with id links turned off. The toolbar has a back button and a popup menu that
 * starts event creation for the record or shares it; a successful event result shows a snackbar.
 * The load request and the latest share request are kept in fields so onDestroy can cancel them.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.Module.Form.Models.FormFilterModel;
import com.zenrobex.crm.Module.Form.Models.FormValueModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;

public class FormViewActivity extends AppCompatActivity {
    AppCompatActivity mActivity;
    Context mContext;

	/* Start: properties in form */

    public static final String
            EXTRA_FORM_ID = "formId",
            EXTRA_FORM_VALUE_ID = "formValueId";

    /**
     * Both stay 0 when there are no extras or a key is absent, and 0 is then sent to the server as
     * it is.
     */
    int mFormId = 0,
            mFormValueId = 0;

    WebService mWebService;
    WebService mShareWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, ahead of any inflation.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_view);
        mActivity = this;
        // Only the icon drawables use the application context; everything else uses the activity.
        mContext = getApplicationContext();

		/* Start: init intent data */
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mFormId = extras.getInt(EXTRA_FORM_ID, 0);
            mFormValueId = extras.getInt(EXTRA_FORM_VALUE_ID, 0);
        }
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);/* end: init intent data */

        AnalyticsUtility.setActivity(mActivity);

		/* Start: toolbar */
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar shows no navigation icon; the close frame below calls finish instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView tvTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(tvTitle, getString(R.string.abc_view_form));

        FrameLayout fmBtnClose = findViewById(R.id.btnClose);
        ImageView imgBtnCloseImg = findViewById(R.id.btnCloseImg);
        imgBtnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iicon -> {
            iicon.setColorList(ColorStateList.valueOf(Color.WHITE));
            iicon.setSizeXPx(56);
            iicon.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, imgBtnCloseImg);
        fmBtnClose.setOnClickListener(view -> finish());

        FrameLayout frameMenu = findViewById(R.id.btnMenu);
        ImageView imageMenu = findViewById(R.id.btnMenuImg);
        imageMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(iicon -> {
            iicon.setColorList(ColorStateList.valueOf(Color.WHITE));
            iicon.setSizeXPx(56);
            iicon.setSizeYPx(56);
            return null;
        }));

        PopupMenu popup = new PopupMenu(mActivity, frameMenu);
        // Item ids 1 and 2 match the cases in the click listener.
        popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_set_event)));
        popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_share)));
        frameMenu.setOnClickListener(view -> popup.show());

        popup.setOnMenuItemClickListener(item -> {
            switch (item.getItemId()) {
                case 1:
                    Intent intent = new Intent(mActivity, EventInsertActivity.class);
                    intent.putExtra("formValueId", mFormValueId);
                    // The request code is matched in onActivityResult to show the success message.
                    mActivity.startActivityForResult(intent, EventInsertActivity.REQUEST_INSERT_EVENT);
                    break;
                case 2:
                    // Kept apart from the load request, so onDestroy cancels both.
                    mShareWebService = FormValue.shareFormValue(mActivity, mFormId, mFormValueId);
                    break;
            }
            return false;
        });/* end: toolbar */

        FormValueView formValueView = findViewById(R.id.layout);
        ProgressWheel progressWheel = findViewById(R.id.progress);/* end: access ui element */

        /* Start: web service */
        mWebService = FormValue.selectById(mActivity, mFormId, mFormValueId, new FormValue.selectFromServerListener() {
            @Override
            public void success(FormAccessModel formAccessModel, final ArrayList<FormValueModel> items, ArrayList<FormFilterModel> filterItems, final boolean requestMoreItems, final int totalRecord) {
                mActivity.runOnUiThread(() -> {
                    if (!items.isEmpty())
                        formValueView
                                .setFormId(mFormId)
                                .setAllowLinkId(false)
                                .setFormValueModel(mActivity, items.get(0));
                    progressWheel.setVisibility(View.GONE);

                    AnalyticsUtility.setEvent(mActivity, "form", "view");
                });
            }

            @Override
            public void error(final String error) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToastInThread(mActivity, error, 1000);
                    progressWheel.setVisibility(View.GONE);
                });
            }
        });/* end: web service */
    }/* end: init class */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only RESULT_OK is handled; cancelled or failed results show nothing.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case EventInsertActivity.REQUEST_INSERT_EVENT: { // event insert
                    // The snackbar appears after a 500 ms delay and stays for 3000 ms.
                    mActivity.runOnUiThread(() -> Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mActivity, getString(R.string.abc_event_created_success), 3000)));
                    break;
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        // The view was built with this activity, so destroy also cancels pending server work.
        super.onDestroy();

        // Cancels the started requests when the screen is destroyed.
        if (mWebService != null)
            mWebService.cancel();
        if (mShareWebService != null)
            mShareWebService.cancel();
    }
}
