/*
 * Lists activity log entries for one customer or one user, merging a local database cache with
 * paged server results and endless scrolling. getData shows the cached rows from LogLocal first
 * and then calls selectFromServer. selectFromServer either reloads from page 0, replacing the list
 * and, when there is no search, clearing the cache, or it appends the next page behind a null
 * placeholder row drawn as a spinner. ItemAdapter's scroll listener fires onLoadMore near the end
 * of the list, guarded by isLoading and completeLoadData, which the server callbacks update on the
 * UI thread. Any pending WebService call is cancelled when a new one starts or when the fragment
 * is destroyed.
 */
package com.garralin.crm.Module.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.Module.Customer.CustomerInvoiceActivity;
import com.garralin.crm.Module.Form.FormViewActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class LogListFragment extends Fragment {
    /**
     * Each newInstance overload stores only one of these keys, so onCreate's defaults fill in the
     * other.
     */
    static final String ARG_USER_CODE = "userCode";
    static final String ARG_CUST_CODE = "custCode";

    Activity mActivity;
    Context mContext;
    WebService mWebService;

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    List<Log> mItems = new ArrayList<>();

    /**
     * Sent to the server as the page size and also used to derive the next page index from the
     * list length.
     */
    int pageSize = 20;
    /**
     * False until the first successful server response. While it is false, a scroll-triggered load
     * does a full reload instead of appending a page.
     */
    boolean loadedFromServer = false;
    /**
     * Set once the list holds at least the server's reported total, which stops the scroll
     * listener from asking for more; every reload clears it.
     */
    boolean completeLoadData = false;
    /**
     * Only one of these two filters is supplied; the other stays 0 or "". Both are always passed
     * to the local and server queries.
     */
    int mCustCode;
    String mUserCode;
    /**
     * The current search term, where "" means no search. Paging on scroll only happens while it is
     * empty.
     */
    String mSearch;

    public static LogListFragment newInstance(int custCode) {
        LogListFragment fragment = new LogListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUST_CODE, custCode);
        fragment.setArguments(args);
        return fragment;
    }

    public static LogListFragment newInstance(String userCode) {
        LogListFragment fragment = new LogListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_USER_CODE, userCode);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A missing key falls back to the default: 0 for a fragment created by user code, "" for
        // one created by customer code.
        if (getArguments() != null) {
            mCustCode = getArguments().getInt(ARG_CUST_CODE, 0);
            mUserCode = getArguments().getString(ARG_USER_CODE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_log, container, false);

        //Set Activity & Context
        mActivity = getActivity();
        mContext = view.getContext();

        //Set SwipeRefreshLayout
        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        //Set RecycleView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        // The layout manager must be set before ItemAdapter is built, because its constructor
        // casts and keeps this manager for its scroll listener.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        //Get Data
        getData("");

        //BtnLoadMore
        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            // Paging runs only without a search, so with a term set, reaching the end requests
            // nothing. Before the first server success, this reloads from page 0 instead of
            // appending.
            @Override
            public void onLoadMore() {
                //Get More Data
                if (mSearch.equals(""))
                    //For Server
                    selectFromServer(!loadedFromServer);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh always restarts from page 0 and keeps the current search term.
                selectFromServer(true);
            }
        });
        return view;
    }

    /**
     * Terms of one or two characters are rejected: mSearch is reset to "" and nothing else
     * happens. For example, "ab" returns early, while "" or "abc" clear the list and reload.
     */
    public void getData(String mSearch) {
        if (!mSearch.equals("") && mSearch.length() < 3) {
            this.mSearch = "";
            return;
        }

        this.mSearch = mSearch;
        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        //Select From DB
        List<Log> temp = LogLocal.select(mContext, mCustCode, mUserCode);
        mItems.addAll(temp);
        mItemAdapter.notifyDataSetChanged();

        //Select From Server
        if (temp.size() == 0) {
            selectFromServer(false);
        } else {
            selectFromServer(true);
        }
    }

    private void selectFromServer(boolean reload) {
        // Integer division of the loaded count gives the next page, for example 40 items / 20 =
        // page 2. It is computed before the placeholder null is added, so the placeholder is not
        // counted.
        int mPageIndex = mItems.size() / pageSize;

        if (reload) {
            completeLoadData = false;
            // A reload ignores the current size and starts again from the first page.
            mPageIndex = 0;
        } else {
            //Show Item Loading
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        // A superseded request is cancelled before the new one starts, so only one request is
        // tracked at a time.
        if (mWebService != null)
            mWebService.cancel();

        // Captures the term at request time, so the callback decides whether to clear the cache by
        // the term that was actually sent, even if mSearch changes meanwhile.
        final String search = mSearch;
        mWebService = Log.select(mActivity, mPageIndex, pageSize, mUserCode, mCustCode, search, new Log.selectListener() {
            @Override
            public void success(final List<Log> logs, int totalRows) {
                // List and adapter changes are posted to the UI thread rather than applied in the
                // callback directly.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // On reload without a search, the local rows for this customer or user
                        // are cleared. Only the pages fetched since then are written back to the DB.
                        if (reload) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItems.clear();
                            //Clear Local DB
                            if (search.isEmpty())
                                LogLocal.clear(mContext, mCustCode, mUserCode);
                        } else {
                            //Hide Item Loading
                            mItems.remove(mItems.size() - 1);
                            // After removing the placeholder, which is assumed to be last, its
                            // former index equals the new list size.
                            mItemAdapter.notifyItemRemoved(mItems.size());
                        }

                        mItems.addAll(logs);
                        mItemAdapter.notifyDataSetChanged();

                        //Set Load
                        mItemAdapter.setLoaded();

                        //Save To Local DB
                        LogLocal.insertOrUpdate(mContext, logs);

                        //Set Load
                        loadedFromServer = true;

                        // For example, with totalRows 45, pages of 20, 20 and 5 bring the list to
                        // 45 and paging stops.
                        if (mItems.size() >= totalRows)
                            completeLoadData = true;
                    }
                });

                // Recorded once per successful response, outside the UI-thread runnable.
                AnalyticsUtility.setEvent(mActivity, "log", "get log list");
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, message, 2000);

                        // On failure the existing rows stay and completeLoadData is unchanged;
                        // isLoading is cleared so that scrolling can trigger another attempt.
                        if (reload) {
                            mSwipeRefreshLayout.setRefreshing(false);

                            //Set Load
                            mItemAdapter.setLoaded();
                        } else {
                            //Hide Item Loading
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                            mItemAdapter.notifyDataSetChanged();

                            //Set Load
                            mItemAdapter.setLoaded();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the pending request when the fragment is destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Adapter over the shared mItems list, where null entries render as loading rows and all other
     * entries as log rows.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView txtUserName;
            TextView txtBody;
            TextView txtDate;
            ImageView imgIcon;
            /**
             * The anchor and btnLogLink are shown alternately, depending on whether the entry has
             * a link title.
             */
            View anchor;
            Button btnLogLink;

            ItemViewHolder(View view) {
                super(view);
                txtUserName = (TextView) view.findViewById(R.id.txtUsername);
                txtBody = (TextView) view.findViewById(R.id.txtBody);
                txtDate = (TextView) view.findViewById(R.id.txtDate);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                anchor = view.findViewById(R.id.anchor);
                btnLogLink = (Button) view.findViewById(R.id.btnLogLink);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressWheel progressBar;

            LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        //Adapter Property
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Set when onLoadMore fires and cleared only by setLoaded from a server callback, so
         * repeated scroll events don't start more loads meanwhile.
         */
        private boolean isLoading;
        /**
         * A load triggers when the item count is at most the last visible position plus 5, for
         * example 20 items with position 15 visible gives 20 <= 20.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;

        public ItemAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

            //Load More
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // All three conditions are re-checked on every scroll event, so a load starts
                    // only when idle, not finished, and near the end.
                    if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null)
                            mOnLoadMoreListener.onLoadMore();
                        isLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry marks the loading placeholder appended by selectFromServer.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_log_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }

            // Only the two view types above are ever produced by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof ItemViewHolder) {
                final Log item = mItems.get(position);

                ItemViewHolder customerViewHolder = (ItemViewHolder) viewHolder;
                FontFace.instance.setFontBold(customerViewHolder.txtUserName, item.userName);
                FontFace.instance.setFont(customerViewHolder.txtBody, item.text);
                FontFace.instance.setFont(customerViewHolder.txtDate, item.date);

                //Set Icon
                customerViewHolder.imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, Log.logMode.getIcon(item.mode))
                                .paddingDp(10)
                                .sizeDp(40)
                                .backgroundColorRes(R.color.colorPrimaryDark)
                                .color(Color.WHITE)
                                .roundedCornersDp(20));

                //Get Log Title
                String buttonText = Log.logLink.getLinkTitle(mActivity, item.linkType);

                // An empty title means the entry has no link, so the button is hidden and the
                // anchor takes its place.
                if (buttonText.equals("")) {
                    customerViewHolder.btnLogLink.setVisibility(View.GONE);
                    customerViewHolder.anchor.setVisibility(View.VISIBLE);
                } else {
                    customerViewHolder.btnLogLink.setVisibility(View.VISIBLE);
                    customerViewHolder.anchor.setVisibility(View.GONE);

                    //Set LogLink Title
                    FontFace.instance.setFont(customerViewHolder.btnLogLink, buttonText);
                    // The listener is attached again on every bind, so a recycled holder always
                    // acts on the item bound to it last.
                    customerViewHolder.btnLogLink.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            clickLogLink(item.linkType, item.linkCode);
                        }
                    });
                }
            } else if (viewHolder instanceof LoadingViewHolder) {
                // The spinner row needs no data bound to it.
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            }
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        public void setLoaded() {
            isLoading = false;
        }

        /**
         * The link code is parsed as an integer for each target, and Integer.valueOf throws
         * NumberFormatException if the code is not numeric. Any other link type does nothing.
         */
        private void clickLogLink(Log.logLink logLinkType, String logLinkCode) {
            switch (logLinkType) {
                case Form:
                    Intent formIntent = new Intent(mActivity, FormViewActivity.class);
                    formIntent.putExtra("formValueId", Integer.valueOf(logLinkCode));
                    mActivity.startActivity(formIntent);
                    break;
                case factor:
                    CustomerInvoiceActivity.showInvoice(mActivity, Integer.valueOf(logLinkCode));
                    break;
                case customer:
                    Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                    intent.putExtra("id", Integer.valueOf(logLinkCode));
                    mActivity.startActivity(intent);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Called by the adapter's scroll listener when more rows are needed.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
