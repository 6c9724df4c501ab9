/*
 * Shows a paged, searchable list of customers from the server, and on a tap either opens that
 * customer's details or hands the customer to a registered listener. mItems is the one list the
 * adapter draws, and a null entry in it is a spinner row; selectFromServer works out the next page
 * number from the list's size. getData debounces keyword changes and reloads, swipe-to-refresh
 * reloads, and the adapter's scroll listener asks for further pages until completeLoadData is set.
 * Each new request cancels the one before it, and the adapter's isLoading flag keeps scrolling
 * from starting a second page while one is pending.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CustomerListFragment extends Fragment {

    /**
     * Sent as its ordinal through the arguments bundle and into Customer.select, so reordering the
     * constants changes the value a request carries.
     */
    public enum ListMode {
        both,
        person,
        company
    }

    /**
     * Like ListMode, this travels as an ordinal, so the order of its constants matters.
     */
    public enum ExtraField {
        nothing,
        mobile,
        email
    }

    public static final String ARG_LIST_MODE = "listMode";
    public static final String ARG_EXTRA_FIELD = "extraField";
    public static final String ARG_FILTER_FIELD = "filterField";
    public static final String ARG_SHOW_PLEASE_SELECT = "showPleaseSelect";
    private Context mContext;
    private Activity mActivity;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ItemAdapter mItemAdapter;

    private List<Customer> mItems = new ArrayList<>();
    /**
     * Rows per page. selectFromServer divides the list size by this to get the page index, so 40
     * rows give page 2.
     */
    private int pageSize=20;
    /**
     * Set once the list holds every row the server counted, or by a too-short search, and this
     * stops the scroll listener from asking for more. Each reload clears it.
     */
    private boolean completeLoadData=false;
    private WebService mWebService;
    /**
     * Kept as ordinals because the arguments bundle carries them that way and Customer.select
     * takes them as ints.
     */
    private int mMode=ListMode.both.ordinal();
    private int mExtraField=ExtraField.nothing.ordinal();
    private ArrayList<CustomerSearchFilterField> mFilterField;
    private selectListener mListener;
    /**
     * When true, each successful reload puts a synthetic "please select" row at the top, and the
     * completion check leaves that row out of the count.
     */
    private boolean mShowPleaseSelect=false;

    public CustomerListFragment() {
        // Required empty public constructor
    }

    public interface selectListener {
        void onSelect(Customer customer);
    }
    /**
     * With a listener set, a tapped row goes to it instead of opening the customer details screen.
     */
    public void setOnItemClickListener(selectListener listener) {
        mListener = listener;
    }
    /**
     * Packs the options into the arguments bundle so they are restored with the fragment; onCreate
     * reads them back.
     */
    public static CustomerListFragment newInstance(ListMode mode,ExtraField extraField,ArrayList<CustomerSearchFilterField> filterField,boolean showPleaseSelect) {
        CustomerListFragment fragment = new CustomerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_MODE, mode.ordinal());
        args.putInt(ARG_EXTRA_FIELD, extraField.ordinal());
        args.putBoolean(ARG_SHOW_PLEASE_SELECT, showPleaseSelect);
        args.putParcelableArrayList(ARG_FILTER_FIELD, filterField);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the defaults stay: both kinds, no extra field, a null filter and no
        // please-select row.
        if (getArguments() != null) {
            mMode = getArguments().getInt(ARG_LIST_MODE);
            mExtraField = getArguments().getInt(ARG_EXTRA_FIELD);
            mFilterField=getArguments().getParcelableArrayList(ARG_FILTER_FIELD);
            mShowPleaseSelect = getArguments().getBoolean(ARG_SHOW_PLEASE_SELECT);
        }
    }

    /**
     * The pending debounce timer. Each getData call cancels it, so only the last keyword typed
     * within 500 ms runs.
     */
    Timer searchTimer;
    /**
     * The keyword used by every request, paging included, so later pages stay filtered by the same
     * search.
     */
    private String mSearch="";
    /**
     * Waits 500 ms, then reloads the list for the keyword. An empty keyword is never skipped as a
     * duplicate, so clearing the search box always reloads the full list.
     */
    public void getData(final String keyword){
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        this.searchTimer = Utility.setTimeOut(mActivity, 500, () -> {
            // A repeated non-empty keyword would only fetch the same rows again.
            if (!keyword.isEmpty() && keyword.equals(mSearch))
                return;
            // A one- or two-character keyword never sends a request. Resetting mSearch here means
            // typing "abc", then "ab", then "abc" again still reloads instead of being skipped as
            // a duplicate. A list left from an earlier keyword stops paging, as the next page
            // would come unfiltered.
            if (!keyword.isEmpty() && keyword.length() < 3) {
                if (!mSearch.isEmpty())
                    completeLoadData = true;
                mSearch = "";
                return;
            }
            mSearch = keyword;
            // Leaves a single spinner row while the search runs. setLoaded(true) stops scrolling
            // from requesting a page of the old results in the meantime.
            mItems.clear();
            mItems.add(null);
            mItemAdapter.setLoaded(true);
            mItemAdapter.notifyDataSetChanged();
            selectFromServer(true);
        });
    }

    /**
     * Only stores the filter. It applies from the next request, since nothing here reloads.
     */
    public void setFilterField(ArrayList<CustomerSearchFilterField> filterField) {
        mFilterField=filterField;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_list, container, false);
        mActivity = getActivity();
        mContext = rootView.getContext();

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        // mContext must already be set, because the adapter's padding fields convert dp with it.
        // The layout manager must also be in place, because the constructor adds a scroll listener
        // that casts it.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // load more data
        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });
        // swipe to refresh
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Blocks scroll paging while the refresh is in flight; the response clears the
                // flag again.
                mItemAdapter.setLoaded(true);
                selectFromServer(true);
            }
        });
        // A lone null row shows the spinner during the first load; the reload's success clears it.
        mItems.add(null);
        selectFromServer(true);

        return rootView;
    }

    private void selectFromServer(final boolean reload) {
        // Counted before the spinner row is appended. With 41 rows (a please-select row plus two
        // pages of 20), 41 / 20 gives page 2.
        int page=mItems.size()/pageSize;
        if(reload){
            page=0;
            completeLoadData=false;
        }else{
            // Paging appends a spinner row at the end, and success or error removes that last
            // entry.
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }
        if(mWebService != null)
            mWebService.cancel();
        // The previous request was cancelled just above, so a refresh or search replaces a page
        // load that is still in flight.
        mWebService= Customer.select(mActivity, mFilterField, page, pageSize, mMode, mExtraField, mSearch, new Customer.selectListener() {
            @Override
            public void success(List<Customer> items,int count) {
                // List and view changes are posted to the main thread.
                mActivity.runOnUiThread(() -> {
                    if (reload) {
                        mItems.clear();
                        if (mShowPleaseSelect)
                            mItems.add(emptyItem());
                    } else
                        mItems.remove(mItems.size() - 1);

                    mSwipeRefreshLayout.setRefreshing(false);
                    mItems.addAll(items);
                    mItemAdapter.notifyDataSetChanged();
                    mItemAdapter.setLoaded(false);
                    // all data loaded
                    if (mItems.size() - (mShowPleaseSelect ? 1 : 0) >= count) {
                        completeLoadData = true;
                    }
                });
                // Only company mode logs the company event; both and person modes log the person
                // event.
                AnalyticsUtility.setEvent(mActivity,"customer",mMode==ListMode.company.ordinal()?"View Customer List Company":"View Customer List Person");
            }

            @Override
            public void error(String message) {
                // On reload the refresh indicator stops, a spinner row is removed and the rows
                // stay as they were. On paging the spinner row is removed. setLoaded(false) lets
                // the next scroll retry the same page.
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, message, 2000);
                    if (reload) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // remove(null) takes out only the first null, such as the spinner row that
                        // getData or the first load added.
                        if (mItems.remove(null))
                            mItemAdapter.notifyDataSetChanged();
                        mItemAdapter.setLoaded(false);
                    }else{
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                        mItemAdapter.notifyDataSetChanged();
                        mItemAdapter.setLoaded(false);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops a pending search and cancels the request in flight when the fragment is destroyed.
        if (searchTimer != null) {
            searchTimer.cancel();
            searchTimer = null;
        }
        //cancel request
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Draws mItems as customer rows or spinner rows and starts paging from scroll events.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private int lastVisibleItem, totalItemCount;
        /**
         * Starts true, so scrolling before the first response cannot start a page request; the
         * response callbacks call setLoaded(false) to open it.
         */
        private boolean isLoading=true;
        /**
         * How many rows may remain below the last visible one before the next page is requested.
         */
        private int visibleThreshold = 5;
        private OnLoadMoreListener mOnLoadMoreListener;
        private final int TEXT_PADDING_SINGLE=(int) Utility.convertDpToPixel(26,mContext);
        private final int TEXT_PADDING_WITH_DETAIL= (int) Utility.convertDpToPixel(12,mContext);

        public ItemAdapter() {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Fires when the last visible row is within 5 of the end. With 20 rows and row
                    // 15 visible, 20 <= 15 + 5, so a page is requested. isLoading is set after the
                    // call, so later scroll events do nothing until a response arrives.
                    if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }
        public void setLoaded(boolean loaded) {
            isLoading = loaded;
        }
        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            mOnLoadMoreListener = onLoadMoreListener;
        }
        @Override
        public int getItemViewType(int position) {
            // Null entries are spinner rows; everything else is a customer.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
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
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {

            if (viewHolder instanceof ItemViewHolder) {
                final Customer item = mItems.get(position);
                ((ItemViewHolder) viewHolder).setupUi(position, item);
            } else if (viewHolder instanceof LoadingViewHolder) {
                final LoadingViewHolder loadingViewHolder = (LoadingViewHolder) viewHolder;
            }
        }
        @Override
        public int getItemCount() {
            return mItems.size();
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
            /**
             * customer.detail must not be null, because isEmpty is called on it.
             */
            void setupUi(int position, final Customer customer) {
                FontFace.instance.setFont(txtName, customer.name);
                FontFace.instance.setFont(txtDetail, customer.detail);
                Customer.setPicture(mContext,imgProfile,customer);
                // A row without detail gets 26 dp of top padding on the name; a row with detail
                // gets 12 dp.
                if(customer.detail.isEmpty())
                    txtName.setPadding(0,TEXT_PADDING_SINGLE,0,0);
                else
                    txtName.setPadding(0,TEXT_PADDING_WITH_DETAIL,0,0);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The please-select row also reaches here, with id 0.
                        if(mListener==null) {
                            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                            intent.putExtra("id", customer.id);
                            mActivity.startActivity(intent);
                        }else{
                            mListener.onSelect(customer);
                        }
                    }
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

    /**
     * Builds the please-select row: id 0, a label from the string resources, and an empty detail
     * so it gets the single-line padding.
     */
    private Customer emptyItem() {
        Customer customer=new Customer();
        customer.id=0;
        customer.name= getString(R.string.abc_please_select);
        customer.detail="";
        customer.isCompany=false;
        customer.picture="";
        return customer;
    }
}
