/*
 * Shows the user's saved email senders in a list loaded from the server, and returns the chosen
 * one through a listener. onCreateView builds the toolbar, list and add button, then starts a load
 * with selectFromServer; pull-to-refresh starts another. The response callbacks hand their work to
 * the UI thread, replace mItems and refresh ItemAdapter. Tapping a row, or coming back from
 * EmailSenderActivity with result code 37, passes a sender to the listener if one is set and
 * closes the dialog. onDestroy cancels the last request, which is kept in mWebService.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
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
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.List;

public class EmailSenderSelectDialog extends DialogFragment {

    /**
     * Each call to selectFromServer overwrites this, so onDestroy can cancel only the most recent
     * request.
     */
    private WebService mWebService;
    private Context mContext;
    private Activity mActivity;
    private ImageView imgIcon;
    private ItemAdapter mItemAdapter;
    private RecyclerView mRecyclerView;
    /**
     * Starts empty, so the list shows zero rows until the first successful response replaces this
     * reference.
     */
    private List<EmailSender> mItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;


    public EmailSenderSelectDialog() {

    }

    /**
     * No arguments bundle is attached; the listener is supplied afterwards through setListener.
     */
    public static EmailSenderSelectDialog newInstance() {
        EmailSenderSelectDialog fragment = new EmailSenderSelectDialog();
        return fragment;
    }


    //region Listener

    private Listener mListener;

    /**
     * Returns this so it can be chained after newInstance(). Without it, a pick only closes the
     * dialog.
     */
    public EmailSenderSelectDialog setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }


    //endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_sender_email_sms, container, false);
        mActivity = getActivity();
        mContext = view.getContext();
        Utility.changeLanguage(mActivity);

        {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title);
            FontFace.instance.setFont(t, getString(R.string.abc_select_email_sender));
        }

        mSwipeRefreshLayout = view.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The first load passes false, so the spinner stays on until a callback turns it off.
        selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // A pull passes true, so the old list is cleared before the new one takes its
                // place.
                selectFromServer(true);
            }
        });

        imgIcon = view.findViewById(R.id.imgIcon);
        {
            IconicsDrawable id = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add_circle_outline).actionBar().color(Color.WHITE);
            imgIcon.setImageDrawable(id);

            imgIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open the screen for adding a new email sender
                    Intent intent = new Intent(mActivity, EmailSenderActivity.class);
                    // The value 35 is sent both as the "operation" extra and as the request code
                    // that onActivityResult checks.
                    intent.putExtra("operation", 35);
                    startActivityForResult(intent, 35);
                }
            });


        }

        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a fragment destroyed before any request was started.
        if (mWebService != null)
            mWebService.cancel();

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only request 35 with result 37 is handled, and the sender is read from the "EmailSender"
        // parcelable extra. If the result has no extras, nothing is passed on and the dialog stays
        // open.
        if (requestCode == 35 && resultCode == 37) {
            Bundle bd = data.getExtras();
            EmailSender item = new EmailSender();
            if (bd != null) {
                item = bd.getParcelable("EmailSender");
                if (mListener != null)
                    mListener.select(item);
                this.dismiss();
            }
        }
    }


    /**
     * Turns the spinner on, then keeps the WebService that EmailSender.select returns. Both
     * callbacks post their view changes through runOnUiThread. On success the list is replaced; on
     * error a toast shows the message.
     */
    private void selectFromServer(final boolean isSwipe) {
        mSwipeRefreshLayout.setRefreshing(true);
        mWebService = EmailSender.select(mActivity, new EmailSender.selectFromServerCallback() {
            @Override
            public void success(List<EmailSender> items, boolean haError) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        {
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (isSwipe) {
                                mSwipeRefreshLayout.setRefreshing(false);
                                mItems.clear();
                            }
                            // The adapter reads mItems directly, so after this assignment it shows
                            // the server list; notifyDataSetChanged redraws every row.
                            mItems = items;
                            mItemAdapter.notifyDataSetChanged();
                        }
                    }
                });

            }

            @Override
            public void error(final String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });

    }


    /**
     * Takes its rows from the enclosing fragment's mItems, so it must be notified whenever that
     * list is replaced.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ItemAdapter() {

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_email_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder rholder, final int position) {

            final EmailSender emailSender = mItems.get(position);

            final ItemViewHolder holder = (ItemViewHolder) rholder;
            {

                // Every row gets the same icon: 40dp in size with 10dp padding and a 20dp corner
                // radius. That radius is half the size, so the background is drawn as a circle.
                IconicsDrawable id = new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server)
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorPrimary)
                        .color(Color.WHITE)
                        .roundedCornersDp(20);
                holder.imgNameSender.setImageDrawable(id);
            }

            FontFace.instance.setFont(holder.txtSenderEmail, emailSender.Email);
            FontFace.instance.setFont(holder.txtNameSender, emailSender.NameSender);

            // The row's sender is captured as a final local, so the click reports the item that
            // was bound at this position.
            holder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null)
                        mListener.select(emailSender);
                    EmailSenderSelectDialog.this.dismiss();
                }
            });


        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            RelativeLayout layout;
            ImageView imgNameSender;
            TextView txtSenderEmail;
            TextView txtNameSender;

            public ItemViewHolder(View itemView) {
                super(itemView);


                // txtDetail shows the email address and txtTitle shows the sender name, as set in
                // onBindViewHolder.
                layout = itemView.findViewById(R.id.layout);
                imgNameSender = itemView.findViewById(R.id.imgIcon);
                txtSenderEmail = itemView.findViewById(R.id.txtDetail);
                txtNameSender = itemView.findViewById(R.id.txtTitle);


            }

        }
    }


    //region sub classes

    public interface Listener {
        public void select(EmailSender sender);
    }

    //endregion

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature is requested here, before the content view is set, so the dialog shows
        // only the layout's own toolbar; a tap outside cancels it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }
}
