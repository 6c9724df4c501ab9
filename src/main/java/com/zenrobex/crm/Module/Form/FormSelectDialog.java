/*
 * Shows a dialog listing forms that the user picks from, reporting the choice to a Listener and
 * then dismissing itself. Forms come from the local store first; only when it returns none is the
 * server queried, and a swipe refresh always re-queries the server. Each server result replaces
 * the list on the UI thread and is then written to the local store. Typing in the search box
 * re-queries the local store on every change. The dialog and its adapter share mItems, where a
 * null entry stands for the loading row and, when select-all is allowed, a synthetic entry comes
 * first.
 */
package com.zenrobex.crm.Module.Form;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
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

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Form.Local.FormListLocal;
import com.zenrobex.crm.Module.Form.Models.FormListModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class FormSelectDialog extends DialogFragment {

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;

    WebService mWebService;

    Activity mActivity;
    Context mContext;

    /**
     * Backing list read directly by ItemAdapter, so every change must be followed by
     * notifyDataSetChanged; null marks the loading row.
     */
    List<FormListModel> mItems = new ArrayList<>();
    /**
     * When null, tapping a row does nothing and the dialog stays open.
     */
    Listener mListener;

    public interface Listener {
        void select(FormListModel form);
    }

    private static String ARG_ALLOW_SELECT_ALL = "ARG_ALLOW_SELECT_ALL";
    /**
     * Read from the arguments in onCreate; false when no arguments were set.
     */
    private boolean mAllowSelectAll;

    ImageView btnSearchImg;
    EditText txtSearch;

    /**
     * Empty public constructor lets the framework re-create the fragment; settings travel through
     * newInstance arguments instead.
     */
    public FormSelectDialog() { }

    /**
     * Same as newInstance(false), so no select-all row is shown.
     */
    public static FormSelectDialog newInstance(){
        return FormSelectDialog.newInstance(false);
    }
    public static FormSelectDialog newInstance(boolean allowSelectAll){
        FormSelectDialog fragment = new FormSelectDialog();
        Bundle args = new Bundle();
        args.putBoolean(ARG_ALLOW_SELECT_ALL, allowSelectAll);
        fragment.setArguments(args);
        return fragment;
    }
    /**
     * Returns this so it can be chained after newInstance before showing the dialog.
     */
    public FormSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mAllowSelectAll = getArguments().getBoolean(ARG_ALLOW_SELECT_ALL, false);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_form, container, false);

        mActivity = getActivity();
        // Taken from the inflated view, so it is the themed context used for icons and local
        // queries.
        mContext = view.getContext();


        //region Handle Toolbar
        Toolbar toolbar = view.findViewById(R.id.toolbar);
        TextView toolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_select_form));
        //endregion Handle Toolbar



        //region Handle btnSearch
        btnSearchImg = (ImageView) view.findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(f -> {
            f.setColorList(ColorStateList.valueOf(Color.GRAY));
            f.setSizeXPx(56);
            f.setSizeYPx(56);
            return null;
        }));
        //endregion Handle btnSearch


        //region Handle Search
        txtSearch = (EditText) view.findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Uses the box's full current text, so each change runs a new local query from
                // scratch.
                searchOnLocal(txtSearch.getText().toString());
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override
            public void afterTextChanged(Editable s) { }
        });
        //endregion Handle Search


        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mRecyclerView.setAdapter(mItemAdapter = new ItemAdapter());

        // Queried with an empty search string; if it yields nothing, the server is asked and its
        // success path adds the select-all row instead.
        List<FormListModel> localItems = FormListLocal.select(mContext, "");

        if(localItems.size() == 0){
            selectFromServer(false);
        }
        else{
            if(mAllowSelectAll)
                mItems.add(getItemSelectAll());

            mItems.addAll(localItems);
            mItemAdapter.notifyDataSetChanged();
        }
        // A swipe passes true, so no loading row is added and the search box stays enabled.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        return view;
    }
    public void searchOnLocal(String search){
        // Cleared and notified first so the adapter sees an empty list before the filtered results
        // arrive.
        mItems.clear();
        mItemAdapter.notifyDataSetChanged();

        List<FormListModel> localItems = FormListLocal.select(mContext, search);
        // The select-all row is added ahead of the results even when the search matches nothing.
        if(mAllowSelectAll)
            mItems.add(getItemSelectAll());

        mItems.addAll(localItems);
        mItemAdapter.notifyDataSetChanged();
    }
    private void selectFromServer(boolean isSwipe){
        // For a first load, a null row shows the spinner and the search box is disabled, since a
        // search would call searchOnLocal, clear mItems and drop the loading row mid-request.
        if(!isSwipe){
            // A null entry shows the loading row
            mItems.add(null);
            mItemAdapter.notifyDataSetChanged();
            txtSearch.setEnabled(false);
        }

        // The returned WebService is kept so onDestroy can cancel the request.
        mWebService = Form.select(mActivity, new Form.selectFromServerCallback() {
            @Override
            public void success(List<FormListModel> formListModels) {
                // The callback may arrive off the main thread, so list and view changes are posted
                // to the UI thread.
                mActivity.runOnUiThread(() -> {
                    txtSearch.setEnabled(true);
                    if(isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);

                    // Clearing removes the loading row along with any older entries before the
                    // fresh list is built.
                    mItems.clear();
                    if(mAllowSelectAll)
                        mItems.add(getItemSelectAll());

                    mItems.addAll(formListModels);

                    mItemAdapter.notifyDataSetChanged();
                });
                // Runs outside the posted block; storing the forms lets later opens and local
                // searches find them without a server call.
                FormListLocal.insertAll(mContext, formListModels);
                AnalyticsUtility.setEvent(mActivity, "Form", "View Form Name");
            }

            @Override
            public void error(String msg) {
                // Stops the swipe spinner, or removes the loading row and re-enables search.
                mActivity.runOnUiThread(() -> {
                    if(isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                    else {
                        // List.remove(Object) drops the first null, which is the single loading
                        // row added by this non-swipe call.
                        mItems.remove(null);
                        mItemAdapter.notifyDataSetChanged();
                        txtSearch.setEnabled(true);
                    }
                });
            }
        });
    }
    /**
     * Builds the synthetic first row: id 0, the localized select-all title, not public, zero
     * values and a gray icon color.
     */
    private FormListModel getItemSelectAll(){
        FormListModel m = new FormListModel();
        m.id = 0;
        m.title = getString(R.string.abc_select_all);
        m.isPublic = false;
        m.formValueCount = 0;
        m.color = Color.GRAY;
        return m;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels an in-flight request so its callback does not run after the fragment is
        // destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested on the window before any content is set, so the dialog
        // shows no system title bar.
        if(dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Set Dialog Cancelable (Touch outside)
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
    /**
     * Renders mItems with two row kinds, chosen per position by whether the entry is null.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // A null entry, such as the one added while loading, maps to the spinner row.
            if(mItems.get(position) == null)
                return VIEW_TYPE_LOADING;

            return VIEW_TYPE_ITEM;
        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if(viewType == VIEW_TYPE_ITEM){
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_form_list_item, parent, false);

                return new ItemViewHolder(view);
            }
            else if(viewType == VIEW_TYPE_LOADING ){
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);

                return new LoadingViewHolder(view);
            }

            return null;
        }
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder)
            {
                FormListModel model = mItems.get(position);
                ItemViewHolder viewHolder = (ItemViewHolder) holder;

                FontFace.instance.setFont(viewHolder.txtTitle, model.title);

                viewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(f -> {
                    // The clipboard icon is tinted with the form's own color, so the select-all
                    // row shows gray.
                    f.setColorList(ColorStateList.valueOf(model.color));
                    return null;
                }));

                // The listener receives the bound model, including the synthetic select-all entry,
                // and the dialog is dismissed only after a listener has been called.
                viewHolder.item.setOnClickListener(v -> {
                    if(mListener != null) {
                        mListener.select(model);
                        getDialog().dismiss();
                    }
                });
            }
            else if (holder instanceof LoadingViewHolder)
            {
                // Nothing is bound for the loading row; its spinner comes from the inflated
                // layout.
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }
        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the row's clickable container, icon and title views so binding avoids repeated
         * lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout item;
            public ImageView imgIcon;
            public TextView txtTitle;

            public ItemViewHolder(View view) {
                super(view);

                item = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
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
}
