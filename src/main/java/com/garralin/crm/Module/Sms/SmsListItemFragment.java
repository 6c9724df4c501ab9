/*
 * Fragment whose view is the fragment_sms_list_item layout, inflated with the container as parent
 * but not attached to it.
 */
package com.garralin.crm.Module.Sms;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralin.crm.R;

public class SmsListItemFragment extends Fragment {
    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sms_list_item, container, false);
    }
}
