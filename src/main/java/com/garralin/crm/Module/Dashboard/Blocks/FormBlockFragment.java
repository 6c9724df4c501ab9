/*
 * Dashboard block that loads recent entries of one form from the server and shows them in a
 * horizontal card list that snaps to the start edge. onCreate reads the block title and form id
 * from the arguments. onCreateView builds the list and calls selectFromServer, which fills the
 * list with null placeholders before the request and swaps in the received list on the UI thread.
 * Tapping the title reloads, the more button opens the full entry list, and tapping a card opens
 * that entry. The access string from each successful reply is kept and sent with the next request.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SnapHelper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Module.Form.FormValueMini;
import com.garralin.crm.Module.Form.FormValueMiniActivity;
import com.garralin.crm.Module.Form.FormViewActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.SnapHelper.GravitySnapHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class FormBlockFragment extends Fragment implements IBlockFragment {
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;

    private Activity mActivity;
    private Context mContext;
    private int mFormId;

    /**
     * Rows read by the adapter, where a null element marks a loading placeholder; a successful
     * reply replaces this reference with the list the callback receives.
     */
    private List<FormValueMini> mItems = new LinkedList<>();
    /**
     * Access value sent with each request; it starts empty and is overwritten by every successful
     * response.
     */
    private String mAccess = "";
    /**
     * Page size, used both as the number of placeholders and as an argument to
     * FormValueMini.select.
     */
    private int ItemCount = 20;

    FormBlockFragment.ItemAdapter mItemAdapter;
    RecyclerView mRecyclerView;
    /**
     * Handle of the latest request, kept so a newer load or onDestroy can cancel it.
     */
    WebService mWebService;

    @Override
    public IBlockFragment newInstance(Bundle args) {
        FormBlockFragment myFragment = new FormBlockFragment();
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
            mBlockId = args.getInt("blockId");
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");
            // The form id arrives as a string and is parsed here, so a missing or non-numeric
            // value throws NumberFormatException; with no arguments at all it stays 0.
            mFormId =Integer.parseInt(args.getString(FormBlock.PARAM_FORM_ID));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_block_form, container, false);
        mActivity = getActivity();
        mContext = getContext();
        TextView txtTitle = (TextView) v.findViewById(R.id.txtTitle);
        // A non-zero title resource takes precedence over the plain title string; the more button
        // and the manage screen follow the same rule.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        // Tapping the header title reloads the list from the server.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFromServer();
            }
        });

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        LinearLayoutManager llm1 = new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(llm1);
        mItemAdapter = new FormBlockFragment.ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // After a fling, the list stops with a card aligned to the start edge.
        SnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore = (LinearLayout) v.findViewById(R.id.btnMore);
        TextView txtMore = (TextView) v.findViewById(R.id.txtMore);
        ImageView imgMore = (ImageView) v.findViewById(R.id.imgMore);

        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward)
                .paddingDp(6)
                .colorRes(R.color.colorPrimary));

        // When the direction resource reads "rtl", the arrow is mirrored so it still points in the
        // reading direction.
        if (getString(R.string.direction).equals("rtl")) {
            imgMore.setRotationY(180F);
        }

        FontFace.instance.setFont(txtMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full entry list for this form, with the same title choice as the
                // header.
                Intent intent = new Intent(mActivity, FormValueMiniActivity.class);
                intent.putExtra("formId", mFormId);

                if (mBlockTitleRes != 0) {
                    intent.putExtra("formTitle", getString(mBlockTitleRes));
                } else {
                    intent.putExtra("formTitle", mBlockTitle);
                }

                startActivity(intent);
            }
        });

        // The first load starts as soon as the view exists; mItemAdapter must already be set,
        // because selectFromServer notifies it.
        selectFromServer();
        return v;
    }

    /**
     * Shows ItemCount null rows as loading placeholders, then replaces the whole list on success.
     * On error the placeholders stay and the message is shown.
     */
    private void selectFromServer() {
        // Clearing changes the current list in place, and after an earlier success that list is
        // the one handed over by the server callback.
        mItems.clear();
        for (int i = 0; i <= ItemCount - 1; i++) {
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // Cancels any earlier request before starting a new one and keeps the new handle for the
        // next reload or onDestroy.
        if (mWebService != null) mWebService.cancel();
        mWebService = FormValueMini.select(mActivity, mAccess, mFormId, 0, 0, ItemCount, new FormValueMini.selectListener() {
            @Override
            public void success(final String access, final List<FormValueMini> items, final int totalRows) {
                // The list swap and the adapter notification are posted to the UI thread, because
                // views may only be touched there.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The adapter reads mItems directly, so reassigning the field is enough.
                        // An empty reply removes every placeholder, and a null one makes
                        // getItemCount report 0.
                        mItems = items;
                        mAccess = access;
                        mItemAdapter.notifyDataSetChanged();
                    }
                });

            }

            @Override
            public void error(String message) {
                // Uses a helper named for showing toasts from a thread, because this callback does
                // not switch to the UI thread itself.
                Utility.showToastInThread(mActivity, message, 1000);
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the request from the latest selectFromServer call; earlier requests were already
        // cancelled.
        if (mWebService != null) mWebService.cancel();
    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            // The null check covers a server reply that delivered a null list.
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_block_form_item, parent, false);
            return new FormBlockFragment.ItemAdapter.ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null element is a placeholder; a single view type is used, and the holder switches
            // between real views and skeleton views.
            final FormValueMini item = mItems.get(position);
            FormBlockFragment.ItemAdapter.ItemViewHolder v = (FormBlockFragment.ItemAdapter.ItemViewHolder) holder;

            if (item == null) {
                v.setupEmptyUi(position);
            } else {
                v.setupUi(position, item);
            }
        }

        /**
         * Each holder owns both the real text views and the skeleton bars and toggles their
         * visibility, so a recycled view can move between the two states in either direction.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView imgIcon;
            TextView txtTitle, txtDetail, txtTitleEmpty, txtDetailEmpty;

            public ItemViewHolder(View view) {
                super(view);
                cardView = (CardView) view.findViewById(R.id.cardView);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtTitleEmpty = (TextView) view.findViewById(R.id.txtTitleEmpty);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                txtDetailEmpty = (TextView) view.findViewById(R.id.txtDetailEmpty);
            }

            void setupUi(int position, final FormValueMini item) {
                // Round icon in the form's own color: the 34dp corner radius is half of the 68dp
                // size, which gives a circle.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColor(item.formColor)
                        .color(Color.WHITE)
                        .roundedCornersDp(34));

                // The title falls back from the customer name to the user name to a generic
                // unknown label; both fields must be non-null, because equals is called on them.
                if (!item.custName.equals("")) {
                    FontFace.instance.setFont(txtTitle, item.custName);
                } else if (!item.userName.equals("")) {
                    FontFace.instance.setFont(txtTitle, item.userName);
                } else {
                    FontFace.instance.setFont(txtTitle, getString(R.string.abc_unknown));
                }

                FontFace.instance.setFont(txtDetail, item.date);

                // Each bind replaces the click listener, so a recycled card opens the entry it now
                // shows, identified by entry id and form id.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivity, FormViewActivity.class);
                        intent.putExtra("formValueId", item.id);
                        intent.putExtra("formId", item.formId);
                        startActivity(intent);
                    }
                });

                // These four lines undo setupEmptyUi's visibility changes, since the same holder
                // may have shown a placeholder before.
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            void setupEmptyUi(int position) {
                // The same silver is used for the icon background and the glyph, so the icon
                // appears as a plain circle.
                int color = Utility.getColor(mContext, R.color.colorSilver);

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColor(color)
                        .color(color)
                        .roundedCornersDp(34));

                // Both placeholder bars get their own drawable instance with the same shape.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(60);
                shape.setColor(color);

                txtTitleEmpty.setBackground(shape);
                txtDetailEmpty.setBackground(shape.getConstantState().newDrawable());
                // Clearing the listener stops a recycled placeholder card from opening the entry
                // it showed earlier.
                cardView.setOnClickListener(null);

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
