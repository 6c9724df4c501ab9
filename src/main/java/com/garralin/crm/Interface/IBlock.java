/*
 * Describes a dashboard block by its display fragment, management fragment and info.
 */
package com.garralin.crm.Interface;

import com.garralin.crm.Module.Dashboard.BlockInfo;

public interface IBlock {
    IBlockFragment getBlockFragment();

    IBlockManageFragment getBlockManageFragment();

    BlockInfo getBlockInfo();
}
