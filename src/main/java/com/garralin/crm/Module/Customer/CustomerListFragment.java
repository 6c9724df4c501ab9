/*
 * Shows a paged, searchable list of customers in a RecyclerView, filled from the server through
 * Customer.select. The shared list mItems backs the adapter, and a null entry in it is drawn as a
 * loading row. Scrolling near the end makes the adapter's scroll listener call back into
 * selectFromServer(false) for the next page. Pull-to-refresh and getData searches reload from page
 * 0. The adapter's isLoading flag and the fragment's completeLoadData flag together decide when
 * another page may be requested. Tapping a row either hands the customer to a selectListener or
 * opens CustomerInfoActivity.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CustomerListFragment extends Fragment {
    private Activity mActivity;
    private Context mContext;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The adapter reads this list directly, so every change must be followed by a notify call. It
     * may hold null loading rows and, when mShowPleaseSelect is set, a placeholder entry at index
     * 0.
     */
    private List<Customer> mItems = new ArrayList<>();
    private WebService mWebService;
    /**
     * Sets the rows asked for per request and also the divisor that turns the current row count
     * into the next page number.
     */
    private int pageSize = 20;
    /**
     * Once true, scrolling no longer requests pages; it is set when all rows are held or a short
     * search term leaves a filtered list, and a reload clears it.
     */
    private boolean completeLoadData = false;
    /**
     * When null, tapping a row opens CustomerInfoActivity instead of calling back.
     */
    private selectListener mListener;

    public final static String ARG_LIST_MODE = "listMode";
    public final static String ARG_EXTRA_FIELD = "extraField";
    public final static String ARG_FILTER_FIELD = "filterField";
    public final static String ARG_SHOW_PLEASE_SELECT = "showPleaseSelect";
    /**
     * Mode and extra field are kept and passed on as enum ordinals, so reordering the enum
     * constants changes the ints stored in arguments and sent to Customer.select.
     */
    private int mMode = ListMode.both.ordinal();
    private int mExtraField = ExtraField.nothing.ordinal();
    private ArrayList<CustomerSearchFilterField> mFilterField;
    private boolean mShowPleaseSelect = false;

    public enum ListMode {
        both,
        person,
        company
    }
    public enum ExtraField {
        nothing,
        mobile,
        email
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    public interface selectListener {
        void onSelect(Customer item);
    }

    /**
     * Values go into the arguments Bundle rather than fields so they survive the fragment being
     * recreated, and onCreate reads them back.
     */
    public static CustomerListFragment newInstance(ListMode listMode, ExtraField extraField, ArrayList<CustomerSearchFilterField> filterField, boolean showPleaseSelect) {
        CustomerListFragment fragment = new CustomerListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_LIST_MODE, listMode.ordinal());
        args.putInt(ARG_EXTRA_FIELD, extraField.ordinal());
        args.putBoolean(ARG_SHOW_PLEASE_SELECT, showPleaseSelect);
        args.putParcelableArrayList(ARG_FILTER_FIELD, filterField);
        fragment.setArguments(args);
        return fragment;
    }

    public CustomerListFragment() {
        // Required empty public constructor
    }

    public void setOnItemClickListener(final selectListener mListener) {
        this.mListener = mListener;
    }

    /**
     * If arguments are set, onCreate replaces this value with the argument's filter list, so a
     * call made before onCreate is lost. After that it only affects later requests.
     */
    public void setFilterField(ArrayList<CustomerSearchFilterField> mFilterField) {
        this.mFilterField = mFilterField;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the defaults stay: both modes, no extra field, no filter list, and no
        // placeholder entry.
        if (args != null) {
            mMode = args.getInt(ARG_LIST_MODE);
            mExtraField = args.getInt(ARG_EXTRA_FIELD);
            mFilterField = args.getParcelableArrayList(ARG_FILTER_FIELD);
            mShowPleaseSelect = args.getBoolean(ARG_SHOW_PLEASE_SELECT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_customer_list, viewGroup, false);

        // Both must be set before the adapter is built, because the adapter's padding fields read
        // mContext when it is constructed.
        mActivity = getActivity();
        mContext = rootView.getContext();

        // swipe refresh
        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);

        // list
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter constructor adds its scroll listener to mRecyclerView, so the RecyclerView
        // has to be found and assigned first.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override public void onRefresh() {
                // Marks the adapter as loading so a scroll during the refresh cannot start a
                // second request.
                mItemAdapter.setLoaded(true);
                selectFromServer(true);
            }
        });

        // a null entry is shown as the loading row
        mItems.add(null);
        // Loads page 0; the loading row stays until the success handler clears the list.
        selectFromServer(true);

        return rootView;
    }

    /**
     * Holds the pending debounced search so the next call or onDestroy can cancel it.
     */
    Timer searchTimer;
    private String mSearch = "";
    /**
     * Debounces searches: each call cancels the pending timer, so only the last call within 500 ms
     * runs. Typing "a", "ab", "abc" quickly runs only "abc".
     */
    public void getData(final String search) {
        if (searchTimer != null) {
            searchTimer.cancel();
        }

        searchTimer = Utility.setTimeOut(mActivity, 500,
                new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // A repeat of the current non-empty term does nothing; an empty term
                        // always goes on to reload the full list.
                        if (!search.equals("") && search.equals(mSearch))
                            return;
                        // Terms of 1 or 2 characters are ignored. Clearing mSearch means a later
                        // identical term is not skipped as a repeat. A list left from an earlier
                        // term stops loading more, as the next page would come unfiltered.
                        if (!search.equals("") && search.length() < 3) {
                            if (!mSearch.equals(""))
                                completeLoadData = true;
                            mSearch = "";
                            return;
                        }

                        // if search is empty -> reload information from server
                        mSearch = search;

                        // Resets the list to one loading row and blocks scroll loading before the
                        // page 0 request is sent.
                        mItems.clear();
                        mItems.add(null);
                        mItemAdapter.setLoaded(true);
                        mItemAdapter.notifyDataSetChanged();
                        selectFromServer(true);
                    }
                });
    }

    private void selectFromServer(final boolean reload) {
        // The page is worked out before the loading row is added at the end, so that row is not
        // counted. With 40 rows held and pageSize 20, page is 2; with 20 customers plus the
        // placeholder, 21 / 20 gives page 1.
        final int page = reload ? 0 : mItems.size() / pageSize;
        if (reload) {
            completeLoadData = false;
        }
        else {
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        // Cancels any earlier request so an older response cannot land in the list after a newer
        // one.
        if (mWebService != null)
            mWebService.cancel();

        mWebService = Customer.select(mActivity, mFilterField, page, pageSize, mMode, mExtraField, mSearch, new Customer.selectListener() {
            @Override
            public void success(final List<Customer> items, final int totalRows) {
                // List and view changes are posted to the UI thread, since the callback thread is
                // not fixed by this code.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A reload replaces everything, and the placeholder is added first so it
                        // stays at index 0.
                        if (reload) {
                            mItems.clear();
                            if (mShowPleaseSelect)
                                mItems.add(emptyItem());
                        }
                        else {
                            // Removes the loading row added when this page was requested.
                            mItems.remove(mItems.size() - 1);
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                        // Re-enables scroll loading. For the check below, 16 customers plus the
                        // placeholder give 17 rows; with totalRows 16, 17 - 1 >= 16 stops further
                        // loads.
                        mItemAdapter.setLoaded(false);
                        // This stops further load-more once the held rows reach the server total.
                        // The "please select" entry does not count toward the total.
                        if (mItems.size() - (mShowPleaseSelect ? 1 : 0) >= totalRows)
                            completeLoadData = true;
                    }
                });
                // Logged for each successful page; both and person modes report the person label.
                AnalyticsUtility.setEvent(mActivity, "customer", (mMode == ListMode.company.ordinal() ? "View Customer List Company" : "View Customer List Person"));
            }

            @Override
            public void error(final String msg) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Utility.showToast(mActivity, msg, 2000);
                        // On a failed reload, the spinner is stopped, any loading row is removed
                        // and scroll loading is enabled again.
                        if (reload) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // remove(null) drops only the first null entry, and the list is
                            // redrawn only if one was found.
                            if (mItems.remove(null))
                                mItemAdapter.notifyDataSetChanged();
                            mItemAdapter.setLoaded(false);
                        }
                        else {
                            // The last entry is the loading row added for this page; its old index
                            // equals the new size.
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                            mItemAdapter.notifyDataSetChanged();
                            mItemAdapter.setLoaded(false);
                        }
                    }
                });
            }
        });
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        private OnLoadMoreListener mOnLoadMoreListener;

        /**
         * A page is requested once the last visible position is within this many rows of the end.
         * With 20 rows and position 15 visible, 20 <= 15 + 5 triggers.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;
        /**
         * Starts as true so scrolling before the first response cannot trigger a load; success and
         * error handlers clear it.
         */
        private boolean isLoading = true;

        public ItemAdapter() {
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    if (!isLoading && !completeLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set at once so later scroll events do not send duplicate requests before
                        // the response arrives.
                        isLoading = true;
                    }
                }
            });
        }

        public void setLoaded(boolean loaded) {
            isLoading = loaded;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
                return new ItemViewHolder(view);
            }
            else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows only show the progress wheel and need no data bound.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
            else {
                final Customer customer = mItems.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                itemViewHolder.setupUi(position, customer);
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
            public CircularImageView imgProfile;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                imgProfile = (CircularImageView) itemView.findViewById(R.id.imgProfile);
            }

            void setupUi(int position, final Customer customer) {
                FontFace.instance.setFont(txtName, customer.name);
                FontFace.instance.setFont(txtDetail, customer.detail);
                Customer.setPicture(mContext, imgProfile, customer);
                // detail must not be null here. Rows with no detail, including the placeholder,
                // get 26 dp top padding on the name, others 12 dp.
                if (customer.detail.equals("")) {
                    txtName.setPadding(0, TEXT_PADDING_SINGLE, 0, 0);
                }
                else {
                    txtName.setPadding(0, TEXT_PADDING_WITH_DETAIL, 0, 0);
                }

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The placeholder row is handled like any other, so without a listener it
                        // opens CustomerInfoActivity with id 0.
                        if (mListener == null) {
                            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                            intent.putExtra("id", customer.id);
                            mActivity.startActivity(intent);
                        }
                        else {
                            mListener.onSelect(customer);
                        }
                    }
                });
            }
        }

        /**
         * These are computed when the adapter is constructed and read mContext, which onCreateView
         * sets before creating the adapter.
         */
        private final int TEXT_PADDING_SINGLE = (int) Utility.convertDpToPixel(26, mContext);
        private final int TEXT_PADDING_WITH_DETAIL = (int) Utility.convertDpToPixel(12, mContext);


        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any pending search and any request still running when the fragment is destroyed.
        if (searchTimer != null)
            searchTimer.cancel();
        // Cancelling the request stops its callbacks from touching views and the activity after
        // destruction.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Builds the "please select" placeholder shown at the top of the list; its empty detail and
     * picture keep the row's setup and equals checks from meeting null values.
     */
    private Customer emptyItem() {
        Customer item = new Customer();
        item.id = 0;
        item.name = getString(R.string.abc_please_select);
        item.detail = "";
        item.isCompany = false;
        item.picture = "";
        return item;
    }
}
