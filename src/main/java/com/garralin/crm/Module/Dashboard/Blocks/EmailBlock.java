/*
 * Registers the email block on the dashboard the same way the customer block is registered: a
 * duplicable, manageable block with its own code and title, plus its display and settings
 * fragments.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class EmailBlock implements IBlock {
    /**
     * Key for the block's mode argument; its text matches the customer block's key.
     */
    public static final String PARAM_MODE = "mode";
    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_05")
                .setTitleRes(R.string.abc_email)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new EmailBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return new EmailBlockManageFragment();
    }
}
