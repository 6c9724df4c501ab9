/*
 * Shows a drill-down list of reports in one container, with one ReportListFragment per parent
 * level and "0" as the root. Picking a child folder pushes a new list through showList and
 * replaceFragment onto the back stack, and picking a report starts ReportViewActivity. mParentId
 * holds the current level. It is set in selectChild and read back from the top fragment's
 * arguments on every back-stack change, and it decides whether the toolbar button opens the drawer
 * or goes back. onAttachFragment gives fragments the system restores a fresh listener.
 */
package com.garralin.crm.Module.Report;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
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

public class ReportActivity extends AppCompatActivity {

    private AppCompatActivity mActivity;
    private Context mContext;
    private CoordinatorLayout mainLayout;
    private DrawerLayout mNavigation;
    /**
     * "0" marks the root level and is compared with equals in the click handler, the back-stack
     * listener and replaceFragment.
     */
    private String mParentId = "0";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report);

        // member variables
        mActivity = this;
        mContext = getApplicationContext();

        // Load Controls
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        // change status bar color
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        // Report Analytics
        AnalyticsUtility.setActivity(mActivity);

        // Toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        // The title is shown in the custom toolbar_title TextView, so the action bar's own title
        // is turned off.
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle, getString(R.string.abc_reports));

        // Navigation Drawer
        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Drawer Button
        FrameLayout backButton = (FrameLayout) this.findViewById(R.id.back_button);
        final ImageView drawerButtonImg = (ImageView) findViewById(R.id.drawer_button_img);
        drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // At the root the button opens the drawer. At a deeper level it acts as back,
                // which pops one level.
                if (mParentId.equals("0")) {
                    mNavigation.openDrawer(GravityCompat.START);
                } else {
                    onBackPressed();
                }
            }
        });

        // Selected Menu
        MainNavigationDrawer navigationDrawer = MainNavigationDrawer.getInstance(mActivity).create();
        navigationDrawer.selectMenuItem(7);

        // change drawer button every back stack change
        FragmentManager.OnBackStackChangedListener backStackListener = new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
                try {
                    // The title and parentId come from the arguments that replaceFragment put on
                    // the fragment now in the container. If the container is empty, the lookup
                    // gives null and the exception is swallowed, leaving the title and icon
                    // unchanged.
                    Bundle mArg = getSupportFragmentManager().findFragmentById(R.id.container).getArguments();
                    FontFace.instance.setFont(mTitle, mArg.getString("title"));
                    mParentId = mArg.getString("parentId");
                    if (mParentId.equals("0")) {
                        drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
                    } else {
                        drawerButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
                        Utility.localizeImageView(mContext, drawerButtonImg);
                    }
                } catch (Exception ignored) {
                }
            }
        };
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // show fragment, or after recreation read the level back from the restored fragment
        if (savedInstanceState == null) {
            showList(mParentId, getString(R.string.abc_reports));
        } else {
            // After recreation the fragment manager has already restored the stack, so calling the
            // listener directly restores the title, mParentId and icon from the restored top
            // fragment.
            backStackListener.onBackStackChanged();
        }
    }

    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        // Listeners are not kept in fragment arguments, so every ReportListFragment attached,
        // including ones restored after recreation, gets a new listener here.
        if (fragment instanceof ReportListFragment) {
            ((ReportListFragment) fragment).setListener(createListener());
        }
    }

    // show the report list of a parent
    public void showList(String parentId, String title) {
        ReportListFragment fragment = ReportListFragment.newInstance(parentId);
        fragment.setListener(createListener());
        // shouldPop is true, so an existing back-stack entry for this fragment class is tried
        // before a new transaction is made.
        replaceFragment(fragment, parentId, title, true);
    }

    private ReportListFragment.Listener createListener() {
        return new ReportListFragment.Listener() {
            @Override
            public void select(Report item) {
                Intent mIntent = new Intent(mActivity, ReportViewActivity.class);
                mIntent.putExtra("reportId", item.code);
                mIntent.putExtra("reportIsFilter", item.isFilter);
                mActivity.startActivity(mIntent);
            }

            @Override
            public void selectChild(Report item) {
                // mParentId is set at once so the toolbar button behaves correctly before the
                // back-stack listener runs. The listener later sets it again from the fragment's
                // arguments.
                mParentId = item.code;
                showList(mParentId, item.name);
            }
        };
    }

    // move from fragment to fragment
    private void replaceFragment(Fragment fragment, String parentId, String title, boolean shouldPop) {
        // set argument for fragment
        Bundle mArg;
        // Arguments already set by newInstance are kept, and title and parentId are added to them,
        // so the back-stack listener can read both later.
        if (fragment.getArguments() == null) {
            mArg = new Bundle();
        } else {
            mArg = fragment.getArguments();
        }
        mArg.putString("title", title);
        mArg.putString("parentId", parentId);
        fragment.setArguments(mArg);
        // tag
        String fName = fragment.getClass().getName();
        // The tag joins the class name and the parent, for example "...ReportListFragment_12", so
        // each level has its own tag.
        String tag = fName + "_" + parentId;
        // replace or add
        FragmentManager fm = getSupportFragmentManager();

        boolean fragmentPopped = false;
        if (shouldPop) {
            // try to pop the fragment in the backstack if it was previously added
            fragmentPopped = fm.popBackStackImmediate(fName, 0);
        }

        if (!fragmentPopped) {
            // if there wasn't any fragment popped from the backstack, add it.
            if (fm.findFragmentByTag(tag) == null) {
                // Replace whatever is in the container view with this fragment,
                FragmentTransaction ft = fm.beginTransaction();
                // The root list gets only the fade transition. Deeper levels slide, and the
                // direction string resource chooses the right-to-left or left-to-right animation
                // set.
                if (!parentId.equals("0")) {
                    if (getString(R.string.direction).equals("rtl")) {
                        ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
                    } else {
                        ft.setCustomAnimations(R.anim.slide_in_from_left_ltr, R.anim.slide_out_to_right_ltr, R.anim.slide_in_back_from_right_ltr, R.anim.slide_out_back_to_left_ltr);
                    }
                }
                ft.replace(R.id.container, fragment, tag);
                ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                // Every entry is named with the class name, which is the name
                // popBackStackImmediate looks up above.
                ft.addToBackStack(fName);
                ft.commit();
            }
        }
    }

    // on back pressed close drawer, go back or finish activity
    @Override
    public void onBackPressed() {
        if (mNavigation.isDrawerOpen(GravityCompat.START)) {
            mNavigation.closeDrawer(GravityCompat.START);
        } else {
            // The first entry is the root list. Popping it would leave the container empty, so the
            // activity finishes instead.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                finish();
            } else {
                // The pop runs later, and the back-stack listener then updates the title,
                // mParentId and the button icon.
                getSupportFragmentManager().popBackStack();
            }
        }
    }

}
