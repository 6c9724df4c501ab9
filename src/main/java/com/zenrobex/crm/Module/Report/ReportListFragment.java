/*
 * Lists the reports and folders under one parent, read from the local ReportLocal table. It goes
 * to the server only when that table has nothing for the parent or the user pulls to refresh. A
 * fetch replaces the whole local table with the server's list and then re-reads the rows for
 * mParentId into mItems for the adapter. During the first fetch, a null entry in mItems marks a
 * loading row, which ItemAdapter renders with a progress view. Taps go to the host's Listener,
 * split into folders and reports.
 */
package com.zenrobex.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class ReportListFragment extends Fragment {
    static final String ARG_PARENT_ID = "ARG_PARENT_ID";

    Activity mActivity;
    Context mContext;
    String mParentId;

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * ItemAdapter reads positions and size straight from this field, so each reassignment or
     * change needs a notify call on the UI thread; a null entry marks the loading row.
     */
    List<Report> mItems = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefreshLayout;

    /**
     * Only the most recent request is held, so onDestroy cancels that one; a refresh started while
     * another runs replaces the earlier reference.
     */
    WebService mWebService;
    Listener mListener;

    //----------------------------------------------------------------------------------------------
//    Override
    //----------------------------------------------------------------------------------------------
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null) mWebService.cancel();
    }

    //----------------------------------------------------------------------------------------------
//    public
    //----------------------------------------------------------------------------------------------
    public static ReportListFragment newInstance(String parentId) {
        // The parent id travels in the arguments Bundle, which Android keeps when it recreates the
        // fragment, so onCreate can read it back.
        ReportListFragment fragment = new ReportListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    //----------------------------------------------------------------------------------------------
//    Override
    //----------------------------------------------------------------------------------------------
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mParentId stays null, and ReportLocal.select then looks for the parent
        // text "null" through String.valueOf.
        if (getArguments() != null) mParentId = getArguments().getString(ARG_PARENT_ID);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);

        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Cached rows are read synchronously first; only an empty result triggers an automatic
        // fetch, so a parent with cached entries is shown without a server call until the user
        // pulls to refresh.
        mItems = ReportLocal.select(mContext, mParentId);
        if (mItems.isEmpty()) selectFromServer(false);
        // A pull passes true, so no loading row is added: the swipe spinner shows progress
        // instead, and both callbacks stop it.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        return view;
    }

    //----------------------------------------------------------------------------------------------
//    private
    //----------------------------------------------------------------------------------------------
    private void selectFromServer(boolean refresh) {
        // This only happens on the automatic first load, when the list is empty, so the null
        // becomes the single item and one loading row shows at position 0.
        if (!refresh) mItems.add(null);
        mWebService = Report.select(mActivity, new Report.selectFromServerCallback() {
            @Override
            public void success(List<Report> list) {
                // RecyclerView and SwipeRefreshLayout must be touched on the UI thread, so the
                // list, adapter and spinner updates are posted there.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // insertAll clears the whole table first, so the server's list replaces the
                    // cache for every parent, not only this one. Re-reading for mParentId assigns
                    // a fresh list, which also drops the null loading row.
                    ReportLocal.insertAll(mContext, list);
                    mItems = ReportLocal.select(mContext, mParentId);
                    mItemAdapter.notifyDataSetChanged();
                });
                // Runs on the callback's own thread right after posting, so the event is logged
                // whether or not the posted block has run yet.
                AnalyticsUtility.setEvent(mActivity, "report", "view list");
            }

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // drop the loading row, if there is one
                    mItems.remove(null);
                    mItemAdapter.notifyDataSetChanged();
                });
            }
        });
    }

    //----------------------------------------------------------------------------------------------
//    Listener
    //----------------------------------------------------------------------------------------------
    public interface Listener {
        /**
         * Called for a folder row so the host can open its children; select is called for any
         * other row.
         */
        public void selectChild(Report model);

        public void select(Report model);
    }

    //----------------------------------------------------------------------------------------------
//    itemAdapter
    //----------------------------------------------------------------------------------------------
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        public ItemAdapter() {
        }

        //----------------------------------------------------------------------------------------------
//        Override
        //----------------------------------------------------------------------------------------------
        @Override
        public int getItemViewType(int position) {
            // A null entry is what selects the loading view type; every other entry is bound as a
            // report row.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_report_select_item, parent, false);
                return new ItemViewHolder(v);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // The loading row has no data to bind.
            if (holder instanceof LoadingViewHolder) {
            } else {
                final Report model = mItems.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                FontFace.instance.setFont(itemViewHolder.txtName, model.name);

                // Holders are recycled across rows, so both branches set the icon and txtNum;
                // hiding txtNum for reports keeps a badge from an earlier folder row from
                // reappearing.
                if (model.isFolder) {
                    itemViewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon2.cmd_folder).apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        drawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        // A 40 by 40 px drawable with 20 px corner radii, half its side, draws as
                        // a circle, with a white glyph on gray inset by 10 px.
                        drawable.setSizeXPx(40);
                        drawable.setSizeYPx(40);
                        drawable.setPaddingPx(10);
                        drawable.setRoundedCornerRyPx(20);
                        drawable.setRoundedCornerRxPx(20);
                        return null;
                    }));
                    // The badge shows only for folders with at least one child; zero or negative
                    // counts hide it.
                    if (model.childCount > 0) {
                        FontFace.instance.setFont(itemViewHolder.txtNum, String.valueOf(model.childCount));
                        itemViewHolder.txtNum.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.txtNum.setVisibility(View.GONE);
                    }
                } else {
                    // Same circular styling as the folder icon, differing only in the glyph.
                    itemViewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_chart_bar).apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        drawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        drawable.setSizeXPx(40);
                        drawable.setSizeYPx(40);
                        drawable.setPaddingPx(10);
                        drawable.setRoundedCornerRyPx(20);
                        drawable.setRoundedCornerRxPx(20);
                        return null;
                    }));
                    itemViewHolder.txtNum.setVisibility(View.GONE);
                }

                // mListener is read at tap time, so a listener set after binding still gets taps,
                // and with none the tap is ignored; model is the row captured at bind time.
                itemViewHolder.layout.setOnClickListener(v -> {
                    if (model.isFolder) {
                        if (mListener != null) mListener.selectChild(model);
                    } else {
                        if (mListener != null) mListener.select(model);
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Counts the null loading row too, so the first load reports one item before any
            // report arrives.
            return mItems.size();
        }

        //------------------------------------------------------------------------------------------
//        class
        //------------------------------------------------------------------------------------------
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtName;
            public TextView txtNum;
            public ImageView imgIcon;
            public RelativeLayout layout;

            public ItemViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                txtName = view.findViewById(R.id.txtName);
                txtNum = view.findViewById(R.id.txtNum);
                imgIcon = view.findViewById(R.id.imgIcon);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }
    }
}
