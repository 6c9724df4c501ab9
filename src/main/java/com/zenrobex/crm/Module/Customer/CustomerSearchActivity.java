/*
 * Lets the user pick a customer from a searchable list and returns the choice to the calling
 * activity. onCreate reads the caller's extras to set keyboard behaviour, company or person mode,
 * filter fields, a caller key and the please-select flag. It then builds or reuses the
 * CustomerListFragment with them. Each edit of the search box calls the fragment's getData with
 * the full text, and an active filter is shown in a strip that can clear it and query again.
 * Tapping a customer sets RESULT_OK with the customer and the echoed key, then finishes.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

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

import java.util.ArrayList;

public class CustomerSearchActivity extends AppCompatActivity
{
    public static final String EXTRA_IS_COMPANY = "isCompany";
    public static final String EXTRA_SHOW_KEYBOARD = "showKeyBoard";
    public static final String EXTRA_FILTER_FIELD = "filterField";
    public static final String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    public static final int REQUEST_CODE_SELECT_CUSTOMER = 487;
    public static final int REQUEST_CODE_SELECT_CUSTOMER_2 = 488;
    public static String EXTRA_SELECTED_CUSTOMER = "customer";
    public static String EXTRA_KEY = "key";
    /**
     * Copied unchanged from the incoming extras into the result intent, and empty when the caller
     * gave none.
     */
    String mKey="";
    private AppCompatActivity mActivity;
    private Context mContext;
    private boolean mShowPleaseSelect=false;
    private ArrayList<CustomerSearchFilterField> mFilterFields=new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_search);
        mActivity = this;
        mContext = getApplicationContext();
        // extraField is never changed in this class. listMode stays both unless the caller sends
        // isCompany, in which case true means companies and false means persons.
        CustomerListFragment.ExtraField extraField = CustomerListFragment.ExtraField.nothing;
        CustomerListFragment.ListMode listMode = CustomerListFragment.ListMode.both;

        Bundle extra = getIntent().getExtras();
        if(extra != null)
        {
            // The keyboard is shown by default; only an explicit false hides it when the window
            // opens.
            boolean showKeyBoard=extra.getBoolean(EXTRA_SHOW_KEYBOARD,true);
            if(showKeyBoard==false)
            {
                getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }

            if (extra.containsKey(EXTRA_IS_COMPANY))
            {
                if (extra.getBoolean(EXTRA_IS_COMPANY, false))
                    listMode = CustomerListFragment.ListMode.company;
                else
                    listMode = CustomerListFragment.ListMode.person;
            }
            if(extra.containsKey(EXTRA_FILTER_FIELD))
            {
                // Without this extra, mFilterFields keeps its empty initial list.
                mFilterFields=extra.getParcelableArrayList(EXTRA_FILTER_FIELD);
            }
            mKey=extra.getString(EXTRA_KEY,"");
            mShowPleaseSelect=extra.getBoolean(EXTRA_SHOW_PLEASE_SELECT,false);
        }
        Utility.changeStatusColor(mActivity,R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        // set toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon and title are removed, and the close button below
        // takes over going back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if(getSupportActionBar()!=null)
        {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // Close Button ---------------------------------------------------------------------------
        FrameLayout layoutClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        // Icons are drawn gray at 56 pixels, and the filter close icon also gets 3 pixels of
        // padding.
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));

       Utility.localizeImageView(mActivity,imgClose);

        // This button finishes without setResult, so the caller receives RESULT_CANCELED and no
        // customer.
        layoutClose.setOnClickListener(view -> finish());

        // Set icon search -----------------------------------------------------------------------
        ImageView imgSearch = (ImageView) findViewById(R.id.btnSearchImg);
        imgSearch.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));

        // Add list fragment -----------------------------------------------------------------------
        // After recreation the restored list fragment is reused so it gets the listener and search calls.
        Fragment restoredList = getSupportFragmentManager().findFragmentByTag(CustomerListFragment.class.getName() + "_");
        CustomerListFragment fragList = restoredList instanceof CustomerListFragment ? (CustomerListFragment) restoredList : CustomerListFragment
                .newInstance
                (
                        listMode,
                        extraField,
                        mFilterFields,
                        mShowPleaseSelect
                );
        // The result carries the caller's key and the chosen customer, and finishing right away
        // hands them back to the caller.
        fragList.setOnItemClickListener(customer ->
        {
            Intent intent = new Intent();
            intent.putExtra(EXTRA_KEY,mKey);
            intent.putExtra(EXTRA_SELECTED_CUSTOMER,customer);
            mActivity.setResult(RESULT_OK,intent);
            mActivity.finish();
        });

        // With an empty name the tag is the class name plus "_", the same tag looked up above, so
        // a restored fragment is not replaced.
        replaceFragment(fragList, "");

        final EditText edtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(edtSearch);
        edtSearch.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count)
            {
                // Every keystroke calls getData with the whole current text, with no delay or
                // minimum length.
                fragList.getData(edtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s)
            {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after)
            {

            }
        });

        RelativeLayout layoutFilter= (RelativeLayout) findViewById(R.id.layoutFilter);
        // The strip is shown only when checkIsFilter accepts the caller's fields. Otherwise it is
        // hidden and the close handler below is never set.
        if(CustomerSearchFilterField.checkIsFilter(mFilterFields))
        {

            FrameLayout layoutCloseFilter = (FrameLayout) findViewById(R.id.btnCloseFilter);
            ImageView imgCloseFilter = (ImageView)findViewById(R.id.btnCloseFilterImg);
            imgCloseFilter.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_close).apply(drawable -> {
                drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                drawable.setSizeXPx(56);
                drawable.setSizeYPx(56);
                drawable.setPaddingPx(3);
                return null;
            }));

            // Clearing swaps in a new empty list, hands it to the fragment and repeats the current
            // search, so the results widen straight away.
            layoutCloseFilter.setOnClickListener(view ->
            {
                layoutFilter.setVisibility(View.GONE);
                mFilterFields=new ArrayList<>();
                fragList.setFilterField(mFilterFields);
                fragList.getData(edtSearch.getText().toString());
            });



            // The strip's icon and italic title both come from the same FilterIconTitle built from
            // the filter fields.
            CustomerSearchFilterField.FilterIconTitle filterIconTitle=CustomerSearchFilterField.getIconTitle(mFilterFields,mContext);
            ImageView imgFilter= (ImageView) findViewById(R.id.btnIconFilterImg);
            imgFilter.setImageDrawable(new IconicsDrawable(mContext, filterIconTitle.icon).apply(drawable -> {
                drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                drawable.setSizeXPx(56);
                drawable.setSizeYPx(56);
                return null;
            }));

            FontFace.instance.setFontItalic(findViewById(R.id.txtFilter),filterIconTitle.title);
        }
        else
        {
            layoutFilter.setVisibility(View.GONE);
        }




        // Back goes through onBackPressedCustom instead of the default handling, so the back-stack
        // count decides between popping and finishing.
        getOnBackPressedDispatcher().addCallback(this,new OnBackPressedCallback(true)
        {
            @Override
            public void handleOnBackPressed()
            {
                onBackPressedCustom();
            }
        });

    }

    /**
     * Nothing is added to the back stack here, so placing a fragment leaves the count unchanged. A
     * call whose tag is already present does nothing.
     */
    private void replaceFragment(Fragment fragment, String name)
    {
        String tag = fragment.getClass().getName() + "_" + name;
        FragmentManager fragmentManager = getSupportFragmentManager();
        if (fragmentManager.findFragmentByTag(tag) == null)
        {
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.replace(R.id.container, fragment, tag);
            transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            transaction.commit();
        }
    }

    public void onBackPressedCustom()
    {
        // Finishes at one entry or fewer, so a single stacked fragment closes together with the
        // activity instead of being popped. Back also returns RESULT_CANCELED, since no result is
        // set on this path.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1)
        {
            finish();
        }
        else
        {
            getSupportFragmentManager().popBackStack();
        }
    }

}
