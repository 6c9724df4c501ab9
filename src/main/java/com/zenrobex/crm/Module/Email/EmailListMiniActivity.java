/*
 * Shows a paged, refreshable list of emails fetched from a web service for the mode and title
 * passed in the launching intent. onCreate sets up the toolbar, the RecyclerView and its adapter,
 * then requests the first page through selectFromServer, which calls GetEmail and merges the
 * parsed rows on the UI thread. The activity and adapter share mEmails: a null entry is the
 * loading row at its end, and an item whose ID is 0 draws the empty view. The callbacks set the
 * paging flags mIsLoading and mCompleteLoadData, and the adapter's scroll listener reads them
 * before calling back into selectFromServer(false). Swipe-to-refresh reloads from page 0 and
 * replaces the whole list.
 */
package com.zenrobex.crm.Module.Email;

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

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailListMiniActivity extends AppCompatActivity {
    private Activity mActivity;
    private Context mContext;
    /**
     * Static, so the adapter constructor can reach it; it must be assigned before the adapter is
     * created, and onDestroy clears it.
     */
    public static RecyclerView mRecyclerView;
    private EmailAdaptor mPpostsAdapter;
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_TITLE = "formTitle";
    /**
     * While true the scroll listener requests no further page; the callbacks clear it through
     * setLoaded(false) once a page lands or fails.
     */
    boolean mIsLoading;
    /**
     * Set once the list holds at least the server's total count, which stops further load-more
     * requests until a refresh resets it.
     */
    boolean mCompleteLoadData;
    private String mMode;
    SwipeRefreshLayout mSwipeRefreshLayout;
    private String mTitle;
    private WebService mWebService;
    /**
     * Number of rows from the end at which scrolling triggers the next page request.
     */
    private int visibleThreshold = 5;
    /**
     * Rows in display order; null entries are loading placeholders and must be removed before real
     * rows are counted or appended.
     */
    private ArrayList<EmailItem> mEmails = new ArrayList<>();
    /**
     * Used both as the requested page size and as the divisor that turns the current row count
     * into the next page number.
     */
    private int mPageSize = 10;
    private final int STATUS_DRAFT = 1;                 // if status and status_id == 1 = Draft
    private final int STATUS_READY = 2;                // Ready= 2 = Pending
    private final int STATUS_SENT = 3;                 // Sent = 3 =  Sending
    private final int STATUS_END_SEND = 4;             //if status =4 = end send
    private final int STATUS_UNFINISHED = 5;                // if status =5 = Unfinished
    // end_status :
    private final int END_STATUS_PENDING = 1;          // end_status =1 = Pending
    private final int END_STATUS_RECEIVED = 2;         // end_status =2 = Received
    private final int END_STATUS_NOTSEND = 3;         // end_status =3 = NotSend


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_list_mini);

        mActivity = this;
        mContext = getBaseContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mMode = bundle.getString(EXTRA_MODE);
            mTitle = bundle.getString(EXTRA_TITLE);
        }
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default navigation icon and title are hidden because the layout supplies its own
        // back button and title view.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, mTitle);
        FrameLayout back_btn = findViewById(R.id.back_button);
        ImageView back_button_img = findViewById(R.id.back_button_img);
        back_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            return null;
        }));
        Utility.localizeImageView(mContext, back_button_img);
        back_btn.setOnClickListener(view -> finish());

        // Assigned before the adapter is built, since the EmailAdaptor constructor attaches its
        // scroll listener to this static field.
        mRecyclerView = findViewById(R.id.recycler);
        mPpostsAdapter = new EmailAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);
        // Starts as loading so that scrolls before the first response trigger no extra request.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mPpostsAdapter.setOnLoadMoreListener(() -> selectFromServer(false));
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // Shows the loading row at once; the refresh success clears it along with any other rows.
        mEmails.add(null);
        selectFromServer(true);
    }

    /**
     * Loads one page, replacing the list when isRefresh is true and otherwise appending after a
     * temporary loading row.
     */
    public void selectFromServer(boolean isRefresh) {
        // Integer division of the current row count, taken before a loading row is added; e.g. 20
        // rows with a page size of 10 ask for page 2.
        int pageNum = mEmails.size() / mPageSize;
        if (isRefresh) {
            pageNum = 0;
            // Drops a pending page request so its rows are not applied to the refreshed list.
            if (mWebService != null) {
                mWebService.cancel();
            }
            // A refresh may return fewer rows than before, so completion is judged again from the
            // new response.
            mCompleteLoadData = false;
        } else {
            // Adds the loading row that the success callback later removes as the last element.
            mEmails.add(null);
            mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
        }
        // The returned request is kept so that a refresh or onDestroy can cancel it.
        mWebService = GetEmail(mActivity, pageNum, this.mPageSize, "", mMode, new getEmailslistCallback() {
            @Override
            public void success(int EmailsCount, EmailItem[] emails, Boolean hasAccess) {
                mActivity.runOnUiThread(() -> {
                    // Without access a non-cancelable dialog is shown whose button closes the
                    // activity; the rows below are still applied.
                    if (!hasAccess)
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false)
                                .setPositiveButton(R.string.abc_ok, (dialog, whichButton) -> mActivity.finish()).show();
                    // A refresh discards every row, including the initial loading placeholder; a
                    // load-more drops only the trailing loading row it added.
                    if (isRefresh) {
                        mEmails.clear();
                    } else {
                        mEmails.remove(mEmails.size() - 1);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Rows are appended in server order after the placeholder has been removed, so
                    // the list ends with real items.
                    mEmails.addAll(java.util.Arrays.asList(emails));
                    mPpostsAdapter.notifyDataSetChanged();
                    // Clears mIsLoading so the next scroll near the end can request another page.
                    mPpostsAdapter.setLoaded(false);
                    // EmailsCount is the server's total; e.g. with a total of 23 the list is
                    // complete after the third page brings it to 23 rows.
                    if (mEmails.size() >= EmailsCount) {
                        mCompleteLoadData = true;
                    }
                });
            }

            @Override
            public void error(String message) {
                // Removes the loading row and stops the refresh spinner; paging reopens unless the
                // message is "end".
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // Only a trailing null is removed, because a refresh adds no loading row of
                    // its own.
                    if (!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null) {
                        mEmails.remove(mEmails.size() - 1);
                        // After the removal the size equals the index the loading row had, so that
                        // is the position reported as removed.
                        mPpostsAdapter.notifyItemRemoved(mEmails.size());
                    }
                    if (!"end".equals(message)) {
                        mPpostsAdapter.setLoaded(false);
                    }
                });
            }
        });

    }

    //region Web service get Inbox
    public static WebService GetEmail(Activity activity, int page, int pageSize, final String serech, String type, final getEmailslistCallback callback) {
        // Builds and posts the list request with the page, page size, search text and type as
        // parameters, and returns the request object so the caller can cancel it.
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_10")
                .setParam("pageNum", page)
                .setParam("pageSize", pageSize)
                .setParam("serch", serech)
                .setParam("type", type)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            // "Data" holds at index 0 a nested array carrying the rows and at
                            // index 1 the access flag; "Message" carries the total row count as a
                            // string.
                            JSONArray array = response.getJSONArray("Data");
                            String succes = (String) response.get("Message");
                            Boolean hasAccess = (Boolean) array.get(1);
                            EmailItem[] emails;
                            // A total of zero or less skips parsing and reports an empty array
                            // with that total, so the activity shows no rows.
                            if (Integer.parseInt(succes) > 0) {
                                // The rows arrive as element 1 of the nested array, in a form
                                // whose toString() is JSON text that Gson maps onto EmailItem
                                // fields by name.
                                array = array.getJSONArray(0);
                                Object rowDataJsonString = array.get(1);
                                Gson gson = new Gson();
                                emails = gson.fromJson(rowDataJsonString.toString(), EmailItem[].class);
                                callback.success(Integer.parseInt(succes), emails, hasAccess);
                            } else {
                                emails = new EmailItem[0];
                                callback.success(Integer.parseInt(succes), emails, hasAccess);
                            }

                        } catch (JSONException ex) {
                            // Malformed JSON is reported through the same error path as a failed
                            // request, with the parser's message.
                            callback.error(ex.getMessage());
                        }
                    }

                    @Override
                    public void error(String message) {
                        callback.error(message);
                    }
                }).post();
    }

    /**
     * Results of one list request: the total row count, the rows of this page and whether the user
     * may open this section.
     */
    public interface getEmailslistCallback {
        void success(int count, EmailItem[] Emails, Boolean hasAccess);

        void error(String message);
    }

    /**
     * Gson fills these fields from JSON keys of the same names; an ID of 0 makes the adapter draw
     * the empty view, and toStatus with toEndStatus choose the row icon and its color.
     */
    public static class EmailItem {
        public int ID;
        public int email_To_id;
        public String user;
        public String from;
        public String to_;
        public String cc;
        public String subject;
        public String send_type;
        public String create_date;
        public String create_time;
        public String customerName;
        public int customerid;
        public int toStatus;
        public int toEndStatus;
        public String from_name;
    }

    public class emaildetils {
        int id;
        int status;
        int end_status;
        String to_;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so its callback does not update this finished activity.
        if (mWebService != null) {
            mWebService.cancel();
        }
        // The field is static, so it is cleared only while it still points at this activity's view
        // and not at one set by a newer instance.
        if (mRecyclerView == findViewById(R.id.recycler)) {
            mRecyclerView = null;
        }
    }

    //region Adaptor Email
    class PostsViewHolder extends RecyclerView.ViewHolder {

        public RelativeLayout layout;
        public TextView txtTitle;
        public TextView txtFrom;
        public TextView txtDateTime;
        public ImageView imgIcon;
        private int position;

        public PostsViewHolder(View view) {
            super(view);

            layout = view.findViewById(R.id.layout);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            txtFrom = (TextView) view.findViewById(R.id.txtFrom);
            txtDateTime = (TextView) view.findViewById(R.id.txtDateTime);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

            RelativeLayout mylayout = (RelativeLayout) view.findViewById(R.id.layout);
            // Opens the details screen for the bound row, passing its ID and subject, and logs a
            // view event.
            mylayout.setOnClickListener(v -> {

                EmailItem email = null;
                // position is refreshed on every bind, so the click reads the row currently shown
                // in this holder.
                email = mEmails.get(position);
                Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                intent.putExtra("id", email.ID);
                intent.putExtra("subject", email.subject);
                startActivity(intent);
                AnalyticsUtility.setEvent(mActivity, "Email", "View Details Email");
            });
        }
    }

    /**
     * Holder for null entries in mEmails; it needs no binding.
     */
    class LoadingViewHolder extends RecyclerView.ViewHolder {

        public ProgressWheel progressBar;

        public LoadingViewHolder(View view) {
            super(view);

            progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);

        }
    }

    /**
     * Holder for rows whose ID is 0, showing a no-email message.
     */
    class EmptyViewHolder extends RecyclerView.ViewHolder {

        public TextView txtTitle;
        public ImageView imgIcon;

        public EmptyViewHolder(View view) {
            super(view);
            txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        }

        /**
         * Uses a gray search icon and the localized no-email text; called on each bind.
         */
        void setupUi() {
            imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(drawable -> {
                drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                return null;
            }));
            FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email));
        }
    }

    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Maps mEmails onto three row types and triggers load-more from scrolling through the
     * activity's shared paging flags.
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
            // Registered on the static mRecyclerView, which must already point at this screen's
            // list.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // Fires when the last visible row is within visibleThreshold of the end; e.g.
                    // 10 rows with row 5 visible gives 10 <= 5 + 5, so the next page is requested.
                    if (!mIsLoading && !mCompleteLoadData
                            && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        // End has been reached
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set after the listener runs, so further scroll events are ignored until
                        // a callback calls setLoaded(false).
                        mIsLoading = true;
                    }
                }
            });


        }

        public void setLoaded(boolean isLoaded) {
            mIsLoading = isLoaded;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
            this.mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The null check must come first, because reading ID from a loading row would fail.
            if (mEmails.get(position) == null)
                return VIEW_TYPE_LOADING;
            if (mEmails.get(position).ID == 0) {
                return VIEW_TYPE_EMPTY;
            }
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_email_item, parent, false);

                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);

                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);

                return new EmptyViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Loading rows show a fixed progress wheel, so nothing is bound.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                final EmailItem Item = mEmails.get(position);
                if (Item.ID == 0) {
                    EmptyViewHolder emptyHolder = (EmptyViewHolder) holder;
                    emptyHolder.setupUi();
                } else {
                    // A subject that is empty after trimming shows a localized placeholder title.
                    if (Item.subject.trim().isEmpty()) {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtTitle, Item.subject);
                    }
                    // Rows linked to a customer show the customer name; others show the recipient
                    // address.
                    if (Item.customerid != 0) {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, Item.customerName);
                    } else {
                        FontFace.instance.setFont(((PostsViewHolder) holder).txtFrom, Item.to_);
                    }
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtDateTime, Item.create_date + " " + Item.create_time);
                    ((PostsViewHolder) holder).imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(Item.toEndStatus, Item.toStatus)).apply(drawable -> {
                        drawable.setColorList(ColorStateList.valueOf(getColor(Item.toEndStatus, Item.toStatus)));
                        // The icon is drawn at 40 by 40 pixels with 10 pixels of padding on a
                        // white background.
                        drawable.setSizeXPx(40);
                        drawable.setSizeYPx(40);
                        drawable.setPaddingPx(10);
                        drawable.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                        return null;
                    }));
                    ((PostsViewHolder) holder).position = holder.getAdapterPosition();
                }
            }
        }

        /**
         * Picks an icon from the send status; end status matters only for status 4, where end
         * status 3 gives a close mark and any other value a check mark.
         */
        private IIcon getIcon(int toEndStatus, int toStatus) {
            switch (toStatus) {
                case STATUS_DRAFT:
                    return GoogleMaterial.Icon.gmd_drafts;
                case STATUS_READY:
                    return GoogleMaterial.Icon.gmd_email;
                case STATUS_SENT:
                    return CommunityMaterial.Icon3.cmd_rocket;
                case STATUS_END_SEND:
                    if (toEndStatus == END_STATUS_NOTSEND) {
                        return GoogleMaterial.Icon.gmd_close;
                    } else {
                        return GoogleMaterial.Icon.gmd_check;
                    }
                case STATUS_UNFINISHED:
                    return GoogleMaterial.Icon.gmd_close;
                default:
                    return GoogleMaterial.Icon.gmd_email;
            }
        }

        /**
         * Returns a color for the icon from the send status and, for status 4, from the end
         * status; unknown statuses get white.
         */
        private int getColor(int toEndStatus, int toStatus) {
            switch (toStatus) {
                case STATUS_DRAFT:
                    return Color.parseColor("#c0c04f");
                case STATUS_READY:
                    return Color.parseColor("#4f9cc0");
                case STATUS_SENT:
                    return Color.parseColor("#4f9cc0");
                case STATUS_END_SEND:
                    if (toEndStatus == END_STATUS_NOTSEND) {
                        {
                            return Color.parseColor("#c73333");
                        }
                    } else if (toEndStatus == END_STATUS_PENDING) {
                        return Color.parseColor("#ffeb3b");
                    } else if (toEndStatus == END_STATUS_RECEIVED)
                        return Color.parseColor("#4CAF50");
                case STATUS_UNFINISHED:
                    return Color.parseColor("#c73333");
                default:
                    return Color.WHITE;
            }
        }

        @Override
        public int getItemCount() {
            // Counts loading and empty rows too, since they occupy positions in mEmails.
            try {
                return mEmails.size();
            } catch (Exception ex) {
                return 0;
            }
        }
    }
//endregion
}
