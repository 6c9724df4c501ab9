/*
 * Shows the log entries for one customer or one user in a pull-to-refresh list that loads more
 * pages as the user scrolls. getData first fills the list from LogLocal's stored rows, then calls
 * selectFromServer. Server pages are either appended on scroll or replace the list on refresh, and
 * each page is written back to LogLocal. mItems is shared between the fragment and ItemAdapter; a
 * trailing null in it stands for the loading row. A new request cancels the one held in
 * mWebService, and onDestroy cancels the last one.
 */
package com.zenrobex.crm.Module.Log;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Customer.CustomerInvoiceActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class LogListFragment extends Fragment {
    /**
     * Each newInstance sets only one of these keys, so onCreate gives the other its default: 0 for
     * the customer code and "" for the user code.
     */
    static final String ARG_CUST_CODE = "custCode";
    static final String ARG_USER_CODE = "userCode";

    Activity mActivity;
    Context mContext;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;

    int mCustCode;
    /**
     * The search sent with server requests; "" means none. getData sets it before the load-more
     * listener can read it.
     */
    String mSearch;
    String mUserCode;

    /**
     * While an appended page is loading, the last element is a null placeholder.
     */
    List<Log> mItems = new ArrayList<>();
    /**
     * Page numbers come from mItems.size() / pageSize, so this also sets the paging step.
     */
    int pageSize = 20;
    WebService mWebService;
    /**
     * loadedFromServer turns true after the first successful reply. completeLoadData stops scroll
     * loading once mItems holds the server's total.
     */
    boolean loadedFromServer = false, completeLoadData = false;

    public LogListFragment() {
    }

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
        if (getArguments() != null) {
            mCustCode = getArguments().getInt(ARG_CUST_CODE, 0);
            mUserCode = getArguments().getString(ARG_USER_CODE, "");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_log, container, false);
        mActivity = getActivity();
        mContext = rootView.getContext();

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);


        // Runs only after the adapter exists, because getData notifies it.
        getData("");

        // Works only when there is no search. Until the first server success, loadedFromServer is
        // false, so this reloads page 0 instead of appending.
        mItemAdapter.setOnLoadMoreListener(() -> {
            if (mSearch.isEmpty()) {
                selectFromServer(!loadedFromServer);
            }
        });
        // Pull-to-refresh always reloads page 0 and replaces the list on success.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            selectFromServer(true);
        });

        return rootView;
    }

    /**
     * A search of one or two characters resets mSearch to "" and returns without loading anything,
     * so the shown rows stay. For example, "ab" does nothing and "abc" reloads. Local rows are
     * read without the search; the server request uses it.
     */
    public void getData(String search) {
        if (!search.isEmpty() && search.length() < 3) {
            mSearch = "";
            return;
        } else mSearch = search;

        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        List<Log> items = LogLocal.select(mContext, mCustCode, mUserCode);
        mItems.addAll(items);
        mItemAdapter.notifyDataSetChanged();
        // With stored rows, this is a refresh whose first page replaces them. With none, it takes
        // the append path: page 0 plus a loading row.
        selectFromServer(!items.isEmpty());
    }

    private void selectFromServer(boolean refreshScreen) {
        // Computed before the placeholder is added, so the placeholder is not counted. For
        // example, 40 rows / 20 gives page 2, the third page.
        int page = mItems.size() / pageSize;
        if (refreshScreen) {
            page = 0;
            completeLoadData = false;
        } else {
            // getItemViewType shows this null as the loading row until the reply removes it.
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        // Only one request is kept, so a new load cancels the one still pending.
        if (mWebService != null)
            mWebService.cancel();

        // The search is captured so the reply is handled against the search it was sent with, even
        // if mSearch changes meanwhile.
        String search = mSearch;
        mWebService = Log.select(mActivity, page, pageSize, mUserCode, mCustCode, search, new Log.selectListener() {
            @Override
            public void success(List<Log> list, int total) {
                mActivity.runOnUiThread(() -> {
                    // A refresh replaces the list with the first server page, and without a
                    // search it also replaces the local cache for this customer/user.
                    if (refreshScreen) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.clear();
                        if (search.isEmpty())
                            LogLocal.clear(mContext, mCustCode, mUserCode);
                    } else {
                        // Removes the placeholder that was added when the request started, which
                        // is expected to still be last.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                    }

                    mItems.addAll(list);
                    mItemAdapter.notifyDataSetChanged();
                    // Resets the adapter's isLoading flag so scrolling can trigger the next page.
                    mItemAdapter.setLoaded();
                    // Every received page is stored locally, whether it came from a refresh or an
                    // append.
                    LogLocal.insertOrUpdate(mContext, list);
                    loadedFromServer = true;
                    // total is the server's total. For example, with total = 45, pages of 20 + 20 +
                    // 5 reach 45 and stop the scroll trigger.
                    if (mItems.size() >= total)
                        completeLoadData = true;
                });
                // Logged once per successful reply, outside the UI-thread block.
                AnalyticsUtility.setEvent(mActivity, "log", "get log list");
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, error, 2000);
                    // A failed refresh stops the spinner. The rows already shown stay.
                    if (refreshScreen) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    } else {
                        // Drops the loading placeholder so the failed page can be requested again
                        // by scrolling.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                        mItemAdapter.notifyDataSetChanged();
                    }
                    // Without this the adapter would stay in its loading state and never trigger
                    // another page.
                    mItemAdapter.setLoaded();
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

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Reads the fragment's mItems directly and uses two view types: log rows and the loading row
     * for null elements.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        /**
         * Loading starts when the last visible row is within 5 rows of the end.
         */
        private final int VIEW_TYPE_LOADING = 1, visibleThreshold = 5;
        private OnLoadMoreListener mOnLoadMoreListener;
        private boolean isLoading;
        private int totalItemCount, lastVisibleItem;

        public ItemAdapter() {
            // Needs mRecyclerView's layout manager to be set already, which is why onCreateView
            // sets it before creating the adapter.
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // isLoading stops repeated triggers while one page is pending; setLoaded
                    // clears it.
                    if (!isLoading && !completeLoadData) {
                        // For example, with 20 rows and row 15 the last visible, 20 <= 15 + 5
                        // triggers a load.
                        if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            // End has been reached
                            if (mOnLoadMoreListener != null) {
                                mOnLoadMoreListener.onLoadMore();
                            }
                            // Set even when the listener skips loading because a search is active.
                            // In that case it stays true until a later reply calls setLoaded.
                            isLoading = true;
                        }
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_log_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                Log item = mItems.get(position);
                ItemViewHolder mHolder = (ItemViewHolder) holder;

                FontFace.instance.setFontBold(mHolder.txtUserName, item.userName);
                FontFace.instance.setFont(mHolder.txtBody, item.text);
                FontFace.instance.setFont(mHolder.txtDate, item.date);
                // Draws the mode's icon in white on a 40 px grey rounded square.
                mHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, Log.logMode.getIcon(item.mode)).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                    iconicsDrawable.setSizeXPx(40);
                    iconicsDrawable.setSizeYPx(40);
                    iconicsDrawable.setPaddingPx(10);
                    iconicsDrawable.setRoundedCornerRyPx(20f);
                    iconicsDrawable.setRoundedCornerRxPx(20f);
                    return null;
                }));

                // An empty title hides the link button and shows the anchor view in its place.
                String titleBtn = Log.logLink.getLinkTitle(mActivity, item.linkType);
                if (titleBtn.isEmpty()) {
                    mHolder.btnLogLink.setVisibility(View.GONE);
                    mHolder.anchor.setVisibility(View.VISIBLE);
                } else {
                    mHolder.btnLogLink.setVisibility(View.VISIBLE);
                    mHolder.anchor.setVisibility(View.GONE);
                    FontFace.instance.setFont(mHolder.btnLogLink, titleBtn);
                    // The listener captures this item's link kind and code, so a recycled holder
                    // gets a fresh listener on each bind.
                    mHolder.btnLogLink.setOnClickListener(view -> clickLogLink(item.linkType, item.linkCode));
                }
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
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
         * Each of the three link kinds that has a button parses linkCode as an integer id. Any
         * other kind does nothing.
         */
        private void clickLogLink(Log.logLink type, String linkCode) {
            Intent intent;
            switch (type) {
                case Form:
                    intent = new Intent(mActivity, FormViewActivity.class);
                    intent.putExtra("formValueId", Integer.valueOf(linkCode));
                    mActivity.startActivity(intent);
                    break;
                case customer:
                    intent = new Intent(mActivity, CustomerInfoActivity.class);
                    intent.putExtra("id", Integer.valueOf(linkCode));
                    mActivity.startActivity(intent);
                    break;
                case factor:
                    int factorId = Integer.parseInt(linkCode);
                    CustomerInvoiceActivity.showInvoice(mActivity, factorId);
                    break;
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            ProgressWheel progressBar;

            LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView imgIcon;
            TextView txtUserName, txtBody, txtDate;
            View anchor;
            Button btnLogLink;

            ItemViewHolder(View itemView) {
                super(itemView);
                txtUserName = itemView.findViewById(R.id.txtUsername);
                txtBody = itemView.findViewById(R.id.txtBody);
                txtDate = itemView.findViewById(R.id.txtDate);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                anchor = itemView.findViewById(R.id.anchor);
                btnLogLink = itemView.findViewById(R.id.btnLogLink);
            }
        }

    }
}
