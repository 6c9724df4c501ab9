/*
 * Lets the user search a server-side list scoped by a form id and a field id, and returns the
 * chosen entry's id and title to the caller. onCreate reads the two ids and the please-select flag
 * from the extras, sets up the toolbar, list and search box, and loads results for an empty key.
 * Text changes restart a 500 ms timer whose task calls selectFromServer with the same ids and the
 * current text. Request callbacks rebuild mItems on the UI thread for ItemAdapter to render. On
 * error the list is left empty rather than restored.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSearchFieldActivity extends AppCompatActivity {

    private Context mContext;
    private AppCompatActivity mActivity;
    private WebService mWebService;

    /**
     * Shared by the request callbacks and the adapter; a null element stands for the loading row,
     * and changes happen on the UI thread followed by notifyDataSetChanged.
     */
    private List<FormFieldSearchModel> mItems = new ArrayList<>();

    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;

    /**
     * Set from EXTRA_SHOW_PLEASE_SELECT; when true, every successful load puts a placeholder row
     * with an empty id at the top.
     */
    private boolean mShowPleaseSelect = false;
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    /**
     * Integer extras that scope the search; both are sent as request parameters with every query.
     */
    public static String EXTRA_FORM_ID = "formId";
    public static String EXTRA_FIELD_ID = "fieldId";
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static int REQUEST_CODE_SELECT = 1487;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_field_search);
        mActivity = this;
        mContext = getApplicationContext();

        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if(getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Callers must pass extras; getExtras() returns null without them, and the bundle is read
        // with no null check.
        final Bundle bundle = getIntent().getExtras();
        // A missing form or field id reads as 0 from Bundle.getInt, and 0 is then sent to the
        // server.
        final int formId = bundle.getInt(EXTRA_FORM_ID);
        final int fieldId = bundle.getInt(EXTRA_FIELD_ID);
        mShowPleaseSelect = bundle.getBoolean(EXTRA_SHOW_PLEASE_SELECT, false);

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView img = findViewById(R.id.btnCloseImg);
        img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, img);
        // Finishing without setResult returns RESULT_CANCELED to the caller.
        btnClose.setOnClickListener(view -> finish());

        img = findViewById(R.id.btnSearchImg);
        img.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));

        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter is attached before the first selectFromServer call, which notifies it.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        final EditText txtSearch = findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

                // restart the delay so the search runs only after typing pauses
                if(searchTimer != null) searchTimer.cancel();
                // The final formId and fieldId are captured, so every debounced search keeps the
                // scope from the launching intent; only the key changes.
                searchTimer = Utility.setTimeOut(mActivity, 500, () -> {
                    selectFromServer(formId, fieldId, txtSearch.getText().toString());
                });
            }
            @Override
            public void afterTextChanged(Editable editable) {}

        });

        // The first load uses an empty key.
        selectFromServer(formId, fieldId, "");
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending debounce timer and the latest request when the activity is destroyed.
        if(searchTimer != null) searchTimer.cancel();
        if(mWebService != null) mWebService.cancel();
    }

    /**
     * The pending debounce timer, replaced on each keystroke.
     */
    Timer searchTimer;
    /**
     * Resets the list to a single loading row, then posts the scoped search; the success callback
     * rebuilds the whole list. Each call cancels and replaces mWebService, so onDestroy cancels
     * only the latest request.
     */
    private void selectFromServer(int formId, int fieldId, String key)
    {
        // No copy of the old results is kept, so the error callback below cannot bring them back.
        mItems.clear();
        // a null entry is shown as the loading row
        mItems.add(null);
        mItemAdapter.notifyDataSetChanged();

        // Only the newest request is kept, so the earlier one is cancelled before the reference is
        // overwritten.
        if(mWebService != null) mWebService.cancel();
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_07")
                .setParam("formId", formId)
                .setParam("fieldId", fieldId)
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        // List changes are posted to the UI thread, where the adapter reads
                        // mItems.
                        mActivity.runOnUiThread(() -> {
                            try {
                                mItems.clear();

                                // The placeholder goes first, so it always occupies position 0.
                                if(mShowPleaseSelect)
                                {
                                    mItems.add(emptyItem());
                                }

                                JSONArray jsonArray = result.getJSONArray("Data");
                                // Equivalent to i < length(), so an empty "Data" array adds no
                                // rows.
                                for (int i = 0; i <= jsonArray.length() - 1; i++)
                                {
                                    JSONObject json = jsonArray.getJSONObject(i);
                                    FormFieldSearchModel toAppend = new FormFieldSearchModel();
                                    toAppend.id = json.getString("id");
                                    toAppend.title = json.getString("title");
                                    // getInt also accepts a numeric string; any other value, or a
                                    // missing key, throws JSONException.
                                    toAppend.custCode = json.getInt("custCode");
                                    toAppend.custName = json.getString("custName");

                                    mItems.add(toAppend);
                                }

                                mItemAdapter.notifyDataSetChanged();
                            }
                            catch (JSONException e) {
                                // Rows parsed before the failing entry remain, and the loading row
                                // is already gone.
                                mItemAdapter.notifyDataSetChanged();
                                Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                            }
                        });
                    }

                    @Override
                    public void error(String description) {
                        Utility.showToastInThread(mActivity, description, 1000);
                        mActivity.runOnUiThread(() -> {
                            // Only the loading row is removed. Since mItems was cleared before it
                            // was added, the list ends empty; one earlier search that showed eight
                            // rows now shows none.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        });
                    }
                })
                .post();
    }

    /**
     * Placeholder for "please select": empty id and custCode 0, so its detail line shows no
     * customer part.
     */
    private FormFieldSearchModel emptyItem()
    {
        FormFieldSearchModel item = new FormFieldSearchModel();
        item.id = "";
        item.title = getString(R.string.abc_please_select);
        item.custCode = 0;
        item.custName = "";

        return item;
    }

    /**
     * Renders mItems with two view types: a normal row for each model and a spinner for a null
     * element.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        public ItemAdapter() {
            super();
        }

        @Override
        public int getItemViewType(int position) {
            // A null element selects the loading layout; any model selects the item layout.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            if(viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_field_item, parent, false);
                return new ItemViewHolder(view);
            }
            else if(viewType == VIEW_TYPE_LOADING){
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }

            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Only item rows are bound; the loading row needs no data.
            if (holder instanceof ItemViewHolder) {
                FormFieldSearchModel item = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public ImageView imgIcon;

            public ItemViewHolder(@NonNull View view) {
                super(view);
                layout = view.findViewById(R.id.layout);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtDetail = view.findViewById(R.id.txtDetail);
                imgIcon = view.findViewById(R.id.imgIcon);
            }

            void setupUi(int position, FormFieldSearchModel item) {

                // For id "12_7", custCode 3 and custName "X", the detail line is abc_form, then "
                // 12", then abc_form_customer directly, then " X"; custCode 0 leaves off the
                // customer part. For the please-select row, the empty id splits to one empty
                // string, so the form number is blank.
                FontFace.instance.setFont(txtTitle, item.title);
                // the form number is the part of the id before the first underscore
                FontFace.instance.setFont(txtDetail, getString(R.string.abc_form) + " " + item.id.split("[_]")[0] +
                        (item.custCode != 0 ? getString(R.string.abc_form_customer) + " " + item.custName : ""));

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setSizeXPx(40);
                    drawable.setSizeYPx(40);
                    drawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                    drawable.setRoundedCornerRyPx(20);
                    drawable.setRoundedCornerRxPx(20);
                    drawable.setPaddingPx(10);
                    return null;
                }));

                // Returns only the id and title under the class's extra keys, then finishes with
                // RESULT_OK.
                layout.setOnClickListener(v -> {
                    Intent intent = new Intent();
                    intent.putExtra(EXTRA_SELECTED_ID, item.id);
                    intent.putExtra(EXTRA_SELECTED_TITLE, item.title);
                    mActivity.setResult(Activity.RESULT_OK, intent);
                    mActivity.finish();
                });
            }
        }

        /**
         * Spinner row shown while a search request is pending.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {

            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);

                progressBar = view.findViewById(R.id.progressBar1);

            }
        }
    }

    /**
     * One search result. A custCode of 0 hides the customer name in the detail line, and the id's
     * text before the first underscore is shown as the form number.
     */
    public static class FormFieldSearchModel implements Serializable {

        public String id;
        public String title;
        public int custCode;
        public String custName;
    }
}
