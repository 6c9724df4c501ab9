/*
 * Shows the list of records related to one customer, loads it from the server, and opens a
 * matching screen when a row is tapped. newInstance stores the customer code and name as
 * arguments, and onCreate reads them back. onCreateView builds the RecyclerView and starts the
 * first load. selectFromServer and the inner ItemAdapter share mItems, where a null entry is drawn
 * as a loading row and every other entry as a record row. Server callbacks replace or trim that
 * list on the UI thread, and onDestroy cancels the last request that was started.
 */
package com.garralin.crm.Module.Customer;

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

import com.garralin.crm.Module.Event.EventActivity;
import com.garralin.crm.Module.Form.FormValueMiniActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class CustomerRelatedFragment extends Fragment {

    /**
     * Argument keys: newInstance writes them and onCreate reads them.
     */
    static final String ARG_CUST_CODE = "custCode";
    static final String ARG_CUST_NAME = "custName";
    SwipeRefreshLayout mSwipeRefreshLayout;
    Activity mActivity;
    Context mContext;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Backing list shared with ItemAdapter. A null entry marks the loading row, and any other
     * entry is a related-record row.
     */
    List<CustomerRelate> mItems = new ArrayList<>();
    /**
     * Holds the most recent request, so onDestroy can cancel it. Each selectFromServer call
     * overwrites it, so only the latest request is kept.
     */
    WebService mWebService;
    int mCustCode;
    String mCustName;

    public CustomerRelatedFragment() {

    }

    /**
     * Passes the customer through the arguments Bundle rather than through fields. The fragment
     * manager keeps those arguments when it recreates the fragment.
     */
    public static CustomerRelatedFragment newInstance(int custCode, String custName) {
        CustomerRelatedFragment fragment = new CustomerRelatedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUST_CODE, custCode);
        args.putString(ARG_CUST_NAME, custName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment made with the plain constructor has no arguments, so mCustCode stays 0 and
        // mCustName stays null.
        if (getArguments() != null) {
            mCustCode = getArguments().getInt(ARG_CUST_CODE);
            mCustName = getArguments().getString(ARG_CUST_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_customer_related, container, false);

        // Kept in fields because the click listeners and server callbacks use them after this
        // method returns.
        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // Loads once each time the view is created. Pull-to-refresh below calls the same method
        // again.
        selectFromServer();
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer();
            }
        });

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels only the last request started by selectFromServer, if there was one.
        if (mWebService != null)
            mWebService.cancel();
    }

    private void selectFromServer() {
        // Appending null makes getItemViewType report a progress row at the end. For example, with
        // 3 rows loaded a refresh gives 4 entries, with the spinner at position 3.
        mItems.add(null);
        mItemAdapter.notifyItemInserted(mItems.size() - 1);
        mWebService = CustomerRelate.select(mActivity, mCustCode, new CustomerRelate.selectListener() {
            @Override
            public void success(final List<CustomerRelate> items) {
                // Changes to the list and the refresh indicator are posted to the UI thread, where
                // the adapter reads mItems.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);

                        // Clearing drops the old rows and every null placeholder, so the server's
                        // list becomes the whole content.
                        mItems.clear();
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                AnalyticsUtility.setEvent(mActivity, "customer", "View Relate");
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // remove(null) takes out only the first null. Rows already loaded stay on
                        // screen after a failed refresh.
                        mItems.remove(null);
                        mItemAdapter.notifyDataSetChanged();
                        Utility.showToast(mContext, message, 1000);
                    }
                });
            }
        });
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View-type ids returned by getItemViewType and checked in onCreateViewHolder.
         */
        private final int VIEW_TYPE_PROGRESS = 0;
        private final int VIEW_TYPE_ITEM = 1;
        private final int COLOR_ICON = Color.parseColor("#666666");

        @Override
        public int getItemViewType(int position) {
            // The null test here must match the null placeholder added in selectFromServer.
            return mItems.get(position) == null ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_PROGRESS) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new ItemViewHolderProgress(view);
            } else {
                View view =
                        LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_related, parent, false);
                return new ItemViewHolder(view);
            }

        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // A progress row has nothing to bind, so only record rows are filled in.
            if (holder instanceof ItemViewHolderProgress) {
                ItemViewHolderProgress holderProgress = (ItemViewHolderProgress) holder;
            } else {
                final CustomerRelate item = mItems.get(position);
                final ItemViewHolder holderItem = (ItemViewHolder) holder;
                holderItem.setupUi(position, item);
            }

        }


        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle, txtNum;
            public ImageView imgIcon;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtNum = (TextView) view.findViewById(R.id.txtNum);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            public void setupUi(final int position, final CustomerRelate item) {
                FontFace.instance.setFont(txtTitle, item.name);
                // A count of 0 shows empty text rather than "0".
                FontFace.instance.setFont(txtNum, item.number == 0 ? "" : String.valueOf(item.number));
                // The icon comes from CustomerRelate.getIcon for the row's mode, tinted with the
                // shared gray.
                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext
                                , CustomerRelate.getIcon(item.mode))
                                .color(COLOR_ICON));

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Each known mode opens its own screen for mCustCode. Attachment, factor,
                        // email and sms pass it as "id". Form also passes the name and a title,
                        // and event uses EventActivity's own key. Any other mode just toasts the
                        // item name.
                        if (item.mode == CustomerRelate.Mode.attachment) {
                            Intent intent = new Intent(mActivity, CustomerAttachmentActivity.class);
                            intent.putExtra("id", mCustCode);
                            mActivity.startActivity(intent);
                        } else if (item.mode == CustomerRelate.Mode.factor) {
                            Intent intent = new Intent(mActivity, CustomerInvoiceActivity.class);
                            intent.putExtra("id", mCustCode);
                            mActivity.startActivity(intent);
                        } else if (item.mode == CustomerRelate.Mode.email) {
                            Intent intent = new Intent(mActivity, CustomerEmailActivity.class);
                            intent.putExtra("id", mCustCode);
                            mActivity.startActivity(intent);
                        } else if (item.mode == CustomerRelate.Mode.sms) {
                            Intent intent = new Intent(mActivity, CustomerSmsActivity.class);
                            intent.putExtra("id", mCustCode);
                            mActivity.startActivity(intent);
                        } else if (item.mode == CustomerRelate.Mode.form) {
                            Intent intent = new Intent(mActivity, FormValueMiniActivity.class);
                            intent.putExtra("custCode", mCustCode);
                            intent.putExtra("custName", mCustName);
                            intent.putExtra("formTitle",getString(R.string.abc_forms));
                            // Form and event rows start through the fragment's startActivity,
                            // while the other branches start through mActivity.
                            startActivity(intent);
                        } else if (item.mode == CustomerRelate.Mode.event) {
                            Intent intent = new Intent(mActivity, EventActivity.class);
                            intent.putExtra(EventActivity.EXTRAS_CUST_CODE, mCustCode);
                            startActivity(intent);
                        } else {
                            Utility.showToast(mContext, item.name, 1000);
                        }
                    }
                });

            }
        }

        class ItemViewHolderProgress extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public ItemViewHolderProgress(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }
}
