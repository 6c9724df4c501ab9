/*
 * Shows a searchable, paged list of emails fetched from the server and lets the user open one.
 * Typing in the search box, pull-to-refresh, returning from another screen and first start all
 * call selectFromServer with reload true. That asks for page zero and replaces the list. Scrolling
 * near the end calls it with reload false, which appends a null placeholder row and fetches the
 * next page. GetEmail builds the web request and turns the JSON reply into EmailItem arrays for
 * the callback. The activity and its inner adapter share mEmails and the mIsLoading and
 * mCompleteLoadData flags, and a request counter lets only the newest response change the list.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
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

public class EmailSearchListActivity extends AppCompatActivity {

    private Context mContext;
    private Activity mActivity;
    private FrameLayout btnSearch;
    private DrawerLayout mNavigation;
    private EditText txtSearch;
    /**
     * Static because the adapter's constructor registers its scroll listener on it, so it must be
     * set before the adapter is created; onDestroy sets it back to null.
     */
    public static RecyclerView mRecyclerView;
    private EmailAdaptor mPpostsAdapter;
    private WebService mWebService;
    /**
     * Counter bumped by every selectFromServer call. Each callback compares its own copy against
     * it and drops its result when a newer request has started, so a slow reply for an old search
     * term cannot overwrite the current list.
     */
    private int mRequestId;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFab;

    /**
     * True while a page request is outstanding; the scroll listener asks for more only when it is
     * false, and it is cleared through the adapter's setLoaded.
     */
    boolean mIsLoading;
    /**
     * Set once the list holds at least the record count the server reported, which stops further
     * load-more requests until a reload resets it.
     */
    boolean mCompleteLoadData;
    /**
     * Number of rows from the end at which scrolling triggers the next page: with 10 rows and the
     * last visible at index 5, 10 <= 5 + 5, so a load starts.
     */
    private int visibleThreshold = 5;

    private ArrayList<EmailItem> mEmails = new ArrayList<>();

    /**
     * Page size sent to the server, and also used to derive the next page number from the current
     * list length.
     */
    private int mPageSize = 10;

    //امکانات ایمیل
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;
    /**
     * End statuses are only consulted when toStatus is STATUS_END_SEND, to pick the icon and color
     * for that state.
     */
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;
    /**
     * Current search term sent as the serch parameter; empty means no filter. It changes only when
     * the box holds zero or at least three characters.
     */
    private String mSerchItem;
    /**
     * Request code matched in onActivityResult.
     */
    private int REQUEST_SEND_EMAIL = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_serch_list);
        mActivity = this;
        mContext = getBaseContext();

        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; the btnClose frame below acts as the back
        // button and finishes the activity.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        final FrameLayout layout = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imageView = (ImageView) findViewById(R.id.btnCloseImg);
        imageView.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .actionBar().colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, imageView);
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                finish();
            }
        });

        mSerchItem = "";
        txtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String serchItem = s.toString();
                // Lengths one and two do nothing and keep the previous term and list. A query is
                // sent only once three characters are typed, or when the box is cleared, which
                // brings back the unfiltered list.
                if (serchItem.length() >= 3) {
                    mSerchItem = serchItem;
                    selectFromServer(true);
                } else if (serchItem.length() == 0) {
                    mSerchItem = "";
                    selectFromServer(true);
                }

            }
        });

        ImageView imgSerch = (ImageView) findViewById(R.id.btnSearchImg);
        imgSerch.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                .actionBar().colorRes(R.color.colorGray));

        btnSearch = (FrameLayout) findViewById(R.id.btnSearch);

        // Must be assigned before the adapter is built, since EmailAdaptor's constructor adds its
        // scroll listener to this static field.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPpostsAdapter = new EmailAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);
        // Starts as loading so the scroll listener does not ask for a second page before the first
        // reply arrives.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        //Load More Item
        mPpostsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });

        //Reload List
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        AnalyticsUtility.setEvent(mActivity, "Email", "Search List  Email");

        // Placeholder item so the loading row shows while the first page loads
        mEmails.add(null);
        selectFromServer(true);
    }

    public void selectFromServer(boolean reload) {
        // Page number is zero based and taken from the rows already loaded: with 20 emails and a
        // page size of 10, the next request is page 2. It is computed before the placeholder row
        // is added below.
        int pageNum = mEmails.size() / mPageSize;
        // A reload keeps the current rows on screen until the reply arrives and only then clears
        // them. Load-more appends a null row that the adapter draws as the loading row.
        if (reload) {
            mCompleteLoadData = false;
            mIsLoading = true;
            pageNum = 0;
        } else {
            mEmails.add(null);
            mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
        }
        final int requestId = ++mRequestId;
        mWebService = GetEmail(mActivity, pageNum, mPageSize, mSerchItem, "",
                new getEmailslistCallback() {

                    @Override
                    public void success(int recordCount, EmailItem[] array , Boolean acess) {
                        final EmailItem[] myArray = array;
                        final Boolean access = acess;
                        final int finalRecordCount = recordCount;
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Drops the reply when another request was started after this one.
                                if (requestId != mRequestId)
                                    return;
                                // The dialog closes the activity only when confirmed; the rows
                                // from this reply are still put into the list underneath it.
                                if(!access){
                                    new AlertDialog.Builder(mActivity)
                                            .setMessage(R.string.abc_access_invalid_section)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {
                                                    mActivity.finish();
                                                }
                                            })
                                            .show();
                                }
                                // On reload the whole list is replaced, including the placeholder
                                // added in onCreate. On load-more only the trailing null row added
                                // before the request is removed.
                                if (reload) {
                                    mEmails.clear();
                                } else {
                                    mEmails.remove(mEmails.size() - 1);
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                                mEmails.addAll(Arrays.asList(myArray));
                                mPpostsAdapter.notifyDataSetChanged();
                                // Re-enables scroll-triggered loading.
                                mPpostsAdapter.setLoaded(false);
                                // Paging stops once the list reaches the server's total: with a
                                // reported count of 23, the third page brings the list to 23 rows
                                // and no further request is made.
                                if (mEmails.size() >= finalRecordCount)
                                    mCompleteLoadData = true;
                            }
                        });
                    }

                    @Override
                    public void error(final String message) {
                        // Every error removes the trailing loading row and stops the refresh
                        // spinner. Errors other than "end" are shown to the user.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (requestId != mRequestId)
                                    return;
                                mSwipeRefreshLayout.setRefreshing(false);
                                // The null check avoids removing a real row when no placeholder is
                                // at the end, as on a reload after the first reply.
                                if (!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null) {
                                    mEmails.remove(mEmails.size() - 1);
                                    mPpostsAdapter.notifyDataSetChanged();
                                }
                                // After a load-more that ends with the message end, mIsLoading
                                // stays true, so scrolling asks for nothing more until a reload
                                // resets it. Any other error, or any failed reload, re-enables
                                // loading.
                                if (reload || !"end".equals(message))
                                    mPpostsAdapter.setLoaded(false);
                                // A null message is not shown.
                                if (!"end".equals(message) && message != null)
                                    Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                            }
                        });
                    }
                });
    }

    /**
     * Builds and posts the list request and returns the WebService so the caller can cancel it.
     * selectFromServer moves its handling onto the UI thread with runOnUiThread before touching
     * views.
     */
    public static WebService GetEmail(Activity activity, int pageNum, int pageSize, String serch ,String type ,
                                      final getEmailslistCallback callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_10")
                .setParam("pageNum", pageNum)
                .setParam("pageSize", pageSize)
                .setParam("serch", serch)
                .setParam("type", type)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject responseObj) {
                        try {
                            // The total count arrives as a string in Message. In Data, index 1
                            // holds the access flag, and index 1 of the inner array at index 0
                            // holds the item array that Gson maps onto EmailItem by field name.
                            JSONArray data = responseObj.getJSONArray("Data");
                            String itemCount = (String) responseObj.get("Message");
                            Boolean access = (Boolean) data.get(1);
                            // A count of zero or less skips parsing and reports an empty array, so
                            // a reload leaves the list empty. Only JSONException becomes an error
                            // callback; a Message that is not a number, or an access value that is
                            // not a Boolean, throws out of this method.
                            if (Integer.parseInt(itemCount) > 0) {

                                Object filedsObj = data.getJSONArray(0).get(1);
                                EmailItem[] array = new Gson().fromJson(filedsObj.toString(), EmailItem[].class);
                                callback.success(Integer.parseInt(itemCount), array ,access);
                            } else {
                                EmailItem[] array = new EmailItem[0];
                                callback.success(Integer.parseInt(itemCount), array, access);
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
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Shows the outcome of the send screen after a 500 ms delay. Then, whatever the request or
        // result code, it reloads the first page so the list reflects any change.
        if (requestCode == REQUEST_SEND_EMAIL) {
            if (resultCode == RESULT_OK) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout
                                , getString(R.string.abc_send_success_email), 3000);
                    }
                });
            }
            if (resultCode == RESULT_CANCELED) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout
                                , getString(R.string.abc_dont_send_email), 3000);
                    }
                });
            }
        }
        selectFromServer(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mWebService holds only the latest request, so that is the one cancelled.
        if (null != mWebService)
            mWebService.cancel();
        // Clears the static reference so the field no longer points at this activity's view.
        mRecyclerView = null;
    }

    /**
     * Draws mEmails with three row kinds chosen per item: a null entry is the loading row, an item
     * with ID 0 is the empty-search row, and anything else is an email row. It also watches
     * scrolling to ask the activity for more pages.
     */
    class EmailAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        private OnLoadMoreListener mOnLoadMoreListener;
        private int lastVisibleItem, totalItemCount;
        private Context context;
        private View view;

        public EmailAdaptor(Context context) {
            this.context = context;

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // Runs on every scroll event. mIsLoading is set right after calling the
                    // listener so later scroll events before the reply do not start duplicate
                    // requests.
                    if (!mIsLoading && !mCompleteLoadData && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Stores the argument in the activity's mIsLoading; callers in this file pass false once a
         * reply has been handled.
         */
        public void setLoaded(boolean isLoading) {
            mIsLoading = isLoading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The null test must come first, since reading ID from a placeholder row would throw.
            if (mEmails.get(position) == null)
                return VIEW_TYPE_LOADING;
            else if (mEmails.get(position).ID == 0)
                return VIEW_TYPE_EMPTY;
            else
                return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_email_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            // Reached only for a view type other than the three above, which getItemViewType does
            // not produce.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The loading row is left as inflated and needs no data.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                EmailItem emailItem = mEmails.get(position);
                if (emailItem.ID == 0) {
                    ((EmptyViewHolder) holder).setupUi();

                } else {
                    // A blank or whitespace-only subject is shown as the no-title string.
                    if (emailItem.subject.trim().equals("")) {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle,
                                getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, emailItem.subject);
                    }
                    // A linked customer, marked by a non-zero customerid, is shown by name;
                    // otherwise the to_ value is shown.
                    if (emailItem.customerid != 0)
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, emailItem.customerName);
                    else
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, emailItem.to_);

                    FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime,
                            emailItem.create_date + " " + emailItem.create_time);

                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext
                            , getIcon(emailItem.toEndStatus, emailItem.toStatus))
                            .paddingDp(10).sizeDp(40)
                            .backgroundColorRes(R.color.colorWhite)
                            .color(getColor(emailItem.toEndStatus, emailItem.toStatus))
                            .color(getColor(emailItem.toEndStatus, emailItem.toStatus))
                            .roundedCornersDp(20));

                    ((PostsViewHolder) holder).position = position;
                }
            }
        }

        /**
         * The icon comes from toStatus alone, except for STATUS_END_SEND, where END_STATUS_NOTSEND
         * gives a close icon and every other end status gives a check. Unknown statuses fall back
         * to the email icon.
         */
        private IIcon getIcon(int end_status, int status) {
            switch (status) {
                case STATUS_DRAFT:
                    return GoogleMaterial.Icon.gmd_drafts;
                case STATUS_READY:
                    return GoogleMaterial.Icon.gmd_email;
                case STATUS_SENT:
                    return CommunityMaterial.Icon.cmd_rocket;
                case STATUS_END_SEND:
                    if (end_status == END_STATUS_NOTSEND)
                        return GoogleMaterial.Icon.gmd_close;
                    return GoogleMaterial.Icon.gmd_check;
                case STATUS_UNFINISHED:
                    return GoogleMaterial.Icon.gmd_close;
            }
            return GoogleMaterial.Icon.gmd_email;
        }

        /**
         * Uses the same status cases as getIcon. Within STATUS_END_SEND each of the three end
         * statuses has its own color; any other end status continues into the STATUS_UNFINISHED
         * case and takes its color. Unknown statuses give white.
         */
        private int getColor(int end_status, int status) {
            switch (status) {
                case STATUS_DRAFT:
                    return Color.parseColor("#c0c04f");
                case STATUS_READY:
                    return Color.parseColor("#4f9cc0");
                case STATUS_SENT:
                    return Color.parseColor("#4f9cc0");
                case STATUS_END_SEND:
                    if (end_status == END_STATUS_NOTSEND)
                        return Color.parseColor("#c73333");
                    if (end_status == END_STATUS_PENDING)
                        return Color.parseColor("#ffeb3b");
                    if (end_status == END_STATUS_RECEIVED)
                        return Color.parseColor("#4CAF50");
                case STATUS_UNFINISHED:
                    return Color.parseColor("#c73333");
            }
            return Color.WHITE;
        }

        @Override
        public int getItemCount() {
            try {
                return mEmails.size();
            } catch (Exception e) {
                return 0;
            }
        }

        /**
         * Row for a real email. A click opens EmailDetailsActivity with the item's ID and subject
         * as the id and subject extras.
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public TextView txtDateTime;
            public TextView txtFrom;
            public ImageView imgIcon;
            public RelativeLayout layout;
            private int position;

            public PostsViewHolder(View v) {
                super(v);
                layout = (RelativeLayout) v.findViewById(R.id.layout);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                txtFrom = (TextView) v.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                RelativeLayout layout = (RelativeLayout) v.findViewById(R.id.layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Looks up the item by the position stored at bind time.
                        EmailItem item = mEmails.get(position);
                        Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                        intent.putExtra("id", item.ID);
                        intent.putExtra("subject", item.subject);
                        startActivity(intent);
                        AnalyticsUtility.setEvent(mActivity, "Email", "View Details Email");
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

        /**
         * Row shown for an item whose ID is 0, with a search icon and the no-results text.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View v) {
                super(v);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
            }

            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                        .color(Color.parseColor("#eeeeee")));

                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email_serch));
            }
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Holder that Gson fills from the reply's JSON by matching keys to these field names, so
     * renaming a field breaks its mapping. An ID of 0 selects the empty row, and toStatus and
     * toEndStatus drive the row icon and color.
     */
    public static class EmailItem {
        public int ID;
        public int customerid;
        public int email_To_id;
        public int toEndStatus;
        public int toStatus;
        public String to_;
        public String create_date;
        public String create_time;
        public String from;
        public String from_name;
        public String subject;
        public String cc;
        public String user;
        public String send_type;
        public String customerName;
    }

    /**
     * Reply from GetEmail. Success gives the server's total record count, the page items and the
     * access flag; error gives a message, and selectFromServer treats the text end differently
     * from other messages.
     */
    public interface getEmailslistCallback {
        void success(int recordCount, EmailItem[] items, Boolean access);

        void error(String error);
    }
    public class emaildetils{
        int id ;
        int status ;
        int end_status ;
        String to_ ;
    }
}
