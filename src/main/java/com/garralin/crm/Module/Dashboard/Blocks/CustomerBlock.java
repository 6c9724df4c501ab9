/*
 * Registers the customer block on the dashboard: it gives the block's code, title resource and
 * flags, and creates the fragment that shows customers and the fragment that edits the block's
 * mode.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class CustomerBlock implements IBlock {
    /**
     * Key shared by both fragments for the block's list mode.
     */
    public static final String PARAM_MODE = "mode";

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_04")
                .setTitleRes(R.string.abc_customers)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new CustomerBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return new CustomerBlockManageFragment();
    }
}
