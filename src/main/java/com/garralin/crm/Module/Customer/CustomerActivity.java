/*
 * Shows the person or company customer list, chosen by the isCompany extra, in a fragment
 * container, with toolbar buttons for the navigation drawer, filtering, searching and adding. Each
 * button starts another activity for a result, and onActivityResult dispatches on the request
 * code. A saved customer, a closed info screen or a new filter each rebuild the list through
 * showList, while a search pick opens the info screen. The filter list mFilter is passed to the
 * filter and search screens and to each new list fragment, and a badge on the filter button shows
 * whether it holds an active filter.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.View.MainNavigationDrawer;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class CustomerActivity extends AppCompatActivity
{
    /**
     * Extra key shared with the insert and search screens; onCreate reads it to choose the list
     * mode.
     */
    public static final String EXTRA_IS_COMPANY = "isCompany";

    private CoordinatorLayout mainLayout;
    private DrawerLayout mNavigation;
    private FloatingActionButton fab;
    private ImageView filter_button_badge;

    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Starts as the default fields from getFields and is replaced whole when the filter screen
     * returns with request code 243.
     */
    private ArrayList<CustomerSearchFilterField> mFilter;

    /**
     * Stays false when the intent has no extras, giving the person list.
     */
    private boolean mIsCompany = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Called before setContentView, so it runs before any view is inflated.
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_customer);

        this.mActivity = this;
        this.mContext = getApplicationContext();

        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        mFilter = new CustomerSearchFilterField().getFields();

        Bundle extras = getIntent().getExtras();
        if(extras != null)
            mIsCompany = extras.getBoolean(EXTRA_IS_COMPANY, false);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbar_title = (TextView) findViewById(R.id.toolbar_title);
        // The toolbar title follows the mode: companies or persons.
        FontFace.instance.setFont(toolbar_title,getString(mIsCompany ? R.string.abc_companies : R.string.abc_person));

        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));

        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The insert screen gets the same mode flag, and its result comes back under
                // REQUEST_SAVE_CUSTOMER.
                Intent addCustomer = new Intent(mActivity,CustomerInsertActivity.class);
                addCustomer.putExtra(EXTRA_IS_COMPANY,mIsCompany);
                mActivity.startActivityForResult(addCustomer, CustomerInsertActivity.REQUEST_SAVE_CUSTOMER);
            }
        });

        mNavigation = (DrawerLayout) findViewById(R.id.drawer_layout);

        FrameLayout menu_button = (FrameLayout) findViewById(R.id.back_button);
        ImageView menu_button_img = (ImageView) findViewById(R.id.drawer_button_img);
        menu_button_img.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_menu).actionBar().color(Color.WHITE));
        menu_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mNavigation.openDrawer(Gravity.START);
            }
        });
        // The highlighted drawer item depends on the mode: 4 for companies, 3 for persons.
        MainNavigationDrawer.getInstance(mActivity).create().selectMenuItem((mIsCompany ? 4 : 3));

        RelativeLayout filter_button = (RelativeLayout) findViewById(R.id.filter_button);
        ImageView filter_button_img = (ImageView) findViewById(R.id.filter_button_img);
        filter_button_img.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_filter_list).actionBar().color(Color.WHITE));
        filter_button_badge = (ImageView) findViewById(R.id.filter_button_badge);
        filter_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent filterActivity = new Intent(mActivity,CustomerSearchFilterActivity.class);
                // The current fields go out under "filterFields", the same key read back from the
                // result with request code 243.
                filterActivity.putParcelableArrayListExtra("filterFields",mFilter);
                startActivityForResult(filterActivity,243);
            }
        });
        // The badge starts hidden; only the 243 result branch changes it afterwards.
        filter_button_badge.setVisibility(View.GONE);

        FrameLayout search_button = (FrameLayout) findViewById(R.id.search_button);
        ImageView search_button_img = (ImageView) findViewById(R.id.search_button_img);
        search_button_img.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_search).actionBar().color(Color.WHITE));
        search_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent search_activity = new Intent(mActivity,CustomerSearchActivity.class);
                search_activity.putExtra(EXTRA_IS_COMPANY,mIsCompany);
                // The search screen gets the fields under "filterField" and returns a picked
                // customer with request code 487.
                search_activity.putParcelableArrayListExtra("filterField",mFilter);
                search_activity.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                mActivity.startActivityForResult(search_activity, 487);
            }
        });

        // Builds the first list with the default filter.
        showList();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // After a save, the success snackbar waits 1000 ms and shows for 3000 ms with text chosen
        // by mode, and the list is rebuilt so it reloads from the server.
        if(resultCode == Activity.RESULT_OK && requestCode == CustomerInsertActivity.REQUEST_SAVE_CUSTOMER)
        {
            int insertId = data.getIntExtra("custCode",0);
            Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    if(mIsCompany)
                        Utility.showSnackBar(mainLayout,getString(R.string.abc_save_company_success),3000);
                    else
                        Utility.showSnackBar(mainLayout, getString(R.string.abc_save_person_success), 3000);
                }
            });

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            });
        }
        if(resultCode == Activity.RESULT_OK && requestCode == 487)
        {
            // Only the picked customer's id is forwarded, with the same request code 9878 used for
            // list taps, so both paths return to the same branch below.
            Customer customer = (Customer) data.getSerializableExtra(CustomerSearchActivity.EXTRA_SELECTED_CUSTOMER);

            Intent info = new Intent(mActivity,CustomerInfoActivity.class);
            info.putExtra("id",customer.id);
            mActivity.startActivityForResult(info,9878);
        }
        // Any OK result from the info screen rebuilds the list, whatever actionMode it carries.
        if(resultCode == Activity.RESULT_OK && requestCode == 9878)
        {
            String actionMode = data.getStringExtra("actionMode");
            int id = data.getIntExtra("id",0);

            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showList();
                }
            });
        }
        if(resultCode == Activity.RESULT_OK && requestCode == 243)
        {
            // The returned list replaces mFilter before showList runs, so the new fragment gets
            // the new filter, and checkIsFilter then decides whether the badge shows.
            mFilter = data.getParcelableArrayListExtra("filterFields");
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showList();
                    filter_button_badge.setVisibility(CustomerSearchFilterField.checkIsFilter(mFilter) ? View.VISIBLE : View.GONE);
                }
            });
        }
    }

    private void showList()
    {
        // A fresh fragment is built on every refresh from the current mode and mFilter, with no
        // extra field.
        CustomerListFragment customerListFragment = CustomerListFragment.
                newInstance(mIsCompany ? CustomerListFragment.ListMode.company : CustomerListFragment.ListMode.person, CustomerListFragment.ExtraField.nothing,mFilter,false    );
        // Tapping a row opens the info screen under request code 9878, which triggers a reload
        // when it returns OK.
        customerListFragment.setOnItemClickListener(new CustomerListFragment.selectListener() {
            @Override
            public void onSelect(Customer customer) {
                Intent info = new Intent(mActivity,CustomerInfoActivity.class);
                info.putExtra("id",customer.id);
                mActivity.startActivityForResult(info,9878);
            }
        });

        // The empty suffix gives the same tag every time, so replaceFragment finds and removes the
        // previous list fragment.
        replaceFragment(customerListFragment,"");
    }

    private void replaceFragment(Fragment fragment,String suffix){
        // With suffix "" the tag is the fragment's class name followed by "_".
        final String tag = fragment.getClass().getName() + "_" + suffix;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment f = fm.findFragmentByTag(tag);
        if (f != null) {
            ft.remove(f);
        }
        // The replace is not added to the back stack.
        ft.replace(R.id.container, fragment, tag);
        ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
        ft.commit();
    }

    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer. replaceFragment adds no back stack entries, so with
        // only its transactions the count stays at 0 and Back finishes the activity.
        if(mNavigation.isDrawerOpen(Gravity.START))
            mNavigation.closeDrawer(Gravity.START);
        else if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            getSupportFragmentManager().popBackStack();
    }
}
