/*
 * Contract for a block's management fragment: creation, the hosted Fragment, forwarded results,
 * and the new block's title (resource or text) and configs for a dashboard key.
 */
package com.garralin.crm.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.garralin.crm.Module.Dashboard.BlockConfig;

import java.util.List;

public interface IBlockManageFragment {

    IBlockManageFragment newInstance(Bundle args);

    Fragment getFragment();

    void onBlockResult(int requestCode, int resultCode, Intent data);

    int getNewTitleRes();

    String getNewTitle();

    List<BlockConfig> getNewConfig(int dashboardKey);
}
