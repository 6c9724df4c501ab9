/*
 * Shows a paged, scrollable list of cartable items for one mode and an optional sender filter. It
 * fills the list from the local cache first, then pages more items from the server as the user
 * nears the end. Swiping to refresh reloads from page zero. mItems is shared by the fragment and
 * its adapter. A null entry at its end stands for a loading row while a page request is open. At
 * most one server request is active, because each new request or destroy cancels the one held in
 * mWebService.
 */
package com.garralin.crm.Module.Cartable;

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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.User.User;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class CartableListFragment extends Fragment {

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    static final String ARG_MODE = "mode";
    static final String ARG_FROM_USER = "fromUser";
    /**
     * Passed to the local and server queries, and tested by Cartable.isModeReceive to choose
     * between sender and recipient fields.
     */
    int mMode;
    String mFromUser;
    Activity mActivity;
    Context mContext;
    /**
     * List shown by the adapter; during a non-reload request its last entry is a null loading
     * placeholder.
     */
    List<Cartable> mItems = new ArrayList<>();
    /**
     * Current search text; an empty string means no filter. getData sets it before any load-more
     * call reads it.
     */
    String mSearch;
    int pageSize = 20;
    /**
     * Becomes true after the first successful server page. Until then a load-more call reloads
     * from page zero instead of appending.
     */
    boolean loadedFromServer = false;
    /**
     * Set when the list holds at least the server's total row count; the scroll listener then
     * stops asking for more.
     */
    boolean completeLoadData = false;

    /**
     * Handle of the last server request, kept so it can be cancelled before a new one starts or
     * when the fragment is destroyed.
     */
    WebService mWebService;
    public CartableListFragment() {
    }

    /**
     * Mode and sender filter travel in the arguments bundle so onCreate can read them back.
     */
    public static CartableListFragment newInstance(int mode, String fromUser) {
        CartableListFragment fragment = new CartableListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, mode);
        args.putString(ARG_FROM_USER, fromUser);
        fragment.setArguments(args);
        return fragment;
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
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_inbox_list, container, false);

        mActivity = getActivity();
        mContext = view.getContext();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        // The layout manager must be set before the adapter is built, because the ItemAdapter
        // constructor reads it from mRecyclerView.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();

        mRecyclerView.setAdapter(mItemAdapter);
        // Runs before the listeners are attached, so mSearch is non-null when onLoadMore first
        // reads it.
        getData("");

        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // While a search is active, paging is not requested from the server; only the
                // locally matched items are shown.
                if (!mSearch.equals("")) {
                    return;
                }
                // If no server page has arrived yet, this reloads from page zero, replacing the
                // cached rows, instead of appending.
                selectFromServer(!loadedFromServer);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        return view;
    }

    /**
     * A search of one or two characters is ignored: mSearch and the current list stay as they
     * are. An empty string selects everything.
     */
    public void getData(String search) {

        if (!search.equals("") && search.length() < 3) {
            return;
        }

        mSearch = search;
        completeLoadData = false;
        // A request from an earlier search would otherwise return and mix its items into the new
        // list.
        if (mWebService != null) {
            mWebService.cancel();
        }
        mSwipeRefreshLayout.setRefreshing(false);
        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        // For example, 12 cached rows with pageSize 20 are shown at once and a reload is started
        // to refresh them; 20 or more cached rows are shown with no request.
        List<Cartable> list = CartableLocal.select(mContext, mMode, mSearch, mFromUser);
        if (list.size() == 0) {
            // With no cached rows this is a non-reload, so page 0 is requested and a loading row
            // is shown while it runs.
            selectFromServer(false);
        } else {
            if (list.size() < pageSize) {
                selectFromServer(true);
            } else {
                mItemAdapter.setLoaded();
            }
            mItems.addAll(list);
            mItemAdapter.notifyDataSetChanged();
        }
    }

    private void selectFromServer(final boolean reload) {
        // The zero-based page comes from the rows already held. For example, 40 rows with pageSize
        // 20 gives page 2. 45 rows also gives page 2, so 5 rows are fetched again and skipped.
        int page = mItems.size() / pageSize;
        // Page and skip are computed before the placeholder is added, so the null entry is not
        // counted.
        final int skip = reload ? 0 : mItems.size() % pageSize;

        if (reload) {
            page = 0;
            completeLoadData = false;
        }

        if (!reload) {
            // Adds the null entry that getItemViewType shows as a loading row; success or error
            // removes it again.
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        if (mWebService != null) {
            mWebService.cancel();
        }

        // Callbacks may arrive off the main thread, so both post their work to the UI thread
        // before touching mItems or views.
        mWebService = Cartable.select(mActivity, page, pageSize, mMode, mSearch, mFromUser, new Cartable.selectListener() {
            @Override
            public void success(final List<Cartable> list, final int row) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reload replaces the whole list; a page request removes the placeholder
                        // first, so the new items follow the real last item.
                        if (reload) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItems.clear();
                        } else {
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                        }
                        // Skips rows already held. For example, with 45 items, skip is 5 and a
                        // 20-row page adds 15. Math.min keeps a short page from throwing.
                        mItems.addAll(list.subList(Math.min(skip, list.size()), list.size()));
                        mItemAdapter.notifyDataSetChanged();
                        mItemAdapter.setLoaded();
                        // The full page is written to the local cache, including rows that were
                        // skipped for display.
                        CartableLocal.insertOrUpdate(mContext, list);
                        loadedFromServer = true;
                        // row is the server's total count. For example, with row 45 and 45 items
                        // held, paging stops.
                        if (mItems.size() >= row) {
                            completeLoadData = true;
                        }
                    }
                });
                AnalyticsUtility.setEvent(mActivity, "Cartable", "Get List");
            }

            @Override
            public void error(final String error) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, error, 2000);
                        // On a failed reload the existing items are kept; on a failed page request
                        // only the placeholder is removed. setLoaded lets the next scroll try
                        // again.
                        if (reload) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItemAdapter.setLoaded();
                        } else {
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                            mItemAdapter.notifyDataSetChanged();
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
        // Cancels an open request so its callbacks do not run after the fragment is gone.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * Adapter over mItems. It also owns the scroll check that fires load-more and the isLoading
     * flag that blocks repeat calls until setLoaded.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        /**
         * Number of rows before the end at which more data is requested.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;
        private boolean isLoading;
        private OnLoadMoreListener mOnLoadMoreListener;

        public ItemAdapter() {
            // Throws ClassCastException if the view has a non-linear layout manager, and the
            // scroll listener fails if none is set yet.
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView
                    .getLayoutManager();

            mRecyclerView
                    .addOnScrollListener(new RecyclerView.OnScrollListener() {
                        @Override
                        public void onScrolled(RecyclerView recyclerView,
                                               int dx, int dy) {
                            super.onScrolled(recyclerView, dx, dy);
                            totalItemCount = linearLayoutManager.getItemCount();
                            lastVisibleItem = linearLayoutManager
                                    .findLastVisibleItemPosition();
                            // For example, with 20 rows, a last visible position of 15 gives 20 <=
                            // 20, so load-more fires.
                            if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                                if (mOnLoadMoreListener != null) {
                                    mOnLoadMoreListener.onLoadMore();
                                }
                                // Set even when no listener is registered, so scrolling stays
                                // blocked until setLoaded is called.
                                isLoading = true;
                            }
                        }
                    });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries are the loading placeholders added by selectFromServer.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            // Reached only for a view type other than the two returned by getItemViewType.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {

                final Cartable item = mItems.get(position);
                String user_name;
                String user_picture;
                final String user_code;
                // In receive modes the row shows the sender; in other modes it shows the
                // recipient. The same choice supplies the user code passed on click.
                if (Cartable.isModeReceive(mMode)) {
                    user_name = item.fromName;
                    user_picture = item.fromPicture;
                    user_code = item.from;
                } else {
                    user_name = item.toName;
                    user_picture = item.toPicture;
                    user_code = item.to;
                }

                final ItemViewHolder v = (ItemViewHolder) holder;
                FontFace.instance.setFont(v.txtTitle, item.title);
                FontFace.instance.setFont(v.txtDate, item.date);

                User.setUserPicture(mContext, v.imgProfile, user_picture);

                // Unread items show a blue date and a bold name; read items show gray and normal
                // weight.
                if (item.viewed) {
                    v.txtDate.setTextColor(Color.GRAY);
                    FontFace.instance.setFont(v.txtUserName, user_name);
                } else {
                    v.txtDate.setTextColor(Color.BLUE);
                    FontFace.instance.setFontBold(v.txtUserName, user_name);
                }

                setStarIcon(item.stared, v.imgIcon);
                // Toggles the star in memory, redraws the icon, then sends the new state to the
                // server and writes it to the local cache.
                v.imgIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        item.stared = !item.stared;
                        setStarIcon(item.stared, v.imgIcon);
                        Cartable.setStar(mActivity, item.id, item.stared);
                        CartableLocal.setStar(mActivity, item.id, item.stared);
                        AnalyticsUtility.setEvent(mActivity, "Cartable", "Set Star");
                    }
                });

                v.inbox_item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Marks the item read in memory and redraws only that row before opening
                        // the detail screen.
                        if (!item.viewed) {
                            item.viewed = true;
                            ItemAdapter.this.notifyItemChanged(position);
                        }

                        Intent intent = new Intent(mActivity, CartableViewActivity.class);
                        intent.putExtra(CartableViewActivity.EXTRA_ID, item.id);
                        intent.putExtra(CartableViewActivity.EXTRA_TITLE, item.title);
                        intent.putExtra(CartableViewActivity.EXTRA_TO, user_code);
                        mActivity.startActivity(intent);
                    }
                });
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        /**
         * Filled gold star when starred, gray outline otherwise.
         */
        private void setStarIcon(boolean isStar, ImageView imageView) {
            if (isStar) {
                imageView.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_star).color(Color.parseColor("#ffd14f")));
            } else {
                imageView.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_star_border).color(Color.parseColor("#d0d0d0")));
            }
        }

        @Override
        public int getItemCount() {
            return mItems == null ? 0 : mItems.size();
        }

        /**
         * Clears isLoading so the next scroll near the end can request another page.
         */
        public void setLoaded() {
            isLoading = false;
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtUserName;
            public TextView txtTitle;
            public TextView txtDate;
            public ImageView imgIcon;
            public RelativeLayout inbox_item;
            public CircularImageView imgProfile;

            public ItemViewHolder(View itemView) {
                super(itemView);
                inbox_item = (RelativeLayout) itemView.findViewById(R.id.inbox_item);
                txtUserName = (TextView) itemView.findViewById(R.id.txtUsername);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtDate = (TextView) itemView.findViewById(R.id.txtDate);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                imgProfile = (CircularImageView) itemView.findViewById(R.id.imgProfile);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * Callback the scroll listener fires when the list nears its end.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
