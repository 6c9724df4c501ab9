/*
 * Lets the user set up a dashboard report block by choosing a report, choosing a chart type and
 * editing the report's filter values. Filter fields are fetched from the server for the current
 * report id. They are then merged with conditions stored locally under this block's id. A report
 * chosen in ReportSelectActivity comes back through onBlockResult, which refetches the fields.
 * getNewConfig returns the id and type entries and deletes cached report data for the block. It
 * saves the adapter's conditions only when the last fetch succeeded.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockConfig;
import com.zenrobex.crm.Module.Report.Report;
import com.zenrobex.crm.Module.Report.ReportDataLocal;
import com.zenrobex.crm.Module.Report.ReportFilterAdapter;
import com.zenrobex.crm.Module.Report.ReportFilterCondition;
import com.zenrobex.crm.Module.Report.ReportFilterConditionLocal;
import com.zenrobex.crm.Module.Report.ReportFilterField;
import com.zenrobex.crm.Module.Report.ReportSelectActivity;
import com.zenrobex.crm.Module.Report.ReportType;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
 * Arguments read in onCreate must come from newInstance; the views, adapter and stored conditions
 * are built in onCreateView before any field request is made.
 */
public class ReportBlockManageFragment extends Fragment implements IBlockManageFragment {
    Activity mActivity;
    Context mContext;
    private int mBlockId;
    private String mBlockTitle;
    /**
     * A nonzero value means the title is shown from this string resource; zero means mBlockTitle
     * is shown as is.
     */
    private int mBlockTitleRes;
    private String mReportId;
    private ReportType mReportType;

    private TextView txtReportTitle;
    private TextView txtReportType;

    private final List<ReportFilterField> mItems = new ArrayList<>();
    private ReportFilterAdapter mItemAdapter;
    private WebService mWebService;

    /**
     * Conditions loaded once per view creation and reused by every later merge, including after a
     * different report is chosen.
     */
    private ArrayList<ReportFilterCondition> mConditions=new ArrayList<>();
    /**
     * True only after a successful fetch has filled the adapter; reset at each fetch so a failed
     * or pending load never overwrites saved conditions.
     */
    private boolean isLoadedCondition=false;

    /**
     * Builds a new fragment rather than configuring this one; onCreate reads blockId, blockTitle,
     * blockTitleRes, id and type from the bundle.
     */
    @Override
    public IBlockManageFragment newInstance(Bundle bundle) {
        ReportBlockManageFragment fragment = new ReportBlockManageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments every field keeps its default, such as a zero block id and a null
        // report id.
        if (bundle != null) {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mReportId = bundle.getString("id");
            mReportType =ReportType.getValue(bundle.getString("type"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_report, container, false);
        mActivity = getActivity();
        mContext = getContext();

        RecyclerView recycleView = view.findViewById(R.id.recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(mActivity));
        // Starts with an empty list; getFields supplies the real items.
        mItemAdapter = new ReportFilterAdapter(mActivity, new LinkedList<>());
        recycleView.setAdapter(mItemAdapter);

        // Stored conditions must be loaded before getFields so the merge on success can restore
        // the saved values.
        mConditions= ReportFilterConditionLocal.select(mContext,String.valueOf(mBlockId));

        createReportSelector(view.findViewById(R.id.layout_select_report));
        createReportTypeSelector(view.findViewById(R.id.layout_select_chart));

        getFields();

        return view;
    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> configList = new LinkedList<>();
        configList.add(new BlockConfig().setBlockId(blockId).setKey("id").setValue(mReportId));
        configList.add(new BlockConfig().setBlockId(blockId).setKey("type").setValue(mReportType.getValue()));

        // Local data is keyed by mBlockId from the arguments, not by the blockId parameter used
        // for the config entries.
        ReportDataLocal.delete(mContext,String.valueOf(mBlockId));

        if(isLoadedCondition){
            ArrayList<ReportFilterCondition> conditions=mItemAdapter.getCondition(String.valueOf(mBlockId));
            ReportFilterConditionLocal.insertAll(mContext,String.valueOf(mBlockId),conditions);
        }

        return configList;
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
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == ReportSelectActivity.REQUEST_CODE_SELECT_REPORT) {
                Report report = (Report) data.getSerializableExtra(ReportSelectActivity.EXTRA_SELECTED_REPORT);
                if (report != null) {
                    mBlockTitle = report.name;
                    // Zeroing the resource makes the chosen report name the title, matching the
                    // branch in createReportSelector.
                    mBlockTitleRes = 0;
                    mReportId = report.code;
                    mActivity.runOnUiThread(() -> {
                        FontFace.instance.setFont(txtReportTitle, mBlockTitle);
                        // The new report id triggers a new field fetch; saved values carry over
                        // for any field whose name and table match a stored condition.
                        getFields();
                    });
                }
            }
        }
    }

    /**
     * Binds one settings row and keeps its value view in txtReportTitle so onBlockResult can
     * update it later.
     */
    private void createReportSelector(View view) {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtReportTitle = view.findViewById(R.id.txtValue);

        IconicsDrawable icon = new IconicsDrawable(mActivity, CommunityMaterial.Icon2.cmd_file_chart);
        icon.apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            return null;
        });
        imgIcon.setImageDrawable(icon);

        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_report));

        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtReportTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtReportTitle, mBlockTitle);
        }

        txtReportTitle.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, ReportSelectActivity.class);
            // Launched through the activity, so the result is delivered to the host activity and
            // reaches this fragment through onBlockResult with this request code.
            mActivity.startActivityForResult(intent, ReportSelectActivity.REQUEST_CODE_SELECT_REPORT);
        });
    }

    private void createReportTypeSelector(View view) {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtReportType = view.findViewById(R.id.txtValue);

        IconicsDrawable icon = new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_chart_bar);
        icon.apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            return null;
        });
        imgIcon.setImageDrawable(icon);

        FontFace.instance.setFont(txtTitle, getString(R.string.abc_chart_type));
        FontFace.instance.setFont(txtReportType, ReportType.getName(mContext,mReportType));

        txtReportType.setOnClickListener(v -> {
            ReportType.selectChartType(mActivity, value -> {
                // The choice is only kept in memory and shown; it is saved when getNewConfig
                // writes the type entry.
                mReportType=value;
                FontFace.instance.setFont(txtReportType, ReportType.getName(mContext,mReportType));
            });
        });
    }

    private void getFields() {
        isLoadedCondition=false;
        mItems.clear();
        // A single null item is shown while the request runs and is replaced when it succeeds.
        mItems.add(null);
        mItemAdapter.setItems(mItems);
        mItemAdapter.notifyDataSetChanged();

        // The request is kept so onDestroy can cancel it. Each call cancels the earlier request
        // before replacing the reference.
        if (mWebService != null) {
            mWebService.cancel();
        }
        mWebService = ReportFilterField.select(mActivity, mReportId, new ReportFilterField.selectFromServerCallback() {
            @Override
            public void success(List<ReportFilterField> list) {
                mActivity.runOnUiThread(() -> {
                    mItems.clear();
                    mItems.addAll(list);

                    // Runs on the UI thread after the list is copied, so the adapter only sees the
                    // merged values.
                    mergeFieldAndCondition(mItems,mConditions);

                    mItemAdapter.setItems(mItems);
                    mItemAdapter.notifyDataSetChanged();

                    isLoadedCondition=true;
                });

                // Called on the callback's thread, not inside the UI-thread block above.
                AnalyticsUtility.setEvent(mActivity, "report", "get Conditions");
            }

            @Override
            public void error(String message) {
                // On failure the placeholder stays and isLoadedCondition stays false.
                Utility.showToastInThread(mActivity, message, 1000);
            }
        });
    }

    /**
     * Each field's two values are first blanked, then filled from the first condition with the
     * same FieldName and TableName. For example, a field with TableName Invoice and FieldName
     * Amount takes Value1 and Value2 from the earliest matching condition. With no conditions,
     * every field is left blank.
     */
    private void mergeFieldAndCondition(List<ReportFilterField> fields,ArrayList<ReportFilterCondition> conditions){
        for(ReportFilterField field:fields){
            field.Value1="";
            field.Value2="";
            for(ReportFilterCondition condition:conditions){
                if(field.FieldName.equals(condition.FieldName) && field.TableName.equals(condition.TableName)){
                    field.Value1 = condition.Value1;
                    field.Value2 = condition.Value2;
                    break;
                }
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the last field request, if one was started.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
