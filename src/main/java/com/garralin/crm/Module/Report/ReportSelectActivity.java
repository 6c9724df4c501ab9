/*
 * Lets the user drill down through levels of report categories and returns the chosen report to
 * the calling activity as its result. onCreate sets up the toolbar and its back button. It also
 * registers a back-stack listener that copies the top fragment's "title" argument into the
 * toolbar, then opens the root level. Each level is a ReportListFragment built by showList. Its
 * listener either finishes with the report or calls showList again for the child level.
 * replaceFragment pushes every level onto the back stack, and onBackPressed pops levels until only
 * the root is left.
 */
package com.garralin.crm.Module.Report;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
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
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class ReportSelectActivity extends AppCompatActivity {
    /**
     * Intent extra key under which the selected Report is returned with RESULT_OK.
     */
    public static String EXTRA_SELECTED_REPORT = "selected";
    public static int REQUEST_CODE_SELECT_REPORT = 579;
    AppCompatActivity mActivity;
    Context mContext;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Applied before setContentView so the inflated layout and strings use the chosen
        // language.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_report_select);
        this.mActivity = this;
        this.mContext = getApplicationContext();
        Utility.changeStatusColor(this.mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(this.mActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        final TextView mTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle, getString(R.string.abc_select_report));
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        // -1 is the ARGB int for opaque white, used to tint the back arrow.
        btnCloseImg.setImageDrawable(new IconicsDrawable(this.mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(-1));
        Utility.localizeImageView(this.mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ReportSelectActivity.this.onBackPressed();
            }
        });

        // Whenever a level is pushed or popped, the toolbar title is reset from the fragment now
        // in the container. Any exception, such as a missing fragment or arguments, is swallowed
        // and the old title stays.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {
                    @Override
                    public void onBackStackChanged() {
                        try {
                            Fragment f = getSupportFragmentManager().findFragmentById(R.id.container);
                            Bundle b = f.getArguments();
                            FontFace.instance.setFont(mTitle, b.getString("title"));
                        } catch (Exception ex) {
                        }
                    }
                });
        // The root level uses code "0", which replaceFragment treats as the first level and shows
        // without a slide animation.
        this.showList("0", getString(R.string.abc_select_report));
    }

    /**
     * Builds one list level for the given category code; name becomes that level's toolbar title
     * through the fragment arguments.
     */
    public void showList(String code, String name) {
        ReportListFragment fChildCategory = ReportListFragment.newInstance(code);
        fChildCategory.setListener(new ReportListFragment.Listener() {
            @Override
            public void select(Report report) {
                Intent data = new Intent();
                data.putExtra(EXTRA_SELECTED_REPORT, report);
                // Hands the report back to the caller and closes the whole picker, whatever level
                // the user is at.
                mActivity.setResult(Activity.RESULT_OK, data);
                mActivity.finish();
            }

            @Override
            public void selectChild(Report report) {
                // Recurses for a category that has children, pushing a new level on top of the
                // current one.
                showList(report.code, report.name);
            }
        });
        replaceFragment(fChildCategory, code, name, true);
    }

    /**
     * Existing arguments are kept and only "title" is added, so values set by newInstance survive.
     * Each back stack entry is named by the fragment class, and the tag adds the category, e.g. a
     * class name plus "_12" for code "12".
     */
    private void replaceFragment(Fragment f, String category, String title, boolean history) {
        Bundle bundle;
        if (f.getArguments() == null)
            bundle = new Bundle();
        else
            bundle = f.getArguments();
        bundle.putString("title", title);
        f.setArguments(bundle);
        String fragmentName = f.getClass().getName();
        String tag = fragmentName + "_" + category;
        boolean fragmentPopped = false;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // With flags 0 this pops only entries above the newest one named fragmentName and reports
        // whether anything was popped.
        if (history)
            fragmentPopped = fragmentManager.popBackStackImmediate(fragmentName, 0);

        // A level whose tag is already held by the manager is not added a second time.
        if (!fragmentPopped && fragmentManager.findFragmentByTag(tag) == null) {
            //fragment not in back stack, create it.
            FragmentTransaction ft = fragmentManager.beginTransaction();
            if (!category.equals("0")) {
                // The slide direction follows the layout direction string so levels enter from the
                // reading side.
                if (getString(R.string.direction).equals("rtl"))
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left,
                            R.anim.slide_out_to_right,
                            R.anim.slide_in_back_from_right,
                            R.anim.slide_out_back_to_left
                    );
                else
                    ft.setCustomAnimations(
                            R.anim.slide_in_from_left_ltr,
                            R.anim.slide_out_to_right_ltr,
                            R.anim.slide_in_back_from_right_ltr,
                            R.anim.slide_out_back_to_left_ltr
                    );
            }

            ft.replace(R.id.container, f, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(fragmentName);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // One entry means the root list is showing; popping it would leave an empty container, so
        // the activity closes instead.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
