/*
 * Describes the fixed dashboard block coded RVCRM_02, titled by abc_title, which can be added only
 * once and has no settings screen.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockInfo;
import com.zenrobex.crm.R;

public class SimpleBlock implements IBlock {
    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_02")
                .setTitleRes(R.string.abc_title)
                .setAllowDuplicate(false)
                .setIsManage(false);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new SimpleBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        // Returns null, which matches setIsManage(false) for this block.
        return null;
    }
}
