/*
 * Shows the SMS senders fetched from the server in a list, and lets the user add, edit, delete,
 * duplicate or mark one as default. onCreate wires up the toolbar, the add button,
 * swipe-to-refresh and the adapter, then calls selectFromServer, which is also the reload run
 * after each successful change. Server callbacks switch to the UI thread before touching
 * mSmsSenderList, which the adapter reads directly as its backing data. The chosen default is kept
 * in the "SmsSenderDefault" preference as JSON, and each load copies it onto the IsDefault flag of
 * the matching item. The add and edit screens return through onActivityResult, which reloads when
 * the result code is 37.
 */
package com.garralin.crm.Module.Sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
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

import com.garralin.crm.Module.Event.Event;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.MyPreferences;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SmsSenderListActivity extends AppCompatActivity {

    /**
     * Preference key whose empty value means the one-time help dialog has not been shown yet.
     */
    private static final String SMS_SENDER_SHOW_HELP_DIALOG = "SmsSenderHelpDialog";
    private Activity mActivity;
    private Context mContext;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private TextView toolbar_title;
    private FloatingActionButton mfab;
    private RecyclerView mRecyclerView;
    private SmsSenderAdaptor mSmsSenderAdaptor;
    /**
     * Set by the scroll listener when the end of the list comes near. While it is true it blocks
     * further scroll triggers, and a successful load empties the held list before adding the new
     * items.
     */
    boolean mIsLoading;
    /**
     * Blocks the scroll trigger when true; the shown code only ever sets it to false.
     */
    boolean mCompleteLoadData;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backing data for the adapter. A null element renders as a loading row, and an element whose
     * Id is 0 renders as the empty-state row.
     */
    private List<SmsSender> mSmsSenderList = new ArrayList<>();

    /**
     * Number of items that may remain past the last visible one before the scroll listener fires.
     * With 20 items, it fires once position 15 is visible.
     */
    private int mVisibleThreshold = 5;
    /**
     * Handle returned by the latest SmsSender.select call; each reload replaces it.
     */
    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_sms_sender_list);
        mActivity = this;
        mContext = getBaseContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar only after setSupportActionBar has run, so this
        // order matters. The built-in title is hidden because the custom TextView draws it.
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_sender_list));

        mfab = (FloatingActionButton) findViewById(R.id.fab);
        mfab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        mfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SmsSenderActivity.class);
                // Request code 35 marks a new sender, so onActivityResult can tell it apart from
                // an edit, which uses 36.
                startActivityForResult(intent, 35);
            }
        });
        // The key is set to "1" before the dialog is shown, so the hint appears only on the first
        // open, even if the app closes while the dialog is up.
        if (MyPreferences.get(SMS_SENDER_SHOW_HELP_DIALOG).equals("")) {
            MyPreferences.set(SMS_SENDER_SHOW_HELP_DIALOG, "1");
            AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.abc_toch_manage_setting_sender).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            }).show();
            // Styling the dialog fonts is best effort: any exception is swallowed and the dialog
            // stays as shown.
            try {
                FontFace.instance.setFont(mAlertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(mAlertDialog.findViewById(android.R.id.message));
            } catch (Exception ignored) {
            }
        }

        // The RecyclerView must be assigned before the adapter is built, because the adapter
        // constructor registers its scroll listener on mRecyclerView.
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        mSmsSenderAdaptor = new SmsSenderAdaptor(mContext);
        mRecyclerView.setAdapter(mSmsSenderAdaptor);

        // Both flags start false so that the first scroll near the end can trigger.
        mIsLoading = false;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mSmsSenderAdaptor.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer();

            }
        });
        // Pull-to-refresh runs the same reload as the first load.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer();
            }
        });
        AnalyticsUtility.setEvent(mActivity, "sms", "View List  Sender Sms");
        // Initial load; the refresh spinner stays on until a callback turns it off.
        selectFromServer();
    }

    public void selectFromServer() {
        // The success path with access granted and the error callback turn the refresh indicator
        // off.
        mSwipeRefreshLayout.setRefreshing(true);
        mWebService = SmsSender.select(mActivity, new SmsSender.selectFromServerCallback() {
            @Override
            public void success(final List<SmsSender> items, boolean hasAccess) {
                // Without access, the user gets a dialog that cannot be cancelled and whose only
                // button closes the activity; the list is not touched.
                if (!hasAccess) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(mActivity).setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    mActivity.finish();

                                }
                            })
                                    .show();

                        }
                    });

                } else {
                    // List changes run on the UI thread because the adapter reads mSmsSenderList
                    // during layout.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The held list is emptied first only after the scroll trigger has set
                            // mIsLoading. Otherwise the new items are appended to what is already
                            // held.
                            if (mIsLoading) {
                                mSmsSenderList.clear();
                                mSmsSenderAdaptor.notifyDataSetChanged();
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                            // An empty response adds the placeholder only when nothing is held
                            // yet, and then also clears the stored default, since no sender exists
                            // to hold it.
                            if (items.size() == 0) {
                                // Placeholder entry (Id 0) shows the empty view
                                if (mSmsSenderList.size() == 0) {
                                    mSmsSenderList.add(new SmsSender());
                                    MyPreferences.set("SmsSenderDefault", "");
                                }

                            } else {
                                mSmsSenderList.addAll(items);
                            }
                            mSmsSenderAdaptor.notifyDataSetChanged();
                            // The stored default is re-applied by Id after each load. The adapter
                            // was already notified above, so the new flag shows when the row is
                            // next bound. A parse failure leaves all flags unchanged.
                            String defult = MyPreferences.get("SmsSenderDefault");
                            if (!defult.equals("")) {
                                Gson gson = new Gson();
                                try {
                                    SmsActivity.DefultSmsSender defultSmsSender = gson.fromJson(defult, SmsActivity.DefultSmsSender.class);
                                    // Stops at the first sender whose Id matches idSender; flags
                                    // set by an earlier load are not cleared here.
                                    for (SmsSender smsSender : mSmsSenderList) {
                                        if (smsSender.Id == defultSmsSender.idSender) {
                                            smsSender.IsDefault = true;
                                            break;
                                        }
                                    }
                                } catch (Exception e) {
                                }

                            }
                        }
                    });
                }
            }

            // Errors from loading leave the list as it was, stop the refresh indicator and show
            // the message.
            @Override
            public void error(final String e) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Utility.showSnackBar(mSwipeRefreshLayout, e, 3000);
                    }
                });
            }

        });
    }

    // Request codes: 35 = new sender, 36 = edit sender; result 37 = saved
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 35) {
            if ((resultCode == 37)) {
                // The saved message shows 500 ms later, while the reload starts at once. Any other
                // result code leaves the list unchanged.
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);

                    }
                });
                selectFromServer();
            }
        } else if (requestCode == 36) {
            // Edits return under request 36 and are handled the same way as new senders.
            if ((resultCode == 37)) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);
                    }
                });
                selectFromServer();

            }
        }
        // Every request code is still passed on to the superclass after the checks above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Adapter over the activity's mSmsSenderList. It picks one of three row layouts for each
     * element and carries the long-press menu for each sender row.
     */
    class SmsSenderAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        /**
         * Scroll snapshot: the item count and the last visible index, refreshed on every scroll
         * event.
         */
        private int lastVisibleItem, totalItemCount;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Holds the most recently inflated row view; each onCreateViewHolder call overwrites it.
         */
        private View view;


        /**
         * Writes the activity's mIsLoading flag directly, which re-opens or blocks the scroll
         * trigger.
         */
        public void setLoaded(boolean isLoading) {
            mIsLoading = isLoading;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {

        }

        /**
         * Null is tested first, so a null element never reaches the Id check. The placeholder with
         * Id 0 maps to VIEW_TYPE_EMPTY, and any other Id maps to VIEW_TYPE_ITEM.
         */
        @Override
        public int getItemViewType(int position) {
            if (mSmsSenderList.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else if (mSmsSenderList.get(position).Id == 0) {
                return VIEW_TYPE_EMPTY;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * Row for one sender. Its position is set in onBindViewHolder and read by the long-press
         * handler to find the sender in mSmsSenderList.
         */
        public class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtSenderPhone, txtNameSender;
            public ImageView imgNameSender;
            public RelativeLayout layout;
            private int position;

            public PostsViewHolder(View v) {
                super(v);
                txtSenderPhone = (TextView) v.findViewById(R.id.txtDetail);
                txtNameSender = (TextView) v.findViewById(R.id.txtTitle);
                imgNameSender = (ImageView) v.findViewById(R.id.imgIcon);
                layout = (RelativeLayout) v.findViewById(R.id.layout);
                layout.setOnLongClickListener(new View.OnLongClickListener() {

                    @Override
                    public boolean onLongClick(View v) {

                        // The sender is read from the list at press time using the last bound
                        // position, so the menu acts on whatever object sits at that index now.
                        final SmsSender smsSender = mSmsSenderList.get(position);

                        // Each entry pairs an action key with its label. The click handler matches
                        // on the key, not the index, so reordering entries keeps each action
                        // correct.
                        List<String[]> listDialog = new LinkedList<>();
                        listDialog.add(new String[]{"edit", getString(R.string.abc_edit)});
                        listDialog.add(new String[]{"delete", getString(R.string.abc_delete)});
                        listDialog.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                        listDialog.add(new String[]{"default", getString(R.string.abc_select_by_default)});

                        final List<String[]> finalListDialog = listDialog;
                        Utility.createDialog(mActivity, listDialog, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, final int item) {
                                if (finalListDialog.get(item)[0].equals("edit")) {
                                    AnalyticsUtility.setEvent(mActivity, "Sms", "Edit sms sender");
                                    Intent intent = new Intent(mContext, SmsSenderActivity.class);
                                    // The sender travels as an extra, and operation 36 opens
                                    // SmsSenderActivity in edit mode. A save comes back to
                                    // onActivityResult under request 36.
                                    intent.putExtra("SmsSender", smsSender);
                                    intent.putExtra("operation", 36);
                                    startActivityForResult(intent, 36);
                                } else if (finalListDialog.get(item)[0].equals("delete")) {

                                    AlertDialog mAlertDialog = new AlertDialog.Builder(mActivity).setMessage(R.string.abc_delet_sms_question).setCancelable(true).setPositiveButton(getText(R.string.abc_yes), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Deletion is requested by Id, and the sender's name
                                            // is sent along with it.
                                            SmsSender.delete(mActivity, smsSender.Id, smsSender.NameSender, new Event.ActionCallback() {
                                                @Override
                                                public void success() {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Gson gson = new Gson();
                                                            // If the deleted sender was the stored default, the
                                                            // preference is set to null so that the next load
                                                            // does not mark a stale Id.
                                                            String defult = MyPreferences.get("SmsSenderDefault");
                                                            if (!defult.equals("")) {
                                                                SmsActivity.DefultSmsSender defultSmsSender = gson.fromJson(defult, SmsActivity.DefultSmsSender.class);
                                                                if (defultSmsSender.idSender == smsSender.Id) {
                                                                    MyPreferences.set("SmsSenderDefault", null);
                                                                }
                                                            }
                                                            // The reload starts before the delayed success
                                                            // message, and the analytics event is logged after
                                                            // both.
                                                            selectFromServer();
                                                            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                @Override
                                                                public void callback() {
                                                                    Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_delet_sender_sms), 3000);
                                                                }
                                                            });
                                                            AnalyticsUtility.setEvent(mActivity, "Sms", "Delete sms sender");

                                                        }
                                                    });
                                                }

                                                @Override
                                                public void error(final String e) {
                                                    mActivity.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            // On failure, the server's message shows after 500
                                                            // ms and the list is not reloaded.
                                                            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                @Override
                                                                public void callback() {
                                                                    Utility.showSnackBar(mSwipeRefreshLayout, e, 3000);
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            });

                                        }
                                    }).setNegativeButton(getText(R.string.abc_no), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                            .show();
                                    // Font styling for the confirm dialog is best effort; failures
                                    // are ignored.
                                    try {
                                        FontFace.instance.setFont(mAlertDialog.findViewById(android.R.id.button1));
                                        FontFace.instance.setFont(mAlertDialog.findViewById(android.R.id.button2));
                                        FontFace.instance.setFont(mAlertDialog.findViewById(android.R.id.message));
                                    } catch (Exception ignored) {
                                    }

                                } else if (finalListDialog.get(item)[0].equals("default")) {
                                    Gson gson = new Gson();


                                    // When a default is already stored, every held sender's flag
                                    // is recomputed so that only the chosen Id is marked. With no
                                    // stored default, the flags stay as they are until the reload
                                    // below applies the new preference.
                                    String defult = MyPreferences.get("SmsSenderDefault");
                                    if (!defult.equals("")) {
                                        try {
                                            SmsActivity.DefultSmsSender defultSmsSender = gson.fromJson(defult, SmsActivity.DefultSmsSender.class);
                                            for (SmsSender sender : mSmsSenderList) {
                                                // The null check avoids calling equals on a sender
                                                // without an Id. Integer.equals compares values, so
                                                // two separate Integer objects both holding 12
                                                // match.
                                                sender.IsDefault = (sender.Id != null && sender.Id.equals(smsSender.Id));
                                            }
                                        } catch (Exception e) {
                                        }

                                    }

                                    // The new default is stored as JSON with the row position, Id
                                    // and name. selectFromServer and the delete path read this
                                    // back.
                                    SmsActivity.DefultSmsSender defultSmsSender = new SmsActivity.DefultSmsSender();
                                    defultSmsSender.positionList = position;
                                    defultSmsSender.idSender = smsSender.Id;
                                    defultSmsSender.nameSender = smsSender.NameSender;
                                    MyPreferences.set("SmsSenderDefault", gson.toJson(defultSmsSender));
                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                        @Override
                                        public void callback() {
                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_email_select_sender_by_default), 3000);
                                        }
                                    });
                                    // Repaints with the flags set above, then reloads; the reload
                                    // marks the default again from the preference just written.
                                    mRecyclerView.getAdapter().notifyDataSetChanged();
                                    selectFromServer();

                                } else if (finalListDialog.get(item)[0].equals("duplicate")) {
                                    // This changes the Id of the entry in mSmsSenderList itself,
                                    // and the same object is passed to duplicate. The original Id
                                    // is restored when the request finishes. Only a
                                    // successful duplicate reloads the list from the server.
                                    final Integer originalId = smsSender.Id;
                                    smsSender.Id = -1;
                                    SmsSender.duplicate(mActivity, smsSender, new Event.ActionCallback() {
                                        @Override
                                        public void success() {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    smsSender.Id = originalId;
                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                        @Override
                                                        public void callback() {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_duplicate_sender), 3000);
                                                        }
                                                    });
                                                    selectFromServer();

                                                }
                                            });
                                        }

                                        @Override
                                        public void error(final String e) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    smsSender.Id = originalId;
                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                        @Override
                                                        public void callback() {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, e, 3000);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                }
                            }
                        });

                        return true;
                    }
                });
            }
        }

        /**
         * Row shown for a null list element; onBindViewHolder binds no data to it.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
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
             * Called on every bind of the placeholder, rebuilding the search icon and the
             * no-senders message.
             */
            void setupUi() {
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_sms_sender));
            }
        }

        public SmsSenderAdaptor(final Context context) {
            this.context = context;
            // The listener is attached to the activity's RecyclerView field, not taken from the
            // view the adapter later serves.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();


                    // With 20 items and last visible index 15, the check 20 <= 15 + 5 holds, so it
                    // fires; at index 14 it does not. mIsLoading is then set true, so later scroll
                    // events skip this block while it stays true.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + mVisibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        mIsLoading = true;
                    }
                }
            });
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // An unknown view type returns null; getItemViewType only ever yields 0, 1 or 2.
            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sms_list_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            } else {
                return null;
            }
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows need no data. Any other holder is treated as the empty row or a sender
            // row by the element's Id, matching getItemViewType.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                SmsSender sender = mSmsSenderList.get(position);
                if (sender.Id == 0) {
                    ((EmptyViewHolder) holder).setupUi();
                } else {
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtNameSender, sender.NameSender);
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtSenderPhone, sender.Phone);
                    // The default sender's icon uses the accent color, and every other sender uses
                    // one fixed color; size, padding and rounding are the same for both.
                    if (sender.IsDefault) {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server)
                                .backgroundColorRes(R.color.colorWhite)
                                .colorRes(R.color.colorAccent)
                                .paddingDp(10)
                                .sizeDp(40)
                                .roundedCornersDp(20));
                    } else {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server)
                                .backgroundColorRes(R.color.colorWhite)
                                .color(Color.parseColor("#4f9cc0"))
                                .paddingDp(10)
                                .sizeDp(40)
                                .roundedCornersDp(20));
                    }
                    ((PostsViewHolder) holder).position = position;
                }
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the placeholder and any null loading elements, since they are
            // real list entries.
            return mSmsSenderList.size();
        }
    }

    /**
     * Callback for the scroll trigger; the adapter calls it only when it holds a non-null
     * listener.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
