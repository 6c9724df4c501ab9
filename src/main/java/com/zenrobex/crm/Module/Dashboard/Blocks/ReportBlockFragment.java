/*
 * Shows a report chart as a dashboard block. onCreate reads the block id, title, title resource,
 * report id and report type from the arguments. onCreateView builds the ReportView from these and
 * adds a popup menu for refresh, settings and share. Settings starts BlockManageActivity for a
 * result from the host activity. When onBlockResult later receives a successful result for this
 * block's id, the fragment rereads its BlockConfig rows, reconfigures and reloads the ReportView,
 * and updates the title.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Dashboard.BlockConfig;
import com.zenrobex.crm.Module.Dashboard.BlockManageActivity;
import com.zenrobex.crm.Module.Report.ReportType;
import com.zenrobex.crm.Module.Report.ReportView;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class ReportBlockFragment extends Fragment implements IBlockFragment
{
    private Context mContext;
    private Activity mActivity;

    /**
     * The report type and id start from the arguments and are replaced from stored config after a
     * settings change.
     */
    private ReportType mReportType;
    private ReportView reportView;

    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mReportId;
    private TextView mTxtTitle;

    public ReportBlockFragment()
    {
    }

    @Override
    public IBlockFragment newInstance(Bundle args)
    {
        ReportBlockFragment fragment = new ReportBlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent intent)
    {
        // Only successful results count, and of those only REQUEST_BLOCK_MANAGE is handled.
        if (resultCode != Activity.RESULT_OK)
            return;

        switch (requestCode)
        {
            // The request code used by the settings menu item below.
            case BlockManageActivity.REQUEST_BLOCK_MANAGE:
                // Several report blocks can share the dashboard because ReportBlock allows
                // duplicates, so the block id in the result decides which one reloads; a missing
                // id reads as 0.
                int id = intent.getIntExtra("blockId", 0);
                String title = intent.getStringExtra("blockTitle");
                int titleRes = intent.getIntExtra("blockTitleRes", 0);

                if (mBlockId == id)
                {
                    // As in onCreateView, a nonzero title resource wins over the literal title.
                    mBlockTitle = titleRes != 0 ? getString(titleRes) : title;
                    // Each row with a matching key overwrites the field, so the last matching row
                    // wins. A key with no row leaves the earlier value in place.
                    List<BlockConfig> list = BlockConfig.select(mContext, mBlockId);
                    for (BlockConfig config : list)
                    {
                        if (config.getKey().equals(ReportBlock.PARAM_REPORT_ID))
                            mReportId = config.getValue();

                        if (config.getKey().equals(ReportBlock.PARAM_REPORT_TYPE))
                        {
                            mReportType = ReportType.getValue(config.getValue());
                        }
                    }

                    // reloadCondition runs on the reconfigured view before reload fetches the
                    // chart again.
                    mActivity.runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            reportView
                                    .setReportType(mReportType)
                                    .setReportId(mReportId)
                                    .reloadCondition();
                            reportView.reload(mActivity);
                            FontFace.instance.setFontBold(mTxtTitle, mBlockTitle);
                        }
                    });
                }
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mReportId = bundle.getString(ReportBlock.PARAM_REPORT_ID);
            // The report type arrives as a string and is converted with ReportType.getValue.
            mReportType = ReportType.getValue(bundle.getString(ReportBlock.PARAM_REPORT_TYPE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_block_report, container, false);
        mActivity = getActivity();
        mContext = getContext();

        mTxtTitle = view.findViewById(R.id.txtTitle);
        if (mBlockTitleRes != 0)
            FontFace.instance.setFontBold(mTxtTitle, getString(mBlockTitleRes));
        else
            FontFace.instance.setFontBold(mTxtTitle, mBlockTitle);

        reportView = view.findViewById(R.id.reportView);
        // The view's own title is hidden because the block header shows it. The block id, as a
        // string, and the report id are passed to build.
        reportView.setReportType(mReportType)
                .setShowTitle(false)
                .build(mActivity, String.valueOf(mBlockId), mReportId);

        ImageView imgMore = view.findViewById(R.id.imgIcon);

        // Item ids 1, 2 and 3 are the values the click switch below tests.
        final PopupMenu menu = new PopupMenu(mActivity, imgMore);
        menu.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_refresh)));
        menu.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_setting)));
        menu.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));

        imgMore.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(new Function1<IconicsDrawable, Unit>()
        {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable)
            {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                return null;
            }
        }));
        imgMore.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                menu.show();
            }
        });
        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
        {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem)
            {
                switch (menuItem.getItemId())
                {
                    case 1: // refresh
                        reportView.reload(mActivity);
                        break;

                    case 2: // setting
                        // The block id lets the settings screen load this block's config and is
                        // what onBlockResult compares on return.
                        Intent intent = new Intent(mActivity, BlockManageActivity.class);
                        intent.putExtra("blockId", mBlockId);
                        // Started from the activity with request code REQUEST_BLOCK_MANAGE, the
                        // value onBlockResult checks for.
                        mActivity.startActivityForResult(intent, BlockManageActivity.REQUEST_BLOCK_MANAGE);
                        break;

                    case 3:
                        // Shares the chart currently drawn in reportView.
                        reportView.shareChart(mActivity);
                        break;
                }
                return false;
            }
        });


        return view;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }
}
