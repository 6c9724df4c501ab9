/*
 * Describes the form block type for BlockList lookups: duplicable, with a settings screen, and
 * supplying new display and settings fragments on every call.
 */
package com.garralin.crm.Module.Dashboard;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.R;

public class FormBlock  implements IBlock {
    public static final String PARAM_FORM_ID = "id";

    @Override
    public BlockInfo getBlockInfo() {
        return new BlockInfo().setCode("RVCRM_03").
                setTitleRes(R.string.abc_form).
                setAllowDuplicate(true).
                setIsManage(true);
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
