/*
 * Full-screen host for a single ReportView whose report id comes from the launching intent. It
 * builds the view, then sets up a toolbar with a back button, an overflow menu for changing the
 * chart type or sharing, and, when the intent asks for it, a filter button. The filter screen is
 * started for a result, and the conditions it returns go to the view, which then fetches again. A
 * chart type chosen from the menu is saved locally before the view is redrawn.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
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

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class ReportViewActivity extends AppCompatActivity {

    /**
     * Intent extra keys; EXTRA_REPORT_ID is also passed on to ReportFilterActivity.
     */
    public static final String EXTRA_REPORT_ID = "reportId";
    public static final String EXTRA_REPORT_IS_FILTER = "reportIsFilter";
    private String mReportId = "";
    private boolean mReportIsFilter = false;
    ReportView reportView;
    private Context mContext;
    private AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report_view);
        mActivity = this;
        mContext = getApplicationContext();
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // A missing id falls back to an empty string, which makes the view show its
            // select-chart hint instead of loading.
            mReportId = extras.getString(EXTRA_REPORT_ID, "");
            mReportIsFilter = extras.getBoolean(EXTRA_REPORT_IS_FILTER, false);
        }

        reportView = (ReportView) findViewById(R.id.reportView);
        // The same id serves both as the local cache key and as the server report id.
        reportView.build(mActivity, mReportId, mReportId);

        //status bar color
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        //analytics
        AnalyticsUtility.setActivity(mActivity);

        //toolbar
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_view_report));

        //btnClose
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.parseColor("#ffffff")));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //menu
        FrameLayout btnMenu = (FrameLayout) findViewById(R.id.btnMenu);
        ImageView btnMenuImg = (ImageView) findViewById(R.id.btnMenuImg);
        btnMenuImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).actionBar().color(Color.parseColor("#ffffff")));
        final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
        // Item ids 2 and 3 are the cases matched in the click switch below.
        popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_chart_type)));
        popup.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popup.show();
            }
        });

        //popup
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case 2: //Chart Type
                        // The chosen type is saved under the report id first, so a later build
                        // reads it from the cache; the view is then updated in memory and redrawn,
                        // since setChartType alone does not draw.
                        ReportType.selectChartType(mActivity, new ReportType.onSelectChartTypeListener() {
                            @Override
                            public void select(ReportType reportType) {
                                ReportDataLocal.updateChartType(mContext, mReportId, reportType);
                                reportView.setChartType(reportType);
                                reportView.drawChart(mActivity);
                            }
                        });
                        break;
                    case 3: //Share
                        reportView.shareChart(mActivity);
                        break;
                    case 4:
                        Utility.showToastInThread(mActivity, "coming soon", 1000);
                        break;
                }
                return false;
            }
        });

        //filter
        if (mReportIsFilter) {
            FrameLayout btnFilter = (FrameLayout) findViewById(R.id.btnFilter);
            ImageView btnFilterImg = (ImageView) findViewById(R.id.btnFilterImg);
            btnFilterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).actionBar().color(Color.parseColor("#ffffff")));
            btnFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //initialize intent
                    Intent intent = new Intent(mActivity, ReportFilterActivity.class);
                    intent.putExtra(EXTRA_REPORT_ID, mReportId);
                    // Request code 9879 must match the check in onActivityResult.
                    mActivity.startActivityForResult(intent, 9879);
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a RESULT_OK from the filter screen is handled; a cancelled filter leaves the
        // conditions and chart as they were.
        if (requestCode == 9879 && resultCode == Activity.RESULT_OK) {
            // The returned conditions, read from the reportCondition extra, replace the view's
            // list, and reload fetches the report again with them.
            ArrayList<ReportFilterCondition> conditions = data.getParcelableArrayListExtra("reportCondition");
            reportView.setConditions(conditions);
            reportView.reload(mActivity);
        }
    }
}
