/*
 * Lets the user pick which customer list a dashboard block shows and returns that pick as block
 * settings. The current mode and title come from the arguments. createSelector shows the title in
 * a value field, and tapping the field opens a dialog of six modes. Choosing one updates mMode,
 * mBlockTitle and mBlockTitleRes together, and the caller reads them back through getNewConfig,
 * getNewTitle and getNewTitleRes.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockConfig;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class CustomerBlockManageFragment extends Fragment implements IBlockManageFragment {
    Activity mActivity;
    Context mContext;
    private String mMode;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private TextView txtModeTitle;
    /**
     * Factory that can be called on any instance; the returned fragment, not this one, carries
     * args.
     */
    @Override
    public IBlockManageFragment newInstance(Bundle args) {
        CustomerBlockManageFragment fragment = new CustomerBlockManageFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBlockTitle = args.getString("blockTitle");
            // A missing resource id reads as 0, which makes the plain title the one shown.
            mBlockTitleRes = args.getInt("blockTitleRes");
            mMode = args.getString(CustomerBlock.PARAM_MODE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_customer, container, false);
        mActivity = getActivity();
        mContext = getContext();
        // The selector row sits inside the layout_select_mode view, so its ids are looked up from
        // that view rather than from the whole layout.
        createSelector(view.findViewById(R.id.layout_select_mode));
        return view;
    }

    private void createSelector(View view) {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // Kept as a field so the dialog callback can rewrite it after a choice.
        txtModeTitle = view.findViewById(R.id.txtValue);
        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_view_list).color(Color.GRAY));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtModeTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtModeTitle, mBlockTitle);
        }
        txtModeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listRes and list are built in the same order, so the dialog's which index picks
                // the matching entry in both: which = 2 gives mode "company" with title and
                // resource abc_last_reg_company.
                final List<Integer> listRes = new LinkedList<>();
                listRes.add(R.string.abc_last_reg_customer);
                listRes.add(R.string.abc_last_reg_person);
                listRes.add(R.string.abc_last_reg_company);
                listRes.add(R.string.abc_last_related_customers);
                listRes.add(R.string.abc_last_added);
                listRes.add(R.string.abc_last_viewed);

                // Each pair holds the mode value that goes into the config, followed by its
                // display title.
                final List<String[]> list = new LinkedList();
                list.add(new String[]{"all", getString(listRes.get(0))});
                list.add(new String[]{"customer", getString(listRes.get(1))});
                list.add(new String[]{"company", getString(listRes.get(2))});
                list.add(new String[]{"last_contact", getString(listRes.get(3))});
                list.add(new String[]{"new", getString(listRes.get(4))});
                list.add(new String[]{"last_view", getString(listRes.get(5))});

                Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] item = list.get(which);
                        mMode = item[0];
                        mBlockTitle = item[1];
                        // Title text and resource are updated together so getNewTitle and
                        // getNewTitleRes agree; nothing leaves this fragment until the caller
                        // asks.
                        mBlockTitleRes = listRes.get(which);
                        FontFace.instance.setFont(txtModeTitle, mBlockTitle);
                    }
                });
            }
        });
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> list = new LinkedList<>();
        // String.valueOf turns a mode that was never set into the text "null".
        list.add(new BlockConfig().setBlockId(blockId).setKey(CustomerBlock.PARAM_MODE).setValue(String.valueOf(mMode)));
        return list;
    }

    @Override
    public String getNewTitle() {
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
}
