/*
 * Lets the user search sales records on the server and returns the one they tap to the calling
 * screen. onCreate reads only the please-select flag, sets up the search box, and loads all
 * records with an empty key. Each edit restarts a debounce timer that later calls selectFromServer
 * with the box's text. selectFromServer shows a null loading row and posts the key, and its
 * success handler rebuilds mItems from the Data array for ItemAdapter to draw. A tap sets
 * RESULT_OK with the row's int id, title and price and finishes, while onDestroy cancels the
 * shared timer and request.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;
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

public class FormSearchSaleActivity extends AppCompatActivity {

    /**
     * Intent extra keys. EXTRA_SHOW_PLEASE_SELECT is read in onCreate, and the SELECTED keys fill
     * the result. The id is put as an int, so callers must read it with getIntExtra, while the
     * title and price are strings.
     */
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_NUMBER = "selectedNumber";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    public static int REQUEST_CODE_SELECT = 1490;

    private AppCompatActivity mActivity;
    private Context mContext;
    private WebService mWebService;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Rows for ItemAdapter, where a null entry is the loading row. selectFromServer clears the
     * list before adding it, so there is never more than one.
     */
    private List<FormSaleSearchModel> mItems = new ArrayList<>();
    /**
     * When true, the row from emptyItem is placed first in every successful result.
     */
    private boolean mShowPleaseSelect = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_field_search);

        mActivity = this;
        // The application context is used for the icon drawables. mActivity is kept for the UI
        // thread, toasts and the result.
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The stock navigation icon and title are cleared, and btnClose handles going back.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);



        // getExtras is null for an intent with no extras, so callers must pass at least one extra.
        // The flag defaults to false when it is absent.
        Bundle b = getIntent().getExtras();
        mShowPleaseSelect = b.getBoolean(EXTRA_SHOW_PLEASE_SELECT, false);



        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        final ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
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



        ImageView btnSearchImg = (ImageView) findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                .actionBar()
                .colorRes(R.color.colorGray));



        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);




        final EditText txtSearch = (EditText) findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                // Each keystroke cancels the pending timer and starts a new one, so a quick burst
                // of typing ends in a single search with the final text.
                if (searchTimer != null)
                    searchTimer.cancel();

                searchTimer = Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // Reads the box when the callback runs, not when the edit happened, so the
                        // latest text is sent.
                        selectFromServer(txtSearch.getText().toString());
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // Load data from server
        selectFromServer("");

    }



    /**
     * Cancels the debounce timer and any request in flight, so neither can act on this activity
     * after it is destroyed.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        if (searchTimer != null)
            searchTimer.cancel();

        if (mWebService != null)
            mWebService.cancel();
    }




    /**
     * Puts a single loading row in the list, cancels the previous request, and posts key as the
     * only parameter. A new request therefore replaces the old one instead of racing it. It is
     * called with "" from onCreate and with the box text from the debounce callback.
     */
    private void selectFromServer(String key) {
        mItems.clear();
        mItems.add(null);
        mItemAdapter.notifyDataSetChanged();


        final String action = "RVCRM_05_10";

        if (mWebService != null)
            mWebService.cancel();

        mWebService = WebService.newInstance(mActivity)
                .setAction(action)
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {


                        // Moves the list rebuild onto the UI thread, where RecyclerView reads
                        // mItems.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {

                                try {


                                    // Removes the loading row together with the previous results.
                                    mItems.clear();


                                    if (mShowPleaseSelect)
                                        mItems.add(emptyItem());



                                    // Each element needs id, title, percent, price and createDate.
                                    // A missing key throws and stops the loop; the rows added
                                    // so far are still shown.
                                    JSONArray jsonArray = json.getJSONArray("Data");

                                    // The same as i < length. An empty Data array leaves at most
                                    // the please-select row.
                                    for (int i = 0; i <= jsonArray.length() - 1; i++) {

                                        JSONObject item = jsonArray.getJSONObject(i);

                                        FormSearchSaleActivity.FormSaleSearchModel model = new FormSearchSaleActivity.FormSaleSearchModel();

                                        // getInt throws for a value that cannot be read as a
                                        // number, which ends the loop the same way a missing key
                                        // does.
                                        model.id = item.getInt("id");
                                        model.title = item.getString("title");
                                        model.percent = item.getInt("percent");
                                        model.price = item.getString("price");
                                        model.createDate = item.getString("createDate");

                                        mItems.add(model);
                                    }


                                    mItemAdapter.notifyDataSetChanged();




                                } catch (JSONException e) {
                                    // Notifies anyway, so the rows built before the exception
                                    // replace the loading row, and the JSON error text is toasted.
                                    mItemAdapter.notifyDataSetChanged();
                                    Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                                }

                            }
                        });

                    }


                    @Override
                    public void error(String message) {

                        // A 1000 ms toast is shown, and the loading row is removed from the list.
                        Utility.showToastInThread(mActivity, message, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Removes the one null that selectFromServer added, and leaves any
                                // other rows as they were.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                })
                .post();
    }

    /**
     * Builds the please-select row with id 0 and percent 0. setupUi shows its title as
     * "<prompt>(0%)", and because createDate is empty the detail line repeats the prompt. Tapping
     * it returns id 0 and an empty price.
     */
    private FormSearchSaleActivity.FormSaleSearchModel emptyItem() {

        FormSearchSaleActivity.FormSaleSearchModel model = new FormSearchSaleActivity.FormSaleSearchModel();

        model.id = 0;
        model.title = getString(R.string.abc_please_select);
        model.createDate= "";
        model.percent = 0;
        model.price = "";

        return model;
    }


    /**
     * Debounce timer shared by the search box, which replaces it, and onDestroy, which cancels it.
     */
    Timer searchTimer;



    /**
     * Shows a null element as the loading layout and any other element as a sale row bound by
     * ItemViewHolder.setupUi.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;


        public ItemAdapter() {
        }


        @Override
        public int getItemViewType(int position) {
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_ITEM) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_field_item, parent, false);
                return new FormSearchSaleActivity.ItemAdapter.ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new FormSearchSaleActivity.ItemAdapter.LoadingViewHolder(view);
            }
            // Only reached for a view type other than the two returned by getItemViewType.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

            if (holder instanceof FormSearchSaleActivity.ItemAdapter.ItemViewHolder) {

                final FormSearchSaleActivity.FormSaleSearchModel item = mItems.get(i);

                FormSearchSaleActivity.ItemAdapter.ItemViewHolder customViewHolder = (FormSearchSaleActivity.ItemAdapter.ItemViewHolder) holder;
                customViewHolder.setupUi(i, item);
            } else if (holder instanceof FormSearchSaleActivity.ItemAdapter.LoadingViewHolder) {

                // The loading row has nothing to bind; its progress wheel runs as defined in the
                // layout.
                FormSearchSaleActivity.ItemAdapter.LoadingViewHolder loadingViewHolder = (FormSearchSaleActivity.ItemAdapter.LoadingViewHolder) holder;

            }
        }


        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public ImageView imgIcon;


            public ItemViewHolder(View view) {
                super(view);

                layout = (RelativeLayout)view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                imgIcon = (ImageView)view.findViewById(R.id.imgIcon);


            }


            /**
             * Sets the title, detail, icon and click handler on every bind, since holders are
             * reused across rows.
             */
            void setupUi(final int i, final FormSearchSaleActivity.FormSaleSearchModel item) {


                // For title "Spring" and percent 15 this gives "Spring(15%)", with no space before
                // the bracket.
                String title = item.title+"("+item.percent+"%)";
                FontFace.instance.setFont(txtTitle, title);

                // Rows without a createDate, such as the please-select row, show the title again
                // here instead of leaving the line blank.
                final String detail = item.createDate.equals("") ? item.title : item.createDate;
                FontFace.instance.setFont(txtDetail, detail);



                // Builds a fresh drawable on each bind: a white money glyph on the accent colour,
                // 40dp with 10dp padding. The 20dp corner radius is half the size, so the
                // background is round.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_attach_money)
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorAccent)
                        .color(Color.WHITE)
                        .roundedCornersDp(20));


                // Returns the id as an int, plus the title and the price (under
                // EXTRA_SELECTED_NUMBER), with RESULT_OK, then finishes.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent res = new Intent();

                        res.putExtra(EXTRA_SELECTED_ID, item.id);
                        res.putExtra(EXTRA_SELECTED_TITLE, item.title);
                        res.putExtra(EXTRA_SELECTED_NUMBER, item.price);

                        mActivity.setResult(Activity.RESULT_OK, res);
                        mActivity.finish();

                    }
                });

            }

        }


        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }

        }
    }


    /**
     * One sale row, filled from a Data element or by emptyItem. id and percent are ints, and the
     * other fields are strings.
     */
    public class FormSaleSearchModel implements Serializable {

        public int id;
        public String title;
        public int percent;
        public String price;
        public String createDate;
    }
}
