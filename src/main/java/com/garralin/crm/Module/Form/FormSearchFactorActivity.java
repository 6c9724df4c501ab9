/*
 * Lets the user search records (id, title, customer, price) through the web service action
 * RVCRM_05_09 and returns the tapped one to the calling activity as a result. onCreate sets up the
 * toolbar, close button, list and search box, then loads once with an empty key. Each keystroke
 * restarts a timer, so a search runs only for the text left in the box after a pause.
 * selectFromServer puts a single null entry in mItems, which ItemAdapter draws as a loading row;
 * the service callback replaces it with parsed rows on the UI thread. Tapping a row puts its id,
 * title and price into the result intent and finishes the activity.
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

public class FormSearchFactorActivity extends AppCompatActivity {
    /**
     * Result keys for the tapped row's id, title and price, plus the boolean extra read in
     * onCreate; EXTRA_SELECTED_NUMBER carries the price string.
     */
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_NUMBER = "selectedNumber";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    public static int REQUEST_CODE_SELECT = 1489;

    private Context mContext;
    private AppCompatActivity mActivity;
    private WebService mWebService;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Pending debounce timer returned by Utility.setTimeOut; it is replaced on every keystroke and
     * cancelled in onDestroy.
     */
    Timer searchTimer;

    /**
     * Rows behind ItemAdapter; a null entry marks the loading row, so any code reading this list
     * must allow for null.
     */
    private List<FormFactorSearchModel> mItems = new ArrayList<>();
    /**
     * When true, each successful load puts the emptyItem row first.
     */
    private boolean mShowPleaseSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_field_search);

        mActivity = this;
        // The application context is used only to build icon drawables.
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        //toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        //params
        Bundle extras = getIntent().getExtras();
        // getExtras() returns null when the starting intent carries no extras, so callers must put
        // at least one extra on it.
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
                // Cancelling the earlier timer first means fast typing sends one request: typing
                // "a" then "b" within the 500 delay drops the "a" timer, and only the timer set
                // for "ab" fires.
                if (searchTimer != null)
                    searchTimer.cancel();

                searchTimer = Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // Reads the box's current text when the timer fires rather than the s seen
                        // at the keystroke, so the query matches what is on screen at that moment.
                        selectFromServer(txtSearch.getText().toString());
                    }
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Loads with an empty key so the list is filled before the user types anything.
        selectFromServer("");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Timer.cancel discards the scheduled search, so no new request starts after the screen is
        // destroyed; the latest request is cancelled as well.
        if (searchTimer != null) {
            searchTimer.cancel();
        }
        if(mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * Resets the list to a single loading row, cancels the previous request, then posts
     * RVCRM_05_09 with the key; mWebService always holds the newest request so onDestroy and the
     * next search can cancel it.
     */
    private void selectFromServer(String key) {
        mItems.clear();
        // The list becomes [null], so the adapter shows only the spinner row until the callback
        // replaces it.
        mItems.add(null);
        mItemAdapter.notifyDataSetChanged();
        if(mWebService != null) {
            mWebService.cancel();
        }
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_09")
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject data) {
                        // RecyclerView data and adapter notifications must run on the UI thread,
                        // so parsing and list changes are posted there.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Clearing here also drops the null loading entry, so the
                                    // spinner disappears once rows arrive.
                                    mItems.clear();
                                    if(mShowPleaseSelect) {
                                        mItems.add(emptyItem());
                                    }
                                    JSONArray jsonArray = data.getJSONArray("Data");
                                    // Covers indices 0 to length-1; an empty Data array adds no
                                    // rows, leaving only the please-select row when it is enabled.
                                    for(int i=0; i<=jsonArray.length()-1; i++) {
                                        JSONObject itemObject = jsonArray.getJSONObject(i);
                                        FormFactorSearchModel model = new FormFactorSearchModel();
                                        // getString throws JSONException for a missing key, which
                                        // ends the loop; rows parsed before that stay in the list.
                                        model.id = itemObject.getString("id");
                                        model.title = itemObject.getString("title");
                                        model.customer = itemObject.getString("customer");
                                        model.price = itemObject.getString("price");
                                        mItems.add(model);
                                    }
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException ex) {
                                    // On a parse failure the partly filled list is still shown and
                                    // the exception message is toasted.
                                    mItemAdapter.notifyDataSetChanged();
                                    Utility.showToastInThread(mActivity, ex.getMessage(), 1000);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(String errorText) {
                        // Errors show a toast and take the null loading entry out of the list.
                        Utility.showToastInThread(mActivity, errorText, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // The list held only the marker at this point, so after the
                                // removal it is empty.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                })
                .post();
    }

    /**
     * Builds one of two row kinds, chosen by whether the mItems entry at a position is null.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // null is the loading marker placed by selectFromServer.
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
            // Binding is chosen by holder class; loading rows need no data, so only item rows are
            // filled.
            if(holder instanceof ItemViewHolder) {
                FormFactorSearchModel item = mItems.get(position);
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

            void setupUi(int position, final FormFactorSearchModel item) {
                FontFace.instance.setFont(txtTitle, item.title);
                // The detail line falls back to the title when customer is the empty string; for
                // the emptyItem row both lines therefore show the please-select text.
                FontFace.instance.setFont(txtDetail, item.customer.equals("") ? item.title : item.customer);
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_money)
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorAccent)
                        .color(Color.WHITE)
                        .roundedCornersDp(20));

                // Tapping returns id, title and price with RESULT_OK and closes; choosing the
                // emptyItem row returns id "" and price "0".
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent data = new Intent();
                        data.putExtra(EXTRA_SELECTED_ID, item.id);
                        data.putExtra(EXTRA_SELECTED_TITLE, item.title);
                        data.putExtra(EXTRA_SELECTED_NUMBER, item.price);
                        mActivity.setResult(RESULT_OK, data);
                        mActivity.finish();
                    }
                });
            }
        }
    }

    /**
     * All four fields keep the strings read from the JSON response, price included.
     */
    public class FormFactorSearchModel implements Serializable {
        public String id;
        public String title;
        public String customer;
        public String price;
    }

    /**
     * Builds the leading please-select row: the title comes from resources, id and customer are
     * empty strings and price is "0".
     */
    private FormFactorSearchModel emptyItem() {
        FormFactorSearchModel model = new FormFactorSearchModel();
        model.id = "";
        model.title = getString(R.string.abc_please_select);
        model.customer = "";
        model.price = "0";
        return model;
    }
}
