/*
 * Runs a drill-down report picker in which each level is a ReportListFragment for one parent code,
 * starting at "0", placed in the container and pushed on the fragment back stack. The list's
 * selectChild callback pushes a deeper level through showList, and its select callback returns the
 * report to the caller with RESULT_OK. The toolbar title follows the top fragment: replaceFragment
 * stores a "title" argument and a back-stack listener reads it back. The close button and system
 * back both go through onBackPressedCustom, which pops one level or finishes at the root.
 */
package com.zenrobex.crm.Module.Report;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

public class ReportSelectActivity extends AppCompatActivity {
    /**
     * Request code a caller can use when starting this picker for a result; the chosen report
     * comes back in the result intent under EXTRA_SELECTED_REPORT.
     */
    public static int REQUEST_CODE_SELECT_REPORT = 579;
    public static String EXTRA_SELECTED_REPORT = "selected";
    Context mContext;
    AppCompatActivity mActivity;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_report_select);
        mActivity = this;
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The stock navigation icon and title are hidden because the layout's own btnClose and
        // toolbar_title views take their place.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_select_report));
//setup back btn
        FrameLayout layout = findViewById(R.id.btnClose);
        final ImageView closeImage = findViewById(R.id.btnCloseImg);

        closeImage.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            // Sets the arrow to a fixed 56 by 56 pixels.
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, closeImage);

        layout.setOnClickListener(view -> onBackPressedCustom());

        // Runs after every push or pop, so the title always shows the "title" argument of whatever
        // fragment now fills the container; a fragment without arguments leaves the title
        // unchanged.
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            try {
                Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
                Bundle bundle = null;
                if (fragment != null) bundle = fragment.getArguments();
                if (bundle != null)
                    FontFace.instance.setFont(toolbarTitle, bundle.getString("title"));
            } catch (Exception ignore) {
            }
        });
        //LOAD AT FIRST
        showList("0", getString(R.string.abc_select_report));

        //add onBackPressedCallback
        OnBackPressedCallback callback = new OnBackPressedCallback(true /* enabled by default */) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);
    }

    /**
     * Builds one list level for parentCode; a leaf pick ends the activity with the report, while a
     * child pick recurses with the child's code and name.
     */
    public void showList(String parentCode, String title) {
        final ReportListFragment listFragment = ReportListFragment.newInstance(parentCode);
        listFragment.setListener(new ReportListFragment.Listener() {
            @Override
            public void select(Report report) {
                Intent intent = new Intent();
                intent.putExtra(EXTRA_SELECTED_REPORT, report);
                mActivity.setResult(RESULT_OK, intent);
                mActivity.finish();
            }

            @Override
            public void selectChild(Report report) {
                showList(report.code, report.name);

            }
        });
        replaceFragment(listFragment, parentCode, title, true);
    }

    private void replaceFragment(Fragment fragment, String id, String title, boolean addToBackstack) {
        // Keeps any arguments the fragment already carries and only adds the title, which the
        // back-stack listener later reads.
        Bundle args = fragment.getArguments() == null ? new Bundle() : fragment.getArguments();
        args.putString("title", title);
        fragment.setArguments(args);

        // Every list level uses the same back-stack name, the fragment class name. For parent code
        // "12" the tag is "com.zenrobex.crm.Module.Report.ReportListFragment_12".
        String backStateName = fragment.getClass().getName();
        String tag = backStateName + "_" + id;

        FragmentManager fragmentManager = getSupportFragmentManager();
        // only add a new fragment if popping back to an existing entry did not succeed
        boolean fragmentPopped = addToBackstack && fragmentManager.popBackStackImmediate(backStateName, 0);

        // The tag check stops a second fragment being added for a parent code whose level is
        // already in the manager.
        if (!fragmentPopped && fragmentManager.findFragmentByTag(tag) == null) {
            FragmentTransaction ft = fragmentManager.beginTransaction();
            // The root level "0" appears without a slide animation; deeper levels slide in,
            // mirrored when the direction string is "rtl".
            if (!id.equals("0")) {
                if (getString(R.string.direction).equals("rtl")) {
                    ft.setCustomAnimations(R.anim.slide_in_from_left, R.anim.slide_out_to_right, R.anim.slide_in_back_from_right, R.anim.slide_out_back_to_left);
                } else {
                    ft.setCustomAnimations(R.anim.slide_in_from_left_ltr, R.anim.slide_out_to_right_ltr, R.anim.slide_in_back_from_right_ltr, R.anim.slide_out_back_to_left_ltr);
                }
            }
            ft.replace(R.id.container, fragment, tag);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.addToBackStack(backStateName);
            ft.commit();
        }
    }

    public void onBackPressedCustom() {
        //on back pressed in activity
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }



}
