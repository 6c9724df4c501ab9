/*
 * Supplies a fragment whose only behavior is to inflate the fragment_sms_list_item layout without
 * attaching it to the container; the empty constructor lets the system recreate it.
 */
package com.zenrobex.crm.Module.Sms;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrobex.crm.R;

public class SmsListItemFragment extends Fragment {
    public SmsListItemFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_sms_list_item, container, false);
    }
}
