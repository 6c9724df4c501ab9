/*
 * Shows one customer's related-record categories as a list and opens the matching screen when a
 * row is tapped. The customer code and name travel through fragment arguments into fields that the
 * request and the click handlers read later. selectFromServer appends a null loading row and asks
 * CustomerRelate.select for the data. On the UI thread it then either replaces the whole list or
 * strips the loading rows. ItemAdapter renders null entries as a progress row and real entries as
 * icon, title and count, and the fragment and adapter share the same mItems list.
 */
package com.zenrobex.crm.Module.Customer;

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
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Event.EventActivity;
import com.zenrobex.crm.Module.Form.FormValueMiniActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomerRelatedFragment extends Fragment
{
    static final String ARG_CUST_CODE = "custCode";
    static final String ARG_CUST_NAME = "custName";
    Activity mActivity;
    Context mContext;
    /**
     * Zero when the fragment was created without arguments, since onCreate only reads them when
     * present.
     */
    int mCustCode;
    String mCustName;

    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    List<CustomerRelate> mItems = new ArrayList<>();
    ItemAdapter mItemAdapter;
    /**
     * Holds only the most recent request. A swipe refresh overwrites it, so onDestroy cancels just
     * the last one.
     */
    WebService mWebService;

    public CustomerRelatedFragment()
    {
    }

    /**
     * Arguments are used instead of constructor parameters so the code and name survive the
     * framework recreating the fragment through the empty constructor.
     */
    public static CustomerRelatedFragment newInstance(int custCode, String custName)
    {
        CustomerRelatedFragment fragment = new CustomerRelatedFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUST_CODE, custCode);
        args.putString(ARG_CUST_NAME, custName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mCustCode = getArguments().getInt(ARG_CUST_CODE);
            mCustName = getArguments().getString(ARG_CUST_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_customer_related, container, false);
        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter must be attached before selectFromServer, which calls notifyItemInserted on
        // it straight away.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // add Load more layout
        selectFromServer();

        // Swipe refresh --------------------------------------------------------------------------
        mSwipeRefreshLayout.setOnRefreshListener(this::selectFromServer);

        return view;
    }

    @Override
    public void onDestroy()
    {
        // Cancellation is requested here because the callbacks use mActivity, the swipe layout and
        // the adapter, all of which are set up in onCreateView.
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    private void selectFromServer()
    {
        // A null entry is the loading row: getItemViewType maps null to VIEW_TYPE_PROGRESS.
        mItems.add(null);
        mItemAdapter.notifyItemInserted(mItems.size() - 1);
        // Each refresh appends another null row, so two quick swipes give two spinners. Success
        // clears the list and error removes every null, so neither path leaves a spinner behind.
        mWebService = CustomerRelate.select(mActivity,mCustCode, new CustomerRelate.selectListener()
        {
            @Override
            public void success(List<CustomerRelate> items)
            {
                // List changes go through runOnUiThread so the adapter is only touched on the main
                // thread, whichever thread delivers the callback.
                mActivity.runOnUiThread(() ->
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mItems.clear();
                    // Replacing instead of appending drops the loading rows too. With three old
                    // rows plus one null and five new items, the list ends with exactly five.
                    mItems.addAll(items);
                    mItemAdapter.notifyDataSetChanged();
                });
                // The analytics event is sent from the callback's thread, outside the UI runnable.
                AnalyticsUtility.setEvent(mActivity, "customer", "View Relate");
            }

            @Override
            public void error(String error)
            {
                // On error the null placeholders are removed and the previous rows are kept. The
                // spinner stops and the message is shown.
                mActivity.runOnUiThread(() ->
                {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // removeAll with a singleton null removes every placeholder at once, including
                    // those from repeated refreshes.
                    mItems.removeAll(Collections.singleton(null));
                    mItemAdapter.notifyDataSetChanged();
                    Utility.showToast(mContext, error, 1000);
                });
            }
        });
    }

    /**
     * Reads mItems directly, so any change to that list must be followed by a notify call before
     * the next layout pass.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The two view-type values only need to differ; onCreateViewHolder picks the layout from
         * them.
         */
        private final int VIEW_TYPE_PROGRESS = 0;
        private final int VIEW_TYPE_ITEM = 1;


        // colors
        private final int COLOR_ICON=Color.parseColor("#666666");

        ItemAdapter()
        {
        }

        @Override
        public int getItemViewType(int position)
        {
            return (mItems.get(position) == null) ? VIEW_TYPE_PROGRESS : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == VIEW_TYPE_PROGRESS)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new ItemViewHolderProgress(view);
            }
            else
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_related, parent, false);
                return new ItemViewHolder(view);
            }
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // The progress row needs no binding, since its spinner comes from the inflated layout.
            if (holder instanceof ItemViewHolderProgress)
            {
                ItemViewHolderProgress holderProgress = (ItemViewHolderProgress) holder;
            }
            else
            {
                CustomerRelate item = mItems.get(position);
                ItemViewHolder holderItem = (ItemViewHolder) holder;
                holderItem.setupUi(position,item);
            }
        }


        @Override
        public int getItemCount()
        {
            return mItems.size();
        }

        class ItemViewHolderProgress extends RecyclerView.ViewHolder
        {
            public ProgressWheel progressBar;

            public ItemViewHolderProgress(View view)
            {
                super(view);
                progressBar = view.findViewById(R.id.progressBar1);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            public TextView txtTitle;
            public TextView txtNum;
            public ImageView imgIcon;
            public RelativeLayout layout;

            public ItemViewHolder(View view)
            {
                super(view);
                layout=view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtNum = (TextView) view.findViewById(R.id.txtNum);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            public void setupUi(int position, CustomerRelate item)
            {
                FontFace.instance.setFont(txtTitle,item.name);
                // A count of zero shows an empty label instead of "0".
                FontFace.instance.setFont(txtNum,(item.number==0)?"":String.valueOf(item.number));
                // The icon is cleared for a null mode so a recycled view does not keep the icon
                // from its previous row.
                if (item.mode != null)
                    imgIcon.setImageDrawable(new IconicsDrawable(mContext, CustomerRelate.getIcon(item.mode)).apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                        return null;
                    }));
                else
                    imgIcon.setImageDrawable(null);

                // The attachment, factor, email and sms screens get the customer code under "id".
                // The form screen gets code, name and a title, and the event screen uses its own
                // extra key. Every other mode, including null, only shows the row name as a toast.
                layout.setOnClickListener(view ->
                {
                    if(item.mode== CustomerRelate.Mode.attachment)
                    {
                        Intent intent = new Intent(mActivity, CustomerAttachmentActivity.class);
                        intent.putExtra("id",mCustCode);
                        mActivity.startActivity(intent);
                    }
                    else if(item.mode== CustomerRelate.Mode.factor)
                    {
                        Intent intent = new Intent(mActivity, CustomerInvoiceActivity.class);
                        intent.putExtra("id",mCustCode);
                        mActivity.startActivity(intent);
                    }
                    else if(item.mode== CustomerRelate.Mode.email)
                    {
                        Intent intent = new Intent(mActivity, CustomerEmailActivity.class);
                        intent.putExtra("id",mCustCode);
                        mActivity.startActivity(intent);
                    }
                    else if(item.mode== CustomerRelate.Mode.sms)
                    {
                        Intent intent = new Intent(mActivity, CustomerSmsActivity.class);
                        intent.putExtra("id",mCustCode);
                        mActivity.startActivity(intent);
                    }
                    else if(item.mode== CustomerRelate.Mode.form)
                    {
                        Intent intent = new Intent(mActivity, FormValueMiniActivity.class);
                        intent.putExtra("custCode", mCustCode);
                        intent.putExtra("custName", mCustName);
                        intent.putExtra("formTitle", getString(R.string.abc_forms));
                        // This branch and the event branch start through the fragment's
                        // startActivity, the others through the host activity.
                        startActivity(intent);
                    }
                    else if(item.mode== CustomerRelate.Mode.event)
                    {
                        Intent intent = new Intent(mActivity, EventActivity.class);
                        intent.putExtra(EventActivity.EXTRAS_CUST_CODE, mCustCode);
                        startActivity(intent);
                    }
                    else
                    {
                        Utility.showToast(mContext,item.name,1000);
                    }
                });
            }
        }

    }
}
