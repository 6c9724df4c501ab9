/*
 * Full-screen list of customers, fetched page by page with Customer.selectMini for the mode passed
 * in the intent, with a title from the intent and a back button that closes the screen. As in the
 * fragment, mItems is what the adapter draws, and a null entry stands for a spinner row;
 * selectFromServer works out the page index from the list's size. The first load goes through the
 * paging path, swipe-to-refresh reloads from page 0, and the adapter's scroll listener asks for
 * more until completeLoadData is set. Tapping a row always opens the customer details screen.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class CustomerListMiniActivity extends AppCompatActivity {

    /**
     * Intent extra keys. EXTRA_MODE is passed unchanged to Customer.selectMini, and EXTRA_TITLE is
     * shown in the toolbar.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "formTitle";
    private Context mContext;
    private AppCompatActivity mActivity;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private List<Customer> mItems = new ArrayList<>();
    private WebService mWebService;
    /**
     * Set when the list holds every row the server counted. It blocks scroll paging until the next
     * refresh clears it.
     */
    private boolean completeLoadData=false;
    private String mMode;
    private String mTitle;
    /**
     * With pages of 30, 60 rows held give page index 2.
     */
    private int pageSize =30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_list_mini);
        mActivity=this;
        // The application context, used for dp conversion, row pictures and the close icon. It
        // must be set before the adapter is created, since the adapter's padding fields read it.
        mContext=getApplicationContext();
        Bundle extras = getIntent().getExtras();
        // Without extras, the mode and the title both stay null.
        if(extras != null) {
            mMode = extras.getString(EXTRA_MODE);
            mTitle = extras.getString(EXTRA_TITLE);
        }

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolBarTitle=findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolBarTitle,mTitle);

        FrameLayout rlClose=findViewById(R.id.btnClose);
        ImageView btnClose=findViewById(R.id.btnCloseImg);
        btnClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setSizeXPx(56);
                    drawable.setSizeYPx(56);
                    return null;
                }));
        Utility.localizeImageView(mContext,btnClose);
        rlClose.setOnClickListener(v -> finish());

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        // The layout manager has to be set before ItemAdapter is built, because its constructor
        // captures it once for the scroll listener.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter();
        // The first load below uses the paging path (reload false). On an empty list that means
        // page 0, and it appends the spinner row that the response then removes.
        mRecyclerView.setAdapter(mItemAdapter);

        // read data
        selectFromServer(false);
        // swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // load more data
        mItemAdapter.setOnLoadMoreListener(() -> {
            // Skips paging while a refresh runs, since the refresh starts again from page 0. The
            // scroll listener still sets isLoading, and the refresh's response clears it.
            if (!mSwipeRefreshLayout.isRefreshing())
                selectFromServer(false);
        });
    }

    @Override
    protected void onDestroy() {
        // Cancels any request still pending when the activity is destroyed.
        super.onDestroy();
        //cancel request
        if(mWebService!=null)
            mWebService.cancel();
    }

    private void selectFromServer(final boolean reload) {
        // Counted before the spinner row is appended, so 30 rows give page 1.
        int page= mItems.size()/pageSize;
        // A refresh always starts over at page 0 and reopens paging. It adds no spinner row,
        // because the refresh indicator shows the progress.
        if(reload){
            page=0;
            completeLoadData=false;
        }else{
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }
        // calling service
        if(mWebService!=null)
            mWebService.cancel();
        // The previous request was cancelled just above, so a refresh replaces a page load that is
        // still in flight.
        mWebService= Customer.selectMini(mActivity, page, pageSize, mMode,new Customer.selectListener() {
            @Override
            public void success(List<Customer> items,int count) {
                // List and view changes are posted to the main thread.
                mActivity.runOnUiThread(() -> {
                    if (reload)
                        mItems.clear();
                    else {
                        // Removes the trailing spinner row that was added for this page.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                    }
                    mItems.addAll(items);
                    // refresh list
                    mSwipeRefreshLayout.setRefreshing(false);
                    mItemAdapter.notifyDataSetChanged();
                    // all data loaded
                    if (mItems.size() >= count)
                        completeLoadData = true;
                    // Reopens scroll paging. completeLoadData still blocks it once everything is
                    // loaded, for example at count 70 after pages of 30, 30 and 10.
                    mItemAdapter.setLoaded();
                });
                // Logged from the callback's own thread, not inside the posted block.
                AnalyticsUtility.setEvent(mActivity,"customer","View list Mini");
            }

            @Override
            public void error(String message) {
                // The failure shows a toast, stops the refresh indicator, removes the spinner row
                // and clears the loading flag.
                Utility.showToastInThread(mActivity,message,1000);
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Removes the last row only when it is a spinner. A failed refresh, which
                    // added no spinner row, leaves the rows as they were.
                    if (!mItems.isEmpty() && mItems.get(mItems.size() - 1) == null) {
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                    }
                    mItemAdapter.setLoaded();
                });
            }
        });
    }

    /**
     * Draws mItems as customer rows or spinner rows and requests more pages while scrolling.
     * Unlike the fragment's adapter, setLoaded only ever clears the loading flag.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private int lastVisibleItem, totalItemCount;
        /**
         * Starts true, so no scroll-driven request can start before the first response calls
         * setLoaded.
         */
        private boolean isLoading=true;
        private int visibleThreshold = 5;
        private OnLoadMoreListener mOnLoadMoreListener;
        private final int TEXT_PADDING_SINGLE=(int) Utility.convertDpToPixel(26,mContext);
        private final int TEXT_PADDING_WITH_DETAIL= (int) Utility.convertDpToPixel(12,mContext);

        public ItemAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Requests the next page when the last visible row is within 5 of the end:
                    // with 30 rows and row 25 visible, 30 <= 25 + 5. isLoading is set after the
                    // call, which holds off further requests until a response arrives.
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
            mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // Null entries are spinner rows; everything else is a customer.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        public void setLoaded() {
            isLoading=false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
                return new ItemViewHolder(itemView);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(itemView);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            if (viewHolder instanceof ItemViewHolder) {
                final Customer item = mItems.get(position);
                ((ItemViewHolder) viewHolder).setupUi(position, item);
            } else if (viewHolder instanceof LoadingViewHolder) {
                final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                txtName = view.findViewById(R.id.txtName);
                txtDetail = view.findViewById(R.id.txtDetail);
                imgProfile = view.findViewById(R.id.imgProfile);
            }
            void setupUi(int position, final Customer customer) {
                FontFace.instance.setFont(txtName, customer.name);
                FontFace.instance.setFont(txtDetail, customer.detail);
                Customer.setPicture(mContext,imgProfile,customer);
                // customer.detail must not be null. A row without detail gets 26 dp of top padding
                // on the name; a row with detail gets 12 dp.
                if(customer.detail.isEmpty())
                    txtName.setPadding(0,TEXT_PADDING_SINGLE,0,0);
                else
                    txtName.setPadding(0,TEXT_PADDING_WITH_DETAIL,0,0);

                // Always opens the details screen for this customer's id; this screen has no
                // selection callback.
                layout.setOnClickListener(v -> {
                        Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                        intent.putExtra("id", customer.id);
                        mActivity.startActivity(intent);
                });
            }
        }
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
