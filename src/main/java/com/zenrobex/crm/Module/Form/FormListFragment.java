/*
 * Shows the submitted values of one form as a list that loads from the server 20 rows at a time,
 * with pull-to-refresh and a menu on each row. onCreateView builds the list and its adapter and
 * then calls selectFromServer for the first page. The adapter's scroll listener asks for the next
 * page when the user nears the end, and a refresh replaces the whole list. The fragment and the
 * adapter share mItems, where a null entry is the loading row and an entry with id 0 is the empty
 * row. The adapter's isLoading flag and completeLoadData decide whether another page may be
 * requested.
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
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Event.EventInsertActivity;
import com.zenrobex.crm.Module.Form.Models.FormAccessModel;
import com.zenrobex.crm.Module.Form.Models.FormFilterModel;
import com.zenrobex.crm.Module.Form.Models.FormValueModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;

public class FormListFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back; each pair must use the same
     * constant.
     */
    private static final String ARG_FORM_ID = "formId";
    private static final String ARG_CUST_CODE = "custCode";
    private static final String ARG_SEARCH_KEY = "searchKEy";
    private static final String ARG_FILTER = "filter";
    private static final String ARG_FILTER_WITH_MASTER = "filterWithMaster";

    private AppCompatActivity mActivity;
    private Context mContext;
    private WebService mWebService;
    private WebService mActionService;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ItemAdapter mItemAdapter;

    /**
     * Copied from the arguments in onCreate; if there are no arguments they keep their defaults of
     * 0 and null.
     */
    private int mFormId, mCustCode;
    private String mSearchKey, mFilter, mCurrentUserCode;
    private Boolean mFilterWithMaster;
    /**
     * Replaced by the access rights in each successful page response; row menus built after that
     * read the new rights.
     */
    private FormAccessModel mFormAccess = new FormAccessModel();
    /**
     * Holds the loaded rows plus, at times, one trailing null loading row or a single id-0 empty
     * row; the adapter reads it directly.
     */
    private ArrayList<FormValueModel> mItems = new ArrayList<>();
    /**
     * Sent to the server as the page size and also used to turn the loaded row count into a page
     * index and a skip count.
     */
    private int pageSize = 20;
    /**
     * Set once the loaded row count reaches the server's total, which stops scroll paging until a
     * reload clears it.
     */
    private boolean completeLoadData = false;

    /**
     * Set in onAttach only when the host implements OnLoadFilters, and cleared in onDetach.
     */
    private OnLoadFilters mListener;

    public FormListFragment() {
    }

    /**
     * Keeps the values in the fragment's argument Bundle so the framework restores them when it
     * recreates the fragment. filterWithMaster must not be null, because putBoolean unboxes it.
     */
    public static FormListFragment newInstance(int formId, int custCode, String searchKey, String filter, Boolean filterWithMaster) {
        FormListFragment fragment = new FormListFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_FORM_ID, formId);
        args.putInt(ARG_CUST_CODE, custCode);
        args.putString(ARG_SEARCH_KEY, searchKey);
        args.putString(ARG_FILTER, filter);
        args.putBoolean(ARG_FILTER_WITH_MASTER, filterWithMaster);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mFormId = getArguments().getInt(ARG_FORM_ID);
            mCustCode = getArguments().getInt(ARG_CUST_CODE);
            mSearchKey = getArguments().getString(ARG_SEARCH_KEY);
            mFilter = getArguments().getString(ARG_FILTER);
            mFilterWithMaster = getArguments().getBoolean(ARG_FILTER_WITH_MASTER);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_form_value_list, container, false);

        // The host must be an AppCompatActivity or this cast throws.
        mActivity = (AppCompatActivity) getActivity();
        mContext = view.getContext();

        // Compared with each row's creatorId to decide whether personal edit and delete rights
        // apply.
        mCurrentUserCode = UserCurrent.getInstance().usercode;

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

        // The layout manager must be set before the adapter is built, because the ItemAdapter
        // constructor reads it from mRecyclerView.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(linearLayoutManager);

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Paging is skipped while a refresh is running, since the refresh will replace the list
        // and would cancel the page request anyway.
        mItemAdapter.setOnLoadMoreListener(() -> {
            if (!mSwipeRefreshLayout.isRefreshing())
                selectFromServer(false);
        });

        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // The first load goes through the non-reload path, so a loading row appears at once.
        selectFromServer(false);

        return view;
    }

    /**
     * The page index is taken before the loading row is added, so only loaded rows count: with 40
     * rows and pageSize 20 the request asks for page 2. With 39 rows, after a delete, page 1 comes
     * again and its first 19 rows, already held, are skipped. A reload always asks for page 0 and
     * clears the end-of-data flag so scrolling can page again.
     */
    private void selectFromServer(boolean reload) {
        int pageIndex = mItems.size() / pageSize;
        int skip = reload ? 0 : mItems.size() % pageSize;
        if (reload) {
            pageIndex = 0;
            completeLoadData = false;
        } else {
            // a null item shows the loading row
            mItems.add(null);
            mItemAdapter.notifyItemInserted(mItems.size() - 1);
        }

        // Only the latest page request is tracked; a delete or share started from the row menu is
        // kept in mActionService, so a new page load leaves it running.
        if (mWebService != null)
            mWebService.cancel();

        // On success the callback receives the access rights, the page rows, the filters, the
        // form's active flag and the server's total count.
        mWebService = FormValue.select(mActivity, mFormId, 0, pageIndex, pageSize, mCustCode, mSearchKey, mFilter, new FormValue.selectFromServerListener() {
            @Override
            public void success(FormAccessModel formAccess, ArrayList<FormValueModel> items, ArrayList<FormFilterModel> formFilters, boolean formActive, int totalCount) {
                // Stored before the UI update so that rows rebound by notifyDataSetChanged build
                // their menus from the new rights.
                mFormAccess = formAccess;

                mActivity.runOnUiThread(() -> {
                    if (reload) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // A reload added no loading row, so clearing the list is enough.
                        mItems.clear();
                    } else {
                        // On the paging path the loading row added before the request is the last
                        // entry.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                    }
                    // an item with id 0 shows the empty row
                    if (mItems.size() == 0 && items.size() == 0) {
                        FormValueModel formValueModel = new FormValueModel();
                        items.add(formValueModel);
                    }
                    // Math.min keeps subList in range when the page is shorter than the skip
                    // count: with skip 19 and a page of 5 rows it becomes subList(5, 5) and adds
                    // nothing.
                    mItems.addAll(items.subList(Math.min(skip, items.size()), items.size()));

                    // With a total of 45 the check passes only after the third page, at 45 rows.
                    // An empty result also stops paging, because the single placeholder gives 1 >=
                    // 0.
                    if (mItems.size() >= totalCount)
                        completeLoadData = true;

                    mItemAdapter.notifyDataSetChanged();
                    // Lets the scroll listener request pages again.
                    mItemAdapter.setLoaded();

                    // The listener is null once the fragment is detached, so filters are reported
                    // only to a host that is attached.
                    if (mListener != null)
                        mListener.OnLoadFiltersCallback(formFilters, formActive);
                });

                AnalyticsUtility.setEvent(mActivity, "Form", "View List Value");
            }

            @Override
            public void error(String mess) {
                mActivity.runOnUiThread(() -> {
                    Utility.showToast(mActivity, mess, 2000);

                    // A refresh started during a page load cancels that request, so its loading
                    // row may still be at the end; it is removed here so no spinner is left
                    // behind.
                    if (reload) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (mItems.size() > 0 && mItems.get(mItems.size() - 1) == null) {
                            mItems.remove(mItems.size() - 1);
                            mItemAdapter.notifyItemRemoved(mItems.size());
                        }
                        mItemAdapter.setLoaded();
                    } else {
                        // The paging path always added a loading row before the request, so the
                        // last entry is that row.
                        mItems.remove(mItems.size() - 1);
                        mItemAdapter.notifyItemRemoved(mItems.size());
                        mItemAdapter.notifyDataSetChanged();
                        mItemAdapter.setLoaded();
                    }
                });
            }
        });
    }

    /**
     * Shows the message for 3 seconds.
     */
    private void showSnackBar(String mess) {
        Utility.showSnackBar(mActivity, mess, 3000);
    }

    /**
     * Cancels the page request and any delete or share still running so their callbacks do not
     * touch a destroyed fragment.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mWebService != null)
            mWebService.cancel();
        if (mActionService != null)
            mActionService.cancel();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // A host that does not implement OnLoadFilters gets no filter callbacks.
        if (context instanceof OnLoadFilters) {
            mListener = (OnLoadFilters) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The values getItemViewType returns and onCreateViewHolder switches on.
         */
        private final int VIEW_TYPE_ITEM = 0, VIEW_TYPE_LOADING = 1, VIEW_TYPE_EMPTY = 2;
        private OnLoadMoreListener mOnLoadMoreListener;
        /**
         * Starts true so scrolling cannot request a page before the first response calls
         * setLoaded.
         */
        private boolean isLoading = true;
        /**
         * With 20 rows and the last visible position at 15, the check 20 <= 15 + 5 passes and the
         * next page is requested.
         */
        private int visibleThreshold = 5, lastVisibleItem, totalItemCount;

        public ItemAdapter() {
            LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();

            mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);

                    totalItemCount = linearLayoutManager.getItemCount();
                    lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition();
                    // isLoading is set right after the request, so each crossing of the threshold
                    // sends one request until setLoaded runs.
                    if (!isLoading && !completeLoadData && (totalItemCount <= (lastVisibleItem + visibleThreshold))) {
                        if (mOnLoadMoreListener != null)
                            mOnLoadMoreListener.onLoadMore();
                        isLoading = true;
                    }
                }
            });
        }

        public void setLoaded() {
            isLoading = false;
        }

        public void setOnLoadMoreListener(OnLoadMoreListener mOnLoadMoreListener) {
            this.mOnLoadMoreListener = mOnLoadMoreListener;
        }

        @Override
        public int getItemViewType(int position) {
            // The null check comes first because reading id on the loading row would throw.
            if (mItems.get(position) == null)
                return VIEW_TYPE_LOADING;

            if (mItems.get(position).id == 0)
                return VIEW_TYPE_EMPTY;

            return VIEW_TYPE_ITEM;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_value_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            } else if (viewType == VIEW_TYPE_EMPTY) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_empty, parent, false);
                return new EmptyViewHolder(view);
            }

            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder)
                ((ItemViewHolder) holder).setupUi(position);
            else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder viewHolder = (LoadingViewHolder) holder;
            } else if (holder instanceof EmptyViewHolder)
                ((EmptyViewHolder) holder).setupUi();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public FormValueView layout;
            public ImageView imgIcon;

            public ItemViewHolder(View view) {
                super(view);

                layout = (FormValueView) view.findViewById(R.id.layout);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            public void setupUi(int position) {
                // The menu actions below use this object rather than the position, since the
                // position can change before they run.
                FormValueModel item = mItems.get(position);

                layout.setFormId(mFormId).setFormValueModel(mActivity, item);

                // A new menu is built on every bind. Each item's group, id and order are equal, so
                // the menu lists View, Edit, Delete, Set event and Share, and the switch below
                // dispatches on the id.
                PopupMenu popupMenu = new PopupMenu(mActivity, imgIcon);
                popupMenu.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                popupMenu.getMenu().add(5, 5, 5, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                popupMenu.getMenu().add(4, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_set_event)));
                // Edit is offered with the full edit right, or with the personal right when the
                // current user created the row. In that second case creatorId is read and must not
                // be null.
                if (mFormAccess.edit || (mFormAccess.edit_person && item.creatorId.equals(mCurrentUserCode)))
                    popupMenu.getMenu().add(2, 2, 2, FontFace.instance.getSpannable(getString(R.string.abc_edit)));
                if (mFormAccess.remove || (mFormAccess.remove_person && item.creatorId.equals(mCurrentUserCode)))
                    popupMenu.getMenu().add(3, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_delete)));

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                }));

                // Opens this bind's menu.
                imgIcon.setOnClickListener(view -> popupMenu.show());

                popupMenu.setOnMenuItemClickListener(menuItem -> {
                    switch (menuItem.getItemId()) {
                        case 1:
                            Intent intent = new Intent(mActivity, FormViewActivity.class);
                            intent.putExtra("formId", mFormId);
                            intent.putExtra("formValueId", item.id);
                            mActivity.startActivity(intent);
                            break;
                        case 2:
                            Intent intent1 = new Intent(mActivity, FormInsertActivity.class);
                            intent1.putExtra("formId", mFormId);
                            intent1.putExtra("formValueId", item.id);
                            // Passes on the title the host activity was started with.
                            intent1.putExtra(FormInsertActivity.EXTRA_FORM_TITLE, mActivity.getIntent().getStringExtra(FormValueActivity.EXTRA_FORM_TITLE));
                            // The host activity receives the result under REQUEST_SAVE_FORM; this
                            // fragment does not reload by itself.
                            mActivity.startActivityForResult(intent1, FormInsertActivity.REQUEST_SAVE_FORM);
                            break;
                        case 3:
                            // The reply can arrive after the list has changed, so the row is found
                            // again with indexOf, and nothing is removed if a reload has replaced
                            // it.
                            mActionService = FormValue.delete(mActivity, item.id, message -> {
                                mActivity.runOnUiThread(() -> {
                                    // Removes the deleted row at its current position and rebinds
                                    // the rows after it so their stored positions shift down.
                                    int index = mItems.indexOf(item);
                                    if (index >= 0) {
                                        mItems.remove(index);
                                        notifyItemRemoved(index);
                                        notifyItemRangeChanged(index, mItems.size());
                                    }

                                    // The snackbar appears one second after the row is removed.
                                    Utility.setTimeOut(mActivity, 1000, () -> showSnackBar(message));
                                });
                                AnalyticsUtility.setEvent(mActivity, "Form", "Delete");
                            });
                            break;
                        case 4:
                            Intent intentSetEvent = new Intent(mActivity, EventInsertActivity.class);
                            intentSetEvent.putExtra("formValueId", item.id);
                            mActivity.startActivityForResult(intentSetEvent, EventInsertActivity.REQUEST_INSERT_EVENT);
                            break;
                        case 5:
                            // Kept in mActionService so that onDestroy can cancel it; a later
                            // delete or share replaces the reference.
                            mActionService = FormValue.shareFormValue(mActivity, mFormId, item.id);
                            break;
                    }
                    // Returning false does not mark the click as consumed.
                    return false;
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

        class EmptyViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;
            public ImageView imgIcon;

            public EmptyViewHolder(View view) {
                super(view);

                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }

            void setupUi() {
                // Draws the search icon tinted light grey above the no-submission text.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#eeeeee")));
                    return null;
                }));

                FontFace.instance.setFont(txtTitle, getString(R.string.abc_no_submission));
            }
        }
    }

    /**
     * Called by the adapter's scroll listener; the fragment answers by loading the next page.
     */
    public interface OnLoadMoreListener {
        void onLoadMore();
    }

    /**
     * Implemented by the host activity to receive the filters and the active flag after each
     * successful page load.
     */
    public interface OnLoadFilters {
        void OnLoadFiltersCallback(ArrayList<FormFilterModel> formFilters, Boolean formActive);
    }
}
