/*
 * Shows a searchable list of cached places in a dialog and hands the tapped one to a listener. The
 * list is read from the local table when the dialog opens. If that table is empty, or when the
 * user swipes to refresh, the list is fetched from the server, stored locally, then re-read with
 * the current search text. Typing in the search box re-queries the local table on every change.
 * mItems is shared with the inner adapter, where a null entry stands for a loading row shown
 * during the first fetch.
 */
package com.zenrobex.crm.Module.Place;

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
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;

import java.util.ArrayList;
import java.util.List;

public class PlaceSelectDialog extends DialogFragment {
    Context mContext;
    Activity mActivity;
    EditText txtSearch;

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    SwipeRefreshLayout mSwipeRefreshLayout;
    /**
     * Reassigned once in onCreateView and afterwards only changed in place, since the adapter
     * reads this field on every call.
     */
    List<Place> mItems = new ArrayList<>();

    /**
     * May stay null; then tapping a row does nothing and the dialog stays open.
     */
    Listener mListener;

    public static PlaceSelectDialog newInstance() {
        return new PlaceSelectDialog();
    }

    public PlaceSelectDialog setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    public interface Listener {
        void select(Place place);
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_select_place, container, false);
        mActivity = getActivity();
        mContext = mView.getContext();

        Toolbar toolbar = (Toolbar) mView.findViewById(R.id.toolbar);
        TextView toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle, getString(R.string.abc_select_place));

        ImageView btnSearchImg = (ImageView) mView.findViewById(R.id.btnSearchImg);
        btnSearchImg.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_search).apply(
                        drawable -> {
                            drawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                            drawable.setSizeXPx(56);
                            drawable.setSizeYPx(56);
                            return null;
                        }
                )
        );
        txtSearch = (EditText) mView.findViewById(R.id.txtSearch);
        FontFace.instance.setFont(txtSearch);
        txtSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Runs a fresh local query on every character change, using the field's full
                // current text.
                getData(txtSearch.getText().toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) mView.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = (RecyclerView) mView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        mSwipeRefreshLayout.setOnRefreshListener(() -> {
            // Passes true so the rows already shown stay in place while the swipe spinner turns.
            selectFromServer(true);
        });

        // Replaces the initial empty list with the cached rows. An empty cache triggers a first
        // server fetch, which swaps the list for the loading row.
        mItems = PlaceLocal.selectAll(mContext);
        if (mItems.isEmpty()) {
            selectFromServer(false);
        }
        return mView;
    }
    // get data ----------------------------------------------------------------------------------

    public void getData(String text) {
        // Runs a like-search on name and number. The list is cleared and refilled in place so the
        // adapter sees the new rows, and this also drops any loading placeholder.
        List<Place> places = PlaceLocal.select(mContext, text);

        mItems.clear();
        mItems.addAll(places);
        mItemAdapter.notifyDataSetChanged();
    }
    // select from server ------------------------------------------------------------------------

    private void selectFromServer(boolean isRefresh) {
        // For the first load, the list becomes a single null entry, so the adapter draws a
        // progress wheel until the fetch ends.
        if (!isRefresh) {
            mItems.clear();
            mItems.add(null);
        }

        Place.select(mActivity, new Place.selectFromServerCallback() {
            @Override
            public void success(List<Place> result) {
                // Posted to the UI thread because it touches the refresh view and the adapter. The
                // local table is overwritten with the server list before getData re-reads it with
                // the current search text, so any filter already typed still applies.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    PlaceLocal.insertAll(mContext, result);
                    getData(txtSearch.getText().toString());
                });
                // The analytics event is sent from the callback's own thread, outside the posted
                // block.
                AnalyticsUtility.setEvent(mActivity,"place","get List place");
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // drop the loading row, if there is one
                    mItems.remove(null);
                    // The adapter is refreshed even after a failed refresh, where no null row was
                    // added and remove changes nothing.
                    mItemAdapter.notifyDataSetChanged();
                });

            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            // The title bar has to be dropped from the window before any content is set, and
            // DialogFragment sets content only after onCreateDialog returns.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // A touch outside the dialog cancels it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    // Adapter -------------------------------------------------------------------------------------

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout item;
            public TextView txtPlaceName;
            public TextView txtPlaceParentName;
            public TextView txtPlaceNumber;

            public ItemViewHolder(View view) {
                super(view);
                item=(RelativeLayout)view.findViewById(R.id.item);
                txtPlaceName=(TextView)view.findViewById(R.id.txtPlaceName);
                txtPlaceParentName=(TextView)view.findViewById(R.id.txtPlaceParentName);
                txtPlaceNumber=(TextView)view.findViewById(R.id.txtPlaceNumber);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        @Override
        public int getItemViewType(int position) {
            // A null entry in mItems is the loading placeholder; every other entry is a real
            // place.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder = null;
            // Only the two view types returned by getItemViewType reach here, and each inflates
            // its own layout.
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_select_place_item, parent, false);
                viewHolder = new ItemViewHolder(view);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                viewHolder = new LoadingViewHolder(view);
            }
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only real place rows are bound; the loading holder is cast but otherwise left as
            // inflated.
            if (holder instanceof ItemViewHolder) {
                Place item = mItems.get(position);
                ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
                FontFace.instance.setFont(itemViewHolder.txtPlaceName,item.name);
                FontFace.instance.setFont(itemViewHolder.txtPlaceNumber,item.number);
                FontFace.instance.setFont(itemViewHolder.txtPlaceParentName, item.parentName);

                // The listener gets the Place captured for this position, then the dialog closes.
                // mListener is checked at tap time, so setting it after the dialog opens still
                // works.
                itemViewHolder.item.setOnClickListener(view -> {
                    if (mListener != null){
                        mListener.select(item);
                        getDialog().dismiss();
                    }
                });
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            // The loading placeholder counts as a row, so the first load shows exactly one item.
            return mItems.size();
        }
    }
}
