/*
 * Shows the SMS history of one customer, whose id arrives as an Intent extra. onCreate sets up the
 * toolbar and list, then selectFromServer posts a web request. The request's Data array is parsed
 * with Gson into CustomerSms rows. mItems is shared by the loader and the adapter, and a null
 * entry in it stands for a loading row. Tapping a row fetches that message's body through a second
 * request and shows it as HTML. Both requests are stored in mWebService, which onDestroy cancels.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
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
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every change to mItems is made on the UI thread and is followed by an adapter notify.
 */
public class CustomerSmsActivity extends AppCompatActivity {
    Context mContext;
    AppCompatActivity mActivity;
    CoordinatorLayout mainLayout;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ItemAdapter mItemAdapter;
    WebService mWebService;
    /**
     * Stays 0 when the Intent has no extras.
     */
    int mCustCode;
    /**
     * Holds CustomerSms rows plus, while loading, a single null placeholder.
     */
    List<CustomerSms> mItems = new ArrayList<>();

    /**
     * Values compared against CustomerSms.smsMode from the server.
     */
    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;

    /**
     * Values compared against CustomerSms.statusId, and only for sent messages.
     */
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;

    public static final String EXTRA_ID = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_sms);
        mActivity = this;
        mContext = getApplicationContext();

        mainLayout = findViewById(R.id.mainLayout);

        // Retrive data
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 when the key is missing, so mCustCode is 0 in that case too.
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_ID);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        //toolbar init
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_sms_send_receive));

        // close btn
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        // The back arrow icon is drawn white at 56 by 56 pixels.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(b -> {
            b.setColorList(ColorStateList.valueOf(Color.WHITE));
            b.setSizeXPx(56);
            b.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> finish());

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // A pull-to-refresh reloads without the placeholder, so the current rows stay visible
        // under the swipe spinner.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
        // The first load clears the list and shows the loading row.
        selectFromServer(false);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the request last stored in mWebService is cancelled, either the list load or the
        // latest tap on a row.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Loads the customer's messages. A non-refresh call first replaces the list with one null
     * placeholder. Success replaces everything with the parsed rows. Failure only removes the
     * placeholder, so earlier rows survive.
     */
    private void selectFromServer(boolean isRefresh) {
        if (!isRefresh) {
            mItems.clear();
            mItems.add(null);
        }
        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_15")
                .setParam("custCode", mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject json) {
                        // View and adapter changes are posted with runOnUiThread, so they run on
                        // the main thread whichever thread the callback arrives on.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);

                                    // Parsing happens before the clear, so a missing Data array
                                    // throws before the list is touched and leaves the old rows in
                                    // place.
                                    CustomerSms[] smss = new Gson().fromJson(json.getJSONArray("Data").toString(), CustomerSms[].class);
                                    mItems.clear();
                                    mItems.addAll(Arrays.asList(smss));
                                    mItemAdapter.notifyDataSetChanged();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // remove(null) returns true only when a placeholder was
                                    // present, so the adapter is notified only if the list
                                    // actually changed.
                                    if (mItems.remove(null))
                                        mItemAdapter.notifyDataSetChanged();
                                }
                            }
                        });

                        AnalyticsUtility.setEvent(mActivity, "customer", "View List Send Sms");
                    }

                    @Override
                    public void error(String message) {
                        // The toast helper is called outside runOnUiThread, while the list cleanup
                        // below is posted to the UI thread.
                        Utility.showToastInThread(mActivity, message, 1000);
                        mActivity.runOnUiThread(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (mItems.remove(null))
                                mItemAdapter.notifyDataSetChanged();
                        });
                    }
                }).post();
    }

    /**
     * Renders mItems. A null entry becomes the loading layout and any other entry becomes an SMS
     * row.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // This null check is what separates the placeholder from a real message.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_sms_item, parent, false);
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
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                CustomerSms item = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, item);

            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder vh = (LoadingViewHolder) holder;
            }
        }

        /**
         * A received message always gets the message icon. For a sent message, statusId 1 gets a
         * check and any other value a cross.
         */
        private IIcon getIcon(int smsMode, int statusId) {
            if (smsMode == SMS_MODE_RECEIVE)
                return CommunityMaterial.Icon3.cmd_message_text_outline;
            if (statusId == STATUS_SENT)
                return CommunityMaterial.Icon.cmd_check;
            else
                return CommunityMaterial.Icon.cmd_close;
        }

        /**
         * Uses the same branching as getIcon: one fixed color for received messages, and for sent
         * ones a color chosen by whether statusId is 1.
         */
        private int getColor(int smsMode, int statusId) {
            if (smsMode == SMS_MODE_RECEIVE)
                return Color.parseColor("#4F97C0");
            if (statusId == STATUS_SENT)
                return Color.parseColor("#4CAF50");
            else
                return Color.parseColor("#c73333");
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle, txtStatus, txtDateTime;
            public RelativeLayout layout;
            public ImageView imgIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtStatus = itemView.findViewById(R.id.txtStatus);
                txtDateTime = itemView.findViewById(R.id.txtDateTime);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the row texts and sets up a round icon. The icon is 40 pixels across, and the
             * 20-pixel corner radii make it a circle. Its 10-pixel padding keeps the glyph inside
             * the circle.
             */
            void setupUi(int position, final CustomerSms sms) {
                FontFace.instance.setFont(txtTitle, sms.subject);
                FontFace.instance.setFont(txtStatus, sms.endStatus);
                FontFace.instance.setFont(txtDateTime, sms.dateTime);

                // Icon and color both come from the pair (smsMode, statusId).
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(sms.smsMode, sms.statusId)).apply(b -> {
                    b.setColorList(ColorStateList.valueOf(getColor(sms.smsMode, sms.statusId)));
                    b.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                    b.setSizeXPx(40);
                    b.setSizeYPx(40);
                    b.setPaddingPx(10);
                    b.setRoundedCornerRyPx(20);
                    b.setRoundedCornerRxPx(20);
                    return null;
                }));
                // Each tap starts a new request and overwrites mWebService, so an earlier request
                // is no longer reachable for cancelling.
                layout.setOnClickListener(view -> {
                    // Sends both id and smsMode to identify the message.
                    mWebService = WebService.newInstance(mActivity)
                            .setAction("RVCRM_09_01")
                            .setParam("id", sms.id)
                            .setParam("smsMode", sms.smsMode)
                            .setCallback(new WebService.Callback() {
                                @Override
                                public void success(JSONObject json) {
                                    mActivity.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                // Data is read as a string and shown as HTML; if it
                                                // is missing, the exception is only logged and
                                                // nothing is shown.
                                                String body = json.getString("Data");
                                                Utility.viewHtml(mActivity, body, getString(R.string.abc_sms));
                                            } catch (JSONException e) {
                                                e.printStackTrace();
                                            }
                                        }
                                    });
                                    AnalyticsUtility.setEvent(mActivity, "customer", "View Sms");
                                }

                                @Override
                                public void error(String message) {
                                    Utility.showToastInThread(mActivity, message, 1000);
                                }
                            }).post();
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

    /**
     * Gson fills these fields from each element of the Data array by matching field names to JSON
     * keys; keys that are absent leave defaults of 0 or null.
     */
    public class CustomerSms {
        public int id;
        public String dateTime;
        public int smsMode;
        public String subject;
        public int statusId;
        public String status;
        public int endStatusId;
        public String endStatus;
    }
}
