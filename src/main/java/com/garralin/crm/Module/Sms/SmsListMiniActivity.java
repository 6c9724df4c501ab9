/*
 * Shows a paged, pull-to-refresh list of SMS records fetched through SmsSender.GetSms for the mode
 * passed in the launching intent, and opens SmsDetailsActivity when a row is tapped. The activity
 * owns the shared list mSmsList and the flags mIsLoading and mCompleteLoadData. The inner adapter
 * reads that list to render rows, and its scroll listener flips the flags to ask for the next
 * page. A null entry in the list stands for a loading row, and an entry with Id 0 renders as an
 * empty-state row. Each reload bumps a generation counter so that replies to older requests are
 * dropped when they arrive.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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

public class SmsListMiniActivity extends AppCompatActivity {
    /**
     * Intent extra keys read in onCreate: the mode string is passed unchanged to every server
     * request, and the title string is shown in the toolbar.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "formTitle";
    private String mTitle;
    private String mMode;
    private Context mContext;
    private Activity mActivity;
    private TextView toolbar_title;
    private FrameLayout btnBack, searchButton;
    private ImageView btnBackImage, searchButtonImg;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private WebService mWebService;
    int mCustCode;
    /**
     * The scroll listener requests the next page once the last visible position is within this
     * many rows of the end of the list.
     */
    private int visibleThreshold = 5;
    /**
     * mIsLoading blocks new load-more requests while one is pending, and mCompleteLoadData stops
     * paging once the list holds the server's reported total; both are written by the activity and
     * by the adapter.
     */
    boolean mIsLoading, mCompleteLoadData;
    /**
     * Incremented on each reload; callbacks capture the value at request time and do nothing if it
     * has changed since.
     */
    private int mGeneration;
    private final int SMS_MODE_SEND = 0, SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1, STATUS_NOT_SEND = 0;

    private RecyclerView mRecyclerView;
    private SmsAdaptor mPpostsAdapter;
    /**
     * Backs the adapter directly; besides Sms rows it may hold null entries, which render as a
     * loading row.
     */
    private ArrayList<Sms> mSmsList = new ArrayList<>();
    /**
     * Page size sent to the server, and also the divisor that turns the current list length into
     * the next page index.
     */
    private int mPageSize = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_list_mini);
        mContext = getBaseContext();
        mActivity = this;

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        Bundle extras = getIntent().getExtras();
        // Without extras, mMode and mTitle stay null.
        if (extras != null) {
            mMode = extras.getString(EXTRA_MODE);
            mTitle = extras.getString(EXTRA_TITLE);
        }

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, mTitle);

        FrameLayout btnBack = (FrameLayout) findViewById(R.id.back_button);
        ImageView btnBackImage = (ImageView) findViewById(R.id.back_button_img);
        btnBackImage.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnBackImage);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        //paging
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPpostsAdapter = new SmsAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);
        // Starts as loading so the scroll listener cannot request a second page before the first
        // reply arrives; setLoaded(false) in the callbacks reopens it.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mPpostsAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer(false);
            }
        });
        // Pull-to-refresh always reloads from page 0.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        // Seeds one null entry so the loading row is visible until the first reply; the reload
        // path clears it on success.
        mSmsList.add(null);
        selectFromServer(true);
    }

    /**
     * Requests one page from the server. With reload true it fetches page 0 and, on success,
     * replaces the whole list. Otherwise it appends a null loading row, asks for the page after
     * the rows already held, and on success swaps that row for the results.
     */
    public void selectFromServer(final boolean reload) {
        // The page index is the number of full pages held, e.g. 10 rows with a page size of 5
        // gives page 2. It is computed before the loading row is appended, so the placeholder
        // never shifts the index.
        int index = mSmsList.size() / mPageSize;
        if (reload) {
            // Invalidates any reply still pending from an earlier request, including a load-more
            // whose loading row then stays until this reload clears the list.
            mGeneration++;
            mIsLoading = true;
            mCompleteLoadData = false;
            index = 0;
        } else {
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size() - 1);
        }

        // Copied into a final local so both callbacks can compare it with the field when they run.
        final int generation = mGeneration;
        mWebService = SmsSender.GetSms(mActivity, index ,mPageSize,"",mMode, new SmsSender.getSmslistCallback() {
            @Override
            public void success(final int totalRecored, final Sms[] result, final Boolean access) {
                // The reply is handled on the UI thread because it changes the list, the adapter
                // and the refresh indicator.
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (generation != mGeneration) return;
                        // When the server reports no access, a non-cancelable dialog is shown
                        // whose OK button finishes the activity; the reply is still merged into
                        // the list below.
                        if (access == false) {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            mActivity.finish();
                                        }
                                    })
                                    .show();
                        }

                        // A reload drops everything held, including the initial null seed; a
                        // load-more removes only the trailing loading row added when the request
                        // was made.
                        if (reload) {
                            mSmsList.clear();
                        } else {
                            mSmsList.remove(mSmsList.size() - 1);
                        }
                        mSwipeRefreshLayout.setRefreshing(false);
                        mSmsList.addAll(Arrays.asList(result));
                        mPpostsAdapter.notifyDataSetChanged();
                        // Clears mIsLoading so the next scroll near the end can request another
                        // page.
                        mPpostsAdapter.setLoaded(false);

                        // Once the list reaches the server's total, e.g. 12 rows held against a
                        // total of 12, paging stops until a reload resets the flag.
                        if (mSmsList.size() >= totalRecored) {
                            mCompleteLoadData = true;
                        }
                    }
                });
            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (generation != mGeneration) return;
                        mSwipeRefreshLayout.setRefreshing(false);
                        // Removes the loading row only when the last entry is one. After removal
                        // the list size equals the removed row's old position, which is why that
                        // size is passed to notifyItemRemoved.
                        if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                            mSmsList.remove(mSmsList.size() - 1);
                            mPpostsAdapter.notifyItemRemoved(mSmsList.size());
                        }
                        mPpostsAdapter.setLoaded(false);
                        Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }

    /**
     * Renders mSmsList as three row kinds and triggers load-more from its own scroll listener. It
     * keeps no copy of the data, so every change to the list must be followed by a notify call.
     */
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private OnLoadMoreListener mOnLoadMoreListener;
        private int lastVisibleItem, totalItemCount;
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private View view;
        private Context context;


        public SmsAdaptor(Context context) {
            super();
            this.context = context;
            // Registered in the constructor, so mRecyclerView must already be assigned before the
            // adapter is created, as onCreate does.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Example: with 10 items and the last visible position at 5, 10 <= 5 + 5 fires
                    // a request. mIsLoading is set right after, so further scroll events do
                    // nothing until a reply calls setLoaded(false).
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Writes the activity's mIsLoading; the callbacks pass false once a reply has been
         * handled.
         */
        public void setLoaded(boolean isLoaded) {
            mIsLoading = isLoaded;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        /**
         * A null entry maps to the loading row and an Sms with Id 0 to the empty-state row; any
         * other entry is a normal item.
         */
        @Override
        public int getItemViewType(int position) {
            if (mSmsList.get(position) == null)
                return VIEW_TYPE_LOADING;
            if (mSmsList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;
            return VIEW_TYPE_ITEM;
        }

        /**
         * Each view type gets its own layout and holder; null is returned only for a type that
         * getItemViewType never produces.
         */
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
            return null;
        }

        /**
         * Loading rows need no binding. For item rows, the title falls back to a "no title" string
         * when the trimmed subject is blank. The second line shows the customer name when
         * IdCustomer is set and the message content otherwise. The icon and its tint come from
         * SmsMode, and the holder records its position for the click handler.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                return;
            }
            final Sms sms = mSmsList.get(position);

            if (sms.Id == 0) {
                ((EmptyViewHolder) holder).setupUi();
            } else {
                if (sms.Subject.trim().equals(""))
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                else
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, sms.Subject);

                if (sms.IdCustomer != 0)
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, sms.NameCustomer);
                else
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, sms.Content);

                FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, sms.DateTime);
                ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(sms.SmsMode)).paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorWhite).color(getColor(sms.SmsMode)).roundedCornersDp(20));
                ((PostsViewHolder) holder).position = position;
            }
        }

        /**
         * Groups SmsMode values into three sets plus a default. getColor uses the same grouping,
         * so a change to one switch needs the matching change in the other.
         */
        private IIcon getIcon(int smsMode) {
            switch (smsMode) {
                case 1:
                case 11:
                    return CommunityMaterial.Icon.cmd_comment_alert_outline;
                case 7:
                case 10:
                    return CommunityMaterial.Icon.cmd_check;
                case 2:
                case 5:
                case 6:
                    return CommunityMaterial.Icon.cmd_content_save;
                default:
                    return CommunityMaterial.Icon.cmd_close;
            }
        }

        /**
         * Each group gets its own tint, and any mode outside the listed cases falls back to the
         * default tint, which pairs with the close icon from getIcon.
         */
        private int getColor(int smsMode) {
            switch (smsMode) {
                case 1:
                case 11:
                    return Color.parseColor("#4F9CC0");
                case 7:
                case 10:
                    return Color.parseColor("#4CAF50");
                case 2:
                case 5:
                case 6:
                    return Color.parseColor("#C78A30");
                default:
                    return Color.parseColor("#c73333");
            }
        }

        /**
         * The size includes any trailing null loading row, so the placeholder is rendered as a
         * row.
         */
        @Override
        public int getItemCount() {
            try {
                return mSmsList.size();
            } catch (Exception e) {
                return 0;
            }
        }

        //region Holder
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View v) {
                super(v);

                progressBar = (ProgressWheel) v.findViewById(R.id.progressBar1);
            }
        }

        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle, txtFrom, txtDateTime;
            public ImageView imgIcon;
            public RelativeLayout layout;
            /**
             * Written on each bind; the click listener reads the Sms at this index from the shared
             * list at click time.
             */
            private int position;

            public PostsViewHolder(View v) {
                super(v);
                layout = (RelativeLayout) v.findViewById(R.id.layout);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                txtFrom = (TextView) v.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) v.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

                RelativeLayout itemSms = (RelativeLayout) v.findViewById(R.id.layout);
                // Attached once when the holder is created, so it relies on the position stored by
                // the latest bind. It opens SmsDetailsActivity with the record's id and subject as
                // extras, then logs an analytics event.
                itemSms.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Sms sms = mSmsList.get(position);
                        Intent smsDIntent = new Intent(mActivity, SmsDetailsActivity.class);
                        smsDIntent.putExtra("id", sms.Id);
                        smsDIntent.putExtra("subject", sms.Subject);
                        startActivity(smsDIntent);
                        AnalyticsUtility.setEvent(mActivity, "Sms", "show details sms");
                    }
                });
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View v) {
                super(v);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the empty-state row with a fixed search icon and a fixed message string; it
             * ignores the entry's other fields.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_dont_send_sms));
            }
        }
        //endregion
    }

    /**
     * Implemented in onCreate to call selectFromServer(false); the adapter's scroll listener
     * invokes it.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
