/*
 * Shows one day's events in a list loaded from a web service, optionally limited to one customer,
 * and lets the user pick another day, change the sort key, refresh by swiping, add, edit and
 * delete events. onCreate wires the toolbar, the drawer or back button, the date picker, the sort
 * dialog and swipe refresh, and the list changes they cause go through selectFromServer.
 * selectFromServer refills mItems and notifies ItemAdapter, which reads that same list directly.
 * mLoadId numbers each list request so only the newest reply touches the list. Request code 278
 * links the add and edit screens back to a reload and a snackbar.
 */
package com.garralin.crm.Module.Event;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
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

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.TutorialSequence;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.MainNavigationDrawer;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class EventActivity extends AppCompatActivity {
    private AppCompatActivity mActivity;
    private Context mContext;
    private DrawerLayout mNavigation;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private FloatingActionButton fab;
    private TextView mTitleActivity;
    private CoordinatorLayout mainLayout;
    /**
     * Shared with ItemAdapter, which reads it directly; every change is made on the UI thread and
     * followed by notifyDataSetChanged so the adapter never sees a size it was not told about.
     */
    private List<Event> mItems = new ArrayList<Event>();
    /**
     * Holds whichever request was started last, a list load or a delete; selectFromServer, the
     * loading dialog's cancel and onDestroy all act on this one reference.
     */
    private WebService mWebService;
    /**
     * Incremented by each list request; callbacks compare their captured copy against it, so a
     * reply to a superseded request is dropped even if cancel did not stop it.
     */
    private int mLoadId = 0;
    /**
     * Sort key sent to the server, starting at "time"; the sort dialog can set it to "time",
     * "title" or "Priority".
     */
    private String mSort = "time";
    /**
     * Key of the int extra that selects a customer; the add button passes the same literal
     * "custCode" on to EventInsertActivity.
     */
    public static String EXTRAS_CUST_CODE = "custCode";
    /**
     * 0 means no customer filter and gives the drawer layout; any other value gives a back arrow
     * and a locked drawer, and is sent with every list request.
     */
    private int mCustCode = 0;
    /**
     * Day being shown; its short date goes both into the toolbar title and into the list request,
     * so the two must be updated together.
     */
    private DateTimeUtility.DateTimeObj mDate;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it changes is in place when the layout is
        // inflated.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_event);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        mDate = DateTimeUtility.getDateTime(this);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        mTitleActivity = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_events2) + " " + mDate.getShortDate());

        // Extras are null when the screen is started without any, and a missing key also yields 0,
        // so mCustCode stays 0 in both cases.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCustCode = extras.getInt(EXTRAS_CUST_CODE, 0);
        }

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(mActivity, EventInsertActivity.class);
                // Passes the current customer code (0 when none); request code 278 is what
                // onActivityResult checks before reloading.
                i.putExtra("custCode", mCustCode);
                startActivityForResult(i, 278);
            }
        });

        /**************** Start Navigation ***********************/
        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout btn_back = (FrameLayout) findViewById(R.id.back_button);
        ImageView drawer_button_img = (ImageView) findViewById(R.id.drawer_button_img);

        // With no customer the screen is a top-level page reached from the drawer; with one it was
        // opened from elsewhere and the button only closes it.
        if (mCustCode == 0) {
            drawer_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mNavigation.openDrawer(GravityCompat.START);
                }
            });
            MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(14);

        } else {
            // Locking the drawer closed keeps it from being swiped open, so in this mode
            // onBackPressed always reaches finish.
            mNavigation.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            drawer_button_img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
            Utility.localizeImageView(mContext, drawer_button_img);
            btn_back.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });

        }
        /**************** end Navigation ***********************/

        final FrameLayout btnCalendar = (FrameLayout) findViewById(R.id.btnCalendar);
        ImageView btnCalendarImg = (ImageView) findViewById(R.id.btnCalendarImg);
        btnCalendarImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_calendar_range).actionBar().color(Color.WHITE));
        btnCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The picker opens at the current mDate; mDate is replaced before the reload
                // because selectFromServer reads the date from it.
                DateTimeUtility.showDatePicker(mActivity, mDate, new DateTimeUtility.OnDateTimeSetListener() {
                    @Override
                    public void onDateTimeSet(DateTimeUtility.DateTimeObj dt) {
                        mDate = dt;
                        selectFromServer(false);
                        FontFace.instance.setFont(mTitleActivity, getString(R.string.abc_events2) + " " + mDate.getShortDate());
                    }
                });
            }
        });
        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
            @Override
            public void callback() {
                TutorialSequence.newInstance("event_calendar", mActivity)
                        .add(TutorialSequence.createTutorial(btnCalendar, getString(R.string.abc_select_day), getString(R.string.abc_select_day_help), getString(R.string.abc_ok), "", 1, 3))
                        .show();
            }
        });


        /**************** Start Filter ***********************/
        FrameLayout btnFilter = (FrameLayout) findViewById(R.id.btnFilter);
        ImageView btnFilterImg = (ImageView) findViewById(R.id.btnFilterImg);
        btnFilterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).actionBar().color(Color.WHITE));
        btnFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each entry pairs the key sent to the server with the label shown; the dialog
                // reports an index into this list, so the click handler must read from the same
                // list.
                final List<String[]> list = new LinkedList<>();
                list.add(new String[]{"time", getString(R.string.abc_time)});
                list.add(new String[]{"title", getString(R.string.abc_title)});
                list.add(new String[]{"Priority", getString(R.string.abc_priority)});
                Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, final int which) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Stores the key, not the label, then reloads with the loading row
                                // rather than the swipe spinner.
                                mSort = list.get(which)[0];
                                selectFromServer(false);
                            }
                        });
                    }
                });
            }
        });
        /**************** End Filter ***********************/


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // The first load must come after mSwipeRefreshLayout and mItemAdapter are assigned, since
        // selectFromServer(false) uses both.
        selectFromServer(false);

        // A swipe passes true so the current rows stay visible until the reply, and the spinner is
        // stopped by the callback instead.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the request last stored in mWebService is cancelled. Each new list request
        // cancels the one before it.
        if (mWebService != null) mWebService.cancel();
    }

    /**
     * Without isSwipe the list is reset to a single loading row and the swipe spinner hidden; with
     * it the rows are left alone. Any earlier request is cancelled and a new load id captured, and
     * both callbacks move to the UI thread and return early when a newer request has started.
     */
    private void selectFromServer(final boolean isSwipe) {
        if (!isSwipe) {
            mSwipeRefreshLayout.setRefreshing(false);
            // a null item shows the loading row
            mItems.clear();
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();
        }
        if (mWebService != null) mWebService.cancel();
        // Example: two quick date picks give ids 3 and 4; a late success for id 3 then sees
        // mLoadId 4 and leaves the list to request 4.
        final int loadId = ++mLoadId;
        mWebService = Event.select(mActivity, mDate.getShortDate(), mSort, mCustCode, new Event.selectFromServerCallback() {
            @Override
            public void success(final List<Event> items) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != mLoadId) return;
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        mItems.clear();
                        mItems.addAll(items);
                        // an event with Id 0 shows the empty row
                        if (mItems.size() == 0) {
                            // Guarantees a successful load never leaves the list without rows, so
                            // the user sees a message instead of a blank screen.
                            mItems.add(new Event());
                        }
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                // Logged on the callback thread, before the UI-thread check, so it is recorded
                // even for a reply that is later ignored.
                AnalyticsUtility.setEvent(mActivity, "event", "Get list");
            }

            @Override
            public void error(final String error) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (loadId != mLoadId) return;
                        // A failed swipe refresh keeps the old rows; a failed full load empties
                        // the list completely, with neither loading nor empty row, and shows the
                        // error text for 1000 ms.
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            mItems.clear();
                            mItemAdapter.notifyDataSetChanged();
                            Utility.showToast(mActivity, error, 1000);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only replies to request 278 that report RESULT_OK reload; data.getExtras() is read
        // without a null check, so such a reply must carry extras.
        if (resultCode == Activity.RESULT_OK && requestCode == 278) {
            // Bundle.getBoolean gives false when the key is absent, so a reply without
            // "eventEdited" gets the created message.
            final boolean eventEdited = data.getExtras().getBoolean("eventEdited");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Reloads first, then waits 500 ms before the snackbar that says whether the
                    // event was updated or created.
                    selectFromServer(false);
                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                        @Override
                        public void callback() {
                            if (eventEdited)
                                Utility.showSnackBar(mainLayout, getString(R.string.abc_event_update_success), 3000);
                            else
                                Utility.showSnackBar(mainLayout, getString(R.string.abc_event_created_success), 3000);

                        }
                    });

                }
            });

        }
    }
    /**
     * Asks for confirmation; on yes it shows a cancelable loading dialog and starts Event.delete,
     * storing the request in mWebService so the dialog's cancel and onDestroy reach it. Success
     * reloads the list with a snackbar; error only shows a toast and leaves the list as it is.
     */
    private void deleteEvent(final int id) {
        AlertDialog dialog = new AlertDialog.Builder(this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                    // The click parameter is named id1 so it does not hide the event id captured
                    // from deleteEvent.
                    public void onClick(DialogInterface dialog, final int id1) {
                        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                        dialogLoading.show(mActivity.getFragmentManager(), "");
                        dialogLoading.setOnCancel(new DialogLoading.listener() {
                            @Override
                            public void onCancel() {
                               // Cancels whatever mWebService holds when the dialog is cancelled,
                               // which is this delete unless a later request has replaced it.
                               mWebService.cancel();
                            }
                        });

                        mWebService = Event.delete(mActivity, id, new Event.ActionCallback() {
                            @Override
                            public void success() {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AnalyticsUtility.setEvent(mActivity, "event", "Delete");

                                        Utility.showSnackBar(mainLayout, getString(R.string.abc_delete_success),3000);
                                        dialogLoading.dismiss();
                                        // selectFromServer cancels the finished delete held in
                                        // mWebService and stores the new list request in its
                                        // place.
                                        selectFromServer(false);
                                    }
                                });

                            }

                            @Override
                            public void error(final String message) {
                                mActivity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Utility.showToast(mActivity,message,1000);
                                        // The list is not reloaded on error, so the event stays
                                        // shown.
                                        dialogLoading.dismiss();

                                    }
                                });
                            }
                        });

                    }
                })
                .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {

                    }
                })
                .show();

        // Restyles the shown dialog's buttons and message; any exception here is swallowed because
        // the dialog is already usable without it.
        try {
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
        } catch (Exception e) {
        }

    }
    @Override
    public void onBackPressed() {
        // Back closes an open drawer first and leaves the screen only when the drawer is closed.
        if (mNavigation.isDrawerOpen(GravityCompat.START)) {
            mNavigation.closeDrawer(GravityCompat.START);
        } else {
            finish();
        }
    }

    /**
     * Chooses a row type from each entry in mItems: null for loading, Id 0 for the empty message,
     * anything else for a real event.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        @Override
        public int getItemViewType(int position) {
            Event item = mItems.get(position);
            // The null check must come before reading Id, or a loading entry would throw a
            // NullPointerException.
            if (item == null) return VIEW_TYPE_LOADING;
            if (item.Id == 0) return VIEW_TYPE_EMPTY;
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_event_item, parent, false);
                return new ItemViewHolder(itemView);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(itemView);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(itemView);
            }
            // getItemViewType only returns the three values handled above, so this line is not
            // reached.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Event item = mItems.get(position);
            // Loading rows are null and need no binding; the progress wheel runs from its layout
            // alone.
            if (item != null) {
                if (item.Id == 0) {
                    EmptyViewHolder emptyViewHolder = ((EmptyViewHolder) holder);
                    emptyViewHolder.setupUi();
                } else {
                    final ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);
                    itemViewHolder.setupUi(item);
                }
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgIcon;
            public RelativeLayout layout;

            public ItemViewHolder(View view) {
                super(view);
                this.layout = (RelativeLayout) view.findViewById(R.id.layout);
                this.txtName = (TextView) view.findViewById(R.id.txtName);
                this.txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                this.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            /**
             * Rebinds every view and both click listeners, since a recycled holder still carries
             * those of the event shown before.
             */
            void setupUi(final Event item) {
                FontFace.instance.setFont(txtName, item.Subject);
                FontFace.instance.setFont(txtDetail, item.dateStr);

                // The converted event color is used both as the icon background and as the icon
                // color.
                int color = Utility.standardColor(item.Color);
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).sizeDp(30).paddingDp(20).backgroundColor(color).color(color).roundedCornersDp(20));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // A tap opens the detail dialog for this event, open to any user; the edit
                        // and delete menu comes only from a long press.
                        EventDetailDialog.newInstance(item).show(getFragmentManager(), "");
                        AnalyticsUtility.setEvent(mActivity, "event", "view");
                    }
                });

                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View v) {
                        // only the creator or an owner of the event may edit or delete it
                        String usercode = UserCurrent.getInstance().usercode;
                        // Create_user must be non-null here. The owner loop overwrites editAccess
                        // each pass but breaks on the first match, so the result is true if any
                        // owner's code equals the current user's.
                        boolean editAccess = item.Create_user.equals(usercode);
                        if (!editAccess) {
                            for (Event.Event_owner ev_owner : item.owner) {
                                editAccess = ev_owner.user_code.equals(usercode);
                                if (editAccess) break;
                            }
                        }
                        // Returning false reports the long press as unhandled when the user has no
                        // edit access.
                        if (!editAccess) return false;
                        final List<String[]> list = new LinkedList<>();
                        list.add(new String[]{"edit", getString(R.string.abc_edit)});
                        list.add(new String[]{"delete", getString(R.string.abc_delete)});
                        Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The choice is matched by key rather than position, so the order
                                // of the two entries can change without breaking this.
                                if (list.get(which)[0].equals("edit")) {
                                    Intent i = new Intent(mActivity, EventInsertActivity.class);
                                    // Passes the event itself with the same request code 278 as
                                    // the add button, so saving it also reloads the list.
                                    i.putExtra("event", item);
                                    startActivityForResult(i, 278);

                                } else if (list.get(which)[0].equals("delete")) {
                                    // deleteEvent asks for confirmation before anything is sent.
                                    deleteEvent(item.Id);
                                }
                            }
                        });
                        return true;
                    }
                });
            }
        }

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View view) {
                super(view);
                this.txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                this.imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_event));
            }
        }

        /**
         * Holds only the progress wheel; onBindViewHolder binds nothing for this row.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {

            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                this.progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }
}
