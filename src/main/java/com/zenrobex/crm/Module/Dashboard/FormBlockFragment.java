/*
 * Shows a dashboard block that lists recent filled-in entries of one form as a horizontal strip of
 * cards that snap into place. onCreate reads the block id, the title (a string resource or plain
 * text) and the form id from the arguments. onCreateView builds the strip and the "more" button,
 * then calls selectFromServer. That method fills the list with null placeholders, posts a request
 * for the first page, and on success replaces mItems with the parsed list on the UI thread. The
 * adapter draws a null entry as a grey skeleton card and a real entry as a card that opens that
 * entry; tapping the title reloads, and onDestroy cancels the pending request.
 */
package com.zenrobex.crm.Module.Dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Form.FormValueMiniActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.Form.Models.FormValueMiniModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.SnapHelper.GravitySnapHelper;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormBlockFragment extends Fragment implements IBlockFragment {

    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;

    private Activity mActivity;
    private Context mContext;

    RecyclerView mRecyclerView;

    /**
     * Read directly by the adapter, where a null entry means a placeholder card. A successful load
     * replaces this reference instead of filling the list, so the adapter must read the field each
     * time, never a cached copy.
     */
    private List<FormValueMiniModel> mItems = new LinkedList<>();

    ItemAdapter mItemAdapter;

    WebService mWebService;

    private int mFormId;

    private String mAccess = "";
    /**
     * Used both as the number of placeholder cards and as the pageSize sent to the server, so the
     * skeleton is as long as a full first page (20 cards).
     */
    private int ItemCount = 20;

    public FormBlockFragment() {
        // Required empty public constructor
    }

    /**
     * Builds a separate fragment rather than configuring this one, so callers must use the
     * returned object; this instance only serves as a factory.
     */
    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        FormBlockFragment formBlockFragment = new FormBlockFragment();
        formBlockFragment.setArguments(bundle);
        return formBlockFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            // getInt returns 0 when the key is absent, and 0 is the value that later means "no
            // resource, use mBlockTitle".
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            // The "id" argument must be a decimal string; a missing or non-numeric value makes
            // parseInt throw NumberFormatException here.
            mFormId = Integer.parseInt(bundle.getString("id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_block_form, container, false);
        mActivity = getActivity();
        mContext = getContext();

        //Layout
        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        // A non-zero title resource takes precedence over the plain title, and the same rule is
        // repeated for the extra passed by the "more" button.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        // Tapping the title reloads the block, which first resets the strip to placeholders.
        txtTitle.setOnClickListener(v -> selectFromServer());

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mContext,
                LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(layoutManager);

        // The adapter must exist before selectFromServer runs below, because that method notifies
        // it right away.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // After a fling, the strip snaps so that a card's start edge lines up with the strip's
        // start.
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore = (LinearLayout) view.findViewById(R.id.btnMore);
        TextView txtMore = (TextView) view.findViewById(R.id.txtMore);
        ImageView imgMore = (ImageView) view.findViewById(R.id.imgMore);
        imgMore.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward).apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorPrimary)));
                    drawable.setPaddingPx(6);
                    return null;
                })
        );
        Utility.localizeImageView(mContext, imgMore);

        FontFace.instance.setFont(txtMore);
        // Opens the full list for this form, passing the form id and the same title that the
        // header shows.
        btnMore.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, FormValueMiniActivity.class);
            intent.putExtra("formId", mFormId);
            if (mBlockTitleRes != 0) {
                intent.putExtra("formTitle", getString(mBlockTitleRes));
            } else {
                intent.putExtra("formTitle", mBlockTitle);
            }
            startActivity(intent);
        });

        // Runs on every view creation, so a recreated view always starts from placeholders and a
        // fresh request.
        selectFromServer();

        return view;
    }

    /**
     * Shows ItemCount skeleton cards at once, then replaces them with the server's first page; a
     * failed load leaves the skeletons in place and shows a toast.
     */
    private void selectFromServer() {
        mItems.clear();

        // Placeholder items shown while loading
        for (int i = 0; i <= ItemCount - 1; i++)
            mItems.add(null);
        mItemAdapter.notifyDataSetChanged();

        // Always sent as 0; nothing in this block filters by customer.
        Integer custCode = 0;
        // Only the most recent request is kept in mWebService; the earlier one is cancelled here,
        // and onDestroy cancels the latest.
        if (mWebService != null)
            mWebService.cancel();
        // Requests page 0 with ItemCount rows, so at most one page of entries is asked for.
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_06")
                .setParam("formId", mFormId)
                .setParam("pageNum", 0)
                .setParam("pageSize", ItemCount)
                .setParam("custCode", custCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        // The new list is set and the adapter is notified inside one posted
                        // runnable, because RecyclerView has to be changed on the UI thread and
                        // must never see mItems differ from what it was last told.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Swapping in the parsed list drops every placeholder in one
                                    // step; if "Data" is missing or isn't an array, JSONException
                                    // leaves the placeholders showing.
                                    mItems = FormValueMiniModel.setProperty(json.getJSONArray("Data"));
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    Utility.showToastInThread(mActivity, "error", 1000);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(String msg) {
                        // On failure mItems is left as it was, so the grey placeholders stay until
                        // the title is tapped again.
                        Utility.showToastInThread(mActivity, "error", 1000);
                    }
                })
                .post();
    }

    /**
     * RecyclerView Adapter
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // A null list is shown as zero cards instead of failing.
            if (mItems != null) {
                return mItems.size();
            } else {
                return 0;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_block_form_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // A null entry is one of the loading placeholders added by selectFromServer.
            final FormValueMiniModel item = mItems.get(position);

            // The cast always holds because onCreateViewHolder only ever creates ItemViewHolder.
            final ItemViewHolder holder = (ItemViewHolder) viewHolder;
            if (item == null)
                holder.setupEmptyUi(position);
            else
                holder.setupUi(position, item);
        }

        /**
         * Provides reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you provide access to all the views for a data item in a view holder
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView imgIcon;
            TextView txtTitle;
            TextView txtTitleEmpty;
            TextView txtDetail;
            TextView txtDetailEmpty;

            public ItemViewHolder(View v) {
                super(v);
                cardView = (CardView) v.findViewById(R.id.cardView);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                txtTitleEmpty = (TextView) v.findViewById(R.id.txtTitleEmpty);
                txtDetail = (TextView) v.findViewById(R.id.txtDetail);
                txtDetailEmpty = (TextView) v.findViewById(R.id.txtDetailEmpty);
            }

            /**
             * Holders are recycled between placeholder and real entries, so this method resets the
             * icon, the click listener and all four visibilities every time. For the title it uses
             * the customer name, then the creator name, then the "unknown" string; for example, an
             * empty custName with creatorName "Ann" shows "Ann".
             */
            void setupUi(int position, FormValueMiniModel item) {
                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(drawable -> {
                            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            // The circle takes the colour of the entry's form; 68 px sides with 34
                            // px corner radii, half the side, make the background a full circle.
                            drawable.setBackgroundColorList(ColorStateList.valueOf(item.formColor));
                            drawable.setSizeXPx(68);
                            drawable.setSizeYPx(68);
                            drawable.setPaddingPx(20);
                            drawable.setRoundedCornerRyPx(34.0f);
                            drawable.setRoundedCornerRxPx(34.0f);
                            return null;
                        })
                );

                // The empty checks assume custName and creatorName are never null; a null name
                // would throw here.
                if (!item.custName.isEmpty()) {
                    FontFace.instance.setFont(txtTitle, item.custName);
                } else if (!item.creatorName.isEmpty()) {
                    FontFace.instance.setFont(txtTitle, item.creatorName);
                } else {
                    FontFace.instance.setFont(txtTitle, getString(R.string.abc_unknown));
                }
                FontFace.instance.setFont(txtDetail, item.createDate);

                // Opens this entry, sending both its own id and the id of the form it belongs to.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, FormViewActivity.class);
                        intent.putExtra("formValueId", item.id);
                        intent.putExtra("formId", item.formId);
                        startActivity(intent);
                    }
                });

                //set UI
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * The glyph and its background use the same silver, so the icon shows as a plain grey
             * disc, and the two Empty text views become grey bars.
             */
            void setupEmptyUi(int position) {
                final int colorSilver = Utility.getColor(mContext, R.color.colorSilver);
                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(drawable -> {
                            drawable.setColorList(ColorStateList.valueOf(colorSilver));
                            drawable.setBackgroundColorList(ColorStateList.valueOf(colorSilver));
                            drawable.setSizeXPx(68);
                            drawable.setSizeYPx(68);
                            drawable.setPaddingPx(20);
                            drawable.setRoundedCornerRyPx(34.0f);
                            drawable.setRoundedCornerRxPx(34.0f);
                            return null;
                        })
                );

                // Each placeholder bar gets its own copy of the same rounded shape.
                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(60);
                shape.setColor(colorSilver);

                txtTitleEmpty.setBackground(shape);
                txtDetailEmpty.setBackground(shape.getConstantState().newDrawable());

                // Removes any listener left from a real entry, so a recycled placeholder card
                // can't open a form value.
                cardView.setOnClickListener(null);

                //set UI
                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Only the latest request is tracked in mWebService, so this single cancel covers every load
     * this fragment started.
     */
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

    /**
     * Left empty because this block starts no activity for a result.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
    }

}
