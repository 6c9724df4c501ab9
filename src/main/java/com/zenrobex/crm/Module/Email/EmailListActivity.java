/*
 * Shows the user's email records in a paged, pull-to-refresh list and opens the compose, search
 * and details screens from it. Pages of ten are fetched through GetEmail, which posts action
 * RVCRM_08_10 and parses the reply into EmailItem arrays. selectFromServer merges those arrays
 * into mEmails, where a null entry is a loading row and an item with ID 0 is an empty-state row.
 * The adapter's scroll listener asks for the next page, and it uses the activity's mIsLoading and
 * mCompleteLoadData to decide when paging may run. Returning from compose always triggers a full
 * reload, and onDestroy cancels the pending request.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmailListActivity extends AppCompatActivity {
    /**
     * Static, so every instance shares it. The adapter constructor reads it, so it must be
     * assigned before the adapter is built, and onDestroy clears it only when it belongs to the
     * activity being destroyed.
     */
    public static RecyclerView mRecyclerView;
    /**
     * Result codes expected from the compose screen. Their values equal the platform's
     * RESULT_FIRST_USER (1), RESULT_OK (-1) and RESULT_CANCELED (0), so a compose screen closed by
     * back without setting a result arrives here as REQUEST_CANCELE.
     */
    public static final Integer REQUEST_SEND = 1;
    public static final Integer REQUEST_FAILD = -1;
    public static final Integer REQUEST_CANCELE = 0;
    public static String RESULT_SENDING_EMAIL_BROADCAST = "result_sending_email_broadcast";
    /**
     * Preference key: an empty stored value means the one-time duplicate notice in onCreate has
     * not been shown yet.
     */
    public static String RESULT_SENDING_EMAIL_DUPLICATE = "duplicate_email";
    private Context mContext;
    private AppCompatActivity mActivity;
    private WebService mWebService;
    private EmailAdaptor mPpostsAdapter;
    /**
     * Paging gates shared with the adapter. mIsLoading blocks scroll-triggered page requests while
     * one is pending or a reload runs, and mCompleteLoadData stops them once the list holds as
     * many items as the server's total count.
     */
    boolean mIsLoading, mCompleteLoadData;
    private FloatingActionButton mFab;
    private DrawerLayout mNavigation;
    /**
     * The next page is requested when the last visible row is within this many rows of the list's
     * end.
     */
    private int visibleThreshold = 5;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backing list for the adapter. A null entry is a loading row and is removed or cleared again
     * when a response or error arrives.
     */
    private ArrayList<EmailItem> mEmails = new ArrayList<>();
    /**
     * Also used to derive the page number from how many items are already loaded.
     */
    private int mPageSize = 10;
    /**
     * Values of EmailItem.toStatus that pick the row icon and colour.
     */
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;
    /**
     * Values of EmailItem.toEndStatus, consulted only when toStatus equals STATUS_END_SEND.
     */
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;
    /**
     * Request code for the compose screen, whether it is opened empty from the FAB or as a
     * duplicate from a long press.
     */
    private int REQUEST_SEND_EMAIL = 110;
    private BroadcastReceiver broadcastReceiver;
    String state = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Utility.changeLanguage(EmailListActivity.this);
        setContentView(R.layout.activity_email_list);
        mActivity = this;
        mContext = getBaseContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Drops the toolbar's own navigation icon; the drawer opens instead from the custom
        // back_button frame wired below.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        FontFace.instance.setFont((TextView) findViewById(R.id.toolbar_title), getString(R.string.abc_email_boox));
        mNavigation = findViewById(R.id.drawer_layout);
        FrameLayout drawer_button = findViewById(R.id.back_button);
        ((ImageView)findViewById(R.id.drawer_button_img)).setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(iiconicsDrawable -> {
            iiconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            return null;
        }));
        drawer_button.setOnClickListener(view -> mNavigation.openDrawer(Gravity.START));
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(MainNavigationDrawer.MENU_ID_EMAIL);
        FrameLayout search_button = findViewById(R.id.search_button);
        ((ImageView)findViewById(R.id.search_button_img)).setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iiconicsDrawable -> {
            iiconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            return null;
        }));
        search_button.setOnClickListener(v -> startActivity(new Intent(mActivity, EmailSearchListActivity.class)));
        mFab = findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(iiconicsDrawable -> {
            iiconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            return null;
        }));
        // Compose is started for a result so onActivityResult can report the outcome and reload
        // the list.
        mFab.setOnClickListener(v -> startActivityForResult(new Intent(mContext, EmailActivity.class), REQUEST_SEND_EMAIL));
        //------------------- RecyclerView and SwipeRefresh -------------
        mRecyclerView = findViewById(R.id.recycler);
        // Created after mRecyclerView is assigned, because the adapter's constructor attaches its
        // scroll listener to that static field.
        mPpostsAdapter = new EmailAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);
        // Blocks scroll paging until the first response arrives; success then clears the flag
        // through setLoaded(false).
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mPpostsAdapter.setOnLoadMoreListener(() -> selectFromServer(false));
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        // Placeholder loading row shown while the first page loads. A successful reload clears it,
        // and an error removes it.
        mEmails.add(null);
        //-----------------------------------------------------------
        selectFromServer(true);
        AnalyticsUtility.setEvent(mActivity, "email", "View List Send Email");
        // Marks the notice as shown before displaying it, so it appears only while the stored
        // value is empty.
        if (MyPreferences.get(RESULT_SENDING_EMAIL_DUPLICATE).isEmpty()) {
            MyPreferences.set(RESULT_SENDING_EMAIL_DUPLICATE, "1");
            AlertDialog dialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abs_email_duplicate)
                    .setPositiveButton(R.string.abc_ok, (dialog1, which) -> dialog1.dismiss())
                    .show();
            // Styling the dialog's button and message is best effort; any exception is swallowed
            // and the dialog keeps its default font.
            try {
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
            } catch (Exception ignored) {
            }
        }

    }

    //----------------------- WebServices ----------------------
    public void selectFromServer(boolean isReload) {
        // Loads one page into mEmails, or page 0 on reload. The page index is the loaded count
        // divided by the page size, taken before the loading row is appended: 20 items with a size
        // of 10 request page 2.
        int PAGENUM = (mEmails.size() / mPageSize);

        if (isReload) {
            // A reload restarts at page 0 and lets paging resume once its response succeeds.
            PAGENUM = 0;
            mCompleteLoadData = false;
            // Blocks page requests until the reload returns.
            mPpostsAdapter.setLoaded(true);
        } else {
            // Appends a trailing loading row; the response handlers remove it again.
            mEmails.add(null);
            mPpostsAdapter.notifyItemInserted(mEmails.size() - 1);
        }
        // Only one request is kept: a newer load cancels the pending one before starting its own.
        if (mWebService != null) {
            mWebService.cancel();
        }

        mWebService = GetEmail(mActivity, PAGENUM, mPageSize, "", "", new getEmailslistCallback() {
            @Override
            public void success(int Count, EmailItem[] items, Boolean isValid) {
                mActivity.runOnUiThread(() -> {
                    // If the server marks the section invalid, a non-cancelable dialog finishes
                    // the activity on OK. The page is still merged below.
                    if (!isValid) {
                        new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false)
                                .setPositiveButton(R.string.abc_ok, (dialog, which) -> mActivity.finish())
                                .show();
                    }
                    // A reload replaces everything, including the initial loading row. A page
                    // request drops only the trailing loading row it added.
                    if (isReload) {
                        mEmails.clear();
                    } else {
                        mEmails.remove(mEmails.size() - 1);
                    }
                    mSwipeRefreshLayout.setRefreshing(false);
                    mEmails.addAll(Arrays.asList(items));
                    mPpostsAdapter.notifyDataSetChanged();
                    mPpostsAdapter.setLoaded(false);
                    // Paging stops once the loaded count reaches the server's total. With Count
                    // 23, page 2 brings the list from 20 to 23 items and no page 3 is requested.
                    if (mEmails.size() >= Count) {
                        mCompleteLoadData = true;
                    }
                });
            }

            @Override
            public void error(String strError) {
                // Stops the refresh spinner and drops a trailing loading row. After "end" no further
                // page is requested; any other error is shown and lets paging resume.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (!mEmails.isEmpty() && mEmails.get(mEmails.size() - 1) == null) {
                        mEmails.remove(mEmails.size() - 1);
                        mPpostsAdapter.notifyItemRemoved(mEmails.size());
                    }
                    // A null message is treated like "end": no snack bar is shown and paging stays
                    // blocked.
                    if (strError != null && !strError.equals("end")) {
                        mPpostsAdapter.setLoaded(false);
                        Utility.showSnackBar(mSwipeRefreshLayout, strError, 3000);
                    }
                });
            }
        });
    }

    /**
     * Posts action RVCRM_08_10 with page and filter parameters, then turns the reply into
     * callback.success or callback.error. It is static and reads no activity state; the returned
     * WebService lets the caller cancel the request.
     */
    public static WebService GetEmail(Activity activity, int pageNum, int pageSize, String search, String type, getEmailslistCallback callback) {
        return WebService.newInstance(activity)
                .setAction("RVCRM_08_10")
                .setParam("pageNum", pageNum).setParam("pageSize", pageSize)
                .setParam("serch", search).setParam("type", type)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject response) {
                        try {
                            // Expected reply: Message holds the total record count as a string and
                            // Data[1] holds the validity flag. When the count is positive, Data[0]
                            // is an array whose element 1 holds the items.
                            JSONArray array = response.getJSONArray("Data");
                            String recordCount = (String) response.get("Message");
                            Boolean isValid = (Boolean) array.get(1);

                            // With a zero count the items are not read; an empty array is passed
                            // along with the same count and flag.
                            if (Integer.parseInt(recordCount) > 0) {
                                array = array.getJSONArray(0);
                                Object itemsJson = array.get(1);
                                Gson gson = new Gson();
                                // Gson maps JSON keys onto EmailItem's field names, so those names
                                // must match the server's keys.
                                EmailItem[] list = gson.fromJson(itemsJson.toString(), EmailItem[].class);
                                callback.success(Integer.parseInt(recordCount), list, isValid);
                            } else {
                                EmailItem[] list = new EmailItem[0];
                                callback.success(Integer.parseInt(recordCount), list, isValid);
                            }

                        } catch (JSONException e) {
                            // JSON structure errors go through the same error path as request
                            // failures, carrying the exception message.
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
     * Result of GetEmail. success receives the server's total count, one page of items and the
     * validity flag.
     */
    public interface getEmailslistCallback {
        void success(int Count, EmailItem[] objects, Boolean isValid);

        void error(String message);
    }

    public class emaildetils {
        String to_;
        int customer_Id;
        String customer_name;
        int id;
        int status;
        int end_status;
    }

    /**
     * Gson target for one list row. An ID of 0, which is also what Gson leaves when the key is
     * absent, makes the adapter show the empty-state row instead of an email.
     */
    public static class EmailItem {
        public int ID;
        public String cc;
        public String create_date;
        public String create_time;
        public String customerName;
        /**
         * A non-zero value makes the row show customerName; 0 falls back to to_.
         */
        public int customerid;
        public int email_To_id;
        public String from;
        public String from_name;
        public String send_type;
        public String subject;
        /**
         * Delivery outcome, read only when toStatus is STATUS_END_SEND.
         */
        public int toEndStatus;
        /**
         * Sending stage; selects the row's icon and colour.
         */
        public int toStatus;
        public String to_;
        public String user;
    }

    // ------------ Code RecyclerView --------
    class EmailAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * View types returned by getItemViewType and used by onCreateViewHolder to pick the
         * layout.
         */
        private final int VIEW_TYPE_ITEM = 0,
                VIEW_TYPE_LOADING = 1,
                VIEW_TYPE_EMPTY = 2;
        /**
         * Refreshed on every scroll event and compared against visibleThreshold.
         */
        private int lastVisibleItem, totalItemCount;
        private OnLoadMoreListener mOnLoadMoreListener;
        private Context context;

        /**
         * Writes the activity's mIsLoading, which the scroll listener also reads and sets; true
         * blocks page requests.
         */
        public void setLoaded(boolean isLoading) {
            mIsLoading = isLoading;
        }

        public EmailAdaptor(Context context) {
            this.context = context;
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView view, int dx, int dy) {
                    super.onScrolled(view, dx, dy);
                    LinearLayoutManager layoutManager = (LinearLayoutManager) view.getLayoutManager();
                    totalItemCount = layoutManager.getItemCount();
                    lastVisibleItem = layoutManager.findLastVisibleItemPosition();
                    // Requests the next page when nothing is loading, more items remain, and the
                    // end is near. With 20 rows and row 15 last visible, 20 <= 15 + 5 triggers the
                    // request.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // Set after the call so further scroll events do not fire duplicate
                        // requests before a response clears the flag.
                        mIsLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is a loading row, an ID of 0 is an empty-state row, and anything else
            // is an email.
            if (mEmails.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else if (mEmails.get(position).ID == 0) {
                return VIEW_TYPE_EMPTY;
            } else return VIEW_TYPE_ITEM;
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
            // Reached only for a view type outside the three above.
            return null;
        }

        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle, txtFrom, txtDateTime;
            public ImageView imgIcon;
            public RelativeLayout layout;
            /**
             * Adapter position saved at the last bind; both click handlers read mEmails at this
             * index.
             */
            private int position;

            public PostsViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                txtTitle = v.findViewById(R.id.txtTitle);
                txtFrom = v.findViewById(R.id.txtFrom);
                txtDateTime = v.findViewById(R.id.txtDateTime);
                imgIcon = v.findViewById(R.id.imgIcon);
                RelativeLayout view = v.findViewById(R.id.layout);
                view.setOnClickListener(v1 -> {
                    EmailItem emailItem = mEmails.get(position);
                    Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                    intent.putExtra("id", emailItem.ID);
                    intent.putExtra("subject", emailItem.subject);
                    startActivity(intent);
                    AnalyticsUtility.setEvent(mActivity, "Email", "View Details Email");
                });
                view.setOnLongClickListener(v1 -> {
                    // Each option is a key and label pair; the chosen index maps back to its key,
                    // so the handler compares keys, not labels.
                    List<String[]> items = new LinkedList<>();
                    items.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                    Utility.createDialog(mActivity, items, (dialog, which) -> {
                        if (items.get(which)[0].equals("duplicate")) {
                            EmailItem obj = mEmails.get(position);
                            // Opens compose with the same id and subject extras and for a result,
                            // so the list reloads afterwards just as it does after a new email.
                            Intent intent = new Intent(mActivity, EmailActivity.class);
                            intent.putExtra("id", obj.ID);
                            intent.putExtra("subject", obj.subject);
                            startActivityForResult(intent, REQUEST_SEND_EMAIL);
                        }
                    });
                    return true;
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

            public EmptyViewHolder(@NonNull View v) {
                super(v);
                txtTitle = v.findViewById(R.id.txtTitle);
                imgIcon = v.findViewById(R.id.imgIcon);
            }

            /**
             * Binds the empty-state icon and text; runs on each bind of an ID-0 row.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iiconicsDrawable -> {
                    iiconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                    return null;
                }));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email));
            }
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder viewHolder, int position) {
            // Loading rows need no binding.
            if (viewHolder instanceof LoadingViewHolder) {
                LoadingViewHolder holder = (LoadingViewHolder) viewHolder;
            } else {
                EmailItem outboxItem = mEmails.get(viewHolder.getAdapterPosition());
                if (outboxItem.ID == 0) {
                    EmptyViewHolder holder = (EmptyViewHolder) viewHolder;
                    holder.setupUi();
                } else {
                    PostsViewHolder holder = (PostsViewHolder) viewHolder;
                    // A blank or whitespace-only subject shows the placeholder title string
                    // instead.
                    if (outboxItem.subject.trim().isEmpty()) {
                        FontFace.instance.setFont(holder.txtTitle, getString(R.string.abc_not_title));
                    } else {
                        FontFace.instance.setFont(holder.txtTitle, outboxItem.subject);
                    }
                    // Rows tied to a customer show the customer's name; other rows show the raw
                    // recipient in to_.
                    if (outboxItem.customerid != 0) {
                        FontFace.instance.setFont(holder.txtFrom, outboxItem.customerName);
                    } else {
                        FontFace.instance.setFont(holder.txtFrom, outboxItem.to_);
                    }
                    FontFace.instance.setFont(holder.txtDateTime, outboxItem.create_date + " " + outboxItem.create_time);
                    // Draws a 40 px icon with 10 px padding on a white square. Its 20 px corner
                    // radii are half the side, which rounds the square into a circle.
                    holder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(outboxItem.toEndStatus, outboxItem.toStatus)).apply(iiconicsDrawable -> {
                        iiconicsDrawable.setColorList(ColorStateList.valueOf(getColor(outboxItem.toEndStatus, outboxItem.toStatus)));
                        iiconicsDrawable.setSizeXPx(40);
                        iiconicsDrawable.setSizeYPx(40);
                        iiconicsDrawable.setPaddingPx(10);
                        iiconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                        iiconicsDrawable.setRoundedCornerRxPx(20);
                        iiconicsDrawable.setRoundedCornerRyPx(20);
                        return null;
                    }));
                    // Saved for the click and long-click handlers created in the holder's
                    // constructor.
                    holder.position = viewHolder.getAdapterPosition();
                }
            }
        }

        /**
         * Picks the icon by sending stage, and only the end stage looks at the outcome. For
         * example, toStatus 4 with toEndStatus 3 gives the close icon, toStatus 4 with toEndStatus
         * 2 gives the check, and unknown stages get the email icon.
         */
        private IIcon getIcon(int toEndStatus, int toStatus) {
            IIcon icon;
            switch (toStatus) {
                case STATUS_DRAFT:
                    icon = GoogleMaterial.Icon.gmd_drafts;
                    break;
                case STATUS_READY:
                    icon = GoogleMaterial.Icon.gmd_email;
                    break;
                case STATUS_SENT:
                    icon = CommunityMaterial.Icon3.cmd_rocket;
                    break;
                case STATUS_END_SEND:
                    if (toEndStatus == END_STATUS_NOTSEND) icon = GoogleMaterial.Icon.gmd_close;
                    else icon = GoogleMaterial.Icon.gmd_check;
                    break;
                case STATUS_UNFINISHED:
                    icon = GoogleMaterial.Icon.gmd_close;
                    break;
                default:
                    icon = GoogleMaterial.Icon.gmd_email;
            }
            return icon;
        }

        /**
         * Colour follows the same stage mapping. At the end stage, pending, received and not-sent
         * each get their own colour, and any other outcome shares the not-sent colour, which
         * unfinished rows also use. Unknown stages get white.
         */
        private int getColor(int toEndStatus, int toStatus) {
            int color;
            switch (toStatus) {
                case STATUS_DRAFT:
                    color = Color.parseColor("#c0c04f");
                    break;
                case STATUS_READY:
                    color = Color.parseColor("#4f9cc0");
                    break;
                case STATUS_SENT:
                    color = Color.parseColor("#4f9cc0");
                    break;
                case STATUS_END_SEND:
                    if (toEndStatus == END_STATUS_NOTSEND) color = Color.parseColor("#c73333");
                    else if (toEndStatus == END_STATUS_PENDING)
                        color = Color.parseColor("#ffeb3b");
                    else if (toEndStatus == END_STATUS_RECEIVED)
                        color = Color.parseColor("#4CAF50");
                    else color = Color.parseColor("#c73333");
                    break;
                case STATUS_UNFINISHED:
                    color = Color.parseColor("#c73333");
                    break;
                default:
                    color = Color.WHITE;
            }
            return color;
        }

        @Override
        public int getItemCount() {
            // Counts loading and empty-state rows too, since they live in mEmails.
            try {
                return mEmails.size();
            } catch (Exception e) {
                return 0;
            }
        }
    }

    /**
     * Called by the scroll listener when the next page is due; the activity supplies
     * selectFromServer(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * For the compose request, shows a snack bar for success or failure 500 ms later. The list is
     * then reloaded for every result, including cancel.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SEND_EMAIL) {
            if (resultCode == REQUEST_SEND) {
                Utility.setTimeOut(mActivity, 500, () -> {
                    Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_send_success_email), 3000);
                });
            }
            if (resultCode == REQUEST_FAILD) {
                Utility.setTimeOut(mActivity, 500, () -> {
                    Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email), 3000);
                });
            }
            if (resultCode == REQUEST_CANCELE) {
            }
        }
        selectFromServer(true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
        if (broadcastReceiver != null) {
            unregisterReceiver(broadcastReceiver);
        }
        // The static list view is cleared only if it belongs to this instance, so a newer
        // EmailListActivity that has already set its own RecyclerView keeps it.
        if (mRecyclerView != null && mRecyclerView.getContext() == this) {
            mRecyclerView = null;
        }

    }
}
