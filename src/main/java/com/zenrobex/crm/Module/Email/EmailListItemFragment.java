/*
 * Inflates R.layout.fragment_email_list_item as the fragment's view, passing false so the fragment
 * manager attaches it to the container. It holds no state and binds no data.
 */
package com.zenrobex.crm.Module.Email;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.zenrobex.crm.R;

public class EmailListItemFragment extends Fragment {

    public EmailListItemFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_email_list_item, container, false);
    }
}
