/*
 * Shows a search screen over cartable items. It reads a mode and a user from the launching intent
 * and hosts a CartableListFragment built from them. On every keystroke it asks that fragment to
 * load data again using the full search text. When the activity is recreated, it reuses the
 * fragment already registered under its tag, and replaceFragment then skips committing it a second
 * time.
 */
package com.garralin.crm.Module.Cartable;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

public class CartableSearchActivity extends AppCompatActivity {

    AppCompatActivity mActivity;
    Context mContext;
    /**
     * The mode and user come from the intent extras "mode" and "forUser" and are handed unchanged
     * to CartableListFragment.newInstance.
     */
    int mMode;
    String mForUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);

        setContentView(R.layout.activity_cartable_search);
        mActivity = this;
        mContext = getApplicationContext();
        // The launching intent must carry extras. Without them, bundle is null and the getInt call
        // below throws.
        Bundle bundle = getIntent().getExtras();
        mMode = bundle.getInt("mode");
        mForUser = bundle.getString("forUser");

        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar navigation icon is removed because the btnClose view below handles going
        // back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // title
        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_cartable));

        // btnBack
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .actionBar()
                .colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // btnSearch
        ImageView btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
        // This icon only decorates the search bar; searching is driven by the text watcher on
        // txtSearch.
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                .actionBar()
                .colorRes(R.color.colorGray));

        // fragment
        Fragment existingList = getSupportFragmentManager().findFragmentByTag(CartableListFragment.class.getName() + "_");
        final CartableListFragment fragList = existingList instanceof CartableListFragment
                ? (CartableListFragment) existingList
                : CartableListFragment.newInstance(mMode, mForUser);
        replaceFragment(fragList, "");

        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Sends the whole current text of the field, not just the changed part, so each
                // call loads data for the complete query.
                fragList.getData(txtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void replaceFragment(Fragment fragment, String tag) {
        // For example, an empty tag gives
        // "com.garralin.crm.Module.Cartable.CartableListFragment_". If a fragment with that tag is
        // already present, nothing is replaced.
        String backStateName = fragment.getClass().getName() + "_" + tag;
        FragmentManager manager = getSupportFragmentManager();
        Fragment fragmentPopupCurrent = manager.findFragmentByTag(backStateName);
        if (fragmentPopupCurrent == null) {
            FragmentTransaction ft = manager.beginTransaction();
            // The replace is not added to the back stack, so the transactions in this class leave
            // the back stack empty.
            ft.replace(R.id.container, fragment, backStateName);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // With no back-stack entries from this class's own transactions, the count is 0, so Back
        // finishes the activity. Any entries added elsewhere are popped one at a time until one
        // remains.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
