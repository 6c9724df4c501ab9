/*
 * Shows a paged list of SMS records fetched from the server, with a navigation drawer, a search
 * shortcut and a button that opens the compose screen. onCreate wires the views, then
 * selectFromServer loads pages into mSmsList, which the inner SmsAdaptor reads directly. A null
 * entry in that list stands for a loading row, and an entry with Id 0 stands for the empty-state
 * row. The scroll listener and the server callbacks share the flags mIsLoading and
 * mCompleteLoadData, which stop overlapping or needless page requests. When the compose screen
 * returns, a snackbar reports its result and the list reloads from page zero.
 */
package com.zenrobex.crm.Module.Sms;

import android.content.BroadcastReceiver;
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
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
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

public class SmsListActivity extends AppCompatActivity {

    private final int SMS_MODE_SEND = 0, SMS_MODE_RECEIVE = 1;

    private final int STATUS_SENT = 1, STATUS_NOT_SEND = 0;

    /**
     * Result codes compared against resultCode in onActivityResult to choose which snackbar
     * follows the compose screen.
     */
    public static final Integer REQUEST_SEND = 1, REQUEST_FAILD_SEND_SMS = -1, REQUEST_CANCELE = 0;

    public static String RESULT_SENDING_SMS_BROADCAST = "result_sending_sms_broadcast";

    /**
     * Preference key that is set to "1" the first time the duplicate hint dialog in onCreate
     * appears, so the hint shows only once.
     */
    public static String RESULT_SENDING_SMS_DUPLICATE = "duplicate_sms";

    /**
     * Handle to the request in flight, kept so a clean reload can cancel it before it starts a new
     * one.
     */
    private WebService mWebService;
    private BroadcastReceiver broadcastReceiver;
    private DrawerLayout mNavigation;
    private Context mContext;
    private AppCompatActivity mActivity;
    private TextView toolbar_title;
    private FloatingActionButton mFab;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private SmsAdaptor mPpostsAdapter;
    private FrameLayout btnBack, searchButton;
    private ImageView btnBackImage, searchButtonImg;
    /**
     * Load-more fires when the last visible row is within this many rows of the end; e.g. with 20
     * rows, showing index 15 gives 20 <= 15 + 5, so it fires.
     */
    private int visibleThreshold = 5;
    /**
     * mIsLoading blocks further load-more calls while a request is pending. mCompleteLoadData
     * turns true once the list holds at least the server's total count, after which scrolling
     * stops requesting pages.
     */
    boolean mIsLoading, mCompleteLoadData;
    int mCustCode;

    //request code
    private int REQUEST_SEND_SMS = 110;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);

        setContentView(R.layout.activity_sms_list);

        mContext = getBaseContext();

        mActivity = this;

        Utility.changeStatusColor(this, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        //region>>Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is cleared; the drawer opens from the custom button
        // wired below instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        // Hides the default title so the toolbar_title TextView, styled with the app font, carries
        // the title.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title);

        //navigation
        mNavigation = findViewById(R.id.drawer_layout);

        FrameLayout drawerButton = findViewById(R.id.back_button);
        ImageView drawerButtonImg = findViewById(R.id.drawer_button_img);
        drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(ic -> {
            ic.setColorList(ColorStateList.valueOf(Color.WHITE));
            ic.setSizeXPx(56);
            ic.setSizeYPx(56);
            return null;
        }));

        drawerButton.setOnClickListener(v -> mNavigation.openDrawer(GravityCompat.START));

        // Builds the shared navigation drawer for this activity and marks the SMS entry as
        // selected.
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(MainNavigationDrawer.MENU_ID_SMS);

        //search
        searchButton = findViewById(R.id.search_button);

        searchButtonImg = findViewById(R.id.search_button_img);

        searchButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(ic ->
        {
            ic.setColorList(ColorStateList.valueOf(Color.WHITE));
            ic.setSizeXPx(56);
            ic.setSizeYPx(56);
            return null;
        }));

        searchButton.setOnClickListener(v -> {

            Intent intent = new Intent(mActivity, SmsSerchListActivity.class);
            mActivity.startActivity(intent);

        });

        //endregion

        //region>>Fab
        mFab = findViewById(R.id.fab);
        mFab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(ic ->
        {
            ic.setColorList(ColorStateList.valueOf(Color.WHITE));
            ic.setSizeXPx(56);
            ic.setSizeYPx(56);
            ic.setPaddingPx(3);
            return null;
        }));

        mFab.setOnClickListener(v -> {

            Intent intent = new Intent(mContext, SmsActivity.class);
            // Started for a result so onActivityResult can report the outcome and reload the list.
            startActivityForResult(intent, REQUEST_SEND_SMS);
        });
        //endregion

        mRecyclerView = findViewById(R.id.recycler);
        // The adaptor's constructor registers a scroll listener on mRecyclerView, so the recycler
        // must be looked up before this line.
        mPpostsAdapter = new SmsAdaptor(this);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setAdapter(mPpostsAdapter);

        // Starts true so scrolling cannot trigger load-more before the first response.
        // setLoaded(false) in the callbacks clears it.
        mIsLoading = true;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // Scrolling near the end appends the next page, while swipe-to-refresh below reloads from
        // page zero.
        mPpostsAdapter.setOnLoadMoreListener(() -> {

            selectFromServer(false);
        });

        mSwipeRefreshLayout.setOnRefreshListener(() -> {

            selectFromServer(true);
        });

        AnalyticsUtility.setEvent(mActivity, "sms", "View List Sms send");

        //select sms server
        mSmsList.add(null);

        // Initial clean load; its success callback clears the placeholder row added just above.
        selectFromServer(true);

        // The key is written before the dialog is shown, so every later launch finds it non-empty
        // and skips the hint.
        if (MyPreferences.get(RESULT_SENDING_SMS_DUPLICATE).isEmpty()) {

            MyPreferences.set(RESULT_SENDING_SMS_DUPLICATE, "1");

            AlertDialog dialog = new AlertDialog.Builder(mActivity).setMessage(R.string.abs_sms_duplicate).setPositiveButton(R.string.abc_ok, (updialog, which) -> {
                updialog.dismiss();
            }).show();

            // Styling the dialog's fonts is best effort: any exception from the lookups is
            // swallowed, and the dialog keeps its default fonts.
            try {

                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));

            } catch (Exception d) {


            }
        }
    }

    /**
     * Backing list for SmsAdaptor. It holds real Sms items, a trailing null while a page loads, or
     * an item with Id 0 for the empty state.
     */
    private ArrayList<Sms> mSmsList = new ArrayList<>();
    private int mPageSize = 20;

    /**
     * Requests one page of SMS records. With clean true it cancels any pending request and asks
     * for page 0, and on success the whole list is replaced. Otherwise it appends a null loading
     * row and asks for the next page, which replaces that row on success.
     */
    public void selectFromServer(boolean clean) {

        // The page number comes from the row count before any loading row is added; e.g. 40 rows
        // with mPageSize 20 gives page 2.
        int pageNumber = mSmsList.size() / mPageSize;

        if (clean) {
            // A request still running would answer for the list this reload replaces.
            if (mWebService != null)
                mWebService.cancel();
            mIsLoading = true;
            pageNumber = 0;
            mCompleteLoadData = false;
        } else {
            mSmsList.add(null);
            mPpostsAdapter.notifyItemInserted(mSmsList.size() - 1);
        }

        // Both callbacks post their work through runOnUiThread before they touch mSmsList or any
        // view.
        mWebService = SmsSender.GetSms(mActivity, pageNumber, mPageSize, "", "", new SmsSender.getSmslistCallback() {
            @Override
            public void success(int resultCount, Sms[] smsArry, Boolean isValid) {

                mActivity.runOnUiThread(() -> {

                    // If the server marks access invalid, a non-cancelable dialog closes the
                    // activity on OK, but the list is still filled below until then.
                    if (!isValid) {
                        new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, (dialog, which) -> {
                            mActivity.finish();
                        }).show();
                    }

                    if (clean) {
                        mSmsList.clear();
                    } else {
                        // Drops the trailing null loading row that the load-more branch added,
                        // before the new page is appended.
                        mSmsList.remove(mSmsList.size() - 1);
                    }

                    mSwipeRefreshLayout.setRefreshing(false);

                    //set data
                    mSmsList.addAll(Arrays.asList(smsArry));

                    mPpostsAdapter.notifyDataSetChanged();
                    // Clears the shared mIsLoading flag so the scroll listener may request another
                    // page.
                    mPpostsAdapter.setLoaded(false);

                    // E.g. resultCount 45: after pages of 20, 20 and 5 the list holds 45, so no
                    // further pages are requested.
                    if (mSmsList.size() >= resultCount) {
                        mCompleteLoadData = true;
                    }
                });

            }

            @Override
            public void error(String errorMessage) {
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // If the list ends with a null loading row, from load-more or from the
                    // placeholder in onCreate, it is removed so the spinner goes away.
                    if (!mSmsList.isEmpty() && mSmsList.get(mSmsList.size() - 1) == null) {
                        mSmsList.remove(mSmsList.size() - 1);
                        // After the removal, the new size equals the index the removed row had.
                        mPpostsAdapter.notifyItemRemoved(mSmsList.size());
                    }
                    mPpostsAdapter.setLoaded(false);
                    Utility.showSnackBar(mSwipeRefreshLayout, errorMessage, 3000);
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == REQUEST_SEND_SMS) {

            if (resultCode == REQUEST_SEND) {

                // The snackbar is posted after a 500 ms delay through Utility.setTimeOut.
                Utility.setTimeOut(mActivity, 500, () ->
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_send_success_sms), 3000));
            }

            if (resultCode == REQUEST_FAILD_SEND_SMS) {

                Utility.setTimeOut(mActivity, 500, () ->
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_dont_send_email), 3000));
            }

            if (resultCode == REQUEST_CANCELE) {
            }
        }
        // Reloads from page zero after every activity result, whatever the request code.
        selectFromServer(true);
    }

    //region>>Myadaptor
    class SmsAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * getItemViewType maps a null entry to LOADING, an Sms with Id 0 to EMPTY, and anything
         * else to ITEM.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        private OnLoadMoreListener mOnLoadMoreListener;
        private int totalItemCount, lastVisibleItem;
        private View view;

        public SmsAdaptor(Context context) {

            this.context = context;

            // This scroll listener triggers load-more. It sets mIsLoading right after calling the
            // listener, so further scroll events before the response arrives do not fire again.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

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
         * Writes the activity's shared mIsLoading flag; the adaptor keeps no loading state of its
         * own.
         */
        public void setLoaded(boolean isLoading) {

            mIsLoading = isLoading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {

            this.mOnLoadMoreListener = onLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            if (mSmsList.get(position) == null)
                return VIEW_TYPE_LOADING;

            if (mSmsList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;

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

            // Any other view type yields null, though getItemViewType only returns the three
            // handled ones.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
                return;
            }

            // Reads the item at the holder's current adapter position.
            Sms sms = mSmsList.get(holder.getAdapterPosition());

            if (sms.Id == 0) {
                EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                emptyViewHolder.setupUi();
                return;
            }

            PostsViewHolder myHolder = (PostsViewHolder) holder;


            // The title falls back to a placeholder string when Subject is blank, and Subject is
            // dereferenced here without a null check.
            if (sms.Subject.trim().isEmpty()) {
                FontFace.instance.setFont(myHolder.txtTitle, getString(R.string.abc_not_title));
            } else {
                FontFace.instance.setFont(myHolder.txtTitle, sms.Subject);
            }


            // The second line shows the customer name when the record is linked to one (IdCustomer
            // non-zero), and the message content otherwise.
            if (sms.IdCustomer != 0) {
                FontFace.instance.setFont(myHolder.txtFrom, sms.NameCustomer);
            } else {
                FontFace.instance.setFont(myHolder.txtFrom, sms.Content);
            }

            FontFace.instance.setFont(myHolder.txtDateTime, sms.DateTime);

            //icons
            myHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(sms.SmsMode)).apply(ic -> {
                ic.setColorList(ColorStateList.valueOf(getColor(sms.SmsMode)));
                ic.setBackgroundColorList(ColorStateList.valueOf(Color.WHITE));
                ic.setSizeXPx(40);
                ic.setSizeYPx(40);
                ic.setPaddingPx(10);
                ic.setRoundedCornerRyPx(20f);
                ic.setRoundedCornerRxPx(20f);
                return null;
            }));

            // Stored so the holder's click handlers read the row bound here.
            myHolder.position = holder.getAdapterPosition();
        }

        /**
         * Modes 7 and 10 share one icon, 1 and 11 another, and 2, 5 and 6 a third; every other
         * mode falls through to the last icon.
         */
        private IIcon getIcon(int smsMode) {

            if (smsMode == 7 || smsMode == 10) {
                return CommunityMaterial.Icon.cmd_check;
            }

            if (smsMode == 1 || smsMode == 11) {
                return CommunityMaterial.Icon.cmd_comment_alert_outline;
            }

            if (smsMode == 2 || smsMode == 5 || smsMode == 6) {
                return CommunityMaterial.Icon.cmd_content_save;
            }

            return CommunityMaterial.Icon.cmd_close;
        }

        /**
         * Uses the same mode groups as getIcon, so each icon always gets the same color; e.g. mode
         * 5 gets the save icon and the third color.
         */
        private int getColor(int smsMode) {

            if (smsMode == 7 || smsMode == 10) {
                return Color.parseColor("#4CAF50");
            }

            if (smsMode == 1 || smsMode == 11) {
                return Color.parseColor("#4F9CC0");
            }

            if (smsMode == 2 || smsMode == 5 || smsMode == 6) {
                return Color.parseColor("#C78A30");
            }

            return Color.parseColor("#c73333");
        }

        @Override
        public int getItemCount() {

            try {
                return mSmsList.size();
            } catch (Exception v) {

                return 0;
            }

        }

        // Provides a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        class PostsViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtFrom;
            public TextView txtDateTime;
            public ImageView imgIcon;
            /**
             * Row index set in onBindViewHolder, which both click listeners use to look up the Sms
             * in mSmsList.
             */
            private int position;

            public PostsViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtFrom = view.findViewById(R.id.txtFrom);
                txtDateTime = view.findViewById(R.id.txtDateTime);
                imgIcon = view.findViewById(R.id.imgIcon);

                RelativeLayout layout = view.findViewById(R.id.layout);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Opens the details screen, passing the record's Id and Subject as the
                        // "id" and "subject" extras.
                        Sms sms = mSmsList.get(position);

                        Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                        intent.putExtra("id", sms.Id);
                        intent.putExtra("subject", sms.Subject);
                        startActivity(intent);

                        AnalyticsUtility.setEvent(mActivity, "Sms", "show details sms");
                    }
                });

                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {

                        // Each entry pairs a key, matched in the callback below, with the label
                        // the user sees.
                        List<String[]> dialogList = new LinkedList<>();

                        dialogList.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});

                        // which is the index of the chosen entry, so it maps straight back into
                        // dialogList.
                        Utility.createDialog(mActivity, dialogList, (dialog, which) -> {

                            String[] choice = dialogList.get(which);

                            if (choice[0].equals("duplicate")) {

                                Sms sms = mSmsList.get(position);

                                Intent intent = new Intent(mActivity, SmsActivity.class);
                                intent.putExtra("id", sms.Id);
                                intent.putExtra("subject", sms.Subject);
                                // Opens the compose screen with this record's id and subject, as a
                                // result request so the list reloads when it closes.
                                startActivityForResult(intent, REQUEST_SEND_SMS);
                            }
                        });

                        return true;
                    }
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
             * Fills the empty-state row with a light grey search icon and the abc_dont_send_sms
             * string.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(ic -> {
                    ic.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                    return null;
                }));

                FontFace.instance.setFont(txtTitle, getString(R.string.abc_dont_send_sms));
            }
        }
    }

    /**
     * Callback the adaptor's scroll listener invokes to request the next page; the activity
     * supplies selectFromServer(false).
     */
    public static interface OnLoadMoreListener {
        void onLoadMore();
    }
    //endregion
}
