/*
 * Shows the dashboard's blocks in a vertical list where the user can drag rows into a new order,
 * open a block's settings screen, duplicate a block, delete it, or enable and disable it. The
 * activity loads mItems from Block.select, and the inner ItemAdapter both draws that list and
 * changes it, writing each change through Block's static methods and setting dashboardChanged. An
 * ItemTouchHelper built over the adapter drives dragging: onItemMove reorders mItems while the row
 * moves, and onItemClear saves the order once it is dropped. On exit the activity returns
 * RESULT_OK if anything changed, otherwise RESULT_CANCELED.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MotionEventCompat;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.RecycleTouchHelper.ItemTouchHelperAdapter;
import com.zenrobex.crm.View.RecycleTouchHelper.ItemTouchHelperCallback;
import com.zenrobex.crm.View.RecycleTouchHelper.ItemTouchHelperViewHolder;
import com.zenrobex.crm.View.RecycleTouchHelper.OnStartDragListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BlockListActivity extends AppCompatActivity {

    public final static int REQUEST_BLOCK_LIST = 1002;

    Context mContext;
    AppCompatActivity mActivity;
    ItemAdapter mItemAdapter;
    /**
     * Backing list for the adapter. On reload it is replaced rather than cleared, so the adapter
     * always reads it through this field and never keeps a reference of its own.
     */
    List<Block> mItems = new ArrayList<>();
    private ItemTouchHelper mItemTouchHelper;
    /**
     * Set by every edit made on this screen, including an OK result from the settings screen;
     * onBackPressedCustom turns it into the activity result.
     */
    boolean dashboardChanged = false;
    /**
     * Must be registered in onCreate, because the Activity Result API only accepts registration
     * before the activity is started; clicks in the adapter only call launch on it.
     */
    private ActivityResultLauncher<Intent> startActivityForResult;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_block);

        //context
        mActivity = this;
        // The application context is used for drawables and the Block calls, so those objects
        // don't hold a reference to the activity.
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity,R.color.colorGrayDark);
        AnalyticsUtility.setActivity(mActivity);

        //toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The layout's own close button takes the place of the toolbar's navigation icon.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtToolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_dashboard_setting));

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

        // The close button goes through the same exit path as system back, so both set the result
        // the same way.
        btnClose.setOnClickListener(view -> onBackPressedCustom());

        // Loaded before the adapter exists, so the first layout pass already has rows.
        mItems = Block.select(mContext, false);
        RecyclerView recyclerView = findViewById(R.id.recycleView);
        // The RecyclerView's own size does not depend on its contents, so inserts and removes
        // don't force it to measure itself again.
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(RecyclerView.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The lambda reads mItemTouchHelper only when a drag starts, which is why it may refer to
        // the field before the field is assigned below.
        mItemAdapter = new ItemAdapter(viewHolder -> mItemTouchHelper.startDrag(viewHolder));
        recyclerView.setAdapter(mItemAdapter);

        // The callback gets the adapter as its ItemTouchHelperAdapter, which is how drag moves
        // reach onItemMove.
        ItemTouchHelper.Callback callback = new ItemTouchHelperCallback(mItemAdapter, this);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(recyclerView);

        // Handle the back button event
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });

        startActivityForResult =
                registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                        result -> {
                            // Only an OK result reloads the list. A cancelled settings screen
                            // leaves the rows and dashboardChanged untouched. The reload
                            // re-queries every block because titles may have changed.
                            if (result.getResultCode() == Activity.RESULT_OK) {
                                mActivity.runOnUiThread(() -> {
                                    mItems = Block.select(mContext, false);
                                    mItemAdapter.notifyDataSetChanged();
                                    dashboardChanged = true;
                                });
                            }
                        });
    }

    /**
     * The one exit path for the close button and for back. For example, after a single drag
     * dashboardChanged is true, so the caller gets RESULT_OK; after merely opening and cancelling
     * a settings screen it gets RESULT_CANCELED.
     */
    public void onBackPressedCustom() {
        if (dashboardChanged)
            setResult(Activity.RESULT_OK);
        else
            setResult(Activity.RESULT_CANCELED);
        finish();
    }

    /**
     * Reads and changes the activity's mItems directly, so any reassignment of mItems must be
     * followed by a notify call on this adapter.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements ItemTouchHelperAdapter {

        /**
         * Set by onItemMove and consumed by onItemClear. As a result, a drag is saved once, when
         * the row is dropped, rather than after each swap, and picking a row up without moving it
         * saves nothing.
         */
        boolean orderChanged = false;
        /**
         * The drag hook passed in from onCreate; it starts an ItemTouchHelper drag for a holder.
         */
        OnStartDragListener dragStartListener;

        public ItemAdapter(OnStartDragListener dragStartListener) {
            this.dragStartListener = dragStartListener;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.layout_block_item, viewGroup, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int i) {
            final Block block = mItems.get(holder.getAdapterPosition());

            // Maps the stored code to its block type; the BlockInfo supplies the type's fixed name
            // and which menu actions apply.
            BlockInfo blockInfo = BlockList.getByCode(block.getCode()).getBlockInfo();

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // txtName always shows the type's name, while txtTitle below shows this block's own
            // title.
            FontFace.instance.setFont(itemHolder.txtName, getString(blockInfo.getTitleRes()));

            // A nonzero title resource takes precedence. Only when it is 0 is the stored free-text
            // title shown.
            if (block.getTitleRes() != 0)
                FontFace.instance.setFont(itemHolder.txtTitle, getString(block.getTitleRes()));
            else
                FontFace.instance.setFont(itemHolder.txtTitle, block.getTitle());

            itemHolder.imgHelper.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_drag).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }));
            // ACTION_DOWN on the handle starts a drag at once, with no long press. Returning false
            // leaves the event unconsumed.
            itemHolder.imgHelper.setOnTouchListener((v, event) -> {
                if (MotionEventCompat.getActionMasked(event) == MotionEvent.ACTION_DOWN) {
                    dragStartListener.onStartDrag(itemHolder);
                }
                return false;
            });

            itemHolder.btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }));
            // A new PopupMenu is built on every bind, so its items always match this block's
            // current flags. The ids 1 to 4 used here are the cases in the click listener below.
            final PopupMenu menu = new PopupMenu(mActivity, itemHolder.btnMenu);

            // Settings appears only for manageable types, Duplicate only where the type allows
            // copies, and Delete only for non-system blocks. The enable/disable item is always
            // added.
            if(blockInfo.isManage())
                menu.getMenu().add(Menu.FIRST, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_setting)));
            if(blockInfo.isAllowDuplicate())
                menu.getMenu().add(Menu.FIRST, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_duplicate)));
            if(!block.isSystem())
                menu.getMenu().add(Menu.FIRST, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_delete)));

            final MenuItem menuEnable;
            // Cached on the holder so onItemClear can restore the right colors after the drag
            // highlight.
            itemHolder.enable = block.isEnable();

            // Enabled rows are black on white and disabled rows gray on a pale background. The
            // same pairs are repeated in case 4 and in onItemClear, so change all three together.
            if (itemHolder.enable){
                menuEnable = menu.getMenu().add(Menu.FIRST, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_disable)));
                itemHolder.txtTitle.setTextColor(Color.BLACK);
                itemHolder.layout.setBackgroundColor(Color.WHITE);
            }
            else{
                menuEnable = menu.getMenu().add(Menu.FIRST, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_enable)));
                itemHolder.txtTitle.setTextColor(Color.GRAY);
                itemHolder.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
            }

            // Tapping the title opens settings just like menu item 1; the launcher registered in
            // onCreate handles the result.
            itemHolder.txtTitle.setOnClickListener((v)->{
                Intent intent = new Intent(mActivity, BlockManageActivity.class);
                intent.putExtra(BlockManageActivity.EXTRA_BLOCK_ID, block.getId());
                startActivityForResult.launch(intent);
                AnalyticsUtility.setEvent(mActivity, "dashboard", "setting block");
            });

            itemHolder.btnMenu.setOnClickListener((v)->{
                menu.show();
            });

            menu.setOnMenuItemClickListener(menuItem -> {
                switch (menuItem.getItemId()) {
                    case 1:
                        Intent intent = new Intent(mActivity, BlockManageActivity.class);
                        intent.putExtra(BlockManageActivity.EXTRA_BLOCK_ID, block.getId());
                        startActivityForResult.launch(intent);
                        AnalyticsUtility.setEvent(mActivity, "dashboard", "setting block");
                        break;
                    case 2:
                        Block newBlock = Block.duplicate(mContext, block);
                        // The copy goes directly after the original, and the order is saved as
                        // a drag does. Rows from i onward are rebound so that the positions
                        // captured by their listeners match the list again.
                        mItems.add(i + 1, newBlock);
                        notifyItemInserted(i + 1);
                        // Renumbering places the copy right after its original. For example,
                        // duplicating the row at index 2 of five gives orders 0 to 5, with the
                        // copy at 3 and the former rows 3 and 4 moved to 4 and 5.
                        saveOrder();
                        notifyItemRangeChanged(i, mItems.size());
                        dashboardChanged = true;
                        AnalyticsUtility.setEvent(mActivity, "dashboard", "add block");
                        break;
                    case 3:
                        // saveOrder is not called here, so the order fields of the remaining rows
                        // stay as they were; their relative order is unchanged.
                        Block.delete(mContext, block.getId());
                        mItems.remove(i);
                        notifyItemRemoved(i);
                        notifyItemRangeChanged(i, mItems.size());
                        dashboardChanged = true;
                        AnalyticsUtility.setEvent(mActivity, "dashboard", "delete block");
                        break;
                    case 4:
                        // The flag flips from the block's current value and is written to the
                        // model, the holder cache and storage. The row is then restyled in place
                        // without a rebind, and the captured menuEnable item is retitled so the
                        // next opening offers the opposite action.
                        itemHolder.enable = !block.isEnable();
                        block.setEnable(itemHolder.enable);

                        Block.enable(mContext, block.getId(), itemHolder.enable);
                        if (!itemHolder.enable){
                            menuEnable.setTitle(FontFace.instance.getSpannable(getString(R.string.abc_enable)));
                            itemHolder.txtTitle.setTextColor(Color.GRAY);
                            itemHolder.layout.setBackgroundColor(Color.parseColor("#f1f1f1"));

                            AnalyticsUtility.setEvent(mActivity, "dashboard", "disable block");
                        }
                        else{
                            menuEnable.setTitle(FontFace.instance.getSpannable(getString(R.string.abc_disable)));
                            itemHolder.txtTitle.setTextColor(Color.BLACK);
                            itemHolder.layout.setBackgroundColor(Color.WHITE);

                            AnalyticsUtility.setEvent(mActivity,"dashboard","enable block");
                        }
                        dashboardChanged = true;
                        break;
                }
                return false;
            });
        }

        /**
         * Holds the row's views and the cached enable flag, and supplies the highlight and restore
         * hooks that run around a drag.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder implements ItemTouchHelperViewHolder {
            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtTitle;
            public ImageView btnMenu;
            public ImageView imgHelper;
            /**
             * Set in onBindViewHolder before the handle can start a drag; onItemClear reads it.
             */
            public Boolean enable;

            public ItemViewHolder(View itemView) {
                super(itemView);

                layout = itemView.findViewById(R.id.layout);
                txtName = itemView.findViewById(R.id.txtName);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                btnMenu = itemView.findViewById(R.id.btnMenu);
                imgHelper = itemView.findViewById(R.id.imgHelper);
            }

            @Override
            public void onItemSelected(Context context) {
                // Highlights the dragged row with the primary color and white text until it is
                // dropped.
                layout.setBackgroundColor(Utility.getColor(mContext, R.color.colorPrimary));
                txtName.setTextColor(Color.WHITE);
                txtTitle.setTextColor(Color.WHITE);
            }

            @Override
            public void onItemClear(Context context) {
                layout.setBackgroundColor(Color.WHITE);
                txtName.setTextColor(Color.GRAY);

                if (enable) {
                    txtTitle.setTextColor(Color.BLACK);
                    layout.setBackgroundColor(Color.WHITE);
                } else {
                    txtTitle.setTextColor(Color.GRAY);
                    layout.setBackgroundColor(Color.parseColor("#f1f1f1"));
                }

                if (orderChanged) {
                    orderChanged = false;
                    saveOrder();
                }
            }
        }

        /**
         * Sets each block's order to its list index, from 0 to n-1, then writes the whole list
         * through Block.order. For example, [A,B,C] with C dragged to the top becomes [C,A,B] with
         * orders 0, 1, 2. Every row is then rebound so the positions captured by its listeners
         * match the list.
         */
        private void saveOrder() {
            for (int j = 0; j <= mItems.size() - 1; j++) {
                mItems.get(j).setOrder(j);
            }
            Block.order(mContext, mItems);
            notifyItemRangeChanged(0, mItems.size());

            dashboardChanged = true;
            AnalyticsUtility.setEvent(mActivity,"dashboard","order");
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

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

            // Only the move is animated and no row is rebound; the full rebind waits for saveOrder
            // when the row is dropped.
            notifyItemMoved(fromPosition, toPosition);
            orderChanged = true;
        }

        @Override
        public void onItemDismiss(int position) {

        }
    }
}
