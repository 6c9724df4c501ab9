/*
 * Opens the settings screen for one stored block. It reads the block id from the launching intent,
 * loads the block and its key/value configs, and hosts the block type's own settings fragment in
 * R.id.container, seeding it through a Bundle. The fragment, held as IBlockManageFragment,
 * supplies the new values: OK pulls configs and title from it, saves them through BlockConfig and
 * Block, and returns RESULT_OK with id and title extras. The close button finishes without setting
 * a result, so the caller sees RESULT_CANCELED and does not reload.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlock;
import com.zenrobex.crm.Interface.IBlockManageFragment;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.List;

public class BlockManageActivity extends AppCompatActivity {

    public final static int REQUEST_BLOCK_MANAGE = 1001;
    /**
     * These keys serve three purposes: the incoming intent, the fragment's arguments, and the
     * result intent.
     */
    public final static String EXTRA_BLOCK_ID = "blockId";
    public final static String EXTRA_BLOCK_TITLE = "blockTitle";
    public final static String EXTRA_BLOCK_TITLE_RES = "blockTitleRes";

    /**
     * Stays 0 when the intent carries no extras, and Block.select is then called with 0.
     */
    private int mBlockId;
    private IBlockManageFragment mBlockManage;

    private Context mContext;
    private AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_block);

        // Keeps the keyboard closed on entry, even when the fragment's first field can take text.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        mActivity = this;
        mContext = getApplicationContext();

        Bundle extra = getIntent().getExtras();
        if (extra != null)
            mBlockId = extra.getInt(EXTRA_BLOCK_ID);

        Block block = Block.select(mContext, mBlockId);
        // The type supplies both the toolbar title and the factory for the settings fragment.
        IBlock blockType = BlockList.getByCode(block.getCode());

        Utility.changeStatusColor(mActivity,R.color.colorGrayDark);
        AnalyticsUtility.setActivity(mActivity);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtToolbarTitle = findViewById(R.id.toolbar_title);
        // The toolbar shows the type's fixed name, not the block's own title.
        FontFace.instance.setFont(txtToolbarTitle, getString(blockType.getBlockInfo().getTitleRes()));

        //close button
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                })
        );
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(view -> finish());

        TextView btnOk = findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Configs are saved before the title. Both the title text and the title resource
                // are written, and the list shows the resource whenever it is nonzero.
                List<BlockConfig> configs = mBlockManage.getNewConfig(mBlockId);
                BlockConfig.set(mContext, configs);

                String title = mBlockManage.getNewTitle();
                int titleRes = mBlockManage.getNewTitleRes();

                Block.updateTitle(mContext, mBlockId, title);
                Block.updateTitleRes(mContext, mBlockId, titleRes);

                Intent intent = new Intent();
                intent.putExtra(EXTRA_BLOCK_ID, mBlockId);
                intent.putExtra(EXTRA_BLOCK_TITLE, title);
                intent.putExtra(EXTRA_BLOCK_TITLE_RES, titleRes);
                mActivity.setResult(Activity.RESULT_OK, intent);
                mActivity.finish();
            }
        });

        // Each config is stored as a string under its own key, in the same bundle as the three
        // fixed extras, so the fragment reads it back with getString.
        List<BlockConfig> configs = BlockConfig.select(mContext, mBlockId);

        Bundle bundle = new Bundle();
        bundle.putInt(EXTRA_BLOCK_ID, mBlockId);
        bundle.putString(EXTRA_BLOCK_TITLE, block.getTitle());
        bundle.putInt(EXTRA_BLOCK_TITLE_RES, block.getTitleRes());
        for (BlockConfig item : configs) {
            bundle.putString(item.getKey(), item.getValue());
        }

        // After recreation, such as rotation, the FragmentManager has already restored the
        // fragment. Reusing it keeps the user's unsaved edits; a new one is created only when the
        // container holds no settings fragment.
        Fragment existing = getSupportFragmentManager().findFragmentById(R.id.container);
        if (existing instanceof IBlockManageFragment) {
            mBlockManage = (IBlockManageFragment) existing;
        } else {
            mBlockManage = blockType.getBlockManageFragment().newInstance(bundle);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.container, mBlockManage.getFragment());
            transaction.commit();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes on the results of screens the fragment opens through this activity.
        mBlockManage.onBlockResult(requestCode, resultCode, data);
    }
}
