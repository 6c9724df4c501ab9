/*
 * Lets the user choose the view mode of an SMS dashboard block. The selector shows the current
 * title, and tapping it opens a dialog with an "all" and a "today" option. Choosing an option
 * updates mMode, mBlockTitle and mBlockTitleRes, and refreshes the label. The caller then reads
 * the choice through getNewConfig, getNewTitle and getNewTitleRes.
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

public class SmsBlockManageFragment extends Fragment implements IBlockManageFragment {

    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;

    Activity mActivity;
    Context mContext;

    @Override
    public IBlockManageFragment newInstance(Bundle bundle) {
        SmsBlockManageFragment fragment = new SmsBlockManageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mMode stays null and getNewConfig stores the text "null", because
        // String.valueOf turns a null reference into that string.
        Bundle args = getArguments();
        if (args != null) {
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");
            mMode = args.getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_sms, container, false);

        mActivity = getActivity();
        mContext = getContext();

        createSelector(view.findViewById(R.id.layout_select_mode));

        return view;
    }

    /**
     * Kept as a field so that the dialog callback can update the label after createSelector has
     * returned.
     */
    private TextView txtModeTitle;
    private void createSelector(View layoutSelect) {
        ImageView imgIcon = layoutSelect.findViewById(R.id.imgIcon);
        TextView txtTitle = layoutSelect.findViewById(R.id.txtTitle);
        TextView txtValue = layoutSelect.findViewById(R.id.txtValue);

        txtModeTitle = txtValue;

        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon3.cmd_view_list).apply(iconic -> {
            iconic.setColorList(ColorStateList.valueOf(Color.GRAY));
            return null;
        }));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));

        // The initial label follows the same rule as the block: a non-zero resource id wins over
        // the plain title.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtValue, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtValue, mBlockTitle);
        }

        txtValue.setOnClickListener(v -> {
            // Both lists are built in the same order, so the dialog index picks matching entries
            // from each. A new option must be added to both lists at the same position.
            List<Integer> titleResIdList = new LinkedList<>();
            titleResIdList.add(R.string.abc_last_reg_all_sms);
            titleResIdList.add(R.string.abc_last_reg_new_send_sms);

            List<String[]> viewModeList = new LinkedList<>();
            viewModeList.add(new String[]{"all", getString(titleResIdList.get(0))});
            viewModeList.add(new String[]{"today", getString(titleResIdList.get(1))});

            // For example, which = 1 gives mode "today" and the title resource
            // abc_last_reg_new_send_sms.
            Utility.createDialog(mActivity, viewModeList, (dialog, which) -> {
                String[] viewMode = viewModeList.get(which);
                mMode = viewMode[0];
                mBlockTitle = viewMode[1];
                // Storing the resource id as well matters because SmsBlockFragment shows a
                // non-zero title resource in preference to the plain title.
                mBlockTitleRes = titleResIdList.get(which);
                FontFace.instance.setFont(txtModeTitle, mBlockTitle);
            });
        });
    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> newBlockConfig = new LinkedList<>();
        // Returns a single config entry under the key "mode", holding the current selection.
        newBlockConfig.add(new BlockConfig().setBlockId(blockId).setKey("mode").setValue(String.valueOf(mMode)));
        return newBlockConfig;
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
