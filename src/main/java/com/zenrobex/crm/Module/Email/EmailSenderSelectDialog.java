/*
 * Shows a dialog that lists email senders loaded from the server and lets the user pick one or add
 * a new one. onCreateView connects the RecyclerView to ItemAdapter, which reads the shared mItems
 * field, and then starts selectFromServer. A swipe gesture runs selectFromServer again with its
 * refresh flag set. A tapped row, or a sender returned from EmailSenderActivity, goes to the
 * optional Listener, and then the dialog closes. The request held in mWebService is cancelled in
 * onDestroy.
 */
package com.zenrobex.crm.Module.Email;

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

public class EmailSenderSelectDialog extends DialogFragment
{
    private Activity mActivity;
    private Context mContext;
    /**
     * Each successful load replaces this field with the server's list instead of appending to it,
     * so the adapter must read the field each time and never keep its own reference.
     */
    private List<EmailSender> mItems= new ArrayList<EmailSender>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    private Listener mListener;
    /**
     * Holds only the latest request, because each selectFromServer call overwrites it, and so
     * onDestroy can cancel only that one.
     */
    private WebService mWebService;
    private ImageView imgIcon;


    public static EmailSenderSelectDialog newInstance() {
        return new EmailSenderSelectDialog();
    }

    public interface Listener{
        void select(EmailSender sender);
    }

    /**
     * Returns this so it can be chained after newInstance(). Without it, a pick only closes the
     * dialog.
     */
    public EmailSenderSelectDialog setListener(Listener listener){
        mListener = listener;
        return this;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_sender_email_sms, container, false);
        mActivity = getActivity();
        mContext = view.getContext();
        // Runs before any getString call in this method.
        Utility.changeLanguage(mActivity);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView txtToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle,getString(R.string.abc_select_email_sender));

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // The first load passes false, so mItems is not cleared first. mSwipeRefreshLayout must
        // already be assigned here, because selectFromServer turns its spinner on straight away.
        selectFromServer(false);
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
        imgIcon = view.findViewById(R.id.imgIcon);
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add_circle_outline).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
            iconicsDrawable.setSizeXPx(56);
            iconicsDrawable.setSizeYPx(56);
            return null;
        }));

        // 35: add-sender operation, also used as the request code
        imgIcon.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, EmailSenderActivity.class);
            intent.putExtra("operation", EmailSenderActivity.REQUEST_INSERT_EMAIL);
            // Starting the activity from the fragment, not from mActivity, sends the result back
            // to this fragment's onActivityResult.
            startActivityForResult(intent, EmailSenderActivity.REQUEST_INSERT_EMAIL);
        });
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 37: result code returned by EmailSenderActivity with a saved sender
        if (requestCode == EmailSenderActivity.REQUEST_INSERT_EMAIL && resultCode == EmailSenderActivity.REQUEST_RESULT_EMAIL) {
            // If the result carries no extras, nothing is selected and the dialog stays open. Any
            // other request or result code, such as a cancel, also leaves it open.
            Bundle bundle = data.getExtras();
            EmailSender emailSender = new EmailSender();
            if (bundle != null) {
                emailSender = bundle.getParcelable("EmailSender");
                if (mListener != null)
                    mListener.select(emailSender);
                dismiss();
            }
        }
    }


    /**
     * Draws one row per entry of the outer mItems field and reports taps through the outer
     * mListener.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        class ItemViewHolder extends RecyclerView.ViewHolder {
            RelativeLayout layout;
            ImageView imgNameSender;
            TextView txtSenderEmail;
            TextView txtNameSender;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout= itemView.findViewById(R.id.layout);
                imgNameSender = itemView.findViewById(R.id.imgIcon);
                txtSenderEmail=itemView.findViewById(R.id.txtDetail);
                txtNameSender = itemView.findViewById(R.id.txtTitle);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_email_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Captured per bind, so the click handler below reports the sender that this position
            // held when the row was bound.
            EmailSender sender = mItems.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;

            // A new drawable is built on every bind. It is 40x40 px with 10 px padding, and its
            // corner radii of 20 px are half the size, which makes the gray background a circle.
            itemHolder.imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_server).apply(iconicsDrawable -> {
                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                iconicsDrawable.setSizeXPx(40);
                iconicsDrawable.setSizeYPx(40);
                iconicsDrawable.setPaddingPx(10);
                iconicsDrawable.setRoundedCornerRyPx(20);
                iconicsDrawable.setRoundedCornerRxPx(20);
                return null;
            }));
            FontFace.instance.setFont(itemHolder.txtSenderEmail,    sender.Email);
            FontFace.instance.setFont(itemHolder.txtNameSender,sender.NameSender);
            // Set again on each bind, so a recycled row never reports the sender of its earlier
            // position.
            itemHolder.layout.setOnClickListener(v-> {
                if (mListener != null)
                    mListener.select(sender);
                dismiss();
            });
        }


        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the framework title bar, since the layout supplies its own toolbar title.
        // onCreateDialog runs before the fragment's view is set as content, which requestFeature
        // needs.
        if(dialog.getWindow()!=null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    /**
     * Turns the spinner on, then fetches the senders. Both callbacks post their work to the UI
     * thread with runOnUiThread before they touch views or the list.
     */
    private void selectFromServer(boolean isSwipeRefresh) {
        mSwipeRefreshLayout.setRefreshing(true);
        mWebService= EmailSender.select(mActivity, new EmailSender.selectFromServerCallback() {
            @Override
            public void success(List<EmailSender> listEmailSender, boolean hasAccess) {

                mActivity.runOnUiThread(()-> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    // On refresh the old list is cleared first. A null response after a refresh
                    // therefore leaves zero rows, while a null response on the first load keeps
                    // whatever mItems held. For example, refreshing a list of 3 senders and
                    // getting null back leaves an empty picker.
                    if(isSwipeRefresh){
                        mSwipeRefreshLayout.setRefreshing(false);
                        mItems.clear();
                    }
                    // The adapter reads mItems directly, so notifyDataSetChanged must come after
                    // this reassignment.
                    // Without access the list is null and the picker stays empty.
                    if (listEmailSender != null)
                        mItems=listEmailSender;
                    mItemAdapter.notifyDataSetChanged();
                });

            }

            @Override
            public void error(String error) {
                // A failure stops the spinner and shows the message for 3000 ms, and it leaves the
                // current rows untouched.
                mActivity.runOnUiThread(() -> {
                    mSwipeRefreshLayout.setRefreshing(false);
                    Utility.showToast(mContext, error, 3000);
                });
            }
        });
    }
}
