/*
 * Settings screen for the form block. It shows the currently chosen form and lets the user pick
 * another one through FormSelectDialog. A pick updates mFormId, mBlockTitle and mBlockTitleRes in
 * place, and the three getters return these fields. Before any pick, the getters return what
 * onCreate read from the arguments.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.Module.Dashboard.BlockConfig;
import com.garralin.crm.Module.Form.Form;
import com.garralin.crm.Module.Form.FormSelectDialog;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class FormBlockManageFragment extends Fragment implements IBlockManageFragment {
    Activity mActivity;
    Context mContext;

    private String mBlockTitle;
    private int mBlockTitleRes;
    private int mFormId;

    private TextView txtFormTitle;

    @Override
    public IBlockManageFragment newInstance(Bundle args) {
        FormBlockManageFragment myFragment = new FormBlockManageFragment();
        myFragment.setArguments(args);
        return myFragment;
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");
            // Parsed the same way as in the display fragment, so a non-numeric string throws here.
            mFormId = Integer.parseInt(args.getString(FormBlock.PARAM_FORM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_block_manage_form, container, false);

        mActivity = getActivity();
        mContext = getContext();

        createFormSelector(v.findViewById(R.id.layout_select_form));

        return v;
    }

    private void createFormSelector(View v) {
        final ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
        final TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        txtFormTitle = (TextView) v.findViewById(R.id.txtValue);

        // The icon tint follows the chosen form's color and is redrawn after each pick.
        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_clipboard_text)
                .color(Form.getFormColor(mFormId)));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_form));

        // A non-zero resource id takes precedence over the stored title string, the same rule the
        // display fragment uses.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFont(txtFormTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFont(txtFormTitle, mBlockTitle);
        }

        txtFormTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                FormSelectDialog dialog = FormSelectDialog.newInstance(true);
                dialog.setListener(new FormSelectDialog.Listener() {
                    @Override
                    public void select(Form form) {
                        mFormId = form.getId();
                        mBlockTitle = form.getName();

                        // Id 0 gets the abc_last_form resource as its title instead of the form's
                        // name. Any other id clears the resource id, so that the display fragment
                        // uses mBlockTitle.
                        if (mFormId == 0) {
                            mBlockTitleRes = R.string.abc_last_form;
                            mBlockTitle = getString(mBlockTitleRes);

                        } else {
                            mBlockTitleRes = 0;
                        }

                        FontFace.instance.setFont(txtFormTitle, mBlockTitle);
                        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_clipboard_text)
                                .color(Form.getFormColor(mFormId)));
                    }
                });
                // Shown on the activity's framework fragment manager with an empty tag, not on
                // this support fragment's child manager.
                dialog.show(mActivity.getFragmentManager(), "");
            }
        });
    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> result = new LinkedList<>();
        // Always exactly one entry: the form id stored as a string under PARAM_FORM_ID, so form 7
        // is saved as "7" and parsed back in the display fragment's onCreate.
        result.add(new BlockConfig().setBlockId(blockId).setKey(FormBlock.PARAM_FORM_ID).setValue(String.valueOf(mFormId)));
        return result;
    }

    @Override
    public String getNewTitle() {
        // May be null if the arguments held no title and no form has been picked.
        return mBlockTitle;
    }

    @Override
    public int getNewTitleRes() {
        // 0 means the title text from getNewTitle is used; a non-zero value makes the display
        // fragment load this resource instead.
        return mBlockTitleRes;
    }
}
