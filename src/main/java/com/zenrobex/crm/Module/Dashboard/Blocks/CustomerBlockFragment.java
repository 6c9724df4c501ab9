/*
 * Shows up to 20 customers for one mode as a horizontal card strip that snaps each card to its
 * start edge. onCreate reads the arguments: title or title resource, and mode. onCreateView builds
 * the views and then loads data through selectFromServer. That load fills mItems with
 * placeholders, cancels any earlier request, and on the UI thread either swaps in the returned
 * list or clears it on error. ItemAdapter draws null entries as grey skeleton cards and real
 * entries as clickable customer cards. Tapping the title reloads the strip, and the more button
 * opens the full list with the same mode and title.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Customer.Customer;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerListMiniActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.SnapHelper.GravitySnapHelper;

import java.util.LinkedList;
import java.util.List;

public class CustomerBlockFragment extends Fragment implements IBlockFragment {

    /**
     * Handle of the request in flight, kept so a reload or onDestroy can cancel it.
     */
    WebService mWebService;
    //vars
    private Context mContext;
    private Activity mActivity;
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;
    RecyclerView mRecyclerView;
    /**
     * Entries shown by ItemAdapter, where null means a loading placeholder. The success callback
     * replaces the whole list with the one the service returned.
     */
    private List<Customer> mItems = new LinkedList<>();
    ItemAdapter mItemAdapter;
    /**
     * Used both as the number of placeholders and as the page size: the request asks for offset 0,
     * count 20.
     */
    private final int ItemCount = 20;

    @Override
    public IBlockFragment newInstance(Bundle args) {
        CustomerBlockFragment fragment = new CustomerBlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: title resource 0, so the title falls
        // back to a null mBlockTitle, and the mode stays null.
        if (getArguments() != null) {
            mBlockId = getArguments().getInt("blockId");
            mBlockTitle = getArguments().getString("blockTitle");
            mBlockTitleRes = getArguments().getInt("blockTitleRes");
            mMode = getArguments().getString("mode");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_customer, container, false);
        mActivity = getActivity();
        mContext = getContext();
        TextView txtTitle = view.findViewById(R.id.txtTitle);
        // A non-zero resource id wins over the plain title string. The more button uses the same
        // rule to choose formTitle.
        if (mBlockTitleRes != 0)
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        else
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        // Tapping the title reloads the strip from the server.
        txtTitle.setOnClickListener((v) -> selectFromServer());
        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The RecyclerView's own size does not depend on adapter contents, so it can skip a
        // relayout on each data change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        new GravitySnapHelper(Gravity.START).attachToRecyclerView(mRecyclerView);
        LinearLayout btnMore = view.findViewById(R.id.btnMore);
        TextView txtMore = view.findViewById(R.id.txtMore);
        ImageView imgMore = view.findViewById(R.id.imgMore);
        // apply takes a Kotlin lambda that returns Unit, so from Java the block must return null.
        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward).apply(iiicon -> {
            iiicon.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorPrimary)));
            iiicon.setPaddingPx(6);
            return null;
        }));
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);
        btnMore.setOnClickListener((v) -> {
            Intent intent = new Intent(mActivity, CustomerListMiniActivity.class);
            // Passes the same mode, so the full list covers the same selection this strip shows.
            intent.putExtra("mode", mMode);
            if (mBlockTitleRes != 0)
                intent.putExtra("formTitle", getString(mBlockTitleRes));
            else
                intent.putExtra("formTitle", mBlockTitle);
            startActivity(intent);
        });
        //select
        selectFromServer();
        return view;
    }

    /**
     * Fills the list with ItemCount nulls first, so 20 placeholder cards show while loading. On
     * error they are removed and the message is shown.
     */
    private void selectFromServer() {
        mItems.clear();
        for (int i = 0; i <= ItemCount - 1; i++)
            mItems.add(null);
        mItemAdapter.notifyDataSetChanged();
        // Cancels the earlier request before starting another, so mWebService always holds the
        // latest handle.
        if (mWebService != null)
            mWebService.cancel();
        // The call takes offset 0, count ItemCount and the mode. A null mode from missing
        // arguments is passed through as is.
        mWebService = Customer.selectMini(mActivity, 0, ItemCount, mMode, new Customer.selectListener() {
            @Override
            public void success(final List<Customer> items, int totalCount) {
                // Both the list swap and the notify run on the UI thread, where RecyclerView
                // adapter changes belong.
                mActivity.runOnUiThread(() -> {
                    // Takes the returned list without copying it, so an empty result leaves the
                    // strip with no cards.
                    mItems = items;
                    mItemAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void error(String errorMessage) {
                mActivity.runOnUiThread(() -> {
                    // Clearing removes the 20 placeholders, so no skeleton cards remain beside the
                    // error toast.
                    mItems.clear();
                    mItemAdapter.notifyDataSetChanged();
                    Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Reads the outer mItems field on every call, so the list swapped in by the success callback
     * appears after notifyDataSetChanged.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // Guards against mItems being replaced by null, reporting 0 items instead.
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_block_customer_item, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // A null entry is a placeholder from selectFromServer; any other entry is a loaded
            // customer.
            Customer customer = mItems.get(position);
            // There is only one view type, so every holder created by onCreateViewHolder is an
            // ItemViewHolder.
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if (customer == null)
                itemViewHolder.setupEmptyUi(position);
            else
                itemViewHolder.setupUi(position, customer);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView imgIcon;
            TextView txtTitle, txtDetail;
            /**
             * Grey bars shown in place of txtTitle and txtDetail while loading.
             */
            TextView txtTitleEmpty, txtDetailEmpty;

            public ItemViewHolder(View itemView) {
                super(itemView);
                cardView = itemView.findViewById(R.id.cardView);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtTitleEmpty = itemView.findViewById(R.id.txtTitleEmpty);
                txtDetail = itemView.findViewById(R.id.txtDetail);
                txtDetailEmpty = itemView.findViewById(R.id.txtDetailEmpty);
            }

            /**
             * Holders are recycled between placeholder and real rows. This method therefore
             * restores the visibility and click listener that setupEmptyUi changed or removed.
             */
            void setupUi(final int position, final Customer customer) {
                FontFace.instance.setFont(txtTitle, customer.name);
                FontFace.instance.setFont(txtDetail, customer.detail);
                Customer.setPicture(mContext, imgIcon, customer);
                cardView.setOnClickListener((v) -> {
                    Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                    // CustomerInfoActivity receives the customer's id under the key id.
                    intent.putExtra("id", customer.id);
                    mActivity.startActivity(intent);
                });
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * Each empty bar gets its own copy of the silver drawable. The 68px icon with 34px
             * corner radii (half of 68) draws as a circle.
             */
            void setupEmptyUi(int position) {
                int color = Utility.getColor(mContext, R.color.colorSilver);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // The large corner radius rounds the ends of the short grey bars.
                gradientDrawable.setCornerRadius(60f);
                gradientDrawable.setColor(color);
                txtTitleEmpty.setBackground(gradientDrawable);
                txtDetailEmpty.setBackground(gradientDrawable.getConstantState().newDrawable());
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(iicon -> {
                    iicon.setColorList(ColorStateList.valueOf(color));
                    iicon.setBackgroundColorList(ColorStateList.valueOf(color));
                    iicon.setSizeXPx(68);
                    iicon.setSizeYPx(68);
                    iicon.setPaddingPx(20);
                    iicon.setRoundedCornerRyPx(34f);
                    iicon.setRoundedCornerRxPx(34f);
                    return null;
                }));
                // Clears any listener left by a real customer earlier bound to this recycled
                // holder, so tapping a placeholder does nothing.
                cardView.setOnClickListener(null);
                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
