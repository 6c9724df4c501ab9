/*
 * Lets the user set filter values for one report and returns them to the caller. onCreate loads
 * the conditions saved for the report, then getFields fills the list with the report's filter
 * fields. It takes them from a static cache when that cache holds the same report, or else from
 * the server, and copies each saved condition onto its matching field. The OK button appears only
 * once fields are present; it takes the conditions from the adapter, saves them locally and
 * returns them in the result intent. A request still running is cancelled in onDestroy.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReportFilterActivity extends AppCompatActivity {

    public static final String EXTRA_REPORT_ID = "reportId";
    public static final String EXTRA_REPORT_CONDITION = "reportCondition";
    public static final int REQUEST_FILTER = 9879;
    private Context mContext;
    private AppCompatActivity mActivity;
    private String mReportId = "";
    /**
     * Static like mItems, so the fetched fields and the report id they belong to outlive this
     * activity and form a cache that getFields reuses when the same report is opened again.
     */
    private static String mReportIdCtl = "";
    private WebService mWebService;
    private RecyclerView mRecyclerView;
    private ReportFilterAdapter mItemAdapter;
    /**
     * Holds either the fetched fields or a single null entry while loading; the null entry makes
     * the cache check in getFields fail.
     */
    private static List<ReportFilterField> mItems = new ArrayList<>();
    private ArrayList<ReportFilterCondition> mConditions = new ArrayList<>();
    TextView btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report_filter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        //Get extras
        mActivity = this;
        mContext = getApplicationContext();
        Bundle extras = this.getIntent().getExtras();
        if (extras != null)
            mReportId = extras.getString(EXTRA_REPORT_ID, "");

        // Change status color
        Utility.changeStatusColor(mActivity, R.color.colorGrayDark);

        // Set analytics utility
        AnalyticsUtility.setActivity(mActivity);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        // Set title
        TextView toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_filter));

        // Set button close event
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        final ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> {
            finish();
        });

        // Select report filters
        mConditions = ReportFilterConditionLocal.select(mContext, mReportId);

        // OK button
        btnOk = (TextView) findViewById(R.id.btnOk);
        // Hidden until fields are present, so OK only becomes available after a cache hit or a
        // successful fetch; after a failed fetch it stays hidden.
        btnOk.setVisibility(View.GONE);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(view -> {
            // Get changed values
            ArrayList<ReportFilterCondition> modelList = mItemAdapter.getCondition(mReportId);

            // Update db
            ReportFilterConditionLocal.insertAll(mContext, mReportId, modelList);

            // Set intent
            Intent returnIntent = new Intent();
            returnIntent.putExtra(EXTRA_REPORT_ID, mReportId);
            returnIntent.putParcelableArrayListExtra(EXTRA_REPORT_CONDITION, modelList);
            mActivity.setResult(Activity.RESULT_OK, returnIntent);

            // Finish activity
            mActivity.finish();

            // Set event
            AnalyticsUtility.setEvent(mActivity, "report", "filter");
        });

        // Set recycler view
        mRecyclerView = ((RecyclerView) findViewById(R.id.recycleView));
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ReportFilterAdapter(mActivity, new LinkedList<ReportFilterField>());
        mRecyclerView.setAdapter(mItemAdapter);

        // Get fields
        getFields();
    }

    /**
     * Example: opening the filter for report "5" and then again for "5" reuses the cached fields
     * and only applies the saved values again. Opening report "6" next clears the cache and
     * fetches anew. mReportIdCtl is set only after a successful fetch.
     */
    private void getFields() {
        // Check items
        if (!mItems.isEmpty() && mItems.get(0) != null && mReportIdCtl.equals(mReportId)) {
            btnOk.setVisibility(View.VISIBLE);
            mergeFieldAndCondition(mItems, mConditions);
            mItemAdapter.setItems(mItems);
            return;
        }

        // Initial list
        mItems.clear();
        // The single null entry fills the list until the reply arrives.
        mItems.add(null);
        mItemAdapter.setItems(mItems);
        mItemAdapter.notifyDataSetChanged();

        // Get items from api
        mWebService = ReportFilterField.select(mActivity, mReportId, new ReportFilterField.selectFromServerCallback() {
            @Override
            public void success(List<ReportFilterField> result) {
                // Run on ui thread
                mActivity.runOnUiThread(() -> {
                    // Set items
                    mItems.clear();
                    mItems.addAll(result);
                    mergeFieldAndCondition(mItems, mConditions);

                    // Fill adapter
                    mItemAdapter.setItems(mItems);
                    mItemAdapter.notifyDataSetChanged();
                    // Recorded only once mItems holds this report's fields, so the cache is never
                    // marked as belonging to a report whose fields it lacks.
                    mReportIdCtl = mReportId;

                    // Show button ok
                    btnOk.setVisibility(View.VISIBLE);
                });
            }

            @Override
            public void error(String errorMessage) {
                // On failure the null entry stays in the list and the OK button stays hidden.
                Utility.showToastInThread(mActivity, errorMessage, 1000);
            }
        });
    }

    /**
     * Fields match conditions by both FieldName and TableName, and the first match wins. Values
     * are cleared first, so a field with no saved condition shows empty instead of a value left
     * over from an earlier visit through the static cache.
     */
    private void mergeFieldAndCondition(List<ReportFilterField> fields, ArrayList<ReportFilterCondition> conditions) {
        // Check conditions
        for (ReportFilterField field : fields) {
            // Clear value
            field.Value1 = "";
            field.Value2 = "";

            // Fill values
            for (ReportFilterCondition condition : conditions) {
                // If is this field
                if (!field.FieldName.equals(condition.FieldName) ||
                        !field.TableName.equals(condition.TableName))
                    continue;

                // Set condition to field
                field.Value1 = condition.Value1;
                field.Value2 = condition.Value2;
                break;
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }
}
