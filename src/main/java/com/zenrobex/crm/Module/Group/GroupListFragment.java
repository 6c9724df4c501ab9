/*
 * Shows one level of the customer-group tree, the groups whose parent equals mParentId, and lets
 * the user pick, open, rename or delete them. Rows come from the local table through
 * GroupLocal.select. When that level is empty on view creation, or on swipe-to-refresh,
 * selectFromServer fetches every group, replaces the table through GroupLocal.insertAll and
 * reloads this level. Rename and delete each post their own request and, on success, call
 * selectFromServer again so the list and the table follow the server. mWebService holds the latest
 * request so onDestroy and the loading dialogs can cancel it, and taps go to the Listener given to
 * setListener.
 */
package com.zenrobex.crm.Module.Group;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GroupListFragment extends Fragment {
    static final String ARG_PARENT_ID = "ARG_PARENT_ID";
    static final String ARG_MODE = "ARG_MODE";
    //Variable
    String mParentId;
    Activity mActivity;
    Context mContext;
    /**
     * May stay null, so every click handler checks it before calling.
     */
    Listener mListener;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Replaced, not changed in place, on each reload. The adapter reads this field at bind time,
     * so each swap is followed by notifyDataSetChanged.
     */
    List<Group> mItems = new ArrayList<>();
    /**
     * Only the most recent request is kept. Starting a new one overwrites it, so an earlier
     * request can no longer be cancelled through this field.
     */
    WebService mWebService;
    /**
     * Compared with GroupSelectActivity.MODE_MANAGE to decide whether every row shows the open
     * arrow and whether missing access closes the screen.
     */
    int mMode;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the request in mWebService is cancelled; requests it replaced earlier are not.
        if (mWebService != null)
            mWebService.cancel();
    }

    public GroupListFragment() {
        // Required empty public constructor
    }

    /**
     * The parent id and mode go into the arguments Bundle so a recreated fragment gets the same
     * values, which onCreate reads back.
     */
    public static GroupListFragment newInstance(String parentId, int mode) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;
    }

    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParentId stays null and mMode stays 0.
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
            mMode = getArguments().getInt(ARG_MODE);
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View result = inflater.inflate(R.layout.fragment_group_list, container, false);
        // Every later callback and dialog uses these references, so they are set before anything
        // can start a request.
        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = result.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = result.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The local cache is read first. The server is asked only when this level has no rows, so
        // an empty level triggers a fetch each time the view is created.
        mItems = GroupLocal.select(mContext, mParentId);
        if (mItems.isEmpty())
            selectFromServer(false);

        // A swipe always fetches and passes true so the callbacks stop the refresh spinner.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        return result;
    }

    /**
     * isSwipe only decides whether the refresh indicator is stopped; the request and the reload
     * are the same either way.
     */
    public void selectFromServer(final boolean isSwipe) {
        mWebService = Group.select(mActivity, new Group.selectFromServerCallback() {
            @Override
            public void success(List<Group> data, final boolean hasAccess) {
                mActivity.runOnUiThread(() -> {
                    // The access flag is stored on the current user before the mode check,
                    // whatever the mode.
                    UserCurrent.getInstance().setIsAccessCustomerGroup(hasAccess);
                    // In manage mode without access, a dialog that can't be cancelled is shown and
                    // its OK button finishes the activity. The list is still saved and refreshed
                    // below.
                    if (mMode == GroupSelectActivity.MODE_MANAGE && !hasAccess) {
                        AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                .setMessage(R.string.abc_access_invalid_section)
                                .setCancelable(false)
                                .setPositiveButton(R.string.abc_ok, (dialog, which) -> mActivity.finish())
                                .show();
                        // Fonts are applied after show(), when the dialog's views exist; a failure
                        // here only leaves the default font.
                        try {
                            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
                        } catch (Exception ignored) {
                        }
                    }

                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                    // The whole table is replaced with the full server list, then only the rows
                    // under mParentId are read back. Example: the server returns A (parent P) and
                    // B (parent Q); with mParentId P, the list shows only A, but B is still cached
                    // for its own level.
                    GroupLocal.insertAll(mContext, data);
                    mItems = GroupLocal.select(mContext, mParentId);
                    mItemAdapter.notifyDataSetChanged();
                });
                // Logged right after the UI update is queued, not after it runs.
                AnalyticsUtility.setEvent(mActivity, "CustomerGroup", "get list");
            }

            @Override
            public void error(String message) {
                // On failure the table and the shown list stay as they were.
                mActivity.runOnUiThread(() -> {
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                });
            }
        });
    }

    public interface Listener {
        void select(Group data);

        void selectChild(Group data);
    }

    /**
     * Each code is the string stored as the first element of a long-press menu entry. The menu
     * offers only delete and changeName.
     */
    public enum operation {
        edit("0"), delete("1"), changeName("2");
        private final String text;

        operation(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Reads the outer fragment's mItems each time it binds or counts, so a list swapped in by
     * selectFromServer shows after notifyDataSetChanged.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.layout_group_select_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Group data = mItems.get(position);
            ItemViewHolder itemViewHolder = ((ItemViewHolder) holder);

            FontFace.instance.setFont(itemViewHolder.txtGroupName, data.name);

            // In manage mode every row gets the arrow, even without children. Views are recycled,
            // so the else branch must hide the arrow left by an earlier binding.
            if (data.hasChild || mMode == GroupSelectActivity.MODE_MANAGE) {
                itemViewHolder.openUnderGroup.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_chevron_right).apply(drawable -> {
                    drawable.setColorList(ColorStateList.valueOf(mActivity.getColor(R.color.colorAccent)));
                    return null;
                }));
                Utility.localizeImageView(mContext, itemViewHolder.openUnderGroup);
                itemViewHolder.openUnderGroup.setVisibility(View.VISIBLE);
                itemViewHolder.openUnderGroup.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.selectChild(data);
                });
            } else {
                itemViewHolder.openUnderGroup.setVisibility(View.GONE);
            }

            // Listeners are set again on every bind so a recycled row calls back with its current
            // group, not the one it showed before.
            itemViewHolder.txtGroupName.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.select(data);
            });

            // Builds a menu of entries of the form [operation code, label]. The dialog's which
            // index picks the entry and its code picks the action. Returning true consumes the
            // long press.
            itemViewHolder.txtGroupName.setOnLongClickListener(v -> {
                List<String[]> items = new LinkedList<>();
                items.add(new String[]{operation.delete.toString(), getString(R.string.abc_delete)});
                items.add(new String[]{operation.changeName.toString(), getString(R.string.abc_rename)});

                Utility.createDialog(mActivity, items, (dialog, which) -> {
                    String[] selItem = items.get(which);
                    if (selItem[0].equals(operation.delete.toString()))
                        deleteGrpup(data.code);
                    else if (selItem[0].equals(operation.changeName.toString()))
                        changeName(data.code, data.name);
                });
                return true;
            });
        }

        /**
         * Shows a text field filled with the current name. OK with empty text only closes the
         * dialog; otherwise it posts the new name for code behind a loading dialog that can be
         * cancelled.
         */
        private void changeName(final String code, final String name) {
            int padding = (int) Utility.convertDpToPixel(16, mContext);

            TextView title = new TextView(mActivity);
            title.setTextColor(Color.BLACK);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            title.setPadding(padding, padding, padding, padding);
            FontFace.instance.setFont(title, getString(R.string.abc_rename));

            final EditText editText = new EditText(mActivity);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(name);
            FontFace.instance.setFont(editText);

            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCustomTitle(title)
                    .setCancelable(true)
                    .setView(editText)
                    .setPositiveButton(R.string.abc_ok, (dialog, which) -> {
                        if (!editText.getText().toString().isEmpty()) {
                            DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                            dialogLoading.show(getParentFragmentManager(), "");
                            // The lambda reads mWebService when the user cancels, and by then it
                            // holds the request assigned just below.
                            dialogLoading.setOnCancel(() -> mWebService.cancel());

                            mWebService = WebService.newInstance(mActivity)
                                    .setAction("RVCRM_10_02")
                                    .setParam("code", code)
                                    .setParam("name", editText.getText().toString())
                                    .setCallback(new WebService.Callback() {
                                        @Override
                                        public void success(JSONObject response) {
                                            mActivity.runOnUiThread(() -> {
                                                    dialogLoading.dismiss();
                                                    // The list is fetched again instead of changing the
                                                    // row, so the table and the list follow the server.
                                                    selectFromServer(false);
                                                    // The success snackbar is shown on the activity's
                                                    // mainLayout view after a 500 delay through
                                                    // Utility.setTimeOut.
                                                    Utility.setTimeOut(mActivity, 500, () -> Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_edit_successfully), 3000));
                                            });
                                            AnalyticsUtility.setEvent(mActivity, "CustomerGroup", "Edit Customer Group");
                                        }

                                        @Override
                                        public void error(String message) {
                                            // On error the message is shown and the loading dialog
                                            // closes; the list is not reloaded.
                                            mActivity.runOnUiThread(() -> {
                                                    Utility.showToast(mActivity, message, 1000);
                                                    dialogLoading.dismiss();
                                            });
                                        }
                                    }).post();
                        }
                    })
                    .setNegativeButton(R.string.abc_cancel, (dialog, which) -> {
                    })
                    .show();
            // Applied after show(), when the buttons exist; a failure only leaves the default
            // font.
            try {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
            } catch (Exception ignored) {
            }
        }

        /**
         * Asks for confirmation, then posts the delete for code behind a loading dialog that can
         * be cancelled. On success it fetches the list again; on failure it shows the message in a
         * toast.
         */
        private void deleteGrpup(String code) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_message_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, (dialog, which) -> {
                        DialogLoading dialogLoading =
                                DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                        dialogLoading.show(getParentFragmentManager(), "");
                        // As in changeName, mWebService is read at cancel time and holds the
                        // delete request assigned next.
                        dialogLoading.setOnCancel(() -> mWebService.cancel());

                        mWebService = WebService.newInstance(mActivity)
                                .setAction("RVCRM_10_03")
                                .setParam("code", code)
                                .setCallback(new WebService.Callback() {
                                    @Override
                                    public void success(JSONObject response) {
                                        mActivity.runOnUiThread(() -> {
                                                dialogLoading.dismiss();
                                                // A fresh fetch removes the deleted group from the
                                                // table and from this level.
                                                selectFromServer(false);
                                                Utility.setTimeOut(mActivity, 500, () -> {
                                                    Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_delete_success), 3000);
                                                });
                                        });
                                        AnalyticsUtility.setEvent(mActivity, "CustomerGroup", "delete Customer Group");
                                    }

                                    @Override
                                    public void error(String message) {
                                        mActivity.runOnUiThread(() -> {
                                                Utility.showToast(mActivity, message, 1000);
                                                dialogLoading.dismiss();
                                        });
                                    }
                                }).post();
                    })
                    .setNegativeButton(R.string.abc_no, (dialog, which) -> {
                    })
                    .show();
            try {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
            } catch (Exception ignored) {
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds the name text and the open arrow of one row layout.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtGroupName;
            public ImageView openUnderGroup;

            public ItemViewHolder(View itemView) {
                super(itemView);
                txtGroupName = itemView.findViewById(R.id.txtGroupName);
                openUnderGroup = itemView.findViewById(R.id.openUnderGroup);
            }
        }
    }
}
