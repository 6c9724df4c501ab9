/*
 * Lets the user choose which form a dashboard form block shows, and returns that choice as block
 * config and a title. onCreate reads the current title, title resource and form id from the
 * arguments. onCreateView wires a selector row whose value text opens FormSelectDialog. The
 * dialog's select callback updates mFormId, the title fields and the icon color. getNewConfig,
 * getNewTitle and getNewTitleRes simply return those fields, so they reflect the latest pick
 * whenever they are called.
 */
package com.garralin.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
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
import com.garralin.crm.Module.Form.FormSelectDialog;
import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

/**
 * The editing side of FormBlockFragment. The "id" key it writes to config is the same string
 * argument that fragment parses in onCreate.
 */
public class FormBlockManageFragment extends Fragment implements IBlockManageFragment {
    Activity mActivity;
    Context mContext;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private int mFormId;
    private TextView txtFormTitle;


    /**
     * Factory on a throwaway instance; the bundle becomes the new fragment's arguments.
     */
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
            mBlockTitle =bundle.getString("blockTitle");
            mBlockTitleRes =bundle.getInt("blockTitleRes");
            // The same precondition applies here: "id" must be a numeric string.
            mFormId=Integer.parseInt(bundle.getString("id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_manage_form, container, false);
        mActivity =getActivity();
        mContext=getContext();
        createFormSelector(view.findViewById(R.id.layout_select_form));
        return view;
    }

    /**
     * Fills the included selector row. txtFormTitle is kept in a field because the dialog callback
     * rewrites it later.
     */
    private void createFormSelector(View view){
        final ImageView imgIcon=(ImageView)view.findViewById(R.id.imgIcon);
        TextView txtSelectTitle=(TextView)view.findViewById(R.id.txtTitle);
        txtFormTitle=(TextView)view.findViewById(R.id.txtValue);
        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_clipboard_text).color(Color.GRAY));
        FontFace.instance.setFont(txtSelectTitle, getString(R.string.abc_select_form));
        if(mBlockTitleRes!=0){
            FontFace.instance.setFont(txtFormTitle, getString(mBlockTitleRes));
        }else{
            FontFace.instance.setFont(txtFormTitle, mBlockTitle);
        }
        txtFormTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FormSelectDialog dialog = FormSelectDialog.newInstance(true);
                dialog.setListener(new FormSelectDialog.Listener(){
                    @Override
                    public void select(FormListModel item) {
                        // Each pick overwrites the id and the title together. For id 0 the title
                        // becomes the resource string and mBlockTitleRes stays non-zero, so the
                        // display block resolves the resource itself; any other id clears the
                        // resource so the literal title is used.
                        mFormId=item.id;
                        mBlockTitle =item.title;
                        // Form id 0 stands for the latest form
                        if(mFormId==0){
                            mBlockTitleRes = R.string.abc_last_form;
                            mBlockTitle = getString(mBlockTitleRes);
                        }else{
                            mBlockTitleRes=0;
                        }
                        FontFace.instance.setFont(txtFormTitle, mBlockTitle);
                        // The icon starts gray and takes the picked form's color after a
                        // selection.
                        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon.cmd_clipboard_text).color(item.color));
                    }
                });
                dialog.show(mActivity.getFragmentManager(), "");
            }
        });
    }


    /**
     * Returns one entry, with key "id" and the form id as a string; for example, form 12 gives the
     * value "12", which FormBlockFragment parses back with Integer.parseInt.
     */
    @Override
    public List<BlockConfig> getNewConfig(int blockId) {
        List<BlockConfig> items=new LinkedList<>();
        items.add(new BlockConfig().setBlockId(blockId).setKey("id").setValue(String.valueOf(mFormId)));
        return items;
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
     * Left empty: the choice arrives through the dialog callback, not through activity results.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }
}
