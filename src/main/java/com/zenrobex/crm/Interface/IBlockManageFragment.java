/*
 * Fragment that edits a block; besides creation and hosting, it supplies the new block's title and
 * configuration entries.
 */
package com.zenrobex.crm.Interface;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.zenrobex.crm.Module.Dashboard.BlockConfig;

import java.util.List;

public interface IBlockManageFragment {
    void onBlockResult(int requestCode, int resultCode, Intent data);

    IBlockManageFragment newInstance(Bundle bundles);
    Fragment getFragment();

    /**
     * Two forms of the title, one as a string resource id and one as a plain string.
     */
    int getNewTitleRes();
    String getNewTitle();
    /**
     * Builds the configuration entries for the new block, given a count of main configuration
     * items.
     */
    List<BlockConfig> getNewConfig(int MainConfigCount);
}
