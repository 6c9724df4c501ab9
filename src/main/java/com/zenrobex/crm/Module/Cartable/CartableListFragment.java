/*
 * Shows a paged, pull-to-refresh list of cartable entries for one mode and an optional sender,
 * filled first from a local cache and then from the server. getData resets the list for a search
 * term, loads it from CartableLocal, and calls the server when the cache is empty or holds less
 * than a page. selectFromServer either reloads from page 0 or appends the next page behind a null
 * placeholder that the adapter draws as a loading row, and every server result is written back to
 * the cache. The adapter's scroll listener asks for more rows near the end, guarded by isLoading
 * and completeLoadData. Starting a new request cancels the previous one held in mWebService.
 */
package com.zenrobex.crm.Module.Cartable;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class CartableListFragment extends Fragment {
    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    static final String ARG_MODE = "mode";
    static final String ARG_FROM_USER = "fromUser";

    Activity mActivity;
    Context mContext;

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    List<Cartable> mItems = new ArrayList<>();
    SwipeRefreshLayout mSwipeRefreshLayout;
    WebService mWebService;
    String mSearch;
    int mMode;
    String mFromUser;
    /**
     * Sets both the request size and the divisor that turns the item count into a page offset.
     */
    int pageSize = 20;
    /**
     * Stays false until the first server success; until then a load-more reloads page 0 instead of
     * appending.
     */
    boolean loadedFromServer = false;
    /**
     * Set once the list reaches the server's total and reset on every reload or new search; while
     * true, scrolling triggers no more loads.
     */
    boolean completeLoadData = false;

    /**
     * Mode and sender travel in the arguments Bundle so the fragment can be recreated with them.
     */
    public static CartableListFragment newInstance(int mode, String fromUser) {
        CartableListFragment fragment = new CartableListFragment();

        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_FROM_USER, fromUser);
        fragment.setArguments(args);

        return fragment;
    }

    public CartableListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mMode = getArguments().getInt(ARG_MODE);
            mFromUser = getArguments().getString(ARG_FROM_USER);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             final ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_inbox_list, container, false);

        mActivity = getActivity();
        mContext = rootView.getContext();

        mSwipeRefreshLayout = rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // The adapter's constructor reads mRecyclerView's layout manager, so the adapter must be
        // built after setLayoutManager.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Running getData("") first sets mSearch to an empty string, so the load-more lambda below
        // never calls isEmpty on null.
        getData("");

        mItemAdapter.setOnLoadMoreListener(() -> {
            // Paging is turned off while a search is active, so a filtered list shows only what
            // the cache and the first server call returned.
            if (mSearch.isEmpty()) {
                selectFromServer(!loadedFromServer);
            }
        });

        // Pull-to-refresh always reloads from page 0.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        return rootView;
    }

    public void getData(String search) {
        // A search of one or two characters is ignored: mSearch and the current list are left as
        // they are. An empty string means no filter.
        if (!search.isEmpty() && search.length() < 3) {
            return;
        }

        // Any request still running is cancelled, and the loading state is reset, before the list
        // is cleared for the new term.
        mSearch = search;
        completeLoadData = false;
        if (mWebService != null) {
            mWebService.cancel();
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mItemAdapter.setLoaded();
        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        List<Cartable> items = CartableLocal.select(mContext, mMode, mSearch, mFromUser);
        if (items.isEmpty()) {
            selectFromServer(false);
        } else {
            // A short cache, for example 12 rows, is shown at once while a reload runs; on success
            // the reload clears those rows and puts in the fresh page.
            if (items.size() < pageSize) {
                selectFromServer(true);
            }
            mItems.addAll(items);
            mItemAdapter.notifyDataSetChanged();
        }
    }

    private void selectFromServer(boolean reload) {
        // The offset is a page index, not a row count. With 40 items it is 40 / 20 = 2. With 45
        // items, integer division also gives 2, so page 2 is requested again and its first 5 rows,
        // already held, are skipped. The size is taken before the loading row is added.
        final int offset = reload ? 0 : mItems.size() / pageSize;
        // The number of rows of the requested page that are already in the list; they are dropped
        // from the response.
        final int skip = reload ? 0 : mItems.size() % pageSize;
        if (reload) {
            completeLoadData = false;
        } else {
            // The null entry is the loading row; the success and error callbacks each remove it as
            // the last element.
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        if (mWebService != null) {
            mWebService.cancel();
        }

        mWebService = Cartable.select(mActivity, offset, pageSize, mMode, mSearch, mFromUser, new Cartable.selectListener() {
            @Override
            public void success(List<Cartable> items, int total) {
                // The callback may arrive off the main thread, so the list and views are changed
                // only inside runOnUiThread.
                mActivity.runOnUiThread(() -> {
                    if (reload) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.clear();
                    } else {
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                    }

                    // Math.min keeps subList in range when the server returns fewer rows than
                    // skip; with skip 5 and 3 rows returned, nothing is added.
                    mItems.addAll(items.subList(Math.min(skip, items.size()), items.size()));
                    mItemAdapter.notifyDataSetChanged();
                    mItemAdapter.setLoaded();

                    // Every returned row is cached, including those skipped because they were
                    // already shown.
                    CartableLocal.insertOrUpdate(mContext, items);

                    loadedFromServer = true;
                    // With a total of 45, completeLoadData becomes true once 45 or more items are
                    // held, which ends scroll paging.
                    if (mItems.size() >= total) {
                        completeLoadData = true;
                    }
                });

                AnalyticsUtility.setEvent(mActivity, "Cartable", "Get List");
            }

            @Override
            public void error(String msg) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, msg, 2000);

                    // A failed reload keeps the current list and only stops the refresh spinner.
                    if (reload) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItemAdapter.setLoaded();
                    } else {
                        // Removes the placeholder added for the append request.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());

                        mItemAdapter.notifyDataSetChanged();
                        mItemAdapter.setLoaded();
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private OnLoadMoreListener mOnLoadMoreListener;
        private boolean isLoading;
        /**
         * Number of rows from the end at which the next page is requested.
         */
        private final int visibleThreshold = 5;

        private int totalItemCount;
        private int lastVisibleItem;

        public ItemAdapter() {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager == null ? 0 : linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager == null ? 0 : linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 items and the last visible position at 15, 20 <= 15 + 5 triggers a
                    // load. isLoading is set even when no listener is attached, and only setLoaded
                    // clears it.
                    if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry in mItems is the placeholder and is drawn as the loading row.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_item, parent, false);
                return new ItemViewHolder(view);
            } else {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                Cartable item = mItems.get(position);
                String userName;
                String userPicture;
                String userCode;

                // In receive mode the row shows the sender; otherwise it shows the recipient,
                // whose code is also passed when the entry is opened.
                if (Cartable.isModeReceive(mMode)) {
                    userName = item.fromName;
                    userPicture = item.fromPicture;
                    userCode = item.from;
                } else {
                    userName = item.toName;
                    userPicture = item.toPicture;
                    userCode = item.to;
                }

                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                FontFace.instance.setFont(viewHolder.txtTitle, item.title);
                FontFace.instance.setFont(viewHolder.txtDate, item.date);
                User.setUserPicture(mContext, viewHolder.imgProfile, userPicture);

                // Unread entries get a blue date and a bold user name.
                if (item.viewed) {
                    viewHolder.txtDate.setTextColor(Color.GRAY);
                    FontFace.instance.setFont(viewHolder.txtUserName, userName);
                } else {
                    viewHolder.txtDate.setTextColor(Color.BLUE);
                    FontFace.instance.setFontBold(viewHolder.txtUserName, userName);
                }

                setStarIcon(item.stared, viewHolder.imgIcon);

                // Toggling updates the in-memory item, the icon, the server and the local cache,
                // in that order.
                viewHolder.imgIcon.setOnClickListener(v -> {
                    item.stared = !item.stared;
                    setStarIcon(item.stared, viewHolder.imgIcon);

                    Cartable.setStar(mActivity, item.id, item.stared);
                    CartableLocal.setStar(mActivity, item.id, item.stared);
                    AnalyticsUtility.setEvent(mActivity, "Cartable", "Set Star");
                });

                viewHolder.inbox_item.setOnClickListener(v -> {
                    // The entry is marked as viewed only in memory, and the row is redrawn at the
                    // position it had when it was bound.
                    if (!item.viewed) {
                        item.viewed = true;
                        notifyItemChanged(position);
                    }

                    Intent intent = new Intent(mActivity, CartableViewActivity.class);
                    intent.putExtra(CartableViewActivity.EXTRA_ID, item.id);
                    intent.putExtra(CartableViewActivity.EXTRA_TITLE, item.title);
                    intent.putExtra(CartableViewActivity.EXTRA_TO, userCode);
                    mActivity.startActivity(intent);
                });
            }
        }

        /**
         * A filled star in yellow marks a starred entry; otherwise an outlined grey star is shown.
         */
        private void setStarIcon(boolean stared, ImageView imgIcon) {
            if (stared) {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_star).apply(p -> {
                    p.setColorList(ColorStateList.valueOf(Color.parseColor("#ffd14f")));
                    return null;
                }));
            } else {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_star_border).apply(p -> {
                    p.setColorList(ColorStateList.valueOf(Color.parseColor("#d0d0d0")));
                    return null;
                }));
            }
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        /**
         * Clears isLoading so the scroll listener can ask for the next page again.
         */
        public void setLoaded() {
            isLoading = false;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout inbox_item;
            public TextView txtUserName;
            public TextView txtTitle;
            public TextView txtDate;
            public ImageView imgIcon;
            public ImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);
                inbox_item = view.findViewById(R.id.inbox_item);
                txtUserName = view.findViewById(R.id.txtUsername);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtDate = view.findViewById(R.id.txtDate);
                imgIcon = view.findViewById(R.id.imgIcon);
                imgProfile = view.findViewById(R.id.imgProfile);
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
