/*
 * Lets the user choose which emails the email dashboard block shows and hands the choice back as
 * block configuration. onCreate reads the current title, title resource and mode from the
 * arguments, and onCreateView shows them in a selector row. Tapping the value opens a dialog with
 * two options, all and today. Picking one updates mMode, mBlockTitle and mBlockTitleRes together,
 * and getNewConfig, getNewTitle and getNewTitleRes return them to the caller.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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

public class EmailBlockManageFragment
        extends Fragment
        implements
        IBlockManageFragment {

    Context mContext;
    Activity mActivity;

    private String mBlockTitle;
    private int mBlockTitleRes;
    /**
     * Starts as the block's saved mode and changes only through the dialog.
     */
    private String mMode;

    /**
     * Kept as a field so the dialog callback can update the shown value.
     */
    private TextView txtModeTitle;

    public EmailBlockManageFragment() {
    }

    @Override
    public IBlockManageFragment newInstance(Bundle bundle) {
        EmailBlockManageFragment fragment = new EmailBlockManageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mMode = bundle.getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_block_manage_email, container, false);

        mActivity = getActivity();
        mContext = getContext();

        View viewSelectMode = rootView.findViewById(R.id.layout_select_mode);

        createSelector(viewSelectMode);

        return rootView;
    }

    private void createSelector(View view) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtModeTitle = (TextView) view.findViewById(R.id.txtValue);

        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_view_list)
                .color(Color.GRAY));

        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));
        // A non-zero title resource is shown in preference to the plain title.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtModeTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtModeTitle, mBlockTitle);
        }

        txtModeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // listRes and list are built in the same order, so dialog index i selects both the
                // pair list.get(i) and its resource listRes.get(i); a new option has to be added
                // to both lists at the same position.
                final List<Integer> listRes = new LinkedList<>();
                listRes.add(R.string.abc_last_reg_all_email);
                listRes.add(R.string.abc_last_reg_new_send_email);

                final List<String[]> list = new LinkedList<String[]>();
                // Each pair holds the mode value stored in the config first, then the translated
                // label that becomes the block title.
                list.add(new String[]{"all", getString(listRes.get(0))});
                list.add(new String[]{"today", getString(listRes.get(1))});

                Utility.createDialog(
                        mActivity,
                        list,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String[] item = list.get(i);
                                mMode = item[0];
                                mBlockTitle = item[1];
                                // Stored with the string, so getNewTitleRes matches the chosen
                                // option.
                                mBlockTitleRes = listRes.get(i);
                                FontFace.instance.setFont(txtModeTitle, mBlockTitle);
                            }
                        });
            }
        });
    }

    /**
     * Returns a single BlockConfig entry for the given block id, with key mode and the selected
     * mode as its value.
     */
    @Override
    public List<BlockConfig> getNewConfig(int blockId) {

        List<BlockConfig> list = new LinkedList<>();

        // If no mode was ever set, String.valueOf stores the text null rather than a null value.
        list.add(new BlockConfig()
                .setBlockId(blockId)
                .setKey("mode")
                .setValue(String.valueOf(mMode)));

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

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }
}
