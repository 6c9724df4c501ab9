/*
 * Shows a dialog that loads SMS senders from the server into a list and passes the one the user
 * taps to a Listener before closing. onCreateView builds the list and starts the first load.
 * selectFromServer fills mItems, which ItemAdapter reads on every bind and count. The add icon
 * opens SmsSenderActivity for a result, and onActivityResult sends a sender returned from there
 * through the same Listener.
 */
package com.garralin.crm.Module.Sms;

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

public class SmsSenderSelectDialog extends DialogFragment {

    /**
     * Called with the chosen sender, either from a row tap or from a sender returned by
     * SmsSenderActivity, each time just before the dialog is dismissed.
     */
    public interface Listener {
        void select(SmsSender EmailSender);
    }
    /**
     * Stays null unless setListener is called; every call site checks it before use.
     */
    private Listener mListener;
    private Activity mActivity;
    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    /**
     * Replaced by the list from the server on each successful load, so the adapter must read this
     * field rather than keep its own copy.
     */
    private List<SmsSender> mItems = new ArrayList<>();
    private ItemAdapter mItemAdapter;
    /**
     * Holds only the most recent request, which is the one onDestroy cancels.
     */
    private WebService mWebService;
    private ImageView imgIcon;

    /**
     * No arguments are set here; the listener has to be attached afterwards with setListener.
     */
    public static SmsSenderSelectDialog newInstance() {
        SmsSenderSelectDialog f = new SmsSenderSelectDialog();
        return f;
    }
    /**
     * Returns this so it can be chained after newInstance(). Without it, a pick only closes the
     * dialog.
     */
    public SmsSenderSelectDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.dialog_select_sender_email_sms, container, false);
        // Activity and context are kept because the server callbacks and the add button use them
        // later.
        this.mActivity = this.getActivity();
        this.mContext = v.getContext();
        Utility.changeLanguage(mActivity);
        Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
        TextView titleTextView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(titleTextView, getString(R.string.abc_sms_select_sender));

        mSwipeRefreshLayout = (SwipeRefreshLayout) v.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The first load runs with isSwipe false, and pull-to-refresh calls the same method with
        // true. Both paths replace mItems, so the flag only adds a clear of the old list first.
        selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });

        imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add_circle_outline).actionBar().color(Color.WHITE));
        imgIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 35 must match the check in onActivityResult; the same number is
                // also sent in the "operation" extra.
                Intent intent = new Intent(mActivity, SmsSenderActivity.class);
                intent.putExtra("operation", 35);
                startActivityForResult(intent, 35);
            }
        });

        return v;
    }



    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the last request started by selectFromServer is cancelled; the field is null if no
        // load has run.
        if (mWebService != null)
            mWebService.cancel();

    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only result code 37 for request 35 is handled. Any other result, or a result whose
        // extras are null, leaves the dialog open with nothing selected.
        if (requestCode == 35 && resultCode == 37) {
            Bundle bundle = data.getExtras();
            SmsSender item = new SmsSender();
            if (bundle != null) {
                // The returned sender is read from the "SmsSender" parcelable extra and goes
                // through the same Listener path as a tapped row.
                SmsSender itemResult = bundle.getParcelable("SmsSender");
                item = itemResult;
                if (mListener != null)
                    mListener.select(item);
                this.dismiss();
            }
        }
    }

    private void selectFromServer(final boolean isSwipe) {
        // The spinner is turned on for both the first load and a swipe; success and error each
        // turn it off.
        mSwipeRefreshLayout.setRefreshing(true);
        this.mWebService = SmsSender.select(mActivity, new SmsSender.selectFromServerCallback() {
            @Override
            public void success(final List<SmsSender> lstSmsSender, boolean exsits) {
                // Both callbacks post to the UI thread before they touch views or the adapter.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                            mItems.clear();
                        }
                        // The server list becomes the backing list by reference, so
                        // notifyDataSetChanged makes the adapter read the new size and rows.
                        mItems = lstSmsSender;
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }
            @Override
            public void error(final String message){
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mSwipeRefreshLayout.setRefreshing(false);
                        // The server message is shown as a short toast, and the previous list
                        // stays on screen.
                        Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
    }
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The title feature must be requested before the dialog's content is set; the toolbar in
        // the layout shows the title instead.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touching outside closes the dialog without calling the Listener.
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        public ItemAdapter() {

        }
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_sms_list_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
            // Rows are bound straight from mItems at the current position.
            final SmsSender item = mItems.get(position);

            final ItemViewHolder itemHolder = (ItemViewHolder) holder;
            // Every row gets the same server icon; only the phone and name vary.
            itemHolder.imgNameSender.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_server).paddingDp(10).sizeDp(40).backgroundColorRes(R.color.colorPrimary).color(Color.WHITE).roundedCornersDp(20));

            FontFace.instance.setFont(itemHolder.txtSenderPhone, item.Phone);
            FontFace.instance.setFont(itemHolder.txtNameSender, item.NameSender);
            itemHolder.layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping a row reports that sender and closes the dialog; with no listener it
                    // just closes.
                    if (mListener != null)
                        mListener.select(item);
                    dismiss();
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
            TextView txtSenderPhone;
            TextView txtNameSender;
            public ItemViewHolder(View v) {
                super(v);
                // The view ids map txtDetail to the phone and txtTitle to the sender name.
                layout = (RelativeLayout) v.findViewById(R.id.layout);
                imgNameSender = (ImageView) v.findViewById(R.id.imgIcon);
                txtSenderPhone = (TextView) v.findViewById(R.id.txtDetail);
                txtNameSender = (TextView) v.findViewById(R.id.txtTitle);
            }
        }
    }
}
