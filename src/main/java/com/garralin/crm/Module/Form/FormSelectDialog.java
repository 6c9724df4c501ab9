/*
 * Shows a dialog listing forms and lets the user filter them by typed text, pull to refresh them
 * from the server, and pick one, which is handed to the registered Listener. mItems is the single
 * list behind ItemAdapter and is rebuilt by the initial load, by local searches and by server
 * results. In it a null entry stands for the loading row, and when the select-all flag is set a
 * gray pseudo-item with id 0 is always put first. The first fill reads the local store and goes to
 * the server only when that store returns nothing. The last server request is kept so onDestroy
 * can cancel it.
 */
package com.garralin.crm.Module.Form;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Form.Local.FormListLocal;
import com.garralin.crm.Module.Form.Models.FormListModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class FormSelectDialog extends DialogFragment {
    /**
     * Receives the item tapped in the list; it is called before the dialog dismisses itself.
     */
    public interface Listener {
        void select(FormListModel itemSelected);
    }

    Activity mActivity;
    Context mContext;
    ImageView btnSearchImg;
    EditText txtSearch;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Backing list read by every ItemAdapter method; a null entry is rendered as the loading row.
     */
    List<FormListModel> mItems = new ArrayList<>();
    /**
     * Holds the request from the last selectFromServer call so onDestroy can cancel it.
     */
    WebService mWebService;
    Listener mListener;
    /**
     * Read from the arguments in onCreate; when true, every rebuild of mItems prepends
     * getItemSelectAll().
     */
    private boolean mAllowSelectAll;

    public static FormSelectDialog newInstance(){
        return  newInstance(false);
    }

    /**
     * The flag is stored in the arguments bundle rather than a field, so Android hands it back to
     * the fragment when the fragment is recreated.
     */
    public static FormSelectDialog newInstance(boolean allowSelectAll) {
        FormSelectDialog fragment = new FormSelectDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_SELECT_ALL,allowSelectAll);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Returns this so it can be chained after newInstance.
     */
    public FormSelectDialog setListener(Listener listener){
        mListener = listener;
        return this;
    }

    private static String ARG_ALLOW_SELECT_ALL="ARG_ALLOW_SELECT_ALL";
    public FormSelectDialog() {
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are absent when the no-argument constructor is used directly; the flag then
        // stays false.
        if (getArguments() != null) {
            mAllowSelectAll = getArguments().getBoolean(ARG_ALLOW_SELECT_ALL, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_form, container, false);

        mActivity = getActivity();
        mContext = view.getContext();
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont((TextView) toolbarTitle, getString(R.string.abc_select_form));


        //region search
        btnSearchImg = view.findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search)
                .actionBar()
                .colorRes(R.color.colorGray));

        txtSearch = view.findViewById(R.id.txtSearch);
        FontFace.instance.setFont((TextView) txtSearch);
        // Each text change reruns the local query with the whole current text, not just the
        // changed characters.
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                searchOnLocal(txtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
        });
        //endregion

        //region swipeRefreshLayout
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The initial fill queries the local store with an empty filter; only when that yields
        // nothing is the server asked, in non-swipe mode so the loading row shows.
        List<FormListModel> itemsFromDB = FormListLocal.select(mContext, "");
        if (itemsFromDB.size() == 0) {
            selectFromServer(false);
        } else {
            if(mAllowSelectAll){
                mItems.add(getItemSelectAll());
            }

            mItems.addAll(itemsFromDB);
            mItemAdapter.notifyDataSetChanged();
        }

        // Pull-to-refresh always goes to the server in swipe mode, relying on the refresh spinner
        // and leaving the current items on screen until a result arrives.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
        //endregion


        return view;
    }
    /**
     * Clears the list and notifies the adapter first, then rebuilds it from the local store; the
     * select-all item is re-added on each search so it stays first whatever the filter.
     */
    public void searchOnLocal(String qry){
        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        List<FormListModel> itemsFromDB = FormListLocal.select(mContext, qry);
        if(mAllowSelectAll){
            mItems.add(getItemSelectAll());
        }
        mItems.addAll(itemsFromDB);
        mItemAdapter.notifyDataSetChanged();
    }
    /**
     * isSwipe picks the progress feedback: false adds a loading row and locks the search box, true
     * relies on the SwipeRefreshLayout spinner.
     */
    private void selectFromServer(final boolean isSwipe) {

        if (!isSwipe) {
            // The null entry makes getItemViewType return the loading type. Disabling search stops
            // typing from rebuilding the list while the load runs.
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();

            txtSearch.setEnabled(false);
        }

        mWebService = Form.select(mActivity, new Form.selectFromServerCallback() {
            @Override
            public void success(final List<FormListModel> items) {
                // List and view changes are posted to the UI thread. clear() also drops the null
                // loading entry before the fresh items are added.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSearch.setEnabled(true);
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        mItems.clear();
                        if(mAllowSelectAll){
                            mItems.add(getItemSelectAll());
                        }
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });

                // The server items are written to the local store after the UI update is posted,
                // so later opens and local searches see them.
                FormListLocal.insertAll(mContext, items);

                AnalyticsUtility.setEvent(mActivity,"Form","View Form Name");
            }

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        txtSearch.setEnabled(true);
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        } else {
                            // Non-swipe failure removes the first null entry, the loading row, and
                            // keeps whatever else is listed.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        }
                    }
                });
            }
        });
    }
    /**
     * Builds the select-all pseudo-item with id 0 and a localized title; the listener receives it
     * like any other row.
     */
    private FormListModel getItemSelectAll(){
        FormListModel item=new FormListModel();
        item.id=0;
        item.title=getString(R.string.abc_select_all);
        item.isPublic=false;
        item.formValueCount=0;
        item.color=Color.GRAY;
        return item;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();

        // Cancels the request still held, if any, when the fragment is destroyed.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    //region ItemAdapter
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * These constants are the only values getItemViewType returns.
         */
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // Example: the list [null] makes position 0 a loading row, while [selectAll, form]
            // gives two item rows.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_form_list_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            // Reached only for a view type other than the two above, which getItemViewType never
            // produces.
            return null;
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ItemViewHolder) {
                final FormListModel item = mItems.get(position);
                ItemViewHolder it = (ItemViewHolder) holder;

                FontFace.instance.setFont(it.txtTitle, item.title);
                it.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text)
                        .color(item.color));

                // The click handler captures this row's item. With no listener set, a tap does
                // nothing and the dialog stays open.
                it.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.select(item);
                            getDialog().dismiss();
                        }
                    }
                });
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder it = (LoadingViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout item;
            public ImageView imgIcon;
            public TextView txtTitle;

            public ItemViewHolder(View view) {
                super(view);

                item = view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }
        }
    }
    //endregion

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // The title feature is requested here because requestFeature must come before the window
        // content is set. Tapping outside the dialog also closes it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
}
