/*
 * Shows one customer's invoices in a swipe-to-refresh list loaded from a web service action, and
 * opens or shares each invoice through an encrypted server link. onCreate reads the customer code
 * from the intent, builds the toolbar and list, then calls selectFromServer. selectFromServer puts
 * a null placeholder into mItems so the adapter draws a loading row. Its callback then replaces
 * mItems with CustomerInvoice objects parsed by Gson, or removes the placeholder on failure. Each
 * row's popup menu and click route to showInvoice or to sharing the getFactorUrl link, and
 * onDestroy cancels the last request.
 */
package com.zenrobex.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.CryptService;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInvoiceActivity extends AppCompatActivity {

    AppCompatActivity mActivity;
    Context mContext;


    /**
     * Backing list the adapter reads directly; a null entry stands for the loading row, so every
     * change here is followed by notifyDataSetChanged on the UI thread.
     */
    List<CustomerInvoice> mItems = new ArrayList<>();
    CoordinatorLayout mainLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * getIcon matches the server's typeId against these three values; any other typeId gets the
     * money icon.
     */
    private final int TYPE_INVOICE = 3;
    private final int TYPE_PRE_INVOICE = 2;
    private final int TYPE_PURCHASE_INVOICE = 1;

    /**
     * Intent extra key for the customer code; if the intent has no extras, mCustCode stays 0 and
     * that value is still sent to the server.
     */
    public static final String EXTRA_ID = "id";
    int mCustCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_invoice);
        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);
        Bundle b = getIntent().getExtras();
        if (b != null) {
            mCustCode = b.getInt(EXTRA_ID);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The navigation icon is cleared because back navigation is handled by the custom btnClose
        // frame below, which simply finishes the activity.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_invoices));
        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView imgClose = findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, imgClose);
        btnClose.setOnClickListener(view -> finish());
        //--RecycleView
        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // A pull-to-refresh passes true, so the current rows stay visible and no placeholder is
        // added; the swipe spinner shows progress instead.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        // The first load passes false, which empties the list and adds the loading placeholder
        // before the request starts.
        selectFromServer(false);
    }

    /**
     * Gson fills these fields by matching JSON keys to field names exactly, so keys such as
     * "date_" and "sellerName" must arrive spelled this way; unmatched fields stay null or 0.
     */
    public class CustomerInvoice {
        public int id;
        public int typeId;
        public String type;
        public String code;
        public String date_;
        public String time;
        public String price;
        public String unitprice;
        public String temp;
        public String sellerName;
    }

    /**
     * Holds only the most recent request; each selectFromServer call overwrites it, so onDestroy
     * cancels just that one.
     */
    WebService mWebService;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null) mWebService.cancel();
    }

    private void selectFromServer(boolean isRefresh) {
        if (!isRefresh) {
            this.mItems.clear();
            // getItemViewType maps this null to VIEW_TYPE_LOADING, so a progress row appears until
            // the response arrives.
            this.mItems.add(null);//loading
        }

        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_12")
                .setParam("custCode", mCustCode)
                .setParam("OtherCode", "")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        // The list and adapter are only touched inside runOnUiThread, which keeps
                        // RecyclerView updates on the main thread.
                        mActivity.runOnUiThread(() -> {
                            try {
                                // The swipe spinner is stopped before parsing, so it also stops
                                // when "Data" is missing and a JSONException is thrown. In that
                                // case the loading placeholder is removed and the rows are kept.
                                mSwipeRefreshLayout.setRefreshing(false);
                                Gson gson = new Gson();
                                CustomerInvoice[] list = gson.fromJson(object.getJSONArray("Data").toString(), CustomerInvoice[].class);
                                // Clearing the whole list also drops the loading placeholder, so a
                                // successful load never leaves a progress row behind.
                                mItems.clear();
                                mItems.addAll(Arrays.asList(list));
                                mItemAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // List.remove(Object) removes only the first null; after a refresh
                                // there is no placeholder, so this leaves the old rows unchanged.
                                mItems.remove(null);
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                        // Runs outside the posted block, so the event is logged even when parsing
                        // "Data" fails.
                        AnalyticsUtility.setEvent(mActivity, "customer", "view list Invoices");
                    }

                    @Override
                    public void error(String message) {
                        // Shows a toast, stops the swipe spinner and removes the loading
                        // placeholder.
                        Utility.showToastInThread(mActivity, message, 1000);
                        mActivity.runOnUiThread(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        });
                    }
                })
                .post();

    }

    /**
     * Builds the viewer link by encrypting "id,domain" with CryptService and URL-encoding the
     * result as the q parameter, for example id 42 gives serverURL + "factor/view?q=" +
     * encode(encrypt("42,domain")). Any exception yields an empty string, which callers pass on
     * unchanged.
     */
    public static String getFactorUrl(int factorID) {
        String myCryptUrl;
        String url;
        try {
            myCryptUrl = CryptService.encrypt(factorID + "," + UserCurrent.getInstance().domain, true, "FactorIdEncrypt");
            // URL-encoding escapes characters in the encrypted text that would otherwise break the
            // query string.
            url = UserCurrent.getInstance().serverURL + "factor/view?q=" + URLEncoder.encode(myCryptUrl, "UTF-8");
        } catch (Exception ignored) {
            url = "";
        }
        return url;
    }

    /**
     * Static so any Activity can open an invoice by id. It hands the URL to Utility.callURL and
     * logs an analytics event.
     */
    public static void showInvoice(Activity activity, int id) {
        Utility.callURL(activity, getFactorUrl(id));
        AnalyticsUtility.setEvent(activity, "customer", "view factor");
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        public ItemAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // The null placeholder is the only way a row becomes the loading type; every real
            // invoice is VIEW_TYPE_ITEM.
            if (mItems.get(position) == null) {
                return VIEW_TYPE_LOADING;
            } else {
                return VIEW_TYPE_ITEM;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
            // vh would stay null for an unknown viewType, but getItemViewType only ever returns
            // the two handled values.
            RecyclerView.ViewHolder vh = null;
            View itemLayoutView;
            // create a new view
            if (viewType == VIEW_TYPE_ITEM) {
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_invoice_item, parent, false);
                vh = new ItemViewHolder(itemLayoutView);
            } else if (viewType == VIEW_TYPE_LOADING) {
                itemLayoutView = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                vh = new LoadingViewHolder(itemLayoutView);
            }
            return vh;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatches on the holder class rather than the view type. The loading row needs no
            // data because its layout only holds the progress wheel.
            if (holder instanceof ItemViewHolder) {
                CustomerInvoice item = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle, txtOwner, txtPrice, txtdate;
            public ImageView imgIcon, btnMenu;
            public RelativeLayout layout;

            public ItemViewHolder(View v) {
                super(v);
                layout = v.findViewById(R.id.layout);
                txtTitle = v.findViewById(R.id.txtTitle);
                txtOwner = v.findViewById(R.id.txtOwner);
                txtPrice = v.findViewById(R.id.txtPrice);
                txtdate = v.findViewById(R.id.txtdate);
                imgIcon = v.findViewById(R.id.imgIcon);
                btnMenu = v.findViewById(R.id.btnMenu);
            }

            /**
             * Runs on every bind, so recycled views get a fresh PopupMenu and new listeners. Each
             * listener captures the item now bound, which makes clicks act on the invoice
             * currently shown rather than on a previous one.
             */
            void setupUi(int position, CustomerInvoice item) {
                String title = item.type + " " + item.code;
                FontFace.instance.setFont(txtTitle, title);

                // String concatenation prints "null" for any field the server omitted, so a
                // missing unitprice shows as, for example, "1200 null".
                String price = item.price + " " + item.unitprice;
                FontFace.instance.setFont(txtPrice, price);

                String owner = item.sellerName + " (" + item.temp + ")";
                FontFace.instance.setFont(txtOwner, owner);

                String date = item.date_ + " " + item.time;
                FontFace.instance.setFont(txtdate, date);

                btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    return null;
                }));

                imgIcon.setImageDrawable(
                        new IconicsDrawable(mContext, getIcon(item.typeId)).apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(getColor(R.color.colorPrimary)));
                            iconicsDrawable.setSizeXPx(40);
                            iconicsDrawable.setSizeYPx(40);
                            iconicsDrawable.setPaddingPx(10);
                            iconicsDrawable.setRoundedCornerRyPx(20f);
                            iconicsDrawable.setRoundedCornerRxPx(20f);
                            return null;
                        }));

                PopupMenu menu = new PopupMenu(mActivity, btnMenu);
                // Menu item ids 1 and 3 are the values the click listener below checks; the group
                // and order arguments only affect placement.
                menu.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                menu.getMenu().add(2, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                btnMenu.setOnClickListener(view -> menu.show());
                menu.setOnMenuItemClickListener(menuItem -> {
                    int id = menuItem.getItemId();
                    if (id == 1) {
                        showInvoice(mActivity, item.id);
                    } else if (id == 3) {
                        // Shares the same encrypted link that showInvoice opens, so a failed
                        // encryption shares an empty string.
                        Utility.shareText(mActivity, getFactorUrl(item.id));
                    }
                    return false;
                });
                // Tapping anywhere on the row does the same as the menu's view entry.
                layout.setOnClickListener(view -> showInvoice(mActivity, item.id));
            }
        }

        /**
         * Maps the three known type codes to icons, for example typeId 2 gives the reader-mode
         * icon; any unknown code falls through to the money icon.
         */
        private IIcon getIcon(int typeId) {
            if (TYPE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_assignment;
            else if (TYPE_PRE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_chrome_reader_mode;
            else if (TYPE_PURCHASE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_shopping_cart;
            else
                return GoogleMaterial.Icon.gmd_attach_money;
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View v) {
                super(v);
                progressBar = v.findViewById(R.id.progressBar1);
            }
        }

    }
}
