/*
 * Lets the user edit the filter conditions of one report and returns them to the caller. Saved
 * conditions come from ReportFilterConditionLocal. The filterable fields come from the server
 * through ReportFilterField.select and are kept in static fields keyed by report id, so reopening
 * the same report skips the request. Each field takes its values from a matching saved condition
 * before ReportFilterAdapter shows it. OK collects the conditions from the adapter, saves them
 * locally and returns them with RESULT_OK.
 */
package com.garralin.crm.Module.Report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReportFilterActivity extends AppCompatActivity {

    // constant
    public static final String EXTRA_REPORT_ID = "reportId";
    public static final String EXTRA_REPORT_CONDITION = "reportCondition";
    public static final int REQUEST_FILTER = 9879;

    // Fields
    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Static, so the list outlives this activity instance and is shared by later ones in the same
     * process. It holds the fields of the report named by mReportIdCtl.
     */
    private static List<ReportFilterField> mItems = new ArrayList<>();
    /**
     * The report whose fields are in mItems. It is set only after a successful load.
     */
    private static String mReportIdCtl = "";
    private ArrayList<ReportFilterCondition> mConditions = new ArrayList<>();
    private String mReportId = "";
    private WebService mWebService;
    private ReportFilterAdapter mItemAdapter;
    // Controls
    private RecyclerView mRecyclerView;
    TextView btnOk;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report_filter);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        // member variables
        mActivity = this;
        mContext = getApplicationContext();

        // Extra Variable
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // With no extra, the id stays "", and that empty id is used for both the local lookup
            // and the server request.
            mReportId = bundle.getString(EXTRA_REPORT_ID, "");
        }

        // change status bar color
        Utility.changeStatusColor(mActivity, R.color.colorGrayDark);

        // Report Analytics
        AnalyticsUtility.setActivity(mActivity);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle, getString(R.string.abc_filter));

        // Close Button
        final FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        final ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // get report condition
        mConditions = ReportFilterConditionLocal.select(mContext, mReportId);

        // Ok Button
        btnOk = (TextView) findViewById(R.id.btnOk);
        // OK stays hidden until the fields have loaded, so conditions cannot be collected from an
        // empty adapter.
        btnOk.setVisibility(View.GONE);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // get data
                final ArrayList<ReportFilterCondition> items = mItemAdapter.getCondition(mReportId);
                // save in local
                ReportFilterConditionLocal.insertAll(mContext, mReportId, items);
                // return result
                Intent mResultIntent = new Intent();
                mResultIntent.putExtra(EXTRA_REPORT_ID, mReportId);
                mResultIntent.putParcelableArrayListExtra(EXTRA_REPORT_CONDITION, items);
                mActivity.setResult(RESULT_OK, mResultIntent);
                // The analytics event below still runs after finish, which only schedules the
                // activity to close.
                mActivity.finish();
                // report
                AnalyticsUtility.setEvent(mActivity, "report", "filter");
            }
        });

        // recycleView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ReportFilterAdapter(mActivity, new LinkedList<ReportFilterField>());
        mRecyclerView.setAdapter(mItemAdapter);

        // get fields list
        getFields();
    }

    private void getFields() {
        // list is already loaded for this report in static field
        if (mItems.size() > 0 && mItems.get(0) != null && mReportIdCtl.equals(mReportId)) {
            // set filed condition property
            btnOk.setVisibility(View.VISIBLE);
            // Values are merged again because the saved conditions may have changed since the
            // fields were cached.
            mergeFieldAndCondition(mItems, mConditions);
            // set adapter
            mItemAdapter.setItems(mItems);
        } else {
            mItems.clear();
            // A single null entry marks the list as loading, and the cache check above rejects it.
            mItems.add(null);
            mItemAdapter.setItems(mItems);
            mItemAdapter.notifyDataSetChanged();
            // get data from server
            mWebService = ReportFilterField.select(mActivity, mReportId, new ReportFilterField.selectFromServerCallback() {
                @Override
                public void success(final List<ReportFilterField> items) {
                    // The adapter and button are changed only inside runOnUiThread.
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // store to static field
                            mItems.clear();
                            mItems.addAll(items);
                            // set filed condition property
                            mergeFieldAndCondition(mItems, mConditions);
                            // set adapter
                            mItemAdapter.setItems(mItems);
                            mItemAdapter.notifyDataSetChanged();
                            // remember for next load call
                            mReportIdCtl = mReportId;
                            // Ok Button
                            btnOk.setVisibility(View.VISIBLE);
                        }
                    });
                }

                @Override
                public void error(String error) {
                    // After an error OK stays hidden, so this screen cannot return a result.
                    Utility.showToastInThread(mActivity, error, 1000);
                }
            });
        }
    }

    // utility method

    private void mergeFieldAndCondition(List<ReportFilterField> items, ArrayList<ReportFilterCondition> conditions) {
        for (ReportFilterField field : items) {
            // Both values are cleared first, so a field with no matching condition ends up empty
            // rather than keeping values from an earlier merge.
            field.Value1 = "";
            field.Value2 = "";
            for (ReportFilterCondition cnd : conditions) {
                // A field matches a condition when both the field name and the table name are
                // equal, and the first match wins. For example, a condition with Value1 "10" and
                // Value2 "100" fills in those two values.
                if (field.FieldName.equals(cnd.FieldName) && field.TableName.equals(cnd.TableName)) {
                    field.Value1 = cnd.Value1;
                    field.Value2 = cnd.Value2;
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the field request if one was started, meaning the cache was missed.
        if (mWebService != null) mWebService.cancel();
    }

}
