/*
 * Shows one report in a ReportView, taking the report id and a filter flag from the launching
 * intent. The toolbar has a close button, a popup menu for changing the chart type or sharing, and
 * a filter button that is only set up for filterable reports. A new chart type is saved through
 * ReportDataLocal and redrawn without fetching. Conditions returned by ReportFilterActivity are
 * handed to the view, which then reloads from the server.
 */
package com.zenrobex.crm.Module.Report;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.ArrayList;

public class ReportViewActivity extends AppCompatActivity {
    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Stays empty when the extra is missing, which makes ReportView.build show its select-a-chart
     * message instead of loading anything.
     */
    private String mReportId = "";
    private boolean mReportIsFilter = false;
    public static final String EXTRA_REPORT_ID = "reportId";
    public static final String EXTRA_REPORT_IS_FILTER = "reportIsFilter";

    ReportView reportView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report_view);

        mActivity = this;
        mContext = getApplicationContext();

        Bundle extras = getIntent().getExtras();

        if (extras != null) {
            mReportId = extras.getString(EXTRA_REPORT_ID, "");
            mReportIsFilter = extras.getBoolean(EXTRA_REPORT_IS_FILTER, false);
        }

        reportView = findViewById(R.id.reportView);
        // The same id is passed as the local storage key and the server id, so cached data and
        // conditions are looked up under the report's own id.
        reportView.build(mActivity, mReportId, mReportId);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);

        // The default navigation icon is removed; the close button with a back arrow below takes
        // its place.
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_view_report));

        FrameLayout btnClose = findViewById(R.id.btnClose);

        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);

        // Icons are sized in raw pixels, 56 by 56, not in dp.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);

            return null;
        }));

        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(view -> finish());

        FrameLayout btnMenu = findViewById(R.id.btnMenu);

        ImageView btnMoreImg = findViewById(R.id.btnMenuImg);

        btnMoreImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);

            return null;
        }));

        // Item ids 2 and 3 are the values the switch below compares against.
        final PopupMenu popupMenu = new PopupMenu(mActivity, btnMenu);

        popupMenu.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_chart_type)));

        popupMenu.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));

        btnMenu.setOnClickListener(v -> popupMenu.show());

        popupMenu.setOnMenuItemClickListener(menuItem -> {
            switch (menuItem.getItemId()) {
                case 2:
                    // The chosen type is saved under mReportId, the same id the view uses as its
                    // storage key, then applied in memory and redrawn from the current data.
                    ReportType.selectChartType(mActivity, type -> {
                        ReportDataLocal.updateChartType(mContext, mReportId, type);

                        reportView.setChartType(type);

                        reportView.drawChart(mActivity);
                    });

                    break;
                case 3:
                    reportView.shareChart(mActivity);

                    break;
                case 4:
                    Utility.showToastInThread(mActivity, "coming soon", 1000);
                    break;
                default:
                    break;
            }

            return false;
        });

        // The filter button is only given an icon and click handler when the intent marks the
        // report as filterable.
        if (mReportIsFilter) {
            FrameLayout btnFilter = findViewById(R.id.btnFilter);

            ImageView btnFilterImg = findViewById(R.id.btnFilterImg);

            btnFilterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);

                return null;
            }));

            btnFilter.setOnClickListener(view -> {
                Intent intent = new Intent(mActivity, ReportFilterActivity.class);

                intent.putExtra(EXTRA_REPORT_ID, mReportId);

                // Started from this activity, so the result arrives in onActivityResult below with
                // REQUEST_FILTER.
                mActivity.startActivityForResult(intent, ReportFilterActivity.REQUEST_FILTER);
            });
        }
    }

    /**
     * Only an OK result from the filter screen changes anything; the reportCondition list replaces
     * the view's conditions and starts a fresh fetch, while a cancelled result keeps the current
     * chart.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        if (requestCode == ReportFilterActivity.REQUEST_FILTER) {
            if (resultCode == RESULT_OK) {
                ArrayList<ReportFilterCondition> conditions = intent.getParcelableArrayListExtra("reportCondition");

                reportView.setConditions(conditions);

                reportView.reload(mActivity);
            }
        }
    }
}
