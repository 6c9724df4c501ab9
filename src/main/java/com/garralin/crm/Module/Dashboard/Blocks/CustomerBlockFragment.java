/*
 * Shows a horizontal, snapping strip of customer cards on the dashboard for the list mode given in
 * the fragment's arguments. onCreate reads the title and mode from the arguments, and onCreateView
 * builds the header, the list and the "more" button before it calls selectFromServer. That method
 * first fills mItems with null slots, which the adapter draws as silver placeholder cards. It then
 * requests the first ItemCount customers and, on the UI thread, either swaps in the result or
 * clears the list on error. Tapping the header reloads, "more" opens the full list with the same
 * mode and title, and a loaded card opens that customer's details; the request handle in
 * mWebService is shared by reloads and onDestroy, which both cancel it.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Module.Customer.Customer;
import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.Module.Customer.CustomerListMiniActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.SnapHelper.GravitySnapHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.LinkedList;
import java.util.List;

public class CustomerBlockFragment extends Fragment implements IBlockFragment {
    private Activity mActivity;
    private Context mContext;
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    WebService mWebService;
    private String mMode;
    /**
     * Adapter data, in which null entries are placeholder slots drawn as empty cards. A successful
     * load replaces the whole reference with the list the server call returned, so after that it
     * is no longer this LinkedList.
     */
    private List<Customer> mItems=new LinkedList<>();
    /**
     * Used both as the number of placeholders and as the row limit of the request, so loading
     * shows as many slots as the request asks for.
     */
    private int ItemCount=20;


    /**
     * Works as a factory that can be called on any instance: it returns a separate fragment
     * carrying args and leaves this one untouched.
     */
    @Override
    public IBlockFragment newInstance(Bundle args) {
        CustomerBlockFragment fragment = new CustomerBlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: title resource 0, null title and null
        // mode, and that null mode is then passed on to the server call.
        if (args != null) {
            mBlockId = args.getInt("blockId");
            mBlockTitle = args.getString("blockTitle");
            // getInt yields 0 when the key is absent, and the title code below reads 0 as no
            // resource.
            mBlockTitleRes = args.getInt("blockTitleRes");
            mMode = args.getString(CustomerBlock.PARAM_MODE);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_customer, container, false);
        mActivity = getActivity();
        mContext = getContext();
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // A non-zero title resource wins over the plain title string.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFromServer();
            }
        });
        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // After a fling the strip settles with a card aligned to the start edge.
        new GravitySnapHelper(Gravity.START).attachToRecyclerView(mRecyclerView);
        LinearLayout btnMore = view.findViewById(R.id.btnMore);
        TextView txtMore = view.findViewById(R.id.txtMore);
        ImageView imgMore = view.findViewById(R.id.imgMore);
        Drawable drawable = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward).paddingDp(6).colorRes(R.color.colorPrimary);
        imgMore.setImageDrawable(drawable);
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The full list receives the same mode and a title resolved the same way as the
                // header, so it continues this block's view.
                Intent intent=new Intent(mActivity, CustomerListMiniActivity.class);
                intent.putExtra(CustomerBlock.PARAM_MODE,mMode);
                if(mBlockTitleRes!=0){
                    intent.putExtra("formTitle",getString(mBlockTitleRes));
                }else{
                    intent.putExtra("formTitle",mBlockTitle);
                }
                startActivity(intent);
            }
        });
        // This first load must come after the adapter is set, because selectFromServer notifies
        // mItemAdapter at once.
        selectFromServer();

        return view;
    }
    private void selectFromServer(){
        // Fill with placeholders so empty cards show while loading
        mItems.clear();
        // With ItemCount at 20 the loop runs for i from 0 to 19, adding 20 null slots.
        for(int i=0;i<=ItemCount-1;i++)mItems.add(null);
        mItemAdapter.notifyDataSetChanged();
        // Requests rows from offset 0 up to ItemCount. The earlier request is cancelled, and the
        // returned handle is kept so onDestroy can cancel the request.
        if(mWebService!=null)mWebService.cancel();
        mWebService=Customer.selectMini(mActivity, 0,ItemCount, mMode, new Customer.selectListener() {
            @Override
            public void success(final List<Customer> items, int totalRows) {
                // The callback switches to the UI thread because mItems and the adapter may only
                // be changed there while the RecyclerView uses them.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If the server hands back null, getItemCount reports 0 and the strip is
                        // empty.
                        mItems=items;
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }

            // On failure the placeholder cards are removed and the message is shown.
            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mItems.clear();
                        mItemAdapter.notifyDataSetChanged();
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Reads the enclosing fragment's mItems on every call, so swapping or clearing that list needs
     * only notifyDataSetChanged.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mItems!=null?mItems.size():0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_block_customer_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder viewholder, final int position) {
            // position stays below mItems.size() because getItemCount reports that size.
            final Customer item=mItems.get(position);
            ItemViewHolder holder=(ItemViewHolder)viewholder;
            // A null slot is a loading placeholder, and any other entry is a real customer.
            if(item==null){
                holder.setupEmptyUi(position);
            }else{
                holder.setupUi(position, item);
            }
        }

        /**
         * Each card holds a real pair and a placeholder pair of text views. Holders are recycled
         * between both kinds, so every setup call sets all four visibilities and the card's click
         * listener.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            CircularImageView imgIcon;
            TextView txtTitle;
            TextView txtTitleEmpty;
            TextView txtDetail;
            TextView txtDetailEmpty;

            public ItemViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtTitleEmpty = itemView.findViewById(R.id.txtTitleEmpty);
                txtDetail = itemView.findViewById(R.id.txtDetail);
                txtDetailEmpty = itemView.findViewById(R.id.txtDetailEmpty);
            }

            void setupUi(int position, final Customer item) {
                FontFace.instance.setFont(txtTitle, item.name);
                FontFace.instance.setFont(txtDetail, item.detail);
                Customer.setPicture(mContext,imgIcon,item);
                // Replaces any listener a recycled holder still carries, so the card opens the
                // customer it now shows; the customer's id goes to the details screen as the "id"
                // extra.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent=new Intent(mActivity, CustomerInfoActivity.class);
                        intent.putExtra("id",item.id);
                        mActivity.startActivity(intent);
                    }
                });
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }


            /**
             * The same silver shape backs both empty bars. The icon is tinted in its own
             * background colour, and its 34dp corners are half the 68dp size, so only a plain
             * silver disc shows.
             */
            void setupEmptyUi(int position) {
                int color=Utility.getColor(mContext, R.color.colorSilver);
                GradientDrawable drawable = new GradientDrawable();
                // The radius is in pixels, and any bar up to 120 pixels tall gets fully round
                // ends.
                drawable.setCornerRadius(60);
                drawable.setColor(color);
                txtTitleEmpty.setBackground(drawable);
                // The detail bar gets its own copy from the constant state, because one Drawable
                // instance should not back two views at once.
                txtDetailEmpty.setBackground(drawable.getConstantState().newDrawable());
                // Clears the listener a recycled real card may still hold, so a placeholder does
                // nothing when tapped.
                cardView.setOnClickListener(null);
                Drawable drawable1=new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).paddingDp(20).sizeDp(68).backgroundColor(color).color(color).roundedCornersDp(34);
                imgIcon.setImageDrawable(drawable1);
                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Cancels the last request, if one was started, when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if(mWebService !=null){
            mWebService.cancel();
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }
}
