/*
 * Fetches the user's email records one page at a time from the web service and shows them in a
 * RecyclerView that also has loading and empty rows. From this screen the user can open the
 * compose, details and search screens. selectFromServer picks a page index and calls GetEmail,
 * which posts the request and parses the reply with Gson; its callback then moves to the UI
 * thread, merges the page into mEmails and notifies the adapter. The activity, the adapter's
 * scroll listener and these callbacks share mEmails, mIsLoading and mCompleteLoadData.
 * mRecyclerView must be assigned before EmailAdaptor is built, and page 0 is reloaded on swipe, on
 * the sending broadcast and after every return from a started activity.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.view.Gravity;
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
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.MainNavigationDrawer;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailListActivity extends AppCompatActivity {
    private Activity mActivity;
    private Context mContext;
    private DrawerLayout mNavigation;
    private FloatingActionButton mFab;
    private WebService mWebService;
    /**
     * Static so the adapter constructor can reach it. It is assigned in onCreate before the
     * adapter is built and set back to null in onDestroy.
     */
    public static RecyclerView mRecyclerView;

    private EmailAdaptor mPpostsAdapter;
    /**
     * Number of rows below the last visible row that triggers the next page: with 20 rows and row
     * 15 last visible, 20 <= 15 + 5 asks for more.
     */
    private int visibleThreshold = 5;
    /**
     * Backing list for the adapter. A null entry is a loading row and an entry whose ID is 0 is
     * drawn as the empty row. selectFromServer appends and removes the trailing null around each
     * page request.
     */
    private ArrayList<EmailItem> mEmails = new ArrayList<EmailItem>();

    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Blocks the scroll listener from requesting a page while one is in flight. A successful
     * response or an error other than "end" clears it, through setLoaded(false).
     */
    boolean mIsLoading;
    /**
     * Set once the list holds at least as many rows as the server's reported count. The scroll
     * listener then stops asking for pages until a reload clears the flag.
     */
    boolean mCompleteLoadData;
    /**
     * Rows per request. It also divides the current list size to pick the next page index.
     */
    private int mPageSize = 10;

    /**
     * Result codes compared with the resultCode that comes back from the compose screen in
     * onActivityResult.
     */
    public static final Integer REQUEST_SEND = 1;
    public static final Integer REQUEST_FAILD = -1;
    public static final Integer REQUEST_CANCELE = 0;

    /**
     * Broadcast action that makes this screen reload from page 0 while it is registered.
     */
    public static String RESULT_SENDING_EMAIL_BROADCAST = "result_sending_email_broadcast";
    /**
     * Preference key that records whether the duplicate notice has already been shown.
     */
    public static String RESULT_SENDING_EMAIL_DUPLICATE = "duplicate_email";
    private BroadcastReceiver broadcastReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);

        setContentView(R.layout.activity_email_list);

        mActivity = this;
        mContext = getBaseContext();

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The built-in navigation icon is removed; the custom back_button frame below opens the
        // drawer instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_email_boox));

        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout drawer_button = (FrameLayout) findViewById(R.id.back_button);
        ImageView drawer_button_img = (ImageView) findViewById(R.id.drawer_button_img);
        drawer_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
        drawer_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigation.openDrawer(Gravity.START);
            }
        });

        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(15);

        FrameLayout search_button = (FrameLayout) findViewById(R.id.search_button);
        ImageView search_button_img = (ImageView) findViewById(R.id.search_button_img);
        search_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().color(Color.WHITE));
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //Start Search Email
                Intent intent = new Intent(mActivity, EmailSearchListActivity.class);
                startActivity(intent);
            }
        });

        mFab = (FloatingActionButton) findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mContext, EmailActivity.class);
                // Started for a result so that onActivityResult can show the send outcome and
                // reload the list.
                startActivityForResult(intent, REQUEST_SEND_EMAIL);
            }
        });

        // Must be assigned before EmailAdaptor is constructed, because its constructor adds the
        // scroll listener to this static field.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);

        mPpostsAdapter = new EmailAdaptor(this);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts as true so that scroll events during the first request cannot start a second
        // load; the first response clears it.
        mIsLoading = true;
        mCompleteLoadData = false;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mPpostsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // Appends the next page below the rows already shown.
                selectFromServer(false);
            }
        });

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Pull-to-refresh replaces the whole list with page 0.
                selectFromServer(true);
            }
        });

        // A lone null shows the loading row until the first response clears the list.
        mEmails.add(null);

        selectFromServer(true);

        // Any broadcast with the sending action reloads page 0. The receiver is unregistered in
        // onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                selectFromServer(true);
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(RESULT_SENDING_EMAIL_BROADCAST));

        AnalyticsUtility.setEvent(mActivity, "email", "View List Send Email");

        // The notice appears only while the preference reads empty. Storing "1" first keeps it
        // from showing again on later launches.
        if(MyPreferences.get(RESULT_SENDING_EMAIL_DUPLICATE).equals("")) {
            MyPreferences.set(RESULT_SENDING_EMAIL_DUPLICATE, "1");
            AlertDialog alertDialog =
                    new AlertDialog.Builder(mActivity)
                            .setMessage(R.string.abs_email_duplicate)
                            .setCancelable(false)
                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            })
                            .show();

            // Applying the app font to the dialog's button and message is best effort: any
            // exception is swallowed and the dialog still shows.
            try {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
            } catch (Exception ex) { }
        }

    }

    /**
     * Requests one page and merges it into mEmails. With reload it fetches page 0, clears the
     * completion flag and later replaces the list. Otherwise it appends a loading row, asks for
     * the page after the rows already held, and later swaps that row for the results. A request
     * still held in mWebService is cancelled before the new one is stored.
     */
    public void selectFromServer(final boolean reload) {

        // Computed before the loading row is added. With 20 rows and a page size of 10 this gives
        // page 2, which is the third page because reload uses page 0 for the first.
        int pageindex = mEmails.size() / mPageSize;
        if (reload) {

            mCompleteLoadData = false;
            // Blocks scroll-triggered loads until this response arrives.
            mIsLoading = true;

            pageindex = 0;

        } else {
            // This trailing null is the row that the success callback removes before appending the
            // page.
            mEmails.add(null);
            mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
        }

        if (mWebService != null)
            mWebService.cancel();

        mWebService = GetEmail(mActivity, pageindex, mPageSize, "", "", new getEmailslistCallback() {
            @Override
            public void success(final int recordCount, final EmailItem[] result, final Boolean access) {
                // The list and adapter changes are posted to the UI thread because they touch
                // views.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // Without access the user gets a dialog whose OK button closes the screen;
                        // the rows below are still merged.
                        if (access == false) {
                            AlertDialog alertDialog =
                                    new AlertDialog.Builder(mActivity)
                                            .setMessage(R.string.abc_access_invalid_section)
                                            .setCancelable(false)
                                            .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    mActivity.finish();
                                                }
                                            })
                                            .show();
                        }

                        // A reload drops every row, including the initial loading row. An append
                        // drops only the trailing null added before the request.
                        if (reload == true) {
                            mEmails.clear();
                        } else {
                            mEmails.remove(mEmails.size() - 1);
                        }

                        mSwipeRefreshLayout.setRefreshing(false);
                        mEmails.addAll(Arrays.asList(result));
                        mPpostsAdapter.notifyDataSetChanged();
                        // Clears mIsLoading so the scroll listener may ask for the next page.
                        mPpostsAdapter.setLoaded(false);
                        // Example: with recordCount 23, paging stops when the third page takes the
                        // list from 20 to 23 rows. A count of 0 with no rows completes at once.
                        if (mEmails.size() >= recordCount)
                            mCompleteLoadData = true;


                    }
                });
            }

            @Override
            public void error(final String message) {
                // The spinner stops and a trailing loading row is removed. After "end" mIsLoading
                // stays true, so no further page is requested; other errors are shown and clear it.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null) {
                            mEmails.remove(mEmails.size() - 1);
                            mPpostsAdapter.notifyItemRemoved(mEmails.size());
                        }
                        if (!"end".equals(message)) {
                            mPpostsAdapter.setLoaded(false);
                            Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                        }
                    }
                });
            }
        });
    }

    /**
     * Adapter over mEmails with three row kinds. Its constructor attaches a scroll listener to
     * mRecyclerView that fires OnLoadMoreListener near the end of the list, and it reads and
     * writes the activity's mIsLoading flag.
     */
    class EmailAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        private Context context;
        private View view;

        private OnLoadMoreListener mOnLoadMoreListener;
        private int lastVisibleItem, totalItemCount;


        public EmailAdaptor(Context context) {
            this.context = context;

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView
                            .getLayoutManager();

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager
                            .findLastVisibleItemPosition();

                    // Loads only when no request is pending, the server has more rows, and the
                    // last visible position is within visibleThreshold of the end.
                    if (!mIsLoading
                            && !mCompleteLoadData
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }

                        // selectFromServer(false) does not set this flag itself, so this line is
                        // what stops later scroll events from requesting the same page again.
                        mIsLoading = true;
                    }
                }
            });
        }

        public void setLoaded(boolean value) {
            mIsLoading = value;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.mOnLoadMoreListener = onLoadMoreListener;
        }

        /**
         * Null entries become loading rows and ID 0 entries become the empty row; every other
         * entry is an email row.
         */
        @Override
        public int getItemViewType(int position) {
            if (mEmails.get(position) == null)
                return VIEW_TYPE_LOADING;

            if (mEmails.get(position).ID == 0) {
                return VIEW_TYPE_EMPTY;
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Stays null only for a view type outside the three constants, and getItemViewType
            // never returns one.
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_TYPE_ITEM) {

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_email_item, parent, false);
                viewHolder = new PostsViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING) {

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view);

            } else if (viewType == VIEW_TYPE_EMPTY) {

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);
                viewHolder = new EmptyViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // Loading rows get no data bound to them.
            if (holder instanceof EmailAdaptor.LoadingViewHolder) {

                EmailAdaptor.LoadingViewHolder loadingViewHolder = (EmailAdaptor.LoadingViewHolder) holder;

            } else {

                EmailItem current = mEmails.get(position);

                // ID 0 rows are bound as the empty-state view. The cast relies on getItemViewType
                // applying the same rule when the holder was created.
                if (current.ID == 0) {
                    ((EmptyViewHolder) holder).setupUi();

                } else {

                    // A blank or whitespace-only subject shows the no-title string.
                    if (current.subject.trim().equals("")) {
                        FontFace.instance.setFont(((EmailAdaptor.PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(((EmailAdaptor.PostsViewHolder) holder).txtTitle, current.subject);
                    }
                    // A linked customer shows the customer's name; otherwise the to_ text is
                    // shown.
                    if (current.customerid != 0) {
                        FontFace.instance.setFont(((EmailAdaptor.PostsViewHolder) holder).txtFrom, current.customerName);
                    } else {
                        FontFace.instance.setFont(((EmailAdaptor.PostsViewHolder) holder).txtFrom, current.to_);
                    }

                    FontFace.instance.setFont(((EmailAdaptor.PostsViewHolder) holder).txtDateTime, current.create_date + " " + current.create_time);

                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext,
                            getIcon(current.toEndStatus, current.toStatus))
                            .paddingDp(10)
                            .sizeDp(40)
                            .backgroundColorRes(R.color.colorWhite)
                            .color(getColor(current.toEndStatus, current.toStatus))
                            .color(getColor(current.toEndStatus, current.toStatus))
                            .roundedCornersDp(20)
                    );

                    ((PostsViewHolder) holder).position = position;
                }
            }
        }

        /**
         * Chooses the row icon from the email status. For STATUS_END_SEND the recipient end status
         * picks a cross for not sent and a check otherwise. Unknown statuses get the plain email
         * icon.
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
                    else
                        return GoogleMaterial.Icon.gmd_check;
                case STATUS_UNFINISHED:
                    return GoogleMaterial.Icon.gmd_close;
                default:
                    return GoogleMaterial.Icon.gmd_email;
            }

        }

        /**
         * Tints the icon alongside getIcon. Drafts get their own color, while ready and sent share
         * one. STATUS_END_SEND picks a color by end status, and unknown statuses are white.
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
                    else if (end_status == END_STATUS_PENDING)
                        return Color.parseColor("#ffeb3b");
                    else if (end_status == END_STATUS_RECEIVED)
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
                return mEmails.size();
            } catch (Exception ex) {
                return 0;
            }
        }

        /**
         * Email row holder. position is set on every bind, and both click handlers use it to look
         * up the row in mEmails.
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public RelativeLayout layout;
            private int position;

            public PostsViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtFrom = (TextView) itemView.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);

                RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Reads the row through the position saved at bind time.
                        EmailItem item = mEmails.get(position);

                        Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                        intent.putExtra("id", item.ID);
                        intent.putExtra("subject", item.subject);
                        startActivity(intent);

                        AnalyticsUtility.setEvent(mActivity, "Email", "View Details Email");

                    }
                });
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // Each option is a key and a label; the key decides the action when the
                        // dialog reports a choice.
                        final List<String[]> list = new LinkedList<String[]>();

                        list.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});

                        Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int position) {

                                // Matches on the key rather than the label, so translated labels
                                // do not affect the choice.
                                if (list.get(position)[0].equals("duplicate")) {

                                    // The dialog's index argument shadows the holder's field, so
                                    // the row is read through PostsViewHolder.this.position.
                                    EmailItem item = mEmails.get(PostsViewHolder.this.position);

                                    // Opens the compose screen with this email's id and subject,
                                    // with the same result handling as the floating button.
                                    Intent intent = new Intent(mActivity, EmailActivity.class);
                                    intent.putExtra("id", item.ID);
                                    intent.putExtra("subject", item.subject);
                                    startActivityForResult(intent, REQUEST_SEND_EMAIL);

                                }
                            }
                        });

                        // Returning true consumes the long press, so no click follows it.
                        return true;
                    }
                });

            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Holder for the ID 0 row; setupUi fills it when the row is bound.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);

            }

            void setupUi() {

                imgIcon.setImageDrawable(new IconicsDrawable(mContext,
                        GoogleMaterial.Icon.gmd_search)
                        .color(Color.parseColor("#eeeeee")));

                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email));

            }

        }
    }

    /**
     * Posts one list request and adapts the reply for callback. The reply's Message holds the
     * total record count as a string. Data[1] is the access flag and Data[0][1] holds the email
     * array, which Gson maps onto EmailItem by field name. A count of zero or less skips parsing
     * and passes an empty array.
     */
    public static WebService GetEmail(final Activity activity, int PageNum, int PageSize, final String serch, final String type, final getEmailslistCallback callback) {
        return WebService.newInstance(activity).setAction("RVCRM_08_10").setParam("pageNum", PageNum).setParam("pageSize", PageSize).setParam("serch", serch).setParam("type", type).setCallback(new WebService.Callback() {
            @Override
            public void success(JSONObject response) {
                try {
                    JSONArray result = response.getJSONArray("Data");
                    String recordCount = (String) response.get("Message");

                    Boolean access = (Boolean) result.get(1);

                    if (Integer.parseInt(recordCount) > 0) {
                        JSONArray Jdata = result.getJSONArray(0);
                        Object data = Jdata.get(1);
                        Gson gson = new Gson();
                        EmailItem[] emails = gson.fromJson(data.toString(), EmailItem[].class);
                        callback.success(Integer.parseInt(recordCount), emails, access);
                    } else {
                        EmailItem[] emails = {};
                        callback.success(Integer.parseInt(recordCount), emails, access);
                    }

                } catch (JSONException e) {
                    // The exception message is passed on. It is never "end", so paging is enabled
                    // again.
                    callback.error(e.getMessage());
                }
            }

            @Override
            public void error(String message) {
                callback.error(message);
            }
        }).post();

    }

    /**
     * Receives a parsed page: the total record count, the page's emails and whether the user may
     * view this section.
     */
    public interface getEmailslistCallback {
        public void success(final int recordCount, final EmailItem[] result, Boolean access);

        public void error(String message);
    }

    public interface OnLoadMoreListener {
        public void onLoadMore();
    }

    /**
     * Handles the compose screen's outcome, then reloads page 0.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SEND_EMAIL) {
            if (resultCode == REQUEST_SEND) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_send_success_email), 3000);
                    }
                });

            }

            if (resultCode == REQUEST_FAILD) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email), 3000);
                    }
                });

            }

            if (resultCode == REQUEST_CANCELE) {

            }
        }
        // Runs for every request and result code, so the list also refreshes after a cancelled
        // compose.
        selectFromServer(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending request and the broadcast reloads, then clears the static RecyclerView
        // so that it no longer references this activity's views after destruction.
        if (mWebService != null)
            mWebService.cancel();

        if(broadcastReceiver != null)
            unregisterReceiver(broadcastReceiver);

        mRecyclerView = null;
    }

    public class emaildetils {

        int id;
        String customer_name;
        int customer_Id;
        String to_;
        int end_status;
        int status;
    }

    /**
     * Gson fills these fields from JSON keys with the same names, so renaming a field stops that
     * value from being parsed. ID 0 marks the empty row, and toStatus and toEndStatus pick the
     * row's icon and color.
     */
    public static class EmailItem {
        public int ID;
        public String user;
        public int customerid;
        public String from;
        public String subject;
        public String cc;
        public String send_type;
        public String to_;
        public int toEndStatus;
        public int toStatus;
        public int email_To_id;
        public String from_name;
        public String customerName;
        public String create_date;
        public String create_time;
    }

    // Email status
    final int STATUS_DRAFT = 1;
    final int STATUS_READY = 2;
    final int STATUS_SENT = 3;
    /**
     * STATUS_END_SEND is the only status whose icon and color also depend on the end status
     * constants below.
     */
    final int STATUS_END_SEND = 4;
    final int STATUS_UNFINISHED = 5;

    // To Status
    final int END_STATUS_PENDING = 1;
    final int END_STATUS_RECEIVED = 2;
    final int END_STATUS_NOTSEND = 3;

    /**
     * Request code shared by the floating button, the duplicate action and onActivityResult.
     */
    private int REQUEST_SEND_EMAIL = 110;

    String state="";

}
