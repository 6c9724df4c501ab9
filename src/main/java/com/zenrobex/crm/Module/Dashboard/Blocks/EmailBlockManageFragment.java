/*
 * Provides the settings panel where the user picks the mode of an email dashboard block. onCreate
 * reads the current title, title resource and mode from the arguments, and onCreateView shows the
 * resolved title in a selector row. Tapping the row opens a dialog with two modes. A choice
 * updates mMode, mBlockTitle and mBlockTitleRes together, and the caller reads them back through
 * getNewConfig, getNewTitle and getNewTitleRes.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EmailBlockManageFragment extends Fragment implements IBlockManageFragment
{
    Activity mActivity;
    Context mContext;

    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;

    /**
     * Kept as a field so the dialog callback can rewrite the shown value after a choice.
     */
    private TextView txtModeTitle;

    public EmailBlockManageFragment()
    {
    }

    /**
     * Works as a factory: it returns a new fragment with bundle as its arguments.
     */
    @Override
    public IBlockManageFragment newInstance(Bundle bundle)
    {
        EmailBlockManageFragment fragment = new EmailBlockManageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent intent)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        // Without arguments mMode stays null, and getNewConfig would then store the text "null".
        if (bundle != null)
        {
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mMode = bundle.getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup containerm, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_block_manage_email, containerm, false);
        mActivity = getActivity();
        mContext = getContext();

        // The selector row is the included layout_select_mode view, and createSelector looks up
        // its parts inside it.
        createSelector(view.findViewById(R.id.layout_select_mode));

        return view;
    }

    private void createSelector(View view)
    {
        ImageView imgIcon = view.findViewById(R.id.imgIcon);
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        txtModeTitle = view.findViewById(R.id.txtValue);

        // Grey list icon, 56x56px.
        imgIcon.setImageDrawable(new IconicsDrawable(mActivity, CommunityMaterial.Icon3.cmd_view_list).apply(new Function1<IconicsDrawable, Unit>()
        {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable)
            {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_type));


        // The value starts as the title resolved from the arguments, with a nonzero resource
        // taking priority.
        if (mBlockTitleRes != 0)
            FontFace.instance.setFont(txtModeTitle, getString(mBlockTitleRes));
        else
            FontFace.instance.setFont(txtModeTitle, mBlockTitle);

        txtModeTitle.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                final List<String[]> modeOptions;

                // modeTitleRes and modeOptions are parallel lists. The dialog's which index picks
                // from both, so a new option must be added to each at the same position.
                List<Integer> modeTitleRes= new LinkedList<>();

                // Entry i of modeTitleRes is the title resource for mode option i.
                modeTitleRes.add(R.string.abc_last_reg_all_email);
                modeTitleRes.add(R.string.abc_last_reg_new_send_email);

                modeOptions = new LinkedList<>();
                // Each option is {mode value, display title}, and "all" or "today" becomes the
                // stored mode.
                modeOptions.add(new String[]{"all", getString(modeTitleRes.get(0))});
                modeOptions.add(new String[]{"today", getString(modeTitleRes.get(1))});

                Utility.createDialog(mActivity, modeOptions, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which)
                    {
                        String[] selected;

                        // For example, which = 1 sets mMode to "today", mBlockTitle to the text of
                        // abc_last_reg_new_send_email and mBlockTitleRes to that resource id.
                        selected = modeOptions.get(which);
                        mMode = selected[0];
                        mBlockTitle = selected[1];
                        mBlockTitleRes = modeTitleRes.get(which);
                        FontFace.instance.setFont(txtModeTitle, mBlockTitle);
                    }
                });
            }
        });
    }

    @Override
    public List<BlockConfig> getNewConfig(int blockId)
    {
        List<BlockConfig> list = new LinkedList<>();
        // Returns a single config row under blockId with key "mode"; String.valueOf turns a null
        // mode into "null".
        list.add(new BlockConfig().setBlockId(blockId).setKey("mode").setValue(String.valueOf(mMode)));
        return list;
    }

    @Override
    public String getNewTitle()
    {
        // This is the latest dialog choice, or the argument value if nothing was chosen.
        return mBlockTitle;
    }

    @Override
    public int getNewTitleRes()
    {
        return mBlockTitleRes;
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }
}
