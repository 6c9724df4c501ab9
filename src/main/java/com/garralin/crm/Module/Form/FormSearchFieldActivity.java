/*
 * Lets the user search entries for one form field through the web service action RVCRM_05_07 and
 * returns the tapped entry's id and title to the calling activity. onCreate reads the form and
 * field ids from the extras and keeps them final, so the first load and every later search send
 * the same pair. Each keystroke restarts a timer, so only the text left after a pause is sent as
 * the key. selectFromServer shows a null loading row, cancels the prior request and posts a new
 * one; its callback rebuilds mItems on the UI thread, where ItemAdapter draws null entries as
 * spinners and models as clickable rows. An optional first please-select row comes from emptyItem.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSearchFieldActivity extends AppCompatActivity {
    /**
     * Result keys for the tapped entry's id and title, plus the extras read in onCreate: the
     * please-select flag and the int form and field ids.
     */
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    public static String EXTRA_FORM_ID = "formId";
    public static String EXTRA_FIELD_ID = "fieldId";
    public static int REQUEST_CODE_SELECT = 1487;

    private Context mContext;
    private AppCompatActivity mActivity;
    private WebService mWebService;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Debounce timer for the search box; each keystroke replaces it and onDestroy cancels it.
     */
    Timer searchTimer;

    /**
     * Backs ItemAdapter; a null element is the loading marker, not a missing row.
     */
    private List<FormFieldSearchModel> mItems = new ArrayList<>();
    /**
     * When set, a please-select row leads every successful result list.
     */
    private boolean mShowPleaseSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_field_search);

        mActivity = this;
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //params
        final Bundle extras = getIntent().getExtras();
        // getInt returns 0 when a key is absent, so a missing id is sent to the server as 0; both
        // ids are final so the timer callback can capture them.
        final int formId = extras.getInt(EXTRA_FORM_ID);
        final int fieldId = extras.getInt(EXTRA_FIELD_ID);
        mShowPleaseSelect = extras.getBoolean(EXTRA_SHOW_PLEASE_SELECT, false);

        //btn close
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg= (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().colorRes(R.color.colorGray));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //icons
        ImageView btnSearchImg= (ImageView) findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).actionBar().colorRes(R.color.colorGray));

        //recycleView
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        //edits
        final EditText txtSearch= (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Restarting the timer on each change collapses a burst of typing into one
                // request: "a", "ab", "abc" typed within 500 leave only the last timer, which
                // searches "abc".
                if (searchTimer != null)
                    searchTimer.cancel();

                searchTimer = Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // Takes the box's text at the moment the timer fires, so edits made during
                        // the delay are included.
                        selectFromServer(formId, fieldId, txtSearch.getText().toString());
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // First load with an empty key fills the list before any typing.
        selectFromServer(formId, fieldId, "");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel drops the pending search, so none starts after destruction; the newest
        // request is cancelled too.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if(mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * Replaces the list with one loading row, cancels the previous request and posts RVCRM_05_07
     * with formId, fieldId and key; the new request is stored so the next search or onDestroy can
     * cancel it.
     */
    private void selectFromServer(int formId, int fieldId, String key) {
        mItems.clear();
        // A lone null makes the adapter show just the spinner until the callback runs.
        mItems.add(null);
        mItemAdapter.notifyDataSetChanged();
        if (mWebService != null) {
            mWebService.cancel();
        }
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_07")
                .setParam("formId", formId)
                .setParam("fieldId", fieldId)
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject data) {
                        // List changes and adapter notifications are posted to the UI thread,
                        // where RecyclerView requires them.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Clearing removes the loading marker along with the previous
                                    // results.
                                    mItems.clear();
                                    if(mShowPleaseSelect) {
                                        mItems.add(emptyItem());
                                    }
                                    JSONArray jsonArray = data.getJSONArray("Data");
                                    // Runs from 0 to length-1; an empty Data array yields no rows
                                    // beyond the optional please-select row.
                                    for(int i=0; i<=jsonArray.length()-1; i++) {
                                        JSONObject itemIbject = jsonArray.getJSONObject(i);
                                        FormFieldSearchModel model = new FormFieldSearchModel();
                                        model.id = itemIbject.getString("id");
                                        model.title = itemIbject.getString("title");
                                        // getInt throws JSONException when custCode is missing or
                                        // not numeric, as getString does for a missing key; either
                                        // stops parsing and keeps the rows read so far.
                                        model.custCode = itemIbject.getInt("custCode");
                                        model.custName = itemIbject.getString("custName");
                                        mItems.add(model);
                                    }
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException ex) {
                                    // After a parse error the rows parsed so far are still shown
                                    // and the exception message is toasted.
                                    mItemAdapter.notifyDataSetChanged();
                                    Utility.showToastInThread(mActivity, ex.getMessage(), 1000);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(String errorText) {
                        // A failure shows a toast and takes the loading entry out of the list.
                        Utility.showToastInThread(mActivity, errorText, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Only the marker was in the list, so it ends up empty.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                })
                .post();
    }

    /**
     * Picks the row kind from the list entry: null draws a spinner, anything else an item row.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            if(mItems.get(position) == null) {
                return VIEW_TYPE_LOADING;
            }

            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_field_item, parent, false);
                return new ItemViewHolder(v);
            }
            else if(viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(v);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only item rows take data; the loading row needs nothing bound.
            if(holder instanceof ItemViewHolder) {
                FormFieldSearchModel item = mItems.get(position);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.setupUi(position, item);
            }
            else if(holder instanceof LoadingViewHolder) {
                LoadingViewHolder loading = (LoadingViewHolder) holder;
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);

                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public ImageView imgIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);

                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
            }

            void setupUi(int position, final FormFieldSearchModel item) {
                FontFace.instance.setFont(txtTitle, item.title);
                // Detail text is the abc_form string, a space and the part of id before the first
                // underscore, then the customer label and name only when custCode is not 0; for id
                // "12_7", custCode 5 and custName "X" it reads "<abc_form> 12<abc_form_customer>
                // X". An id without an underscore is used whole, and the empty id of emptyItem
                // gives an empty part.
                FontFace.instance.setFont(txtDetail, getString(R.string.abc_form) + " " + item.id.split("[_]")[0] + (item.custCode != 0 ? getString(R.string.abc_form_customer) + " " + item.custName : ""));
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorAccent)
                        .color(Color.WHITE)
                        .roundedCornersDp(20));

                // A tap returns the entry's id and title with RESULT_OK and closes the screen; the
                // please-select row returns an empty id.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_SELECTED_ID, item.id);
                        data.putExtra(EXTRA_SELECTED_TITLE, item.title);
                        mActivity.setResult(RESULT_OK, data);
                        mActivity.finish();
                    }
                });
            }
        }
    }

    /**
     * id and title are strings from the response; custCode is an int whose 0 value hides the
     * customer part of the detail line.
     */
    public class FormFieldSearchModel implements Serializable{
        public String id;
        public String title;
        public int custCode;
        public String custName;
    }

    /**
     * Builds the leading please-select row: the title comes from resources, id and custName are
     * empty and custCode is 0, so its detail line shows no customer.
     */
    private FormFieldSearchModel emptyItem() {
        FormFieldSearchModel model = new FormFieldSearchModel();
        model.id = "";
        model.title = getString(R.string.abc_please_select);
        model.custCode = 0;
        model.custName = "";
        return model;
    }
}
