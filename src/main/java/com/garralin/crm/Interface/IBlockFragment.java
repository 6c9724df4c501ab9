/*
 * Contract for a block's display fragment: creation from arguments, the hosted Fragment, and
 * forwarding of results.
 */
package com.garralin.crm.Interface;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;

public interface IBlockFragment {

    IBlockFragment newInstance(Bundle args);

    Fragment getFragment();

   void onBlockResult(int requestCode, int resultCode, Intent data);

}
