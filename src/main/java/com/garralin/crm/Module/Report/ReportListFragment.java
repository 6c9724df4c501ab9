/*
 * Lists the reports and folders under one parent id, read from the local cache. It fetches from
 * the server when the cache has nothing for that parent or when the user swipes to refresh. A
 * successful fetch replaces the whole cache through ReportLocal.insertAll, and the list is then
 * reloaded for this parent. A null entry in mItems stands for a loading row, and the adapter picks
 * the view type from it. A tap on a folder goes to Listener.selectChild and a tap on a report to
 * Listener.select; any request still open is cancelled in onDestroy.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class ReportListFragment extends Fragment {
    // the fragment initialization parameters
    static final String ARG_PARENT_ID = "ARG_PARENT_ID";

    /**
     * Read from the arguments; if there are none it stays null and ReportLocal.select searches for
     * the text "null".
     */
    String mParentId;
    Context mContext;
    Activity mActivity;
    /**
     * Holds only the most recently started request, so onDestroy can cancel at most that one.
     */
    WebService mWebService;


    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ItemAdapter mItemAdapter;

    /**
     * May hold a single null entry as the loading row; the whole list is replaced after a
     * successful fetch.
     */
    List<Report> mItems = new ArrayList<>();


    /**
     * May be null, in which case taps do nothing. It is not kept in the arguments, so a recreated
     * fragment has no listener until setListener is called again.
     */
    Listener mListener;

    public interface Listener {
        void select(Report item);

        void selectChild(Report item);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    public ReportListFragment() {
        // Required empty public constructor
    }

    /**
     * param1 is the parent id; keeping it in the arguments bundle lets it survive fragment
     * recreation.
     */
    public static ReportListFragment newInstance(String param1) {
        ReportListFragment fragment = new ReportListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, param1);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_group_list, container, false);

        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // The adapter reads the mItems field on every call, so later reassignments of mItems are
        // picked up after notifyDataSetChanged.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Loads the cache on the UI thread; only an empty result triggers a server fetch, so a
        // parent with no cached children fetches each time the view is created.
        mItems = ReportLocal.select(mContext, mParentId);
        if (mItems.size() == 0) {
            selectFromServer(false);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Refresh adds no loading row because the swipe indicator already shows progress.
                selectFromServer(true);
            }
        });
        return view;
    }

    private void selectFromServer(boolean isRefresh) {
        // a null item shows the loading row
        if (!isRefresh) {
            // No notify is needed: this branch runs only from onCreateView, before the list first
            // lays out. For example, an empty list becomes [null], which shows one loading row.
            mItems.add(null);
        }

        mWebService = Report.select(mActivity, new Report.selectFromServerCallback() {
            @Override
            public void success(final List<Report> list) {
                // The database write, the reload and the view updates are posted to the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // insertAll replaces every cached report, not only this parent's. The
                        // reloaded list contains no null, so the loading row disappears.
                        ReportLocal.insertAll(mContext, list);
                        mItems = ReportLocal.select(mContext, mParentId);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                // Logged once per successful fetch, after the UI update has been posted.
                AnalyticsUtility.setEvent(mActivity, "report", "view list");
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // drop the loading row, if there is one
                        mItems.remove(null);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading row; every other entry is a report.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_report_select_item, parent, false);
                return new ItemViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);

            }
            // Not reached for the two view types that getItemViewType returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The loading row needs no binding.
            if (holder instanceof LoadingViewHolder) {
            } else {
                final Report item = mItems.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;

                FontFace.instance.setFont(itemViewHolder.txtName, item.name);


                // Visibility is set in every branch because holders are recycled: a holder that
                // showed a folder's count may later be bound to a report.
                if (item.isFolder) {
                    itemViewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_folder).paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorAccent).color(Color.WHITE).roundedCornersDp(20));
                    // The count is shown only when it is positive; for example, 0 hides it.
                    if (item.childCount > 0) {
                        FontFace.instance.setFont(itemViewHolder.txtNum, String.valueOf(item.childCount));
                        itemViewHolder.txtNum.setVisibility(View.VISIBLE);
                    } else {
                        itemViewHolder.txtNum.setVisibility(View.GONE);
                    }
                } else {
                    itemViewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_chart_bar).paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorPrimary).color(Color.WHITE).roundedCornersDp(20));
                    itemViewHolder.txtNum.setVisibility(View.GONE);
                }

                // item is captured per binding, and mListener is read at tap time, so a listener
                // set after binding still receives taps.
                itemViewHolder.layout.setOnClickListener(new RecyclerView.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (item.isFolder) {
                            if (mListener != null) {
                                mListener.selectChild(item);
                            }
                        } else {
                            if (mListener != null) {
                                mListener.select(item);
                            }
                        }
                    }
                });
            }
        }

        @Override
        public int getItemCount() {
            // Includes the loading row when one is present.
            return mItems.size();
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtNum;
            public ImageView imgIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtName = itemView.findViewById(R.id.txtName);
                txtNum = itemView.findViewById(R.id.txtNum);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }
        }

    }
}
