/*
 * Shows the emails sent to one customer, whose code arrives as an int intent extra, in a list that
 * is refreshed from the server. selectFromServer posts a request and, on the UI thread, swaps the
 * contents of mItems for the parsed CustomerEmail rows. A null entry in mItems stands for a
 * loading row, which ItemAdapter turns into a progress view. Each row's icon and tint come from
 * its status and end-status codes. Tapping a row starts a second request that fetches that email's
 * HTML and opens it in a viewer. mWebService always holds the most recently started request, so
 * onDestroy can cancel it.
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

public class CustomerEmailActivity extends AppCompatActivity
{
    /**
     * Intent extra key for the customer code. onCreate reads it with getInt, so the caller must
     * put an int under this key.
     */
    static public final String EXTRA_ID = "id";

    /**
     * Compared against CustomerEmail.StatusCode in getIcon and getColor. Any other code takes the
     * switches' default branches.
     */
    private final int STATUS_DRAFT = 1 ;
    private final int STATUS_READY = 2 ;
    private final int STATUS_SENT = 3 ;
    private final int STATUS_END_SEND = 4 ;
    private final int STATUS_UNFINISHED = 5 ;

    /**
     * Compared against CustomerEmail.EndStatusCode, and only consulted when StatusCode is
     * STATUS_END_SEND.
     */
    private final int END_STATUS_PENDING = 1 ;
    private final int END_STATUS_RECEIVED = 2 ;
    private final int END_STATUS_NOTSEND = 3 ;

    /**
     * Sent as the custCode parameter. It stays 0 when the activity starts without extras.
     */
    int mCustCode;

    /**
     * Reassigned by every list fetch and every row tap, so only the request started last can be
     * cancelled in onDestroy.
     */
    WebService mWebService;
    RecyclerView mRecyclerView ;
    ItemAdapter mItemAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CoordinatorLayout mainLayout;
    AppCompatActivity mActivity;
    Context mContext;
    /**
     * Backs the adapter directly. A null element marks the loading placeholder and is the only
     * kind of element that is not a real email.
     */
    List<CustomerEmail> mItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_email);
        mActivity = this;
        // The application context is kept for building icon drawables in onCreate and in the view
        // holders.
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout) ;

        Bundle extras = getIntent().getExtras() ;
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_ID);
        }

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);
        //============================================================
        //##################### toolbar #########################
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed, because the layout's btnClose view acts as
        // the back button.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // The toolbar's own title is hidden because the toolbar_title TextView shows the
            // heading instead.
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle,getString(R.string.abc_sent_emails));

        FrameLayout layoutBtn = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnImg = (ImageView) findViewById(R.id.btnCloseImg);
        // Draws a white back arrow 56×56 pixels in size; localizeImageView then adjusts the image
        // for the current locale.
        btnImg.setImageDrawable
                (
                        new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                                .apply(icon ->
                                {
                                    icon.setColorList( ColorStateList.valueOf(Color.WHITE));
                                    icon.setSizeXPx(56);
                                    icon.setSizeYPx(56);
                                    return null;
                                })
                );
        Utility.localizeImageView(mContext,btnImg);
        layoutBtn.setOnClickListener(v -> finish()) ;
        //============================================================

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // A pull-to-refresh passes true, so the rows already shown stay visible until the response
        // replaces them.
        mSwipeRefreshLayout.setOnRefreshListener(()-> selectFromServer(true));

        // The first load passes false, which makes the list show a single loading row while the
        // request runs.
        selectFromServer(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whichever request is current, either the list fetch or the last email-content
        // request.
        if (mWebService != null)
            mWebService.cancel();
    }

    private void selectFromServer(boolean refresh)
    {
        // On a first load the list becomes exactly [null], so getItemCount is 1 and
        // getItemViewType returns the loading type. A refresh skips this and relies on the swipe
        // spinner instead.
        if (!refresh) {
            mItems.clear();
            mItems.add(null);
        }

        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_14")
                .setParam("custCode",mCustCode)
                .setCallback(new WebService.Callback()
                {
                    @Override
                    public void success(JSONObject data) {
                        // The list and views are only changed inside runOnUiThread, which keeps
                        // mItems and the adapter's notifications on one thread.
                        mActivity.runOnUiThread(()-> {
                            try {
                                mSwipeRefreshLayout.setRefreshing(false);
                                Gson gson = new Gson();
                                // Gson maps each object in the "Data" array onto CustomerEmail by
                                // matching JSON keys to field names exactly. An object missing a
                                // key leaves that field at 0 or null.
                                CustomerEmail[] list = gson.fromJson(data.getJSONArray("Data").toString(), CustomerEmail[].class);

                                // Clearing before addAll drops the null placeholder and any rows
                                // from a previous load in one step. The list then holds only real
                                // emails.
                                mItems.clear();
                                mItems.addAll(Arrays.asList(list));
                                mItemAdapter.notifyDataSetChanged();

                            } catch (JSONException e) {
                                e.printStackTrace();
                                // If "Data" is missing or is not an array, only the placeholder is
                                // removed. A first load then shows an empty list, and a refresh
                                // keeps its old rows.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                        AnalyticsUtility.setEvent(mActivity,"customer","View List Send Email") ;
                    }

                    @Override
                    public void error(String msg) {
                        mActivity.runOnUiThread(()-> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            // remove(null) deletes the first null only. That is enough because a
                            // placeholder is added only right after a clear, so at most one
                            // exists.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        });
                        Utility.showToastInThread(mActivity,msg, 1000) ;
                    }
                })
                .post();
    }

    //##########################################################
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        /**
         * The two view types returned by getItemViewType: real emails and the null placeholder.
         */
        private final int VIEW_TYPE_ITEM = 0 ;
        private final int VIEW_TYPE_LOADING = 1 ;

        @Override
        public int getItemViewType(int position) {
            // The type is decided by whether the element is null, so rows and the loading
            // indicator come from the same list.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM ;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
                return new ItemViewHolder(itemView);
            }
            else if (viewType == VIEW_TYPE_LOADING)
            {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(itemView);
            }
            // getItemViewType yields only the two types above, so this return is not reached.
            return null ;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            // Only email rows need binding. The loading row's progress wheel comes fully set up
            // from its layout.
            if (viewHolder instanceof ItemViewHolder)
            {
                CustomerEmail item = mItems.get(position) ;
                ((ItemViewHolder) viewHolder).setupUi(position, item);
            }
            else if (viewHolder instanceof LoadingViewHolder)
            {
                LoadingViewHolder progressViewHolder = (LoadingViewHolder) viewHolder;
            }
        }

        /**
         * The main switch is on statusCode. endStatusCode matters only for STATUS_END_SEND, where
         * NOT_SEND gives a close icon and every other value gives a check. For example, status 4
         * with end status 2 gives gmd_check, and status 4 with end status 3 gives gmd_close. READY
         * and unknown codes share the email icon.
         */
        private IIcon getIcon(int endStatusCode, int statusCode) {
            IIcon icon;
            switch (statusCode) {
                case STATUS_DRAFT:
                    icon = GoogleMaterial.Icon.gmd_drafts;
                    break;

                case STATUS_SENT:
                    icon = CommunityMaterial.Icon3.cmd_rocket;
                    break;

                case STATUS_END_SEND:
                    if (endStatusCode == END_STATUS_NOTSEND)
                        icon = GoogleMaterial.Icon.gmd_close;
                    else
                        icon = GoogleMaterial.Icon.gmd_check;
                    break;

                case STATUS_UNFINISHED:
                    icon = GoogleMaterial.Icon.gmd_close;
                    break;

                case STATUS_READY:
                default:
                    icon = GoogleMaterial.Icon.gmd_email;
                    break;
            }
            return icon;
        }

        /**
         * Follows the same switch as getIcon but splits STATUS_END_SEND further. End status 1, 2
         * and 3 each get their own color, and any other end status gets the same color as
         * NOT_SEND. For example, status 4 with end status 1 gives "#ffeb3b", while status 4 with
         * end status 9 gives "#c73333". Unknown status codes give white, even though getIcon still
         * gives them the email icon.
         */
        private int getColor(int endStatusCode, int statusCode) {
            int color;
            switch (statusCode) {
                case STATUS_DRAFT:
                    color = Color.parseColor("#c0c04f");
                    break;

                case STATUS_SENT:
                    color = Color.parseColor("#4f9cc0");
                    break;

                case STATUS_END_SEND:
                    if (endStatusCode == END_STATUS_NOTSEND)
                        color = Color.parseColor("#c73333");
                    else if(endStatusCode == END_STATUS_PENDING)
                        color = Color.parseColor("#ffeb3b");
                    else if (endStatusCode == END_STATUS_RECEIVED)
                        color = Color.parseColor("#4CAF50");
                    else
                        color = Color.parseColor("#c73333");
                    break;

                case STATUS_UNFINISHED:
                    color = Color.parseColor("#c73333");
                    break;

                case STATUS_READY:
                    color = Color.parseColor("#4f9cc0");
                    break;

                default:
                    color = Color.WHITE;
                    break;
            }
            return color;
        }

        //##########################################################
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * View references are looked up once in the constructor and reused each time the
             * holder is rebound to a different position.
             */
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public ImageView imgIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtFrom = itemView.findViewById(R.id.txtFrom);
                txtDateTime = itemView.findViewById(R.id.txtDateTime);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }

            /**
             * Rebinds every view from item, including a fresh click listener, so a recycled holder
             * carries nothing over from its previous email.
             */
            void setupUi(int position, CustomerEmail item)
            {
                FontFace.instance.setFont(txtTitle,item.Subject);
                FontFace.instance.setFont(txtFrom,item.Form);
                FontFace.instance.setFont(txtDateTime,item.EndDateTime);

                imgIcon.setImageDrawable
                    (
                        new IconicsDrawable(mContext, getIcon(item.EndStatusCode,item.StatusCode))
                                .apply(icon ->
                                {
                                    icon.setColorList( ColorStateList.valueOf(getColor(item.EndStatusCode,item.StatusCode)));
                                    icon.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                                    icon.setSizeXPx(40);
                                    icon.setSizeYPx(40);
                                    icon.setPaddingPx(10);
                                    icon.setRoundedCornerRyPx(20f);
                                    icon.setRoundedCornerRxPx(20f);
                                    return null;
                                })
                    );

                // The listener captures this item, and the request identifies the email by both
                // Email_To_id and Id. Assigning it to mWebService means a tap replaces the list
                // fetch as the request that onDestroy cancels.
                layout.setOnClickListener(v ->
                {
                    mWebService = WebService.newInstance(mActivity)
                            .setAction("RVCRM_08_01")
                            .setParam("email_To_id", item.Email_To_id)
                            .setParam("id", item.Id)
                            .setCallback(new WebService.Callback() {
                                @Override
                                public void success(JSONObject data) {
                                    mActivity.runOnUiThread(()-> {
                                        try {
                                            // "Data" holds the email body as an HTML string. It is
                                            // opened with the sent-emails title, and only from the
                                            // UI thread.
                                            String htmlContent = data.getString("Data") ;
                                            Utility.viewHtml(mActivity,htmlContent,getString(R.string.abc_sent_emails));
                                        } catch (JSONException e) { }
                                    });
                                    AnalyticsUtility.setEvent(mActivity,"customer","view email") ;
                                }

                                @Override
                                public void error(String msg) {
                                    // On failure, only a toast is shown. The list is left
                                    // unchanged.
                                    Utility.showToastInThread(mActivity,msg, 1000) ;
                                }})
                            .post();
                });
            }
        }

        //##########################################################
        class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            /**
             * Kept for completeness. onBindViewHolder never touches it.
             */
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * Gson target for one element of the server's "Data" array. Field names must equal the JSON
     * keys, because no naming annotations are used.
     */
    public class CustomerEmail
    {
        public int Id ;
        public int Email_To_id ;
        public String Subject ;
        /**
         * Shown in the txtFrom view of each row.
         */
        public String Form ;
        public String ToEmail ;
        /**
         * StatusCode and EndStatusCode together choose the row's icon and color in getIcon and
         * getColor.
         */
        public int StatusCode ;
        public int EndStatusCode ;
        /**
         * Shown unchanged as the row's date text. No parsing or formatting is applied.
         */
        public String EndDateTime ;
    }
}
