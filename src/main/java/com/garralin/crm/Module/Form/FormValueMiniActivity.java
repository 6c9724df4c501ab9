/*
 * Shows a paged, pull-to-refresh list of form values fetched from the server for a form id and
 * customer code passed in the extras. onCreate builds the toolbar, the add button and the
 * RecyclerView with ItemAdapter, then loads the first page with selectFromServer. Scroll-triggered
 * paging works through the adapter's isLoading flag, which selectFromServer's callbacks reset
 * through setLoaded. Both the adapter and selectFromServer use the shared mItems list, where a
 * null entry stands for the loading row. A save result from FormInsertActivity reloads the list
 * from page 0 and shows a delayed snackbar.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.Module.Form.Models.FormValueMiniModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class FormValueMiniActivity extends AppCompatActivity {

    /**
     * These keys are read in onCreate and reused as the extra names when starting
     * FormInsertActivity, so both screens agree on them.
     */
    public static final String EXTRA_FORM_ID = "formId";
    public static final String EXTRA_FORM_TITLE = "formTitle";
    public static final String EXTRA_CUST_CODE = "custCode";
    public static final String EXTRA_CUST_NAME = "custName";


    private AppCompatActivity mActivity;
    private Context mContext;
    private CoordinatorLayout mainLayout;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Holds loaded items plus at most one trailing null while a page request is in flight;
     * getItemViewType maps that null to the loading row.
     */
    private List<FormValueMiniModel> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    private WebService mWebService;
    /**
     * Becomes true once the list holds at least the total count the server reports. It stops
     * scroll-triggered loads until a reload clears it.
     */
    private boolean completeLoadData = false;
    /**
     * The page size is sent with every request and also divides mItems.size() to work out the next
     * page index.
     */
    private int pageSize = 30;

    private FloatingActionButton fab;
    private int mFormId;
    private String mFormTitle;
    private int mCustCode;
    private String mCustName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_form_value_mini);

        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = (CoordinatorLayout) findViewById(R.id.mainLayout);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // The form id falls back to 0 when absent. The customer code also reads as 0 when
            // absent, and 0 changes which name setupUi puts in the title.
            mFormId = bundle.getInt(EXTRA_FORM_ID, 0);
            mFormTitle = bundle.getString(EXTRA_FORM_TITLE);
            mCustCode = bundle.getInt(EXTRA_CUST_CODE);
            mCustName = bundle.getString(EXTRA_CUST_NAME);
        }

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity); // analytics


        //setup toolbar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView toolBarTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolBarTitle, mFormTitle);

        // back
        FrameLayout layoutClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView imgClose = (ImageView) findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, imgClose);
        layoutClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // fab
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The user picks a form in FormSelectDialog first. The insert screen then gets
                // that form plus this activity's customer code and name, not mFormId.
                final FormSelectDialog dialog = FormSelectDialog.newInstance();
                dialog.setListener(new FormSelectDialog.Listener() {
                    @Override
                    public void select(FormListModel item) {
                        Intent intent = new Intent(mActivity, FormInsertActivity.class);
                        intent.putExtra(EXTRA_FORM_ID, item.id);
                        intent.putExtra(EXTRA_FORM_TITLE, item.title);
                        intent.putExtra(EXTRA_CUST_CODE, mCustCode);
                        intent.putExtra(EXTRA_CUST_NAME, mCustName);
                        startActivityForResult(intent, FormInsertActivity.REQUEST_SAVE_FORM);
                    }
                });
                dialog.show(getFragmentManager(), "");
            }
        });

        // recycler
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        // The layout manager has to be set before ItemAdapter is built, because its constructor
        // casts getLayoutManager() to LinearLayoutManager for the scroll listener.
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // load data
        selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(
                new SwipeRefreshLayout.OnRefreshListener() {
                    @Override
                    public void onRefresh() {
                        // A pull to refresh requests page 0 without a placeholder row, and its
                        // success replaces the whole list.
                        selectFromServer(true);
                    }
                });

        // Set after the first request. Scroll-triggered loads stay off until that request
        // finishes, because isLoading starts true.
        mItemAdapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A load is skipped while a pull to refresh is running. The adapter still marks
                // itself as loading, and the refresh's own callback later clears that through
                // setLoaded.
                if (!mSwipeRefreshLayout.isRefreshing())
                    selectFromServer(false);
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // After a save the list is reloaded from page 0 so the new value appears. The success
        // snackbar follows through Utility.setTimeOut with 1000.
        if (requestCode == FormInsertActivity.REQUEST_SAVE_FORM && resultCode==RESULT_OK) {
            //show success message
            Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    Utility.showSnackBar(mainLayout, getString(R.string.abc_save_form_success), 3000);
                }
            });
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    selectFromServer(true);
                }
            });
        }
    }


    // recycle view
    public interface OnLoadMoreListener {
        /**
         * Called by ItemAdapter's scroll listener when the user nears the end of the list and no
         * load is pending.
         */
        void onLoadMore();
    }

    /**
     * Adapter over mItems with two view types: normal rows and a loading row for null entries. It
     * also owns the scroll logic that asks for the next page.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        /**
         * true while a request is pending. The scroll listener sets it after firing onLoadMore,
         * and only setLoaded clears it.
         */
        private boolean isLoading = true;
        private OnLoadMoreListener mOnLoadMoreListener;
        private int totalItemCount, lastVisibleItem;
        private int visibleThreshold = 5; // The minimum amount of items to have below your current scroll position before loading more.


        public ItemAdapter() {
            final LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // With 30 items and the last visible position at 25, 30 <= 25 + 5, so the next
                    // page is asked for. isLoading is then set so later scroll events do not fire
                    // again before setLoaded.
                    if (!isLoading && !completeLoadData && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (mOnLoadMoreListener != null) {
                            mOnLoadMoreListener.onLoadMore();
                        }
                        isLoading = true;
                    }
                }
            });
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry is the placeholder that selectFromServer adds before a page request.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        /**
         * Called from both success and error callbacks, so a failed page does not leave scrolling
         * blocked.
         */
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
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                itemHolder.setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtDetail;
            public TextView txtDate;
            public ImageView btnMenu;

            public ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                txtDate = (TextView) view.findViewById(R.id.txtDate);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                btnMenu = (ImageView) view.findViewById(R.id.btnMenu);
            }

            /**
             * Fills a row. The detail line shows the form title, the date line shows the creation
             * date, and the title line uses the first non-empty name in an order that depends on
             * mCustCode.
             */
            void setupUi(int position, final FormValueMiniModel item) {

                FontFace.instance.setFont(txtDetail, item.formTitle);
                FontFace.instance.setFont(txtDate, item.createDate);
                // With customer code 0 the customer name comes first, then the creator name, and
                // the creation date is the last resort. With a customer code set the creator name
                // comes first, then the customer name.
                if(mCustCode==0){
                    if (!item.custName.equals("")) {
                        FontFace.instance.setFont(txtTitle, item.custName);
                    } else if (!item.creatorName.equals("")) {
                        FontFace.instance.setFont(txtTitle, item.creatorName);
                    } else {
                        FontFace.instance.setFont(txtTitle, item.createDate);
                    }
                }else{
                    if (!item.creatorName.equals("")) {
                        FontFace.instance.setFont(txtTitle, item.creatorName);
                    } else if(!item.custName.equals("")){
                        FontFace.instance.setFont(txtTitle, item.custName);
                    }else {
                        FontFace.instance.setFont(txtTitle, item.createDate);
                    }
                }

                // image
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColor(item.formColor)
                        .color(Color.WHITE)
                        .roundedCornersDp(20));
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opening a row passes both the value id and its form id to
                        // FormViewActivity.
                        Intent intent = new Intent(mActivity, FormViewActivity.class);
                        intent.putExtra("formValueId", item.id);
                        intent.putExtra("formId", item.formId);
                        startActivity(intent);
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

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the last request started by selectFromServer; each new request replaces
        // mWebService after cancelling the one before.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    private void selectFromServer(final boolean reload) {
        // The index is computed before the placeholder is added, so the placeholder never counts.
        // With 60 loaded items and pageSize 30 this gives page index 2.
        int pageNum = mItems.size() / pageSize;
        if (reload) {
            // A reload always starts at page 0 and clears completeLoadData so scroll paging works
            // again after the refresh.
            pageNum = 0;
            completeLoadData = false;
        } else {
            // Placeholder loading row. The success and error callbacks remove it again.
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        if (mWebService != null) {
            // Any earlier pending request is cancelled before a new one is started.
            mWebService.cancel();
        }

        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_05_06")
                .setParam("formId", mFormId)
                .setParam("pageNum", pageNum)
                .setParam("pageSize", pageSize)
                .setParam("custCode", mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The server returns the total number of values as a string in
                                    // "Message", and it is compared with the list size below.
                                    int totalCount = Integer.valueOf(json.getString("Message"));
                                    ArrayList<FormValueMiniModel> items = FormValueMiniModel.setProperty(json.getJSONArray("Data"));
                                    // A reload replaces the list. A page load first removes the
                                    // trailing placeholder and then appends.
                                    if (reload) {
                                        mItems.clear();
                                    } else {
                                        mItems.remove(mItems.size() - 1);
                                        mItemAdapter.notifyItemRemoved(mItems.size());
                                    }
                                    mItems.addAll(items);
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    mItemAdapter.notifyDataSetChanged();

                                    // For a total of 45: page 0 brings 30 items and page 1 brings
                                    // 15, so 45 >= 45 and paging stops.
                                    if (mItems.size() >= totalCount) {
                                        completeLoadData = true;
                                    }
                                    // Re-enables scroll-triggered loading. This happens after a
                                    // parsed response or a failed request.
                                    mItemAdapter.setLoaded();

                                } catch (JSONException err) {
                                    Utility.showToastInThread(mActivity, "error", 1000);
                                }
                            }
                        });
                    }

                    @Override
                    public void error(String message) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // A reload adds no placeholder, so the last entry is checked for
                                // null before removing it. This stops a real item from being
                                // dropped.
                                if (!mItems.isEmpty() && mItems.get(mItems.size() - 1) == null) {
                                    mItems.remove(mItems.size() - 1);
                                    mItemAdapter.notifyItemRemoved(mItems.size());
                                }
                                mSwipeRefreshLayout.setRefreshing(false);
                                mItemAdapter.setLoaded();
                            }
                        });
                        Utility.showToastInThread(mActivity, "error", 1000);
                    }
                }).post();
    }
}
