/*
 * Shows a search screen whose text box re-arms a timer on every text change, so a search for the
 * box's current text runs only after typing pauses. The pending timer is kept in a field so the
 * next keystroke and onDestroy can cancel it. A gray back arrow closes the activity. Back presses
 * go to a custom handler that pops the fragment back stack while it holds more than one entry and
 * finishes the activity otherwise.
 */
package com.zenrobex.crm.Module.Form;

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

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.Timer;

public class FormSearchValue extends AppCompatActivity {

    AppCompatActivity mActivity;
    Context mContext;

    private WebService mWebService;

    /**
     * Holds the most recently scheduled search; replaced on each keystroke and cancelled on
     * destroy.
     */
    Timer searchTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the language change.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value_search);

        mActivity = this;
        mContext = getApplicationContext();
        getIntent().getExtras();

        Utility.changeStatusColor(mActivity, R.color.colorGray);

        AnalyticsUtility.setActivity(mActivity);

        //region Handle Toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);
        // Clears the toolbar's own navigation icon; closing is handled by the btnClose view below.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        //endregion Handle Toolbar


        //region btnClose
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(f -> {
            f.setColorList(ColorStateList.valueOf(Color.GRAY));
            f.setSizeXPx(56);
            f.setSizeYPx(56);
            // Returns null because the Iconics apply block is a Kotlin lambda returning Unit; the
            // icon is drawn gray at 56 by 56 pixels.
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(v -> {
            finish();
        });
        //endregion btnClose


        //region btnSearch
        ImageView btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(f -> {
            f.setColorList(ColorStateList.valueOf(Color.GRAY));
            f.setSizeXPx(56);
            f.setSizeYPx(56);
            return null;
        }));
        //endregion btnSearch



        //region SearchBar
        EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: restart the delayed search on every keystroke
                if (searchTimer != null)
                    searchTimer.cancel();
                // Reads the box's text when the timer fires rather than using s, so the latest
                // text is searched; typing "a" then "b" quickly cancels the first timer and runs
                // one search for "ab" after a delay of 500.
                searchTimer = Utility.setTimeOut(mActivity, 500, () -> selectFromServer(txtSearch.getText().toString()));
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        //endregion SearchBar


        this.getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // The callback is registered with this activity as lifecycle owner and enabled
                // from the start, so it replaces the default back behaviour while the activity is
                // alive.
                onBackPressedCustom();
            }
        });
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
        // Cancelling stops a pending search from firing after the activity is gone.
        if (searchTimer != null)
            searchTimer.cancel();
    }
    public void onBackPressedCustom() {
        // With zero or one back-stack entry the activity finishes; with two or more only the top
        // entry is popped and the activity stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        }
        else {
            getSupportFragmentManager().popBackStack();
        }
    }


    private void selectFromServer(String search) {

    }
}
