/*
 * A customer picker: it hosts CustomerListFragment, re-queries it on every change in the search
 * box, and returns the chosen customer to the caller. onCreate reads optional extras that set the
 * keyboard state, the company/person mode, filter fields, a caller key and the please-select flag,
 * then builds the fragment from them. A selection returns RESULT_OK with the caller's key echoed
 * back and the customer. The filter bar is shown only when the filter fields pass checkIsFilter.
 * Closing it clears the filters and runs the current query again.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class CustomerSearchActivity extends AppCompatActivity {

    /**
     * Request codes for callers to use with this screen; nothing in this class reads them.
     */
    public static final int REQUEST_CODE_SELECT_CUSTOMER = 487;
    public static final int REQUEST_CODE_SELECT_CUSTOMER_2 = 488;
    public static final String EXTRA_SHOW_KEYBOARD = "showKeyBoard";
    public static final String EXTRA_IS_COMPANY = "isCompany";
    public static final String EXTRA_FILTER_FIELD = "filterField";
    public static final String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    /**
     * Whatever arrives under EXTRA_KEY is sent back unchanged in the result, so the caller can
     * match a selection to the key it sent.
     */
    public static String EXTRA_KEY = "key";
    public static String EXTRA_SELECTED_CUSTOMER = "customer";
    /**
     * Defaults to "" when the caller sends no key.
     */
    String mKey = "";
    private AppCompatActivity mActivity;
    private Context mContext;
    private boolean mShowPleaseSelect = false;
    private ArrayList<CustomerSearchFilterField> mFilterFields = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_search);
        mActivity = this;
        mContext = getApplicationContext();
        // Lists both kinds by default. Only an explicit EXTRA_IS_COMPANY narrows it: true gives
        // company and false gives person.
        CustomerListFragment.ListMode listMode = CustomerListFragment.ListMode.both;
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // The keyboard is shown by default; only an explicit false hides it.
            if (!bundle.getBoolean(EXTRA_SHOW_KEYBOARD, true))
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

            if (bundle.containsKey(EXTRA_IS_COMPANY))
                listMode = bundle.getBoolean(EXTRA_IS_COMPANY, false) ? CustomerListFragment.ListMode.company
                        : CustomerListFragment.ListMode.person;

            // When present, the caller's filter list replaces the empty default.
            if (bundle.containsKey(EXTRA_FILTER_FIELD)) {
                mFilterFields = bundle.getParcelableArrayList(EXTRA_FILTER_FIELD);
            }

            mKey = bundle.getString(EXTRA_KEY, "");
            mShowPleaseSelect = bundle.getBoolean(EXTRA_SHOW_PLEASE_SELECT, false);
        }

        //status bar
        Utility.changeStatusColor(mActivity, R.color.colorGray);

        //analytics
        AnalyticsUtility.setActivity(mActivity);

        //action bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The navigation icon is removed and the custom close button below is used instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //close button
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        // icon search
        ImageView btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
        IconicsDrawable searchIcon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().colorRes(R.color.colorGray);
        btnSearchImg.setImageDrawable(searchIcon);

        // The fragment is built from the mode, filters and flag resolved above. Its select
        // callback ends this activity with the result.
        final CustomerListFragment fragList = CustomerListFragment.newInstance(listMode, CustomerListFragment.ExtraField.nothing, mFilterFields, mShowPleaseSelect);
        fragList.setOnItemClickListener(new CustomerListFragment.selectListener() {
            @Override
            public void onSelect(Customer item) {
                Intent data = new Intent();
                data.putExtra(EXTRA_KEY, mKey);
                data.putExtra(EXTRA_SELECTED_CUSTOMER, item);
                // RESULT_OK together with the extras lets the caller read both the key and the
                // selected Customer.
                mActivity.setResult(RESULT_OK, data);
                mActivity.finish();
            }
        });
        // An empty argument gives the tag "<fragment class name>_".
        replaceFragment(fragList, "");

        //search text box
        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every character typed triggers a new query with the full current text, not just
                // the changed part.
                fragList.getData(txtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        final RelativeLayout layoutFilter = (RelativeLayout) findViewById(R.id.layoutFilter);
        // The filter bar, its icon and its title are set up only when filters apply; otherwise the
        // bar is hidden.
        if (CustomerSearchFilterField.checkIsFilter(mFilterFields)) {
            FrameLayout btnCloseFilter = (FrameLayout) findViewById(R.id.btnCloseFilter);
            ImageView btnCloseFilterImg = (ImageView) findViewById(R.id.btnCloseFilterImg);
            btnCloseFilterImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).actionBar().paddingDp(3).colorRes(R.color.colorGray));
            btnCloseFilter.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hides the bar and gives the fragment an empty filter list. It then reloads
                    // with the current search text so results are no longer filtered.
                    layoutFilter.setVisibility(View.GONE);
                    mFilterFields = new ArrayList<>();
                    fragList.setFilterField(mFilterFields);
                    fragList.getData(txtSearch.getText().toString());
                }
            });

            // The icon and title shown in the bar are derived from the active filter fields.
            CustomerSearchFilterField.FilterIconTitle iconTitle = CustomerSearchFilterField.getIconTitle(mFilterFields, mContext);
            ImageView btnIconFilterImg = (ImageView) findViewById(R.id.btnIconFilterImg);
            btnIconFilterImg.setImageDrawable(new IconicsDrawable(mContext, iconTitle.icon).actionBar().colorRes(R.color.colorGray));

            FontFace.instance.setFontItalic(findViewById(R.id.txtFilter), iconTitle.title);

        } else {
            layoutFilter.setVisibility(View.GONE);
        }
    }

    /**
     * The tag is the fragment class name plus "_" plus the argument. If this same fragment
     * instance already holds that tag, nothing is replaced.
     */
    private void replaceFragment(Fragment fragment, String addToBackStack) {
        String FRAG_TYPE_NAME = fragment.getClass().getName();
        String FRAG_TAG = FRAG_TYPE_NAME + "_" + addToBackStack;
        FragmentManager fm = getSupportFragmentManager();
        // Compares by identity, so a different instance that carries the same tag is still swapped
        // in.
        if (fm.findFragmentByTag(FRAG_TAG) != fragment) {
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.replace(R.id.container, fragment, FRAG_TAG);
            fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            fragmentTransaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // replaceFragment never adds to the back stack, so in this activity back normally finishes
        // it.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
            finish();
        else
            getSupportFragmentManager().popBackStack();
    }
}
