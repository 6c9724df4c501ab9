/*
 * Shows the cartable list screen: wires the toolbar, navigation drawer, send button, filter button
 * and search button, then puts a CartableListFragment for the current filter into the container.
 * The filter state in cartableMode, cartableForUser and cartableForUserName is handed to the
 * filter and search screens. It is replaced only when the filter screen returns RESULT_OK, after
 * which showList swaps the fragment. A RESULT_OK from the send screen only triggers a delayed
 * success snackbar. onBackPressed closes the drawer first, then either finishes or pops the back
 * stack.
 */
package com.garralin.crm.Module.Cartable;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.View.MainNavigationDrawer;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class CartableActivity extends AppCompatActivity
{
    /**
     * mActivity is this activity, used from anonymous listeners where this would mean the
     * listener; mContext is the application context, used to build icon drawables.
     */
    AppCompatActivity mActivity;
    Context mContext;

    CoordinatorLayout mainLayout;
    DrawerLayout mNavigation;
    FloatingActionButton fab;

    /**
     * Current filter: a mode code as in Cartable's MODE_ constants, plus the user code and display
     * name that only the user modes use.
     */
    int cartableMode;
    String cartableForUser;
    String cartableForUserName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable);

        mActivity = this;
        mContext = getApplicationContext();

        mainLayout = findViewById(R.id.mainLayout);
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(title, getString( R.string.abc_cartable));

        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add)
                .actionBar().paddingDp(3).color(Color.WHITE) );

        // The result comes back in onActivityResult under
        // CartableSendActivity.REQUEST_SEND_CARTABLE.
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, CartableSendActivity.class);
                mActivity.startActivityForResult(intent, CartableSendActivity.REQUEST_SEND_CARTABLE);
            }
        });

        // Starts at mode 1, Cartable.MODE_RECEIVE_ALL, with the user strings set to non-null
        // values because CartableFilterActivity calls equals on forUser.
        cartableMode        = 1;
        cartableForUser     = "";
        cartableForUserName = "";

        mNavigation = findViewById(R.id.drawer_layout);

        FrameLayout drawerButton = findViewById(R.id.back_button);
        ImageView drawerButtonImg = findViewById(R.id.drawer_button_img);
        drawerButtonImg.setImageDrawable( new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu)
                .actionBar().color(Color.WHITE) );
        drawerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mNavigation.openDrawer(Gravity.START);
            }
        });
        MainNavigationDrawer.getInstance(mActivity).create()
                .selectMenuItem(2);


        FrameLayout filter = findViewById(R.id.filter_button);
        ImageView filterImg = findViewById(R.id.filter_button_img);
        filterImg.setImageDrawable( new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list)
                .actionBar().color(Color.WHITE) );
        filter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(mActivity, CartableFilterActivity.class);
                // Passes the current filter so the filter screen can check the matching radio and
                // label its user options.
                intent.putExtra("mode", cartableMode);
                intent.putExtra("forUser", cartableForUser);
                intent.putExtra("forUserName", cartableForUserName);
                mActivity.startActivityForResult(intent, CartableFilterActivity.REQUEST_CODE_FILTER);
            }
        });

        FrameLayout search = findViewById(R.id.search_button);
        ImageView searchImg = findViewById(R.id.search_button_img);
        searchImg.setImageDrawable( new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                .actionBar().color(Color.WHITE) );
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Search starts without a result request and gets no user name, so nothing here
                // changes after it closes.
                Intent intent = new Intent(mActivity, CartableSearchActivity.class);
                intent.putExtra("mode", cartableMode);
                intent.putExtra("forUser", cartableForUser);
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mActivity.startActivity(intent);
            }
        });

        showList();
    }

    /**
     * The tag joins mode and user, so mode 5 with user 42 gives 5_42. replaceFragment then
     * prefixes the fragment class name, so reapplying the same filter keeps the existing fragment.
     */
    private void showList() {
        replaceFragment(CartableListFragment.newInstance(cartableMode, cartableForUser),
                cartableMode +"_"+ cartableForUser);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CartableSendActivity.REQUEST_SEND_CARTABLE && resultCode == RESULT_OK) {
            // Waits 500 before showing the snackbar for 3000, both values as passed to Utility.
            Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_send_cartable_success), 3000);
                }
            });
        }
        else if (requestCode == CartableFilterActivity.REQUEST_CODE_FILTER && resultCode == RESULT_OK) {
            // Falls back to mode 1 when the extra is missing.
            cartableMode        = data.getIntExtra("mode", 1);
            cartableForUser     = data.getStringExtra("forUser");
            cartableForUserName = data.getStringExtra("forUserName");
            // Posting defers showList, and with it the fragment commit, until onActivityResult has
            // returned, since this callback runs before the activity resumes.
            new Handler().post(new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            });
            AnalyticsUtility.setEvent(mActivity, "Cartable", "filter");
        }
    }

    /**
     * Commits only when no fragment with the full tag exists, and never adds to the back stack, so
     * the list is replaced rather than stacked.
     */
    private void replaceFragment(Fragment fragment, String tag){
        tag = fragment.getClass().getName() +"_"+ tag;
        FragmentManager fm = getSupportFragmentManager();

        if (fm.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        if (mNavigation.isDrawerOpen(Gravity.START)) {
            mNavigation.closeDrawer(Gravity.START);
            return;
        }

        // With zero or one back-stack entries there is nothing useful to pop, so the activity
        // finishes; otherwise one entry is popped.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
            return;
        }

        getSupportFragmentManager().popBackStack();
    }

}
