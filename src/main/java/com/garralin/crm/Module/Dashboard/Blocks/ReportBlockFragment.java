/*
 * Shows a configured report inside a dashboard block and keeps it in step with the block's
 * settings. onCreate reads the block id, title, report id and report type from the arguments.
 * onCreateView builds the ReportView from them and adds an overflow menu to refresh, open settings
 * or share the chart. Settings are started from the activity with request code 1001, and the
 * result comes back through onBlockResult, which reloads the report id and type from BlockConfig
 * and rebuilds the view.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Module.Dashboard.BlockConfig;
import com.garralin.crm.Module.Dashboard.BlockManageActivity;
import com.garralin.crm.Module.Report.ReportType;
import com.garralin.crm.Module.Report.ReportView;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

public class ReportBlockFragment
        extends Fragment
        implements
        IBlockFragment {

    private Activity mActivity;
    private Context mContext;

    /**
     * Built once in onCreateView and reconfigured in place by onBlockResult.
     */
    private ReportView reportView;

    private String mReportId;
    private ReportType mReportType;

    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private TextView mTxtTitle;

    public ReportBlockFragment() {
    }

    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        ReportBlockFragment fragment = new ReportBlockFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Handles only successful results with request code 1001, the code used by the settings menu
     * item. The blockId extra must equal mBlockId, so a result meant for another block is ignored.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK)
            return;

        if (requestCode == 1001) {
            // A missing extra gives 0.
            int blockId = data.getIntExtra("blockId", 0);
            String blockTitle = data.getStringExtra("blockTitle");
            if (mBlockId == blockId) {
                // Only the title string is updated; mBlockTitleRes keeps its old value, while the
                // refresh below shows mBlockTitle.
                mBlockTitle = blockTitle;

                // Reads the saved rows for this block. Keys other than the report id and type are
                // skipped, and an absent key leaves the current value in place.
                List<BlockConfig> list = BlockConfig.select(mContext, mBlockId);
                for (BlockConfig blockConfig : list) {
                    if (blockConfig.getKey().equals(ReportBlock.PARAM_REPORT_ID))
                        mReportId = blockConfig.getValue();

                    if (blockConfig.getKey().equals(ReportBlock.PARAM_REPORT_TYPE))
                        mReportType = ReportType.getValue(blockConfig.getValue());
                }

                // Posted to the UI thread because it updates views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The new type and id are set before reloadCondition and reload, so both
                        // use the updated report.
                        reportView
                                .setReportType(mReportType)
                                .setReportId(mReportId)
                                .reloadCondition();

                        reportView.reload(mActivity);

                        FontFace.instance.setFontBold(mTxtTitle, mBlockTitle);
                    }
                });
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mReportId = bundle.getString(ReportBlock.PARAM_REPORT_ID);
            mReportType = ReportType.getValue(bundle.getString(ReportBlock.PARAM_REPORT_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_block_report, container, false);

        mActivity = getActivity();
        mContext = getContext();

        mTxtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(mTxtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(mTxtTitle, mBlockTitle);
        }

        reportView = (ReportView) rootView.findViewById(R.id.reportView);
        // The type is set before build, and build receives the block id as text together with the
        // report id.
        reportView
                .setReportType(mReportType)
                .setShowTitle(false)
                .build(mActivity,
                        String.valueOf(mBlockId),
                        mReportId);

        ImageView imgIcon = (ImageView) rootView.findViewById(R.id.imgIcon);
        // Item ids 1, 2 and 3 are matched by the switch below as refresh, settings and share.
        final PopupMenu popup = new PopupMenu(mActivity, imgIcon);
        popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_refresh)));
        popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_setting)));
        popup.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));

        imgIcon.setImageDrawable(
                new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical)
                        .color(Color.GRAY));

        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });

        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                switch (menuItem.getItemId()) {
                    case 1:
                        reportView.reload(mActivity);
                        break;
                    case 2:
                        Intent intent = new Intent(mActivity, BlockManageActivity.class);
                        intent.putExtra("blockId", mBlockId);
                        // Started from the activity, not the fragment, so the result goes to the
                        // activity; 1001 must match the check in onBlockResult.
                        mActivity.startActivityForResult(intent, 1001);
                        break;
                    case 3:
                        reportView.shareChart(mActivity);
                        break;
                }

                // Returns false for every item, including the handled ones.
                return false;
            }
        });

        return rootView;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
