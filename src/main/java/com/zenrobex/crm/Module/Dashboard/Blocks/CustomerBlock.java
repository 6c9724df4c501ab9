/*
 * Describes the customer dashboard block and supplies its two fragments: CustomerBlockFragment
 * shows customers for a chosen mode, and CustomerBlockManageFragment lets the user change that
 * mode.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockInfo;
import com.zenrobex.crm.R;

public class CustomerBlock implements IBlock {

    /**
     * The config key that CustomerBlockManageFragment.getNewConfig writes the chosen mode under.
     * Its value, mode, is also the argument key CustomerBlockFragment reads.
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
