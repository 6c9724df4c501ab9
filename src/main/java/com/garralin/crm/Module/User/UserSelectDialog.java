/*
 * Shows a dialog that lists users and returns the choice through Listener, either one user on a
 * row tap or several checked users confirmed by a toolbar check icon. The list is first filled
 * from the local cache through UserLocal.selectAll. If the cache holds no real users, or on
 * swipe-to-refresh, selectFromServer fetches users, swaps them into mItems on the UI thread and
 * writes them to the cache. mItems is shared by the dialog and its inner ItemAdapter, which tracks
 * checked rows by position. Callers build the dialog with newInstance, attach a listener with
 * setListener, then show it; without a listener, selecting does not close the dialog.
 */
package com.garralin.crm.Module.User;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.TutorialSequence;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserSelectDialog extends DialogFragment {

    // region ==================================================================================== Interface
    public interface Listener {
        /**
         * In single mode the list holds exactly one user; in multiSelect it holds one or more.
         */
        void select(List<User> items);
    }
    // endregion Interface

    //region ==================================================================================== Enum
    public enum selectMode {
        /**
         * single picks on the first row tap; multiSelect shows checkboxes and a confirm icon.
         */
        single,
        multiSelect
    }
    //endregion

    //region ==================================================================================== Member Variables
    private List<User> mItems = new ArrayList<>();

    /**
     * Stays null until setListener is called, and it is not stored in the arguments Bundle, so a
     * recreated fragment has no listener until one is set again.
     */
    private Listener mListener;

    private Context mContext;
    private Activity mActivity;
    private ItemAdapter mItemAdapter;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ImageView imgIcon;
    private selectMode mMode;
    /**
     * The latest server request, kept so it can be cancelled on refresh or on destroy.
     */
    private WebService mWebService;

    /**
     * The key strings only need to differ from each other; each constant is used both for writing
     * in newInstance and for reading in onCreate, so each value is read back under the key it was
     * written with.
     */
    private static String ARG_PLEASE_SELECT = "ARG_MODE";
    private static String ARG_MODE = "ARG_SHOW_PLEASE_SELECT";
    private boolean mShowPleaseSelect;
    //endregion

    //region ==================================================================================== Constructor

    public static UserSelectDialog newInstance(selectMode mode) {
        // Defaults to no placeholder row.
        return newInstance(mode, false);
    }

    public static UserSelectDialog newInstance(selectMode mode, boolean showPleaseSelect) {

        UserSelectDialog selectDialog = new UserSelectDialog();

        Bundle arguments = new Bundle();
        arguments.putSerializable(ARG_MODE, mode);
        // The boolean is boxed and stored as a Serializable; getBoolean in onCreate reads it back
        // as a primitive.
        arguments.putSerializable(ARG_PLEASE_SELECT, showPleaseSelect);

        selectDialog.setArguments(arguments);

        return selectDialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments mMode stays null, which the adapter treats as single mode, and the
        // check icon is never set up.
        if (getArguments() != null) {
            mMode = (selectMode) getArguments().getSerializable(ARG_MODE);
            mShowPleaseSelect = getArguments().getBoolean(ARG_PLEASE_SELECT);
        }
    }

    /**
     * Returns this so the call can be chained after newInstance.
     */
    public UserSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }
    //endregion

    //region ==================================================================================== onCreateView
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog_select_user, container, false);

        mActivity = getActivity();

        mContext = view.getContext();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);

        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_user));

        mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // mItems is a field, so it is cleared first to keep a repeated onCreateView from
        // duplicating rows.
        mItems.clear();
        // When present, the placeholder always sits at index 0, ahead of the cached users.
        if (mShowPleaseSelect) {
            mItems.add(pleaseSelectItem());
        }
        mItems.addAll(UserLocal.selectAll(mContext));

        // Asks the server when the cache has no users: a size of 0 without the placeholder, or a
        // size of 1 with it, where the placeholder is the only row.
        if (mItems.size() == 0 || (mShowPleaseSelect && mItems.size() == 1)) {
            selectFromServer();
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer();
            }
        });

        // Only multiSelect needs the confirm icon; in single mode imgIcon stays null.
        if (mMode == selectMode.multiSelect) {

            imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

            IconicsDrawable iconicsDrawable = new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_check)
                    .actionBar()
                    .color(Color.WHITE);

            imgIcon.setImageDrawable(iconicsDrawable);

            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    List<User> selectedItems = mItemAdapter.getSelectedUsers();
                    // Confirming with nothing checked shows a toast, with a duration argument of
                    // 2000, and keeps the dialog open.
                    if (selectedItems.size() == 0) {
                        Utility.showToast(mContext, getString(R.string.abc_please_select_user), 2000);
                        return;
                    }

                    if (mListener != null) {
                        mListener.select(selectedItems);
                        getDialog().dismiss();
                    }
                }
            });
        }


        return view;
    }
    //endregion

    //region ==================================================================================== onDestroy
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the outstanding server request when the fragment is destroyed.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }
    //endregion

    //region ==================================================================================== pleaseSelectItem
    private User pleaseSelectItem() {
        // cust_code keeps its default value and the code and picture are empty; the placeholder
        // reaches the listener like any other user if it is tapped or checked.
        User user = new User();
        user.name = getString(R.string.abc_please_select);
        user.user_code = "";
        user.picture = "";
        return user;
    }
    //endregion

    //region ==================================================================================== showTutorial
    private void showTutorial(){

        // The tutorial points at the confirm icon, which exists only in multiSelect, and this
        // method is called each time a checkbox becomes checked.
        TutorialSequence.newInstance("user_select_dialog",mActivity)
                .add(TutorialSequence.createTutorial(imgIcon
                        ,getString(R.string.abc_select_user)
                        , getString(R.string.abc_select_user_help)
                        , getString(R.string.abc_ok)
                        , ""
                        , 1
                        , 3))
                .show();
    }
    //endregion

    //region ==================================================================================== selectFromServer
    private void selectFromServer() {
        // Each call cancels the previous request before replacing mWebService, so onDestroy only
        // needs to cancel the latest request.
        if (mWebService != null) {
            mWebService.cancel();
        }
        // Changes to the views and the list are posted with runOnUiThread before they touch the
        // refresh layout or the adapter.
        mWebService = User.select(mActivity, new User.selectFromServerCallback() {
            @Override
            public void success(final List<User> items) {
                // UI Thread

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update UI
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The list is rebuilt the same way as in onCreateView, placeholder first.
                        // The checked map is cleared because its position keys would point at
                        // different users after the swap.
                        mItems.clear();
                        if (mShowPleaseSelect) {
                            mItems.add(pleaseSelectItem());
                        }
                        mItems.addAll(items);
                        mItemAdapter.mCheckedItems.clear();
                        mItemAdapter.notifyDataSetChanged();
                    }
                });

                // The cache write runs on the thread that called success, outside the posted
                // Runnable. A failed fetch never changes the cache, and a successful one replaces
                // it completely.
                UserLocal.insertAll(mContext, items);
            }

            @Override
            public void error(String message) {
                // UI Thread
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Update UI
                        mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
    //endregion

    //region ==================================================================================== onCreateDialog

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // Touching outside the dialog cancels it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
    //endregion

    //region ==================================================================================== ItemAdapter
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        //region ==================================================================================== Member Variables
        private Map<Integer, User> mCheckedItems = new HashMap<>();
        //endregion

        //region ==================================================================================== Recycle View
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_select_user_item, parent, false);

            // create ViewHolder
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            // Position 0 may be the placeholder, which is bound like any other user, with an empty
            // picture.
            final User item = mItems.get(position);
            final ItemViewHolder v = (ItemViewHolder) holder;

            FontFace.instance.setFont(v.txtUserName, item.name);

            User.setUserPicture(mContext, v.imgProfile, item.picture);

            if (mMode == selectMode.multiSelect) {

                v.checkBox.setVisibility(View.VISIBLE);

                // The checked state comes from mCheckedItems rather than the recycled view,
                // because a CheckBox reused for another row would otherwise keep its old state.
                v.checkBox.setChecked(mCheckedItems.containsKey(position));

                // checkBox Click
                v.checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // The click has already toggled the box, so isChecked reports the new
                        // state: checked stores the position, unchecked removes it.
                        if (v.checkBox.isChecked()) {
                            mCheckedItems.put(position, item);
                            showTutorial();
                        } else {
                            removeCheckedItem(position);
                        }

                    }
                });

            } else {
                v.checkBox.setVisibility(View.GONE);

                // Item Click
                v.item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Tapping any row, the placeholder included, sends that single user and
                        // closes the dialog.
                        List<User> selectedItem = new LinkedList<>();
                        selectedItem.add(item);

                        if (mListener != null) {
                            mListener.select(selectedItem);
                            getDialog().dismiss();
                        }
                    }
                });

            }

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
        //endregion

        //region ==================================================================================== public
        public List<User> getSelectedUsers() {

            List<User> selectedItems = new LinkedList<>();

            // The order follows HashMap iteration, not list order: with positions 5 and 2 checked,
            // the order of the two users is not tied to their rows.
            for (Map.Entry<Integer, User> item : mCheckedItems.entrySet()) {
                selectedItems.add(item.getValue());
            }

            return selectedItems;
        }

        //endregion

        //region ==================================================================================== private
        private void removeCheckedItem(int position) {

            // Removes the entry whose key equals position and does nothing if that position was
            // never checked.
            Iterator<Map.Entry<Integer, User>> iterator = mCheckedItems.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<Integer, User> item = iterator.next();
                int key = item.getKey();

                if (key == position) {
                    iterator.remove();
                    break;
                }
            }
        }
        //endregion

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout item;

            public TextView txtUserName;
            public CircularImageView imgProfile;
            public CheckBox checkBox;

            public ItemViewHolder(View itemView) {
                super(itemView);

                // Each field is looked up once by its layout id when the holder is created, then
                // reused on every bind.
                item = (RelativeLayout) itemView.findViewById(R.id.item);
                txtUserName = (TextView) itemView.findViewById(R.id.txtUsername);
                imgProfile = (CircularImageView) itemView.findViewById(R.id.imgProfile);
                checkBox = (CheckBox) itemView.findViewById(R.id.checkBox);
            }
        }
    }
    //endregion
}
