/*
 * Shows the text messages exchanged with one customer and opens any one of them. onCreate reads
 * the customer code from the launching intent, sets up the toolbar, close button and list, and
 * then loads the list once; pulling down reloads it. The loaded messages live in mItems, which the
 * adapter reads directly. A null entry stands for a loading row while the first load runs. Tapping
 * a row requests that message's body and shows it as HTML. The most recent request is kept in
 * mWebService so that onDestroy can cancel it.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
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
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerSmsActivity extends AppCompatActivity {
    /**
     * Intent extra holding the customer code as an int. When it is absent, cust_code stays 0 and
     * the list request is sent with 0.
     */
    public static final String EXTRA_ID = "id";

    AppCompatActivity mActivity;
    /**
     * Application context, used only for building icon drawables. mActivity is used for the web
     * service, analytics and UI-thread posting.
     */
    Context mContext;
    WebService mWebService;
    CoordinatorLayout mainLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;

    int cust_code;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Backing list for the adapter, where a null element marks the loading row. It is changed only
     * on the UI thread: in selectFromServer, which runs from onCreate or the refresh listener, and
     * in the posted callback runnables.
     */
    List<CustomerSms> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_sms);
        mActivity = this;
        mContext = getApplicationContext();
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(mActivity);

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        final Bundle b = getIntent().getExtras();
        // getInt also yields 0 when the bundle exists but lacks the key.
        if (b != null)
            cust_code = b.getInt(EXTRA_ID);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_sms_send_receive));

        // close
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        GoogleMaterial.Icon icon = GoogleMaterial.Icon.gmd_arrow_back;
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, icon).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // on swipe down - refresh
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // Refresh mode keeps the current rows visible under the swipe spinner
                        // instead of swapping in the loading row.
                        selectFromServer(true);
                    }
                }
        );

        // The first load shows the loading row rather than the swipe spinner.
        selectFromServer(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the latest request is held, so a request whose reference was replaced by a later
        // one is not cancelled here.
        if(mWebService != null)
            mWebService.cancel();
    }

    /**
     * Requests the messages for cust_code and replaces mItems with the result. With isRefresh
     * false, the list is first reset to a single null so the adapter shows one loading row. With
     * true, the old rows stay until the reply arrives.
     */
    private void selectFromServer(boolean isRefresh) {
        if (!isRefresh) {
            mItems.clear();
            mItems.add(null);
        }

        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_15")
                .setParam("custCode", cust_code)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject jsonObject) {
                        // List and view changes are posted to the UI thread, where RecyclerView
                        // expects its adapter data to change.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    // Gson parses the Data array into CustomerSms objects whose
                                    // field names match the JSON keys. Replacing the whole list
                                    // also drops the loading placeholder.
                                    CustomerSms[] items = new Gson().fromJson(jsonObject.getJSONArray("Data").toString(), CustomerSms[].class);
                                    mItems.clear();
                                    mItems.addAll(Arrays.asList(items));
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // When Data is missing or not an array, only the placeholder
                                    // is removed, so rows from before a refresh stay. remove(null)
                                    // does nothing when no placeholder is present.
                                    mItems.remove(null);
                                    mItemAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // Runs in the callback itself after posting, so the event is logged
                        // whether or not parsing later succeeds.
                        AnalyticsUtility.setEvent(mActivity, "customer", "View List Send Sms");
                    }

                    @Override
                    public void error(String message) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                // Clears the placeholder, so a failed first load ends with an
                                // empty list instead of a lasting loading row.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                        Utility.showToastInThread(mActivity, message, 1000);
                    }
                }).post();
    }

    /**
     * Reads mItems directly, so every change to that list must be followed by a notify call, as
     * the callbacks do.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // A null entry maps to the loading row and any message to a normal row.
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
            // Not reached for the two types getItemViewType returns.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows need no binding; only message rows are filled.
            if (holder instanceof ItemViewHolder) {
                final CustomerSms viewItem = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, viewItem);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtStatus;
            public TextView txtDateTime;
            public ImageView imgIcon;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtStatus = (TextView) view.findViewById(R.id.txtStatus);
                txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the row from one message and sets a tap handler that fetches the message body.
             * The position argument is not used.
             */
            void setupUi(int position, final CustomerSms viewItem) {
                FontFace.instance.setFont(txtTitle, viewItem.subject);
                FontFace.instance.setFont(txtStatus, viewItem.endStatus);
                FontFace.instance.setFont(txtDateTime, viewItem.dateTime);

                // Icon and tint both come from smsMode and statusId through the same branches, so
                // they always match. A 20dp corner radius on a 40dp size rounds the white
                // background into a circle.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(viewItem.smsMode, viewItem.statusId))
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorWhite)
                        .color(getColor(viewItem.smsMode, viewItem.statusId))
                        .roundedCornersDp(20));

                // view sms
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Assigning to the shared mWebService lets onDestroy cancel this request.
                        // It also replaces the reference to any earlier request, including the
                        // list load.
                        mWebService = WebService.newInstance(mActivity)
                                .setAction("RVCRM_09_01")
                                .setParam("id", viewItem.id)
                                .setParam("smsMode", viewItem.smsMode)
                                .setCallback(new WebService.Callback() {
                                    @Override
                                    public void success(final JSONObject jsonObject) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // Data here is a single HTML string, not an array,
                                                    // and is shown in a viewer titled with the sms
                                                    // string.
                                                    String html = jsonObject.getString("Data");
                                                    Utility.viewHtml(mActivity, html, getString(R.string.abc_sms));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        AnalyticsUtility.setEvent(mActivity, "customer", "View Sms");
                                    }

                                    @Override
                                    public void error(final String message) {
                                        // A failure only shows the message as a toast; the row
                                        // itself does not change.
                                        Utility.showToastInThread(mActivity, message, 1000);
                                    }
                                }).post();
                    }
                });
            }
        }

        /**
         * Received messages get one color whatever their status. Other messages get a second color
         * when statusId equals STATUS_SENT and a third for any other status; for example, smsMode
         * 0 with statusId 0 takes the last branch.
         */
        private int getColor(int smsMode, int statusId) {
            if (smsMode == SMS_MODE_RECEIVE)
                return Color.parseColor("#4F97C0");
            if (statusId == STATUS_SENT)
                return Color.parseColor("#4CAF50");
            return Color.parseColor("#c73333");
        }

        /**
         * Uses the same branches as getColor: a message icon for received, a check for sent, and a
         * cross for any other status.
         */
        private IIcon getIcon(int smsMode, int statusId) {
            if (smsMode == SMS_MODE_RECEIVE)
                return CommunityMaterial.Icon.cmd_message_text_outline;
            if (statusId == STATUS_SENT)
                return CommunityMaterial.Icon.cmd_check;
            return CommunityMaterial.Icon.cmd_close;
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * Codes compared with the smsMode and statusId values from the server. SMS_MODE_RECEIVE and
     * STATUS_SENT are both 1, but each is tested against a different field.
     */
    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;

    /**
     * Gson fills these fields by name from each element of the Data array. subject, endStatus and
     * dateTime are the texts shown in a row, while smsMode and statusId choose its icon and color.
     */
    public class CustomerSms {
        public int id;
        public int smsMode;
        public String subject;
        public String dateTime;
        public String status;
        public int statusId;
        public int endStatusId;
        public String endStatus;
    }

    /**
     * Set in onCreate to the instance for this activity.
     */
    FirebaseAnalytics mFirebaseAnalytics;
}
