/*
 * A dialog that lets the user pick a place from the local cache. On open it lists every cached
 * place; when the cache is empty, it fetches from the server while a loading row is shown. Each
 * change to the search text re-queries the local table. A swipe refresh fetches from the server
 * again, replaces the cache and reapplies the current search. Tapping a row hands the `Place` to
 * the listener and closes the dialog. The adapter reads the shared `mItems` list, in which a null
 * element stands for the loading row.
 */
package com.garralin.crm.Module.Place;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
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

import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class PlaceSelectDialog extends DialogFragment {
    Context mContext;
    Activity mActivity;
    EditText txtSearch;
    SwipeRefreshLayout mSwipeRefreshLayout;
    ItemAdapter mItemAdapter;

    RecyclerView mRecyclerView;
    /**
     * Read directly by `ItemAdapter` through this field. `onCreateView` replaces the list object;
     * later updates clear and refill it in place.
     */
    List<Place> mItems = new ArrayList<>();
    Listener mListener;

    static public PlaceSelectDialog newInstance() {
        return new PlaceSelectDialog();
    }

    /**
     * Returns this so it can be chained after `newInstance`. With no listener set, a tap does
     * nothing and the dialog stays open.
     */
    public PlaceSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void select(Place item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_select_place, container, false);

        mActivity = getActivity();
        mContext = v.getContext();
        Toolbar toolBar = (Toolbar) v.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolBar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_select_place));

        ((ImageView)v.findViewById(R.id.btnSearchImg)).setImageDrawable( new IconicsDrawable( mContext, GoogleMaterial.Icon.gmd_search).actionBar().colorRes(R.color.colorGray) );

        txtSearch = (EditText) v.findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs a new database query on every keystroke; the current field text is used as
                // a whole, not just the changed part.
                getData(txtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // A refresh keeps the current rows on screen (no loading row) until the server answers.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        // Assigned before the adapter first lays out, so the adapter, which reads `mItems` through
        // the field, shows this list without a notify.
        mItems = PlaceLocal.selectAll(mContext);
        // An empty cache means nothing has been fetched yet, so the first fetch starts right away.
        if (mItems.size() == 0) {
            selectFromServer(false);
        }

        return v;
    }

    /**
     * Clears and refills the existing list instead of replacing it, so the adapter keeps reading
     * the same object. The clear also removes any loading row.
     */
    public void getData(String param) {
        List<Place> items = PlaceLocal.select(mContext, param);
        mItems.clear();
        mItems.addAll(items);

        mItemAdapter.notifyDataSetChanged();
    }

    /**
     * When not refreshing, the list is reduced to a single null element, which the adapter shows
     * as the loading row.
     */
    private void selectFromServer(boolean isRefresh) {
        if (!isRefresh) {
            mItems.clear();
            mItems.add(null);
        }

        Place.select(mActivity, new Place.selectFromServerCallback() {
            @Override
            public void success(final List<Place> items) {

                // The cache write, the list change and the view updates are all done inside this
                // runnable, on the UI thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The cache is replaced before `getData` runs, so the query sees the new
                        // rows, filtered by whatever text is already typed.
                        PlaceLocal.insertAll(mContext, items);
                        getData(txtSearch.getText().toString());
                    }
                });
               AnalyticsUtility.setEvent( mActivity , "place" , "get List place");
            }

            @Override
            public void error(String message) {
                // Stops the swipe indicator and drops the loading row, if there is one.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.remove(null);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }
        });
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);

        // Removes the title bar; `requestFeature` must run before the dialog's content is set.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Shows places and a loading row. The loading row comes from a null element in `mItems`; every
     * other element is a place.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_place_item, parent, false);
                return new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }

            // Only reached for a view type other than the two that `getItemViewType` returns.
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                // Never null here, because null elements get a `LoadingViewHolder` and skip this
                // branch.
                final Place item = mItems.get(position);
                final ItemViewHolder itemHolder = (ItemViewHolder) holder;

                FontFace.instance.setFont(itemHolder.txtPlaceName, item.name);
                FontFace.instance.setFont(itemHolder.txtPlaceNumber, item.number);
                FontFace.instance.setFont(itemHolder.txtPlaceParentName, item.parentName);

                itemHolder.item.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        // The selection is delivered first and the dialog is then dismissed; the
                        // click does nothing while `mListener` is null.
                        if (mListener != null) {
                            mListener.select(item);

                            getDialog().dismiss();
                        }
                    }
                });
            } else if (holder instanceof LoadingViewHolder) {
                // A loading row needs no data; its progress wheel comes from the layout as
                // inflated.
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout item;
            public TextView txtPlaceName;
            public TextView txtPlaceParentName;
            public TextView txtPlaceNumber;

            public ItemViewHolder(View itemView) {
                super(itemView);
                item = (RelativeLayout) itemView.findViewById(R.id.item);
                txtPlaceName = (TextView) itemView.findViewById(R.id.txtPlaceName);
                txtPlaceParentName = (TextView) itemView.findViewById(R.id.txtPlaceParentName);
                txtPlaceNumber = (TextView) itemView.findViewById(R.id.txtPlaceNumber);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = (ProgressWheel) itemView.findViewById(R.id.progressBar1);
            }
        }

    }


}
