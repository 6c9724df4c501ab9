/*
 * Runs the settings screen for a dashboard report block, where the user picks a report and a chart
 * type and edits the report's filter values. onCreate reads the block id, title and report
 * settings from the arguments. onCreateView builds the filter list, loads the conditions saved for
 * this block and starts fetching the report's filter fields, which getFields merges with those
 * conditions on the UI thread. A report picked in ReportSelectActivity comes back through
 * onBlockResult, which swaps the report id and title and fetches fields again. getNewConfig turns
 * the current choice into config entries and stores the edited conditions, but only once fields
 * have loaded.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockConfig;
import com.garralin.crm.Module.Report.Report;
import com.garralin.crm.Module.Report.ReportDataLocal;
import com.garralin.crm.Module.Report.ReportFilterAdapter;
import com.garralin.crm.Module.Report.ReportFilterCondition;
import com.garralin.crm.Module.Report.ReportFilterConditionLocal;
import com.garralin.crm.Module.Report.ReportFilterField;
import com.garralin.crm.Module.Report.ReportSelectActivity;
import com.garralin.crm.Module.Report.ReportType;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class ReportBlockManageFragment extends Fragment implements IBlockManageFragment {
    Activity mActivity;
    Context mContext;

    /**
     * Backing list handed to the adapter; while a fetch is running it holds a single null entry.
     */
    private List<ReportFilterField> mItems = new ArrayList<>();
    /**
     * Conditions previously stored for this block, loaded in onCreateView and copied onto fetched
     * fields by mergeFieldAndCondition.
     */
    private ArrayList<ReportFilterCondition> mConditions = new ArrayList<>();
    /**
     * Becomes true only after fetched fields are merged and shown; getNewConfig checks it so the
     * adapter's contents are stored only when they are real fields.
     */
    private boolean isLoadedCondition = false;

    private int mBlockId;
    private String mBlockTitle;
    /**
     * String resource id for the title; 0 means the plain text in mBlockTitle is used instead.
     */
    private int mBlockTitleRes;

    private RecyclerView mRecyclerView;
    private ReportFilterAdapter mItemAdapter;
    /**
     * Handle of the latest filter-field request, kept so it can be cancelled.
     */
    private WebService mWebService;

    private String mReportId;
    private ReportType mReportType;
    private TextView txtReportTitle;
    private TextView txtReportType;

    public ReportBlockManageFragment() {
    }

    /**
     * Acts as a factory: it builds and returns a new fragment with the given arguments and leaves
     * this instance unchanged.
     */
    @Override
    public IBlockManageFragment newInstance(Bundle args) {
        Fragment fragment = new ReportBlockManageFragment();
        fragment.setArguments(args);
        return (IBlockManageFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            // Bundle.getInt returns 0 for a missing key, so a missing title resource falls back to
            // mBlockTitle.
            mBlockId = args.getInt("blockId");
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");

            mReportId = args.getString("id");
            String reportType = args.getString("type");
            mReportType = ReportType.getValue(reportType);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_block_manage_report, container, false);

        mActivity = getActivity();
        mContext = getContext();

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ReportFilterAdapter(mActivity, new LinkedList<>());
        mRecyclerView.setAdapter(mItemAdapter);

        // Loaded before getFields runs so the merge has the stored values; the block id is turned
        // into a string key.
        mConditions = ReportFilterConditionLocal.select(mContext, String.valueOf(mBlockId));

        createReportSelector(view.findViewById(R.id.layout_select_report));
        createReportTypeSelector(view.findViewById(R.id.layout_select_chart));

        // Must come after the adapter is created, because getFields writes to mItemAdapter at
        // once.
        getFields();

        return view;
    }

    /**
     * Builds two entries, "id" and "type", for the new block id, while cached chart data and
     * conditions are deleted and stored under the current mBlockId.
     */
    @Override
    public List<BlockConfig> getNewConfig(int newBlockId) {
        List<BlockConfig> configs = new LinkedList<>();
        configs.add(new BlockConfig().setBlockId(newBlockId).setKey("id").setValue(mReportId));
        configs.add(new BlockConfig().setBlockId(newBlockId).setKey("type").setValue(mReportType.getValue()));

        // Clear cached chart data
        ReportDataLocal.delete(mContext, String.valueOf(mBlockId));

        // Before the fetch finishes the adapter holds only the null entry, so skipping the save
        // leaves the stored conditions as they were.
        if (isLoadedCondition) {
            // Save Conditions
            ArrayList<ReportFilterCondition> conditions = mItemAdapter.getCondition(String.valueOf(mBlockId));
            ReportFilterConditionLocal.insertAll(mContext, String.valueOf(mBlockId), conditions);
        }

        return configs;
    }

    @Override
    public String getNewTitle() {
        return mBlockTitle;
    }

    @Override
    public int getNewTitleRes() {
        return mBlockTitleRes;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK && requestCode == ReportSelectActivity.REQUEST_CODE_SELECT_REPORT) {
            Report report = (Report) data.getSerializableExtra(ReportSelectActivity.EXTRA_SELECTED_REPORT);

            mBlockTitle = report.name;
            // Set to 0 so the chosen report's name is the title from now on: getNewTitle returns
            // it and getNewTitleRes returns 0.
            mBlockTitleRes = 0;
            mReportId = report.code;

            // Views and the adapter are touched here, so the work is posted to the UI thread.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    FontFace.instance.setFont(txtReportTitle, mBlockTitle);
                    // Fetches fields for the new report id; mConditions still holds this block's
                    // stored conditions, so values carry over wherever field and table names
                    // match.
                    getFields();
                }
            });
        }
    }

    /**
     * Sets up the report row, which has imgIcon, txtTitle and txtValue views; txtValue is kept as
     * txtReportTitle so onBlockResult can change its text later.
     */
    private void createReportSelector(View view) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtReportTitle = (TextView) view.findViewById(R.id.txtValue);

        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_file_chart).color(Color.parseColor("#666666")));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_report));

        // A non-zero title resource takes precedence over the stored title text.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtReportTitle, getString(mBlockTitleRes));
        }
        else {
            FontFace.instance.setFont(txtReportTitle, mBlockTitle);
        }

        txtReportTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent filterIntent = new Intent(mActivity, ReportSelectActivity.class);
                // Started from the activity rather than the fragment, so Android delivers the
                // result to the activity's onActivityResult.
                mActivity.startActivityForResult(filterIntent, ReportSelectActivity.REQUEST_CODE_SELECT_REPORT);
            }
        });
    }

    /**
     * Sets up the chart-type row with the same three views; picking a type only changes
     * mReportType and its label and does not fetch fields again.
     */
    private void createReportTypeSelector(View view) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtReportType = (TextView) view.findViewById(R.id.txtValue);

        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_chart_bar).color(Color.parseColor("#666666")));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_chart_type));
        FontFace.instance.setFont(txtReportType, ReportType.getName(mContext, mReportType));

        txtReportType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ReportType.selectChartType(mActivity, new ReportType.onSelectChartTypeListener() {
                    @Override
                    public void select(ReportType reportType) {
                        mReportType = reportType;
                        FontFace.instance.setFont(txtReportType, ReportType.getName(mContext, mReportType));
                    }
                });
            }
        });
    }

    /**
     * Shows a single null entry, then fetches fields for mReportId. On success the list is
     * replaced and merged on the UI thread and the flag is set. On error only a toast is shown, so
     * the flag stays false and getNewConfig stores no conditions.
     */
    private void getFields() {
        isLoadedCondition = false;
        mItems.clear();
        mItems.add(null);
        mItemAdapter.setItems(mItems);
        mItemAdapter.notifyDataSetChanged();

        // Each call cancels the earlier request and replaces mWebService, so onDestroy cancels the
        // most recent request.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = ReportFilterField.select(mActivity, mReportId, new ReportFilterField.selectFromServerCallback() {
            @Override
            public void success(final List<ReportFilterField> items) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItems.clear();
                        mItems.addAll(items);

                        mergeFieldAndCondition(mItems, mConditions);

                        mItemAdapter.setItems(mItems);
                        mItemAdapter.notifyDataSetChanged();

                        isLoadedCondition = true;
                    }
                });

                // Logged on the callback's own thread, outside the posted runnable.
                AnalyticsUtility.setEvent(mActivity, "report", "get Conditions");
            }

            @Override
            public void error(String text) {
                Utility.showToastInThread(mActivity, text, 1000);
            }
        });
    }

    /**
     * For each field, blanks Value1 and Value2, then copies them from the first condition whose
     * FieldName and TableName both match. For example, field (Amount, Invoice) with condition
     * (Amount, Invoice, "10", "50") ends with "10" and "50", and a field with no match ends with
     * two empty strings. Blanking first stops values left over from an earlier report from staying
     * on the field.
     */
    private void mergeFieldAndCondition(List<ReportFilterField> items, ArrayList<ReportFilterCondition> conditions) {
        for (ReportFilterField item : items) {
            item.Value1 = "";
            item.Value2 = "";

            for (ReportFilterCondition condition : conditions) {
                if (item.FieldName.equals(condition.FieldName) && item.TableName.equals(condition.TableName)) {
                    item.Value1 = condition.Value1;
                    item.Value2 = condition.Value2;
                    break;
                }
            }
        }
    }

    /**
     * Cancels the request started by the most recent getFields call, if there is one.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }
}
