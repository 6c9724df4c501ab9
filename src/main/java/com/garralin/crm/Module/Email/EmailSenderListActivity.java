/*
 * A screen that lists the user's email sender accounts from the server and lets the user add,
 * edit, delete, duplicate or mark a default sender. selectFromServer fetches the list, and the
 * callback rebuilds mEemailSenderList on the UI thread and marks the saved default. The inner
 * adapter draws three kinds of rows from that same list: a loading row, an empty-state row and a
 * sender row. Long-pressing a row opens an action menu whose results end in another
 * selectFromServer call. The default sender is kept in MyPreferences under "MailSenderDefault" as
 * JSON of DefultEmailSender, and both the reload and the menu actions read and write it.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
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

public class EmailSenderListActivity extends AppCompatActivity {

    //region Member

    private static final String EMAIL_SENDER_SHOW_HELP_DIALOG = "MailSenderHelpDialog";

    /**
     * Application context, used for icons, intents and layout work that does not need a window.
     */
    private Context mContext;
    /**
     * The activity itself, used wherever a dialog, runOnUiThread or finish is needed, since an
     * AlertDialog must be built on an Activity context.
     */
    private Activity mActivity;
    /**
     * The request in flight from the last selectFromServer call, kept so that a newer load or
     * onDestroy can cancel it.
     */
    private WebService mWebService;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * The one list behind the adapter: a null entry is drawn as a loading row, an entry whose Id
     * is 0 as the empty-state row, and any other entry as a sender row.
     */
    private List<EmailSender> mEemailSenderList = new ArrayList<>();
    /**
     * How many rows from the end count as near the bottom for the scroll check. For example, with
     * 20 rows and row 15 the last visible, 20 <= 15 + 5 holds, so the check fires.
     */
    private int mVisibleThreshold = 5;
    /**
     * Shared with the adapter's scroll listener: while true, the listener asks for no further
     * load.
     */
    boolean mIsLoading;
    /**
     * When true, the scroll listener stops asking for more data. Both flags are reset to false in
     * onCreate.
     */
    boolean mCompleteLoadData;
    private EmailSenderAdaptor mEmailSenderAdaptor;
    private FloatingActionButton mFloatingActionButton;

    //endregion

    //toolbar
    private Toolbar toolbar;
    private TextView toolbar_title;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;

    /**
     * Builds the toolbar, the add button, the one-time help dialog and the list, then starts the
     * first load. The list fields must be set up before selectFromServer, because it reads
     * mSwipeRefreshLayout and fills the adapter.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Runs before setContentView so that the language it sets applies to the layout inflated
        // next.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_email_sender_list);

        mContext = getApplicationContext();
        mActivity = this;
        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // Removes the default navigation icon, since the custom btnClose frame below serves as the
        // back control.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnClose = (FrameLayout) findViewById(R.id.btnClose);
        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);

        // The close frame only finishes the activity and sends no result back.
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_email_sender_list));

        // The add button opens EmailSenderActivity for request code 35, and onActivityResult
        // reloads the list when that screen returns 37.
        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mFloatingActionButton.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        mFloatingActionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                Intent i = new Intent(mContext, EmailSenderActivity.class);
                // The "operation" extra carries the same value as the request code, 35 for adding
                // here and 36 for editing in the row menu.
                i.putExtra("operation", 35);
                startActivityForResult(i, 35);

            }
        });

        // MyPreferences.get is compared with "" right away, so a missing key is taken to come back
        // as an empty string and not null.
        String helpShowed = MyPreferences.get(EMAIL_SENDER_SHOW_HELP_DIALOG);
        // The help dialog shows only while the key is empty. The key is set to "1" before the
        // dialog is built, so it is not shown again even if the dialog is left open.
        if (helpShowed.equals("")){
            MyPreferences.set(EMAIL_SENDER_SHOW_HELP_DIALOG,"1");

           // The dialog cannot be cancelled and its OK button does nothing more than close it.
           AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_toch_manage_setting_sender)
                    .setCancelable(false)
                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    })
                    .show();
            // Changing the dialog fonts is best effort: any exception from the lookups is
            // swallowed so the screen still opens.
            try {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
            } catch (Exception ignored) {
            }

        }

        //region LoadRec
        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // A vertical, non-reversed LinearLayoutManager is needed, because the adapter's scroll
        // listener casts the layout manager to LinearLayoutManager.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter is created after mRecyclerView is assigned, because its constructor adds a
        // scroll listener to mRecyclerView.
        mEmailSenderAdaptor = new EmailSenderAdaptor(mContext);
        mRecyclerView.setAdapter(mEmailSenderAdaptor);
        mIsLoading = false;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        // Both load-more and pull-to-refresh call the same full reload, which clears and refills
        // the whole list.
        mEmailSenderAdaptor.setOnLoadMoreListener(new OnLoadMoreListener() {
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

        //endregion

        AnalyticsUtility.setEvent(mActivity,"Email","View List  Sender Email");

        // First load. It turns on the refresh spinner right away, so the list area shows loading
        // until the callback runs.
        selectFromServer();

    }




    /**
     * The JSON shape saved under "MailSenderDefault": the list position at the time it was chosen,
     * the sender's server Id and its display name. Only idSender is read back when matching
     * senders.
     */
    class DefultEmailSender{
        public int positionList;
        public int idSender;
        public String nameSender;
    }

    /**
     * Reloads the whole sender list. It shows the refresh spinner, cancels the previous request so
     * an older response cannot overwrite a newer one, and keeps the new request in mWebService.
     * Each callback branch moves its work onto the UI thread with runOnUiThread, because every
     * branch touches views or the adapter.
     */
    public void selectFromServer() {
        mSwipeRefreshLayout.setRefreshing(true);

        if (mWebService != null) {
            mWebService.cancel();
        }
        // EmailSender.select is given mActivity, and the handle it returns is what onDestroy and
        // the next call cancel.
        mWebService = EmailSender.select(mActivity,new EmailSender.selectFromServerCallback() {
            @Override
            public void success(final List<EmailSender> items, final boolean isAuthorize) {
                // When the server reports no access to this section, a dialog that cannot be
                // cancelled is shown and its OK button finishes the activity. The list is left as
                // it was.
                if (!isAuthorize) {
                    mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialogInterface, int i) {
                                            mActivity.finish();
                                        }
                                    })
                                    .show();
                        }
                    });
                } else {
                    // Any exception from posting the runnable is swallowed. Exceptions thrown
                    // inside the runnable are not caught here, since the runnable runs later on
                    // the UI thread.
                    try {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list is cleared before the returned items are added.
                                mEemailSenderList.clear();
                                mEmailSenderAdaptor.notifyDataSetChanged();
                                mSwipeRefreshLayout.setRefreshing(false);

                                // With an empty result the list is empty after the clear, so the
                                // inner check always holds: one placeholder sender is added for
                                // the empty-state row, and the saved default is wiped because no
                                // sender is left to match it.
                                if (items.size() == 0) {
                                    if (mEemailSenderList.size() == 0) {
                                        mEemailSenderList.add(new EmailSender());
                                        MyPreferences.set("MailSenderDefault","");
                                    }
                                } else {
                                    // A non-empty result replaces the whole list, and no loading
                                    // row is appended.
                                    mEemailSenderList.addAll(items);
                                }
                                mEmailSenderAdaptor.notifyDataSetChanged();

                                // Marks the saved default in the new list. The JSON is parsed into
                                // DefultEmailSender and the first sender whose Id equals idSender
                                // gets IsDefault. A parse error or a null Id is swallowed, so no
                                // row is marked. This runs after notifyDataSetChanged, so the mark
                                // shows on the next bind.
                                String emailSenderStr = MyPreferences.get("MailSenderDefault");
                                if (!emailSenderStr.equals("")) {
                                    Gson gson = new Gson();
                                    try {
                                        DefultEmailSender defEmailSender = gson.fromJson(emailSenderStr, DefultEmailSender.class);
                                        for (EmailSender sender : mEemailSenderList) {
                                            // Id is compared through intValue, so the boxed
                                            // Integer is matched by value against the saved int.
                                            if (sender.Id.intValue() == defEmailSender.idSender) {
                                                sender.IsDefault = true;
                                                break;
                                            }
                                        }
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    } catch (Exception ignored) {
                    }
                }
            }

            @Override
            public void error(final String code) {
                // On error the spinner stops and the error code is shown in a snackbar for 3000
                // ms. The list is left as it was.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Utility.showSnackBar(mSwipeRefreshLayout, code, 3000);
                    }
                });
            }

        });



    }

    //region  Adaptor
    class EmailSenderAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Holds the view most recently inflated in onCreateViewHolder. Each view holder keeps its
         * own reference, so this field is only a scratch slot.
         */
        private View view;
        private OnLoadMoreListener mOnLoadMoreListener;

        /**
         * The three row kinds chosen by getItemViewType from the entries of mEemailSenderList.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;

        private int lastVisibleItem, totalItemCount;
        private Context context;

        /**
         * Adds a scroll listener to the activity's RecyclerView. On each scroll it reads the item
         * count and last visible position and, if neither flag blocks it and the end is within
         * mVisibleThreshold rows, it calls mOnLoadMoreListener when one is set and then sets
         * mIsLoading to true.
         */
        public EmailSenderAdaptor(Context c) {
            context = c;

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    LinearLayoutManager linearLayoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 8 rows and row 3 the last visible, 8 <= 3 + 5 is true, so a short list
                    // already passes this check on its first scroll.
                    if (!mIsLoading && !mCompleteLoadData && totalItemCount <= (lastVisibleItem + mVisibleThreshold)) {

                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        // mIsLoading is set even when no listener is set, so after the first pass
                        // of this check it blocks the next ones until setLoaded(false) is called.
                        mIsLoading = true;
                    }
                }
            });
        }

        /**
         * Writes the shared mIsLoading flag that the scroll listener reads.
         */
        public void setLoaded(boolean iLoaded) {
            mIsLoading = iLoaded;
        }

        /**
         * Row kind from the entry at this position: null means a loading row, Id equal to 0 means
         * the empty-state placeholder, and anything else is a sender.
         */
        @Override
        public int getItemViewType(int position) {
            if (mEemailSenderList.get(position) == null)
                return VIEW_TYPE_LOADING;
            // Id is an Integer, so comparing it with 0 unboxes it.
            if (mEemailSenderList.get(position).Id == 0)
                return VIEW_TYPE_EMPTY;
            return VIEW_TYPE_ITEM;
        }


        /**
         * Inflates one of three layouts for the row kind. The last return is reached only for a
         * kind getItemViewType never produces.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_email_list_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }else if (viewType == VIEW_TYPE_EMPTY) {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }
            return null;
        }

        /**
         * Binds a row by its holder type. Loading rows need no data, placeholder rows draw the
         * empty-state message, and sender rows show name, email and an icon tinted by IsDefault.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;

            }
            else {
                EmailSender p = mEemailSenderList.get(position);

                // The placeholder check matches getItemViewType's Id == 0 rule, so the holder here
                // is always the EmptyViewHolder built for that type.
                if (p.Id==0){
                    EmptyViewHolder emptyViewHolder = (EmptyViewHolder) holder;
                    emptyViewHolder.setupUi();
                    return;
                }

                PostsViewHolder vaghtiHolder = (PostsViewHolder) holder;
                FontFace.instance.setFont(vaghtiHolder.txtNameSender, p.NameSender);
                FontFace.instance.setFont(vaghtiHolder.txtSenderEmail, p.Email);

                // The default sender's server icon is tinted with colorAccent, and every other
                // sender uses the fixed blue. Both use the same size, padding and rounding.
                if (p.IsDefault == true) {
                    vaghtiHolder.imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).backgroundColorRes(R.color.colorWhite).colorRes(R.color.colorAccent).paddingDp(10).sizeDp(40).roundedCornersDp(20));
                } else {
                    vaghtiHolder.imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).backgroundColorRes(R.color.colorWhite).color(Color.parseColor("#4f9cc0")).paddingDp(10).sizeDp(40).roundedCornersDp(20));
                }
                // Stores the bound position so the long-press handler can look up the sender in
                // mEemailSenderList. It is refreshed on every bind, because RecyclerView reuses
                // holders for other positions.
                vaghtiHolder.position = position;
            }
        }

        public void setOnLoadMoreListener(OnLoadMoreListener iOnLoadMoreListener) {
        }

        /**
         * The count is the list size, which includes the placeholder row when there are no
         * senders, so an empty result still shows one row.
         */
        @Override
        public int getItemCount() {
            return mEemailSenderList.size();
        }

        //region ViewHolder

        class PostsViewHolder extends RecyclerView.ViewHolder {

            public TextView txtSenderEmail;

            public TextView txtNameSender;


            public ImageView imgNameSender;

            /**
             * Position last set by onBindViewHolder. It is read both as the list index and as
             * positionList when saving a default.
             */
            private int position;
            public RelativeLayout layout;

            /**
             * Finds the three row views and puts the action menu on a long press of the row
             * layout.
             */
            public PostsViewHolder(View v) {
                super(v);
                txtSenderEmail = (TextView) v.findViewById(R.id.txtDetail);
                txtNameSender = (TextView) v.findViewById(R.id.txtTitle);
                imgNameSender = (ImageView) v.findViewById(R.id.imgIcon);

                layout = (RelativeLayout) v.findViewById(R.id.layout);
                layout.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        // The sender is read when the press happens, so the menu acts on whatever
                        // entry is at the stored position then.
                        final EmailSender emailSender = mEemailSenderList.get(position);
                        // Each menu entry pairs a fixed key with its shown label. The click
                        // handler branches on the key, not the label, so the labels can be
                        // translated safely.
                        final List<String[]> list = new LinkedList<>();
                        list.add(new String[]{"edit", getString(R.string.abc_edit)});
                        list.add(new String[]{"delete", getString(R.string.abc_delete)});
                        list.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                        list.add(new String[]{"default", getString(R.string.abc_select_by_default)});
                        // selectTyp is the index of the tapped entry in the list above, and the
                        // key at index 0 of its array decides the action.
                        Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int selectTyp) {
                                // Editing passes the sender itself to EmailSenderActivity with
                                // request code 36, and onActivityResult reloads the list when that
                                // screen returns 37.
                                if (list.get(selectTyp)[0].equals("edit")) {
                                    Intent i = new Intent(mContext, EmailSenderActivity.class);
                                    i.putExtra("EmailSender", emailSender);
                                    i.putExtra("operation", 36);
                                    startActivityForResult(i, 36);
                                    AnalyticsUtility.setEvent(mActivity,"Email","Edit  Sender Email");
                                } else if (list.get(selectTyp)[0].equals("delete")) {
                                    // Deleting asks first. Only Yes sends the delete request, and
                                    // No just closes the dialog.
                                    AlertDialog alert = new AlertDialog.Builder(mActivity)
                                            .setMessage(R.string.abc_delet_email_question)
                                            .setCancelable(true)
                                            .setPositiveButton(getText(R.string.abc_yes), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                    // The server delete is sent with the sender's Id and
                                                    // name. Both result paths post their work back to
                                                    // the UI thread.
                                                    EmailSender.delete(mActivity,emailSender.Id, emailSender.NameSender, new Event.ActionCallback() {
                                                        @Override
                                                        public void success() {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Gson gson = new Gson();
                                                                    // If the deleted sender was the saved default, the
                                                                    // preference is set to null, so the next load finds
                                                                    // no default to mark.
                                                                    String emailSenderStr = MyPreferences.get("MailSenderDefault");
                                                                    if (!emailSenderStr.equals("")) {
                                                                        DefultEmailSender ces = gson.fromJson(emailSenderStr, DefultEmailSender.class);
                                                                        if(ces.idSender == emailSender.Id)
                                                                            MyPreferences.set("MailSenderDefault",null);
                                                                    }

                                                                    // The reload starts right away, and the success
                                                                    // snackbar is shown 500 ms later through
                                                                    // Utility.setTimeOut.
                                                                    selectFromServer();
                                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                        @Override
                                                                        public void callback() {
                                                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_delet_sender_email), 3000);
                                                                        }
                                                                    });
                                                                    AnalyticsUtility.setEvent(mActivity,"Email","Delete  Sender Email");
                                                                }
                                                            });
                                                        }

                                                        @Override
                                                        public void error(final String message) {
                                                            mActivity.runOnUiThread(new Runnable() {
                                                                @Override
                                                                public void run() {
                                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                                        @Override
                                                                        public void callback() {
                                                                            Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                                                                        }
                                                                    });

                                                                }
                                                            });
                                                        }
                                                    });
                                                }
                                            })
                                            .setNegativeButton(getText(R.string.abc_no), new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface, int i) {

                                                }
                                            })
                                            .show();
                                    // Changing the fonts of the two buttons and the message is
                                    // best effort, and any exception is ignored.
                                    try {
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.button2));
                                        FontFace.instance.setFont(alert.findViewById(android.R.id.message));
                                    } catch (Exception ignored) {
                                    }

                                } else if (list.get(selectTyp)[0].equals("default")){

                                    // Choosing a default first updates IsDefault on every row of
                                    // the current list, but only when some default is already
                                    // saved; with an empty preference the rows keep their flags
                                    // until the reload. It then writes the new JSON whether or not
                                    // the parse worked.
                                    Gson gson = new Gson();

                                    String emailSenderStr = MyPreferences.get("MailSenderDefault");
                                    if (!emailSenderStr.equals("")) {
                                        try {
                                            DefultEmailSender savedSender = gson.fromJson(emailSenderStr, DefultEmailSender.class);
                                            // Exactly the rows whose Id equals the chosen sender's
                                            // Id are marked, and all others are cleared, so at
                                            // most one value of Id is shown as default.
                                            for (EmailSender sender : mEemailSenderList) {
                                                if (sender.Id == emailSender.Id) {
                                                    sender.IsDefault = true;
                                                } else {
                                                    sender.IsDefault = false;
                                                }
                                            }
                                        } catch (Exception ex) {

                                        }
                                    }

                                    // Builds the record saved for this sender: its current list
                                    // position, server Id and name.
                                    DefultEmailSender defEmailSender = new DefultEmailSender();
                                    defEmailSender.positionList = position;
                                    defEmailSender.idSender = emailSender.Id;
                                    defEmailSender.nameSender = emailSender.NameSender;

                                    // The new JSON overwrites any earlier default, and the reload
                                    // below re-marks the row from it.
                                    MyPreferences.set("MailSenderDefault", gson.toJson(defEmailSender));

                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                        @Override
                                        public void callback() {
                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_email_select_sender_by_default), 3000);
                                        }
                                    });
                                    AnalyticsUtility.setEvent(mActivity,"Email","Set default Sender Email");
                                    // Redraws the new default icon at once, before the reload
                                    // below replaces the list.
                                    mRecyclerView.getAdapter().notifyDataSetChanged();

                                    // Reloads from the server. Its callback clears the list and
                                    // marks the default again from the preference just written.
                                    selectFromServer();

                                } else if(list.get(selectTyp)[0].equals("duplicate")){
                                    // A Gson round trip gives a separate copy, so setting its Id
                                    // below does not change the sender still shown in the list.
                                    EmailSender emailSender2 = new Gson().fromJson(new Gson().toJson(emailSender), EmailSender.class);
                                    // The copy is sent with Id -1 instead of the original's Id.
                                    emailSender2.Id = -1;
                                    // After a successful duplicate the snackbar waits 500 ms and
                                    // the list reloads to show the new sender. On error only the
                                    // message is shown.
                                    EmailSender.duplicate(mActivity, emailSender2, new Event.ActionCallback() {
                                        @Override
                                        public void success() {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {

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
                                        public void error(final String message) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                        @Override
                                                        public void callback() {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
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
         * Holder for the loading row. The progress wheel is found but never changed when the row
         * is bound.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {

            public ProgressWheel progressBar;

            public LoadingViewHolder(View v) {
                super(v);
                progressBar = (ProgressWheel) v.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Holder for the single placeholder row shown when the server returns no senders.
         */
        class EmptyViewHolder extends RecyclerView.ViewHolder {

            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View v) {
                super(v);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

            }

            /**
             * Draws the pale search icon and the "no senders" text each time the placeholder row
             * is bound.
             */
            void setupUi(){
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).color(Color.parseColor("#eeeeee")));
                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email_sender));
            }
        }

        //endregion

    }
    //endregion

    public interface OnLoadMoreListener {
        /**
         * Called by the adapter's scroll listener when the end of the list comes near. onCreate
         * passes an implementation that runs selectFromServer.
         */
        public void onLoadMore();
    }


    //region Onsave

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes 35 (add from the button) and 36 (edit from the menu) are handled the same
        // way: only result code 37 shows the saved message after 500 ms and reloads the list. Any
        // other result, such as leaving with back, changes nothing.
        if (requestCode == 35) {
            if (resultCode == 37) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);
                    }
                });
                selectFromServer();
            }
        } else if (requestCode == 36) {
            if (resultCode == 37) {
                Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000);
                    }
                });
                selectFromServer();
            }
        }
        // The super call comes after the handling, so other request codes still reach the default
        // handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    //endregion

    @Override
    protected void onDestroy() {
        // Cancels any request still open from selectFromServer, so its callback does not run
        // against this finished activity.
        super.onDestroy();

        if (mWebService != null) {
            mWebService.cancel();
        }
    }
}
