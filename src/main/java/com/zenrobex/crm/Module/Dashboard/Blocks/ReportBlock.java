/*
 * Registers the report block type: its BlockInfo (code, title resource, duplicates allowed,
 * manageable) and factories for its display fragment and its settings fragment.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockInfo;
import com.zenrobex.crm.R;

public class ReportBlock implements IBlock
{
    /**
     * Keys for the report id and type. ReportBlockFragment reads them from its arguments and from
     * stored BlockConfig rows.
     */
    public final static String PARAM_REPORT_ID = "id";
    public final static String PARAM_REPORT_TYPE = "type";

    @Override
    public BlockInfo getBlockInfo()
    {
        return new BlockInfo()
                .setCode("RVCRM_01")
                .setTitleRes(R.string.abc_graph)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment()
    {
        return new ReportBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment()
    {
        return new ReportBlockManageFragment();
    }
}
