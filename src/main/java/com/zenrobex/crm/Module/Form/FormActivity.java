/*
 * Shows the user's forms in a list, with pull-to-refresh and a side navigation drawer. The list is
 * filled from the server when the device is online and from the local cache otherwise.
 * selectFromServer fills the shared mItems list that the inner adapter reads, and a null entry in
 * that list stands for a loading row. Each successful fetch also writes the forms to the local
 * cache that the offline path reads. Each row's menu can open the form's submissions, start a new
 * submission or share a public form link. A saved submission triggers a reload.
 */
package com.zenrobex.crm.Module.Form;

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

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Form.Local.FormListLocal;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.ArrayList;
import java.util.List;

public class FormActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;

    /**
     * Holds the latest list request; each load replaces it, and onDestroy cancels only that one.
     */
    private WebService mWebService;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView.Adapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Shared with ItemAdapter, which reads it directly; a null element is the loading placeholder,
     * not a form.
     */
    private List<FormListModel> mItems = new ArrayList<>();

    private DrawerLayout mNavigation;
    private CoordinatorLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form);

        mActivity = this;
        mContext = this.getApplicationContext();

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        mToolbar.setNavigationIcon(null);
        setSupportActionBar(mToolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView txtToolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_forms));

        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);

        FrameLayout btnNavigation = (FrameLayout) findViewById(R.id.back_button);
        ImageView btnNavigationImg = (ImageView) findViewById(R.id.drawer_button_img);
        btnNavigationImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setSizeXPx(56);
                            iconicsDrawable.setSizeYPx(56);
                            return null;
                        })
        );
        btnNavigation.setOnClickListener(v -> mNavigation.openDrawer(GravityCompat.START));

        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(MainNavigationDrawer.MENU_ID_FORM);

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // A swipe passes true, so the current rows stay visible under the refresh spinner instead
        // of being replaced by the placeholder row.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // When offline at start, the cached forms are shown and no request is made, so the list
        // stays as cached until a pull-to-refresh.
        if (Utility.isDeviceOnline(this)) {
            selectFromServer(false);

        } else {
            List<FormListModel> items = FormListLocal.select(mContext, "");
            mItems.addAll(items);
        }

        // Back goes through onBackPressedCustom, so an open drawer closes first instead of the
        // screen closing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful save started from a row's add-new entry reloads the list, with the
        // loading row, and confirms it with a snackbar; other results are ignored.
        if (resultCode == RESULT_OK) {
            if (requestCode == FormInsertActivity.REQUEST_SAVE_FORM) {
                selectFromServer(false);
                Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * A non-swipe load replaces the list with a single null entry, which the adapter draws as the
     * loading row until the reply takes it away.
     */
    private void selectFromServer(boolean isSwipe) {
        if (!isSwipe) {
            mItems.clear();
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();
        }

        // The returned request is kept so onDestroy can cancel it.
        mWebService = Form.select(mActivity, new Form.selectFromServerCallback() {
            @Override
            public void success(List<FormListModel> items) {
                mActivity.runOnUiThread(() -> {
                    if (isSwipe) {
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                    // Clearing first drops both the old rows and the null placeholder before the
                    // new list goes in.
                    mItems.clear();
                    mItems.addAll(items);
                    mItemAdapter.notifyDataSetChanged();
                });

                // Runs on the callback's thread, outside the UI block, and refreshes the cache
                // that the offline branch of onCreate reads.
                FormListLocal.insertAll(mContext, items);

                AnalyticsUtility.setEvent(mActivity, "Form", "View Form Name");
            }

            @Override
            public void error(String message) {
                Utility.showToastInThread(mActivity, message, 1000);
                mActivity.runOnUiThread(() -> {
                    // The spinner is stopped for both load kinds. For a non-swipe load the list
                    // holds only the placeholder, so remove(null) leaves it empty.
                    mSwipeRefreshLayout.setRefreshing(false);
                    if (!isSwipe) {
                        mItems.remove(null);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    public void onBackPressedCustom() {
        // If the drawer is open, close it and stay; otherwise leave the screen.
        if (mNavigation.isDrawerOpen(GravityCompat.START)) {
            mNavigation.closeDrawer(GravityCompat.START);

        } else {
            finish();
        }
    }

    /**
     * Draws a form row for each model and a progress row for each null entry in mItems.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // The null check here alone decides between the two row types.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_form_item, parent, false);
                return new ItemViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {

                final FormListModel data = mItems.get(position);
                final ItemViewHolder mItemViewHolder = ((ItemViewHolder) holder);
                mItemViewHolder.setupUi(position, data);

            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public ImageView imgIcon;
            public ImageView btnMenu;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                btnMenu = (ImageView) view.findViewById(R.id.btnMenu);
            }

            void setupUi(int position, final FormListModel model) {
                FontFace.instance.setFont(txtTitle, model.title);
                // A count of 3 shows "3 " followed by the form label; zero or less shows the
                // no-submission text instead.
                if (model.formValueCount > 0) {
                    FontFace.instance.setFont(txtDetail, model.formValueCount + " " + getString(R.string.abc_form));
                } else {
                    FontFace.instance.setFont(txtDetail, getString(R.string.abc_no_submission));
                }

                btnMenu.setImageDrawable(
                        new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical)
                                .apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                    return null;
                                })
                );

                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                                .apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                                    iconicsDrawable.setSizeXPx(40);
                                    iconicsDrawable.setSizeYPx(40);
                                    // Tinted with the form's own color. A corner radius of 20 on a
                                    // 40 by 40 pixel icon is half its size, which turns the
                                    // background into a circle.
                                    iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(model.color));
                                    iconicsDrawable.setRoundedCornerRyPx(20);
                                    iconicsDrawable.setRoundedCornerRxPx(20);
                                    iconicsDrawable.setPaddingPx(10);
                                    return null;
                                })
                );

                // A new popup is built on every bind, so its entries match the model now bound to
                // this recycled row.
                final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
                // Item ids are 1 for viewing submissions, always present; 2 for adding a
                // submission, only when access allows registering; and 3 for sharing, only for
                // public forms. The click handler below matches on these ids.
                popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                if (model.access.register) {
                    popup.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_add_new_form)));
                }
                if (model.isPublic) {
                    popup.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                }
                btnMenu.setOnClickListener(v -> popup.show());
                popup.setOnMenuItemClickListener(item -> {
                    int id = item.getItemId();
                    if (id == 1) {
                        Intent intent = new Intent(mActivity, FormValueActivity.class);
                        intent.putExtra("formId", model.id);
                        intent.putExtra("formTitle", model.title);
                        startActivity(intent);

                    } else if (id == 2) {
                        Intent intent = new Intent(mActivity, FormInsertActivity.class);
                        intent.putExtra("formId", model.id);
                        intent.putExtra("formTitle", model.title);
                        // Started through the activity for a result, so that onActivityResult here
                        // can reload the list after a save.
                        mActivity.startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);

                    } else if (id == 3) {
                        UserCurrent userCurrent = UserCurrent.getInstance();
                        // The server URL and domain are joined with no separator, so domain "d"
                        // and id 7 give text ending in "d/formView/7".
                        String text = userCurrent.serverURL + userCurrent.domain + "/formView/" + model.id;
                        Utility.shareText(mActivity, text);
                    }
                    return false;
                });

                // Tapping the row itself does the same as the view entry.
                layout.setOnClickListener(v -> {
                    Intent intent = new Intent(mActivity, FormValueActivity.class);
                    intent.putExtra("formId", model.id);
                    intent.putExtra("formTitle", model.title);
                    startActivity(intent);
                });
            }
        }

        /**
         * Holds the progress wheel for the loading row; binding leaves it as inflated.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }

        }
    }

}
