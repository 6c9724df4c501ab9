/*
 * Shows the user's SMS senders in a pull-to-refresh list loaded from the server, and lets them
 * add, edit, delete, duplicate or pick a default sender. selectFromServer is the one load path. It
 * runs from onCreate, from pull-to-refresh, after the editor screen returns a saved result, after
 * a successful delete or duplicate, and after choosing a default. Its callback clears and refills
 * mSmsSenderList on the UI thread. The inner adapter reads that same list to pick each row's kind
 * and content, and each sender row's long-press menu acts on the list entry at the row's stored
 * position. The chosen default sender is kept as JSON under the "SmsSenderDefault" preference and
 * is copied back into the list's IsDefault flags after each load.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Event.Event;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class SmsSenderListActivity extends AppCompatActivity {


    /**
     * mActivity is this activity and is used for dialogs, activity starts and posting to the UI
     * thread; mContext is the base context and is used to build icon drawables.
     */
    private Activity mActivity;
    private Context mContext;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private TextView toolbar_title;
    private FloatingActionButton mfab;
    /**
     * Preference key for the one-time help dialog; any non-empty stored value means the dialog was
     * already shown.
     */
    private static final String SMS_SENDER_SHOW_HELP_DIALOG = "SmsSenderHelpDialog";

    private RecyclerView mRecyclerView;
    private SmsSenderAdaptor mSmsSenderAdaptor;
    /**
     * Backing list shared with the adapter. It holds the server's senders, or one blank SmsSender
     * that stands for the empty-state row. The adapter also reads a null entry as a loading row.
     */
    private List<SmsSender> mSmsSenderList = new ArrayList<SmsSender>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * These two flags gate the scroll listener's load-more trigger; onCreate sets both to false
     * before the first load.
     */
    boolean mIsLoading;
    boolean mCompleteLoadData;
    private WebService mWebService;

    /**
     * Load-more fires once the last visible row is within this many rows of the end of the list.
     */
    private int mVisibleThreshold = 5;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so whatever it changes is already in place when the layout
        // is inflated.
        Utility.changeLanguage(SmsSenderListActivity.this);
        setContentView(R.layout.activity_sms_sender_list);
        mActivity = this;
        mContext = getBaseContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; the btnClose frame below acts as the back
        // control instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            // Hide the default title; a custom title view is used instead
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        btnClose = findViewById(R.id.btnClose);
        btnCloseImg = findViewById(R.id.btnCloseImg);
        // The back arrow is drawn as a white 56 by 56 pixel icon. The Function1 returns null
        // because its Unit result is ignored here.
        btnCloseImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(new Function1<IconicsDrawable, Unit>() {
                    @Override
                    public Unit invoke(IconicsDrawable iconicsDrawable) {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setSizeXPx(56);
                        iconicsDrawable.setSizeYPx(56);
                        return null;
                    }

                })

        );
        Utility.localizeImageView(mContext, btnCloseImg);

        // Closes the screen without setting a result.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });


        toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_sms_sender_list));


        mfab = findViewById(R.id.fab);
        // The add button uses the same 56 px white style as the back arrow, plus 3 px of padding.
        mfab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                iconicsDrawable.setPaddingPx(3);
                return null;
            }
        }));

        // Opens the sender editor in insert mode; the outcome arrives in onActivityResult under
        // REQUEST_INSERT_SMS.
        mfab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SmsSenderActivity.class);
                startActivityForResult(intent, SmsSenderActivity.REQUEST_INSERT_SMS);
            }
        });


        // The flag is written before the dialog is shown, so the help appears only on the first
        // opening, even if the screen closes while the dialog is still up.
        if (MyPreferences.get(SMS_SENDER_SHOW_HELP_DIALOG).isEmpty()) {
            MyPreferences.set(SMS_SENDER_SHOW_HELP_DIALOG, "1");
            AlertDialog alert = new AlertDialog.Builder(mActivity).setMessage(R.string.abc_toch_manage_setting_sender).setCancelable(false).
                    setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {

                        }
                    }).show();

            // Applies the app font to the dialog's OK button and message; any exception from this
            // styling is swallowed so the dialog stays usable.
            try {
                FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alert.findViewById(android.R.id.message));
            } catch (Exception ex) {

            }
        }


        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        // The adapter's constructor adds its scroll listener to mRecyclerView, so the recycler
        // must be looked up before the adapter is built.
        mSmsSenderAdaptor = new SmsSenderAdaptor(mContext);
        mRecyclerView.setAdapter(mSmsSenderAdaptor);
        mIsLoading = false;
        mCompleteLoadData = false;

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Both the load-more hook and pull-to-refresh lead to the same full reload through
        // selectFromServer.
        mSmsSenderAdaptor.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                selectFromServer();
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer();
            }
        });

        AnalyticsUtility.setEvent(mActivity, "sms", "View List  Sender Sms");
        // First load. The refresh spinner appears at once and the list is empty until the reply
        // arrives.
        selectFromServer();
    }

    public void selectFromServer() {
        // The spinner is turned off again in the error path and in the access-granted success
        // path. In the access-denied path the activity finishes instead.
        mSwipeRefreshLayout.setRefreshing(true);

        // The callback may run off the main thread, so every branch posts its view work with
        // runOnUiThread.
        mWebService = SmsSender.select(mActivity, new SmsSender.selectFromServerCallback() {
            @Override
            public void success(final List<SmsSender> listNew, final boolean accessOk) {

                // The server answered, but the user lacks access to this section. A dialog that
                // cannot be cancelled is shown, and its OK closes this screen.
                if (accessOk == false) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AlertDialog alert = new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section).setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int id) {
                                            mActivity.finish();
                                        }
                                    }).show();
                        }
                    });
                } else {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The reply is the whole list, so shown rows are dropped on every
                            // reload.
                            mSmsSenderList.clear();
                            mSmsSenderAdaptor.notifyDataSetChanged();

                            mSwipeRefreshLayout.setRefreshing(false);
                            // The clear above always leaves the list empty here, so an empty reply
                            // always adds one blank SmsSender. getItemViewType maps an Id of 0 to
                            // the empty-state row. The stored default is also reset to an empty
                            // string, because no sender is left to be the default.
                            if (listNew.isEmpty()) {
                                if (mSmsSenderList.isEmpty()) {
                                    mSmsSenderList.add(new SmsSender());
                                    MyPreferences.set("SmsSenderDefault", "");
                                }
                            } else {
                                mSmsSenderList.addAll(listNew);
                            }
                            mSmsSenderAdaptor.notifyDataSetChanged();


                            // The stored default is parsed into a DefultSmsSender, and the first
                            // row whose Id equals idSender is marked IsDefault. Because the list
                            // was just rebuilt from the reply, this is the only step that restores
                            // the mark after a reload. Malformed JSON is swallowed, which leaves
                            // no row marked. The flag is set after notifyDataSetChanged, so rows
                            // bound in the following layout pass see it.
                            String SmsSenderDefault = MyPreferences.get("SmsSenderDefault");
                            if (!SmsSenderDefault.isEmpty()) {
                                SmsActivity.DefultSmsSender defaultSender;
                                Gson gson = new Gson();
                                try {
                                    defaultSender = gson.fromJson(SmsSenderDefault, SmsActivity.DefultSmsSender.class);
                                    for (SmsSender item : mSmsSenderList
                                    ) {
                                        if (item.Id == defaultSender.idSender) {
                                            item.IsDefault = true;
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

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                });
            }
        });
    }


    /**
     * Adapter over the activity's mSmsSenderList with three row kinds. It also owns the scroll
     * listener behind load-more, and the long-press menu on sender rows that runs edit, delete,
     * duplicate and set-default.
     */
    class SmsSenderAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row kind codes that getItemViewType returns and onCreateViewHolder switches on.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private OnLoadMoreListener mOnLoadMoreListener;
        private Context context;
        /**
         * Refreshed from the layout manager on every scroll event, before the load-more check
         * reads them.
         */
        private int lastVisibleItem, totalItemCount;
        /**
         * Holds the last row view inflated; each onCreateViewHolder call overwrites it.
         */
        private View view;


        public SmsSenderAdaptor(Context context) {
            this.context = context;

            // Load-more check on each scroll. It fires when nothing is loading, loading is not
            // marked complete, and totalItemCount <= lastVisibleItem + mVisibleThreshold. For
            // example, with 12 rows, a last visible position of 7 gives 12 <= 12 and fires; a
            // position of 6 gives 12 <= 11 and does not.
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + mVisibleThreshold)) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // The flag is set whether or not a listener exists. After that the check
                        // stays false until setLoaded(false) clears it.
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Writes the activity's mIsLoading, which gates the load-more request.
         */
        public void setLoaded(boolean loading) {
            mIsLoading = loading;
        }

        @Override
        public int getItemViewType(int position) {
            // Row kind comes from the item itself. A null entry is the loading row (1), an item
            // with Id 0 is the empty-state row (2), and anything else is a sender row (0).
            if (mSmsSenderList.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else if (mSmsSenderList.get(position).Id == 0) {
                return VIEW_TYPE_EMPTY;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }


        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            if (viewType == VIEW_TYPE_ITEM) {

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.fragment_sms_list_item, parent, false);

                viewHolder = new PostsViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING) {

                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);

                viewHolder = new LoadingViewHolder(view);

            } else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_empty, parent, false);

                viewHolder = new EmptyViewHolder(view);

            }


            return viewHolder;


        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            // A loading row has nothing to bind; its progress wheel comes from the layout.
            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            } else {
                // Looks the item up by the holder's adapter position; that item decides which
                // holder cast below applies.
                SmsSender item = mSmsSenderList.get(holder.getAdapterPosition());

                // An Id of 0 here is the same test getItemViewType used for the empty type, so
                // this holder was built as an EmptyViewHolder and the cast holds.
                if (item.Id == 0) {
                    ((EmptyViewHolder) holder).setupUi();
                } else {


                    FontFace.instance.setFont(((PostsViewHolder) holder).txtNameSender, item.NameSender);

                    FontFace.instance.setFont(((PostsViewHolder) holder).txtSenderPhone, item.Phone);
                    // The default sender gets a white icon and every other sender a colored one.
                    // Both are 40 by 40 px with 10 px padding and 20 px corner radii; 20 is half
                    // of 40, so the gray background draws as a circle.
                    if (item.IsDefault) {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(
                                new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(new Function1<IconicsDrawable, Unit>() {
                                    @Override
                                    public Unit invoke(IconicsDrawable iconicsDrawable) {
                                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                                        iconicsDrawable.setSizeXPx(40);
                                        iconicsDrawable.setSizeYPx(40);
                                        iconicsDrawable.setPaddingPx(10);
                                        iconicsDrawable.setRoundedCornerRyPx(20f);
                                        iconicsDrawable.setRoundedCornerRxPx(20f);
                                        return null;
                                    }
                                })
                        );
                    } else {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(
                                new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(new Function1<IconicsDrawable, Unit>() {
                                    @Override
                                    public Unit invoke(IconicsDrawable iconicsDrawable) {
                                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#4f9cc0")));
                                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                                        iconicsDrawable.setSizeXPx(40);
                                        iconicsDrawable.setSizeYPx(40);
                                        iconicsDrawable.setPaddingPx(10);
                                        iconicsDrawable.setRoundedCornerRyPx(20f);
                                        iconicsDrawable.setRoundedCornerRxPx(20f);
                                        return null;
                                    }
                                })
                        );
                    }


                    ((PostsViewHolder) holder).position = holder.getAdapterPosition();


                }
            }
        }

        @Override
        public int getItemCount() {
            return mSmsSenderList.size();
        }

        // The listener is not kept, so scrolling never requests more items.
        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        }


        /**
         * Row holder for a sender. Its long-press handler is attached once, in the constructor,
         * and reads the current position field only when pressed.
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtSenderPhone;
            public TextView txtNameSender;
            public ImageView imgNameSender;

            /**
             * The row container that receives the long press.
             */
            public RelativeLayout layout;

            private int position;

            public PostsViewHolder(View itemView) {
                super(itemView);
                txtSenderPhone = (TextView) itemView.findViewById(R.id.txtDetail);
                txtNameSender = (TextView) itemView.findViewById(R.id.txtTitle);
                imgNameSender = (ImageView) itemView.findViewById(R.id.imgIcon);

                layout = itemView.findViewById(R.id.layout);


                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {

                        // The item is fetched at press time from the position last written by
                        // onBindViewHolder.
                        final SmsSender smsSender = mSmsSenderList.get(position);

                        // Each entry is a key and a label. The dialog shows the labels in this
                        // order, and the click index i maps back through arr.get(i)[0], so the
                        // branches below match on the key, not on the index.
                        List<String[]> arr = new LinkedList<String[]>();

                        arr.add(new String[]{"edit", getString(R.string.abc_edit)});
                        arr.add(new String[]{"delete", getString(R.string.abc_delete)});
                        arr.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                        arr.add(new String[]{"default", getString(R.string.abc_select_by_default)});

                        Utility.createDialog(mActivity, arr, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Opens the editor with the selected sender and the edit operation
                                // code; a saved result comes back in onActivityResult under
                                // REQUEST_EDIT_SMS.
                                if (arr.get(i)[0].equals("edit")) {
                                    AnalyticsUtility.setEvent(mActivity, "Sms", "Edit sms sender");
                                    Intent intent = new Intent(mContext, SmsSenderActivity.class);
                                    intent.putExtra("SmsSender", smsSender);
                                    intent.putExtra("operation", SmsSenderActivity.REQUEST_EDIT_SMS);
                                    startActivityForResult(intent, SmsSenderActivity.REQUEST_EDIT_SMS);
                                } else if (arr.get(i)[0].equals("delete")) {
                                    // Delete asks for confirmation first. "No" and cancelling do
                                    // nothing.
                                    AlertDialog alert = new AlertDialog.Builder(mActivity)
                                            .setMessage(R.string.abc_delet_sms_question).setCancelable(true).setPositiveButton(getText(R.string.abc_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                    // The server delete receives the sender's Id and
                                                    // name; the callbacks post their work to the UI
                                                    // thread.
                                                    SmsSender.delete(mActivity, smsSender.Id, smsSender.NameSender, new Event.ActionCallback() {
                                                        @Override
                                                        public void success() {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {


                                                                    // If the deleted sender was the stored default, the
                                                                    // preference is cleared before the reload, so the
                                                                    // reload finds no default to mark.
                                                                    Gson gson = new Gson();
                                                                    String defaultSms = MyPreferences.get("SmsSenderDefault");
                                                                    if (!defaultSms.isEmpty()) {
                                                                        SmsActivity.DefultSmsSender obj = gson.fromJson(defaultSms, SmsActivity.DefultSmsSender.class);
                                                                        if (obj.idSender == smsSender.Id) {
                                                                            MyPreferences.set("SmsSenderDefault", null);

                                                                        }
                                                                    }


                                                                    selectFromServer();
                                                                    // The snackbar is posted 500 ms later, after the
                                                                    // reload has already started.
                                                                    Utility.setTimeOut(mActivity, 500, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_delet_sender_sms), 3000);
                                                                        }
                                                                    });

                                                                    AnalyticsUtility.setEvent(mActivity, "Sms", "Delete sms sender");
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void error(final String message) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Utility.setTimeOut(mActivity, 500, new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                                                                        }
                                                                    });
                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            }).setNegativeButton(getText(R.string.abc_no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int id) {
                                                }
                                            }).show();
                                    // Applies the app font to both buttons and the message;
                                    // styling exceptions are ignored.
                                    try {
                                        //● Set view font
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.button2));
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.message));
                                    } catch (Exception ex) {

                                    }

                                } else if (arr.get(i)[0].equals("default")) {
                                    // The loop runs only when a default is already stored and its
                                    // JSON parses. It marks the pressed sender and clears every
                                    // other row's flag. With no stored default, the flags are left
                                    // as they are until the reload marks the new one.
                                    Gson gson = new Gson();
                                    String defaultSms = MyPreferences.get("SmsSenderDefault");
                                    if (!defaultSms.isEmpty()) {
                                        try {
                                            SmsActivity.DefultSmsSender obj = gson.fromJson(defaultSms, SmsActivity.DefultSmsSender.class);
                                            for (SmsSender item :
                                                    mSmsSenderList) {
                                                if (item.Id == smsSender.Id) {
                                                    item.IsDefault = true;
                                                } else {
                                                    item.IsDefault = false;
                                                }
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }


                                    // A new default record is always written: the row position at
                                    // press time, the Id and the name. The reload reads it back,
                                    // so the mark survives the list being rebuilt.
                                    SmsActivity.DefultSmsSender obj = new SmsActivity.DefultSmsSender();
                                    obj.positionList = position;
                                    obj.idSender = smsSender.Id;
                                    obj.nameSender = smsSender.NameSender;
                                    MyPreferences.set("SmsSenderDefault", gson.toJson(obj));
                                    Utility.setTimeOut(mActivity, 500, new Runnable() {
                                        @Override
                                        public void run() {
                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_email_select_sender_by_default), 3000);
                                        }
                                    });
                                    // Redraws at once with the local flags, before the reload
                                    // finishes.
                                    mRecyclerView.getAdapter().notifyDataSetChanged();

                                    selectFromServer();
                                } else if (arr.get(i)[0].equals("duplicate")) {
                                    // The list's own SmsSender object gets Id -1 while it is sent as
                                    // the copy, then its own Id back.
                                    Integer originalId = smsSender.Id;
                                    smsSender.Id = -1;
                                    // On success the list is reloaded so the server's copy
                                    // appears; on failure the server message is shown after 500
                                    // ms.
                                    SmsSender.duplicate(mActivity, smsSender, new Event.ActionCallback() {
                                        @Override
                                        public void success() {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utility.setTimeOut(mActivity, 500, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_duplicate_sender), 3000);
                                                        }
                                                    });
                                                    selectFromServer();
                                                }
                                            });
                                        }

                                        @Override
                                        public void error(final String message) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utility.setTimeOut(mActivity, 500, new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                                                        }
                                                    });
                                                }
                                            });
                                        }
                                    });
                                    smsSender.Id = originalId;
                                }
                            }
                        });
                        return true;
                    }
                });
            }
        }


        /**
         * Loading row holder. It only looks up the progress wheel; no data is bound to it.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }


        /**
         * Empty-state row holder, used when the list holds only the blank sender.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View itemView) {
                super(itemView);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                imgIcon = itemView.findViewById(R.id.imgIcon);
            }

            /**
             * Draws a light search icon and sets the empty message from resources in the app font.
             * It is called on every bind of the empty row.
             */
            void setupUi() {

                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(new Function1<IconicsDrawable, Unit>() {
                                                                                                @Override
                                                                                                public Unit invoke(IconicsDrawable iconicsDrawable) {
                                                                                                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));

                                                                                                    return null;
                                                                                                }
                                                                                            }
                        )

                );
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_sms_sender));


            }
        }
    }


    /**
     * Callback the adapter's scroll listener uses to ask for more rows; the implementation in
     * onCreate runs a full reload.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }


    /**
     * Results from both insert and edit are handled the same way. Only REQUEST_RESULT_SMS shows
     * the saved snackbar after 500 ms and reloads the list; any other result code leaves the list
     * as it is.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == SmsSenderActivity.REQUEST_INSERT_SMS) {
            if (resultCode == SmsSenderActivity.REQUEST_RESULT_SMS) {
                Utility.setTimeOut(mActivity, 500, new Runnable() {
                    @Override
                    public void run() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);
                    }
                });
                selectFromServer();

            }
        } else if (requestCode == SmsSenderActivity.REQUEST_EDIT_SMS) {
            if (resultCode == SmsSenderActivity.REQUEST_RESULT_SMS) {
                Utility.setTimeOut(mActivity, 500, new Runnable() {
                    @Override
                    public void run() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);
                    }
                });
                selectFromServer();

            }
        }
        // The superclass is called after the local handling, whatever the request code.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
