/*
 * Shows the emails sent to one customer in a RecyclerView backed by the shared mItems list; the
 * customer code arrives as an int extra. onCreate wires the toolbar, the close button and
 * swipe-to-refresh, then calls selectFromServer. That method posts a "RVCRM_06_14" request and, on
 * the UI thread, replaces mItems with the Gson-parsed "Data" array. A null entry in mItems stands
 * for a loading row: the adapter shows a progress wheel for it until the reply or the error
 * handler removes it. Tapping a row sends a second request for that email's HTML body and opens it
 * in a viewer.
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

public class CustomerEmailActivity extends AppCompatActivity{
    /**
     * Intent extra key read in onCreate; the caller must put the customer code under it as an int.
     */
    public static final String EXTRA_ID = "id";
    CoordinatorLayout mainLayout;
    /**
     * The activity itself, kept so the anonymous callbacks and runnables below have an Activity to
     * pass and to post to.
     */
    AppCompatActivity mActivity;
    Context mContext;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds only the most recent request, whether the list load or an email-body fetch, so
     * onDestroy cancels just that one.
     */
    WebService mWebService;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Backing list for ItemAdapter; a null element is the loading placeholder, not an email.
     */
    List<CustomerEmail> mItems =new ArrayList<>();
    /**
     * Stays 0 when the intent carries no extras, and that 0 is still sent as custCode.
     */
    int mCustCode;

    /**
     * STATUS_ codes are compared with CustomerEmail.StatusCode and END_STATUS_ codes with
     * EndStatusCode; the two groups share the numbers 1 to 3 but are never compared with the same
     * field.
     */
    private final int STATUS_DRAFT = 1,
            STATUS_READY = 2,
            STATUS_SENT = 3,
            STATUS_END_SEND = 4,
            STATUS_UNFINISHED = 5,
            END_STATUS_PENDING = 1,
            END_STATUS_RECEIVED = 2,
            END_STATUS_NOTSEND = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_email);
        mActivity = this;
        mContext=getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_ID);
        }

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // The built-in title is hidden because the custom toolbar_title TextView carries the
        // screen title.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sent_emails));

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg=(ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext
                , GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {finish();}
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // A pull refresh keeps the current rows on screen while the swipe spinner shows, unlike
        // the first load, which replaces them with the loading row.
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        selectFromServer(true);
                    }
                }
        );
        // First load passes false, so the list is reset to a single loading placeholder before the
        // request goes out.
        selectFromServer(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request stored last; once a row tap has replaced the list load in
        // mWebService, the list load is no longer reachable here.
        if(mWebService!=null)
            mWebService.cancel();
    }

    /**
     * fromSwipeRefreshLayout picks the loading cue: false clears mItems and puts in the null
     * placeholder row, true relies on the swipe spinner and leaves the rows as they are.
     */
    private void selectFromServer(boolean fromSwipeRefreshLayout){
        if(!fromSwipeRefreshLayout){
            mItems.clear();
            mItems.add(null);
        }
        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_14")
                .setParam("custCode",mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        // List and adapter changes are made on the UI thread, as RecyclerView
                        // requires.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    Gson gson = new Gson();
                                    // Expects "Data" to be a JSON array of objects whose keys
                                    // match CustomerEmail's field names; an empty array ends with
                                    // an empty list and no loading row.
                                    CustomerEmail[] sources = gson.fromJson(json.getJSONArray("Data").toString(), CustomerEmail[].class);
                                    // Clearing drops the null placeholder together with any old
                                    // rows, so success needs no separate removal.
                                    mItems.clear();
                                    mItems.addAll(Arrays.asList(sources));
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException ex) {
                                    ex.printStackTrace();
                                    // remove(null) takes out the first null, which is the
                                    // placeholder from selectFromServer; after a pull refresh
                                    // there is none, and the rows stay as they were.
                                    mItems.remove(null);
                                    mItemAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // Logged right after posting the runnable, whether or not parsing then
                        // succeeds.
                        AnalyticsUtility.setEvent(mActivity,"customer","View List Send Email");
                    }
                    @Override
                    public void error(String message) {
                        Utility.showToastInThread(mActivity,message, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                // Ends the loading state whichever way it was shown: it stops the
                                // spinner and drops the placeholder row if there is one.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                })
                .post();
    }

    /**
     * Adapter over mItems with two row kinds chosen by getItemViewType: an email row and a loading
     * row.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public ImageView imgIcon;
            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtFrom = (TextView) view.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the row from item and sets its click handler; position is not used.
             */
            void setupUi(int position, final CustomerEmail item) {
                FontFace.instance.setFont(txtTitle, item.Subject);
                FontFace.instance.setFont(txtFrom, item.Form);
                FontFace.instance.setFont(txtDateTime, item.EndDateTime);
                // Icon and tint both come from the status pair. With a size of 40dp, a 20dp corner
                // radius makes a round white badge, and the 10dp padding keeps the glyph inside
                // it.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext,getIcon(item.EndStatusCode,item.StatusCode))
                        .paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorWhite).color(getColor(item.EndStatusCode,item.StatusCode)).roundedCornersDp(20));
               layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Reassigns the activity's mWebService, so from now on onDestroy cancels
                        // this fetch rather than the list load.
                        mWebService = WebService.newInstance(mActivity)
                                .setAction("RVCRM_08_01")
                                .setParam("email_To_id",item.Email_To_id)
                                .setParam("id",item.Id)
                                .setCallback(new WebService.Callback() {
                                    @Override
                                    public void success(final JSONObject json) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    // The reply's "Data" is the body as an HTML string,
                                                    // shown with the sent-emails title.
                                                    String body = json.getString("Data");
                                                    Utility.viewHtml(mActivity, body,getString(R.string.abc_sent_emails));
                                                } catch (JSONException e) {
                                                    e.printStackTrace();
                                                }
                                            }
                                        });
                                        AnalyticsUtility.setEvent(mActivity,"customer","view email");
                                    }
                                    @Override
                                    public void error(String message) {
                                        // Only a toast is shown; the list is left unchanged when a
                                        // body fetch fails.
                                        Utility.showToastInThread(mActivity, message, 1000);
                                    }
                                })
                                .post();
                    }
                });
            }
        }

       class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;
            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry, the placeholder, maps to the loading layout; every other entry maps to
            // an email row.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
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
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows need no binding, because the progress wheel comes from its layout.
            if (holder instanceof ItemViewHolder) {
                CustomerEmail item = mItems.get(position);
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                viewHolder.setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            }
        }

        /**
         * Picks the icon from statusCode; endStatusCode matters only for STATUS_END_SEND. For
         * example, (3, 4) gives the close icon and (2, 4) the check, and an unlisted status such
         * as 0 gives the plain email icon.
         */
        private IIcon getIcon(int endStatusCode,int statusCode){
            switch (statusCode) {
                case STATUS_DRAFT:
                    return GoogleMaterial.Icon.gmd_drafts;
                case STATUS_READY:
                    return GoogleMaterial.Icon.gmd_email;
                case STATUS_SENT:
                    return CommunityMaterial.Icon.cmd_rocket;
                case STATUS_END_SEND:
                    return endStatusCode==END_STATUS_NOTSEND? GoogleMaterial.Icon.gmd_close : GoogleMaterial.Icon.gmd_check;
                case STATUS_UNFINISHED:
                    return GoogleMaterial.Icon.gmd_close;
            }
            return GoogleMaterial.Icon.gmd_email;
        }

        /**
         * Returns one tint per status. For STATUS_END_SEND the end status chooses among three
         * tints, and codes not listed return Color.WHITE; for example, (2, 4) returns the
         * END_STATUS_RECEIVED tint.
         */
        private int getColor(int endStatusCode,int statusCode){
            switch (statusCode) {
                case STATUS_DRAFT:
                    return Color.parseColor("#c0c04f");
                case STATUS_READY:
                case STATUS_SENT:
                    return Color.parseColor("#4f9cc0");
                case STATUS_END_SEND:
                    if (endStatusCode==END_STATUS_NOTSEND) return Color.parseColor("#c73333");
                    else if (endStatusCode==END_STATUS_PENDING) return  Color.parseColor("#FFEB3B");
                    else if (endStatusCode==END_STATUS_RECEIVED) return Color.parseColor("#4CAF50");
                case STATUS_UNFINISHED:
                    return Color.parseColor("#c73333");
            }
            return Color.WHITE;
        }
    }

    /**
     * Gson target for one element of the "Data" array; no SerializedName is set, so field names
     * must equal the JSON keys exactly. Form fills the sender line and EndDateTime the date line.
     */
    public class CustomerEmail {
        public int Email_To_id;
        public String Subject;
        public String ToEmail;
        public int StatusCode;
        public int EndStatusCode;
        public int Id;
        public String EndDateTime;
        public String Form;
    }
}
