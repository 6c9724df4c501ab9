/*
 * Shows a searchable list of products from the server and returns the one the user taps to the
 * calling screen as an activity result. onCreate reads the group and the please-select flag from
 * the intent, wires up the search box, and loads the unfiltered list with an empty key. Each edit
 * restarts a debounce timer whose callback runs selectFromServer with the current text.
 * selectFromServer shows a single null loading row and posts the request; on success it rebuilds
 * mItems, which ItemAdapter renders. Tapping a row sets RESULT_OK with its id, title and price,
 * and onDestroy cancels the shared searchTimer and mWebService.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.squareup.picasso.Picasso;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FormSearchProductActivity extends AppCompatActivity {

    /**
     * Intent extra keys. The group and please-select keys are read in onCreate, and the three
     * SELECTED keys carry the tapped row back in the result intent. EXTRA_SELECTED_NUMBER holds
     * the price, not a count.
     */
    public static String EXTRA_SELECTED_ID = "selectedId";
    public static String EXTRA_SELECTED_TITLE = "selectedTitle";
    public static String EXTRA_SELECTED_NUMBER = "selectedNumber";
    public static String EXTRA_GROUP = "group";
    public static String EXTRA_SHOW_PLEASE_SELECT = "showPleaseSelect";
    public static int REQUEST_CODE_SELECT = 1488;

    private AppCompatActivity mActivity;
    private Context mContext;
    private WebService mWebService;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Backing list for ItemAdapter, where a null element stands for the loading row.
     * selectFromServer clears the list before adding its one null, so the list never holds more
     * than one.
     */
    private List<FormProductSearchModel> mItems = new ArrayList<>();
    /**
     * When true, each successful result puts the row built by emptyItem first, which lets the user
     * pick an empty id.
     */
    private boolean mShowPleaseSelect = false;




    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_field_search);

        mActivity = this;
        // The application context is used for the icon drawables and for Picasso. mActivity is
        // kept for UI-thread work, toasts and the result.
        mContext = getApplicationContext();
        Utility.changeStatusColor(mActivity, R.color.colorGray);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The stock navigation icon and title are cleared; btnClose below serves as the back
        // control instead.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // getExtras returns null for an intent with no extras, so callers must pass at least one
        // extra. A missing group reads as 0 and a missing flag reads as false.
        Bundle b = getIntent().getExtras();
        final int group = b.getInt(EXTRA_GROUP);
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

                // Cancelling the pending timer before starting a new one debounces typing. Only
                // the timer from the last edit is left to run the search, so typing "abc" quickly
                // sends one request for "abc" instead of three requests.
                if (searchTimer != null)
                    searchTimer.cancel();

                searchTimer = Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                    @Override
                    public void callback() {
                        // Reads the box when the callback runs rather than using s, so the text at
                        // that moment is the key that gets sent.
                        selectFromServer(group, txtSearch.getText().toString());
                    }
                });

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



        // Load data from server
        selectFromServer(group, "");

    }



    /**
     * Stops the debounce timer so no search starts after the screen is gone, and cancels any
     * request still in flight whose callbacks would touch this activity.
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
     * Resets the list to a single loading row, then asks the server for products in group that
     * match key; the first load uses an empty key. The previous request is cancelled before the
     * new one replaces mWebService, so only the latest search is kept. It is called from onCreate
     * and from the debounce callback.
     */
    private void selectFromServer(int group, String key) {
        mItems.clear();
        mItems.add(null);
        mItemAdapter.notifyDataSetChanged();


        final String action = "RVCRM_05_08";

        if (mWebService != null)
            mWebService.cancel();

        mWebService = WebService.newInstance(mActivity)
                .setAction(action)
                .setParam("group", group)
                .setParam("key", key)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {


                        // Moves to the UI thread before touching mItems and the adapter, because
                        // RecyclerView reads both there.
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {

                                try {


                                    // Clearing removes the loading row along with any older
                                    // results.
                                    mItems.clear();


                                    if (mShowPleaseSelect)
                                        mItems.add(emptyItem());



                                    // Every element needs id, title, picture, price and group. A
                                    // missing key throws and ends the loop early; the rows built
                                    // so far are still shown.
                                    JSONArray jsonArray = json.getJSONArray("Data");

                                    // The bound i <= length - 1 is the same as i < length. An
                                    // empty Data array leaves only the please-select row, if that
                                    // row is enabled.
                                    for (int i = 0; i <= jsonArray.length() - 1; i++) {

                                        JSONObject item = jsonArray.getJSONObject(i);

                                        FormProductSearchModel model = new FormProductSearchModel();

                                        model.id = item.getString("id");
                                        model.title = item.getString("title");
                                        model.picture = item.getString("picture");
                                        model.price = item.getString("price");
                                        model.group= item.getString("group");

                                        mItems.add(model);

                                    }


                                    mItemAdapter.notifyDataSetChanged();




                                } catch (JSONException e) {
                                    // Refreshes even on failure so the view matches mItems, which
                                    // no longer holds the loading row. The parser's message is
                                    // shown as a toast.
                                    mItemAdapter.notifyDataSetChanged();
                                    Utility.showToastInThread(mActivity, e.getMessage(), 1000);
                                }

                            }
                        });

                    }


                    @Override
                    public void error(String message) {

                        // The toast shows for 1000 ms, and the loading row is removed from the list.
                        Utility.showToastInThread(mActivity, message, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            public void run() {
                                // remove(Object) deletes only the first null, which is enough
                                // because selectFromServer adds exactly one.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                })
                .post();
    }

    /**
     * Builds the please-select row, with the localized prompt as its title and empty strings
     * everywhere else. Tapping it returns an empty id and price, and setupUi shows the no-product
     * image because its picture is empty.
     */
    private FormProductSearchModel emptyItem() {

        FormProductSearchModel model = new FormProductSearchModel();

        model.id = "";
        model.title = getString(R.string.abc_please_select);
        model.picture = "";
        model.price = "";
        model.group = "";

        return model;
    }


    /**
     * Debounce timer for the search box. It is a field so that the next edit and onDestroy can
     * both cancel it.
     */
    Timer searchTimer;



    /**
     * Renders mItems with two view types. A null element gets the loading layout, and any other
     * element gets a product row bound by ItemViewHolder.setupUi.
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

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_customer_item, parent, false);
                return new ItemAdapter.ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {

                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new ItemAdapter.LoadingViewHolder(view);
            }
            // Not reached, since getItemViewType only returns the two types handled above.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int i) {

            if (holder instanceof ItemViewHolder) {

                final FormProductSearchModel item = mItems.get(i);

                ItemViewHolder customViewHolder = (ItemViewHolder) holder;
                customViewHolder.setupUi(i, item);
            } else if (holder instanceof LoadingViewHolder) {

                // The loading row needs no data; its progress wheel comes from the layout.
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;


            }
        }


        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtName;
            public TextView txtDetail;
            public ImageView imgProfile;

            public ItemViewHolder(View view) {
                super(view);

                layout = (RelativeLayout)view.findViewById(R.id.layout);
                txtName = (TextView) view.findViewById(R.id.txtName);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                imgProfile = (ImageView)view.findViewById(R.id.imgProfile);

            }


            /**
             * Binds one product: its name, a detail line, an image, and the click that returns the
             * selection. Every view is set on each call because holders are reused across rows.
             */
            void setupUi(final int i, final FormProductSearchModel item) {


                FontFace.instance.setFont(txtName, item.title);

                // Uses the abc_group and abc_price strings as labels. For group "A" and price
                // "120" this gives "<group label>: A, <price label>: 120".
                final String detail = getString(R.string.abc_group)+": " + item.group + ", " + getString(R.string.abc_price)+": " + item.price;
                FontFace.instance.setFont(txtDetail, detail);





                final String serverURL = UserCurrent.getInstance().serverURL;
                // Turns relative paths into absolute ones by replacing every "../" with the server
                // URL. For example, "../img/p.jpg" becomes serverURL + "img/p.jpg".
                String picture = item.picture.replace("../", serverURL);


                // An empty picture skips Picasso and sets the fallback image directly. Without the
                // else branch, a reused holder would keep the image from an earlier row.
                if (!picture.equals("")) {

                    // Loads into a 200 by 200 centre-cropped image, showing noproduct while
                    // loading and when the load fails. noFade turns off the fade-in.
                    Picasso.with(mContext)
                            .load(picture)
                            .error(R.drawable.noproduct)
                            .placeholder(R.drawable.noproduct)
                            .centerCrop()
                            .resize(200, 200)
                            .noFade()
                            .into(imgProfile);
                }
                else
                    imgProfile.setImageResource(R.drawable.noproduct);


                // Returns the id, the title and the price (under EXTRA_SELECTED_NUMBER) with
                // RESULT_OK, then closes the screen. The group is not included in the result.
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
     * Plain data for one row, filled from a Data element or by emptyItem. All five fields are
     * strings as read from the JSON.
     */
    public class FormProductSearchModel implements Serializable {

        public String id;
        public String title;
        public String picture;
        public String group;
        public String price;
    }
}
