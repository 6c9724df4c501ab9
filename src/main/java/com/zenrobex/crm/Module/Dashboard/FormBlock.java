/*
 * Describes the form block type: its BlockInfo, made up of a lookup code, a title resource,
 * duplicates allowed and a settings screen, together with new fragments for showing it and for
 * editing it.
 */
package com.zenrobex.crm.Module.Dashboard;

import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.R;

public class FormBlock implements IBlock {

    public final static String PARAM_FORM_ID = "id";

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
    public IBlockManageFragment getBlockManageFragment() {return new FormBlockManageFragment();
    }
}
