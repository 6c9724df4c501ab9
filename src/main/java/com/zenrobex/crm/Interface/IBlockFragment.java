/*
 * Fragment that displays a block; newInstance builds a new instance from a Bundle, and getFragment
 * exposes it for hosting.
 */
package com.zenrobex.crm.Interface;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public interface IBlockFragment {
    /**
     * Lets a host pass activity results on to the block.
     */
    void onBlockResult(int requestCode, int resultCode, Intent data);

    IBlockFragment newInstance(Bundle bundles);
    Fragment getFragment();
}
