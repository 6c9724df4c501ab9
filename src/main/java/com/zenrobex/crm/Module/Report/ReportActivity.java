/*
 * Shows the report tree one level at a time, each level as a list fragment pushed on the back
 * stack. mParentId holds the code of the level on screen, with "0" for the top. The back stack
 * listener copies the title and parentId from the arguments of the fragment now in the container,
 * so the toolbar and mParentId follow both forward moves and pops. selectChild pushes the children
 * of the picked entry, while select opens ReportViewActivity. The toolbar button opens the
 * navigation drawer at the top level and acts as back at any deeper level.
 */
package com.zenrobex.crm.Module.Report;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.MainNavigationDrawer;

public class ReportActivity extends AppCompatActivity {

    private Context mContext;
    private AppCompatActivity mActivity;
    private DrawerLayout mNavigation;
    /**
     * "0" marks the top level; it is also the parentId of the first list pushed in onCreate.
     */
    private String mParentId = "0";
    private CoordinatorLayout mainLayout;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        // Change status color
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);

        // Set analytics utility
        AnalyticsUtility.setActivity(mActivity);

        // Set toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);

        ActionBar supportActionBar = getSupportActionBar();
        if (supportActionBar != null) {
            supportActionBar.setDisplayShowTitleEnabled(false);
        }

        // Set title
        final TextView toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_reports));

        // Get navigation
        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);

        // Set drawer button event
        FrameLayout drawerButton = (FrameLayout) findViewById(R.id.back_button);
        final ImageView drawerButtonImage = (ImageView) findViewById(R.id.drawer_button_img);
        drawerButtonImage.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(iicon -> {
            iicon.setColorList(ColorStateList.valueOf(Color.WHITE));
            iicon.setSizeXPx(56);
            iicon.setSizeYPx(56);
            return null;
        }));
        drawerButton.setOnClickListener(view -> {
            // At the top level there is nothing to go back to, so the button opens the drawer;
            // below it the same button leaves the current level.
            if(mParentId.equals("0")) {
                mNavigation.openDrawer(Gravity.START);
            } else {
                onBackPressedCustom();
            }
        });

        // Select active menu
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(MainNavigationDrawer.MENU_ID_REPORT);

        // Check back stack
        FragmentManager.OnBackStackChangedListener backStackListener = () -> {
            // Reads state only from arguments that replaceFragment set, so a fragment without
            // arguments leaves the title and mParentId as they were. Only the top level gets its
            // menu icon set again here.
            try {
                Fragment currentFrag = getSupportFragmentManager().findFragmentById(R.id.container);
                Bundle arguments = (currentFrag != null) ? currentFrag.getArguments() : null;
                if (arguments != null) FontFace.instance.setFont(toolbar_title, arguments.getString("title"));
                if (arguments != null) mParentId = arguments.getString("parentId");
                if (mParentId != null && mParentId.equals("0")){
                    drawerButtonImage.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_menu).apply(iicon -> {
                        iicon.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iicon.setSizeXPx(56);
                        iicon.setSizeYPx(56);
                        return null;
                    }));
                }
            } catch (Exception ignored){ }
        };
        // Registered before the first list is shown, so the first committed transaction also
        // reaches this listener.
        getSupportFragmentManager().addOnBackStackChangedListener(backStackListener);

        // Show items, or after recreation read the level back from the restored fragment
        if (savedInstanceState == null)
            showList(mParentId,getString(R.string.abc_reports));
        else
            backStackListener.onBackStackChanged();

        // Set back pressed dispatcher
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    /**
     * Each call creates a new list fragment for parentId, attaches a fresh listener and pushes it
     * as a new level with parentTitle as its toolbar title.
     */
    public void showList(String parentId, String parentTitle) {
        ReportListFragment fragment = ReportListFragment.newInstance(parentId);
        fragment.setListener(createListener());
        replaceFragment(fragment, parentId, parentTitle, true);
    }

    /**
     * A list fragment restored after recreation gets its listener back here.
     */
    @Override
    public void onAttachFragment(Fragment fragment) {
        super.onAttachFragment(fragment);
        if (fragment instanceof ReportListFragment)
            ((ReportListFragment) fragment).setListener(createListener());
    }

    /**
     * select passes the entry's code and isFilter to ReportViewActivity. selectChild sets
     * mParentId before pushing, so the drawer button already acts as back while the transaction is
     * still pending.
     */
    private ReportListFragment.Listener createListener() {
        return new ReportListFragment.Listener() {
            @Override
            public void select(Report model) {
                Intent intent = new Intent(mActivity, ReportViewActivity.class);
                intent.putExtra("reportId", model.code);
                intent.putExtra("reportIsFilter", model.isFilter);
                mActivity.startActivity(intent);
            }
            @Override
            public void selectChild(Report model) {
                mParentId = model.code;
                showList(mParentId, model.name);
            }
        };
    }

    /**
     * The title and parentId go into the fragment's arguments so the back stack listener can read
     * them back whenever this fragment is on top. Every entry shares the class name as its back
     * stack name, while the tag adds the level. For example, parentId "12" gives the tag
     * "com.zenrobex.crm.Module.Report.ReportListFragment_12".
     */
    private void replaceFragment(Fragment fragment, String parentId, String parentTitle, boolean addToBackStack) {
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putString("title", parentTitle);
        args.putString("parentId", parentId);
        fragment.setArguments(args);

        String backStateName =  fragment.getClass().getName();
        String fragmentTag = backStateName + "_" + parentId;

        FragmentManager manager = getSupportFragmentManager();
        // When popping back to an entry with this name succeeds, no new transaction is made; with
        // addToBackStack false no pop is tried at all.
        boolean fragmentPopped = addToBackStack && manager.popBackStackImmediate(backStateName, 0);

        // A level whose tag is already known to the fragment manager is not added a second time.
        if (!fragmentPopped && manager.findFragmentByTag(fragmentTag) == null) {
            FragmentTransaction ft = manager.beginTransaction();

            // The top level appears without a slide; deeper levels slide in, using the mirrored
            // set when the direction resource reads "rtl".
            if(!parentId.equals("0")) {
                if(getString(R.string.direction).equals("rtl")) {
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right,
                            R.anim.slide_in_back_from_right,
                            R.anim.slide_out_back_to_left
                    );
                } else {
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left_ltr,
                            R.anim.slide_out_to_right_ltr,
                            R.anim.slide_in_back_from_right_ltr,
                            R.anim.slide_out_back_to_left_ltr
                    );
                }
            }
            ft.replace(R.id.container, fragment, fragmentTag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            // Every level, the top one included, becomes a back stack entry. That is why
            // onBackPressedCustom finishes at a count of one instead of popping to an empty
            // container.
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    /**
     * An open drawer is closed first. Otherwise, at the top level (one entry or none) the activity
     * finishes, and deeper down one level is popped, after which the back stack listener restores
     * the parent's title and mParentId.
     */
    public void onBackPressedCustom() {
        if (mNavigation.isDrawerOpen(GravityCompat.START)) {
            mNavigation.closeDrawer(GravityCompat.START);
        } else if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
