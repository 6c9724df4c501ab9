/*
 * Shows the employee list in a RecyclerView, filled from the local store and refreshed from the
 * server when that store is empty or on a swipe refresh. Each server result replaces the shown
 * list, notifies the adapter and is written back with UserLocal.insertAll. Only the current user
 * whose code is "master" sees the add button. It opens the invite screen, and a successful result
 * there reloads the list and shows a snackbar. Back closes the navigation drawer before it
 * finishes the activity, and the last started request is cancelled in onDestroy.
 */
package com.zenrobex.crm.Module.User;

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
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends AppCompatActivity {

    ItemAdapter mItemAdapter;
    /**
     * The adapter reads this field on every call, so onCreate can replace the reference and the
     * server callback can mutate it. Only the callback notifies the adapter.
     */
    List<User> mItems = new ArrayList<>();
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CoordinatorLayout mainLayout;
    Context mContext;
    AppCompatActivity mActivity;
    /**
     * Holds only the most recent request. A later selectFromServer overwrites it, so onDestroy
     * cancels only that one.
     */
    WebService mWebService;
    FloatingActionButton fab;

    DrawerLayout mNavigation;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_user);

        mActivity = this;
        // The application context goes to icons, image loading and the local store, while
        // mActivity is used for intents, threads and analytics.
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        // region ToolBar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed, and the drawer is opened instead from the
        // back_button frame.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_employees));
        // end_region

        fab = findViewById(R.id.fab);
        // Only the exact code "master" gets the add button. Any other code hides it with GONE, so
        // it takes no layout space.
        if(UserCurrent.getInstance().usercode.equals("master")){
            fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add)
                    .apply(iconicsDrawable -> {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setSizeXPx(56);
                        iconicsDrawable.setSizeYPx(56);
                        iconicsDrawable.setPaddingPx(3);
                        return null;
                    }));
            fab.setOnClickListener(view -> {
                Intent intent = new Intent(mActivity, UserInviteActivity.class);
                // The result returns to onActivityResult under this request code.
                startActivityForResult(intent, UserInviteActivity.REQUEST_INSERT_USER);
            });
            fab.setVisibility(View.VISIBLE);
        }else {
            fab.setVisibility(View.GONE);
        }

        // region NavigationDrawer
        mNavigation = findViewById(R.id.drawer_layout);
        final FrameLayout backButton = findViewById(R.id.back_button);
        ImageView buttonImg = findViewById(R.id.drawer_button_img);
        buttonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu)
                .apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                }));
        backButton.setOnClickListener(view -> mNavigation.openDrawer(Gravity.START));

        // Builds the shared drawer for this activity and marks the user menu entry as selected.
        MainNavigationDrawer
                .getInstance(mActivity)
                .create()
                .selectMenuItem(MainNavigationDrawer.MENU_ID_USER);
        // endregion

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        // region RecycleView
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // endregion

        // region Synchronized Data
        mItems = UserLocal.selectAll(mContext);
        if (mItems.isEmpty()) {
            // false because no refresh spinner is running here, so the callbacks must not touch
            // it.
            selectFromServer(false);
        }
        // endregion

        // region refreshEvents
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        // end_region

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
        // Still null when the cache was non-empty and no refresh has happened yet.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * isSwipe decides only whether the callbacks stop the refresh spinner. The list handling is
     * the same for both paths.
     */
    private void selectFromServer(final boolean isSwipe) {
        mWebService = User.select(
                mActivity,
                new User.selectFromServerCallback() {
                    @Override
                    public void success(@NonNull List<User> items) {
                        // Clearing, refilling and notifying run together in one UI-thread block,
                        // so the adapter never sees the changed list before it is notified.
                        mActivity.runOnUiThread(() -> {
                            if (isSwipe) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                            mItems.clear();
                            mItems.addAll(items);
                            mItemAdapter.notifyDataSetChanged();
                        });
                        // Saving and analytics run outside the UI block, so they may finish before
                        // the visible list is updated.
                        UserLocal.insertAll(mContext, items);
                        AnalyticsUtility.setEvent(mActivity, "user", "Get list");
                    }

                    @Override
                    public void error(String message) {
                        mActivity.runOnUiThread(() -> {
                            if (isSwipe) {
                                mSwipeRefreshLayout.setRefreshing(false);
                            }
                        });
                    }
                }
        );
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled invite, or any result that is not OK, changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == UserInviteActivity.REQUEST_INSERT_USER) {
                mActivity.runOnUiThread(() -> {
                    // Reloads from the server with no spinner, so the new user appears even when
                    // the list came from the cache.
                    selectFromServer(false);
                    // The snackbar is delayed through setTimeOut by 500 rather than shown at once.
                    Utility.setTimeOut(mActivity, 500, () -> Utility
                            .showSnackBar(
                            mainLayout,
                            getString(R.string.abc_invite_succees_message),
                             3000));
                });
            }
        }
    }

    public void onBackPressedCustom() {
        // The first back press with the drawer open only closes it, and the next one finishes the
        // activity.
        if (mNavigation.isDrawerOpen(Gravity.START))
            mNavigation.closeDrawer(Gravity.START);
        else {
            finish();
        }
    }

    /**
     * Has no list of its own. It binds rows straight from the outer mItems, one row per user.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Uses the customer item layout, so the row needs the ids layout, txtName, txtDetail
            // and imgProfile.
            final View view = LayoutInflater.from(parent.getContext()).inflate(
                    R.layout.layout_customer_item,
                    parent,
                    false);
            return new ItemViewHolder(view);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final User user = mItems.get(position);
            ((ItemViewHolder)holder).setupUi(position, user);
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgProfile;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtName = itemView.findViewById(R.id.txtName);
                txtDetail = itemView.findViewById(R.id.txtDetail);
                imgProfile = itemView.findViewById(R.id.imgProfile);
            }

            /**
             * Shows the name and user code, then loads the picture. An empty picture path shows
             * the default drawable.
             */
            void setupUi(final int position, final User user) {
                FontFace.instance.setFont(txtName, user.name);
                FontFace.instance.setFont(txtDetail, user.user_code);
                User.setUserPicture(mContext, imgProfile, user.picture);
                layout.setOnClickListener(view -> {
                    Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                    // Opens the customer screen by the user's cust_code. It is 0 when parsing
                    // stopped before that key.
                    intent.putExtra("id", user.cust_code);
                    mActivity.startActivity(intent);
                });
            }
        }
    }
}
