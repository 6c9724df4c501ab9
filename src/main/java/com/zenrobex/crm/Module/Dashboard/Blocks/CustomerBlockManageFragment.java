/*
 * Lets the user change a customer block's view mode. It starts from the mode and title passed in
 * as arguments and offers a six-entry dialog to pick another. The host reads the result through
 * getNewConfig, getNewTitle and getNewTitleRes, which return the argument values if nothing was
 * picked. The mode is saved under CustomerBlock.PARAM_MODE, whose value, mode, is the same key
 * CustomerBlockFragment reads its mode from.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Dashboard.BlockConfig;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.LinkedList;
import java.util.List;

public class CustomerBlockManageFragment extends Fragment implements IBlockManageFragment {

    //vars
    Context mContext;
    Activity mActivity;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;
    /**
     * Kept as a field so the dialog callback can show the newly chosen title.
     */
    private TextView txtModeTitle;

    @Override
    public IBlockManageFragment newInstance(Bundle args) {
        CustomerBlockManageFragment fragment = new CustomerBlockManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mBlockTitle = getArguments().getString("blockTitle");
            mBlockTitleRes = getArguments().getInt("blockTitleRes");
            mMode = getArguments().getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_customer, container, false);
        mActivity = getActivity();
        mContext = getContext();
        //selector
        createSelector(view.findViewById(R.id.layout_select_mode));
        return view;
    }

    private void createSelector(View view) {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtModeTitle = view.findViewById(R.id.txtValue);
        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon3.cmd_view_list)
                .apply(iimg -> {
                    iimg.setColorList(ColorStateList.valueOf(Color.GRAY));
                    return null;
                }));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));
        // Same rule as the display block: a non-zero title resource wins over the stored title
        // string.
        if (mBlockTitleRes != 0)
            FontFace.instance.setFont(txtModeTitle, getString(mBlockTitleRes));
        else
            FontFace.instance.setFont(txtModeTitle, mBlockTitle);
        txtModeTitle.setOnClickListener((r) -> {
            // listTitleRes and items are parallel lists, so one dialog index selects a mode code,
            // its title and its resource id. For example, pos 2 gives mode company, titled from
            // abc_last_reg_company.
            List<Integer> listTitleRes = new LinkedList<>();
            listTitleRes.add(R.string.abc_last_reg_customer);
            listTitleRes.add(R.string.abc_last_reg_person);
            listTitleRes.add(R.string.abc_last_reg_company);
            listTitleRes.add(R.string.abc_last_related_customers);
            listTitleRes.add(R.string.abc_last_added);
            listTitleRes.add(R.string.abc_last_viewed);
            List<String[]> items = new LinkedList<>();
            items.add(new String[]{"all", getString(listTitleRes.get(0))});
            items.add(new String[]{"customer", getString(listTitleRes.get(1))});
            items.add(new String[]{"company", getString(listTitleRes.get(2))});
            items.add(new String[]{"last_contact", getString(listTitleRes.get(3))});
            items.add(new String[]{"new", getString(listTitleRes.get(4))});
            items.add(new String[]{"last_view", getString(listTitleRes.get(5))});
            Utility.createDialog(mActivity, items, (interfaceDialog, pos) -> {
                String[] selected = items.get(pos);
                // The resource id is stored too, so getNewTitleRes returns a non-zero id; that id
                // takes precedence over the string title wherever the block's title is chosen.
                mMode = selected[0];
                mBlockTitle = selected[1];
                mBlockTitleRes = listTitleRes.get(pos);
                FontFace.instance.setFont(txtModeTitle, mBlockTitle);
            });
        });
    }


    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> list = new LinkedList<>();
        // String.valueOf turns a null mode into the text null rather than throwing, so one config
        // entry is always returned.
        list.add(new BlockConfig().setBlockId(blockId).setKey(CustomerBlock.PARAM_MODE).setValue(String.valueOf(mMode)));
        return list;
    }

    @Override
    public String getNewTitle() {
        // Returns the argument title until a dialog choice replaces it.
        return mBlockTitle;
    }

    @Override
    public int getNewTitleRes() {
        return mBlockTitleRes;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
    }
}
