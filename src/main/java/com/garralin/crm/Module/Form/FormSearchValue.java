/*
 * Shows a search screen with a toolbar, a back button that closes the activity, and a text field
 * whose edits are debounced before the current text goes to selectFromServer. Each keystroke
 * cancels the timer held in searchTimer and starts a new one, so only the last edit within the
 * delay triggers the call. onDestroy cancels mWebService and the timer when they are set. The back
 * key finishes the activity unless two or more fragments are stacked.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.os.Bundle;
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
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.Timer;

public class FormSearchValue extends AppCompatActivity {
    AppCompatActivity mActivity;
    Context mContext;
    private WebService mWebService;
    /**
     * Holds the Timer returned by the latest Utility.setTimeOut call. The text watcher replaces it
     * on every edit, and onDestroy cancels it.
     */
    Timer searchTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated after the language has been
        // changed.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value_search);

        mActivity = FormSearchValue.this;
        mContext = getApplicationContext();

        getIntent().getExtras();

        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_view_cartable));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);

        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        ImageView btnSearchImg = findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().colorRes(R.color.colorGray));

        EditText txtSearch = findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Cancelling the previous timer is what makes this a debounce. Typing "a", "b" and
                // "c" in quick succession leaves only the third timer alive, so selectFromServer
                // runs once, with "abc".
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                searchTimer = Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // Reads the field when the timer fires rather than using s, so the search
                        // uses whatever the field holds when the delay ends.
                        selectFromServer(txtSearch.getText().toString());
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {}
        });
    }

    private void selectFromServer(String contains){


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (mWebService != null) {
            mWebService.cancel();
        }
        // Stops a pending search timer so its callback does not fire after the activity is gone.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        // With zero or one entry on the fragment back stack the activity closes. With more, only
        // the top fragment is popped: a count of 3 drops to 2 and the activity stays open.
        if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
            finish();
        } else {
            getSupportFragmentManager().popBackStack();
        }
    }
}
