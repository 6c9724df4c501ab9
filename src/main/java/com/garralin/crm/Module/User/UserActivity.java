/*
 * Shows the employee list in a RecyclerView, filled first from the local store and refreshed from
 * the server. onCreate reads cached users through UserLocal.selectAll and calls selectFromServer
 * only when that list is empty; a swipe-to-refresh also calls it. A successful fetch replaces the
 * list contents on the UI thread, redraws the adapter and saves the users with
 * UserLocal.insertAll. A user whose usercode is "master" gets a button that opens
 * UserInviteActivity, and a successful return from it reloads the list and shows a confirmation
 * snackbar. Tapping a row opens CustomerInfoActivity for that user's cust_code.
 */
package com.garralin.crm.Module.User;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.MainNavigationDrawer;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.List;

public class UserActivity extends AppCompatActivity {

    DrawerLayout mNavigation;
    AppCompatActivity mActivity;
    Context mContext;
    RecyclerView mRecyclerView;
    SwipeRefreshLayout mSwipeRefreshLayout;
    CoordinatorLayout mainLayout;
    ItemAdapter mItemAdapter;
    /**
     * Backing list for ItemAdapter, which reads this field by position on every call. Changes to
     * it are made on the UI thread and followed by notifyDataSetChanged.
     */
    List<User> mItems = new ArrayList<>();
    /**
     * The latest request, kept so onDestroy can cancel it. It stays null until the first fetch.
     */
    WebService mWebService;

    FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_user);
        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        AnalyticsUtility.setActivity(mActivity);


        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_employees));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        // Only the account whose usercode is "master" sees the invite button; for every other
        // account it is removed from the layout with GONE.
        if (UserCurrent.getInstance().usercode.equals("master")) {
            fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent i = new Intent(mActivity, UserInviteActivity.class);
                    // 248 is the request code that onActivityResult matches to detect a finished
                    // invite.
                    startActivityForResult(i, 248);
                }
            });
            fab.setVisibility(View.VISIBLE);
        } else {
            fab.setVisibility(View.GONE);
        }

        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);
        FrameLayout layout = (FrameLayout) findViewById(R.id.back_button);
        ImageView background = (ImageView) findViewById(R.id.drawer_button_img);
        background.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
        layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigation.openDrawer(Gravity.START);
            }
        });
        // Builds the shared navigation drawer and highlights menu item 6 for this screen.
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(6);


        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);


        // The field is replaced rather than filled. This works because the adapter reads mItems on
        // each call instead of holding the earlier list.
        mItems = UserLocal.selectAll(mContext);
        // An empty cache triggers a non-swipe fetch, so no refresh spinner needs stopping. A
        // non-empty cache is shown as it is until the user swipes.
        if (mItems.size() == 0)
            selectFromServer(false);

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
        // Cancels the request still pending when the screen closes, if one was ever started.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * isSwipe tells both callbacks whether to stop the refresh spinner, and it is true only for
     * calls from onRefresh. mWebService is overwritten on each call, so only the most recent
     * request can be cancelled.
     */
    private void selectFromServer(final boolean isSwipe) {
        mWebService = User.select(mActivity, new User.selectFromServerCallback() {
            @Override
            public void success(final List<User> items) {
                // The list and adapter changes are posted to the UI thread, because the adapter
                // reads mItems while laying out rows.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSwipe)
                            mSwipeRefreshLayout.setRefreshing(false);
                        // Clearing and then adding keeps the same list object, and its contents
                        // become exactly the server's users, dropping any cached ones the server
                        // no longer returns.
                        mItems.clear();
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                // Saved to the local store, so the next onCreate can show these users without
                // fetching first.
                UserLocal.insertAll(mContext, items);
                AnalyticsUtility.setEvent(mActivity,"user","Get list");
            }

            @Override
            public void error(String message) {
                // On failure the current list stays as it is; only a swipe's spinner is stopped,
                // and the message is not shown.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSwipe)
                            mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result for request 248 reloads the list; a cancelled invite changes nothing.
        if(resultCode == Activity.RESULT_OK && requestCode == 248){
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectFromServer(false);
                    // The success snackbar appears 500 ms after the reload is started, and it
                    // shows for 3000 ms.
                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                        @Override
                        public void callback() {
                            Utility.showSnackBar(mainLayout, getString(R.string.abc_invite_succees_message), 3000);
                        }
                    });
                }
            });
        }

    }

    @Override
    public void onBackPressed() {

        // Back first closes an open drawer, and only a press with the drawer closed finishes the
        // activity.
        if (mNavigation.isDrawerOpen(Gravity.START)) {
            mNavigation.closeDrawer(Gravity.START);
        } else {
            finish();
        }
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Rows reuse the customer item layout, with the user's name, code and picture in its
            // fields.
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
            ItemViewHolder vh = new ItemViewHolder(view);
            return vh;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            User item = mItems.get(position);
            ItemViewHolder h = (ItemViewHolder) holder;
            h.setupUi(position, item);

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtName, txtDetail;
            public CircularImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtName = (TextView) view.findViewById(R.id.txtName);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                imgProfile = (CircularImageView) view.findViewById(R.id.imgProfile);
            }

            void setupUi(int position, final User item) {

                // The detail line shows user_code.
                FontFace.instance.setFont(txtName, item.name);
                FontFace.instance.setFont(txtDetail, item.user_code);

                User.setUserPicture(mContext, imgProfile, item.picture);

                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                        // The row opens the customer screen keyed by cust_code, not by user_code.
                        intent.putExtra("id", item.cust_code);
                        mActivity.startActivity(intent);
                    }
                });
            }
        }
    }

}
