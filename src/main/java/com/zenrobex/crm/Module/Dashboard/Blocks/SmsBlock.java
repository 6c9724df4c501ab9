/*
 * Registers the SMS dashboard block coded RVCRM_06, which may be added more than once and has a
 * settings screen, SmsBlockManageFragment.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockInfo;
import com.zenrobex.crm.R;

public class SmsBlock implements IBlock{
    /**
     * Shared key string with the value mode; nothing in this class reads it.
     */
    public static final String PARAM_MODE = "mode";

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_06")
                .setTitleRes(R.string.abc_sms)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new SmsBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return new SmsBlockManageFragment();
    }
}
