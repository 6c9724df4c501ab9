/*
 * Lists SMS messages from the server page by page, filtered by the text typed in the search box,
 * and opens SmsDetailsActivity for a tapped message. selectFromServer loads the first page on
 * start, on swipe, on a search change and on return from another activity. It loads the next page
 * when SmsAdaptor's scroll listener gets near the end. mSmsList is shared by both paths: a null
 * entry is drawn as the loading row, and an entry whose Id is 0 as the empty-result row.
 * mIsLoading, mCompleteLoadData and mRequestGeneration together stop duplicate page requests and
 * drop answers from older generations.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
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

public class SmsSerchListActivity extends AppCompatActivity {

    private WebService mWebService;
    private Context mContext;
    private Activity mActivity;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private SmsAdaptor mPpostsAdapter;
    private RecyclerView mRecyclerView;


    boolean mIsLoading;
    // Incremented on each first-page request; responses from an older value are ignored.
    private int mRequestGeneration;
    boolean mCompleteLoadData;
    /**
     * How many rows from the end the last visible row may be before the next page is requested.
     */
    private int visibleThreshold = 5;

    private FrameLayout btnClose;
    private ImageView btnCloseImg;

    private FrameLayout btnSearch;
    private ImageView btnSearchImg;

    private TextView txtSearch;


    /**
     * Result codes checked in onActivityResult: the first two each schedule a snackbar, and
     * REQUEST_CANCELE does nothing beyond the reload.
     */
    public static final Integer REQUEST_SEND = 1;
    public static final Integer REQUEST_FAILD_SEND_SMS = -1;
    public static final Integer REQUEST_CANCELE = 0;

    /**
     * Current filter sent with each request. It is set to "" when the box is cleared and changes
     * only to texts of three or more characters.
     */
    private String mSerchItem;
    private int REQUEST_SEND_SMS = 110;
    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;

    private ArrayList<Sms> mSmsList = new ArrayList<Sms>();
    /**
     * Used both as the request's page size and to work out the next page index from the list
     * length.
     */
    private int mPageSize = 20;
    int mCustCode;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_serch_list);

        mContext = getBaseContext();
        mActivity = SmsSerchListActivity.this;
        Utility.changeStatusColor(this, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnClose = findViewById(R.id.btnClose);
        btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                })
        );
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> {
            finish();
        });

        btnSearchImg = findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                })
        );

        //search
        btnSearch = findViewById(R.id.btnSearch);
        mSerchItem = "";
        txtSearch = findViewById(R.id.txtSearch);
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
                String serch = s.toString();
                // One or two characters trigger nothing and keep the previous filter, so the list
                // still shows results for the last longer text. Three or more characters, or an
                // empty box, reload from the first page.
                if (serch.length() >= 3) {
                    mSerchItem = serch;
                    selectFromServer(true);
                } else if (serch.isEmpty()) {
                    mSerchItem = "";
                    selectFromServer(true);
                }

            }
        });

        //config recyclerview
        mRecyclerView = findViewById(R.id.recycler);
        // The adapter's constructor attaches the scroll listener to mRecyclerView, so the
        // RecyclerView has to be found before this line.
        mPpostsAdapter = new SmsAdaptor(SmsSerchListActivity.this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, RecyclerView.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);
        // Starts as true so the scroll listener cannot ask for a second page before the first one
        // arrives. setLoaded(false) in the callbacks clears it.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        // Scrolling near the end passes false, which appends the next page instead of replacing
        // the list.
        mPpostsAdapter.setOnLoadMoreListener(() -> selectFromServer(false));
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        // Log the screen view event
        AnalyticsUtility.setEvent(mActivity, "Sms", "View serch List Sms");

        // This placeholder lasts until the first answer. A successful first-page answer clears the
        // list, and the error path removes a trailing null.
        mSmsList.add(null);//for make progressBar in Restart
        selectFromServer(true);
    }

    //************ Select
    public void selectFromServer(boolean isSwipe) {
        // The next page index comes from the number of rows already loaded and is computed before
        // any loading placeholder is added. With 20 rows and mPageSize 20, it asks for page 1 (the
        // second page).
        int pageIndex = mSmsList.size() / mPageSize;

        // A first-page request resets the paging state and bumps the generation, so the answer to
        // any request still in flight, whether first page or next page, is ignored.
        if (isSwipe) {
            pageIndex = 0;
            mCompleteLoadData = false;
            mIsLoading = true;
            mRequestGeneration++;
        } else {
            // Appending null adds the loading row at the bottom while the next page is fetched;
            // the success path removes it again.
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size() - 1);
        }

        // Captured per request and compared with the field in both callbacks.
        final int generation = mRequestGeneration;
        mWebService = SmsSender.GetSms(mActivity, pageIndex, mPageSize, mSerchItem, "", new SmsSender.getSmslistCallback() {
            @Override
            public void success(int totalCount, Sms[] items, Boolean isValid) {
                mActivity.runOnUiThread(() -> {
                    if (generation != mRequestGeneration)
                        return;
                    // The alert can only be dismissed with OK, which finishes the activity; the
                    // list update below still runs.
                    if (!isValid) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false).setPositiveButton(R.string.abc_ok, (dialogInterface, i) -> mActivity.finish()).show();
                    }

                    // A first-page answer replaces the whole list, including the startup
                    // placeholder.
                    if (isSwipe)
                        mSmsList.clear();
                    else//if Refresh Action dont need to Remove last item was make for loading
                        mSmsList.remove(mSmsList.size() - 1);

                    mSwipeRefreshLayout.setRefreshing(false);
                    mSmsList.addAll(Arrays.asList(items));
                    mPpostsAdapter.notifyDataSetChanged();
                    // Clears mIsLoading so the scroll listener may ask for the next page again.
                    mPpostsAdapter.setLoaded(false);

                    // Paging stops once the rows held reach totalCount. With totalCount 25, the
                    // first page gives 20 rows and the second gives 5, and 25 >= 25 sets
                    // mCompleteLoadData. The next first-page request clears it again.
                    if (mSmsList.size() >= totalCount) {
                        mCompleteLoadData = true;
                    }
                });
            }

            @Override
            public void error(String msg) {
                mActivity.runOnUiThread(() -> {
                    if (generation != mRequestGeneration)
                        return;
                    // Only a trailing null, the loading row, is removed, so a failed request keeps
                    // the rows already shown.
                    if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                        mSmsList.remove(mSmsList.size() - 1);
                        mPpostsAdapter.notifyDataSetChanged();
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    // mIsLoading is cleared on failure too. With the placeholder gone, the list
                    // length is unchanged, so the next scroll near the end asks for the same page
                    // again.
                    mPpostsAdapter.setLoaded(false);
                    Utility.showSnackBar(mSwipeRefreshLayout, msg, 3000);
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Each snackbar is passed to Utility.setTimeOut with 500 instead of being shown at once.
        if (requestCode == REQUEST_SEND_SMS) {
            if (resultCode == REQUEST_SEND) {
                Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_send_success_sms), 3000));
            }
            if (resultCode == REQUEST_FAILD_SEND_SMS) {

                Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email), 3000));
            }
            if (resultCode == REQUEST_CANCELE) {

            }

        }
        // Runs for any request and result code, reloading the first page with the current filter.
        selectFromServer(true);

    }

    //**************** Adaptor
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Chosen per row by getItemViewType from the entry in mSmsList.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        private OnLoadMoreListener mOnLoadMoreListener;
        private int lastVisibleItem, totalItemCount;

        private View view;

        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public RelativeLayout layout;
            /**
             * Adapter position of the bound message, set in onBindViewHolder and read by the click
             * listener attached once in this constructor.
             */
            private int position;
            public ImageView imgIcon;

            public PostsViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtFrom = view.findViewById(R.id.txtFrom);
                txtDateTime = view.findViewById(R.id.txtDateTime);
                imgIcon = view.findViewById(R.id.imgIcon);

                RelativeLayout layout = view.findViewById(R.id.layout);
                // Set once per holder; it looks up the row through position, so it follows the
                // holder when it is rebound to another message.
                layout.setOnClickListener(view1 -> {
                    Sms obj = mSmsList.get(position);
                    Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                    intent.putExtra("id", obj.Id);
                    intent.putExtra("subject", obj.Subject);
                    startActivity(intent);
                });
            }

        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);

                progressBar = view.findViewById(R.id.progressBar1);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View view) {
                super(view);
                txtTitle = view.findViewById(R.id.txtTitle);
                imgIcon = view.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the row drawn for an entry whose Id is 0, with a search icon and the
             * no-results text.
             */
            void setupUi() {
                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                            return null;
                        })
                );
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email_serch));

            }
        }

        private Context context;

        public SmsAdaptor(Context context) {
            this.context = context;

            // The listener stays on the RecyclerView and asks for a page only when none is loading
            // and more remain.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // With 20 rows and the last visible row at position 15, 20 <= 15 + 5 holds and
                    // the next page is requested; at position 14 it is not.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set right after the call, because selectFromServer(false) leaves
                        // mIsLoading untouched; the callbacks clear it through setLoaded(false).
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Writes the activity's mIsLoading directly; the callbacks pass false so the scroll
         * listener can ask for another page.
         */
        public void setLoaded(boolean loaded) {
            mIsLoading = loaded;
        }

        public void setOnLoadMoreListener(final OnLoadMoreListener loadMoreListener) {
            this.mOnLoadMoreListener = loadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the loading row and an entry with Id 0 the empty-result row; any
            // other entry is a message.
            if (mSmsList.get(position) == null)
                return VIEW_TYPE_LOADING;
            else if (mSmsList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;
            else
                return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Stays null only for a view type that getItemViewType never returns.
            RecyclerView.ViewHolder viewHolder = null;

            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);
                viewHolder = new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                viewHolder = new EmptyViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows carry no data, so only message rows and empty rows are bound.
            if (!(holder instanceof LoadingViewHolder)) {
                Sms obj = mSmsList.get(holder.getAdapterPosition());
                if (obj.Id == 0) {
                    ((EmptyViewHolder) holder).setupUi();
                } else {
                    // A blank or whitespace-only subject shows the no-title text instead.
                    if (obj.Subject.trim().isEmpty())
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                    else
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, obj.Subject);

                    FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, obj.Content + "");
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, obj.DateTime);

                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(obj.SmsMode))
                            .apply(iconicsDrawable -> {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(getColor(obj.SmsMode)));
                                iconicsDrawable.setSizeXPx(40);
                                iconicsDrawable.setSizeYPx(40);
                                iconicsDrawable.setPaddingPx(10);
                                iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                                iconicsDrawable.setRoundedCornerRxPx(20);
                                iconicsDrawable.setRoundedCornerRyPx(20);
                                return null;
                            })
                    );
                    ((PostsViewHolder) holder).position = holder.getAdapterPosition();
                }

            } else {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        /**
         * Icon and colour both depend on SmsMode: 7 and 10 get the check icon and the first colour
         * in getColor, and every other value gets the close icon and the second colour.
         */
        private IIcon getIcon(int type) {
            if (type == 7 || type == 10)
                return CommunityMaterial.Icon.cmd_check;
            else
                return CommunityMaterial.Icon.cmd_close;
        }

        private int getColor(int type) {
            if (type == 7 || type == 10)
                return Color.parseColor("#4CAF50");
            else
                return Color.parseColor("#c73333");
        }

        @Override
        public int getItemCount() {
            try {
                return mSmsList.size();

            } catch (Exception error) {
                return 0;
            }
        }
    }

    /**
     * Implemented in onCreate as selectFromServer(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

}
