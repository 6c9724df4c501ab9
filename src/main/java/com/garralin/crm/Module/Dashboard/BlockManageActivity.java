/*
 * Edits one dashboard block's settings in a fragment chosen by the block's type, then stores them.
 * onCreate reads the block id from the intent and loads the block and its BlockConfig key/value
 * pairs. It packs the id, title, titleRes and every config pair into a Bundle, then hosts the
 * fragment built by that type's IBlockManageFragment. The OK button asks the fragment for the new
 * config and title, stores them and returns them as RESULT_OK extras. Results from screens that
 * the fragment starts are forwarded to it.
 */
package com.garralin.crm.Module.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.Interface.IBlockManageFragment;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

public class BlockManageActivity extends AppCompatActivity {
    /**
     * BlockListActivity reloads its rows only when a result arrives with this code and RESULT_OK.
     */
    public static final int REQUEST_BLOCK_MANAGE = 1001;
    /**
     * Used as the intent extra, the fragment bundle key and the result extra.
     */
    public static final String EXTRA_BLOCK_ID="blockId";
    public static final String EXTRA_BLOCK_TITLE="blockTitle";
    public static final String EXTRA_BLOCK_TITLE_RES="blockTitleRes";


    private AppCompatActivity mActivity;
    private Context mContext;


    private IBlockManageFragment mBlockManage;

    private int mBlockId;
    private Block mBlock;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_manage_block);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        this.mActivity=this;
        mContext = getApplicationContext();

        // Callers must supply EXTRA_BLOCK_ID. The block it names gives the code that selects the
        // IBlock used throughout onCreate.
        mBlockId=getIntent().getExtras().getInt(EXTRA_BLOCK_ID);
        mBlock=Block.select(mContext,mBlockId);


        final IBlock iBlock=BlockList.getByCode(mBlock.getCode());
        Utility.changeStatusColor(mActivity,R.color.colorGrayDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar= findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle =  findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle,getString(iBlock.getBlockInfo().getTitleRes()));

        FrameLayout btnClose= findViewById(R.id.btnClose);
        ImageView closeImg = findViewById(R.id.btnCloseImg);
        IconicsDrawable icon =  new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE);
        closeImg.setImageDrawable(icon);
        Utility.localizeImageView(mContext,closeImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Finishing without setResult leaves RESULT_CANCELED, so the list screen does not
                // reload.
                finish();
            }

        });


        TextView btnOk=  findViewById(R.id.btnOk);
        FontFace.instance.setFont(btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The config is written first, then the title and titleRes are stored through
                // separate calls. Both title values are also returned so the caller can use them.
                List<BlockConfig> blockConfigs=mBlockManage.getNewConfig(mBlockId);
                BlockConfig.set(mContext,blockConfigs);

                String newTitle=mBlockManage.getNewTitle();
                int newTitleRes=mBlockManage.getNewTitleRes();
                Block.updateTitle(mContext,mBlockId,newTitle);
                Block.updateTitleRes(mContext,mBlockId,newTitleRes);

                Intent resultIntent=new Intent();
                resultIntent.putExtra(EXTRA_BLOCK_ID,mBlockId);
                resultIntent.putExtra(EXTRA_BLOCK_TITLE,newTitle);
                resultIntent.putExtra(EXTRA_BLOCK_TITLE_RES,newTitleRes);
                mActivity.setResult(RESULT_OK,resultIntent);
                mActivity.finish();
            }
        });


        List<BlockConfig> blockConfigs=BlockConfig.select(mContext,mBlockId);
        Bundle bundle=new Bundle();
        bundle.putInt(EXTRA_BLOCK_ID,mBlockId);
        bundle.putString(EXTRA_BLOCK_TITLE,mBlock.getTitle());
        bundle.putInt(EXTRA_BLOCK_TITLE_RES,mBlock.getTitleRes());
        // Config pairs are put after the three EXTRA keys, so a config key equal to one of those
        // keys would replace its value.
        for(BlockConfig blockConfig : blockConfigs)
            bundle.putString(blockConfig.getKey(),blockConfig.getValue());

        // newInstance is called on the object from getBlockManageFragment to build the fragment
        // that is shown. mBlockManage is set here before the OK button or onActivityResult can use
        // it.
        mBlockManage=iBlock.getBlockManageFragment().newInstance(bundle);

        FragmentTransaction tx =getSupportFragmentManager().beginTransaction();
        tx.replace(R.id.container, mBlockManage.getFragment());
        tx.commit();

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Every result is passed to the fragment unfiltered, whatever its request code.
        mBlockManage.onBlockResult(requestCode,resultCode,data);
    }
}
