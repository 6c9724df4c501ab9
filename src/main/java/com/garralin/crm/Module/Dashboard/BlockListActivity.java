/*
 * Shows the dashboard's blocks as a reorderable list where each row can be opened for settings,
 * duplicated, deleted, enabled or disabled, and writes each change straight to storage through the
 * static Block methods. onCreate loads the rows with Block.select, builds ItemAdapter and attaches
 * an ItemTouchHelper; each drag starts from a row's handle. The activity and ItemAdapter share
 * mItems and the dashboardChanged flag. Every edit sets the flag, and onBackPressed turns it into
 * RESULT_OK or RESULT_CANCELED for the caller. Settings open BlockManageActivity for a result, and
 * a confirmed return reloads the whole list.
 */
package com.garralin.crm.Module.Dashboard;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlock;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.View.RecycleTouchHelper.ItemTouchHelperAdapter;
import com.garralin.crm.View.RecycleTouchHelper.ItemTouchHelperCallback;
import com.garralin.crm.View.RecycleTouchHelper.ItemTouchHelperViewHolder;
import com.garralin.crm.View.RecycleTouchHelper.OnStartDragListener;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockListActivity extends AppCompatActivity {
    /**
     * Request code a caller can pass when starting this screen for a result; nothing in this class
     * reads it.
     */
    public static final int REQUEST_BLOCK_LIST = 1002;

    AppCompatActivity mActivity;
    Context mContext;

    /**
     * Rows in display order. The adapter reads this field on every call, so when onActivityResult
     * replaces the list, the new one shows after notifyDataSetChanged.
     */
    List<Block> mItems = new ArrayList<>();

    ItemAdapter mItemAdapter;

    /**
     * Set by any edit made on this screen, including reorder, duplicate, delete, enable, disable
     * or confirmed settings. onBackPressed reports it to the caller.
     */
    boolean dashboardChanged=false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_block);

        this.mActivity=this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorGrayDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar= findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle =  findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle,getString(R.string.abc_dashboard_setting));

        FrameLayout btnClose= findViewById(R.id.btnClose);
        ImageView closeImg = findViewById(R.id.btnCloseImg);
        IconicsDrawable icon =  new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE);
        closeImg.setImageDrawable(icon);
        Utility.localizeImageView(mContext,closeImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }

        });

        // Loaded before the adapter is created, so the first layout pass already has rows to bind.
        mItems=Block.select(mContext,false);

        RecyclerView recycleView=  findViewById(R.id.recycleView);
        recycleView.setHasFixedSize(true);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recycleView.setLayoutManager(mLayoutManager);

        // The drag listener refers to mItemTouchHelper, which is assigned only a few lines below.
        // This works because the listener runs on a later touch, after onCreate has finished.
        mItemAdapter=new ItemAdapter(
                new OnStartDragListener() {
                    @Override
                    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
                        mItemTouchHelper.startDrag(viewHolder);
                    }
                });
        recycleView.setAdapter(mItemAdapter);


        // The adapter is passed to the callback as its ItemTouchHelperAdapter. The adapter's
        // onItemMove and the view holder's onItemClear hold the reorder logic that the drag
        // drives.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(mItemAdapter,this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recycleView);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only a confirmed result from BlockManageActivity triggers a reload; a cancel leaves the
        // list as it is.
        if(resultCode==RESULT_OK && requestCode==BlockManageActivity.REQUEST_BLOCK_MANAGE) {
            mActivity.runOnUiThread(new Runnable() {
                public void run() {
                    mItems=Block.select(mContext,false);
                    mItemAdapter.notifyDataSetChanged();
                    // Flagged because the settings screen has already stored a new title and
                    // config for the block.
                    dashboardChanged=true;
                }
            });
        }
    }

    @Override
    public void onBackPressed() {

        // The result must be set before super.onBackPressed finishes the activity, or the caller
        // would not see it.
        if(dashboardChanged)
            setResult(RESULT_OK, null);
        else
            setResult(RESULT_CANCELED, null);

        super.onBackPressed();
        return;
    }

    /**
     * Binds each Block to a row with a drag handle, a title and a popup menu, and applies drags to
     * mItems. orderChanged records that a drag moved rows, so the order is written once, when the
     * dragged row is released, rather than on every step.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {
        boolean orderChanged=false;

        class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder{
            public RelativeLayout layout;
            public TextView txtName,txtTitle;
            public ImageView btnMenu;
            public ImageView imgHelper;

            /**
             * Mirrors the bound block's enabled state, so onItemClear can restore the right
             * colours after the drag highlight.
             */
            public Boolean enable;

            public ItemViewHolder(View v) {
                super(v);
                layout= v.findViewById(R.id.layout);
                txtName =  v.findViewById(R.id.txtName);
                txtTitle =  v.findViewById(R.id.txtTitle);
                btnMenu =  v.findViewById(R.id.btnMenu);
                imgHelper = v.findViewById(R.id.imgHelper);
            }

            /**
             * Highlights the row in the primary colour with white text while it is being dragged.
             */
            @Override
            public void onItemSelected(Context context) {
                layout.setBackgroundColor(Utility.getColor(mContext,R.color.colorPrimary));
                txtName.setTextColor(Color.WHITE);
                txtTitle.setTextColor(Color.WHITE);

            }

            /**
             * Runs when a drag ends. It restores the normal look (black on white) or the disabled
             * look (grey on light grey) from enable. It then stores the order only if onItemMove
             * ran since the last save, so a press on the handle without any movement writes
             * nothing.
             */
            @Override
            public void onItemClear(Context context) {
                layout.setBackgroundColor(Color.WHITE);
                txtName.setTextColor(Color.GRAY);
                if (enable) {
                    txtTitle.setTextColor(Color.BLACK);
                    layout.setBackgroundColor(Color.WHITE);
                }
                else{
                    txtTitle.setTextColor(Color.GRAY);
                    layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
                }

                if(orderChanged) {
                    orderChanged=false;
                    saveOrder();
                }
            }

        }

        public ItemAdapter(OnStartDragListener dragStartListener) {
            mDragStartListener = dragStartListener;
        }

        public ItemAdapter(){
        }

        OnStartDragListener mDragStartListener;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_block_item,parent,false);
            ItemViewHolder vh=new ItemViewHolder(v);
            return vh;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holderBase, final int position) {
            // The block's code picks its IBlock from BlockList. That type's BlockInfo supplies the
            // type name shown in txtName and decides which menu entries apply.
            final Block item = mItems.get(position);
            IBlock iBlock=BlockList.getByCode(item.getCode());
            final BlockInfo blockInfo= iBlock.getBlockInfo();

            final ItemViewHolder holder=(ItemViewHolder) holderBase;

            FontFace.instance.setFont(holder.txtName,getString(blockInfo.getTitleRes()));

            // A non-zero titleRes means the title is a string resource; 0 falls back to the stored
            // free-text title.
            if(item.getTitleRes()!=0)
                FontFace.instance.setFont(holder.txtTitle,getString(item.getTitleRes()));
            else
                FontFace.instance.setFont(holder.txtTitle,item.getTitle());

            IconicsDrawable icon =  new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_drag).actionBar().color(Color.GRAY);
            holder.imgHelper.setImageDrawable(icon);
            holder.imgHelper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // The drag starts as soon as a finger goes down on the handle. Returning false
                    // leaves the event unconsumed.
                    if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                        mDragStartListener.onStartDrag(holder);
                    }
                    return false;
                }
            });

            icon =  new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).actionBar().color(Color.GRAY);
            holder.btnMenu.setImageDrawable(icon);
            final PopupMenu popup = new PopupMenu(mActivity, holder.btnMenu);
            // Menu ids 1 to 4 are settings, duplicate, delete and enable/disable, and each id also
            // sets the entry's order. Settings appears only for managed types, duplicate only
            // where the type allows it, and delete only for non-system blocks; id 4 is always
            // added.
            if(blockInfo.isManage())
                popup.getMenu().add(1,1,1, FontFace.instance.getSpannable(getString(R.string.abc_setting)));

            if(blockInfo.isAllowDuplicate())
                popup.getMenu().add(1,2,2,FontFace.instance.getSpannable(getString(R.string.abc_duplicate)));

            if(!item.isSystem())
               popup.getMenu().add(1,3,3,FontFace.instance.getSpannable(getString(R.string.abc_delete)));

            // Entry 4 offers the opposite of the current state: an enabled block shows Disable and
            // is drawn black on white, while a disabled block shows Enable and is drawn grey on
            // light grey.
            holder.enable=item.isEnable();
            final MenuItem menuEnable;
            if (holder.enable) {
                menuEnable=popup.getMenu().add(1, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_disable)));
                holder.txtTitle.setTextColor(Color.BLACK);
                holder.layout.setBackgroundColor(Color.WHITE);
            }
            else{
                menuEnable=popup.getMenu().add(1, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_enable)));
                holder.txtTitle.setTextColor(Color.GRAY);
                holder.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
            }

            // Tapping the title opens the same settings screen as menu id 1, even when the type is
            // not managed.
            holder.txtTitle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent=new Intent(mActivity,BlockManageActivity.class);
                    intent.putExtra(BlockManageActivity.EXTRA_BLOCK_ID,item.getId());
                    startActivityForResult(intent,BlockManageActivity.REQUEST_BLOCK_MANAGE);

                    AnalyticsUtility.setEvent(mActivity,"dashboard","setting block") ;
                }
            });

            holder.btnMenu.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    popup.show();
                }
            });

            popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    // The case labels match the menu ids added above.
                    switch (menuItem.getItemId()) {
                        case 1:
                            Intent intent=new Intent(mActivity,BlockManageActivity.class);
                            intent.putExtra(BlockManageActivity.EXTRA_BLOCK_ID,item.getId());
                            startActivityForResult(intent,BlockManageActivity.REQUEST_BLOCK_MANAGE);

                            AnalyticsUtility.setEvent(mActivity,"dashboard","setting block") ;
                            break;

                        case 2:
                            // The copy is created in storage first and then inserted right after
                            // the original. The range change rebinds the rows from position
                            // onward, so their listeners capture the shifted positions. For
                            // example, duplicating index 2 of 5 rows puts the copy at index 3 and
                            // rebinds rows from index 2.
                            Block newItem= Block.duplicate(mContext,item);
                            mItems.add(position+1,newItem);
                            notifyItemInserted(position+1);
                            notifyItemRangeChanged(position, mItems.size());
                            dashboardChanged=true;

                            AnalyticsUtility.setEvent(mActivity,"dashboard","add block") ;

                            break;

                        case 3:
                            // The block is deleted from storage before it is removed from the
                            // list. The following rows are rebound, so the positions their
                            // listeners captured move down by one.
                            Block.delete(mContext,item.getId());

                            mItems.remove(position);
                            notifyItemRemoved(position);
                            notifyItemRangeChanged(position, mItems.size());
                            dashboardChanged=true;

                            AnalyticsUtility.setEvent(mActivity,"dashboard","delete block") ;
                            break;

                        case 4:
                            // The new state is toggled from the Block itself. Memory, storage, the
                            // menu label and the colours are then updated together so they stay in
                            // step with each other.
                            holder.enable =!item.isEnable();
                            item.setEnable(holder.enable);
                            Block.enable(mContext,item.getId(),holder.enable);
                            if ( holder.enable) {
                                menuEnable.setTitle(FontFace.instance.getSpannable(getString(R.string.abc_disable)));
                                holder.txtTitle.setTextColor(Color.BLACK);
                                holder.layout.setBackgroundColor(Color.WHITE);

                                AnalyticsUtility.setEvent(mActivity,"dashboard","enable block") ;
                            }
                            else {
                                menuEnable.setTitle(FontFace.instance.getSpannable(getString(R.string.abc_enable)));
                                holder.txtTitle.setTextColor(Color.GRAY);
                                holder.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));

                                AnalyticsUtility.setEvent(mActivity,"dashboard","disable block") ;
                            }
                            dashboardChanged=true;
                            break;

                    }
                    return false;
                }
            });

        }

        /**
         * Renumbers every row to its list index and writes all of them with Block.order. For
         * example, dragging index 3 to index 0 gives that row order 0 and moves the former rows 0
         * to 2 to orders 1 to 3. All rows are then rebound, so the menu listeners capture their
         * new positions.
         */
        private void saveOrder(){
            for (int i = 0; i <= mItems.size()-1; i++)
                mItems.get(i).setOrder(i);
            Block.order(mContext,mItems);

            notifyItemRangeChanged(0, mItems.size());

            dashboardChanged=true;

            AnalyticsUtility.setEvent(mActivity,"dashboard","order") ;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onItemDismiss(int position) {
        }

        /**
         * Moves the item one slot at a time with adjacent swaps, so each row in between shifts by
         * one. Moving from 1 to 4 swaps 1↔2, then 2↔3, then 3↔4: the item ends at 4 and the former
         * rows 2 to 4 end at 1 to 3. Only memory changes here; saveOrder writes storage after the
         * drag ends.
         */
        @Override
        public void onItemMove(int fromPosition, int toPosition) {
            if (fromPosition < toPosition) {
                for (int i = fromPosition; i < toPosition; i++) {
                    Collections.swap(mItems, i, i + 1);
                }
            } else {
                for (int i = fromPosition; i > toPosition; i--) {
                    Collections.swap(mItems, i, i - 1);
                }
            }
            notifyItemMoved(fromPosition, toPosition);
            orderChanged=true;
        }

    }

    /**
     * Assigned in onCreate after the adapter is created, and read by the adapter's drag listener.
     */
    private ItemTouchHelper mItemTouchHelper;

}
