/*
 * Shows the email senders fetched from the server in a RecyclerView, and lets the user add, edit,
 * delete, duplicate or mark one as the default, which is kept in preferences as JSON. onCreate
 * wires the toolbar, the add button, a first-run help dialog, the adapter and pull-to-refresh,
 * then loads the list through selectFromServer. Every change ends in another selectFromServer
 * call, which cancels the pending request and rebuilds the whole list on the UI thread. The
 * adapter and its view holders read and write the activity's mEemailSenderList directly. After
 * each reload, the stored "MailSenderDefault" JSON is matched against sender Ids to set IsDefault.
 */
package com.zenrobex.crm.Module.Email;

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
import android.widget.Button;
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
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.MyPreferences;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Objects;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EmailSenderListActivity extends AppCompatActivity {

    /**
     * Preference key that is empty until the help dialog has been shown once; onCreate then writes
     * "1" into it.
     */
    private static final String EMAIL_SENDER_SHOW_HELP_DIALOG = "MailSenderHelpDialog";
    private Context mContext;
    private Activity mActivity;
    private FloatingActionButton mFloatingActionButton;
    private Toolbar toolbar;
    private TextView toolbar_title;
    private FrameLayout btnClose;
    private ImageView btnCloseImg;
    private EmailSenderAdaptor mEmailSenderAdaptor;
    private RecyclerView mRecyclerView;
    /**
     * Read by the adapter's scroll listener: while true, scrolling does not fire another
     * load-more; onCreate starts it at false.
     */
    boolean mIsLoading;
    /**
     * Also read by the scroll listener: when true, the end of the data is treated as reached and
     * load-more is not fired.
     */
    boolean mCompleteLoadData;
    /**
     * Backing list shared with the adapter. A null entry renders as a loading row, and a sender
     * with Id 0 renders as the empty-list placeholder.
     */
    private List<EmailSender> mEemailSenderList = new ArrayList<>();
    /**
     * Rows left below the last visible one that trigger load-more. With 20 items, it fires once
     * the last visible position reaches 15, because 20 <= 15 + 5.
     */
    private int mVisibleThreshold = 5;
    /**
     * Handle of the latest server request, kept so a newer selectFromServer call or onDestroy can
     * cancel it.
     */
    private WebService mWebService;
    private SwipeRefreshLayout mSwipeRefreshLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_email_sender_list);

        // The application context builds drawables and intents; mActivity is used for dialogs and
        // runOnUiThread, because an AlertDialog needs an activity window.
        mContext = getApplicationContext();

        mActivity = this;

        Utility.changeStatusColor(EmailSenderListActivity.this, R.color.colorPrimaryDark);
        com.zenrobex.crm.Service.AnalyticsUtility.setActivity(mActivity);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is removed; the custom btnClose frame acts as the back button and
        // finishes the activity.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        btnClose = (FrameLayout) findViewById(R.id.btnClose);

        btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // apply runs the lambda on the new drawable to set its color and size; returning null
        // satisfies Kotlin's Function1 returning Unit when called from Java.
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(view -> {
            finish();
        });

        toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_email_sender_list));

        mFloatingActionButton = (FloatingActionButton) findViewById(R.id.fab);
        mFloatingActionButton.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(new Function1<IconicsDrawable, Unit>() {
                    @Override
                    public Unit invoke(IconicsDrawable iconicsDrawable) {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setSizeXPx(56);
                        iconicsDrawable.setSizeYPx(56);
                        iconicsDrawable.setPaddingPx(3);
                        return null;
                    }
                })
        );

        // Opens the editor in insert mode. The same constant goes in as both the "operation" extra
        // and the request code, so onActivityResult can route the reply.
        mFloatingActionButton.setOnClickListener(view -> {
            Intent intent = new Intent(mContext, EmailSenderActivity.class);
            intent.putExtra("operation", EmailSenderActivity.REQUEST_INSERT_EMAIL);
            startActivityForResult(intent, EmailSenderActivity.REQUEST_INSERT_EMAIL);
        });


        // First run only: the key is set before the dialog is shown, so the dialog appears once
        // even if the activity is recreated.
        if (MyPreferences.get(EMAIL_SENDER_SHOW_HELP_DIALOG).isEmpty()) {
            MyPreferences.set(EMAIL_SENDER_SHOW_HELP_DIALOG, "1");
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_toch_manage_setting_sender)
                    .setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                        }
                    }).show();

            // Fonts are applied after show() because the dialog's button and message views exist
            // only once it is shown. Any exception is swallowed so a missing view cannot abort
            // onCreate.
            try {
                Button yesbutton = alertDialog.findViewById(android.R.id.button1);
                FontFace.instance.setFont(yesbutton);
                TextView message = (TextView) alertDialog.findViewById(android.R.id.message);
                FontFace.instance.setFont(message);

            } catch (Exception e) {
            }

        }

        mRecyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Vertical list, not reversed, so position 0 is at the top.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.VERTICAL, false));
        // The adapter's constructor adds its scroll listener to mRecyclerView, so mRecyclerView
        // must be assigned before this line.
        mEmailSenderAdaptor = new EmailSenderAdaptor(mContext);
        mRecyclerView.setAdapter(mEmailSenderAdaptor);
        mIsLoading = false;
        mCompleteLoadData = false;
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mEmailSenderAdaptor.setOnLoadMoreListener(() -> {
            selectFromServer();
        });

        // Pull-to-refresh reloads the whole list rather than fetching only new rows.
        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            selectFromServer();
        });
        com.zenrobex.crm.Service.AnalyticsUtility.setEvent(mActivity, "Email", "View List  Sender Email");
        // Initial load. It turns the refresh spinner on, so the list shows progress from the
        // start.
        selectFromServer();

    }

    /**
     * Starts a full reload: it shows the spinner, cancels any request still in flight, and sends a
     * new EmailSender.select request. Its callback handles three outcomes: no permission shows a
     * dialog that closes the activity, success rebuilds mEemailSenderList, and an error hides the
     * spinner and shows the message.
     */
    public void selectFromServer() {
        mSwipeRefreshLayout.setRefreshing(true);
        // Only the newest request is kept; without this cancel, an older reply could arrive later
        // and overwrite a newer list.
        if (mWebService != null) {
            mWebService.cancel();
        }
        mWebService = EmailSender.select(mActivity, new EmailSender.selectFromServerCallback() {
            @Override
            public void success(List<EmailSender> senders, boolean permissionAccess) {

                // Without access to this section, the list is left as it is. The only button of
                // the non-cancelable dialog finishes the activity.
                if (!permissionAccess) {
                    mActivity.runOnUiThread(() -> {
                        AlertDialog alertDialog2 = new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false).setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        mActivity.finish();
                                    }
                                }).show();
                    });


                } else {

                    try {

                        // All list and view changes run on the UI thread, because RecyclerView
                        // must not be modified from the callback's thread.
                        mActivity.runOnUiThread(() -> {
                            // The reply is the whole list, so the shown list is cleared on every
                            // reload.
                            mEemailSenderList.clear();
                            // Notifying right after the clear keeps RecyclerView from holding
                            // positions that no longer exist in the emptied list.
                            mEmailSenderAdaptor.notifyDataSetChanged();

                            mSwipeRefreshLayout.setRefreshing(false);

                            // An empty reply adds one blank EmailSender for getItemViewType to
                            // show as the empty row when its Id is 0. The stored default is also
                            // emptied, because no sender could match it.
                            if (senders.size() == 0) {

                                if (mEemailSenderList.size() == 0) {
                                    mEemailSenderList.add(new EmailSender());
                                    MyPreferences.set("MailSenderDefault", "");
                                }

                            } else {
                                mEemailSenderList.addAll(senders);
                            }
                            mEmailSenderAdaptor.notifyDataSetChanged();

                            // Re-marks the stored default after a rebuild. For example, stored
                            // idSender 12 sets IsDefault on the sender whose Id is 12, and the
                            // loop stops at the first match. notifyDataSetChanged only schedules a
                            // rebind, so a flag set in this same UI-thread task is still drawn; a
                            // parse failure leaves no row marked.
                            final String json = MyPreferences.get("MailSenderDefault");
                            if (!json.isEmpty()) {
                                Gson gson = new Gson();
                                try {
                                    final DefultEmailSender obj = gson.fromJson(json, DefultEmailSender.class);
                                    for (EmailSender sender : mEemailSenderList) {
                                        if (sender.Id == obj.idSender) {
                                            sender.IsDefault = true;
                                            break;
                                        }
                                    }

                                } catch (Exception e) {

                                }
                            }
                        });
                    } catch (Exception e) {
                    }
                }


            }

            @Override
            public void error(String message) {
                // On error the spinner stops and the server message is shown for 3000 ms; the
                // current list stays on screen.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Utility.showSnackBar(mSwipeRefreshLayout, message, 3000);
                });
            }
        });
    }

    /**
     * Insert and edit results both reload the list and show the saved message only when the editor
     * returns REQUEST_RESULT_EMAIL. Any other result code, such as leaving with back, leaves the
     * list untouched.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == EmailSenderActivity.REQUEST_INSERT_EMAIL) {
            if (resultCode == EmailSenderActivity.REQUEST_RESULT_EMAIL) {
                // The snackbar is posted through Utility.setTimeOut with a 500 ms delay, while the
                // reload starts at once.
                Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000));
                selectFromServer();
            }
        } else if (requestCode == EmailSenderActivity.REQUEST_EDIT_EMAIL) {
            if (resultCode == EmailSenderActivity.REQUEST_RESULT_EMAIL) {
                Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_save_email), 3000));
                selectFromServer();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels a pending request so a late reply does not run against a finished activity.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * Shape of the JSON saved under "MailSenderDefault". Gson maps fields by name, and reloads and
     * deletes compare only idSender against sender Ids.
     */
    class DefultEmailSender {
        public int positionList;
        public int idSender;
        public String nameSender;
    }

    /**
     * Callback the adapter's scroll listener calls when the user nears the end of the list.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Adapter over the activity's mEemailSenderList with three row types: a real sender, a loading
     * row for a null entry, and an empty placeholder for a sender with Id 0.
     */
    class EmailSenderAdaptor extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        private final int VIEW_TYPE_EMPTY = 2;
        private Context context;
        private View view;
        private int totalItemCount;
        private int lastVisibleItem;
        private OnLoadMoreListener mOnLoadMoreListener;

        public EmailSenderAdaptor(Context context) {

            this.context = context;
            // On every scroll, compares the item count with the last visible position plus
            // mVisibleThreshold. If neither flag blocks it, it fires load-more and sets
            // mIsLoading, so later scrolls do nothing until the flag is cleared again.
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
                        // The flag is set even when no listener is registered, so continued
                        // scrolling does not keep re-entering this branch.
                        mIsLoading = true;
                    }

                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener onLoadMoreListener) {
        }

        /**
         * Writes the activity's flag, which the scroll listener reads.
         */
        public void setLoaded(boolean isLoading) {
            EmailSenderListActivity.this.mIsLoading = isLoading;
        }


        /**
         * Row for a real sender. Its position field is written in onBindViewHolder and read by the
         * long-press menu to find the pressed sender.
         */
        class PostsViewHolder extends RecyclerView.ViewHolder {
            public TextView txtSenderEmail;
            public TextView txtNameSender;
            public ImageView imgNameSender;
            public RelativeLayout layout;
            private int position;

            public PostsViewHolder(View view) {
                super(view);
                txtSenderEmail = (TextView) view.findViewById(R.id.txtDetail);
                txtNameSender = (TextView) view.findViewById(R.id.txtTitle);
                imgNameSender = (ImageView) view.findViewById(R.id.imgIcon);
                layout = (RelativeLayout) view.findViewById(R.id.layout);

                // A long press opens a four-item menu. Element [0] of each pair is the key the
                // click handler compares, and element [1] is the localized label shown.
                layout.setOnLongClickListener(view1 -> {

                    // The sender is looked up at press time from the position stored at bind time,
                    // so it matches the row as it was last bound.
                    final EmailSender selectEmailSender = mEemailSenderList.get(position);
                    final List<String[]> menuList = new LinkedList<>();
                    menuList.add(new String[]{"edit", getString(R.string.abc_edit)});
                    menuList.add(new String[]{"delete", getString(R.string.abc_delete)});
                    menuList.add(new String[]{"duplicate", getString(R.string.abs_sender_duplicate)});
                    menuList.add(new String[]{"default", getString(R.string.abc_select_by_default)});

                    // which is the index of the tapped entry in menuList, so
                    // menuList.get(which)[0] gives the action key.
                    Utility.createDialog(mActivity, menuList, (dialog, which) -> {
                        if (menuList.get(which)[0].equals("edit")) {
                            // Edit passes the chosen sender and the edit operation; the result
                            // comes back to onActivityResult under REQUEST_EDIT_EMAIL.
                            Intent intent = new Intent(mContext, EmailSenderActivity.class);
                            intent.putExtra("EmailSender", selectEmailSender);
                            intent.putExtra("operation", EmailSenderActivity.REQUEST_EDIT_EMAIL);
                            startActivityForResult(intent, EmailSenderActivity.REQUEST_EDIT_EMAIL);
                            com.zenrobex.crm.Service.AnalyticsUtility.setEvent(mActivity, "Email", "Edit  Sender Email");
                        } else if (menuList.get(which)[0].equals("delete")) {
                            // Deletion first asks for confirmation; only the positive button sends
                            // the server request, while the negative button just closes the
                            // dialog.
                            final AlertDialog deleteAlerDialog = new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_delet_email_question)
                                    .setCancelable(true).setPositiveButton(getText(R.string.abc_yes), new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichdialog) {
                                            // Deletes on the server by Id, passing the name too.
                                            // Both callbacks post their work to the UI thread.
                                            EmailSender.delete(mActivity, selectEmailSender.Id, selectEmailSender.NameSender, new Event.ActionCallback() {
                                                @Override
                                                public void success() {
                                                    mActivity.runOnUiThread(() -> {

                                                        // If the deleted sender is the stored default, the
                                                        // stored default is reset so later reloads do not
                                                        // look for a sender that no longer exists.
                                                        final Gson gsonDelete = new Gson();
                                                        final String json = MyPreferences.get("MailSenderDefault");
                                                        boolean defaultDelete = false;
                                                        if (!json.isEmpty()) {
                                                            final DefultEmailSender obj = gsonDelete.fromJson(json, DefultEmailSender.class);
                                                            if (selectEmailSender.Id == obj.idSender)
                                                                defaultDelete = true;
                                                        }
                                                        if (defaultDelete)
                                                            MyPreferences.set("MailSenderDefault", null);

                                                        // Reloads rather than removing the row locally, so
                                                        // the list always mirrors the server.
                                                        selectFromServer();
                                                        Utility.setTimeOut(mActivity, 500, () -> {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_delet_sender_email), 3000);
                                                        });
                                                        com.zenrobex.crm.Service.AnalyticsUtility.setEvent(mActivity, "Email", "Delete  Sender Email");
                                                    });
                                                }

                                                @Override
                                                public void error(String error) {
                                                    mActivity.runOnUiThread(() -> {
                                                        // The error is shown after a 500 ms delay through
                                                        // Utility.setTimeOut, and the list is not reloaded.
                                                        Utility.setTimeOut(mActivity, 500, () -> {
                                                            Utility.showSnackBar(mSwipeRefreshLayout, error, 3000);
                                                        });
                                                    });
                                                }
                                            });
                                        }
                                    }).setNegativeButton(getText(R.string.abc_no), new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int whichButton) {

                                        }
                                    }).show();

                            // Fonts go on after show(), when the dialog's views exist; failures
                            // are ignored so the dialog stays usable.
                            try {
                                Button yesbutton = deleteAlerDialog.findViewById(android.R.id.button1);
                                FontFace.instance.setFont(yesbutton);
                                Button nobutton = deleteAlerDialog.findViewById(android.R.id.button2);
                                FontFace.instance.setFont(nobutton);
                                TextView message = (TextView) deleteAlerDialog.findViewById(android.R.id.message);
                                FontFace.instance.setFont(message);

                            } catch (Exception e) {

                            }

                        } else if (menuList.get(which)[0].equals("default")) {
                            // Set default: when a default was already stored, the in-memory flags
                            // switch so only the selected sender has IsDefault. With nothing
                            // stored, the loop is skipped and the reload below marks the sender
                            // from the newly saved JSON.
                            final Gson gson = new Gson();
                            final String json = MyPreferences.get("MailSenderDefault");
                            if (!json.isEmpty()) {
                                try {
                                    final DefultEmailSender obj = gson.fromJson(json, DefultEmailSender.class);
                                    for (EmailSender sender : mEemailSenderList) {
                                        // Objects.equals boxes both int Ids and compares them by
                                        // value, so the sender with the same Id is marked and
                                        // every other sender is cleared.
                                        if (Objects.equals(selectEmailSender.Id, sender.Id))
                                            sender.IsDefault = true;
                                        else
                                            sender.IsDefault = false;
                                    }


                                } catch (Exception e) {

                                }
                            }


                            // The new default is always saved as JSON holding the list position,
                            // Id and name, whether or not an old default existed.
                            final DefultEmailSender obj = new DefultEmailSender();
                            obj.positionList = position;
                            obj.idSender = selectEmailSender.Id;
                            obj.nameSender = selectEmailSender.NameSender;
                            MyPreferences.set("MailSenderDefault", gson.toJson(obj));
                            Utility.setTimeOut(mActivity, 500, () -> {
                                Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_email_select_sender_by_default), 3000);
                            });
                            com.zenrobex.crm.Service.AnalyticsUtility.setEvent(mActivity, "Email", "Set default Sender Email");
                            // Redraws the flags at once; the reload that follows then replaces the
                            // list and re-marks the default from the saved JSON.
                            mRecyclerView.getAdapter().notifyDataSetChanged();
                            selectFromServer();

                        } else if (menuList.get(which)[0].equals("duplicate")) {
                            // newSender is a copy, so the entry held in mEemailSenderList keeps
                            // its Id.
                            final EmailSender newSender = new Gson().fromJson(new Gson().toJson(selectEmailSender), EmailSender.class);
                            // The copy's Id is replaced with -1 so the duplicate request does not
                            // carry the original sender's Id.
                            newSender.Id = -1;
                            EmailSender.duplicate(mActivity, newSender, new Event.ActionCallback() {
                                @Override
                                public void success() {
                                    mActivity.runOnUiThread(() -> {
                                        Utility.setTimeOut(mActivity, 500, () -> {
                                            Utility.showSnackBar(mSwipeRefreshLayout, getString(R.string.abc_duplicate_sender), 3000);
                                        });
                                        // After a successful duplicate the list is reloaded so the
                                        // new copy appears; an error only shows the message.
                                        selectFromServer();
                                    });
                                }

                                @Override
                                public void error(String error) {
                                    mActivity.runOnUiThread(() -> {
                                        Utility.setTimeOut(mActivity, 500, () -> {
                                            Utility.showSnackBar(mSwipeRefreshLayout, error, 3000);
                                        });
                                    });
                                }
                            });
                        }
                    });


                    return true;
                });


            }
        }

        @Override
        public int getItemViewType(int position) {
            // a sender with Id 0 is the placeholder shown for an empty list
            if (mEemailSenderList.get(position) == null) {
                // A null entry in the list is shown as a loading row.
                return VIEW_TYPE_LOADING;
            } else if (mEemailSenderList.get(position).Id == 0) {
                return VIEW_TYPE_EMPTY;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        /**
         * Picks the layout for the view type getItemViewType returned. An unknown type falls
         * through and returns null.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                //inflate your layout and pass it to view holder
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_email_list_item, parent, false);
                return new PostsViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                //inflate your layout and pass it to view holder
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                //inflate your layout and pass it to view holder
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }

            return null;
        }

        /**
         * Loading rows get no data. A sender with Id 0 fills the empty placeholder, and any other
         * sender shows its name, email and a server icon.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (!(holder instanceof LoadingViewHolder)) {
                // Reads the entry at getAdapterPosition() instead of the position parameter.
                EmailSender emailSenderModel = mEemailSenderList.get(holder.getAdapterPosition());
                if (emailSenderModel.Id == 0) {
                    ((EmptyViewHolder) holder).setupUi();
                } else {
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtNameSender, emailSenderModel.NameSender);
                    FontFace.instance.setFont(((PostsViewHolder) holder).txtSenderEmail, emailSenderModel.Email);

                    // The default sender's icon is drawn white on gray; every other sender's icon
                    // is drawn in a fixed color on the same gray background.
                    if (emailSenderModel.IsDefault) {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                            iconicsDrawable.setSizeXPx(40);
                            iconicsDrawable.setSizeYPx(40);
                            iconicsDrawable.setPaddingPx(10);
                            iconicsDrawable.setRoundedCornerRyPx(20);
                            iconicsDrawable.setRoundedCornerRxPx(20);
                            return null;
                        }));

                    } else {
                        ((PostsViewHolder) holder).imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#4f9cc0")));
                            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                            iconicsDrawable.setSizeXPx(40);
                            iconicsDrawable.setSizeYPx(40);
                            iconicsDrawable.setPaddingPx(10);
                            iconicsDrawable.setRoundedCornerRyPx(20);
                            iconicsDrawable.setRoundedCornerRxPx(20);
                            return null;
                        }));
                    }
                    ((PostsViewHolder) holder).position = holder.getAdapterPosition();
                }

            } else {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            // The count includes the placeholder and loading entries, so an empty reply still
            // shows one row.
            return mEemailSenderList.size();
        }


        /**
         * Row that shows a progress wheel for a null entry in the list.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Row shown when the server returns no senders; onBindViewHolder fills it through setupUi.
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
             * Draws a light search icon and the no-sender message; it needs only the row's own
             * views, not the sender data.
             */
            void setupUi() {
                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));


                            return null;
                        })
                );

                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_exsists_email_sender));
            }


        }
    }


}
