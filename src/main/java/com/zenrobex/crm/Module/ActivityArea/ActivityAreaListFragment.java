/*
 * Shows the activity areas stored under one parent as a list, and lets the user open an area,
 * drill into its children, rename it or delete it. The list is read from the local cache made by
 * ActivityAreaLocal, and it is fetched from the server when that cache has no rows for this parent
 * or when the user swipes to refresh. A fetch writes the server's result into the cache and then
 * reads this parent's rows back, so the screen always shows cache contents. Rename and delete each
 * post a request, then run a fresh fetch so the list reflects the change. The mWebService field
 * holds the latest request, so it can be cancelled from the loading dialog or when the fragment is
 * destroyed.
 */
package com.zenrobex.crm.Module.ActivityArea;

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

public class ActivityAreaListFragment extends Fragment {
    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    final static String ARG_PARENT_ID = "ARG_PARENT_ID";
    final static String ARG_MODE = "ARG_MODE";


    /**
     * Parent code whose children are listed; it is the filter passed to ActivityAreaLocal.select.
     */
    String mParentId;
    /**
     * Compared with ActivityAreaSelectActivity.MODE_MANAGE to choose between the access check and
     * showing a chevron on every row.
     */
    int mMode;

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    Listener mListener;
    /**
     * The adapter reads this field on every bind and count, so replacing the list and then calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    List<ActivityArea> mItems = new ArrayList<>();

    Activity mActivity;
    Context mContext;
    /**
     * Holds only the most recently started request, because each fetch, rename or delete
     * overwrites it.
     */
    WebService mWebService;

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels whatever request is still pending, so its callback does not run against a
        // destroyed view.
        if (mWebService != null)
            mWebService.cancel();
    }

    /**
     * Menu actions, keyed by the string code returned by toString; the long-press dialog matches
     * the chosen row on this code rather than on its label.
     */
    public enum operation {
        edit("0"),
        delete("1"),
        changeName("2");
        private final String text;

        operation(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }


    public ActivityAreaListFragment() {
    }

    /**
     * The arguments are stored in a Bundle, so the parent and mode are restored if the system
     * recreates the fragment.
     */
    public static ActivityAreaListFragment newInstance(String parentId, int mode) {
        ActivityAreaListFragment fragment = new ActivityAreaListFragment();

        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Optional; every click handler checks for null, so rows do nothing until a listener is set.
     */
    public void setListener(Listener listener) {
        mListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
            mMode = getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_activityarea_list, container, false);

        mActivity = getActivity();
        mContext = getContext();
        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The cache is shown first, and the network is only used on an empty result. With no
        // cached children, the first load is a fetch without the swipe spinner.
        mItems = ActivityAreaLocal.select(mContext, mParentId);
        if (mItems.isEmpty())
            selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        return view;
    }

    /**
     * isSwipe tells the callbacks whether to stop the refresh spinner, which is only running when
     * the swipe gesture started the fetch.
     */
    public void selectFromServer(final boolean isSwipe) {
        mWebService = ActivityArea.select(mActivity, new ActivityArea.selectFromServerCallback() {
            @Override
            public void success(List<ActivityArea> items, boolean isAccess) {
                // The callbacks post their work with runOnUiThread, because the dialogs, the
                // spinner and the adapter must be touched on the main thread.
                mActivity.runOnUiThread(() -> {
                    // The server's access flag is stored on the current user in every mode; only
                    // manage mode acts on a refusal here.
                    UserCurrent.getInstance().setIsAccessActivityArea(isAccess);

                    if (mMode == ActivityAreaSelectActivity.MODE_MANAGE) {
                        if (!isAccess) {
                            // This dialog cannot be cancelled and its only button closes the host
                            // activity, so a user without access cannot stay on the manage screen.
                            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, (dialog, which) -> {
                                        mActivity.finish();
                                    })
                                    .show();
                            // Any failure while restyling the dialog's views is swallowed, so the
                            // dialog is still shown with the default font.
                            try {
                                View view = alertDialog.findViewById(android.R.id.button1);
                                FontFace.instance.setFont(view);
                                view = alertDialog.findViewById(android.R.id.message);
                                FontFace.instance.setFont(view);
                            } catch (Exception ignore) {
                            }
                        }
                    }
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);

                    // insertAll clears the whole table before inserting, so the server's list
                    // replaces every cached area, not just this parent's children. Re-reading by
                    // mParentId then keeps only this level.
                    ActivityAreaLocal.insertAll(mContext, items);
                    mItems = ActivityAreaLocal.select(mContext, mParentId);
                    mItemAdapter.notifyDataSetChanged();

                });

                // Logged on the callback's thread right after the UI work is posted, so it does
                // not wait for the list to refresh.
                AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Get List");
            }

            @Override
            public void error(String message) {
                // On failure the cached list stays as it was, and only the swipe spinner is
                // stopped.
                mActivity.runOnUiThread(() -> {
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                });
            }
        });
    }

    public interface Listener {
        void select(ActivityArea item);

        void selectChild(ActivityArea parent);
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activityarea_select_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            final ActivityArea item = mItems.get(position);
            final ItemViewHolder viewHolder = (ItemViewHolder) holder;

            FontFace.instance.setFont(viewHolder.txtActivityName, item.name);
            // A chevron is shown when the area has children. In manage mode every row gets one.
            if (item.hasChild || mMode == ActivityAreaSelectActivity.MODE_MANAGE) {
                viewHolder.openUnderActivity.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_chevron_right)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorAccent)));
                            return null;
                        }));
                // Lets the helper adjust the chevron image for the current locale.
                Utility.localizeImageView(mContext, viewHolder.openUnderActivity);

                viewHolder.openUnderActivity.setVisibility(View.VISIBLE);
                viewHolder.openUnderActivity.setOnClickListener(v -> {
                    if (mListener != null)
                        mListener.selectChild(item);
                });
            } else {
                // Visibility must be reset in both branches, because recycled holders keep the
                // state of the row they showed before.
                viewHolder.openUnderActivity.setVisibility(View.GONE);
            }

            viewHolder.txtActivityName.setOnClickListener(v -> {
                if (mListener != null)
                    mListener.select(item);
            });

            // The menu offers delete and rename only. Returning true consumes the long press,
            // so lifting the finger does not fire the click listener above.
            viewHolder.txtActivityName.setOnLongClickListener(v -> {
                // Each entry is {action code, label}. The dialog's index "which" selects the pair,
                // and its code picks the action.
                final List<String[]> items = new LinkedList<>();

                items.add(new String[]{operation.delete.toString(), getString(R.string.abc_delete)});
                items.add(new String[]{operation.changeName.toString(), getString(R.string.abc_rename)});

                Utility.createDialog(mActivity, items, (dialog, which) -> {
                    final String[] selItem = items.get(which);
                    if (selItem[0].equals(operation.delete.toString())) {
                        deleteActivityArea(item.code);
                    } else if (selItem[0].equals(operation.changeName.toString())) {
                        changeName(item.code, item.name);
                    }
                });

                return true;
            });
        }

        /**
         * Asks for a new name in a dialog prefilled with the current one, then posts it and
         * reloads the list.
         */
        private void changeName(final String code, final String name) {

            int paddingDp = 16;//in dp
            // For example, 16 dp becomes 32 px on a screen with a density of 2.0; this pixel value
            // pads the title on all four sides.
            int paddingPixel = (int) Utility.convertDpToPixel(paddingDp, mContext);


            final TextView textView = new TextView(mActivity);
            textView.setTextColor(Color.BLACK);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            textView.setPadding(paddingPixel, paddingPixel, paddingPixel, paddingPixel);
            FontFace.instance.setFont(textView, getString(R.string.abc_rename));

            final EditText editText = new EditText(mActivity);
            editText.setInputType(InputType.TYPE_CLASS_TEXT);
            editText.setText(name);
            FontFace.instance.setFont(editText);


            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setCustomTitle(textView)
                    .setCancelable(true)
                    .setView(editText)
                    .setPositiveButton(R.string.abc_ok, (dialog, which) -> {
                        // An empty name sends nothing, and the dialog simply closes.
                        if (!editText.getText().toString().isEmpty()) {
                            DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                            dialogLoading.show(getParentFragmentManager(), "");
                            // The lambda reads mWebService when the user cancels, so it reaches
                            // the request assigned just below, not the one that was there before.
                            dialogLoading.setOnCancel(() -> mWebService.cancel());

                            mWebService = WebService.newInstance(mActivity)
                                    .setAction("RVCRM_11_02")
                                    .setParam("code", code)
                                    .setParam("name", editText.getText().toString())
                                    .setCallback(new WebService.Callback() {
                                        @Override
                                        public void success(JSONObject jsonObject) {
                                            mActivity.runOnUiThread(() -> {
                                                dialogLoading.dismiss();
                                                // Starts a fresh fetch, which replaces mWebService
                                                // and rewrites the cache with the server's data,
                                                // including the new name.
                                                selectFromServer(false);

                                                // The snackbar shows after a 500 ms delay, for 3000
                                                // ms, on the activity's mainLayout view.
                                                Utility.setTimeOut(mActivity, 500, () -> {
                                                    Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_edit_successfully), 3000);
                                                });
                                            });

                                            AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Edit Activity Area");
                                        }

                                        @Override
                                        public void error(String message) {
                                            mActivity.runOnUiThread(() -> {
                                                // The server's message is shown for 1000 ms. The
                                                // list is not reloaded, so it keeps the old name.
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

            try {
                View view;
                view = alertDialog.findViewById(android.R.id.button1);
                FontFace.instance.setFont(view);
                view = alertDialog.findViewById(android.R.id.button2);
                FontFace.instance.setFont(view);
            } catch (Exception ignore) {
            }
        }

        /**
         * Confirms, then posts the deletion of the area with this code. On success it reloads the
         * list in the same way changeName does.
         */
        private void deleteActivityArea(final String code) {
            AlertDialog alertDialog = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_message_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, (dialog, which) -> {

                        DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                        dialogLoading.show(getParentFragmentManager(), "");
                        // As in changeName, this cancels the request stored just below at the
                        // moment the user backs out.
                        dialogLoading.setOnCancel(() -> mWebService.cancel());

                        mWebService = WebService.newInstance(mActivity)
                                .setAction("RVCRM_11_03")
                                .setParam("code", code)
                                .setCallback(new WebService.Callback() {
                                    @Override
                                    public void success(JSONObject jsonObject) {
                                        mActivity.runOnUiThread(() -> {
                                            dialogLoading.dismiss();
                                            // The reload drops the deleted area from the cache,
                                            // because insertAll rewrites the table from the
                                            // server's list.
                                            selectFromServer(false);

                                            Utility.setTimeOut(mActivity, 500, () -> {
                                                Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_delete_success), 3000);
                                            });

                                        });
                                        AnalyticsUtility.setEvent(mActivity, "ActivityArea", "delete Activity Area");
                                    }

                                    @Override
                                    public void error(String message) {
                                        // On failure the loading dialog is dismissed and the row
                                        // is left in place.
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

            // Restyles both buttons and the message. Any lookup failure is swallowed, so the
            // dialog stays usable.
            try {
                View view;
                view = alertDialog.findViewById(android.R.id.button1);
                FontFace.instance.setFont(view);
                view = alertDialog.findViewById(android.R.id.button2);
                FontFace.instance.setFont(view);
                view = alertDialog.findViewById(android.R.id.message);
                FontFace.instance.setFont(view);
            } catch (Exception ignore) {
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Caches the two child views, so binding a row does not search the layout again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtActivityName;
            public ImageView openUnderActivity;

            public ItemViewHolder(View view) {
                super(view);
                txtActivityName = view.findViewById(R.id.txtActivityName);
                openUnderActivity = view.findViewById(R.id.openUnderActivity);
            }
        }
    }
}
