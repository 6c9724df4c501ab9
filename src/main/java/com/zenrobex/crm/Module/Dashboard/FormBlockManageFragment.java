/*
 * Lets the user choose which form a dashboard form block shows, and reports that choice back as
 * block config and title. onCreate seeds mFormId and the title from the arguments.
 * createFormSelector shows the current title and, when tapped, opens FormSelectDialog, whose pick
 * updates mFormId, the title fields and the icon colour. getNewConfig, getNewTitle and
 * getNewTitleRes simply read these fields, so they return the last pick, or the original arguments
 * if nothing was picked.
 */
package com.zenrobex.crm.Module.Dashboard;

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
import androidx.fragment.app.FragmentActivity;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.Module.Form.FormSelectDialog;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

import java.util.LinkedList;
import java.util.List;

public class FormBlockManageFragment extends Fragment implements IBlockManageFragment {

    private String mBlockTitle;
    private int mBlockTitleRes;

    FragmentActivity mActivity;
    Context mContext;

    private TextView txtFormTitle;

    private int mFormId;

    public FormBlockManageFragment() {
        // Required empty public constructor
    }

    @Override
    public IBlockManageFragment newInstance(Bundle bundle) {
        FormBlockManageFragment fragment = new FormBlockManageFragment();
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
            // As in FormBlockFragment, "id" must be a decimal string or parseInt throws
            // NumberFormatException.
            mFormId = Integer.parseInt(bundle.getString("id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_block_manage_form, container, false);
        mActivity = getActivity();
        mContext = getContext();

        // The selector is a sub-layout whose icon, label and value views are looked up inside it,
        // not in the whole fragment view.
        createFormSelector(view.findViewById(R.id.layout_select_form));

        return view;
    }

    private void createFormSelector(View view) {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // Kept as a field so the dialog callback can update the shown title later.
        txtFormTitle = view.findViewById(R.id.txtValue);

        imgIcon.setImageDrawable(
                new IconicsDrawable(mActivity,
                        CommunityMaterial.Icon.cmd_clipboard_text).apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    return null;
                })
        );

        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_form));
        // A non-zero title resource wins over the plain title, matching how FormBlockFragment
        // picks its header.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtFormTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtFormTitle, mBlockTitle);
        }

        txtFormTitle.setOnClickListener(v -> {
            FormSelectDialog dialog = FormSelectDialog.newInstance(true);
            dialog.setListener(item -> {
                mFormId = item.id;
                mBlockTitle = item.title;

                // An id of 0 is shown with the "last form" string and saved as that resource id,
                // so the title can be resolved again later. Any other id clears the resource and
                // keeps the form's own title.
                if (mFormId == 0) {
                    mBlockTitleRes = R.string.abc_last_form;
                    mBlockTitle = getString(R.string.abc_last_form);
                } else {
                    // This reset is needed because consumers check the resource first; a stale
                    // non-zero value would hide the newly chosen form's title.
                    mBlockTitleRes = 0;
                }
                FontFace.instance.setFont(txtFormTitle, mBlockTitle);

                imgIcon.setImageDrawable(
                        new IconicsDrawable(mActivity,
                                CommunityMaterial.Icon.cmd_clipboard_text).apply((drawable) -> {
                            // The icon takes the chosen form's colour as a sign of the current
                            // choice.
                            drawable.setColorList(ColorStateList.valueOf(item.color));
                            return null;
                        })
                );
            });
            dialog.show(mActivity.getSupportFragmentManager(), "");
        });
    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> blockConfigList = new LinkedList<>();
        blockConfigList.add(new BlockConfig().setBlockId(blockId).setKey("id").setValue(String.valueOf(mFormId)));
        return blockConfigList;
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

    /**
     * Left empty because this panel starts no activity for a result.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
    }

}
