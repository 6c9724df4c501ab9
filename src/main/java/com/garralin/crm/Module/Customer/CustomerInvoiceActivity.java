/*
 * Shows one customer's invoices in a list with swipe-to-refresh. onCreate reads the customer code
 * from the intent, builds the toolbar and the RecyclerView, and starts the first load through
 * selectFromServer. The web callbacks switch to the UI thread and rewrite mItems, which
 * ItemAdapter reads directly; a null entry in mItems stands for a loading row. Each row can open
 * or share an invoice link built by getFactorUrl. The running request is kept in mWebService so
 * that onDestroy can cancel it.
 */
package com.garralin.crm.Module.Customer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.CryptService;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerInvoiceActivity extends AppCompatActivity {

    /**
     * Holds only the most recent request, because each selectFromServer call replaces it, so
     * onDestroy cancels just that one.
     */
    WebService mWebService;
    CoordinatorLayout mainLayout;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Intent extra key for the customer code; Bundle.getInt returns 0 when the key is absent.
     */
    public static final String EXTRA_ID = "id";
    Context mContext;
    AppCompatActivity mActivity;
    /**
     * Stays 0 when the intent has no extras, and is still sent as custCode in that case.
     */
    int mCustCode;

    /**
     * These values are compared with CustomerInvoice.typeId in getIcon; any other typeId gets the
     * fallback icon.
     */
    private final int TYPE_INVOICE = 3;
    private final int TYPE_PRE_INVOICE = 2;
    private final int TYPE_PURCHASE_INVOICE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_invoice);
        mActivity = this;
        // The application context is used for drawables; the PopupMenu is built with mActivity
        // instead.
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            mCustCode = extras.getInt(EXTRA_ID);
        }
        //region: Statusbar color
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        //endregion
        AnalyticsUtility.setActivity(mActivity);
        //region: Header
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon is removed; going back is handled by the btnClose
        // frame below, which finishes the activity.
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolbarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_invoices));
        final FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        final ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        //endregion: Header
        //region: RecycleView
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        //endregion: RecycleView
        //region: Refresh layout
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A refresh passes true, so the current rows stay visible and no loading
                // placeholder is added; the spinner is turned off in both callbacks.
                selectFromServer(true);
            }
        });
        // The first load passes false, so mItems is reduced to a single null placeholder and the
        // adapter shows one loading row until a callback replaces or removes it.
        selectFromServer(false);
        //endregion: Refresh layout
    }

    /**
     * Joins the invoice id and the current user's domain with a comma (id 42 gives "42," followed
     * by the domain), encrypts that with CryptService, URL-encodes the result and appends it to
     * the server URL as the q parameter of factor/view. Any exception returns an empty string,
     * which callers still pass on to callURL or shareText.
     */
    public static String getFactorUrl(int factorId) {
        try {
            String val = CryptService.encrypt(factorId + "," + UserCurrent.getInstance().domain, true, "FactorIdEncrypt");
            // The encrypted text is URL-encoded as UTF-8 so that characters reserved in query
            // strings reach the server unchanged.
            val = UserCurrent.getInstance().serverURL + "factor/view?q=" + URLEncoder.encode(val, "UTF-8");
            return val;
        } catch (Exception ex) {
            return "";
        }
    }

    /**
     * Opens the invoice link and logs a "view factor" analytics event; both row taps and the View
     * menu item go through here.
     */
    public static void showInvoice(Activity activity, int factorId) {
        Utility.callURL(activity, getFactorUrl(factorId));
        AnalyticsUtility.setEvent(activity, "customer", "view factor");
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the pending request, whose callbacks refer to this activity's views and to
        // mItems.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Fetches the customer's invoices. isRefresh decides only whether the list is first cleared
     * and given a loading placeholder. Success replaces the whole list, and error keeps the old
     * rows and drops only the placeholder.
     */
    private void selectFromServer(final boolean isRefresh) {
        if (!isRefresh) {
            mItems.clear();
            mItems.add(null);
        }
        // Sends action RVCRM_06_12 with the customer code and an empty OtherCode, then stores the
        // request so it can be cancelled later.
        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_12")
                .setParam("custCode", mCustCode)
                .setParam("OtherCode", "")
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    // The spinner is stopped before parsing, so it also stops when
                                    // "Data" is missing. In that case the list keeps its previous
                                    // rows and the null loading row is removed.
                                    CustomerInvoice[] invoices = new Gson().fromJson(json.getJSONArray("Data").toString(), CustomerInvoice[].class);
                                    // Clearing before addAll removes both the placeholder and any
                                    // old rows. An empty Data array leaves the list empty, with no
                                    // loading row.
                                    mItems.clear();
                                    mItems.addAll(Arrays.asList(invoices));
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // remove(Object) takes out only the first null and returns
                                    // true only if a placeholder was there, so the adapter is
                                    // notified only when a row actually disappears.
                                    if (mItems.remove((CustomerInvoice) null))
                                        mItemAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // Logged after the parse is scheduled, from the callback thread, whether
                        // or not the parse succeeds.
                        AnalyticsUtility.setEvent(mActivity, "customer", "view list Invoices");
                    }

                    @Override
                    public void error(String mess) {
                        // The server message is shown as a toast before the UI-thread work that
                        // stops the spinner and removes the placeholder.
                        Utility.showToastInThread(mActivity, mess, 1000);
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                if (mItems.remove((CustomerInvoice) null))
                                    mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }).post();
    }

    /**
     * Shared by selectFromServer and ItemAdapter. A null element is the loading placeholder, and
     * every non-null element is one invoice row.
     */
    List<CustomerInvoice> mItems = new ArrayList<>();

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // A null entry gets the loading layout; anything else is treated as an invoice.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_invoice_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            // Only the two declared view types reach this method, so this null return is never hit
            // by the types getItemViewType produces.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Binding is chosen by holder class; a loading holder has no data to bind.
            if (holder instanceof ItemViewHolder) {
                CustomerInvoice invoice = mItems.get(position);
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                viewHolder.setupUi(position, invoice);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder vh = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public TextView txtOwner;
            public TextView txtPrice;
            public TextView txtdate;
            public ImageView imgIcon;
            public ImageView btnMenu;
            public RelativeLayout layout;

            public ItemViewHolder(View holderView) {
                super(holderView);
                layout = (RelativeLayout) holderView.findViewById(R.id.layout);
                txtTitle = (TextView) holderView.findViewById(R.id.txtTitle);
                txtOwner = (TextView) holderView.findViewById(R.id.txtOwner);
                txtPrice = (TextView) holderView.findViewById(R.id.txtPrice);
                txtdate = (TextView) holderView.findViewById(R.id.txtdate);
                imgIcon = (ImageView) holderView.findViewById(R.id.imgIcon);
                btnMenu = (ImageView) holderView.findViewById(R.id.btnMenu);
            }

            /**
             * Builds every label by string concatenation, so a missing JSON field shows as "null";
             * for example type "Invoice" and code "1001" give the title "Invoice 1001". The popup
             * and listeners are rebuilt on every bind, so a recycled holder always acts on the
             * invoice it currently shows.
             */
            void setupUi(int position, final CustomerInvoice invoice) {
                FontFace.instance.setFont(txtTitle, invoice.type + " " + invoice.code);
                FontFace.instance.setFont(txtPrice, invoice.price+" " + invoice.unitprice);
                FontFace.instance.setFont(txtOwner, invoice.sellerName+" (" + invoice.temp+")");
                FontFace.instance.setFont(txtdate, invoice.date_+" "  + invoice.time);
                btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).color(Color.GRAY));
                imgIcon.setImageDrawable
                        (new IconicsDrawable(mContext, getIcon(invoice.typeId))
                                .paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorPrimary).color(Color.WHITE).roundedCornersDp(20));
                // Adds two menu items with ids 1 (view) and 3 (share); the listener below switches
                // on exactly these ids.
                final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
                popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                popup.getMenu().add(2, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                btnMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        popup.show();
                    }
                });
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case 1:
                                showInvoice(mActivity,invoice.id);
                                break;
                            case 3:
                                // Shares the same encrypted link that showInvoice opens, as plain
                                // text.
                                Utility.shareText(mActivity, getFactorUrl(invoice.id));
                                break;
                        }
                        // Returning false reports the click as not handled by this listener.
                        return false;
                    }
                });
                // A tap anywhere on the row does the same as the View menu item.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showInvoice(mActivity,invoice.id);
                    }
                });
            }
        }

        /**
         * Maps typeId to an icon: 3 gives gmd_assignment, 2 gives gmd_chrome_reader_mode, 1 gives
         * gmd_shopping_cart, and any other value, such as 0 when the field is missing, gives
         * gmd_attach_money.
         */
        private IIcon getIcon(int typeId) {
            if (TYPE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_assignment;
            else if (TYPE_PRE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_chrome_reader_mode;
            else if (TYPE_PURCHASE_INVOICE == typeId)
                return GoogleMaterial.Icon.gmd_shopping_cart;

            return GoogleMaterial.Icon.gmd_attach_money;
        }

        /**
         * Holds the progress wheel of the placeholder row; nothing is bound to it.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }

    /**
     * Gson fills these fields from each object in the response's Data array by matching JSON keys
     * to field names. A missing key leaves null for strings and 0 for ints. typeId picks the icon,
     * and id is used to build the invoice link.
     */
    public class CustomerInvoice {
        public int id;
        public String code;
        public String price;
        public String unitprice;
        public String type;
        public int typeId;
        public String sellerName;
        public String temp;
        public String date_;
        public String time;
    }
}
