/*
 * Lets the user pick the display mode of an SMS dashboard block and hands that choice back as
 * configuration. Arguments read in onCreate set the starting mode and title. onCreateView then
 * builds a selector row whose value text opens a dialog with two options. A pick overwrites the
 * mode, the title text and the title resource together. The getters return those fields, so a
 * caller gets whatever the latest pick, or else the arguments, left there.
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

public class SmsBlockManageFragment extends Fragment implements IBlockManageFragment {
    Context mContext ;
    Activity mActivity ;
    private String mBlockTitle ;
    private int mBlockTitleRes ;
    private String mMode ;
    private TextView txtModeTitle;


    public SmsBlockManageFragment() {
    }


    /**
     * Builds a separate fragment that carries the bundle as its arguments and leaves the receiver
     * untouched, so any instance can serve as a factory.
     */
    @Override
    public IBlockManageFragment newInstance(Bundle bundle) {
        SmsBlockManageFragment fragment = new SmsBlockManageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // With no arguments the fields keep their defaults: null strings and a title resource of
        // 0. getInt also yields 0 when "blockTitleRes" is absent.
        if (bundle != null) {
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mMode = bundle.getString("mode" );
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_sms, container, false);
        // Activity and context must be set before createSelector, because it passes mActivity to
        // the icon drawable and to the dialog.
        mActivity = getActivity();
        mContext = getContext();
        createSelector(view.findViewById(R.id.layout_select_mode));
        return view;
    }

    private void createSelector(View view) {
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        txtModeTitle = (TextView) view.findViewById(R.id.txtValue);

        imgIcon.setImageDrawable(new IconicsDrawable(mActivity , CommunityMaterial.Icon.cmd_view_list ).color(Color.GRAY));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));
        // A non-zero resource id wins over the plain title string, and 0 means no resource was
        // given.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont( txtModeTitle ,getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont( txtModeTitle ,mBlockTitle);
        }

        txtModeTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                List<Integer> listRes = new LinkedList<>();
                listRes.add(R.string.abc_last_reg_all_sms);
                listRes.add(R.string.abc_last_reg_new_send_sms);


                // Each entry pairs the mode key stored in the config with its label, at the same
                // index as listRes. Picking index 1 gives mode "today" plus the second label and
                // its resource id.
                final List<String[]> list = new LinkedList<>();
                list.add(new String[]{"all", getString(listRes.get(0)) });
                list.add(new String[]{"today", getString(listRes.get(1)) });


                Utility.createDialog(mActivity , list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        String[] s = list.get(which);
                        mMode = s[0];
                        mBlockTitle = s[1];
                        // Keeping the resource id in step with the title makes getNewTitleRes
                        // report the picked label, not the one from the arguments.
                        mBlockTitleRes = listRes.get(which);
                        FontFace.instance.setFont( txtModeTitle ,mBlockTitle);
                    }
                });

            }
        });
    }
    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> configs = new LinkedList<>();

        // Always exactly one entry, keyed "mode". String.valueOf turns a mode that was never set
        // into the text "null".
        configs.add( new BlockConfig().setBlockId(blockId).setKey("mode").setValue( String.valueOf(mMode) ) );

        return configs;
    }

    @Override
    public String getNewTitle() {
        return mBlockTitle;
    }

    @Override
    public int getNewTitleRes() {
        return mBlockTitleRes;
    }


    /**
     * Ignores results, since nothing in this fragment starts another screen for a result.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public Fragment getFragment() {
        return this;

    }


}
