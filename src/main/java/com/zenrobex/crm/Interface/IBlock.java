/*
 * One dashboard block: its info, the fragment that displays it, and the fragment that manages its
 * settings.
 */
package com.zenrobex.crm.Interface;

import com.zenrobex.crm.Module.Dashboard.BlockInfo;

public interface IBlock {
    BlockInfo getBlockInfo();

    IBlockFragment getBlockFragment();

    IBlockManageFragment getBlockManageFragment();
}
