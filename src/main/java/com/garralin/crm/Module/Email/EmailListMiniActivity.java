/*
 * Shows a paged, pull-to-refresh list of emails fetched from the server action in GetEmail,
 * filtered by the mode string passed in the launching intent. mEmails is shared by the activity
 * and its inner adapter: a null entry is a loading row, an item with ID 0 is an empty-state row,
 * and anything else is an email row. Refresh calls selectFromServer(true), which replaces the
 * list. Scrolling near the end calls selectFromServer(false), which appends a loading row, and the
 * reply swaps it for the next page. The flags mIsLoading and mCompleteLoadData stop overlapping or
 * extra page requests, and tapping an email row opens EmailDetailsActivity.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailListMiniActivity extends AppCompatActivity{
    /**
     * Intent extra keys: the mode is sent to the server as the "type" parameter and the title is
     * shown in the toolbar.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "formTitle";

    private Context mContext;
    private Activity mActivity;

    /**
     * Holds the request in flight so that a reload or onDestroy can cancel it.
     */
    private WebService mWebService;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private EmailAdaptor mPpostsAdapter;
    /**
     * Static because the EmailAdaptor constructor reads it to attach its scroll listener, so it
     * must be assigned before the adapter is created.
     */
    public static RecyclerView mRecyclerView;

    /**
     * Number of rows from the end of the list at which scrolling asks for the next page.
     */
    private int visibleThreshold = 5;
    /**
     * mIsLoading blocks further scroll-triggered loads until a reply calls setLoaded(false);
     * mCompleteLoadData stops paging once every row the server reported is held.
     */
    boolean mIsLoading;
    boolean mCompleteLoadData;

    /**
     * Null entries are loading placeholders, so the list size includes them while a request is
     * pending.
     */
    private ArrayList<EmailItem> mEmails = new ArrayList<>();
    private int mPageSize = 10;

    private String mMode;
    private String mTitle;

    /**
     * Codes compared with EmailItem.toStatus to pick a row's icon and colour.
     */
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;

    /**
     * Codes compared with EmailItem.toEndStatus, only when toStatus is STATUS_END_SEND.
     */
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_list_mini);

        mActivity = this;
        mContext = getBaseContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        // Without extras, mMode and mTitle stay null, and the null mode is still sent to the
        // server.
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mMode = b.getString(EXTRA_MODE);
            mTitle =  b.getString(EXTRA_TITLE);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, mTitle);

        FrameLayout back_button = (FrameLayout) findViewById(R.id.back_button);
        ImageView b_img = (ImageView) findViewById(R.id.back_button_img);

        b_img.setImageDrawable( new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_arrow_back)
                .actionBar()
                .color(Color.WHITE));
        Utility.localizeImageView(mContext, b_img);

        back_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Must come before the adapter is built, because the EmailAdaptor constructor adds its
        // scroll listener to this view.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPpostsAdapter = new EmailAdaptor(this);

        final LinearLayoutManager mLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts as loading so that scrolling cannot ask for page 1 before the first reply
        // arrives.
        mIsLoading = true;
        mCompleteLoadData = false;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mPpostsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        selectFromServer(true);
                    }
                }
        );

        // Shows a loading row during the first fetch; the reload success path clears it along with
        // the rest of the list.
        mEmails.add(null);
        selectFromServer(true);
    }

    public void selectFromServer(final boolean reload)
    {
        // The page index comes from rows already held, counted before a new placeholder is added:
        // with 20 rows and a page size of 10 it asks for page 2, while a reload always asks for
        // page 0.
        int page = mEmails.size()/mPageSize;
        if(reload){
            // Cancels the earlier request so that its late reply cannot append to the list this
            // reload rebuilds.
            if(mWebService != null)
                mWebService.cancel();
            mCompleteLoadData = false;
            page = 0;
        }
        else {
            // Appends the loading row that success or error removes again.
            mEmails.add(null);
            mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
        }

        mWebService = GetEmail(mActivity,page,mPageSize,"",mMode ,new getEmailslistCallback() {
            @Override
            public void success(int total, final EmailItem[] emails,final Boolean access) {
                EmailListMiniActivity.this.mActivity.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // The dialog finishes the activity, but the code below still runs and
                        // fills the list with whatever rows came back.
                        if(!access)
                        {
                            new AlertDialog.Builder(EmailListMiniActivity.this.mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok,
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int which) {
                                                    EmailListMiniActivity.this.mActivity.finish();
                                                }
                                            }).show();
                        }
                        // A reload drops all old rows, including the first placeholder; a page
                        // load removes only the trailing loading row it added.
                        if(reload)
                            mEmails.clear();
                        else
                            mEmails.remove(mEmails.size() - 1);

                        mSwipeRefreshLayout.setRefreshing(false);
                        mEmails.addAll(Arrays.asList(emails));
                        mPpostsAdapter.notifyDataSetChanged();
                        // Reopens scroll-triggered paging for the next page.
                        mPpostsAdapter.setLoaded(false);

                        // For example, with total 23 and a page size of 10, the third page brings
                        // the size to 23 and paging stops.
                        if(mEmails.size() >= total)
                            mCompleteLoadData = true;
                    }
                });
            }

            @Override
            public void error(final String err) {
                // Every error stops the refresh spinner and drops the trailing loading placeholder.
                // Errors other than "end" also reopen paging.
                EmailListMiniActivity.this.mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if(!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null){
                            mEmails.remove(mEmails.size() - 1);
                            mPpostsAdapter.notifyItemRemoved(mEmails.size());
                        }
                        if(!"end".equals(err))
                            mPpostsAdapter.setLoaded(false);
                    }
                });
            }
        });
    }

    public interface getEmailslistCallback {
        void success(int total,EmailItem[] emails,Boolean access);
        void error(String err);
    }
    /**
     * Posts the page request and converts the JSON reply into EmailItem objects for the callback.
     * The "Message" field, parsed as an integer, is the total row count. Element 1 of "Data" is
     * the access flag, and element 1 of the first array in "Data" holds the rows, which are read
     * only when the total is above zero. A JSONException in the reply is passed on as an error
     * carrying its message.
     */
    public static WebService GetEmail(Activity act,int page, int pageSize, String serch, String inout,final getEmailslistCallback callback) {
        return WebService.newInstance(act)
                .setAction("RVCRM_08_10")
                .setParam("pageNum", page)
                .setParam("pageSize", pageSize)
                .setParam("serch", serch)
                .setParam("type", inout)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject res) {
                        try {
                            JSONArray d = res.getJSONArray("Data");
                            final String message = (String)res.get("Message");
                            // The access flag is read before the total is checked, so it is
                            // reported even when there are no rows.
                            final Boolean access = (Boolean) d.get(1);
                            if(Integer.parseInt(message) > 0){
                                Object r = d.getJSONArray(0).get(1);
                                // Gson fills EmailItem fields whose names match the JSON keys.
                                EmailItem[] reps = (new Gson()).fromJson(r.toString(), EmailItem[].class);
                                callback.success(Integer.parseInt(message),reps,access);
                            }else{
                                // With a total of zero, an empty array is passed on, so the
                                // activity clears or trims the list and marks paging complete
                                // because 0 >= 0.
                                EmailItem[] reps = new EmailItem[0];
                                callback.success(Integer.parseInt(message),reps,access);
                            }
                        } catch (JSONException e) {
                            callback.error(e.getMessage());
                        }
                    }
                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                })
                .post();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a request still in flight so that its callback does not update views of a
        // destroyed activity.
        if(mWebService != null){
            mWebService.cancel();
        }
        // Clears the static reference only when it still points at this activity's own list, so a
        // newer instance that replaced it keeps its own.
        if(mRecyclerView == findViewById(R.id.recycler)){
            mRecyclerView = null;
        }
    }

//region Adaptor
    public static class EmailItem{
        public int ID;
        public String user;
        public int email_To_id;
        public String from;
        public String from_name;
        public String to_;
        public String cc;
        public String subject;
        public String send_type;
        public int toStatus;
        public int toEndStatus;
        public int customerid;
        public String customerName;
        public String create_date;
        public String create_time;
    }
    public class emaildetils{
        int id;
        String to_;
        int status;
        int end_status;
    }
    /**
     * Displays mEmails and turns scrolling near the end into onLoadMore calls, using the
     * activity's mIsLoading and mCompleteLoadData flags.
     */
    class EmailAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        private OnLoadMoreListener mOnLoadMoreListener;
        private View view;
        private int lastVisibleItem, totalItemCount;

        public EmailAdaptor(Context c) {
            context = c;
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();
                    // For example, with 20 rows and the last visible row at index 15, 20 <= 15 + 5
                    // holds, so the next page is requested.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null)
                            mOnLoadMoreListener.onLoadMore();

                        // Set after the listener call so that the scroll events that follow cannot
                        // fire a second request until a reply calls setLoaded(false).
                        mIsLoading = true;
                    }
                }
            });
        }

        public void setLoaded(boolean status) {
            mIsLoading = status;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener l) {
            this.mOnLoadMoreListener = l;
        }

        @Override
        public int getItemViewType(final int position) {
            // Null is checked first because the ID test would otherwise dereference a loading
            // placeholder.
            if (mEmails.get(position) == null)
                return VIEW_TYPE_LOADING;
            else if (mEmails.get(position).ID == 0)
                return VIEW_TYPE_EMPTY;
            else
                return VIEW_TYPE_ITEM;

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.layout_email_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                        R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            return null;

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Loading rows show only the layout's progress wheel and need no binding.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                return;
            }

            EmailItem post = mEmails.get(position);
            if(post.ID == 0){
                ((EmptyViewHolder) holder).setupUi();
                return;
            }

            // A subject that is blank after trimming is replaced with the string resource shown
            // for untitled emails.
            if(post.subject.trim().equals(""))
                FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
            else
                FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, post.subject);

            // A linked customer's name takes the place of the raw recipient address.
            if(post.customerid != 0) {
                FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, post.customerName);
            }
            else{
                FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, post.to_);
            }

            FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, post.create_date + " " + post.create_time);

            ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(post.toEndStatus, post.toStatus))
                    .paddingDp(10)
                    .sizeDp(40)
                    .backgroundColorRes(R.color.colorWhite)
                    .color(getColor(post.toEndStatus, post.toStatus))
                    .color(getColor(post.toEndStatus, post.toStatus))
                    .roundedCornersDp(20));

            ((PostsViewHolder) holder).position = position;
        }

        private IIcon getIcon(int endStatus, int status){
            // Status 4 is split by end status: "not sent" shows a close icon, and any other end
            // status shows a check. Unknown status codes show the email icon.
            switch (status){
                case STATUS_DRAFT:
                    return GoogleMaterial.Icon.gmd_drafts;
                case STATUS_READY:
                    return GoogleMaterial.Icon.gmd_email;
                case STATUS_SENT:
                    return CommunityMaterial.Icon.cmd_rocket;
                case STATUS_END_SEND:
                    if(endStatus == END_STATUS_NOTSEND)
                        return GoogleMaterial.Icon.gmd_close;
                    else
                        return GoogleMaterial.Icon.gmd_check;
                case STATUS_UNFINISHED:
                    return GoogleMaterial.Icon.gmd_close;
                default:
                    return GoogleMaterial.Icon.gmd_email;
            }
        }

        /**
         * Picks the icon tint from the same codes as getIcon. With status 4 and an end status
         * other than 1, 2 or 3, no branch returns, so control falls into the unfinished case and
         * the row gets its red. Unknown status codes give white.
         */
        private int getColor(int endStatus, int status){
            switch (status){
                case STATUS_DRAFT:
                    return Color.parseColor("#c0c04f");
                case STATUS_READY:
                    return Color.parseColor("#4f9cc0");
                case STATUS_SENT:
                    return Color.parseColor("#4f9cc0");
                case STATUS_END_SEND:
                    if(endStatus == END_STATUS_NOTSEND)
                        return Color.parseColor("#c73333");
                    else if(endStatus == END_STATUS_PENDING)
                        return Color.parseColor("#ffeb3b");
                    else if(endStatus == END_STATUS_RECEIVED)
                        return Color.parseColor("#4CAF50");
                case STATUS_UNFINISHED:
                    return Color.parseColor("#c73333");
                default:
                    return Color.WHITE;
            }
        }

        @Override
        public int getItemCount() {
            try {
                // Placeholder rows are counted, so the count includes any pending loading row.
                return mEmails ==  null? 0 : mEmails.size();
            } catch (Exception e) {
                return 0;
            }
        }

        //region ViewHolder
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View v) {
                super(v);
                progressBar = (ProgressWheel) v
                        .findViewById(R.id.progressBar1);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;
            public EmptyViewHolder(View v) {
                super(v);
                txtTitle = (TextView) v
                        .findViewById(R.id.txtTitle);
                imgIcon = (ImageView) v
                        .findViewById(R.id.imgIcon);
            }

            /**
             * Fills the empty-state row with a search icon and the no-emails message.
             */
            void setupUi(){
                imgIcon.setImageDrawable( new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                        .color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email));
            }
        }

        class PostsViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public ImageView imgIcon;
            private int position;

            public PostsViewHolder(View v) {
                super(v);

                layout = (RelativeLayout) v
                        .findViewById(R.id.layout);
                txtTitle = (TextView) v
                        .findViewById(R.id.txtTitle);
                txtFrom = (TextView) v
                        .findViewById(R.id.txtFrom);
                txtDateTime = (TextView) v
                        .findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) v
                        .findViewById(R.id.imgIcon);

                ((RelativeLayout) v
                        .findViewById(R.id.layout)).setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // Uses the position saved in onBindViewHolder to find the email, and sends
                        // its ID and subject to the details screen.
                        EmailItem email = mEmails.get(position);
                        Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                        intent.putExtra("id",email.ID);
                        intent.putExtra("subject",email.subject);
                        startActivity(intent);
                        AnalyticsUtility.setEvent(mActivity,"Email","View Details Email");
                    }
                });
            }
        }
        //endregion
    }
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
//endregion

}
