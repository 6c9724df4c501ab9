/*
 * Hosts the list of rows for one form. It reads the form id and title from the launching Intent,
 * sets up the toolbar, add button, search box and filter picker, and places a FormListFragment in
 * the container. The fragment reports the available filters back through OnLoadFiltersCallback,
 * which shows the filter button and stores the list the picker uses. The search text and chosen
 * filter data are kept in fields and passed to a newly built fragment each time showList reloads.
 * Results from the insert screen, whether launched here or from the fragment, trigger a reload and
 * a snackbar.
 */
package com.zenrobex.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.Models.FormFilterModel;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class FormValueActivity extends AppCompatActivity implements FormListFragment.OnLoadFilters {

    private AppCompatActivity mActivity;
    private Context mContext;
    private FloatingActionButton fab;
    private CoordinatorLayout mainLayout;

    private WebService mWebService;
    /**
     * Filter data string handed to the list; an empty string means no filter.
     */
    public String filter = "";
    /**
     * Current search text. It is set to an empty string only when the launching Intent has extras,
     * and is otherwise null until the user types.
     */
    public String searchKey;
    /**
     * Pending debounce timer returned by Utility.setTimeOut; it is replaced on every keystroke.
     */
    private Timer searchTimer;
    private FormListModel mForm;
    /**
     * Filters last reported by the fragment. Picker entry i maps to mFilters[i] or mFilters[i -
     * 1], depending on mFilterWithMaster.
     */
    private ArrayList<FormFilterModel> mFilters;
    /**
     * Set only in OnLoadFiltersCallback; it decides whether the picker offers a "no filter" entry
     * first.
     */
    private Boolean mFilterWithMaster;

    private FrameLayout filterButton;
    /**
     * Passed into each new list fragment; it starts as false.
     */
    private Boolean filterWithMaster = false;

    /**
     * Extra keys read in onCreate and forwarded unchanged to FormInsertActivity.
     */
    public final static String EXTRA_FORM_ID = "formId";
    public final static String EXTRA_FORM_TITLE = "formTitle";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The language is applied before setContentView so the layout inflates with localized
        // resources.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);

        Bundle bundle = getIntent().getExtras();
        // The form id defaults to 0 and the title to an empty string when the extras do not
        // contain them.
        if (bundle != null) {
            mForm = new FormListModel();
            mForm.id = bundle.getInt(EXTRA_FORM_ID);
            mForm.title = bundle.getString(EXTRA_FORM_TITLE, "");
            searchKey = "";
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, mForm.title);

        // Registered during onCreate, as the Activity Result API requires before the activity
        // starts. It handles results from the insert screen opened by the add button.
        ActivityResultLauncher<Intent> actLaunch = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();

                        // A formValueId of 0 in the result means a new row was saved, and any
                        // other value means an edit. This choice picks the snackbar text below.
                        int formValueId = data != null ?
                                data.getIntExtra("formValueId", 0) : 0;

                        showList(true);

                        // The snackbar is delayed 500 ms, so it appears after the list reload has
                        // been scheduled.
                        Utility.setTimeOut(mActivity, 500, () -> {
                            if (formValueId == 0) {
                                Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
                            } else {
                                Utility.showSnackBar(mainLayout, getString(R.string.abc_edit_form_success), 3000);
                            }
                        });
                    }
                });

        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setPaddingPx(3);
            return null;
        }));

        fab.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, FormInsertActivity.class);
            intent.putExtra(EXTRA_FORM_ID, mForm.id);
            intent.putExtra(EXTRA_FORM_TITLE, mForm.title);

            actLaunch.launch(intent);
        });

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);

        btnClose.setOnClickListener(v -> {
            finish();
        });

        EditText txtSearch = findViewById(R.id.txtSearch);
        txtSearch.setVisibility(View.GONE);

        FrameLayout btnCloseSearch = findViewById(R.id.btnCloseSearch);
        btnCloseSearch.setVisibility(View.GONE);

        filterButton = findViewById(R.id.filter_button);
        ImageView filterButtonImg = findViewById(R.id.filter_button_img);
        filterButtonImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_filter_list).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, filterButtonImg);

        filterButton.setOnClickListener(v -> {
            List<String[]> dataSource = new ArrayList<>();
            // Picker entries are an optional "no filter" row first, then one row per filter, with
            // the filter id as key and its title as label.
            if (!mFilterWithMaster) {
                dataSource.add(new String[]{"0", getString(R.string.abc_no_filter)});
            }

            for (FormFilterModel item : mFilters) {
                dataSource.add(new String[]{String.valueOf(item.id), item.title});
            }

            Utility.createDialog(mActivity, dataSource, (dialogInterface, i) -> {
                // Without a master filter the first entry is "no filter"
                if (!mFilterWithMaster) {
                    if (i == 0) {
                        filter = "";
                    } else {
                        // Shifted by one for the "no filter" entry. For example, tapping entry 2
                        // selects mFilters[1].
                        filter = mFilters.get(i - 1).data;
                    }
                } else {
                    // With a master filter there is no extra entry, so the tapped index maps
                    // directly onto mFilters.
                    filter = mFilters.get(i).data;
                }
                // Every choice, "no filter" included, rebuilds the list with the new filter.
                showList(true);
            });
        });


        FrameLayout btnSearch = findViewById(R.id.search_button);
        ImageView btnSearchImg = findViewById(R.id.search_button_img);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        Utility.localizeImageView(mContext, btnSearchImg);

        // Opening search swaps the search icon and title for the text box and greys the toolbar;
        // closing search reverses all of this.
        btnSearch.setOnClickListener(v -> {
            btnSearch.setVisibility(View.GONE);
            txtSearch.setVisibility(View.VISIBLE);
            txtSearch.setFocusable(true);
            btnCloseSearch.setVisibility(View.VISIBLE);
            toolbarTitle.setVisibility(View.GONE);
            toolbar.setBackgroundColor(Color.parseColor("#999999"));
        });

        btnCloseSearch.setOnClickListener(v -> {
            btnSearch.setVisibility(View.VISIBLE);
            txtSearch.setVisibility(View.GONE);
            btnCloseSearch.setVisibility(View.GONE);
            toolbarTitle.setVisibility(View.VISIBLE);
            // Clearing the text fires onTextChanged, so closing search also schedules a reload
            // with an empty searchKey.
            txtSearch.setText("");
            toolbar.setBackgroundColor(Color.parseColor("#0277BD"));
        });

        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: reload the list only after typing pauses
                if (searchTimer != null) {
                    searchTimer.cancel();
                }

                // Each keystroke cancels the pending timer, so a reload happens only once the text
                // stays unchanged for 500 ms. For example, typing three letters quickly runs a
                // single reload.
                searchTimer = Utility.setTimeOut(mActivity, 500, () -> {
                    // The text is read when the timer fires rather than taken from s, so it
                    // reflects the latest input.
                    searchKey = txtSearch.getText().toString();
                    showList(true);
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // The first load passes reload as false, so a fragment already registered under the same
        // tag is kept instead of replaced.
        showList(false);
    }


    /**
     * The list fragment starts the row edit (REQUEST_SAVE_FORM) and set-event (278) screens from
     * this activity, so their results arrive here.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles insert results started by the fragment through the request-code API, with the
        // same reload and snackbar as the launcher above.
        if (resultCode == RESULT_OK && requestCode == FormInsertActivity.REQUEST_SAVE_FORM) {
            int formValueId = data != null ? data.getIntExtra("formValueId", 0) : 0;
            showList(true);
            Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mainLayout,
                    getString(formValueId == 0 ? R.string.abc_save_form_success : R.string.abc_edit_form_success), 3000));
        }
        // A created event only shows a snackbar; the list is not reloaded.
        if (resultCode == RESULT_OK && requestCode == EventInsertActivity.REQUEST_INSERT_EVENT)
            Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mainLayout, getString(R.string.abc_event_created_success), 3000));
    }

    /**
     * Builds a new fragment on every call from the current form id, searchKey, filter and
     * filterWithMaster. The tag combines the fragment class name with the form id, so each form
     * has its own fragment slot.
     */
    private void showList(boolean reload) {
        FormListFragment list = FormListFragment.newInstance(mForm.id, 0, searchKey, filter, filterWithMaster);

        String tag = list.getClass().getName() + mForm.id;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        Fragment frag = fm.findFragmentByTag(tag);

        // A reload removes the existing fragment so the replace below always installs the new one.
        // Without a reload, an existing fragment is kept and the newly built one is discarded.
        if (reload) {
            ft.remove(frag);
            frag = null;
        }

        // The remove and the replace share one transaction, which is committed only when a new
        // fragment is installed.
        if (frag == null) {
            ft.replace(R.id.container, list, tag);
            ft.commit();
        }
    }

    @Override
    public void OnLoadFiltersCallback(ArrayList<FormFilterModel> filters, Boolean filterWithMaster) {
        // An empty filter list hides the filter button; otherwise the button is shown and the
        // picker uses the stored filters.
        filterButton.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
        mFilters = filters;
        mFilterWithMaster = filterWithMaster;
    }
}
