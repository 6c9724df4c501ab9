/*
 * Searches the user's SMS messages on the server and shows them in a paged list. A trailing null
 * entry acts as a loading row, and an entry whose Id is 0 is shown as a no-results row. Typing
 * three or more characters, clearing the search, pull-to-refresh and any returning activity result
 * all restart from page 0, while scrolling near the end asks SmsAdaptor's listener for the next
 * page. selectFromServer and the scroll listener share mIsLoading and mCompleteLoadData to decide
 * when another page may load, and mRequestGeneration drops replies that a newer restart has
 * overtaken. Tapping a message opens SmsDetailsActivity.
 */
package com.garralin.crm.Module.Sms;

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
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;

public class SmsSerchListActivity extends AppCompatActivity {
    /**
     * Result codes compared against resultCode in onActivityResult for the sending request;
     * REQUEST_CANCELE produces no message.
     */
    public static final Integer REQUEST_SEND = 1;
    public static final Integer REQUEST_FAILD_SEND_SMS = -1;
    public static final Integer REQUEST_CANCELE = 0;
    private Activity mActivity;
    private Context mContext;
    private RecyclerView mRecyclerView;
    private SmsAdaptor mPpostsAdapter;
    private WebService mWebService;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FrameLayout btnClose;
    private TextView txtSearch;
    private FrameLayout btnSearch;
    private ImageView btnSearchImg;
    private ImageView btnCloseImg;
    private String mSerchItem;
    /**
     * Request code checked in onActivityResult before the send result codes are looked at.
     */
    private int REQUEST_SEND_SMS = 110;
    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;
    /**
     * True while a page request is pending, which stops the scroll listener from asking for
     * another page. setLoaded resets it to false on both success and error.
     */
    boolean mIsLoading;
    /**
     * Set once the list holds at least TotalCount entries. It stops further page loads until a
     * restart clears it.
     */
    boolean mCompleteLoadData;
    // Incremented on each first-page request; responses from an older value are ignored.
    private int mRequestGeneration;
    /**
     * Backing list for SmsAdaptor. Null entries are loading rows, and entries with Id 0 are the
     * empty-result row.
     */
    private ArrayList<Sms> mSmsList = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_serch_list);
        this.mContext = getBaseContext();
        this.mActivity = this;
        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().colorRes(R.color.colorGray));
        btnSearch = (FrameLayout)findViewById(R.id.btnSearch);
        // The search term starts empty and is passed to every GetSms call.
        mSerchItem = "";
        txtSearch =(EditText) findViewById(R.id.txtSearch);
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
                String item = s.toString();
                // A term of one or two characters starts no request and leaves the previous term
                // in mSerchItem. Three or more characters, or clearing the box, restart the search
                // from page 0.
                if (item.length() >= 3) {
                    mSerchItem = item;
                    selectFromServer(true);
                }
                else if (item.length() == 0){
                    mSerchItem = "";
                    selectFromServer(true);
                }
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The adapter constructor adds its scroll listener to mRecyclerView, so the recycler must
        // be assigned before the adapter is built.
        mPpostsAdapter = new SmsAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts as loading so the scroll listener cannot request a page before the first reply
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

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
        AnalyticsUtility.setEvent(mActivity, "Sms", "View serch List Sms");
        // A null placeholder shows the loading row until the first reply. That reply is a restart,
        // so it clears the list and the placeholder with it.
        mSmsList.add(null);
        selectFromServer(true);
    }
    /**
     * With more true, the search restarts at page 0 and the list is cleared on reply. With more
     * false, the next page is appended behind a temporary loading row.
     */
    public void selectFromServer(final boolean more) {

        // The page index comes from the current size before any loading row is added. With 20
        // items loaded and a page size of 20 this asks for page 1; with 40 it asks for page 2.
        int pageIndex = mSmsList.size()/mPageSize;
        if (more) {
            mCompleteLoadData = false;
            mIsLoading = true;
            // Bumping the generation makes the replies of every request already in flight be
            // ignored, including a pending next page.
            mRequestGeneration++;
            pageIndex = 0;
        } else {
            // The loading row is appended and announced to the adapter; the success path later
            // removes the last entry as this row.
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size() - 1);
        }
        // Next-page requests reuse the current generation, so a restart issued afterwards discards
        // their reply.
        final int generation = mRequestGeneration;
        mWebService = SmsSender.GetSms(mActivity, pageIndex, mPageSize, mSerchItem, "", new SmsSender.getSmslistCallback() {
            @Override
            public void success(final int TotalCount, final Sms[] items, final Boolean access) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mRequestGeneration) {
                            return;
                        }

                        // When access is false, a non-cancelable dialog ends the activity on OK;
                        // the list below is still filled with the items that arrived.
                        if (!access)
                        {
                            new AlertDialog.Builder(mActivity).
                                    setMessage(R.string.abc_access_invalid_section).setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mActivity.finish();
                                        }
                                    }).show();
                        }
                        // A restart drops all old rows, including the initial loading row; a next
                        // page removes only its own trailing loading row.
                        if (more) {
                            mSmsList.clear();
                        } else {
                            mSmsList.remove(mSmsList.size() - 1);
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSmsList.addAll(Arrays.asList(items));
                        mPpostsAdapter.notifyDataSetChanged();
                        // Clearing mIsLoading lets the scroll listener fire again for the next
                        // page.
                        mPpostsAdapter.setLoaded(false);

                        // Paging stops once the list reaches the server total. For example, with
                        // TotalCount 45 and pages of 20, the sizes go 20, 40 and 45, and the third
                        // reply sets the flag.
                        if (mSmsList.size() >= TotalCount) {
                            mCompleteLoadData = true;
                        }
                    }
                });
            }
            @Override
            public void error(final String message){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (generation != mRequestGeneration) {
                            return;
                        }
                        // Removes the trailing loading row if one is there, so a failed next page
                        // leaves only real rows.
                        if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                            mSmsList.remove(mSmsList.size() - 1);
                            mPpostsAdapter.notifyDataSetChanged();
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Reopens paging, so scrolling again retries the page that failed.
                        mPpostsAdapter.setLoaded(false);
                        Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                    }
                });
            }
        });

    }
    @Override
    protected void onActivityResult(int requestCode, final int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request 110 shows a message, delayed by 500 ms; a result code other than
        // REQUEST_SEND or REQUEST_FAILD_SEND_SMS shows nothing.
        if (requestCode == REQUEST_SEND_SMS) {
            if (resultCode == REQUEST_SEND){
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout,getString(R.string.abc_send_success_sms), 3000);
                    }
                });
            }
            if (resultCode == REQUEST_FAILD_SEND_SMS){
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email), 3000);
                    }
                });
            }
            if (resultCode == REQUEST_CANCELE){
            }

        }
        // Every returning activity result, whatever its request code, reloads the list from page
        // 0.
        selectFromServer(true);

    }
    /**
     * Adapter over mSmsList that also owns the scroll-based paging trigger; the activity's
     * OnLoadMoreListener makes the actual request.
     */
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        private View view;
        private int lastVisibleItem, totalItemCount;
        private OnLoadMoreListener mOnLoadMoreListener;

        public SmsAdaptor(Context mContext) {
            context = mContext;
            // On every scroll, the listener checks whether the last visible position is within
            // visibleThreshold of the end.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener()
            {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy)
                {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 rows and a threshold of 5, scrolling to position 15 gives 20 <= 20
                    // and loads more. mIsLoading is set right after, so further scroll events do
                    // not repeat the request.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)
                            ) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        mIsLoading= true;
                    }
                }
            });
        }
        /**
         * Sets the activity's shared flag, not a field of the adapter.
         */
        public void setLoaded(boolean isloading) {
            mIsLoading = isloading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }
        @Override
        public int getItemViewType(int position) {
            // Null is checked first because the loading row has no Id to read.
            if(mSmsList.get(position) == null)
                return VIEW_TYPE_LOADING;
            else if(mSmsList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;
            else
                return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);

                return new LoadingViewHolder(v);
            }
            else if (viewType == VIEW_TYPE_EMPTY) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);

                return new EmptyViewHolder(v);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Loading rows have nothing to bind; the holder keeps the progress wheel from its
            // layout.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                final Sms item = mSmsList.get(position);
                if (item.Id == 0)
                {
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                    emptyViewHolder.setupUi();
                }
                else
                {
                    // A blank or whitespace-only subject shows the no-title string instead.
                    if (item.Subject.trim().equals("")) {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, item.Subject);
                    }
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, item.Content + "");
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, item.DateTime);
                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(item.SmsMode)).paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorWhite).color(getColor(item.SmsMode)).roundedCornersDp(20));
                    ((PostsViewHolder) holder).position = position;
                }
            }
        }
        /**
         * Modes 7 and 10 get a check icon and every other mode gets a close icon. getColor follows
         * the same split, so the icon and its tint always match.
         */
        private IIcon getIcon(int emailMode)
        {
            if (emailMode == 7 || emailMode == 10) {
                return CommunityMaterial.Icon.cmd_check;
            } else {
                return CommunityMaterial.Icon.cmd_close;
            }
        }
        private int getColor(int emailMode)
        {
            if (emailMode == 7 || emailMode == 10) {
                return Color.parseColor("#4CAF50");
            } else {
                return Color.parseColor("#c73333");
            }
        }

        @Override
        public int getItemCount() {
            try {
                return mSmsList.size();
            } catch (Exception e){
                return 0;
            }
        }
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public ImageView imgIcon;
            public RelativeLayout layout;
            /**
             * Set at bind time and read by the click handler to look up the message in mSmsList.
             */
            private int position;
            public PostsViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtFrom = (TextView) view.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                RelativeLayout layout = (RelativeLayout) view.findViewById(R.id.layout);

                // Opens SmsDetailsActivity with the message Id and Subject as the "id" and
                // "subject" extras.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Sms item = mSmsList.get(position);
                        Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                        intent.putExtra("id", item.Id);
                        intent.putExtra("subject", item.Subject);
                        startActivity(intent);

                    }
                });
            }
        }
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;
            public EmptyViewHolder(View view) {
                super(view);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }
            /**
             * Fills the no-results row with a search icon and the no-match string.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email_serch));
            }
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
     * Implemented by the activity to fetch the next page and called from SmsAdaptor's scroll
     * listener.
     */
    public interface OnLoadMoreListener
    {
        void onLoadMore();
    }

    /**
     * Number of rows from the end at which the next page is requested.
     */
    private int visibleThreshold = 5;
    /**
     * Items per page; it is also the divisor that turns the current list size into a page index.
     */
    private int mPageSize = 20;
}
