/*
 * Fragment that only inflates the fragment_chips_auto_complate_item layout into the given
 * container without attaching it, and holds no arguments or state.
 */
package com.garralin.crm.View.ChipsAutoComplateView;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.garralin.crm.R;

public class ChipsAutoComplateItemFragment extends Fragment {


    public ChipsAutoComplateItemFragment() {

    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_chips_auto_complate_item, container, false);

    }



}
