/*
 * Shows the server's SMS records as a paged, pull-to-refresh list. SmsListActivity and its inner
 * SmsAdaptor share mSmsList and the flags mIsLoading and mCompleteLoadData. In that list a null
 * entry is a loading row and an entry with Id 0 is an empty-state row. The adapter's scroll
 * listener asks for the next page through OnLoadMoreListener, which calls selectFromServer(false).
 * A swipe, the result broadcast or a return from SmsActivity reloads from page 0. The SmsSender
 * callbacks update the list on the UI thread and clear mIsLoading so paging can resume.
 */
package com.garralin.crm.Module.Sms;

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
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SmsListActivity extends AppCompatActivity {
    /**
     * True while a page request is pending; the scroll listener starts no new page while it is
     * set, and the callbacks clear it through setLoaded(false).
     */
    boolean mIsLoading;
    /**
     * Set once the loaded row count reaches the server's total, which stops scroll paging until a
     * reload resets it.
     */
    boolean mCompleteLoadData;
    // Incremented on each first-page request; responses from an older value are ignored.
    private int mRequestGeneration;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton mFab;
    private Context mContext;
    private Activity mActivity;
    private DrawerLayout mNavigation;
    private WebService mWebService;
    private BroadcastReceiver broadcastReceiver;
    private TextView toolbar_title;
    private FrameLayout btnBack;
    private ImageView btnBackImage;
    private RecyclerView mRecyclerView;
    int mCustCode;
    private SmsAdaptor mPpostsAdapter;
    /**
     * A new page is requested when the last visible row is within this many rows of the end of the
     * list.
     */
    private int visibleThreshold = 5 ;
    private FrameLayout searchButton;
    private ImageView searchButtonImg;
    /**
     * Request code for each SmsActivity launch (FAB and long-press duplicate); onActivityResult
     * matches it to pick the snackbar message.
     */
    private int REQUEST_SEND_SMS = 110;
    /**
     * Intent action the receiver registered in onCreate listens for; each such broadcast reloads
     * the list from page 0.
     */
    public static String RESULT_SENDING_SMS_BROADCAST = "result_sending_sms_broadcast";
    /**
     * Preference key marking that the one-time duplicate notice in onCreate has been shown.
     */
    public static String RESULT_SENDING_SMS_DUPLICATE = "duplicate_sms";
    /**
     * Result codes compared with resultCode in onActivityResult; the Integer constants are
     * unboxed, so values are compared, not references.
     */
    public static final Integer REQUEST_SEND = 1;
    public static final Integer REQUEST_FAILD_SEND_SMS = -1;
    public static final Integer REQUEST_CANCELE = 0;

    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;
    /**
     * Backing list for the adapter, holding all loaded pages in server order plus at most one
     * trailing null loading row.
     */
    private ArrayList<Sms> mSmsList = new ArrayList<>();
    /**
     * Rows per request; the next page index is derived from the list size divided by this value.
     */
    private int mPageSize = 20;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(SmsListActivity.this);
        setContentView(R.layout.activity_sms_list);
        mContext = getBaseContext();
        mActivity = SmsListActivity.this;
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title);

        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout btnDrawer = (FrameLayout) findViewById(R.id.back_button);
        ((ImageView) findViewById(R.id.drawer_button_img)).setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial
                .Icon.gmd_menu).actionBar().color(Color.WHITE));
        btnDrawer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigation.openDrawer(Gravity.START);
            }
        });
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(16);

        searchButton = (FrameLayout) findViewById(R.id.search_button);
        searchButtonImg = (ImageView) findViewById(R.id.search_button_img);
        searchButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().color(Color.WHITE));
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity, SmsSerchListActivity.class);
                mActivity.startActivity(i);
            }
        });
        mFab = (FloatingActionButton)findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar()
                .paddingDp(3).color(Color.WHITE));
        mFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mContext, SmsActivity.class);
                // Started for a result so onActivityResult can report the outcome and reload the
                // list.
                startActivityForResult(intent,REQUEST_SEND_SMS);
            }
        });
        // start recycler

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPpostsAdapter = new SmsAdaptor( SmsListActivity.this);
        LinearLayoutManager emailRecyclerViewLayoutManager = new LinearLayoutManager(SmsListActivity.this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(emailRecyclerViewLayoutManager);
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts true so scrolling cannot request a second page before the first response arrives.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mPpostsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
        AnalyticsUtility.setEvent(mActivity,"sms","View List Sms send");
        // Placeholder so the loading row shows during the first fetch; the reload's success clears
        // it and the error path removes it.
        mSmsList.add(null);
        selectFromServer(true);
        // Any broadcast with the sending-result action triggers a full reload; the receiver is
        // unregistered in onDestroy.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                selectFromServer(true);
            }
        };
        registerReceiver(broadcastReceiver, new IntentFilter(RESULT_SENDING_SMS_BROADCAST));

        // While the stored value is empty, it is set to "1" before the dialog is built, so the
        // notice does not appear again while that value stays set.
        if (MyPreferences.get(RESULT_SENDING_SMS_DUPLICATE).equals("")) {
            MyPreferences.set(SmsListActivity.RESULT_SENDING_SMS_DUPLICATE, "1");
            AlertDialog dialog = new AlertDialog.Builder(mActivity).setMessage(R.string.abs_sms_duplicate).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show(); try {
                // Fonts are set after show() because the dialog's button and message views exist
                // only once it is shown; any failure here is ignored.
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
            } catch (Exception ex) {

            }

        }




    }


    /**
     * Requests one page: with reload it resets the flags, advances the generation and asks for
     * page 0, and the response replaces the list; otherwise it appends a null loading row, and the
     * response replaces that row with the new items.
     */
    public void selectFromServer(final boolean reload){
        if (reload)
        {
            mCompleteLoadData = false;
            mIsLoading = true;
            mRequestGeneration++;
        }
        // Computed before the loading row is appended so the row is not counted; e.g. 40 loaded
        // rows with page size 20 give page index 40/20 = 2.
        int currentPageIndex = mSmsList.size()/mPageSize;
        if (reload)
            currentPageIndex = 0;
        else
        {
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size()-1);
        }
        // Captured per request so the callbacks can tell whether a newer reload has started since.
        final int generation = mRequestGeneration;
        // Both callbacks repost their work with runOnUiThread because they change mSmsList and
        // notify the adapter.
        mWebService = SmsSender.GetSms(mActivity, currentPageIndex ,mPageSize,"", "", new SmsSender.getSmslistCallback() {
            @Override
            public void success(final int count, final Sms[] items, final Boolean access) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Dropping outdated responses keeps a slow earlier page from being merged
                        // into, or wiping, the results of a newer reload.
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        // Without access, a non-cancelable dialog closes the screen on OK; the
                        // list is still filled below.
                        if (!access) {
                            AlertDialog dialog1 = new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    mActivity.finish();
                                }
                            }).show();
                        }

                        // A reload clears everything, including the initial placeholder; a page
                        // load removes the loading row appended in selectFromServer, which is last
                        // because no other load starts while mIsLoading is set.
                        if (reload)
                            mSmsList.clear();
                        else
                            mSmsList.remove(mSmsList.size() - 1);

                        mSwipeRefreshLayout.setRefreshing(false);
                        mSmsList.addAll(Arrays.asList(items));
                        mPpostsAdapter.notifyDataSetChanged();
                        // Reopens scroll-triggered paging now that this response is handled.
                        mPpostsAdapter.setLoaded(false);
                        // Paging stops once all rows are in: with count 45, pages of 20, 20 and 5
                        // give 45 >= 45; a count of 0 with no items also completes at once.
                        if (mSmsList.size() >= count) {
                            mCompleteLoadData = true;
                        }
                    }
                });

            }
            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        // Removes a trailing loading row if one is there; after a failed first
                        // load the list [null] becomes empty.
                        if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                            mSmsList.remove(mSmsList.size() - 1);
                            mPpostsAdapter.notifyDataSetChanged();
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        mPpostsAdapter.setLoaded(false);
                        // The server's error message is shown for 3000 ms.
                        Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                    }
                });
            }

        });
    }


    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SEND_SMS) {
            if (resultCode == REQUEST_SEND) {
                // The snackbar is posted after a 500 ms delay through Utility.setTimeOut.
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_send_success_sms),3000);
                    }
                });
            }
            if(resultCode == REQUEST_FAILD_SEND_SMS){
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email),3000);
                    }
                });
            }
            if (resultCode == REQUEST_CANCELE) {

            }
        }
        // Runs for every result from this request code, cancel included, so the list is refreshed
        // each time SmsActivity returns.
        selectFromServer(true);
    }

    @Override
    protected void onDestroy() {
        // The receiver registered in onCreate lives as long as this screen.
        unregisterReceiver(broadcastReceiver);
        super.onDestroy();
    }




    /**
     * Renders mSmsList directly from the outer activity: null rows as loading rows, Id 0 rows as
     * empty-state rows, all others as SMS rows. The constructor hooks the scroll listener onto
     * mRecyclerView, so that view must be assigned before the adapter is built.
     */
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Refreshed from the layout manager on every scroll event before the load-more check.
         */
        private int totalItemCount ,lastVisibleItem;
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private OnLoadMoreListener mOnLoadMoreListener;
        private View view;
        private Context context;

        public SmsAdaptor(Context context) {
            this.context=context;

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 40 rows and last visible index 35, 40 <= 35 + 5 triggers a
                    // load; at index 34, 40 <= 39 does not.
                    if (!mIsLoading &&  !mCompleteLoadData &&  totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if(mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // selectFromServer(false) does not set the flag itself, so this assignment
                        // is what blocks repeated triggers while the page is in flight.
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Writes the activity-level flag shared with the scroll listener and selectFromServer.
         */
        public void setLoaded(boolean isLoading) {
            mIsLoading = isLoading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The null check comes first so Id is never read from a loading row.
            if (mSmsList.get(position) == null)
                return VIEW_TYPE_LOADING;

            if (mSmsList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;

            return VIEW_TYPE_ITEM;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            // Not reached, since getItemViewType returns only the three types handled above.
            return null;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows only show their progress view and need no data bound.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                Sms item = mSmsList.get(position);
                if (item.Id == 0) {
                    EmptyViewHolder emptyView = (EmptyViewHolder) holder;
                    emptyView.setupUi();
                } else {
                    // A blank subject, whitespace included, shows the untitled placeholder string
                    // instead.
                    if (item.Subject.trim().equals(""))
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                    else
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, item.Subject);

                    // Rows linked to a customer show the customer's name; otherwise the message
                    // content fills that line.
                    if (item.IdCustomer != 0)
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, item.NameCustomer);
                    else
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, item.Content);

                    FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime ,item.DateTime);

                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(item.SmsMode))
                            .paddingDp(10)
                            .sizeDp(40)
                            .backgroundColorRes(R.color.colorWhite)
                            .color(getColor(item.SmsMode))
                            .roundedCornersDp(20));

                    ((PostsViewHolder) holder).position = position;
                }
            }
        }

        /**
         * Groups SmsMode values into four icons: 7 and 10, 1 and 11, 2, 5 and 6, and every other
         * value; getColor uses the same grouping, so a change to one must be matched in the other.
         */
        private IIcon getIcon(int smsMode){
            if (smsMode == 7 || smsMode == 10){
                return CommunityMaterial.Icon.cmd_check;
            }else  if (smsMode == 1 || smsMode == 11){
                return CommunityMaterial.Icon.cmd_comment_alert_outline;
            }else  if (smsMode == 2 || smsMode == 5 || smsMode == 6){
                return CommunityMaterial.Icon.cmd_content_save;
            }else
                return CommunityMaterial.Icon.cmd_close;
        }

        /**
         * Picks the icon tint for each SmsMode group in getIcon, with the last color for every
         * unlisted mode.
         */
        private int getColor(int smsMode){
            if (smsMode == 7 || smsMode == 10){
                return Color.parseColor("#4CAF50");
            }else  if (smsMode == 1 || smsMode == 11){
                return Color.parseColor("#4F9CC0");
            }else  if (smsMode == 2 || smsMode == 5 || smsMode == 6){
                return Color.parseColor("#C78A30");
            }else
                return Color.parseColor("#c73333");
        }


        @Override
        public int getItemCount() {
            int n =0;
            try{
                n = mSmsList.size();
            }catch (Exception e){

            }
            return n;
        }


        /**
         * Shown for rows whose Id is 0; setupUi fills in a grey search icon and the no-SMS message
         * text.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public EmptyViewHolder(View view) {
                super(view);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_dont_send_sms));
            }
        }


        /**
         * Loading row; its progress wheel is only looked up, never bound.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;
            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Row for one SMS; the click handlers read mSmsList at the position stored by the latest
         * onBindViewHolder, which updates it whenever the holder is recycled.
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public ImageView imgIcon;
            public TextView txtTitle;
            public RelativeLayout layout;
            public TextView txtFrom;
            public TextView txtDateTime;
            private int position;

            public PostsViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtFrom = (TextView) itemView.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);

                RelativeLayout layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                // A tap opens SmsDetailsActivity with the row's id and subject and logs an
                // analytics event.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sms sms = mSmsList.get(position);
                        Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                        intent.putExtra("id", sms.Id);
                        intent.putExtra("subject", sms.Subject);
                        startActivity(intent);
                        AnalyticsUtility.setEvent(mActivity, "Sms", "show details sms");
                    }
                });

                // A long press offers one option keyed "duplicate", which opens SmsActivity with
                // the same id and subject for a result, so the list reloads afterwards; returning
                // true consumes the press so no tap follows.
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        final List<String[]> list = new LinkedList<>();
                        list.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                        Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (list.get(which)[0].equals("duplicate")) {
                                    Sms sms = mSmsList.get(position);
                                    Intent intent = new Intent(mActivity, SmsActivity.class);
                                    intent.putExtra("id", sms.Id);
                                    intent.putExtra("subject", sms.Subject);
                                    startActivityForResult(intent, REQUEST_SEND_SMS);
                                }
                            }
                        });

                        return true;
                    }
                });

            }
        }
    }

    /**
     * Called by the adapter's scroll listener when more rows are needed; the activity's
     * implementation loads the next page.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }


}
