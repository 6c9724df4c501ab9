/*
 * Shows the groups whose parent equals a given id in a RecyclerView and lets the user rename or
 * delete them. The list is read from the local table first. A server fetch runs when that read is
 * empty or on swipe-to-refresh; it fetches all groups, replaces the whole local table and re-reads
 * the children of mParentId. Taps go to a Listener. A long press offers delete or rename, each of
 * which posts a request and then reloads from the server. mWebService holds the latest request so
 * a loading dialog or onDestroy can cancel it.
 */
package com.garralin.crm.Module.Group;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import org.json.JSONObject;

public class GroupListFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    static final String ARG_PARENT_ID = "ARG_PARENT_ID";
    static final String ARG_MODE = "ARG_MODE";

    Context mContext;
    Activity mActivity;
    String mParentId;
    /**
     * Compared with GroupSelectActivity.MODE_MANAGE. In that mode every row shows the chevron, and
     * a missing access right closes the screen.
     */
    int mMode;
    /**
     * Replaced, not mutated, on each reload. The adapter reads it through this field, so
     * notifyDataSetChanged picks up the new list.
     */
    List<Group> mItems=new ArrayList<>();
    ItemAdapter mItemAdapter;
    /**
     * Holds only the most recently started request. Starting another overwrites it, so later
     * cancel calls reach only the newest one.
     */
    WebService mWebService;
    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;

    /**
     * May be null; every click handler checks it before calling.
     */
    Listener mListener;

    public GroupListFragment() {
        // Required empty public constructor
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the request stored last is cancelled. One that was overwritten by a newer request
        // keeps running.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }
    /**
     * parentId is stored as given, including null; onCreate reads both values back.
     */
    public static GroupListFragment newInstance(String parentId,int mode) {
        GroupListFragment fragment = new GroupListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        args.putInt(ARG_MODE,mode);
        fragment.setArguments(args);
        return fragment;
    }
    public void setListener(Listener listener){
        mListener=listener;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mParentId stays null and mMode stays 0.
        if (getArguments() != null) {
            mParentId = getArguments().getString(ARG_PARENT_ID);
            mMode=getArguments().getInt(ARG_MODE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {

        View view=inflater.inflate(R.layout.fragment_group_list, container, false);

        // These references are captured here and used by every later callback and dialog.
        mActivity=getActivity();
        mContext=getContext();


        mSwipeRefreshLayout=(SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);

        mRecyclerView=(RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter=new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);


        // The local cache answers first. A fetch runs here only when no stored row has this
        // parent, so a parent with no children triggers a fetch each time the view is created.
        mItems=GroupLocal.select(mContext,mParentId);
        if(mItems.size()==0){
            // not found
            selectFromServer(false);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Passing true makes both callbacks stop the refresh spinner when the request
                // ends.
                selectFromServer(true);
            }
        });

        return view;
    }

    /**
     * Fetches the whole group list, not just the children of mParentId. isSwipe tells the
     * callbacks whether a refresh spinner needs stopping. Both callbacks post to the UI thread
     * before touching views or the adapter.
     */
    public void selectFromServer(final boolean isSwipe){

        mWebService = Group.select(mActivity, new Group.selectFromServerCallback() {
            @Override
            public void success(final List<Group> customerGroups,final boolean isAccess) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The access flag is stored globally first, even when the denial dialog
                        // below follows.
                        UserCurrent.getInstance().setIsAccessCustomerGroup(isAccess);
                        // In manage mode without access, a non-cancelable dialog offers only OK,
                        // which finishes the activity. The list below is still stored and
                        // refreshed in the meantime.
                        if(mMode==GroupSelectActivity.MODE_MANAGE && isAccess==false){
                            final AlertDialog dialog=new AlertDialog.Builder(mActivity)
                                    .setMessage(R.string.abc_access_invalid_section)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            mActivity.finish();
                                        }
                                    })
                                    .show();
                            // Font styling failures are ignored, and the dialog stays usable
                            // unstyled.
                            try {
                                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
                            }catch (Exception e){

                            }
                        }

                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }

                        // insertAll deletes every stored group before inserting these, so groups
                        // removed on the server disappear locally. Only the children of mParentId
                        // are then read back into mItems.
                        GroupLocal.insertAll(mContext, customerGroups);
                        mItems = GroupLocal.select(mContext, mParentId);
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
                // Logged on the callback's thread right after the UI work is queued, not after it
                // has run.
                AnalyticsUtility.setEvent(mActivity,"CustomerGroup","get list");

            }

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        // On error the list and cache stay unchanged and only the spinner is
                        // stopped. A fetch not started by a swipe fails with no visible effect.
                        if (isSwipe) {
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    }
                });
            }
        });
    }

    /**
     * selectChild is called from the chevron and select from a tap on the name; both receive the
     * bound Group.
     */
    public interface Listener{
        void selectChild(Group customerGroup);
        void select(Group customerGroup);
    }
    /**
     * Binds rows from the fragment's mItems field. It also hosts the rename and delete flows
     * started from a long press on a row.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view= LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_group_select_item,parent,false);
            ItemViewHolder itemViewHolder=new ItemViewHolder(view);
            return itemViewHolder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,  int position) {
            // position indexes whatever list mItems holds at bind time.
            final Group customerGroup=mItems.get(position);

            ItemViewHolder itemViewHolder=(ItemViewHolder) holder;
            FontFace.instance.setFont(itemViewHolder.txtGroupName,customerGroup.name);
            // The chevron is hidden only for a group without children when the mode is not manage.
            // Rows are recycled, so the other branch must set VISIBLE again. Its click listener is
            // set only in that branch, and a hidden row may still carry an old one.
            if(customerGroup.hasChild==false && mMode!=GroupSelectActivity.MODE_MANAGE ){
                itemViewHolder.openUnderGroup.setVisibility(View.GONE);
            }else {
                itemViewHolder.openUnderGroup.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_chevron_right).colorRes(R.color.colorAccent));
                Utility.localizeImageView(mContext,itemViewHolder.openUnderGroup);
                itemViewHolder.openUnderGroup.setVisibility(View.VISIBLE);
                itemViewHolder.openUnderGroup.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(mListener!=null){
                            mListener.selectChild(customerGroup);
                        }
                    }
                });
            }

            itemViewHolder.txtGroupName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mListener!=null){
                        mListener.select(customerGroup);
                    }
                }
            });
            // Offers two options as [id, label] pairs. The index the dialog reports picks the
            // pair. Returning true consumes the long press, so no click follows it.
            itemViewHolder.txtGroupName.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    final List<String[]> list=new LinkedList<>();
                    list.add(new String[]{operation.delete.toString(),getString(R.string.abc_delete)});
                    list.add(new String[]{operation.changeName.toString(),getString(R.string.abc_rename)});
                    Utility.createDialog(mActivity, list, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final String[] item=list.get(which);
                            // The first element of the chosen pair names the action: "1" starts
                            // delete and "2" starts rename.
                            if(item[0]==operation.delete.toString()){
                                deleteGrpup(customerGroup.code.toString());
                            }else if(item[0]==operation.changeName.toString()){
                                changeName(customerGroup.code.toString(),customerGroup.name.toString());
                            }
                        }
                    });
                    return true;
                }
            });
        }

        /**
         * Asks for a new name in an edit box prefilled with the current name. A non-empty entry
         * posts RVCRM_10_02 with the code and new name, then on success reloads the list and shows
         * a confirmation.
         */
        private void changeName(final String customerGroupCode, final String customerGroupName) {
            // A 16dp padding, converted to pixels, for the hand-built title view.
            int padding=(int)Utility.convertDpToPixel(16,mContext);
            TextView titleView=new TextView(mActivity);
            titleView.setTextColor(Color.BLACK);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
            titleView.setPadding(padding,padding,padding,padding);
            FontFace.instance.setFont(titleView,getString(R.string.abc_rename));

            final EditText input = new EditText(mActivity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(customerGroupName);
            FontFace.instance.setFont(input);

            final AlertDialog dialog=new AlertDialog.Builder(mActivity)
                    .setCustomTitle(titleView)
                    .setCancelable(true)
                    .setView(input)
                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // An empty name closes the dialog without sending anything.
                            if (!input.getText().toString().isEmpty()) {

                                // The loading dialog can be cancelled. Its listener reads
                                // mWebService when it fires, so it cancels whatever request was
                                // stored last, which is normally the rename assigned just below.
                                final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                dialogLoading.show(mActivity.getFragmentManager(), "");
                                dialogLoading.setOnCancel(new DialogLoading.listener() {
                                    @Override
                                    public void onCancel() {
                                        mWebService.cancel();
                                    }
                                });

                                mWebService = WebService.newInstance(mActivity)
                                        .setAction("RVCRM_10_02")
                                        .setParam("code", customerGroupCode)
                                        .setParam("name", input.getText().toString())
                                        .setCallback(new WebService.Callback() {
                                            @Override
                                            public void success(JSONObject root) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        dialogLoading.dismiss();
                                                        // The reload refreshes the local table and the list.
                                                        // The snackbar is delayed 500 ms and shown on the
                                                        // activity's mainLayout for 3000 ms.
                                                        selectFromServer(false);
                                                        Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                            @Override
                                                            public void callback() {
                                                                View layout = mActivity.findViewById(R.id.mainLayout);
                                                                Utility.showSnackBar(layout, mActivity.getString(R.string.abc_edit_successfully), 3000);
                                                            }
                                                        });

                                                    }
                                                });
                                                AnalyticsUtility.setEvent(mActivity,"CustomerGroup","Edit Customer Group");

                                            }

                                            @Override
                                            public void error(final String message) {
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // On failure the server message is shown for 1000 ms
                                                        // and the list is left as it was.
                                                        Utility.showToast(mActivity, message, 1000);
                                                        dialogLoading.dismiss();
                                                    }
                                                });
                                            }
                                        }).post();
                            }
                        }
                    })
                    .setNegativeButton(R.string.abc_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            try {
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
            }catch (Exception e){

            }

        }

        /**
         * Asks for confirmation, then posts RVCRM_10_03 with the group code behind the same
         * cancelable loading dialog used by rename.
         */
        private void deleteGrpup(final String customerGroupCode) {
            final AlertDialog dialog=new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_message_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                            dialogLoading.show(mActivity.getFragmentManager(), "");
                            dialogLoading.setOnCancel(new DialogLoading.listener() {
                                @Override
                                public void onCancel() {
                                    mWebService.cancel();
                                }
                            });
                            mWebService = WebService.newInstance(mActivity)
                                    .setAction("RVCRM_10_03")
                                    .setParam("code", customerGroupCode)
                                    .setCallback(new WebService.Callback() {
                                        @Override
                                        public void success(JSONObject root) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    dialogLoading.dismiss();
                                                    // The deleted group disappears from the list because
                                                    // the reload replaces the whole local table with the
                                                    // server's list.
                                                    selectFromServer(false);
                                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                                        @Override
                                                        public void callback() {
                                                            View layout = mActivity.findViewById(R.id.mainLayout);
                                                            Utility.showSnackBar(layout, mActivity.getString(R.string.abc_delete_success), 3000);
                                                        }
                                                    });

                                                }
                                            });
                                            AnalyticsUtility.setEvent(mActivity,"CustomerGroup","delete Customer Group");

                                        }

                                        @Override
                                        public void error(final String message) {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    // The failure message is shown and the loading
                                                    // dialog closed; the list is left unchanged.
                                                    Utility.showToast(mActivity, message, 1000);
                                                    dialogLoading.dismiss();
                                                }
                                            });
                                        }
                                    }).post();
                        }
                    })
                    .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                        }
                    })
                    .show();
            // Styling all three dialog views; any lookup or font failure is ignored.
            try {
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.button2));
                FontFace.instance.setFont(dialog.findViewById(android.R.id.message));
            }catch (Exception e){

            }

        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Holds the two row views looked up once per inflated layout, so binding does not search
         * the layout again.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{
            public TextView txtGroupName;
            public ImageView openUnderGroup;
            public ItemViewHolder(View itemView) {
                super(itemView);
                txtGroupName=(TextView)itemView.findViewById(R.id.txtGroupName);
                openUnderGroup=(ImageView)itemView.findViewById(R.id.openUnderGroup);
            }
        }
    }
    /**
     * Each constant carries a code string that toString returns instead of the constant name; for
     * example, delete.toString() is "1". The long-press menu uses these codes as option ids.
     */
    public enum operation{
        edit("0"),
        delete("1"),
        changeName("2");
        private final String text;
        private operation(final String val){
            text=val;
        }

        @Override
        public String toString() {
            return text;
        }
    };
}
