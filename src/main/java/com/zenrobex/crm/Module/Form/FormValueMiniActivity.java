/*
 * Shows a paged, pull-to-refresh list of saved form entries for the form and customer passed in
 * the launching intent, fetched from the web service in pages of 30. selectFromServer is the one
 * loader, called for the first load, for swipe refresh, for the adapter's scroll-driven load-more
 * and after a save returns from FormInsertActivity. The activity and ItemAdapter share mItems,
 * where a null entry stands for the loading footer row. The adapter's isLoading flag and the
 * activity's completeLoadData together decide when scrolling may request the next page.
 */
package com.zenrobex.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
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
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Form.Models.FormValueMiniModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormValueMiniActivity extends AppCompatActivity {

    /**
     * Application context, used only to build icon drawables. Intents, dialogs and the web service
     * use mActivity instead.
     */
    private Context mContext;
    private AppCompatActivity mActivity;
    /**
     * The same extra keys are reused when launching FormInsertActivity, so both screens read them
     * the same way.
     */
    public static final String EXTRA_FORM_ID = "formId";
    public static final String EXTRA_FORM_TITLE = "formTitle";
    public static final String EXTRA_CUST_CODE = "custCode";
    public static final String EXTRA_CUST_NAME = "custName";


    /**
     * Stays 0 when the extra is absent. The FAB then asks the user to pick a form, and the request
     * sends formId 0.
     */
    private int mFormId;
    private String mFormTitle;
    /**
     * getInt defaults to 0 when missing. A value of 0 also changes which name setupUi puts in each
     * row title.
     */
    private int mCustCode;
    private String mCustName;

    private CoordinatorLayout mainLayout;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private FloatingActionButton fab;

    /**
     * Backing list for the adapter. A trailing null is the loading placeholder added by
     * selectFromServer.
     */
    private List<FormValueMiniModel> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private WebService mWebService;
    /**
     * Set once the loaded row count reaches the server's total. It stops scroll-triggered loads
     * and is cleared again by a reload.
     */
    private boolean completeLoadData = false;
    /**
     * The page number is derived from the list size. For example, 60 loaded rows give page 60 / 30
     * = 2.
     */
    private int pageSize = 30;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value_mini);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);

        // Without extras, every field keeps its default (0 or null), and the toolbar title is set
        // from a null string.
        Bundle extra = getIntent().getExtras();
        if (extra != null) {
            mFormId = extra.getInt(EXTRA_FORM_ID, 0);
            mFormTitle = extra.getString(EXTRA_FORM_TITLE);
            mCustCode = extra.getInt(EXTRA_CUST_CODE);
            mCustName = extra.getString(EXTRA_CUST_NAME);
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
        FontFace.instance.setFont(toolbarTitle, mFormTitle);

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(v -> finish());


        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).apply(drawable -> {
            drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            drawable.setSizeXPx(56);
            drawable.setSizeYPx(56);
            return null;
        }));
        // With a known form, the insert screen opens directly. Otherwise the dialog's chosen form
        // supplies the id and title, while the customer values are passed through unchanged.
        fab.setOnClickListener(v -> {
            if (mFormId != 0) {
                Intent intent = new Intent(mActivity, FormInsertActivity.class);
                intent.putExtra(EXTRA_FORM_ID, mFormId);
                intent.putExtra(EXTRA_FORM_TITLE, mFormTitle);
                intent.putExtra(EXTRA_CUST_CODE, mCustCode);
                intent.putExtra(EXTRA_CUST_NAME, mCustName);
                startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);
            } else {
                FormSelectDialog dialog = FormSelectDialog.newInstance();
                dialog.setListener(formListModel -> {
                    Intent intent = new Intent(mActivity, FormInsertActivity.class);
                    intent.putExtra(EXTRA_FORM_ID, formListModel.id);
                    intent.putExtra(EXTRA_FORM_TITLE, formListModel.title);
                    intent.putExtra(EXTRA_CUST_CODE, mCustCode);
                    intent.putExtra(EXTRA_CUST_NAME, mCustName);
                    startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);
                });
                dialog.show(getSupportFragmentManager(), "");
            }
        });


        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // The adapter constructor reads the RecyclerView's layout manager to attach its scroll
        // listener, so setLayoutManager must run before this line.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        //load data
        selectFromServer(false);

        // A refresh reloads page 0. Old rows stay on screen until the response replaces them.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // Load-more is ignored while a refresh is running, so an appended page is never mixed into
        // a page-0 reload.
        mItemAdapter.setOnLoadMoreListener(() -> {
            if (!mSwipeRefreshLayout.isRefreshing())
                selectFromServer(false);
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful save, the snackbar appears after a 1000 ms delay and the list reloads
        // from the first page to include the new entry.
        if (requestCode == FormInsertActivity.REQUEST_SAVE_FORM) {
            if (resultCode == AppCompatActivity.RESULT_OK) {
                Utility.setTimeOut(mActivity, 1000, ()
                        -> Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000));
                runOnUiThread(() -> selectFromServer(true));
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the latest request when the screen is torn down.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    /**
     * Requests one page from the server. When reload is true it asks for page 0 and re-enables
     * further paging. Otherwise it asks for page size/30 and appends a null placeholder so a
     * loading row shows at the bottom. The index is computed before the placeholder is added, so
     * the null does not count: 30 rows give page 1, not 31/30.
     */
    private void selectFromServer(boolean reload) {
        int index = mItems.size() / pageSize;
        if (reload) {
            index = 0;
            completeLoadData = false;
        } else {
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        // Only the newest request is kept; any earlier one is cancelled before the new one is
        // built.
        if (mWebService != null) {
            mWebService.cancel();
        }

        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_06")
                .setParam("formId", mFormId)
                .setParam("pageNum", index)
                .setParam("pageSize", pageSize)
                .setParam("custCode", mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        // The callback's list and view updates are posted to the UI thread,
                        // because the adapter and RecyclerView must change there.
                        mActivity.runOnUiThread(() -> {
                            try {
                                // The response's Message field carries the total row count as
                                // text, and Data carries this page's rows.
                                int totalCount = Integer.valueOf(object.getString("Message"));
                                ArrayList<FormValueMiniModel> data = FormValueMiniModel.setProperty(object.getJSONArray("Data"));
                                // A reload discards everything, including any placeholder. A page
                                // append removes only the trailing null. After the removal,
                                // mItems.size() equals the placeholder's former index.
                                if (reload)
                                    mItems.clear();
                                else {
                                    mItems.remove(mItems.size() - 1);
                                    mItemAdapter.notifyItemRemoved(mItems.size());
                                }

                                mItems.addAll(data);
                                mSwipeRefreshLayout.setRefreshing(false);
                                mItemAdapter.notifyDataSetChanged();
                                // For example, with a total of 45, pages of 30 and then 15 give 45
                                // rows, so paging stops.
                                if (mItems.size() >= totalCount)
                                    completeLoadData = true;

                                // Lets the scroll listener request the next page again, since it
                                // set isLoading to true when it fired.
                                mItemAdapter.setLoaded();

                            } catch (JSONException e) {
                                Utility.showToastInThread(mActivity, "error", 1000);
                            }
                        });
                    }

                    @Override
                    public void error(String ex) {
                        // On failure, the trailing placeholder is removed only if it is really
                        // there (the list is non-empty and its last item is null). The spinner
                        // stops and paging is re-enabled so the user can retry by scrolling.
                        Utility.showToastInThread(mActivity, "error", 1000);
                        mActivity.runOnUiThread(() -> {
                            if (!mItems.isEmpty() && mItems.get(mItems.size() - 1) == null) {
                                mItems.remove(mItems.size() - 1);
                                mItemAdapter.notifyItemRemoved(mItems.size());
                            }
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItemAdapter.setLoaded();
                        });
                    }
                }).post();
    }


    /**
     * Renders mItems, using the loading layout for null entries. It also owns the scroll listener
     * that asks for the next page through OnLoadMoreListener.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private OnLoadMoreListener mOnLoadMoreListener;
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;
        /**
         * Starts true, so scrolling cannot trigger a load until the first response calls
         * setLoaded.
         */
        private boolean isLoading = true;
        /**
         * Rows from the end that count as near the bottom. With 30 rows and row 25 the last one
         * visible, 30 <= 25 + 5 triggers a load.
         */
        private int visibleThreshold = 5;
        private int lastVisibleItem, totalItemCount;

        public ItemAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();

                    // isLoading is set right after firing, so the many onScrolled calls during one
                    // fling produce a single request until the response arrives.
                    if (!isLoading && completeLoadData == false) {
                        if (totalItemCount <= (lastVisibleItem + visibleThreshold)) {
                            if (mOnLoadMoreListener != null) mOnLoadMoreListener.onLoadMore();
                            isLoading = true;
                        }
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null slot is the loading footer, and any other slot is a real entry.
            return (mItems.get(position) == null) ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        public void setLoaded() {
            isLoading = false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_value_mini_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            // Unreachable in practice, because getItemViewType only produces the two types handled
            // above.
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                FormValueMiniModel item = mItems.get(position);
                ((ItemViewHolder) holder).setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout layout;
            public TextView txtTitle;
            public TextView txtDetail;
            public TextView txtDate;
            public ImageView imgIcon;
            public ImageView btnMenu;

            public ItemViewHolder(View view) {
                super(view);

                layout = view.findViewById(R.id.layout);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtDetail = view.findViewById(R.id.txtDetail);
                txtDate = view.findViewById(R.id.txtDate);
                imgIcon = view.findViewById(R.id.imgIcon);
                btnMenu = view.findViewById(R.id.btnMenu);
            }

            /**
             * Binds one entry. When no customer was given (mCustCode is 0), the title prefers the
             * customer name; for a single customer it prefers the creator name. In both cases it
             * falls back to the other name and then to the creation date. Both name fields are
             * assumed non-null, since isEmpty is called on them.
             */
            void setupUi(int position, FormValueMiniModel item) {

                FontFace.instance.setFont(txtDetail, item.formTitle);
                FontFace.instance.setFont(txtDate, item.createDate);

                if (mCustCode == 0) {
                    if (!item.custName.isEmpty()) {
                        FontFace.instance.setFont(txtTitle, item.custName);
                    } else if (!item.creatorName.isEmpty()) {
                        FontFace.instance.setFont(txtTitle, item.creatorName);
                    } else {
                        FontFace.instance.setFont(txtTitle, item.createDate);
                    }
                } else {
                    if (!item.creatorName.isEmpty()) {
                        FontFace.instance.setFont(txtTitle, item.creatorName);
                    } else if (!item.custName.isEmpty()) {
                        FontFace.instance.setFont(txtTitle, item.custName);
                    } else {
                        FontFace.instance.setFont(txtTitle, item.createDate);
                    }
                }

                // The icon background takes each entry's form color. With 40 px sides and 20 px
                // corner radii, it is drawn as a circle.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    drawable.setBackgroundColorList(ColorStateList.valueOf(item.formColor));
                    drawable.setSizeXPx(40);
                    drawable.setSizeYPx(40);
                    drawable.setPaddingPx(10);
                    drawable.setRoundedCornerRyPx(20.0F);
                    drawable.setRoundedCornerRxPx(20.0F);
                    return null;
                }));

                // Tapping a row opens FormViewActivity for that entry, identified by its value id
                // together with its form id.
                layout.setOnClickListener(view -> {
                    Intent intent = new Intent(mActivity, FormViewActivity.class);
                    intent.putExtra("formValueId", item.id);
                    intent.putExtra("formId", item.formId);
                    startActivity(intent);
                });
            }
        }

        /**
         * Holds the progress wheel for the footer row. onBindViewHolder does no binding for it,
         * because it has no data.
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
     * Fired by the adapter's scroll listener near the list end. The activity answers by loading
     * the next page with selectFromServer(false).
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }
}
