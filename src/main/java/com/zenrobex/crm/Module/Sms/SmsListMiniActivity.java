/*
 * Shows a paged, pull-to-refresh list of SMS records from the server for the mode passed in the
 * launching intent, and opens a details screen when a row is tapped. onCreate wires the toolbar,
 * the RecyclerView and its adapter, then asks for page zero. Later pages are asked for by the
 * adapter's scroll listener through OnLoadMoreListener, and swipe-to-refresh starts again from
 * page zero. The activity and the inner adapter share mSmsList and the mIsLoading and
 * mCompleteLoadData flags. A null entry in the list is a loading row, and mIsLoading stays true
 * from the start of a request until a success or error callback clears it on the UI thread.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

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

public class SmsListMiniActivity extends AppCompatActivity {

    /**
     * Intent extra keys read in onCreate: the mode is passed unchanged to SmsSender.GetSms, and
     * the title is shown in the toolbar.
     */
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "formTitle";
    private Context mContext;
    private Activity mActivity;
    private TextView toolbar_title;
    private FrameLayout searchButton, btnBack;
    private ImageView searchButtonImg, btnBackImage;
    private SmsAdaptor mPpostsAdapter;
    private RecyclerView mRecyclerView;
    private WebService mWebService;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    private String mMode, mTitle;
    /**
     * How many rows before the end of the list the user may scroll to before the next page is
     * requested.
     */
    private int visibleThreshold = 5;

    /**
     * The adapter calls this when scrolling nears the end; onCreate supplies
     * selectFromServer(false) as the implementation.
     */
    public static interface OnLoadMoreListener {

        public abstract void onLoadMore();

    }

    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;
    /**
     * Rows in display order, read directly by the adapter; a null entry is drawn as a loading row
     * rather than a record.
     */
    private ArrayList<Sms> mSmsList = new ArrayList<Sms>();
    /**
     * Rows asked for per request; dividing the list size by this value also gives the next page
     * index.
     */
    private int mPageSize = 5;
    int mCustCode;
    boolean mIsLoading, mCompleteLoadData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_list_mini);
        mContext = getBaseContext();
        mActivity = this;
        Utility.changeStatusColor(this, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mMode = extras.getString(EXTRA_MODE);
            mTitle = extras.getString(EXTRA_TITLE);
        }
        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, mTitle);
        btnBack = (FrameLayout) findViewById(R.id.back_button);
        btnBackImage = (ImageView) findViewById(R.id.back_button_img);
        btnBackImage.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(icon -> {
            icon.setColorList(ColorStateList.valueOf(Color.WHITE));
            icon.setSizeXPx(56);
            icon.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnBackImage);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mPpostsAdapter = new SmsAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts true so that scroll events during the first load cannot trigger a load-more
        // request.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mPpostsAdapter.setOnLoadMoreListener(() -> selectFromServer(false));
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // Shows a loading row while the first page is fetched; the reload's success clears it and
        // its error removes it.
        mSmsList.add(null);
        selectFromServer(true);
    }

    public void selectFromServer(boolean reload) {
        // Computed before a placeholder is appended below, so with 10 loaded rows and a page size
        // of 5 the next page is 2; on the first call the size is 1 from the initial null, and
        // reload forces 0 anyway.
        int pageIndex = mSmsList.size() / mPageSize;
        if (reload) {
            // A request still running would answer for the list this reload replaces.
            if (mWebService != null)
                mWebService.cancel();
            mIsLoading = true;
            pageIndex = 0;
            mCompleteLoadData = false;
        } else {
            // Load-more appends its own loading row, and the matching callback removes exactly one
            // trailing row.
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size() - 1);
        }
        // The returned request is kept so that a later reload can cancel it.
        mWebService = SmsSender.GetSms(mActivity, pageIndex, mPageSize, "", mMode, new SmsSender.getSmslistCallback() {
            @Override
            public void success(final int totalCount, final Sms[] list, final Boolean isAllowed) {
                mActivity.runOnUiThread(() -> {
                    // The dialog cannot be dismissed except by its button, which closes the
                    // activity; the list update below still runs.
                    if (!isAllowed) {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false)
                                .setPositiveButton(R.string.abc_ok, (dialog, which) -> mActivity.finish())
                                .show();
                    }
                    // A reload drops every row, including any loading row; a load-more drops only
                    // the placeholder it appended.
                    if (reload) {
                        mSmsList.clear();
                    } else {
                        mSmsList.remove(mSmsList.size() - 1);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);

                    mSmsList.addAll(Arrays.asList(list));
                    mPpostsAdapter.notifyDataSetChanged();
                    mPpostsAdapter.setLoaded(false);
                    // The server's total decides when paging stops: with a total of 12 and a page
                    // size of 5, pages of 5, 5 and 2 give 12 rows, so no further request is made.
                    if (mSmsList.size() >= totalCount) {
                        mCompleteLoadData = true;
                    }
                });

            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Only a trailing null is removed, so loaded records stay in place when a
                    // request fails.
                    if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                        mSmsList.remove(mSmsList.size() - 1);
                        // After the removal the size equals the removed row's index: 11 rows with
                        // the placeholder at 10 become 10, and row 10 is reported removed.
                        mPpostsAdapter.notifyItemRemoved(mSmsList.size());
                    }
                    // The list size is unchanged by a failure, so the next qualifying scroll
                    // retries the same page index.
                    mPpostsAdapter.setLoaded(false);
                    Utility.showSnackBar(mSwipeRefreshLayout, error, 3000);
                });
            }
        });
    }

    /**
     * Draws mSmsList from the outer activity and triggers load-more from scrolling; it keeps no
     * copy of the data, so every change to the list must be followed by a notify call.
     */
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        private View view;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Values cached from the most recent scroll event.
         */
        private int lastVisibleItem, totalItemCount;

        public SmsAdaptor(Context context) {
            this.context = context;
            // The constructor attaches the scroll listener to mRecyclerView, so that field must be
            // assigned before the adapter is created, as onCreate does.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 20 rows, the last visible position at 15 and a threshold of 5, 20 is at
                    // most 20, so a load starts; nothing starts while a request is running or once
                    // every row has arrived.
                    if (!mIsLoading && ((!mCompleteLoadData) && (totalItemCount <= (lastVisibleItem + visibleThreshold)))) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // The flag stays set until a response calls setLoaded(false), so
                        // scrolling cannot start a second request for the same page.
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Both server callbacks pass false, which re-enables the scroll trigger.
         */
        public void setLoaded(boolean isLoading) {
            mIsLoading = isLoading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading placeholder; a record whose Id is 0 can only come from
            // the server list and is drawn as the empty-state row.
            if (mSmsList.get(position) == null) {
                return (VIEW_TYPE_LOADING);
            } else if (mSmsList.get(position).Id == 0) {
                return (VIEW_TYPE_EMPTY);
            } else {
                return (VIEW_TYPE_ITEM);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_email_item, parent, false);
                return (new PostsViewHolder(v));
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return (new LoadingViewHolder(v));
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View v = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);
                return (new EmptyViewHolder(v));
            }
            // getItemViewType returns only the three types handled above, so this return is not
            // reached.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // The loading row has nothing to bind; its progress wheel comes from its layout.
            if (holder instanceof SmsAdaptor.LoadingViewHolder) {
                SmsAdaptor.LoadingViewHolder loadingViewHolder = (SmsAdaptor.LoadingViewHolder) holder;
            } else {
                // Reads the row at the holder's current adapter position, so the view type chosen
                // for it decides which holder cast below applies.
                Sms sms = mSmsList.get(holder.getAdapterPosition());
                if (sms.Id == 0) {
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                    emptyViewHolder.setupUi();
                } else {
                    PostsViewHolder postsViewHolder = (PostsViewHolder) holder;
                    // A blank or whitespace-only subject shows the no-title string instead.
                    if (sms.Subject.trim().isEmpty()) {
                        FontFace.instance.setFont(postsViewHolder.txtTitle, getResources().getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(postsViewHolder.txtTitle, sms.Subject);
                    }
                    // A nonzero IdCustomer shows the customer's name in the sender line; otherwise
                    // the message content is shown there.
                    if (sms.IdCustomer != 0) {
                        FontFace.instance.setFont(postsViewHolder.txtFrom, sms.NameCustomer);
                    } else {
                        FontFace.instance.setFont(postsViewHolder.txtFrom, sms.Content);
                    }
                    FontFace.instance.setFont(postsViewHolder.txtDateTime, sms.DateTime);
                    // The icon shape and its tint are both chosen from SmsMode, so getIcon and
                    // getColor must group the mode values the same way.
                    postsViewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(sms.SmsMode)).
                            apply(icon -> {
                                icon.setColorList(ColorStateList.valueOf(getColor(sms.SmsMode)));
                                icon.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                                icon.setSizeXPx(40);
                                icon.setSizeYPx(40);
                                icon.setPaddingPx(10);
                                icon.setRoundedCornerRyPx(20);
                                icon.setRoundedCornerRxPx(20);
                                return null;
                            }));
                    // Stored for the click listener, which reads the row again when tapped.
                    postsViewHolder.position = holder.getAdapterPosition();
                }
            }
        }

        /**
         * Maps mode values to an icon in four groups: 7 or 10, then 1 or 11, then 2, 5 or 6, and
         * every other value falls through to the last icon; for example mode 5 gets the save icon.
         */
        private IIcon getIcon(int smsMode) {
            if (smsMode == 7 || smsMode == 10) {
                return CommunityMaterial.Icon.cmd_check;
            } else if (smsMode == 1 || smsMode == 11) {
                return CommunityMaterial.Icon.cmd_comment_alert_outline;
            } else if (smsMode == 2 || smsMode == 5 || smsMode == 6) {
                return CommunityMaterial.Icon.cmd_content_save;
            } else {
                return CommunityMaterial.Icon.cmd_close;
            }
        }

        /**
         * Uses the same four groups as getIcon, so mode 5 gets the save icon drawn in the third
         * color; a value added to one method must be added to the other.
         */
        private int getColor(int smsMode) {
            if (smsMode == 7 || smsMode == 10) {
                return Color.parseColor("#4CAF50"); //green
            } else if (smsMode == 1 || smsMode == 11) {
                return Color.parseColor("#4F9CC0"); //blue
            } else if (smsMode == 2 || smsMode == 5 || smsMode == 6) {
                return Color.parseColor("#C78A30"); //orange
            } else {
                return Color.parseColor("#c73333"); //red
            }
        }

        @Override
        public int getItemCount() {
            // The count includes null loading rows, because they are drawn as rows too.
            try {
                return mSmsList.size();
            } catch (Exception ex) {
                return 0;
            }
        }

        class PostsViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle, txtFrom, txtDateTime;
            public ImageView imgIcon;

            /**
             * Set on each bind, so it always holds the index of the row this holder last showed.
             */
            private int position;

            public PostsViewHolder(final View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtFrom = (TextView) itemView.findViewById(R.id.txtFrom);
                txtDateTime = (TextView) itemView.findViewById(R.id.txtDateTime);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);

                ((RelativeLayout) itemView.findViewById(R.id.layout)).setOnClickListener(v -> {
                    // The record is looked up when the row is tapped, not when it was bound, so it
                    // is whatever mSmsList holds at that index at that moment.
                    Sms sms = mSmsList.get(position);
                    Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                    // The details screen receives the record's Id and Subject under the keys id
                    // and subject.
                    intent.putExtra("id", sms.Id);
                    intent.putExtra("subject", sms.Subject);
                    startActivity(intent);
                    AnalyticsUtility.setEvent(mActivity, "Sms", "show details sms");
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

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            }

            /**
             * Run on every bind of the empty-state row; it shows a light grey search icon and a
             * fixed message from string resources.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(icon -> {
                    icon.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                    return null;
                }));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_dont_send_sms));
            }

        }
    }
}
