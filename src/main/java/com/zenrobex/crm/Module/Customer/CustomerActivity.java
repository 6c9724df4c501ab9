/*
 * A screen that lists either people or companies, chosen by the isCompany extra, inside a
 * CustomerListFragment placed in R.id.container. onCreate wires the toolbar, drawer, add button,
 * filter button and search button. Each button launches another activity through an
 * ActivityResultLauncher, and an OK result rebuilds the list with showList. mFilter is the state
 * shared across these steps. It starts from the CustomerSearchFilterField defaults, is sent to the
 * filter and search screens, is replaced by whatever the filter screen returns, and is passed to
 * each new list fragment. Back closes an open drawer first, then finishes the screen or pops the
 * fragment back stack.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.MainNavigationDrawer;

import java.util.ArrayList;

public class CustomerActivity extends AppCompatActivity {

    /**
     * Intent key read here for the list mode and passed on to the insert and search screens, so
     * they work in the same mode.
     */
    public static final String EXTRA_IS_COMPANY = "isCompany";

    private AppCompatActivity mActivity;
    /**
     * Stays false (person mode) when the Intent carries no extras or no such key.
     */
    private boolean mIsCompany = false;

    private CoordinatorLayout mainLayout;
    private DrawerLayout mNavigation;
    private ImageView filter_button_badge;

    /**
     * Replaced wholesale when the filter screen returns, never edited in place here.
     */
    private ArrayList<CustomerSearchFilterField> mFilter;

    /**
     * Kept as a field because both the list item click in showList and the search result reuse it
     * to open the info screen.
     */
    private ActivityResultLauncher<Intent> startActivityForResultCust;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(CustomerActivity.this);
        setContentView(R.layout.activity_customer);

        mActivity = this;
        Context context = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);


        // Must be set before showList runs at the end of onCreate, because each new fragment
        // receives it.
        mFilter = new CustomerSearchFilterField().getFields();


        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mIsCompany = bundle.getBoolean(EXTRA_IS_COMPANY, false);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);


        Toolbar toolbar = findViewById(R.id.toolbar);
        // The default navigation icon is removed, and drawer_button opens the drawer instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView mTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(mTitle, getString(mIsCompany ? R.string.abc_companies : R.string.abc_person));


        // Launchers are registered in onCreate because AndroidX requires registration before the
        // activity is started. An OK result rebuilds the list straight away.
        ActivityResultLauncher<Intent> insertCustomer = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {

                // The success snackbar appears after 1000 ms and stays for 3000 ms. Its text
                // depends on the list mode.
                Utility.setTimeOut(mActivity, 1000, () -> {
                    // Show snackbar
                    if (mIsCompany) {
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_company_success), 3000);
                    } else {
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_person_success), 3000);
                    }
                });
                // Activity result callbacks run on the main thread, so runOnUiThread executes
                // showList immediately.
                mActivity.runOnUiThread(this::showList);
            }
        });

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_add).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            iconicsDrawable.setPaddingPx(3);
            return null;
        }));
        // The new record screen gets the current mode, so it creates the same kind of customer
        // this list shows.
        fab.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, CustomerInsertActivity.class);
            intent.putExtra(EXTRA_IS_COMPANY, mIsCompany);
            insertCustomer.launch(intent);
        });


        mNavigation = findViewById(R.id.drawer_layout);
        FrameLayout drawer_button = findViewById(R.id.back_button);
        ImageView drawer_button_img = findViewById(R.id.drawer_button_img);
        drawer_button_img.setImageDrawable(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_menu).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        drawer_button.setOnClickListener(view -> mNavigation.openDrawer(GravityCompat.START));
        // Highlights the drawer entry that matches the list mode.
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem(mIsCompany ? MainNavigationDrawer.MENU_ID_COMPANY : MainNavigationDrawer.MENU_ID_PERSON);


        RelativeLayout filter_button = findViewById(R.id.filter_button);
        ImageView filter_button_img = findViewById(R.id.filter_button_img);
        filter_button_img.setImageDrawable(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_filter_list).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        // On OK, the returned "filterFields" list replaces mFilter. The list is rebuilt, and the
        // badge shows only when checkIsFilter reports an active filter. filter_button_badge is
        // assigned below, but that happens before any result can arrive, because the lambda reads
        // the field when it runs.
        ActivityResultLauncher<Intent> gotoFilter = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {

                    mFilter = data.getParcelableArrayListExtra("filterFields");
                    mActivity.runOnUiThread(() -> {
                        showList();
                        filter_button_badge.setVisibility(CustomerSearchFilterField.checkIsFilter(mFilter) ? View.VISIBLE : View.GONE);
                    });
                }
            }
        });
        filter_button_badge = findViewById(R.id.filter_button_badge);
        filter_button.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, CustomerSearchFilterActivity.class);
            // Same "filterFields" key the result handler reads back.
            intent.putParcelableArrayListExtra("filterFields", mFilter);
            gotoFilter.launch(intent);
        });
        // Hidden at start because mFilter begins with the default fields.
        filter_button_badge.setVisibility(View.GONE);


        // Rebuilds the list when the info screen returns OK, for example after an edit.
        startActivityForResultCust = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                mActivity.runOnUiThread(this::showList);
            }
        });

        // Search Activity
        ActivityResultLauncher<Intent> gotoSearch = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                Intent data = result.getData();
                if (data != null) {
                    // If the result has no customer, id 0 is sent to the info screen.
                    Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);

                    Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                    intent.putExtra("id", customer != null ? customer.id : 0);
                    startActivityForResultCust.launch(intent);
                }
            }
        });

        FrameLayout search_button = findViewById(R.id.search_button);
        ImageView search_button_img = findViewById(R.id.search_button_img);
        search_button_img.setImageDrawable(new IconicsDrawable(context, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        search_button.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
            intent.putExtra(EXTRA_IS_COMPANY, mIsCompany);
            // The search screen gets the current filter under the key "filterField", which differs
            // from the "filterFields" key used for the filter screen.
            intent.putParcelableArrayListExtra("filterField", mFilter);
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            gotoSearch.launch(intent);
        });

        // Runs last, after every launcher is registered and mFilter and mIsCompany are set.
        showList();

        // Back Button Click
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    /**
     * Builds a fresh fragment each time, with the current mode and mFilter, rather than updating
     * the existing one.
     */
    private void showList(){
        CustomerListFragment customerListFragment = CustomerListFragment.newInstance(
                mIsCompany ? CustomerListFragment.ListMode.company : CustomerListFragment.ListMode.person,
                CustomerListFragment.ExtraField.nothing,
                mFilter,
                false);
        // Opening the info screen through startActivityForResultCust lets an OK result refresh the
        // list.
        customerListFragment.setOnItemClickListener(customer -> {
            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
            intent.putExtra("id", customer.id);
            startActivityForResultCust.launch(intent);
        });
        replaceFragment(customerListFragment);
    }
    /**
     * Each fragment is tagged with its class name plus "_". Any fragment already under that tag is
     * removed in the same transaction before replace adds the new one. addToBackStack is not
     * called, so these swaps add no back stack entries.
     */
    private void replaceFragment(Fragment fragment) {
        String backStateName = fragment.getClass().getName() + "_";

        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction ft = manager.beginTransaction();

        Fragment fragmentPopped = manager.findFragmentByTag(backStateName);
        if (fragmentPopped != null) {
            ft.remove(fragmentPopped);
        }

        ft.replace(R.id.container, fragment, backStateName);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);

        // commit schedules the transaction, so the new fragment is attached asynchronously, not by
        // the time this method returns.
        ft.commit();
    }

    /**
     * An open drawer takes priority over leaving. Otherwise, with at most one back stack entry,
     * the screen finishes instead of popping to an empty container.
     */
    public void onBackPressedCustom() {
        if (mNavigation.isDrawerOpen(GravityCompat.START)) {
            mNavigation.closeDrawer(GravityCompat.START);
        } else {
            FragmentManager fm = getSupportFragmentManager();

            if (fm.getBackStackEntryCount() <= 1) {
                finish();
            } else {
                fm.popBackStack();
            }
        }
    }
}
