/*
 * Renders one saved report as a line, pie, horizontal bar or vertical column chart, using cached
 * data when present and otherwise fetching it from the server. The optional setters run first,
 * then build inflates the layout and loads the cached conditions and data, then either draws the
 * cache or calls reload. reload starts a WebService request; on success it caches the result and
 * calls drawChart, which shows exactly one of the four charts and fills it through the matching
 * create method. mReportData's chartType is the shared state read by drawChart and shareChart and
 * changed by setChartType, so a caller changing the type must redraw afterwards.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class ReportView extends LinearLayout {

    private Context mContext;
    /**
     * Local key for ReportFilterConditionLocal and ReportDataLocal lookups, as opposed to
     * mReportId, which is the id sent with the server request.
     */
    private String mId;
    private String mReportId;
    /**
     * Handle of the most recent reload request, kept so it can be cancelled when the view leaves
     * the window.
     */
    private WebService mWebService;
    private RelativeLayout layout_progress, btnReload, layoutChart;
    private Button btnTryAgain;
    private TextView txtMessage, txtTitle;
    private Typeface mTypeface;
    private ReportType reportType;
    private int titleBackgroundColor;
    /**
     * Data currently drawn; null until a cache hit in build or a successful reload, and every
     * drawing or sharing method returns early while it is null.
     */
    private ReportData mReportData;
    private ArrayList<ReportFilterCondition> mConditions = new ArrayList<>();
    /**
     * Palette for all four chart types, filled in init; MPAndroidChart picks a data set's color by
     * index modulo the list size, so a fifth pie slice reuses the first color.
     */
    private ArrayList<Integer> MATERIAL_COLORS = new ArrayList<Integer>();
    private boolean mShowTitle = true;

    private HorizontalBarChart mBarChart;
    private BarChart mColumnChart;
    private PieChart mPieChart;
    private LineChart mLineChart;

    public ReportView(Context context) {
        this(context, null);
    }

    public ReportView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReportView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Runs from the constructor, so the palette and default title background exist before any
     * setter or build call.
     */
    public void init(Context context) {
        mContext = context;
        mTypeface = FontFace.instance.getFont();
        MATERIAL_COLORS.add(Utility.rgb("#2ecc71"));
        MATERIAL_COLORS.add(Utility.rgb("#f1c40f"));
        MATERIAL_COLORS.add(Utility.rgb("#e74c3c"));
        MATERIAL_COLORS.add(Utility.rgb("#3498db"));
        titleBackgroundColor = Color.parseColor("#eeeeee");
    }

    /**
     * Read only inside build, so it must be called before build to affect the title.
     */
    public ReportView setTitleBackgroundColor(int titleBackgroundColor) {
        this.titleBackgroundColor = titleBackgroundColor;
        return this;
    }

    /**
     * Overrides the chart type of both cached and freshly fetched data; while null, the stored
     * chart type is kept.
     */
    public ReportView setReportType(ReportType reportType) {
        this.reportType = reportType;
        return this;
    }

    public ReportView setReportId(String reportId) {
        this.mReportId = reportId;
        return this;
    }

    /**
     * Re-reads the filter conditions saved under mId, so it only works after build has set mId.
     */
    public ReportView reloadCondition() {
        this.mConditions = ReportFilterConditionLocal.select(mContext, mId);
        return this;
    }

    /**
     * Must precede build, because both the margin step in build and the title step in drawChart
     * read it.
     */
    public ReportView setShowTitle(boolean status) {
        this.mShowTitle = status;
        return this;
    }

    /**
     * Inflates the report layout into this view, wires the controls and chooses the first state: a
     * hint when there is no report id, a server fetch when nothing is cached, or an immediate draw
     * of the cached data with a reload button showing when it was last updated.
     */
    public void build(final Activity activity, String id, String reportID) {
        View view = activity.getLayoutInflater().inflate(R.layout.view_report_show, null);
        addView(view);

        mId = id;
        mReportId = reportID;
        layout_progress = (RelativeLayout) view.findViewById(R.id.layout_progress);
        txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        // Reading the colour here means later setTitleBackgroundColor calls leave the title
        // unchanged.
        txtTitle.setBackgroundColor(titleBackgroundColor);
        layoutChart = (RelativeLayout) view.findViewById(R.id.layoutChart);
        mBarChart = (HorizontalBarChart) view.findViewById(R.id.barChart);
        mPieChart = (PieChart) view.findViewById(R.id.pieChart);
        mLineChart = (LineChart) view.findViewById(R.id.lineChart);
        mColumnChart = (BarChart) view.findViewById(R.id.columnChart);
        // Conditions and cached data are loaded under the local id before any fetch, so the first
        // reload already sends the saved filters.
        mConditions = ReportFilterConditionLocal.select(mContext, mId);
        mReportData = ReportDataLocal.select(mContext, mId);
        btnReload = (RelativeLayout) view.findViewById(R.id.btnReload);
        btnTryAgain = (Button) view.findViewById(R.id.btnTryAgain);
        txtMessage = (TextView) view.findViewById(R.id.txtMessage);
        FontFace.instance.setFont(btnTryAgain);

        //reload
        btnTryAgain.setVisibility(GONE);
        btnTryAgain.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                reload(activity);
            }
        });
        // An empty report id means no chart has been chosen: a hint is shown and the method
        // returns before the margin step below.
        if (mReportId.equals("")) {
            FontFace.instance.setFont(txtMessage, activity.getString(R.string.abc_select_chart_for_show));
            txtMessage.setVisibility(VISIBLE);
            return;
        } else {
            txtMessage.setVisibility(GONE);
            if (mReportData == null) {
                reload(activity);
            } else {
                // The caller's type wins over the cached one, e.g. a cached pie drawn with
                // reportType bar shows as bar.
                if (reportType != null) {mReportData.chartType = reportType;}
                ImageView imgReload = (ImageView) view.findViewById(R.id.imgReload);
                TextView txtReload = (TextView) view.findViewById(R.id.txtReload);
                btnReload.setVisibility(VISIBLE);
                imgReload.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_refresh).color(Color.parseColor("#999999")));
                FontFace.instance.setFont(txtReload, activity.getString(R.string.abc_last_update_date, mReportData.lastUpdateDate, mReportData.lastUpdateTime));

                btnReload.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reload(activity);
                    }
                });

                // Draws the cache with no network call; refreshing it is left to the reload
                // button.
                drawChart(activity);
            }
        }
        //margins
        if (!mShowTitle) {
            // With the title hidden, the reload button gets fresh WRAP_CONTENT params with 16dp
            // left, top and right margins and no bottom margin; fresh params carry no rules from
            // the layout file.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding16_pix = (int) Utility.convertDpToPixel(16f, mContext);
            params.setMargins(padding16_pix, padding16_pix, padding16_pix, 0);
            btnReload.setLayoutParams(params);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancels only the request from the last reload; earlier ones are no longer referenced.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Shows the progress layout, hides the reload, retry and message controls on the UI thread,
     * then requests the report with the current mReportId and mConditions.
     */
    public void reload(final Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layout_progress.setVisibility(VISIBLE);
                btnReload.setVisibility(RelativeLayout.GONE);
                btnTryAgain.setVisibility(GONE);
                txtMessage.setVisibility(GONE);
            }
        });

        mWebService = ReportData.select(activity, mReportId, mConditions, new ReportData.selectFromServerCallback() {
            @Override
            public void success(ReportData reportData) {
                // The fresh data keeps the chart type last shown, then a type set with
                // setReportType overrides it; e.g. a previous line chart stays a line unless
                // reportType is set.
                if (mReportData != null) {reportData.chartType = mReportData.chartType;}
                if (reportType != null) {reportData.chartType = reportType;}
                // Stamps the local key before caching, so ReportDataLocal.insert files it under
                // the same id that build reads with ReportDataLocal.select.
                reportData.reportId = mId;
                ReportDataLocal.insert(mContext, reportData);
                // Assigned before drawChart, which reads the field rather than a parameter.
                mReportData = reportData;
                drawChart(activity);
                AnalyticsUtility.setEvent(activity, "report", "view");
            }

            @Override
            public void error(final String message) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        layout_progress.setVisibility(GONE);
                        // INVISIBLE rather than GONE keeps the chart area's space in the layout
                        // while the error is shown.
                        layoutChart.setVisibility(INVISIBLE);
                        // The error_no_chart message shows a permanent text; any other error
                        // offers the retry button, which calls reload again.
                        if (message.equals("error_no_chart")) {
                            FontFace.instance.setFont(txtMessage, activity.getString(R.string.abc_error_report_no_chart));
                            txtMessage.setVisibility(VISIBLE);
                        } else {
                            btnTryAgain.setVisibility(VISIBLE);
                        }
                    }
                });
            }
        });
    }

    /**
     * Replaces the list used by the next reload; nothing is fetched or redrawn until reload is
     * called.
     */
    public void setConditions(ArrayList<ReportFilterCondition> mConditions) {
        this.mConditions = mConditions;
    }

    /**
     * Ignored when no data is loaded, and it does not redraw; callers follow it with drawChart.
     */
    public void setChartType(ReportType chartType) {
        if (mReportData == null) {return;}
        mReportData.chartType = chartType;
    }

    /**
     * Captures the visible chart as a bitmap and offers it through an ACTION_SEND chooser as a
     * PNG; it does nothing without data, without a report id, or for a chart type outside the four
     * handled.
     */
    public void shareChart(Activity activity) {
        if (mReportData == null) {return;}
        if (mReportId.equals("")) {return;}
        Bitmap bmp;
        if (mReportData.chartType == ReportType.line) {
            bmp = mLineChart.getChartBitmap();
        } else if (mReportData.chartType == ReportType.pie) {
            bmp = mPieChart.getChartBitmap();
        } else if (mReportData.chartType == ReportType.bar) {
            bmp = mBarChart.getChartBitmap();
        } else if (mReportData.chartType == ReportType.column) {
            bmp = mColumnChart.getChartBitmap();
        } else {
            return;
        }

        // Utility.getImageUri turns the bitmap into a Uri that is attached as EXTRA_STREAM.
        Uri bmpUri = Utility.getImageUri(mContext, bmp);
        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_STREAM, bmpUri);
        intent.setType("image/png");
        activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.app_name)));
        AnalyticsUtility.setEvent(activity, "report", "share");
    }

    /**
     * Returns at once when there is no data; otherwise, on the UI thread, it hides all four
     * charts, shows and fills only the one matching chartType, and then hides the progress layout.
     */
    public void drawChart(final Activity activity) {
        if (mReportData == null) {return;}
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                layoutChart.setVisibility(VISIBLE);
                // The title is only made visible here, and only when mShowTitle is set.
                if (mShowTitle) {
                    txtTitle.setVisibility(VISIBLE);
                    FontFace.instance.setFont(txtTitle, mReportData.title);
                }
                mLineChart.setVisibility(GONE);
                mPieChart.setVisibility(GONE);
                mBarChart.setVisibility(GONE);
                mColumnChart.setVisibility(GONE);
                if (mReportData.chartType == ReportType.line) {
                    mLineChart.setVisibility(VISIBLE);
                    createLineChart();
                } else if (mReportData.chartType == ReportType.pie) {
                    mPieChart.setVisibility(VISIBLE);
                    createPieChart();
                } else if (mReportData.chartType == ReportType.bar) {
                    mBarChart.setVisibility(VISIBLE);
                    createBarChart();
                } else if (mReportData.chartType == ReportType.column) {
                    mColumnChart.setVisibility(VISIBLE);
                    createColumnChart();
                }
                // Reached for every chart type, so an unmatched type still clears the spinner but
                // leaves every chart hidden.
                layout_progress.setVisibility(GONE);
            }
        });
    }

    //pie chart
    private void createPieChart() {
        // Each yValues item becomes an entry whose x index is its position, paired with the label
        // at the same position in xValues; intValue drops any fractional part, e.g. a double value
        // of 12.7 is plotted as 12.
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = mReportData.xValues;
        for (int i = 0; i <= mReportData.yValues.size() - 1; i++)
            yVals1.add(new BarEntry(mReportData.yValues.get(i).intValue(), i));
        // yValueStr labels the data set in the legend and xValueStr becomes the chart description.
        PieDataSet dataSet = new PieDataSet(yVals1, mReportData.yValueStr);
        // 3 pixels of gap between slices and a 5-pixel outward shift when a slice is highlighted.
        dataSet.setSliceSpace(3f);
        dataSet.setSelectionShift(5f);
        dataSet.setColors(MATERIAL_COLORS);
        dataSet.setValueTypeface(mTypeface);
        PieData data = new PieData(xVals, dataSet);
        data.setValueTextSize(11f);
        data.setValueTextColor(Color.WHITE);
        data.setValueTypeface(mTypeface);
        mPieChart.setDescription(mReportData.xValueStr);
        mPieChart.setData(data);
        // Clears any highlight left over from the previous data before redrawing.
        mPieChart.highlightValues(null);
        mPieChart.invalidate();
        // Animates the values in along the y axis over 1500 ms.
        mPieChart.animateY(1500);
        mPieChart.setDescriptionTypeface(mTypeface);
        mPieChart.setCenterTextTypeface(mTypeface);
        Legend legend = mPieChart.getLegend();
        legend.setTypeface(mTypeface);
    }


    /**
     * Builds the line data in the same way as the pie, then styles both axes and the legend with
     * the app font and puts x labels at the bottom without vertical grid lines.
     */
    private void createLineChart() {
        ArrayList<Entry> yVals1 = new ArrayList<Entry>();
        ArrayList<String> xVals = mReportData.xValues;
        // Same conversion as the pie: position becomes the x index and each value is truncated to
        // an int.
        for (int i = 0; i <= mReportData.yValues.size() - 1; i++)
            yVals1.add(new Entry(mReportData.yValues.get(i).intValue(), i));
        LineDataSet set1 = new LineDataSet(yVals1, mReportData.yValueStr);
        set1.setColors(MATERIAL_COLORS);
        set1.setValueTypeface(mTypeface);
        LineData data = new LineData(xVals, set1);
        data.setValueTextSize(10f);
        data.setValueTypeface(mTypeface);
        mLineChart.setDescription(mReportData.xValueStr);
        mLineChart.setData(data);
        mLineChart.highlightValues(null);
        mLineChart.invalidate();
        mLineChart.animateY(1500);
        Legend l = mLineChart.getLegend();
        mLineChart.setDescriptionTypeface(mTypeface);
        mLineChart.setBackgroundColor(Color.WHITE);
        mLineChart.setGridBackgroundColor(Color.WHITE);
        //XAxis
        XAxis xAxis = mLineChart.getXAxis();
        xAxis.setTypeface(mTypeface);
        xAxis.setTextSize(10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.disableGridDashedLine();
        // Keeps at least 3 label-widths between x labels, so the library skips labels when they
        // would crowd.
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setDrawGridLines(false);
        // Shifts the first and last x labels inward so they are not cut off at the chart edges.
        xAxis.setAvoidFirstLastClipping(true);
        //yAxis
        mLineChart.getAxisLeft().setTypeface(mTypeface);
        mLineChart.getAxisRight().setTypeface(mTypeface);
        l.setTypeface(mTypeface);
    }

    /**
     * Vertical column variant: same entry building and axis styling as the line chart, drawn on a
     * BarChart.
     */
    private void createColumnChart() {
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> xVals = mReportData.xValues;
        for (int i = 0; i <= mReportData.yValues.size() - 1; i++)
            yVals1.add(new BarEntry(mReportData.yValues.get(i).intValue(), i));
        BarDataSet set = new BarDataSet(yVals1, mReportData.yValueStr);
        // Gap between bars is 35% of the bar width.
        set.setBarSpacePercent(35f);
        set.setColors(MATERIAL_COLORS);
        set.setValueTypeface(mTypeface);
        BarData data = new BarData(xVals, set);
        data.setValueTextSize(10f);
        data.setValueTypeface(mTypeface);
        mColumnChart.setDescription(mReportData.xValueStr);
        mColumnChart.setData(data);
        mColumnChart.highlightValues(null);
        mColumnChart.invalidate();
        mColumnChart.animateY(1500);
        Legend l = mColumnChart.getLegend();
        mColumnChart.setDescriptionTypeface(mTypeface);
        mColumnChart.setBackgroundColor(Color.WHITE);
        mColumnChart.setGridBackgroundColor(Color.WHITE);
        //XAxis
        XAxis xAxis = mColumnChart.getXAxis();
        xAxis.setTypeface(mTypeface);
        xAxis.setTextSize(10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.disableGridDashedLine();
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        //yAxis
        mColumnChart.getAxisLeft().setTypeface(mTypeface);
        mColumnChart.getAxisRight().setTypeface(mTypeface);
        l.setTypeface(mTypeface);
    }

    /**
     * Horizontal bar variant: same entries and styling as the column chart, drawn on a
     * HorizontalBarChart.
     */
    private void createBarChart() {
        ArrayList<BarEntry> yVals1 = new ArrayList<BarEntry>();
        ArrayList<String> xVals = mReportData.xValues;
        for (int i = 0; i <= mReportData.yValues.size() - 1; i++)
            yVals1.add(new BarEntry(mReportData.yValues.get(i).intValue(), i));
        BarDataSet set = new BarDataSet(yVals1, mReportData.yValueStr);
        set.setBarSpacePercent(35f);
        set.setColors(MATERIAL_COLORS);
        set.setValueTypeface(mTypeface);
        BarData data = new BarData(xVals, set);
        data.setValueTextSize(10f);
        data.setValueTypeface(mTypeface);
        mBarChart.setDescription(mReportData.xValueStr);
        mBarChart.setData(data);
        mBarChart.highlightValues(null);
        mBarChart.invalidate();
        mBarChart.animateY(1500);
        Legend l = mBarChart.getLegend();
        mBarChart.setDescriptionTypeface(mTypeface);
        mBarChart.setBackgroundColor(Color.WHITE);
        mBarChart.setGridBackgroundColor(Color.WHITE);
        //XAxis
        XAxis xAxis = mBarChart.getXAxis();
        xAxis.setTypeface(mTypeface);
        xAxis.setTextSize(10f);
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setEnabled(true);
        xAxis.disableGridDashedLine();
        xAxis.setSpaceBetweenLabels(3);
        xAxis.setDrawGridLines(false);
        xAxis.setAvoidFirstLastClipping(true);
        //yAxis
        mBarChart.getAxisLeft().setTypeface(mTypeface);
        mBarChart.getAxisRight().setTypeface(mTypeface);
        l.setTypeface(mTypeface);
    }
}
