/*
 * Shows the activity areas under one parent, read from a local SQLite cache, and fetches the list
 * from the server when the cache has no rows for that parent or the user swipes to refresh. A
 * server result replaces the whole cache through ActivityAreaLocal.insertAll; mItems is then
 * re-read for mParentId and the adapter is notified. Tapping a row or its chevron reports to the
 * Listener, and a long press offers delete or rename; both post a web request and then reload from
 * the server. mWebService holds the most recent request so that onDestroy or the loading dialog
 * can cancel it.
 */
package com.garralin.crm.Module.ActivityArea;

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

public  class ActivityAreaListFragment extends Fragment
{
    /**
     * Operation codes paired with menu labels in the long-press dialog; toString returns the code,
     * which the dialog click handler matches against the chosen entry.
     */
    public enum operation {
        edit("0"),
        delete("1"),
        changeName("2");
        private final String text;

        operation(String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }
    }

    /**
     * Callback set by the host; select fires on a tap on the name and selectChild on a tap on the
     * chevron. Both are skipped when no listener is set.
     */
    public interface Listener
    {
        void select(ActivityArea item);
        void selectChild(ActivityArea item);
    }

    /**
     * Bundle keys that newInstance writes and onCreate reads back.
     */
    static final String ARG_PARENT_ID  = "ARG_PARENT_ID";
    static final String ARG_MODE = "ARG_MODE";
    /**
     * Parent code used to filter the cached rows; it stays null if the fragment was created
     * without arguments.
     */
    String mParentId;
    /**
     * Compared with ActivityAreaSelectActivity.MODE_MANAGE to decide on the access check and
     * whether every row gets a chevron.
     */
    int mMode;
    Listener mListener;

    SwipeRefreshLayout mSwipeRefreshLayout;
    RecyclerView mRecyclerView;
    /**
     * Most recent request only: every new request overwrites it, so a cancel reaches only the last
     * one started.
     */
    WebService mWebService;
    Activity mActivity;
    Context mContext;

    /**
     * Replaced rather than mutated on each reload; the adapter reads this field at bind time, so
     * it sees the new list after notifyDataSetChanged.
     */
    List<ActivityArea> mItems = new ArrayList<>();
    ItemAdapter mItemAdapter;

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Stops a pending request so its callback does not touch views or the activity after the
        // fragment is gone.
        if(mWebService!=null)
            mWebService.cancel();
    }

    public ActivityAreaListFragment()
    {
    }

    /**
     * Stores the arguments in a Bundle so they survive fragment re-creation; onCreate copies them
     * into mParentId and mMode.
     */
    static public ActivityAreaListFragment newInstance(String parentId, int mode)
    {
        ActivityAreaListFragment fragment = new ActivityAreaListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARENT_ID, parentId);
        args.putInt(ARG_MODE, mode);
        fragment.setArguments(args);
        return fragment;

    }

    public void setListener(Listener listener)
    {
        this.mListener = listener ;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParentId = getArguments().getString(ARG_PARENT_ID);
            mMode = getArguments().getInt(ARG_MODE);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_activityarea_list, container, false);
        mActivity = getActivity();
        mContext = getContext();

        mSwipeRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The local cache is shown first. The adapter is already attached, and it picks up this
        // list because it reads mItems when it binds rows.
        mItems = ActivityAreaLocal.select(mContext, mParentId);
        // The server is queried only when the cache has no rows for this parent; otherwise cached
        // data is shown until the user swipes.
        if(mItems.size()==0)
            selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                selectFromServer(true);
            }
        });

        return rootView;

    }
    /**
     * isSwipe tells the callbacks whether to stop the swipe spinner; calls from onCreateView and
     * after an edit pass false, because no spinner was started.
     */
    public void selectFromServer(final boolean isSwipe)
    {
        // The returned request is kept in mWebService so it can be cancelled.
        mWebService = ActivityArea.select(mActivity,new ActivityArea.selectFromServerCallback()
        {
            @Override
            public void success(final List<ActivityArea> items,final boolean access)
            {
               // The callbacks hop to the UI thread before touching views, the dialog or the
               // adapter.
               mActivity.runOnUiThread(new Runnable()
               {
                   @Override
                   public void run()
                   {


                       // Stores the server's access flag globally, whether or not this fragment
                       // acts on it.
                       UserCurrent.getInstance().setIsAccessActivityArea(access);
                       // In manage mode without access, a non-cancellable dialog is shown whose OK
                       // button finishes the host activity. The list below is still refreshed.
                       if (mMode == ActivityAreaSelectActivity.MODE_MANAGE && !access)
                       {
                            AlertDialog alertDialog  = new AlertDialog.Builder(mActivity)
                                   .setMessage(R.string.abc_access_invalid_section)
                                   .setCancelable(false)
                                   .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                                       @Override
                                       public void onClick(DialogInterface dialog, int which)
                                       {
                                           mActivity.finish();
                                       }
                                   })
                                   .show();
                           // Font changes on the dialog's built-in views are best effort; any
                           // exception is swallowed so the dialog still shows.
                           try
                           {
                               FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                               FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));

                           }catch (Exception ex){}

                       }

                       // Only a swipe started the spinner, so only a swipe stops it here.
                       if (isSwipe)
                           mSwipeRefreshLayout.setRefreshing(false);
                       // insertAll empties the table and writes the full server list in one
                       // transaction, so the cache holds exactly what the server returned.
                       ActivityAreaLocal.insertAll(mContext, items);
                       // Rows for other parents were written to the cache as well; this query
                       // keeps only this fragment's level.
                       mItems = ActivityAreaLocal.select(mContext,mParentId);
                       mItemAdapter.notifyDataSetChanged();
                   }
               });

                // Logged from the callback thread, outside the UI-thread runnable.
                AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Get List");

            }
            @Override
            public void error(String message)
            {
                // On failure the cached list stays as it was; only the swipe spinner is stopped.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (isSwipe)
                            mSwipeRefreshLayout.setRefreshing(false);
                    }
                });
            }
        });
    }
    /**
     * Binds mItems to rows. Each row's name and chevron lead to the Listener, and a long press on
     * the name opens the edit menu.
     */
    class ItemAdapter extends  RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        public  ItemAdapter() {}
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_activityarea_select_item, parent, false);
            return new ItemViewHolder(v);
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
        {
            // position indexes the current mItems, so a reload must be followed by
            // notifyDataSetChanged to keep the count and contents in step.
            final ActivityArea item = mItems.get(position);
            ItemViewHolder itemHolder = (ItemViewHolder) holder;
            FontFace.instance.setFont(itemHolder.txtActivityName, item.name);


            // In manage mode every row gets a chevron to open its children; in other modes only
            // rows marked hasChild do.
            if(item.hasChild == true || mMode == ActivityAreaSelectActivity.MODE_MANAGE)
            {
                itemHolder.openUnderActivity.setImageDrawable(new IconicsDrawable(mContext,GoogleMaterial.Icon.gmd_chevron_right).colorRes(R.color.colorAccent));
                Utility.localizeImageView(mContext, itemHolder.openUnderActivity);
                itemHolder.openUnderActivity.setVisibility(View.VISIBLE);
                itemHolder.openUnderActivity.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        if (mListener != null)
                        {
                            mListener.selectChild(item);
                        }
                    }
                });
            }
            else
            {
                // Holders are recycled, so the chevron must be hidden again explicitly for rows
                // that should not show it.
                itemHolder.openUnderActivity.setVisibility(View.GONE);
            }

            // The listener captures this row's item; because each bind sets a fresh one, a
            // recycled holder never reports an old item.
            itemHolder.txtActivityName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    if (mListener != null)
                    {
                        mListener.select(item);
                    }
                }
            });

            // A long press on the name opens a two-entry menu, delete then rename.
            itemHolder.txtActivityName.setOnLongClickListener(new View.OnLongClickListener()
            {
                @Override
                public boolean onLongClick(View v)
                {
                    // Each entry is {operation code, label}; Utility.createDialog receives the
                    // list, and the clicked index maps back to an entry here.
                    final List<String[]> list = new LinkedList<>();
                    list.add(new String[]{operation.delete.toString(), getString(R.string.abc_delete)});
                    list.add(new String[]{operation.changeName.toString(), getString(R.string.abc_rename)});
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // which is the index of the clicked entry, for example 1 selects the
                            // rename entry and its code "2".
                            String[] item2 = list.get(which);
                            if (item2[0] == operation.delete.toString())
                                deleteActivityArea(item.code.toString());
                            else if (item2[0] == operation.changeName.toString())
                                changeName(item.code.toString(), item.name.toString());
                        }
                    };
                    Utility.createDialog(mActivity, list, dialogClickListener);
                    // Returning true consumes the long press, so no tap fires after it.
                    return true;
                }
            });

        }
        /**
         * Rename dialog prefilled with the current name. OK with non-empty text posts action
         * RVCRM_11_02 with code and name, then reloads the list from the server.
         */
        private void changeName(final String ActivityAreaCode, final String name)
        {
            String title = getString(R.string.abc_rename);

            // 16dp converted to pixels so the custom title's padding matches across screen
            // densities.
            int padding = (int) Utility.convertDpToPixel(16, mContext);
            TextView headerText = new TextView(mActivity);
            headerText.setTextColor(Color.BLACK);
            headerText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            headerText.setPadding(padding, padding, padding, padding);
            FontFace.instance.setFont(headerText, title);

            final EditText input = new EditText(mActivity);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setText(name);
            FontFace.instance.setFont(input);

            AlertDialog alertDialog  = new AlertDialog.Builder(mActivity)
                    .setCustomTitle(headerText)
                    .setCancelable(true)
                    .setView(input)
                    .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, int which)
                        {
                            // Blank input sends no request, and the dialog still closes.
                            if (!input.getText().toString().isEmpty())
                            {
                                // Loading dialog shown while the request runs; the true argument
                                // with setOnCancel lets the user cancel it.
                                final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                                dialogLoading.show(mActivity.getFragmentManager(), "");
                                // Reads mWebService when the cancel happens, which by then holds
                                // the request assigned just below.
                                dialogLoading.setOnCancel(new DialogLoading.listener() {
                                    @Override
                                    public void onCancel()
                                    {
                                        mWebService.cancel();
                                    }
                                });
                                // The request is assigned before post so a cancel from the loading
                                // dialog can reach it.
                                mWebService = WebService.newInstance(mActivity)
                                        .setAction("RVCRM_11_02")
                                        .setParam("code", ActivityAreaCode)
                                        .setParam("name",input.getText().toString())
                                        .setCallback(new WebService.Callback()
                                        {
                                            @Override
                                            public void success(final JSONObject result)
                                            {
                                                mActivity.runOnUiThread(new Runnable()
                                                {
                                                    @Override
                                                    public void run()
                                                    {

                                                        dialogLoading.dismiss();
                                                        // The new name is fetched from the server rather
                                                        // than patched locally; this also overwrites
                                                        // mWebService with the reload request.
                                                        selectFromServer(false);
                                                        // The snackbar is delayed 500 ms and shows on the
                                                        // host activity's mainLayout view.
                                                        Utility.setTimeOut(mActivity, 500,
                                                                new Utility.setTimeOutCallback()
                                                                {
                                                                    @Override
                                                                    public void callback()
                                                                    {
                                                                        Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_edit_successfully), 3000);
                                                                    }
                                                                });

                                                    }
                                                });


                                                AnalyticsUtility.setEvent(mActivity, "ActivityArea", "Edit Activity Area");

                                            }

                                            @Override
                                            public void error(final String message)
                                            {
                                                // On error the server's message is shown in a toast
                                                // and the loading dialog is closed; the list is left
                                                // as it was.
                                                mActivity.runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        Utility.showToast(mActivity, message, 1000);
                                                        dialogLoading.dismiss();

                                                    }
                                                });
                                            }
                                        })
                                        .post();

                            }

                        }
                    })
                    .setNegativeButton(R.string.abc_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {


                        }
                    }).show();
            // Applies the app font to the OK and Cancel buttons; failures are ignored.
            try
            {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
            }
            catch (Exception ex){}

        }
        /**
         * Asks for confirmation, then posts action RVCRM_11_03 with the area code and reloads from
         * the server on success. "No" only closes the dialog.
         */
        private void deleteActivityArea(final String ActivityAreaCode)
        {
            AlertDialog alertDialog  = new AlertDialog.Builder(mActivity)
                    .setMessage(R.string.abc_message_delete)
                    .setCancelable(true)
                    .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            // Same loading and cancel flow as in changeName.
                            final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                            dialogLoading.show(mActivity.getFragmentManager(), "");
                            dialogLoading.setOnCancel(new DialogLoading.listener() {
                                @Override
                                public void onCancel()
                                {
                                    mWebService.cancel();
                                }
                            });


                            // Assigned before post so onCancel above cancels this request.
                            mWebService = WebService.newInstance(mActivity)
                                    .setAction("RVCRM_11_03")
                                    .setParam("code", ActivityAreaCode)
                                    .setCallback(new WebService.Callback()
                                    {
                                        @Override
                                        public void success(final JSONObject result)
                                        {
                                           mActivity.runOnUiThread(new Runnable()
                                           {
                                               @Override
                                               public void run()
                                               {

                                                   dialogLoading.dismiss();
                                                   // The deleted row disappears only after this reload
                                                   // replaces the cache.
                                                   selectFromServer(false);
                                                   Utility.setTimeOut(mActivity, 500,
                                                           new Utility.setTimeOutCallback()
                                                           {
                                                               @Override
                                                               public void callback()
                                                               {
                                                                   Utility.showSnackBar(mActivity.findViewById(R.id.mainLayout), mActivity.getString(R.string.abc_delete_success), 3000);
                                                               }
                                                           });

                                               }
                                           });


                                            AnalyticsUtility.setEvent(mActivity, "ActivityArea", "delete Activity Area");

                                        }

                                        @Override
                                        public void error(final String message)
                                        {
                                            mActivity.runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    Utility.showToast(mActivity, message, 1000);
                                                    dialogLoading.dismiss();

                                                }
                                            });
                                        }
                                    })
                                    .post();

                        }
                    })
                    .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                        }
                    })
                    .show();
            try
            {
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
                FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));

            }
            catch (Exception ex){}
        }
        @Override
        public int getItemCount()
        {
            // Row count follows mItems, so it changes only after mItems is reassigned and the
            // adapter is notified.
            return mItems.size();
        }


        /**
         * Caches the two row views once per holder so binding needs no repeated lookups.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {

            public TextView txtActivityName;
            public ImageView openUnderActivity;

            public ItemViewHolder(View itemView)
            {
                super(itemView);
                txtActivityName = (TextView) itemView.findViewById(R.id.txtActivityName);
                openUnderActivity = (ImageView) itemView.findViewById(R.id.openUnderActivity);

            }
        }
    }
}
