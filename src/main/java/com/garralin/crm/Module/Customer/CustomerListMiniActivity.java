/*
 * Shows a paged, scrollable list of customers fetched from the server and opens a customer's
 * details when a row is tapped. onCreate reads the mode and title extras, builds the toolbar and
 * list, and requests the first page. Later pages come from the adapter's scroll listener through
 * OnLoadMoreListener, and swipe-to-refresh reloads from offset 0. selectFromServer and the adapter
 * share mItems, completeLoadData and the adapter's isLoading flag. A null entry at the end of
 * mItems marks a page in flight, and isLoading stays set until a response or error calls
 * setLoaded.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

public class CustomerListMiniActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate; the mode is passed unchanged to Customer.selectMini and
     * the title is shown in the toolbar.
     */
    public final static String EXTRA_TITLE = "formTitle";
    public final static String EXTRA_MODE = "mode";

    /**
     * Loaded customers in display order; during a paged request a null is appended as a loading
     * row, which getItemViewType turns into a spinner row.
     */
    private List<Customer> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    private AppCompatActivity mActivity;
    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private String mMode,mTitle;
    private WebService mWebService;
    /**
     * Set once the list holds at least the server's total row count; while true the scroll
     * listener stops asking for more, and a refresh clears it.
     */
    private boolean completeLoadData = false;
    /**
     * Rows per request; also the divisor that turns the current item count into the page number
     * sent to the server.
     */
    private int pageSize = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_list_mini);
        mActivity = this;
        mContext = getApplicationContext();

        // Without extras both mMode and mTitle stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMode = extras.getString(EXTRA_MODE);
            mTitle = extras.getString(EXTRA_TITLE);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The default navigation icon is removed; the custom btnClose below closes the screen
        // instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, mTitle);

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // The layout manager must be set before the adapter is built, since ItemAdapter's
        // constructor reads it to attach its scroll listener.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // First load appends a loading row and asks for offset 0; the adapter starts with
        // isLoading true, so scrolling cannot request another page until this response calls
        // setLoaded.
        selectFromServer(false);
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Skipped while a pull-to-refresh runs, so no loading row is appended to a list
                // the refresh is about to clear; isLoading then stays set until the refresh
                // response resets it.
                if (!mSwipeRefreshLayout.isRefreshing())
                    selectFromServer(false);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels any request still pending when the screen closes.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Requests one page and merges it into mItems: with reload false the next page is appended
     * after a temporary loading row, with reload true offset 0 is fetched and replaces the whole
     * list. An earlier request still held in mWebService is cancelled before the next one starts.
     */
    private void selectFromServer(boolean reload) {
        // Page number from whole pages already shown, computed before the loading row is added: 60
        // items with a page size of 30 give 2, so the third page is requested.
        int offset = mItems.size() / pageSize;

        if (reload) {
            completeLoadData = false;
            offset = 0;
        } else {
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        if (mWebService != null)
            mWebService.cancel();

        // The returned WebService is kept so onDestroy and the next call can cancel it.
        mWebService = Customer.selectMini(mActivity, offset, pageSize,mMode, new Customer.selectListener() {
            @Override
            public void success(List<Customer> items, int totalRows) {
                // The list and adapter are changed on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {

                        if (reload) {
                            mItems.clear();
                        } else {
                            // Drops the loading row at the tail; its former index equals the new
                            // size, which is why that size is passed to notifyItemRemoved.
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                        }

                        mItems.addAll(items);
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItemAdapter.notifyDataSetChanged();

                        // For example, with totalRows 75, paging stops once the third page brings
                        // mItems to 75.
                        if (mItems.size() >= totalRows)
                            completeLoadData = true;

                        // Re-enables the scroll trigger for the next page.
                        mItemAdapter.setLoaded();

                    }
                });

                AnalyticsUtility.setEvent(mActivity, "customer", "View list Mini");
            }

            @Override
            public void error(String message) {
                Utility.showToastInThread(mActivity, message, 1000);
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        // The loading row is removed only for a paged request and only if the tail
                        // is still the null placeholder.
                        if (!reload && !mItems.isEmpty() && mItems.get(mItems.size() - 1) == null) {
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Resetting isLoading lets a later scroll retry the same page, since the
                        // item count, and so the offset, is unchanged.
                        mItemAdapter.setLoaded();
                    }
                });
            }
        });
    }

    /**
     * Binds customer rows and the trailing loading row, and asks for the next page when scrolling
     * nears the end.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Starts true so no page is requested before the first response arrives; set again
         * whenever a request is triggered and cleared by setLoaded.
         */
        private boolean isLoading = true;
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;

        /**
         * Top padding for the name, converted from dp to pixels: the larger value is used when the
         * detail line is empty. Computed when the adapter is built, so mContext must already be
         * set.
         */
        private final int TEXT_PADDING_SINGLE = (int) Utility.convertDpToPixel(26, mContext);
        private final int TEXT_PADDING_WITH_DETAIL = (int) Utility.convertDpToPixel(12, mContext);

        public ItemAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Fires when the last visible position is within visibleThreshold of the end:
                    // with 30 items and position 25 visible, 30 <= 25 + 5 triggers a request.
                    if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }

                        // Set after the callback so further scroll events do nothing until
                        // setLoaded runs.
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
            // A null entry is the loading placeholder appended by selectFromServer.
            if (mItems.get(position) == null)
                return VIEW_TYPE_LOADING;
            else
                return VIEW_TYPE_ITEM;
        }

        public void setLoaded() {
            isLoading = false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                final Customer customer = mItems.get(position);

                ItemViewHolder mHolder = (ItemViewHolder) holder;
                mHolder.setupUi(position, customer);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder mLoadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtName, txtDetail;
            public CircularImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtName = (TextView) view.findViewById(R.id.txtName);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                imgProfile = (CircularImageView) view.findViewById(R.id.imgProfile);
            }

            void setupUi(int position, final Customer customer) {

                FontFace.instance.setFont(txtName, customer.name);
                FontFace.instance.setFont(txtDetail, customer.detail);

                Customer.setPicture(mContext,imgProfile,customer);

                // With an empty detail only the name carries text, so it gets the larger top
                // padding.
                if(customer.detail.equals("")){
                    txtName.setPadding(0,TEXT_PADDING_SINGLE,0,0);
                }
                else{
                    txtName.setPadding(0,TEXT_PADDING_WITH_DETAIL,0,0);
                }

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Opens CustomerInfoActivity with the tapped customer's id under the "id"
                        // extra.
                        Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                        intent.putExtra("id", customer.id);
                        mActivity.startActivity(intent);
                    }
                });


            }
        }

        /**
         * Holds the progress wheel shown for the null placeholder row.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
