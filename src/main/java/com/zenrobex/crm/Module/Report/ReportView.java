/*
 * Renders one saved report as a line, pie, horizontal bar or column chart inside a LinearLayout,
 * fetching its data from the server when no local copy exists. build must run first: it inflates
 * the layout, binds every child view and loads the filter conditions and cached ReportData stored
 * under mId. With no cached data, reload sends mReportId and mConditions to the server, saves the
 * result locally and calls drawChart. drawChart shows only the chart matching
 * mReportData.chartType and fills it through one of the create methods. mReportData and
 * mConditions are the state that reload, drawChart, setChartType and shareChart all read and
 * replace.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;
import com.github.mikephil.charting.formatter.ValueFormatter;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;

public class ReportView extends LinearLayout {
    private Typeface mTypeface;
    private Context mContext;
    /**
     * mId keys the locally stored conditions and data and is written into fetched data as
     * reportId; mReportId is the id sent to the server, and an empty value means no chart has been
     * chosen.
     */
    private String mId, mReportId;
    private TextView txtTitle;
    private LineChart mLineChart;
    private PieChart mPieChart;
    private HorizontalBarChart mBarChart;
    private BarChart mColumnChart;
    /**
     * Optional chart type override; when non-null it replaces the chart type of both cached and
     * freshly fetched data.
     */
    private ReportType reportType;
    private boolean mShowTitle;
    private int titleBackgroundColor;
    /**
     * Null until loaded from the local store or the server; drawChart, setChartType and shareChart
     * do nothing while it is null.
     */
    private ReportData mReportData;
    private RelativeLayout layout_progress, layoutChart, btnReload;
    private Button btnTryAgain;
    private TextView txtMessage;

    /**
     * Filter conditions sent with every reload; build, reloadCondition and setConditions each
     * replace the whole list.
     */
    private ArrayList<ReportFilterCondition> mConditions = new ArrayList<>();

    /**
     * Four colors applied to entries in order; the chart library cycles them by index, so a fifth
     * entry reuses the first color.
     */
    private ArrayList<Integer> MATERIAL_COLORS = new ArrayList<>();

    /**
     * Keeps the most recent request so onDetachedFromWindow can cancel it; only reload assigns it.
     */
    private WebService mWebService;

    public ReportView(Context context) {
        this(context, null);
    }


    public ReportView(Context context, AttributeSet attr) {
        this(context, attr, 0);
    }

    /**
     * All three constructors end here, so init runs once for each instance, whether it is built in
     * code or inflated from XML.
     */
    public ReportView(Context context, AttributeSet attr, int defStyleAttr) {
        super(context, attr, defStyleAttr);

        init(context);
    }

    /**
     * Sets defaults that the chained setters may change; they must be set before build, which
     * applies the title color and reads mShowTitle.
     */
    public void init(Context context) {
        mShowTitle = true;

        mContext = context;

        mTypeface = FontFace.instance.getFont();

        MATERIAL_COLORS.add(Utility.rgb("#2ecc71"));
        MATERIAL_COLORS.add(Utility.rgb("#f1c40f"));
        MATERIAL_COLORS.add(Utility.rgb("#e74c3c"));
        MATERIAL_COLORS.add(Utility.rgb("#3498db"));

        titleBackgroundColor = Color.parseColor("#eeeeee");
    }

    public ReportView setTitleBackgroundColor(int color) {
        titleBackgroundColor = color;

        return this;
    }

    public ReportView setReportType(ReportType type) {
        reportType = type;

        return this;
    }

    /**
     * build overwrites mReportId, so this only affects later reload and shareChart calls when used
     * after build.
     */
    public ReportView setReportId(String id) {
        mReportId = id;

        return this;
    }

    /**
     * Only re-reads the saved conditions for mId; nothing is fetched or redrawn until reload is
     * called.
     */
    public ReportView reloadCondition() {
        mConditions = ReportFilterConditionLocal.select(mContext, mId);
        return this;
    }

    public ReportView setShowTitle(boolean show) {
        mShowTitle = show;

        return this;
    }

    /**
     * Ends in one of three states: an empty report id shows the select-a-chart message, no cached
     * data starts a fetch, and cached data is drawn at once with a reload button showing its last
     * update time.
     */
    public void build(Activity activity, String id, String report_id) {
        LayoutInflater inflater = activity.getLayoutInflater();

        View v = inflater.inflate(R.layout.view_report_show, null);

        addView(v);

        mId = id;

        mReportId = report_id;

        layout_progress = v.findViewById(R.id.layout_progress);

        txtTitle = v.findViewById(R.id.txtTitle);
        // The color is applied only here, so setTitleBackgroundColor has no visible effect after
        // build.
        txtTitle.setBackgroundColor(titleBackgroundColor);

        layoutChart = v.findViewById(R.id.layoutChart);

        mBarChart = v.findViewById(R.id.barChart);

        mPieChart = v.findViewById(R.id.pieChart);

        mLineChart = v.findViewById(R.id.lineChart);

        mColumnChart = v.findViewById(R.id.columnChart);

        // Conditions and cached data are both looked up by mId, not by the server report id.
        mConditions = ReportFilterConditionLocal.select(mContext, mId);

        mReportData = ReportDataLocal.select(mContext, mId);

        btnReload = v.findViewById(R.id.btnReload);

        btnTryAgain = v.findViewById(R.id.btnTryAgain);

        txtMessage = v.findViewById(R.id.txtMessage);

        FontFace.instance.setFont(btnTryAgain);

        // Hidden at first; only a failed reload other than the no-chart error shows it again.
        btnTryAgain.setVisibility(GONE);

        btnTryAgain.setOnClickListener(view -> reload(activity));

        // report_id must be non-null, since isEmpty on null throws a NullPointerException.
        if (mReportId.isEmpty()) {
            FontFace.instance.setFont(txtMessage, activity.getString(R.string.abc_select_chart_for_show));

            txtMessage.setVisibility(View.VISIBLE);

            // This early return also skips the margin change for a hidden title below.
            return;
        } else {
            txtMessage.setVisibility(GONE);

            if (mReportData == null) {
                reload(activity);
            } else {
                // The override only changes the in-memory copy; the stored copy keeps its own
                // chart type.
                if (reportType != null) {
                    mReportData.chartType = reportType;
                }

                ImageView imgReload = v.findViewById(R.id.imgReload);

                TextView txtReload = v.findViewById(R.id.txtReload);

                btnReload.setVisibility(VISIBLE);

                // The configuration lambda returns null because Java has no Unit value to hand
                // back to the Kotlin block that apply expects.
                imgReload.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_refresh).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#999999")));

                    return null;
                }));


                FontFace.instance.setFont(txtReload, activity.getString(R.string.abc_last_update_date,
                        mReportData.lastUpdateDate, mReportData.lastUpdateTime));

                btnReload.setOnClickListener(view -> reload(activity));

                drawChart(activity);
            }
        }

        // With the title hidden, the reload button gets wrap-content size and 16 dp converted to
        // pixels as its left, top and right margins, with none at the bottom.
        if (!mShowTitle) {
            RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );

            int margin = (int) Utility.convertDpToPixel(16, mContext);

            lp.setMargins(margin, margin, margin, 0);

            btnReload.setLayoutParams(lp);
        }
    }

    /**
     * Cancels the last request started by reload when the view leaves its window; if reload never
     * ran the field is null and nothing happens.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * runOnUiThread runs the block at once when already on the UI thread and otherwise posts it,
     * so the progress state is shown before or while the request starts.
     */
    public void reload(Activity activity) {
        activity.runOnUiThread(() -> {
            layout_progress.setVisibility(View.VISIBLE);

            btnReload.setVisibility(View.GONE);

            btnTryAgain.setVisibility(View.GONE);

            txtMessage.setVisibility(View.GONE);
        });

        mWebService = ReportData.select(activity, mReportId, mConditions, new ReportData.selectFromServerCallback() {
            @Override
            public void success(ReportData reportData) {
                // Chart type precedence is the override, then the previous data's type, then the
                // server's. Example: cached pie, no override, server sends line, so the chart
                // stays pie.
                if (mReportData != null) {
                    reportData.chartType = mReportData.chartType;
                }

                if (reportType != null) {
                    reportData.chartType = reportType;
                }

                // Stamping mId makes the saved copy carry the same id that build uses to look up
                // cached data.
                reportData.reportId = mId;

                ReportDataLocal.insert(mContext, reportData);

                mReportData = reportData;

                drawChart(activity);

                AnalyticsUtility.setEvent(activity, "report", "view");
            }

            @Override
            public void error(String error_message) {
                activity.runOnUiThread(() -> {
                    layout_progress.setVisibility(View.GONE);

                    // INVISIBLE keeps the chart area's space in the layout, unlike GONE, so the
                    // message or button appears without the layout collapsing.
                    layoutChart.setVisibility(View.INVISIBLE);

                    // error_message must be non-null; only the exact string error_no_chart shows
                    // the message, and any other error offers try-again.
                    if (error_message.equals("error_no_chart")) {
                        FontFace.instance.setFont(txtMessage, activity.getString(R.string.abc_error_report_no_chart));

                        txtMessage.setVisibility(View.VISIBLE);
                    } else {
                        btnTryAgain.setVisibility(View.VISIBLE);
                    }
                });
            }
        });
    }

    /**
     * Only stores the list; the caller must call reload for the new filter to take effect.
     */
    public void setConditions(ArrayList<ReportFilterCondition> conditions) {
        mConditions = conditions;
    }

    /**
     * Changes only the in-memory type; drawChart must be called afterwards to show it.
     */
    public void setChartType(ReportType reportType) {
        if (mReportData == null) return;

        mReportData.chartType = reportType;
    }

    /**
     * Sends the visible chart as a PNG through a chooser; it returns without action when there is
     * no data, no report id or an unrecognized chart type.
     */
    public void shareChart(Activity activity) {
        if (mReportData == null) return;

        if (mReportId.isEmpty()) return;

        Chart chart;

        if (mReportData.chartType == ReportType.line) {
            chart = mLineChart;
        } else if (mReportData.chartType == ReportType.pie) {
            chart = mPieChart;
        } else if (mReportData.chartType == ReportType.bar) {
            chart = mBarChart;
        } else if (mReportData.chartType == ReportType.column) {
            chart = mColumnChart;
        } else {
            return;
        }

        // getChartBitmap captures the chart as currently drawn, so it should follow a finished
        // drawChart.
        Uri imageUri = Utility.getImageUri(mContext, chart.getChartBitmap());

        Intent shareIntent = new Intent(Intent.ACTION_SEND);

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        shareIntent.putExtra(Intent.EXTRA_STREAM, imageUri);

        shareIntent.setType("image/png");

        activity.startActivity(Intent.createChooser(shareIntent, activity.getString(R.string.app_name)));

        AnalyticsUtility.setEvent(activity, "report", "share");
    }

    /**
     * All four charts are hidden first, so exactly one shows for a known type; an unknown type
     * leaves none visible but still hides the progress layout.
     */
    public void drawChart(Activity activity) {
        if (mReportData == null) return;

        activity.runOnUiThread(() -> {
            layoutChart.setVisibility(View.VISIBLE);

            // The title is only filled in when shown; otherwise its visibility stays as build and
            // the layout left it.
            if (mShowTitle) {
                txtTitle.setVisibility(VISIBLE);

                FontFace.instance.setFont(txtTitle, mReportData.title);
            }

            mLineChart.setVisibility(View.GONE);

            mPieChart.setVisibility(View.GONE);

            mBarChart.setVisibility(View.GONE);

            mColumnChart.setVisibility(View.GONE);

            if (mReportData.chartType == ReportType.line) {
                mLineChart.setVisibility(View.VISIBLE);

                createLineChart();
            } else if (mReportData.chartType == ReportType.pie) {
                mPieChart.setVisibility(View.VISIBLE);

                createPieChart();
            } else if (mReportData.chartType == ReportType.bar) {
                mBarChart.setVisibility(View.VISIBLE);

                createBarChart();
            } else if (mReportData.chartType == ReportType.column) {
                mColumnChart.setVisibility(View.VISIBLE);

                createColumnChart();
            }

            layout_progress.setVisibility(View.GONE);
        });
    }

    /**
     * Pairs yValues[i] with xValues[i] as the slice label, so xValues must be at least as long as
     * yValues. intValue truncates toward zero, so 12.7 becomes a 12 slice.
     */
    private void createPieChart() {
        ArrayList<PieEntry> entries = new ArrayList<>();

        for (int i = 0; i < mReportData.yValues.size(); i++) {
            entries.add(new PieEntry(mReportData.yValues.get(i).intValue(), mReportData.xValues.get(i)));
        }

        PieDataSet dataSet = new PieDataSet(entries, mReportData.yValueStr);

        dataSet.setSliceSpace(3f);

        dataSet.setSelectionShift(5f);

        dataSet.setColors(MATERIAL_COLORS);

        dataSet.setValueTypeface(mTypeface);

        PieData data = new PieData(dataSet);

        data.setValueTextSize(11f);

        data.setValueTextColor(Color.WHITE);

        data.setValueTypeface(mTypeface);

        Description description = new Description();

        description.setText(mReportData.xValueStr);

        description.setTypeface(mTypeface);

        mPieChart.setDescription(description);

        mPieChart.setData(data);

        // Clears any highlight left from earlier data before the chart redraws.
        mPieChart.highlightValues(null);

        mPieChart.invalidate();

        // animateY redraws the chart over 1500 ms as values grow from zero.
        mPieChart.animateY(1500);

        mPieChart.setCenterTextTypeface(mTypeface);

        mPieChart.getLegend().setTypeface(mTypeface);
    }

    /**
     * Uses the entry index as the x value and maps it back to a label. Example: xValues Jan, Feb,
     * Mar with yValues 5, 8, 3 gives points (0,5), (1,8), (2,3), and position 1 is labelled Feb.
     */
    private void createLineChart() {
        ArrayList<Entry> yVals = new ArrayList<>();

        for (int i = 0; i < mReportData.yValues.size(); i++) {
            yVals.add(new Entry(i, mReportData.yValues.get(i).intValue()));
        }

        LineDataSet dataSet = new LineDataSet(yVals, mReportData.yValueStr);

        dataSet.setColors(MATERIAL_COLORS);

        dataSet.setValueTypeface(mTypeface);

        LineData data = new LineData(dataSet);

        data.setValueTextSize(10f);

        data.setValueTypeface(mTypeface);

        Description description = new Description();

        description.setText(mReportData.xValueStr);

        description.setTypeface(mTypeface);

        mLineChart.setDescription(description);

        mLineChart.setData(data);

        mLineChart.highlightValues(null);

        mLineChart.invalidate();

        mLineChart.animateY(1500);

        mLineChart.setBackgroundColor(Color.WHITE);

        mLineChart.setGridBackgroundColor(Color.WHITE);

        XAxis xAxis = mLineChart.getXAxis();

        xAxis.setTypeface(mTypeface);

        xAxis.setTextSize(10f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setEnabled(true);

        xAxis.setDrawGridLines(false);

        // Forcing one label per category with granularity 1 puts labels on whole indices; with
        // three values they fall at 0, 1 and 2.
        xAxis.setLabelCount(mReportData.xValues.size(), true);

        xAxis.setGranularity(1f);

        xAxis.setAvoidFirstLastClipping(true);

        // Maps the entry index on the x axis to its label
        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                // The cast truncates, so 2.0 becomes index 2; positions outside the list, such as
                // 3 with three labels, get an empty label.
                int v = (int) value;

                if (v >= 0 && v < mReportData.xValues.size()) {
                    return mReportData.xValues.get(v);
                } else {
                    return "";
                }
            }
        });

        mLineChart.getAxisLeft().setTypeface(mTypeface);

        mLineChart.getAxisRight().setTypeface(mTypeface);

        mLineChart.getLegend().setTypeface(mTypeface);
    }

    /**
     * Vertical bar chart built the same way as the line chart, one bar per index with xValues as
     * axis labels.
     */
    private void createColumnChart() {
        ArrayList<BarEntry> yVals = new ArrayList<>();

        for (int i = 0; i < mReportData.yValues.size(); i++) {
            yVals.add(new BarEntry(i, mReportData.yValues.get(i).intValue()));
        }

        BarDataSet dataSet = new BarDataSet(yVals, mReportData.yValueStr);

        dataSet.setColors(MATERIAL_COLORS);

        dataSet.setValueTypeface(mTypeface);

        BarData data = new BarData(dataSet);

        data.setValueTextSize(10f);

        data.setValueTypeface(mTypeface);

        Description description = new Description();

        description.setText(mReportData.xValueStr);

        description.setTypeface(mTypeface);

        mColumnChart.setDescription(description);

        mColumnChart.setData(data);

        mColumnChart.highlightValues(null);

        mColumnChart.invalidate();

        mColumnChart.animateY(1500);

        mColumnChart.setBackgroundColor(Color.WHITE);

        mColumnChart.setGridBackgroundColor(Color.WHITE);

        XAxis xAxis = mColumnChart.getXAxis();

        xAxis.setTypeface(mTypeface);

        xAxis.setTextSize(10f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setEnabled(true);

        xAxis.setDrawGridLines(false);

        xAxis.setLabelCount(mReportData.xValues.size(), true);

        xAxis.setGranularity(1f);

        xAxis.setAvoidFirstLastClipping(true);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int v = (int) value;

                if (v >= 0 && v < mReportData.xValues.size()) {
                    return mReportData.xValues.get(v);
                } else {
                    return "";
                }
            }
        });

        mColumnChart.getAxisLeft().setTypeface(mTypeface);

        mColumnChart.getAxisRight().setTypeface(mTypeface);

        mColumnChart.getLegend().setTypeface(mTypeface);
    }

    /**
     * Same construction as the column chart but drawn on the HorizontalBarChart, so bars extend
     * sideways and the categories run along the side.
     */
    private void createBarChart() {
        ArrayList<BarEntry> yVals = new ArrayList<>();

        for (int i = 0; i < mReportData.yValues.size(); i++) {
            yVals.add(new BarEntry(i, mReportData.yValues.get(i).intValue()));
        }

        BarDataSet dataSet = new BarDataSet(yVals, mReportData.yValueStr);

        dataSet.setColors(MATERIAL_COLORS);

        dataSet.setValueTypeface(mTypeface);

        BarData data = new BarData(dataSet);

        data.setValueTextSize(10f);

        data.setValueTypeface(mTypeface);

        Description description = new Description();

        description.setText(mReportData.xValueStr);

        description.setTypeface(mTypeface);

        mBarChart.setDescription(description);

        mBarChart.setData(data);

        mBarChart.highlightValues(null);

        mBarChart.invalidate();

        mBarChart.animateY(1500);

        mBarChart.setBackgroundColor(Color.WHITE);

        mBarChart.setGridBackgroundColor(Color.WHITE);

        XAxis xAxis = mBarChart.getXAxis();

        xAxis.setTypeface(mTypeface);

        xAxis.setTextSize(10f);

        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);

        xAxis.setEnabled(true);

        xAxis.setDrawGridLines(false);

        xAxis.setLabelCount(mReportData.xValues.size(), true);

        xAxis.setGranularity(1f);

        xAxis.setAvoidFirstLastClipping(true);

        xAxis.setValueFormatter(new ValueFormatter() {
            @Override
            public String getFormattedValue(float value) {
                int v = (int) value;

                if (v >= 0 && v < mReportData.xValues.size()) {
                    return mReportData.xValues.get(v);
                } else {
                    return "";
                }
            }
        });

        mBarChart.getAxisLeft().setTypeface(mTypeface);

        mBarChart.getAxisRight().setTypeface(mTypeface);

        mBarChart.getLegend().setTypeface(mTypeface);
    }

}
