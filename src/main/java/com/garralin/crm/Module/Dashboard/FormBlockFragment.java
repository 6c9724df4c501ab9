/*
 * Shows a dashboard block that loads up to 20 entries of one form from the web service and lists
 * them in a horizontal carousel that snaps to the start. onCreate reads the block arguments, and
 * onCreateView builds the views and the adapter and then calls selectFromServer. That method fills
 * mItems with null placeholders and posts the request; its success callback swaps in the parsed
 * models on the UI thread. ItemAdapter reads the shared mItems field on every call, so it always
 * follows whichever list is current. Tapping the title reloads, the More row opens the full entry
 * list, and each card opens one entry.
 */
package com.garralin.crm.Module.Dashboard;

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
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Module.Form.FormValueMiniActivity;
import com.garralin.crm.Module.Form.FormViewActivity;
import com.garralin.crm.Module.Form.Models.FormValueMiniModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.SnapHelper.GravitySnapHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard block built through the IBlockFragment hooks newInstance and getFragment; it keeps its
 * loaded entries and its pending request in the fields below.
 */
public class FormBlockFragment extends Fragment implements IBlockFragment {

    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private Activity mActivity;
    private Context mContext;
    /**
     * Null entries are placeholders. On success the field is reassigned rather than filled in
     * place, which works only because the adapter reads the field each time instead of keeping its
     * own reference.
     */
    private List<FormValueMiniModel> mItems=new LinkedList<>();
    RecyclerView mRecyclerView;
    /**
     * The request in flight, held so that a reload or onDestroy can cancel it before the field is
     * replaced or the fragment goes away.
     */
    WebService mWebService;
    ItemAdapter mItemAdapter;
    private int mFormId;
    private String mAccess="";
    /**
     * Serves as both the placeholder count and the requested page size, so the loading row is as
     * long as a full page.
     */
    private int ItemCount=20;

    public FormBlockFragment() {
        // Required empty public constructor
    }

    /**
     * Used as a factory: it returns a new fragment that carries the bundle as its arguments, and
     * the receiver's own state is left untouched.
     */
    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        FormBlockFragment fragment = new FormBlockFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Arguments are read only once here. The "id" value arrives as a string and is parsed into the
     * form id, so the bundle must hold a numeric string under that key.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlockId=bundle.getInt("blockId");
            mBlockTitle =bundle.getString("blockTitle");
            mBlockTitleRes =bundle.getInt("blockTitleRes");
            mFormId=Integer.parseInt(bundle.getString("id"));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view= inflater.inflate(R.layout.fragment_block_form, container, false);
        mActivity =getActivity();
        mContext=getContext();

        TextView txtTitle=(TextView)view.findViewById(R.id.txtTitle);
        // A non-zero string resource wins over the literal title. FormBlockManageFragment sets one
        // when the latest-form choice (id 0) is picked.
        if(mBlockTitleRes!=0){
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        }else{
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        // Tapping the title reruns selectFromServer, which shows placeholders again and cancels
        // any earlier request.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFromServer();
            }
        });
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Declares that the row's own size does not depend on its items, so changes to the list do
        // not re-measure the RecyclerView.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore=(LinearLayout) view.findViewById(R.id.btnMore);
        TextView txtMore=(TextView)view.findViewById(R.id.txtMore);
        ImageView imgMore=(ImageView)view.findViewById(R.id.imgMore);
        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward).paddingDp(6).colorRes(R.color.colorPrimary));
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The More row passes the form id and the same resolved title that the header
                // shows.
                Intent intent=new Intent(mActivity, FormValueMiniActivity.class);
                intent.putExtra("formId",mFormId);
                if(mBlockTitleRes!=0){
                    intent.putExtra("formTitle", getString(mBlockTitleRes));
                }else{
                    intent.putExtra("formTitle", mBlockTitle);
                }
                startActivity(intent);
            }
        });
        selectFromServer();
        return view;

    }
    /**
     * Shows ItemCount placeholders, then requests page 0 of size ItemCount for this form. On
     * success the placeholders are replaced wholesale. On a JSON error or request error they stay
     * on screen and an error toast is shown.
     */
    private void selectFromServer(){
        // Null entries are shown as loading placeholders
        mItems.clear();
        // Adds exactly ItemCount nulls; with 20, that gives placeholders at indexes 0 to 19.
        for (int i=0; i<=ItemCount-1; i++){
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // A previous request is cancelled before the field is overwritten, so at most one request
        // is held by this fragment at a time.
        if (mWebService != null)
            mWebService.cancel();
        // Asks for the first page (pageNum 0) with pageSize equal to the placeholder count, so a
        // full page replaces the placeholders one for one.
        mWebService= WebService.newInstance(mActivity).setAction("RVCRM_05_06").
                setParam("formId", mFormId).
                setParam("pageNum",0).
                setParam("pageSize", ItemCount).
                setParam("custCode",0).
                setCallback(new WebService.Callback() {

                    @Override
                    public void success(final JSONObject json) {
                        // The list swap and notifyDataSetChanged run through runOnUiThread,
                        // because a RecyclerView adapter may only be changed on the main thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // If the "Data" key is missing or is not an array,
                                    // getJSONArray throws into the catch below.
                                    ArrayList<FormValueMiniModel> list = FormValueMiniModel.setProperty(json.getJSONArray("Data"));
                                    // An empty "Data" array leaves an empty row, with no
                                    // placeholders and no cards.
                                    mItems = list;
                                    mItemAdapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    Utility.showToastInThread(mActivity, "error", 1000);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(String error) {
                        Utility.showToastInThread(mActivity, "error", 1000);
                    }
                }).post();

    }

    /**
     * Cancels any request still pending when the fragment is destroyed.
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
     * Left empty: this block handles no activity results.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }
    /**
     * Uses a single view type. A null entry gets the placeholder UI and a model gets real content,
     * so each bind must reset everything the other state sets.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // A null list reports zero items instead of throwing.
            return mItems !=null ? mItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            Context context = parent.getContext();
            LayoutInflater inflater = LayoutInflater.from(context);
            View view = inflater.inflate(R.layout.fragment_block_form_item, parent, false);
            return new ItemViewHolder(view);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final FormValueMiniModel item = mItems.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            if(item == null) {
                itemHolder.setupEmptyUi(position);
            } else {
                itemHolder.setupUi(position, item);
            }
        }
        /**
         * Holds both the real text views and their placeholder twins. setupUi and setupEmptyUi
         * each set all four visibilities, so a recycled holder never shows both sets at once.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            TextView txtTitle , txtTitleEmpty;
            TextView txtDetail , txtDetailEmpty;
            ImageView imgIcon;
            public ItemViewHolder(View itemView) {
                super(itemView);
                cardView=(CardView)itemView.findViewById(R.id.cardView);
                imgIcon=(ImageView)itemView.findViewById(R.id.imgIcon);
                txtTitle =(TextView)itemView.findViewById(R.id.txtTitle);
                txtTitleEmpty =(TextView)itemView.findViewById(R.id.txtTitleEmpty);
                txtDetail =(TextView)itemView.findViewById(R.id.txtDetail);
                txtDetailEmpty =(TextView)itemView.findViewById(R.id.txtDetailEmpty);

            }
            void setupUi(int position, final FormValueMiniModel item) {
                    // The icon is a 68dp circle, because a 34dp corner radius is half its size. It
                    // is filled with the form's color and drawn with a white glyph.
                    imgIcon.setImageDrawable(new IconicsDrawable(mContext,CommunityMaterial.Icon.cmd_clipboard_text).paddingDp(20).sizeDp(68).backgroundColor(item.formColor).color(Color.WHITE).roundedCornersDp(34));

                // The title falls back from customer name to creator name to a generic unknown
                // string. For example, an empty custName with creatorName "A" shows "A". Both
                // fields must be non-null, since equals is called on them.
                if(!item.custName.equals("")) {
                    FontFace.instance.setFont(txtTitle, item.custName);
                }else{
                    if(!item.creatorName.equals("")) {
                        FontFace.instance.setFont(txtTitle, item.creatorName);
                    }else{
                        FontFace.instance.setFont(txtTitle, getString(R.string.abc_unknown));
                    }
                }
                FontFace.instance.setFont(txtDetail, item.createDate);
                // Each bind replaces the listener with one that captures the current item's entry
                // id and form id.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent=new Intent(mActivity, FormViewActivity.class);
                        intent.putExtra("formValueId", item.id);
                        intent.putExtra("formId", item.formId);
                        startActivity(intent);
                    }
                });
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);

            }
            void setupEmptyUi(int position) {
                // The same 68dp circle as in setupUi, but the glyph and the background share the
                // silver color, so only a blank disc shows.
                int color= Utility.getColor(mContext, R.color.colorSilver);
                imgIcon.setImageDrawable(new IconicsDrawable(mContext,CommunityMaterial.Icon.cmd_clipboard_text).paddingDp(20).sizeDp(68).backgroundColor(color).color(color).roundedCornersDp(34));

                // Each placeholder bar gets its own copy of one shape with a 60px corner radius.
                GradientDrawable shape =  new GradientDrawable();
                shape.setCornerRadius(60);
                shape.setColor(color);
                txtTitleEmpty.setBackground(shape);
                txtDetailEmpty.setBackground(shape.getConstantState().newDrawable());
                // Removes the listener left by an earlier real bind, so placeholder cards cannot
                // be tapped.
                cardView.setOnClickListener(null);

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }

    }
}
