/*
 * Describes a fixed dashboard block with code "RVCRM_02" and the abc_title title, which can't be
 * added twice and has no settings screen; for that reason getBlockManageFragment returns null
 * while getBlockFragment returns a new SimpleBlockFragment on each call.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class SimpleBlock implements IBlock {
    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_02")
                .setTitleRes(R.string.abc_title)
                .setAllowDuplicate(false)
                .setIsManage(false)
                ;
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new SimpleBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return null;
    }
}
