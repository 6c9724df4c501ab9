/*
 * Lists forms in a RecyclerView, filled from the server when the device is online and from locally
 * stored forms otherwise. selectFromServer and ItemAdapter share mItems: the loader swaps its
 * contents on the UI thread and saves each server result locally, and the adapter reads the list
 * directly, drawing a null entry as a loading row. Each row's popup menu opens the form's
 * submissions, starts a new submission or shares a link. A saved submission comes back through
 * onActivityResult, which reloads the list. The toolbar button opens the navigation drawer, and
 * Back closes it before finishing.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Form.Local.FormListLocal;
import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.MainNavigationDrawer;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class FormActivity extends AppCompatActivity {
    /**
     * Application context, used for icons and local storage. mActivity is used for intents, popups
     * and posting work to the UI thread.
     */
    private Context mContext;
    private AppCompatActivity mActivity;

    private CoordinatorLayout mainLayout;
    private DrawerLayout mNavigation;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Backing list for ItemAdapter. A null entry stands for the loading row, so every write must
     * be followed by a notify call on the UI thread.
     */
    private List<FormListModel> mItems = new ArrayList<>();
    /**
     * Holds only the handle of the most recent request, because each selectFromServer call
     * overwrites it. onDestroy cancels it.
     */
    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form);
        this.mActivity = this;
        this.mContext = getApplicationContext();

        this.mainLayout = this.findViewById(R.id.mainLayout);
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clears the default navigation icon; the drawer is opened through the custom back_button
        // layout instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_forms));
        mNavigation = findViewById(R.id.drawer_layout);
        FrameLayout btnLayout = findViewById(R.id.back_button);
        ImageView btnNavigation = findViewById(R.id.drawer_button_img);
        btnNavigation.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
        btnLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                mNavigation.openDrawer(Gravity.START);
            }
        });
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(5);

        // The adapter must be attached before any load starts, because selectFromServer calls
        // notifyDataSetChanged on it right away.
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this.mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // A swipe reload keeps the current rows on screen, and the refresh spinner shows
                // progress instead of the loading row.
                selectFromServer(true);
            }
        });
        // Online, the server is asked and its answer is saved locally. Offline, the list saved by
        // an earlier successful load is shown instead.
        if (Utility.isDeviceOnline(this))
        {
            selectFromServer(false);
        } else
        {
            List<FormListModel> list = FormListLocal.select(mContext, "");
            mItems.addAll(list);
        }

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK)
        {
            // Only a successful save from the new-submission screen started in menu case 2
            // triggers a full reload, so the submission counts refresh.
            if (requestCode == FormInsertActivity.REQUEST_SAVE_FORM)
            {
                selectFromServer(false);
                Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
            }
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // mWebService stays null if no request was ever started, for example when the activity
        // opened offline.
        if (mWebService != null)
        {
            mWebService.cancel();
        }
    }

    private void selectFromServer(final boolean isSwipe)
    {
        // A full reload shows the loading row (null item) until the server answers
        if (!isSwipe)
        {
            mItems.clear();
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();
        }
        // The callback can arrive off the UI thread, so every change to mItems and the views is
        // wrapped in runOnUiThread.
        mWebService = Form.select(mActivity, new Form.selectFromServerCallback()
        {
            @Override
            public void success(final List<FormListModel> items)
            {
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isSwipe)
                        {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                        mItems.clear();
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                // Runs on the callback's thread, outside the UI runnable, so the local copy is
                // written while the list is being redrawn.
                FormListLocal.insertAll(mContext, items);
                AnalyticsUtility.setEvent(mActivity, "Form", "View Form Name");
            }

            @Override
            public void error(String message)
            {
                // Errors are always shown as a toast, whichever kind of load failed.
                Utility.showToastInThread(mActivity, message, 1000);
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // Stopping the spinner is harmless after a full reload, where it was never
                        // started, so it is done unconditionally.
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (!isSwipe)
                        {
                            // Takes away the loading row added by a full reload.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }

    @Override
    public void onBackPressed()
    {
        if (mNavigation.isDrawerOpen(Gravity.START))
        {
            mNavigation.closeDrawer(Gravity.START);
        } else
        {
            finish();
        }
    }

    /**
     * Reads mItems live, so row count and types always follow the activity's list. For example,
     * right after a full reload mItems is [null], giving a count of 1 and a loading row at
     * position 0.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position)
        {
            // A null entry marks the loading row, and any model marks a form row. These are the
            // only two values this method returns.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            if (viewType == VIEW_TYPE_ITEM)
            {
                // Inflating with the parent but without attaching lets the RecyclerView apply the
                // row's layout params itself.
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_item, parent, false);
                return new ItemViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING)
            {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            // Reached only for a view type other than the two produced by getItemViewType.
            return null;
        }

        @Override
        public int getItemCount()
        {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // Loading rows hold no data, so only form rows are bound.
            if (holder instanceof ItemViewHolder)
            {
                FormListModel model = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, model);
            } else if (holder instanceof LoadingViewHolder)
            {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder
        {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView)
            {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }


        class ItemViewHolder extends RecyclerView.ViewHolder
        {

            public RelativeLayout layout;
            public TextView txtTitle, txtDetail;
            public ImageView imgIcon, btnMenu;

            public ItemViewHolder(View itemView)
            {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                txtDetail = itemView.findViewById(R.id.txtDetail);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                btnMenu = itemView.findViewById(R.id.btnMenu);
            }

            /**
             * Called on every bind. Holders are recycled, so the texts, icons, popup and listeners
             * are all rebuilt for the current item; this keeps a reused row from acting on the
             * form it showed before.
             */
            void setupUi(int position, final FormListModel item)
            {
                FontFace.instance.setFont(txtTitle, item.title);
                // For example, a count of 3 shows "3 " followed by the form label, and a count of
                // 0 shows the no-submission text instead.
                if (item.formValueCount > 0)
                {
                    FontFace.instance.setFont(txtDetail, item.formValueCount + " " + getString(R.string.abc_form));
                } else
                {
                    FontFace.instance.setFont(txtDetail, getString(R.string.abc_no_submission));
                }
                btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).color(Color.GRAY));
                // The icon's background uses the form's own colour, and it is rounded with a
                // corner radius of half its 40dp size.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).paddingDp(10).sizeDp(40).backgroundColor(item.color).color(Color.WHITE).roundedCornersDp(20));

                // Menu item ids 1, 2 and 3 match the switch cases below. View is always added,
                // while Add and Share appear only when the form allows them.
                final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
                popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                if (item.access.register == true)
                {
                    popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_add_new_form)));
                }
                if (item.isPublic == true)
                {
                    popup.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                }
                btnMenu.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        popup.show();
                    }
                });

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
                {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem)
                    {
                        int id = menuItem.getItemId();
                        // Each case opens its screen with the form's id and title as extras,
                        // except Share, which builds a link instead.
                        switch (id)
                        {
                            case 1:
                            {
                                Intent intent = new Intent(mActivity, FormValueActivity.class);
                                intent.putExtra("formId", item.id);
                                intent.putExtra("formTitle", item.title);
                                startActivity(intent);
                            }
                            break;
                            case 2:
                            {
                                Intent intent = new Intent(mActivity, FormInsertActivity.class);
                                intent.putExtra("formId", item.id);
                                intent.putExtra("formTitle", item.title);
                                // This is started for a result so that a successful save returns
                                // to onActivityResult here and reloads the list.
                                mActivity.startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);
                            }
                            break;
                            case 3:
                            {
                                UserCurrent u = UserCurrent.getInstance();
                                // The link is built by joining the current user's server URL and
                                // domain, the formView path and the form id.
                                String url = u.serverURL + u.domain + "/formView/" + item.id;
                                Utility.shareText(mActivity, url);
                            }
                            break;
                        }
                        // Returning false does not stop the chosen action, which has already run
                        // above.
                        return false;
                    }
                });
                // Tapping anywhere on the row does the same as the View menu item.
                layout.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        Intent intent = new Intent(mActivity, FormValueActivity.class);
                        intent.putExtra("formId", item.id);
                        intent.putExtra("formTitle", item.title);
                        startActivity(intent);
                    }
                });
            }
        }

    }

}
