/*
 * Shows a searchable list of products from one group, loaded from the server, and hands the tapped
 * product back to the caller as the activity result. onCreate reads the group and a "please
 * select" flag from the launch intent, builds the list and runs an empty-key search at once. Each
 * later edit of the search box reschedules a search on a 500 ms timer. selectFromServer puts a
 * null loading entry in mItems, posts the request and rebuilds mItems from the response.
 * ItemAdapter reads mItems directly, so every change to it is followed by notifyDataSetChanged.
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
import com.zenrobex.crm.Module.Account.UserCurrent;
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

public class FormSearchProductActivity extends AppCompatActivity {

    public static int REQUEST_CODE_SELECT = 1488;
    /**
     * Keys shared with callers. GROUP and SHOW_PLEASE_SELECT are read from the launch intent in
     * onCreate. The three SELECTED keys are written into the result intent when a row is tapped,
     * and SELECTED_NUMBER carries the product's price string.
     */
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_NUMBER = "selectedNumber";
    public static String EXTRA_GROUP = "group";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";


    private AppCompatActivity mActivity;
    /**
     * Application context, used for drawables and the image loader. mActivity is used for UI
     * calls, toasts and the result.
     */
    private Context mContext;
    private RecyclerView mRecyclerView;
    /**
     * Holds the most recent request so that a new search or onDestroy can cancel it.
     */
    private WebService mWebService;


    private ItemAdapter mItemAdapter;
    /**
     * Backing list for ItemAdapter. A null entry stands for the loading row, and when
     * mShowPleaseSelect is set the first real row is the emptyItem() entry.
     */
    private List<FormProductSearchModel> mItems = new ArrayList<>();

    /**
     * When true, each successful result starts with emptyItem(), so the user can pick "nothing"
     * (empty id).
     */
    private boolean mShowPleaseSelect = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(FormSearchProductActivity.this);
        setContentView(R.layout.activity_form_field_search);


        this.mActivity = this;
        this.mContext = this.getApplicationContext();
        Utility.changeStatusColor(this.mActivity, R.color.colorGray);


        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) this.findViewById(R.id.toolbar);
        // The toolbar's own navigation icon and title are hidden; the layout's btnClose acts as
        // the back control instead.
        toolbar.setNavigationIcon(null);
        this.setSupportActionBar(toolbar);
        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        // getExtras() returns null if the launch intent has no extras, so callers must always pass
        // some. getInt falls back to 0 when the group extra is absent.
        Bundle extras = this.getIntent().getExtras();
        int group = extras.getInt(EXTRA_GROUP);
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
        // Finishing without setResult leaves the caller with RESULT_CANCELED, which is how "closed
        // without choosing" is reported.
        btnClose.setOnClickListener(v -> {
            FormSearchProductActivity.this.finish();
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

                // Example: typing "a" then "b" quickly schedules a timer for "a", then cancels it
                // and schedules a new one for "b". A single search runs 500 ms after the last key.
                // It reads the box's current text when it fires, not the text captured in s.
                searchTimer = Utility.setTimeOut(mActivity, 500, () -> {
                    selectFromServer(group, txtSearch.getText().toString());
                });
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Initial load: all products of the group, because the key is empty.
        selectFromServer(group, "");
    }


    /**
     * The latest debounce timer. It is replaced on every keystroke and cancelled in onDestroy.
     */
    private Timer searchTimer;



    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops a pending debounced search and the outstanding request when the screen is
        // destroyed.
        if (searchTimer != null) searchTimer.cancel();
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Runs one search: it shows the loading row, replaces any earlier request with an RVCRM_05_08
     * post carrying group and key, and rebuilds mItems from the reply.
     */
    private void selectFromServer(int group, String key) {
        // Old results are dropped at once, so while a search runs the list holds only the null
        // loading entry.
        this.mItems.clear();
        this.mItems.add(null);
        mItemAdapter.notifyDataSetChanged();

        // Cancelling first keeps mWebService pointing at a single outstanding call, the one for
        // the newest key.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = WebService.newInstance(mActivity).setAction("RVCRM_05_08")
                .setParam("group", group)
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject result) {
                        // The list is changed and the adapter notified on the UI thread, where
                        // RecyclerView reads mItems.
                        FormSearchProductActivity.this.mActivity.runOnUiThread(() -> {
                            try {
                                // Clearing also removes the null loading entry before the real
                                // rows are added.
                                mItems.clear();

                                if (mShowPleaseSelect) {
                                    mItems.add(emptyItem());
                                }

                                // Expected reply: a "Data" array of objects with string fields id,
                                // title, picture, price and group. A missing array or field throws
                                // JSONException. An empty array leaves only the optional
                                // please-select row.
                                JSONArray jData = result.getJSONArray("Data");
                                for (int i = 0; i <= jData.length() - 1; i++) {
                                    JSONObject jItem = jData.getJSONObject(i);
                                    FormProductSearchModel item = new FormProductSearchModel();
                                    item.id = jItem.getString("id");
                                    item.title = jItem.getString("title");
                                    item.picture = jItem.getString("picture");
                                    item.price = jItem.getString("price");
                                    item.group = jItem.getString("group");
                                    mItems.add(item);
                                }
                                mItemAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                // Rows parsed before the bad entry stay in the list. The parser's
                                // message is shown as a toast for 1000 ms.
                                mItemAdapter.notifyDataSetChanged();
                                Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                            }
                        });
                    }

                    @Override
                    public void error(String message) {
                        Utility.showToastInThread(mActivity, message, 1000);
                        FormSearchProductActivity.this.mActivity.runOnUiThread(() -> {
                            // The list held only the loading entry, so removing the null leaves it
                            // empty.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        });
                    }
                }).post();
    }

    /**
     * Builds the "please select" row. Its blank fields give an empty id in the result, the
     * fallback product image and empty group and price values in the detail line.
     */
    private FormProductSearchModel emptyItem() {
        FormProductSearchModel item = new FormProductSearchModel();
        item.id = "";
        item.title = getString(R.string.abc_please_select);
        item.picture = "";
        item.price = "";
        item.group = "";

        return item;
    }

    /**
     * Two view types: null entries in mItems become a loading spinner row, and all others become
     * product rows.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            if (mItems.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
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

            // Loading rows need no binding; the spinner comes entirely from the inflated layout.
            if (holder instanceof ItemViewHolder) {
                FormProductSearchModel item = mItems.get(position);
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
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgProfile;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtName = (TextView) itemView.findViewById(R.id.txtName);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                imgProfile = (ImageView) itemView.findViewById(R.id.imgProfile);
            }


            /**
             * Fills one product row and makes tapping it return that product to the caller.
             */
            void setupUi(final int index, FormProductSearchModel item) {

                FontFace.instance.setFont(txtName, item.title);
                // Example: group "Tools" and price "12" give "<group label>: Tools, <price label>:
                // 12". The please-select row shows both labels with empty values.
                FontFace.instance.setFont(txtDetail, getString(R.string.abc_group) + ": " + item.group + ", " + getString(R.string.abc_price) + ": " + item.price);


                // Relative picture paths are resolved against the server URL
                String serverURL = UserCurrent.getInstance().serverURL;
                // Every "../" in the path is replaced by the server URL. For example,
                // "../img/a.jpg" becomes the server URL followed by "img/a.jpg". Paths without
                // "../" are passed through unchanged.
                String fullImageURL = item.picture.replace("../", serverURL);
                // An empty picture, as on the please-select row, skips the loader and shows the
                // fallback image directly.
                if (!fullImageURL.isEmpty()) {
                    // The noproduct drawable is used both while loading and when the load fails.
                    // The image is cropped to 200 by 200 px.
                    Utility.getImageLoader(FormSearchProductActivity.this.mContext)
                            .load(fullImageURL)
                            .error(R.drawable.noproduct)
                            .placeholder(R.drawable.noproduct)
                            .centerCrop()
                            .resize(200, 200)
                            .noFade()
                            .into(imgProfile);
                } else {
                    imgProfile.setImageResource(R.drawable.noproduct);
                }

                // The result intent carries id, title and price under the SELECTED keys. The
                // activity then finishes and the caller receives RESULT_OK.
                layout.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View view) {
                        Intent intent = new Intent();
                        intent.putExtra(EXTRA_SELECTED_ID, item.id);
                        intent.putExtra(EXTRA_SELECTED_TITLE, item.title);
                        intent.putExtra(EXTRA_SELECTED_NUMBER, item.price);
                        FormSearchProductActivity.this.mActivity.setResult(Activity.RESULT_OK, intent);
                        FormSearchProductActivity.this.mActivity.finish();
                    }
                });
            }
        }
    }

    /**
     * One product row as read from the reply. Every field is kept as the string the server sent.
     */
    public class FormProductSearchModel implements Serializable {
        public String id;
        public String title;
        public String picture;
        public String price;
        public String group;
    }

}
