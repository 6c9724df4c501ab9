/*
 * Fragment that only inflates the fragment_email_list_item layout for its container, without
 * attaching it there, and adds no behavior of its own. The framework needs the empty public
 * constructor to recreate it.
 */
package com.garralin.crm.Module.Email;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralin.crm.R;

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
