/*
 * Shows the SMS senders fetched from the server as a list in a dialog, and passes the one the user
 * taps to a Listener before closing. onCreateView builds the list and starts the first fetch, and
 * pull-to-refresh fetches again. The add icon opens SmsSenderActivity. When that screen returns
 * the save result code, the saved sender goes to the Listener the same way a tapped row does. The
 * WebService from the latest fetch is kept so it can be cancelled when the dialog is destroyed.
 */
package com.zenrobex.crm.Module.Sms;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class SmsSenderSelectDialog extends DialogFragment {
    /**
     * Called with the chosen sender, which is either a tapped row or one just created through
     * SmsSenderActivity; the dialog dismisses itself right after the call.
     */
    public interface Listener {
        void select(SmsSender item);
    }

    // Request code for adding a new sender, and the result code returned after saving it
    private static final int REQUEST_ADD_SMS_SENDER = 35;
    private static final int SAVE_SMS_SENDER = 37;

    private Activity mActivity;
    private Context mContext;
    private Listener mListener;
    /**
     * Holds only the request from the most recent selectFromServer call, so onDestroy can cancel
     * just that one.
     */
    private WebService mWebService;

    private ImageView imgIcon;
    /**
     * Backing list for ItemAdapter. selectFromServer may replace the whole object, so the adapter
     * reads this field each time instead of keeping its own reference.
     */
    private List<SmsSender> mItems = new ArrayList<>();

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;

    public static SmsSenderSelectDialog newInstance() {
        return new SmsSenderSelectDialog();
    }

    /**
     * Returns this so it can be chained after newInstance(). Without it, a pick only closes the
     * dialog.
     */
    public SmsSenderSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.dialog_select_sender_email_sms, container, false);
        // The server callbacks use mActivity to post back to the UI thread, so it is set before
        // selectFromServer runs below.
        mActivity = getActivity();
        mContext = root.getContext();
        Utility.changeLanguage(mActivity);

        //Find Toolbar
        Toolbar toolbar = root.findViewById(R.id.toolbar);
        View mCustomView = toolbar.findViewById(R.id.toolbar_title);
        TextView txtTitle = ((TextView) mCustomView);
        //Set title font
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_sms_select_sender));

        mSwipeRefreshLayout = root.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView = root.findViewById(R.id.recycleView);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(layoutManager);
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // Passing false here skips the clear step; a non-null result still replaces mItems
        // outright.
        selectFromServer(false);

        // Passing true clears the current list before a non-null result takes its place, so a null
        // result leaves the picker empty after a refresh.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        imgIcon = root.findViewById(R.id.imgIcon);
        imgIcon.setImageDrawable(
                new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add_circle_outline).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    iconicsDrawable.setPaddingPx(3);
                    return null;
                })
        );
        imgIcon.setOnClickListener(view -> {
            Intent intent = new Intent(mActivity, SmsSenderActivity.class);
            // The operation extra and the request code are both REQUEST_ADD_SMS_SENDER;
            // onActivityResult checks that request code together with SAVE_SMS_SENDER.
            intent.putExtra("operation", REQUEST_ADD_SMS_SENDER);
            // Started from the fragment, so the result comes back to this dialog's
            // onActivityResult.
            startActivityForResult(intent, REQUEST_ADD_SMS_SENDER);
        });

        return root;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels the fetch still held in mWebService, which is null if onCreateView never ran.
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a save in the add screen counts; any other result code, such as the one from a back
        // press, leaves the dialog open.
        if (requestCode == REQUEST_ADD_SMS_SENDER && resultCode == SAVE_SMS_SENDER) {
            Bundle extras = data.getExtras();
            SmsSender obj = new SmsSender();
            // Without extras nothing is picked and the dialog stays open. With extras, the
            // parcelable stored under "SmsSender" replaces the empty object and is handed on as it
            // is, which can be null.
            if (extras != null) {
                obj = extras.getParcelable("SmsSender");

                if (mListener != null)
                    mListener.select(obj);
                dismiss();
            }
        }
    }

    private void selectFromServer(boolean refreshing) {
        // The spinner is shown for every fetch, including the first one, which no swipe started.
        mSwipeRefreshLayout.setRefreshing(true);

        mWebService = SmsSender.select(mActivity, new SmsSender.selectFromServerCallback() {
            @Override
            public void success(List<SmsSender> result, boolean isValid) {
                // The callback may arrive off the main thread, so all list and view changes are
                // posted to it.
                mActivity.runOnUiThread(() -> {

                    mSwipeRefreshLayout.setRefreshing(false);
                    if (refreshing) {
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.clear();
                    }
                    // The adapter now reads the callback's list object itself, not a copy held by
                    // the dialog.
                    // Without access the list is null and the picker stays empty.
                    if (result != null)
                        mItems = result;
                    mItemAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void error(String msg) {
                // On failure the current list is kept, the spinner stops, and the message is shown
                // in a toast for 2000 ms.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Utility.showToast(mContext, msg, 2000);
                });
            }
        });
    }

    //*********** Adapter
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ItemAdapter() {

        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView imgNameSender;
            TextView txtSenderPhone;
            TextView txtNameSender;

            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                imgNameSender = itemView.findViewById(R.id.imgIcon);
                txtSenderPhone = itemView.findViewById(R.id.txtDetail);
                txtNameSender = itemView.findViewById(R.id.txtTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sms_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Reads mItems at bind time, so it sees the list object set by the latest successful
            // fetch.
            SmsSender obj = mItems.get(position);
            ItemViewHolder myholder = (ItemViewHolder) holder;


            myholder.imgNameSender.setImageDrawable(
                    new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(iconicsDrawable -> {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        iconicsDrawable.setSizeXPx(40);
                        iconicsDrawable.setSizeYPx(40);
                        iconicsDrawable.setPaddingPx(10);
                        iconicsDrawable.setRoundedCornerRxPx(20);
                        iconicsDrawable.setRoundedCornerRyPx(20);
                        return null;
                    })
            );
            FontFace.instance.setFont(myholder.txtSenderPhone, obj.Phone);
            FontFace.instance.setFont(myholder.txtNameSender, obj.NameSender);
            // Each bind sets a fresh listener that captures this row's sender, so a recycled row
            // does not pick the sender it showed before.
            myholder.layout.setOnClickListener(view -> {
                if (mListener != null)
                    mListener.select(obj);
                dismiss();
            });
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Removes the platform title bar, since the layout has its own toolbar; requestFeature has
        // to run before the dialog's content is added.
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // A touch outside the window closes the dialog without calling the Listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
