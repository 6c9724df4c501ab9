/*
 * Describes a dashboard block that lists one form's entries. The descriptor allows duplicates and
 * a manage screen, and each getter returns a new fragment.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockInfo;
import com.garralin.crm.R;

public class FormBlock implements IBlock {
    /**
     * Config key that holds the chosen form id as a string; both fragments read it back with
     * Integer.parseInt.
     */
    public static final String PARAM_FORM_ID = "id";

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo()
                .setCode("RVCRM_03")
                .setTitleRes(R.string.abc_form)
                .setAllowDuplicate(true)
                .setIsManage(true);
    }

    @Override
    public IBlockFragment getBlockFragment() {
        return new FormBlockFragment();
    }

    @Override
    public IBlockManageFragment getBlockManageFragment() {
        return new FormBlockManageFragment();
    }
}
