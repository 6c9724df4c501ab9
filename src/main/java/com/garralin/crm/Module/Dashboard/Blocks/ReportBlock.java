/*
 * Registers the graph dashboard block, titled abc_graph and marked as allowing duplicates and as
 * managed, and supplies ReportBlockFragment to show it and ReportBlockManageFragment to configure
 * it.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class ReportBlock
        implements
        IBlock {

    /**
     * Keys for the report id and type; ReportBlockFragment reads them both from its arguments and
     * from the block's saved BlockConfig rows.
     */
    final public static String PARAM_REPORT_ID = "id";
    final public static String PARAM_REPORT_TYPE = "type";

    public ReportBlock() {
    }

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_01")
                .setTitleRes(R.string.abc_graph)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new ReportBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return new ReportBlockManageFragment();
    }
}
