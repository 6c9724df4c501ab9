/*
 * Describes the SMS dashboard block with code "RVCRM_06", which may be added more than once and
 * has a settings screen; every call returns a new display or manage fragment. PARAM_MODE names the
 * argument that chooses which SMS list the block shows.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class SmsBlock implements IBlock {
    /**
     * Argument key read by SmsBlockFragment.onCreate to get the mode it sends to the server.
     */
    public static final String PARAM_MODE = "mode";

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_06")
                .setTitleRes(R.string.abc_sms)
                .setAllowDuplicate(true)
                .setIsManage(true)
                ;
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
