/*
 * Shows one day's events in a list, either for all customers with the navigation drawer, or for
 * the customer code passed in the intent with a back button. selectFromServer asks Event.select
 * for the chosen date, sort key and customer code. It writes the rows into mItems, and ItemAdapter
 * renders them. In mItems a null item is the loading row, an Event with Id 0 is the empty row, and
 * any other item is an event. The date picker, the sort dialog, swipe-to-refresh, a successful
 * insert or edit, and a delete all call selectFromServer again. mWebService is shared by list
 * loads and deletes, and mListRequestId lets only the newest load update the list.
 */
package com.zenrobex.crm.Module.Event;

import android.app.Activity;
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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EventActivity extends AppCompatActivity {

    /**
     * Key of the int extra read in onCreate. When it is missing or 0, the list is not limited to a
     * customer and the drawer is offered.
     */
    public static String EXTRAS_CUST_CODE = "custCode";

    private Context mContext;
    private AppCompatActivity mActivity;
    private CoordinatorLayout mainLayout;

    private DrawerLayout mNavigation;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;

    private TextView mTitleActivity;
    private FloatingActionButton fab;

    private WebService mWebService;
    /**
     * The selected day. Its short date is sent with each list request and also shown in the
     * toolbar title, so the picker callback updates both.
     */
    private DateTimeUtility.DateTimeObj mDate;
    /**
     * Rows bound by ItemAdapter. Besides real events, it can hold a single null (loading row) or a
     * single Event with Id 0 (empty row).
     */
    private List<Event> mItems = new ArrayList<>();
    /**
     * Sort key sent to the server. It starts as "time" and is later set from the first element of
     * an entry in the filter dialog.
     */
    private String mSort = "time";
    /**
     * Customer filter sent with every list request. 0 means unfiltered and also selects drawer
     * mode in onCreate.
     */
    private int mCustCode = 0;
    /**
     * Incremented once per list request. A callback whose captured id differs from it belongs to a
     * superseded request and is ignored.
     */
    private int mListRequestId = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_event);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        // The starting day, which the first load and the first title both use.
        mDate = DateTimeUtility.getDateTime(this);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The custom back_button frame in the toolbar acts as the navigation button, so the
        // toolbar's own icon is removed.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // The built-in title is hidden, and toolbar_title shows the text in the app font instead.
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        mTitleActivity = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_events2) + " " + mDate.getShortDate());

        Bundle b = getIntent().getExtras();
        // Without the extra the value stays 0, the same as having no extras at all.
        if (b != null)
            mCustCode = b.getInt(EXTRAS_CUST_CODE, 0);

        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            iconicsDrawable.setPaddingPx(3);
            return null;
        }));
        fab.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, EventInsertActivity.class);
            // Forwards the current customer code, which is 0 when the list is unfiltered. The edit
            // path in the adapter sends an "event" extra instead.
            intent.putExtra("custCode", mCustCode);
            // onActivityResult handles the result and reloads the list on RESULT_OK.
            startActivityForResult(intent, EventInsertActivity.REQUEST_INSERT_EVENT);
        });

        mNavigation = findViewById(R.id.drawer_layout);
        FrameLayout backButtonLayout = findViewById(R.id.back_button);
        ImageView drawerButtonImg = findViewById(R.id.drawer_button_img);
        // Unfiltered mode: the button shows a menu icon and opens the drawer, and the drawer is
        // built with the events item selected.
        if (mCustCode == 0) {
            drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }));
            backButtonLayout.setOnClickListener(v -> {
                mNavigation.openDrawer(Gravity.START);
            });
            MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(MainNavigationDrawer.MENU_ID_EVENTS);
        } else {
            // Customer mode: the drawer is locked closed, so the button and back navigation simply
            // finish the activity.
            mNavigation.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }));
            Utility.localizeImageView(mContext, drawerButtonImg);
            backButtonLayout.setOnClickListener(v -> {
                finish();
            });
        }

        FrameLayout btnCalendarLayout = findViewById(R.id.btnCalendar);
        ImageView btnCalendarImg = findViewById(R.id.btnCalendarImg);
        btnCalendarImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_calendar_range).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        btnCalendarLayout.setOnClickListener(v -> {
            // The picked date replaces mDate. A normal reload, which shows the loading row, runs
            // before the title is rebuilt with the new date.
            DateTimeUtility.showDatePicker(mActivity, mDate, dateTimeObj -> {
                mDate = dateTimeObj;
                selectFromServer(false);
                FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_events2) + " " + mDate.getShortDate());
            });
        });

        FrameLayout btnFilterLayout = findViewById(R.id.btnFilter);
        ImageView btnFilterImg = findViewById(R.id.btnFilterImg);
        btnFilterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        btnFilterLayout.setOnClickListener(v -> {
            // Each entry pairs the sort key sent to the server with its shown label. The dialog's
            // index i picks the entry, so the order of the keys matters.
            final List<String[]> spinnerArray = new LinkedList<String[]>();
            spinnerArray.add(new String[]{"time", getString(R.string.abc_time)});
            spinnerArray.add(new String[]{"title", getString(R.string.abc_title)});
            spinnerArray.add(new String[]{"Priority", getString(R.string.abc_priority)});

            Utility.createDialog(mActivity, spinnerArray, (dialogInterface, i) -> {
                // selectFromServer touches the adapter and views, so the sort change and reload
                // are posted to the UI thread.
                mActivity.runOnUiThread(() -> {
                    mSort = spinnerArray.get(i)[0];
                    selectFromServer(false);
                });
            });
        });

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // The first load runs in onCreate as a normal load, so the loading row appears at once.
        selectFromServer(false);
        // A swipe reload keeps the current rows while the refresh spinner runs.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // Back presses go through onBackPressedCustom, so an open drawer closes before the
        // activity finishes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels whichever request mWebService refers to last, either a list load or a delete.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Reloads the list for mDate, mSort and mCustCode. A normal load replaces every row with the
     * loading row. A swipe keeps the current rows while the refresh spinner shows. A swipe load
     * stops that spinner when it finishes, a normal load when it starts.
     */
    private void selectFromServer(boolean isSwipe) {
        // A null item shows the loading row until the response arrives
        if (!isSwipe) {
            // A normal load may start while a swipe is refreshing, so the spinner is turned off
            // here and the loading row takes over.
            mSwipeRefreshLayout.setRefreshing(false);
            mItems.clear();
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();
        }

        // mWebService holds the latest request so onDestroy and the delete dialog can cancel it.
        // Each new call cancels and replaces the reference.
        if (mWebService != null)
            mWebService.cancel();
        // Example: two quick reloads get ids 1 and 2. If request 1 still answers, 1 != 2, so its
        // rows and errors are dropped.
        final int requestId = ++mListRequestId;
        // Both callbacks post their list work with runOnUiThread, and the stale check runs there
        // against the current mListRequestId.
        mWebService = Event.select(mActivity, mDate.getShortDate(), mSort, mCustCode, new Event.selectFromServerCallback() {
            @Override
            public void success(List<Event> items) {
                mActivity.runOnUiThread(() -> {
                    if (requestId != mListRequestId)
                        return;
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);

                    // The result replaces all rows. An empty result becomes one Event with Id 0,
                    // which getItemViewType maps to the empty row.
                    mItems.clear();
                    mItems.addAll(items);
                    if (mItems.size() == 0)
                        mItems.add(new Event());

                    mItemAdapter.notifyDataSetChanged();
                });
                // Logged outside the UI post, right after the update is queued.
                AnalyticsUtility.setEvent(mActivity, "event", "Get list");
            }

            @Override
            public void error(String text) {
                // A swipe error only stops the spinner and keeps the rows. Any other error shows
                // the message and replaces the loading row with the empty row.
                mActivity.runOnUiThread(() -> {
                    if (requestId != mListRequestId)
                        return;
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                    else {
                        Utility.showToast(mActivity, text, 1000);
                        mItems.clear();
                        mItems.add(new Event());
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only OK results are handled. A cancelled insert or edit leaves the list as it is.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == EventInsertActivity.REQUEST_INSERT_EVENT) {
                // True when EventInsertActivity edited an existing event, false when it created
                // one. It picks the snackbar text below.
                boolean eventEdited = data.getExtras().getBoolean("eventEdited");

                mActivity.runOnUiThread(() -> {
                    selectFromServer(false);
                    // The snackbar shows 500 ms after the reload starts. mainLayout is its anchor.
                    Utility.setTimeOut(mActivity, 500, () -> {
                        if (eventEdited)
                            Utility.showSnackBar(mainLayout, getString(R.string.abc_event_update_success), 3000);
                        else
                            Utility.showSnackBar(mainLayout, getString(R.string.abc_event_created_success), 3000);
                    });
                });
            }
        }
    }

    /**
     * Asks for confirmation, then deletes the event with the given Id while a cancelable loading
     * dialog shows. On success it shows a snackbar and reloads the list. On error it shows a toast
     * and keeps the current rows.
     */
    private void deleteEvent(int Id) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, (dialog1, which) -> {
                    DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                    dialogLoading.show(getSupportFragmentManager(), "");
                    // Cancelling the loading dialog cancels whatever mWebService refers to at that
                    // moment, which is normally the delete request assigned just below.
                    dialogLoading.setOnCancel(() -> mWebService.cancel());

                    // The delete request replaces mWebService, so onDestroy and the next
                    // selectFromServer both cancel it through that field.
                    mWebService = Event.delete(mActivity, Id, new Event.ActionCallback() {
                        @Override
                        public void success() {
                            mActivity.runOnUiThread(() -> {
                                AnalyticsUtility.setEvent(mActivity, "event", "Delete");
                                Utility.showSnackBar(mainLayout, getString(R.string.abc_delete_success), 3000);
                                dialogLoading.dismiss();
                                // A normal reload after the delete shows the loading row, then
                                // rows without the deleted event.
                                selectFromServer(false);
                            });
                        }

                        @Override
                        public void error(String message) {
                            mActivity.runOnUiThread(() -> {
                                Utility.showToast(mActivity, message, 1000);
                                dialogLoading.dismiss();
                            });
                        }
                    });
                })
                .setNegativeButton(R.string.abc_no, (dialog12, which) -> {
                }).show();

        // Fonts are set after show(), once the dialog's views exist. Any exception is swallowed,
        // so a missing view just keeps the default font.
        try {
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
        } catch (Exception ex) {
        }
    }

    public void onBackPressedCustom() {
        // The first back press closes an open drawer; otherwise the activity finishes. In customer
        // mode the drawer is locked closed, so back always finishes.
        if (mNavigation.isDrawerOpen(Gravity.START)) {
            mNavigation.closeDrawer(Gravity.START);
        } else {
            finish();
        }
    }

    /**
     * Reads mItems directly with no copy of its own, so every change to mItems must be followed by
     * notifyDataSetChanged, as selectFromServer does.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        public ItemAdapter() {
        }

        /**
         * null gives the loading row, Id 0 gives the empty row, and any other Id gives an event
         * row. onBindViewHolder relies on the same mapping for its casts.
         */
        @Override
        public int getItemViewType(int position) {
            Event event = mItems.get(position);
            if (event == null)
                return VIEW_TYPE_LOADING;
            else if (event.Id == 0)
                return VIEW_TYPE_EMPTY;
            else
                return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;

            if (viewType == VIEW_TYPE_ITEM) {
                View view1 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_event_item, parent, false);
                viewHolder = new ItemViewHolder(view1);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view2 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view2);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View view3 = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);
                viewHolder = new EmptyViewHolder(view3);
            } else {
                // getItemViewType returns only the three types above, so this branch is not
                // reached by the list's own items.
                viewHolder = null;
            }
            return viewHolder;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            Event event = mItems.get(position);
            // The loading row needs no binding: its holder only looks up the progress wheel.
            if (event != null) {
                if (event.Id == 0)
                    ((EmptyViewHolder) viewHolder).setupUi();
                else
                    ((ItemViewHolder) viewHolder).setupUi(event);
            }
        }

        /**
         * Event row holder. setupUi sets the listeners again on every bind, so they always capture
         * the event at the current position.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgIcon;

            public ItemViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                txtName = (TextView) v.findViewById(R.id.txtName);
                txtDetail = (TextView) v.findViewById(R.id.txtDetail);
                imgIcon = v.findViewById(R.id.imgIcon);
            }

            void setupUi(Event event) {
                FontFace.instance.setFont(txtName, event.Subject);
                FontFace.instance.setFont(txtDetail, event.dateStr);

                // The event's color fills both the icon and its background, giving a solid colored
                // badge.
                int color = Utility.standardColor(event.Color);
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(color));
                    iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(color));
                    iconicsDrawable.setSizeXPx(40);
                    iconicsDrawable.setSizeYPx(40);
                    iconicsDrawable.setPaddingPx(10);
                    // A 20 px corner radius on a 40 px square makes the background a circle.
                    iconicsDrawable.setRoundedCornerRyPx(20f);
                    iconicsDrawable.setRoundedCornerRxPx(20f);
                    return null;
                }));
                // A tap opens the read-only detail dialog for this event and logs a view.
                layout.setOnClickListener(view -> {
                    EventDetailDialog dialog = EventDetailDialog.newInstance(event);
                    dialog.show(getSupportFragmentManager(), "");
                    AnalyticsUtility.setEvent(mActivity, "event", "view");
                });

                // Only the creator or an owner of the event may edit or delete it
                layout.setOnLongClickListener(view -> {
                    boolean canEdit = false;
                    String currentUserCode = UserCurrent.getInstance().usercode;
                    // The creator check comes first, and the owner list is scanned only when the
                    // current user is not the creator.
                    if (event.Create_user.equals(currentUserCode))
                        canEdit = true;
                    else {
                        for (Event.Event_owner eventOwner : event.owner) {
                            if (eventOwner.user_code.equals(currentUserCode)) {
                                canEdit = true;
                                break;
                            }
                        }
                    }

                    if (canEdit) {
                        final List<String[]> spinnerArray = new LinkedList<String[]>();
                        spinnerArray.add(new String[]{"edit", getString(R.string.abc_edit)});
                        spinnerArray.add(new String[]{"delete", getString(R.string.abc_delete)});

                        Utility.createDialog(mActivity, spinnerArray, (dialogInterface, i) -> {
                            if (spinnerArray.get(i)[0].equals("edit")) {
                                Intent intent = new Intent(mActivity, EventInsertActivity.class);
                                // The edit passes the whole event and uses the same request code
                                // as an insert, so onActivityResult reloads the list and reads
                                // eventEdited for the message.
                                intent.putExtra("event", event);
                                startActivityForResult(intent, EventInsertActivity.REQUEST_INSERT_EVENT);
                            } else if (spinnerArray.get(i)[0].equals("delete")) {
                                deleteEvent(event.Id);
                            }
                        });

                        // Returning true consumes the long press. Users who may not edit get
                        // false, no dialog appears, and the touch falls through.
                        return true;
                    } else
                        return false;
                });
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View v) {
                super(v);
                progressBar = (ProgressWheel) v.findViewById(R.id.progressBar1);
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View v) {
                super(v);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                imgIcon =  v.findViewById(R.id.imgIcon);
            }

            /**
             * Fills the empty row with a light grey search icon and the no-events text.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                    return null;
                }));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_event));
            }
        }
    }
}
