/*
 * Shows a search screen that hosts one cartable list fragment for the mode and user given in the
 * intent, and asks that fragment for data again on every change to the search box. The fragment is
 * reused if the fragment manager restored it under its tag; otherwise a new one is created.
 * replaceFragment adds the fragment only when no fragment with that tag is present. Back presses
 * go to onBackPressedCustom, which closes the screen unless the fragment back stack holds more
 * than one entry.
 */
package com.zenrobex.crm.Module.Cartable;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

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

public class CartableSearchActivity extends AppCompatActivity {

    Context mContext;
    AppCompatActivity mActivity;
    int mMode;
    String mForUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_search);

        this.mActivity = this;
        this.mContext = getApplicationContext();

        Bundle extras = getIntent().getExtras();
        // Without extras, the mode falls back to 0 and the user filter to null.
        this.mMode = extras != null ? extras.getInt("mode") : 0;
        this.mForUser = extras != null ? extras.getString("forUser") : null;

        Utility.changeStatusColor(this.mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(this.mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(this.mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(this.mContext, btnCloseImg);
        btnClose.setOnClickListener(v -> {
            finish();
        });

        ImageView btnSearchImg = findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(this.mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));

        // The tag is the class name plus an underscore, the same string replaceFragment builds
        // from the empty tag below. After recreation the restored instance is found, so the text
        // watcher talks to the fragment on screen; replaceFragment would not add a second one.
        Fragment restoredList = getSupportFragmentManager().findFragmentByTag(CartableListFragment.class.getName() + "_");
        CartableListFragment fragList = restoredList instanceof CartableListFragment
                ? (CartableListFragment) restoredList
                : CartableListFragment.newInstance(mMode, mForUser);
        replaceFragment(fragList, "");

        EditText txtSearch = findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int i, int i1, int i2) {
                // The whole current text is passed on each change, so clearing the box passes an
                // empty string.
                fragList.getData(txtSearch.getText().toString());
            }

            @Override
            public void beforeTextChanged(CharSequence text, int i, int i1, int i2) {}

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                onBackPressedCustom();
            }
        });
    }

    private void replaceFragment(Fragment fragment, String tag) {
        // With the empty tag used here, the name is the fragment's class name followed by an
        // underscore, for example ending in CartableListFragment_.
        String backStateName = fragment.getClass().getName() + "_" + tag;
        FragmentManager manager = getSupportFragmentManager();
        // When a fragment with that tag is already present, no transaction runs, so a restored
        // fragment is never replaced.
        boolean fragmentPopped = manager.findFragmentByTag(backStateName) != null;
        if (!fragmentPopped) {
            FragmentTransaction ft = manager.beginTransaction();
            // The transaction is not added to the back stack, so this fragment adds no entry to
            // it.
            ft.replace(R.id.container, fragment, backStateName);
            ft.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            ft.commit();
        }
    }

    public void onBackPressedCustom() {
        // With zero or one back stack entries the activity finishes; otherwise the top entry is
        // popped and the screen stays open.
        if(getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
