/*
 * Shows a searchable list of sales loaded from the server and returns the tapped sale to the
 * caller as the activity result. onCreate reads a "please select" flag from the launch intent,
 * builds the list and runs an empty-key search. Each edit of the search box restarts a 500 ms
 * timer that triggers the next search. selectFromServer shows a null loading entry in mItems,
 * posts the request and rebuilds mItems from the reply, and ItemAdapter renders mItems after each
 * notifyDataSetChanged.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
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

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSearchSaleActivity extends AppCompatActivity {

    public static int REQUEST_CODE_SELECT = 1490;
    /**
     * Keys shared with callers. SHOW_PLEASE_SELECT is read from the launch intent. The SELECTED
     * keys are written into the result intent, with an int id and the price string under
     * SELECTED_NUMBER.
     */
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_NUMBER = "selectedNumber";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";


    private AppCompatActivity mActivity;
    /**
     * Application context, used for building icon drawables. mActivity handles UI calls, toasts
     * and the result.
     */
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * The latest request, kept so that a newer search or onDestroy can cancel it.
     */
    private WebService mWebService;


    private ItemAdapter mItemAdapter;
    /**
     * Backing list for ItemAdapter. A null entry is the loading row, and when mShowPleaseSelect is
     * set the first real row is emptyItem().
     */
    private List<FormSaleSearchModel> mItems = new ArrayList<>();
    /**
     * When true, each successful result starts with a "please select" row whose id is 0.
     */
    private boolean mShowPleaseSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(FormSearchSaleActivity.this);
        setContentView(R.layout.activity_form_field_search);


        this.mActivity = this;
        this.mContext = this.getApplicationContext();
        Utility.changeStatusColor(this.mActivity, R.color.colorGray);

        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The toolbar's navigation icon and title are hidden; btnClose from the layout serves as
        // back.
        toolbar.setNavigationIcon(null);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // getExtras() returns null when the launch intent carries no extras, so callers must
        // supply them.
        Bundle extras = this.getIntent().getExtras();
        this.mShowPleaseSelect = extras.getBoolean(EXTRA_SHOW_PLEASE_SELECT, false);
        FrameLayout btnClose = (FrameLayout) this.findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) this.findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(this.mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));
        Utility.localizeImageView(this.mContext, btnCloseImg);
        // Finishing without setResult gives the caller RESULT_CANCELED.
        btnClose.setOnClickListener(v -> {
            FormSearchSaleActivity.this.finish();
        });
        ImageView btnSearchImg = (ImageView) this.findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(this.mContext, GoogleMaterial.Icon.gmd_search).apply(new Function1<IconicsDrawable, Unit>() {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable) {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(56);
                iconicsDrawable.setSizeYPx(56);
                return null;
            }
        }));

        this.mRecyclerView = (RecyclerView) this.findViewById(R.id.recycleView);
        this.mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        this.mItemAdapter = new ItemAdapter();
        this.mRecyclerView.setAdapter(mItemAdapter);

        EditText txtSearch = (EditText) this.findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce: search only after typing pauses for 500 ms
                if (searchTimer != null) searchTimer.cancel();

                // Example: keys pressed 200 ms apart each cancel the previous timer. Only 500 ms
                // after the last key does the search run, using the box's text at that moment.
                searchTimer = Utility.setTimeOut(mActivity, 500, () -> {
                    selectFromServer(txtSearch.getText().toString());
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });


        // Initial load with an empty key.
        selectFromServer("");

    }

    /**
     * The current debounce timer, replaced on every keystroke and cancelled in onDestroy.
     */
    Timer searchTimer;


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending search and the outstanding request once the screen is destroyed.
        if (searchTimer != null) searchTimer.cancel();
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Runs one search: it shows the loading row, replaces any earlier request with an RVCRM_05_10
     * post carrying only the key, and rebuilds mItems from the reply.
     */
    private void selectFromServer(String key) {
        // Previous results vanish at once; during the search the list holds only the null loading
        // entry.
        this.mItems.clear();
        this.mItems.add(null);
        this.mItemAdapter.notifyDataSetChanged();

        // Cancelling the earlier call keeps one outstanding request, the one for the newest key.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = WebService.newInstance(mActivity).setAction("RVCRM_05_10")
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        // mItems is rebuilt and the adapter notified on the UI thread, where
                        // RecyclerView reads the list.
                        FormSearchSaleActivity.this.mActivity.runOnUiThread(() -> {
                            try {
                                // This also removes the null loading entry.
                                mItems.clear();

                                if (mShowPleaseSelect) {
                                    mItems.add(emptyItem());
                                }

                                // Expected reply: a "Data" array whose objects have int id and
                                // percent, and string title, price and createDate. getInt also
                                // accepts numeric strings, but any other value or a missing field
                                // throws JSONException.
                                JSONArray jData = result.getJSONArray("Data");
                                for (int i = 0; i <= jData.length() - 1; i++) {
                                    JSONObject jItem = jData.getJSONObject(i);
                                    FormSaleSearchModel item = new FormSaleSearchModel();
                                    item.id = jItem.getInt("id");
                                    item.title = jItem.getString("title");
                                    item.percent = jItem.getInt("percent");
                                    item.price = jItem.getString("price");
                                    item.createDate = jItem.getString("createDate");

                                    mItems.add(item);
                                }
                                mItemAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                // Rows parsed before the failing entry remain visible. The
                                // parser's message is toasted for 1000 ms.
                                mItemAdapter.notifyDataSetChanged();
                                Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                            }
                        });
                    }

                    @Override
                    public void error(String message) {
                        Utility.showToastInThread(mActivity, message, 1000);
                        FormSearchSaleActivity.this.mActivity.runOnUiThread(() -> {
                            // Removing the null loading entry leaves an empty list, since it was
                            // the only entry.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        });
                    }
                }).post();
    }

    /**
     * The "please select" row: id 0 and empty createDate. setupUi relies on the empty date to show
     * the title as its detail line.
     */
    private FormSaleSearchModel emptyItem() {
        FormSaleSearchModel item = new FormSaleSearchModel();
        item.id = 0;
        item.title = getString(R.string.abc_please_select);
        item.createDate = "";
        item.percent = 0;
        item.price = "";

        return item;
    }

    /**
     * Null entries render as a loading spinner and all others as sale rows.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // null is the loading marker placed by selectFromServer.
            if (mItems.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_field_item, parent, false);
                return new ItemViewHolder(view);

            } else if (viewType == VIEW_TYPE_LOADING) {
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
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {

            // Loading rows need no binding; the spinner comes from the inflated layout.
            if (holder instanceof ItemViewHolder) {
                FormSaleSearchModel item = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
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


            /**
             * Fills one sale row with title, percent, a date line and a money icon, and makes a
             * tap return the sale.
             */
            void setupUi(final int index, FormSaleSearchModel item) {

                // Example: title "Spring" and percent 10 give "Spring(10%)". The please-select row
                // shows its label followed by "(0%)".
                FontFace.instance.setFont(txtTitle, item.title + "(" + item.percent + "%)");
                // Rows with an empty createDate, such as the please-select row, repeat the title
                // here instead of showing a blank line.
                FontFace.instance.setFont(txtDetail, item.createDate.isEmpty() ? item.title : item.createDate);

                // The icon is white on a gray background, 40 px square, with 20 px corner radii
                // (half its size), giving a round badge with 10 px padding.
                imgIcon.setImageDrawable(new IconicsDrawable(FormSearchSaleActivity.this.mContext, GoogleMaterial.Icon.gmd_attach_money).apply(new Function1<IconicsDrawable, Unit>() {
                    @Override
                    public Unit invoke(IconicsDrawable iconicsDrawable) {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setSizeXPx(40);
                        iconicsDrawable.setSizeYPx(40);
                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        iconicsDrawable.setRoundedCornerRyPx(20);
                        iconicsDrawable.setRoundedCornerRxPx(20);
                        iconicsDrawable.setPaddingPx(10);
                        return null;
                    }
                }));
                // On tap, the sale's int id, title and price go into the result intent under the
                // SELECTED keys, and the activity finishes with RESULT_OK.
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_SELECTED_ID, item.id);
                        intent.putExtra(EXTRA_SELECTED_TITLE, item.title);
                        intent.putExtra(EXTRA_SELECTED_NUMBER, item.price);
                        FormSearchSaleActivity.this.mActivity.setResult(Activity.RESULT_OK, intent);
                        FormSearchSaleActivity.this.mActivity.finish();
                    }
                });
            }
        }
    }

    /**
     * One sale row as read from the reply. The id and percent are ints; the other fields are
     * strings as sent.
     */
    public static class FormSaleSearchModel implements Serializable {
        public int id;
        public String title;
        public String createDate;
        public int percent;
        public String price;
    }
}
