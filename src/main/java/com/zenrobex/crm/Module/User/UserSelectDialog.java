/*
 * Shows a dialog listing users for picking one or several, and hands the choice to a Listener. The
 * list is filled first from the UserLocal cache, and is fetched from the server when that cache
 * holds no real users or when the user swipes to refresh. Each successful fetch replaces the list,
 * clears all checks and overwrites the cache. In single mode tapping a row returns it at once; in
 * multiSelect mode rows get check boxes and a check icon returns the checked users. Selections are
 * delivered, and the dialog dismissed, only after setListener has been called.
 */
package com.zenrobex.crm.Module.User;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.CheckBox;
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
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.TutorialSequence;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserSelectDialog extends DialogFragment {

    /**
     * These two constants are used only as Bundle keys in newInstance and onCreate, and each value
     * is read back under the same constant it was stored with.
     */
    private static String ARG_MODE = "ARG_SHOW_PLEASE_SELECT";
    private static String ARG_PLEASE_SELECT = "ARG_MODE";
    private Activity mActivity;
    private Context mContext;
    private WebService mWebService;

    private Listener mListener;
    /**
     * Backing list for the adapter; when mShowPleaseSelect is true, index 0 holds a placeholder
     * row and the real users follow it.
     */
    private List<User> mItems = new ArrayList<>();
    private selectMode mMode;
    private ItemAdapter mItemAdapter;
    private boolean mShowPleaseSelect;

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ImageView imgIcon;

    public enum selectMode {
        single, multiSelect
    }

    public interface Listener {
        void select(List<User> users);
    }

    /**
     * Defaults to no placeholder row.
     */
    public static UserSelectDialog newInstance(selectMode mode) {
        return newInstance(mode, false);
    }

    public static UserSelectDialog newInstance(selectMode mode, boolean showPleaseSelect) {
        UserSelectDialog mDialog = new UserSelectDialog();

        Bundle args = new Bundle();
        args.putSerializable(ARG_MODE, mode);
        args.putSerializable(ARG_PLEASE_SELECT, showPleaseSelect);
        mDialog.setArguments(args);
        return mDialog;
    }

    public UserSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments mMode stays null, which the adapter treats as single mode because only
        // multiSelect is tested.
        if (getArguments() != null) {
            mMode = (selectMode) getArguments().getSerializable(ARG_MODE);
            mShowPleaseSelect = getArguments().getBoolean(ARG_PLEASE_SELECT);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View mView = inflater.inflate(R.layout.dialog_select_user, container, false);

        mActivity = getActivity();
        mContext = mView.getContext();

        //<editor-fold desc="Toolbar">
        Toolbar toolbar = mView.findViewById(R.id.toolbar);
        TextView txtTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_select_user));
        //</editor-fold>

        //<editor-fold desc="RecycleView">
        mSwipeRefreshLayout = mView.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = mView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        //</editor-fold>

        //<editor-fold desc="Data">
        mItems.clear();
        if (mShowPleaseSelect) {
            mItems.add(pleaseSelectItem());
        }
        mItems.addAll(UserLocal.selectAll(mContext));

        // nothing cached locally yet: load from the server
        if (mItems.isEmpty() || (mShowPleaseSelect && mItems.size() == 1)) {
            // With the placeholder on, an empty cache still leaves one row, so size 1 also counts
            // as empty: 0 cached users plus the placeholder gives size 1 and triggers the fetch.
            selectFromServer();
        }
        //</editor-fold>

        mSwipeRefreshLayout.setOnRefreshListener(this::selectFromServer);

        // Only multiSelect needs the confirm icon; in single mode imgIcon stays null, and
        // showTutorial, which uses it, is reached only from check boxes that exist only in
        // multiSelect.
        if (mMode == selectMode.multiSelect) {
            imgIcon = mView.findViewById(R.id.imgIcon);

            IconicsDrawable mIconicsDrawable = new IconicsDrawable(mActivity,
                    GoogleMaterial.Icon.gmd_check).apply(drawable -> {
                drawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                // The size is 56 by 56 raw pixels, not scaled by screen density.
                drawable.setSizeXPx(56);
                drawable.setSizeYPx(56);
                return null;
            });

            imgIcon.setImageDrawable(mIconicsDrawable);
            imgIcon.setOnClickListener(view -> {
                List<User> users = mItemAdapter.getSelectedUsers();
                // An empty selection keeps the dialog open and shows a 2000 ms toast instead of
                // calling the listener.
                if (users.isEmpty()) {
                    Utility.showToast(mContext, getString(R.string.abc_please_select_user), 2000);
                } else {
                    if (mListener != null) {
                        mListener.select(users);
                        getDialog().dismiss();
                    }
                }
            });
        }

        return mView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any fetch still pending when the fragment is destroyed.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    //<editor-fold desc="Support functions">
    private User pleaseSelectItem() {
        User mUser = new User();
        mUser.name = getString(R.string.abc_please_select);
        mUser.user_code = "";
        mUser.picture = "";
        return mUser;
    }

    private void showTutorial() {
        TutorialSequence.newInstance("user_select_dialog", mActivity)
                .add(TutorialSequence.createTutorial(imgIcon
                        , getString(R.string.abc_select_user)
                        , getString(R.string.abc_select_user_help)
                        , getString(R.string.abc_ok)
                        , ""
                        , 1
                        , 3))
                .show();
    }

    /**
     * Each call cancels the previous request before replacing mWebService, so onDestroy needs to
     * cancel only the latest request.
     */
    private void selectFromServer() {
        if (mWebService != null) {
            mWebService.cancel();
        }
        mWebService = User.select(mActivity, new User.selectFromServerCallback() {
            @Override
            public void success(List<User> users) {
                // List and adapter changes are posted with runOnUiThread, since a RecyclerView
                // adapter must be changed on the UI thread.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    mItems.clear();
                    if (mShowPleaseSelect) {
                        mItems.add(pleaseSelectItem());
                    }
                    mItems.addAll(users);
                    // Checks are keyed by position, so they are cleared whenever the list is
                    // replaced; otherwise old positions would mark different users.
                    mItemAdapter.mCheckedItems.clear();
                    mItemAdapter.notifyDataSetChanged();
                });

                // The cache write runs outside the UI-thread block, on whichever thread calls
                // success, and replaces the whole table with the fetched list.
                UserLocal.insertAll(mContext, users);
            }

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(() -> {
                    // On error the current list and checks are kept; only the refresh spinner
                    // stops.
                    mSwipeRefreshLayout.setRefreshing(false);
                });
            }
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null) {
            // The no-title feature must be requested before the dialog's content is set, which is
            // why it is done here rather than in onCreateView.
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }
    //</editor-fold>

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Maps adapter position to the checked user; getSelectedUsers reads this HashMap's values,
         * so the returned order need not match the list order.
         */
        private final Map<Integer, User> mCheckedItems = new HashMap<>();

        public ItemAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int type) {
            View mView = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.layout_select_user_item, viewGroup, false);
            return new ItemViewHolder(mView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            User mUser = mItems.get(position);
            ItemViewHolder vh = (ItemViewHolder) viewHolder;

            FontFace.instance.setFont(vh.txtUserName, mUser.name);

            User.setUserPicture(mContext, vh.imgProfile, mUser.picture);

            if (mMode == selectMode.multiSelect) {
                vh.checkBox.setVisibility(View.VISIBLE);
                // Row views are recycled, so the check state is restored from mCheckedItems on
                // every bind instead of relying on the box's previous state.
                vh.checkBox.setChecked(mCheckedItems.containsKey(position));
                // position and mUser are captured at bind time; this holds because the list
                // changes only through notifyDataSetChanged, which rebinds every row.
                vh.checkBox.setOnClickListener(v -> {
                    if (vh.checkBox.isChecked()) {
                        mCheckedItems.put(position, mUser);
                        // The tutorial is requested on every check, not just the first one.
                        showTutorial();
                    } else {
                        removeCheckedItem(position);
                    }
                });
            } else {
                vh.checkBox.setVisibility(View.GONE);
                // In single mode one tap returns a one-element list and closes the dialog; with no
                // listener set, the tap does nothing visible.
                vh.item.setOnClickListener(v -> {
                    List<User> users = new LinkedList<>();
                    users.add(mUser);

                    if (mListener != null) {
                        mListener.select(users);
                        getDialog().dismiss();
                    }
                });
            }
        }

        public List<User> getSelectedUsers() {
            List<User> selectedUsers = new LinkedList<>();
            for (Map.Entry<Integer, User> entry : mCheckedItems.entrySet()) {
                selectedUsers.add(entry.getValue());
            }

            return selectedUsers;
        }

        private void removeCheckedItem(int position) {
            Iterator<Map.Entry<Integer, User>> iter = mCheckedItems.entrySet().iterator();
            while (iter.hasNext()) {
                Map.Entry<Integer, User> entry = iter.next();
                // The Integer key is unboxed for ==, so values are compared, not references; the
                // loop stops after the single match because positions are unique keys.
                if (entry.getKey() == position) {
                    iter.remove();
                    break;
                }
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds the four row views, found once per inflated layout, so that binding avoids
         * repeated lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout item;
            public CheckBox checkBox;
            public TextView txtUserName;
            public ImageView imgProfile;

            public ItemViewHolder(View mView) {
                super(mView);

                item = mView.findViewById(R.id.item);
                txtUserName = mView.findViewById(R.id.txtUsername);
                imgProfile = mView.findViewById(R.id.imgProfile);
                checkBox = mView.findViewById(R.id.checkBox);
            }
        }
    }

}
