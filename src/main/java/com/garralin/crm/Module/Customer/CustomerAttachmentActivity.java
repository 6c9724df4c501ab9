/*
 * Shows one customer's attachments in a list loaded from a server, and lets the user open, share,
 * delete or upload them. onCreate reads the customer code from the intent, wires up the toolbar,
 * the add button and swipe-to-refresh, then calls selectFromServer. ItemAdapter renders mItems
 * directly, so every change to that list is made on the UI thread and followed by a notify call.
 * The list, delete and upload requests are each stored in the shared mWebService field, which
 * onDestroy and the loading dialogs' cancel handlers cancel. An upload goes from a name prompt to
 * a FilePicker, whose result comes back through onActivityResult, and then to uploadAttachment.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Dialog.DialogLoading;
import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.FilePicker.FilePicker;
import com.google.gson.Gson;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAttachmentActivity extends AppCompatActivity {
    /**
     * Intent extra key for the customer code. It is read with getInt, so callers must put an int,
     * and a missing extra bundle leaves mCustCode at 0.
     */
    public static final String EXTRA_ID = "id";
    /**
     * Type codes compared with CustomerAttachment.type in getIcon. Codes 1, 2 and 4 get their own
     * icons; 3 and any other value get the generic file icon.
     */
    private final int TYPE_PICTURE = 1;
    private final int TYPE_SOUND = 2;
    private final int TYPE_FILE = 3;
    private final int TYPE_FAX = 4;
    /**
     * Gson fills one of these from each element of the list response's "Data" array, so the field
     * names must match the JSON keys. uploadAttachment builds one by hand and never sets type, so
     * that item keeps 0 and shows the generic file icon.
     */
    public class CustomerAttachment{
        public String id;
        public String name;
        public String attach_file;
        public int type;
    }
    /**
     * Points to this activity so that anonymous listeners can reach it; mContext is the
     * application context, used for drawables and dp conversion.
     */
    private AppCompatActivity mActivity;
    private Context mContext;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    /**
     * A null entry is a placeholder that the adapter renders as the loading row. It stays only
     * until the first list response replaces the whole contents or a list request fails.
     */
    private List<CustomerAttachment> mItems = new ArrayList<>();
    /**
     * Holds only the most recent request. Each new list, delete or upload request overwrites it,
     * so any cancel reaches only the latest one.
     */
    private WebService mWebService;
    private CoordinatorLayout mainLayout;
    /**
     * Customer code sent as custCode with the list, delete and upload requests.
     */
    private int mCustCode;
    private FloatingActionButton fab;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_attachment);
        mActivity = this;
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);
        Bundle extra = getIntent().getExtras();
        if (extra != null){
            mCustCode = extra.getInt(EXTRA_ID);
        }
        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle,getString(R.string.abc_attachment));
        fab = (FloatingActionButton) findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add).actionBar().paddingDp(3).color(Color.WHITE));
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectAttachment();
            }
        });
        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext,btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // A refresh passes true, so the rows already shown stay visible instead of being replaced
        // by the loading placeholder.
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
        // The first load passes false: the list is cleared and the null placeholder added, so a
        // loading row shows until the request ends.
        selectFromServer(false);
    }

    /**
     * Set only when the user confirms the name dialog in selectAttachment; until then no activity
     * result is forwarded.
     */
    private FilePicker filePicker;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes every result to the current picker, whatever its request code.
        if (filePicker != null)
            filePicker.onActivityResult(requestCode,resultCode,data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels only the request that mWebService holds at this moment; requests it replaced
        // earlier are not reached.
        if (mWebService != null)
            mWebService.cancel();
    }
    /**
     * Adapter over mItems with one row per entry. A null entry becomes the loading row and every
     * other entry becomes an attachment row.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        //region Override method
        @Override
        public int getItemViewType(int position) {
            // The null placeholder is the only entry that selects the loading layout.
            if (mItems.get(position) == null)
                return VIEW_TYPE_LOADING;
            return VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The null fallback cannot be returned, because getItemViewType yields only the two
            // types handled below.
            RecyclerView.ViewHolder holder = null;

            if (viewType == VIEW_TYPE_ITEM) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_attachment_item, parent, false);
                holder = new ItemViewHolder(v);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                holder = new LoadingViewHolder(v);
            }
            return holder;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Loading rows get no data bound; only attachment rows are filled through setupUi.
            if (holder instanceof ItemViewHolder) {
                CustomerAttachment contact = mItems.get(position);
                ItemViewHolder itemView = (ItemViewHolder) holder;
                itemView.setupUi(position,contact);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingViewHolder = (LoadingViewHolder) holder;
            }
        }
        //endregion

        private IIcon getIcon(int type){
            // Maps the type code to an icon: 1 gives an image icon, 2 a music icon and 4 a fax
            // icon. 3, 0 (uploaded items) and any other value give the plain file icon.
            if (TYPE_PICTURE == type)
                return CommunityMaterial.Icon.cmd_file_image;
            else if (TYPE_SOUND == type)
                return CommunityMaterial.Icon.cmd_file_music;
            else if (TYPE_FAX == type)
                return CommunityMaterial.Icon.cmd_fax;
            return CommunityMaterial.Icon.cmd_file;
        }

        //region Classes
        class LoadingViewHolder extends RecyclerView.ViewHolder {

            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Holds the views of one attachment row. setupUi rebinds them each time a recycled holder
         * shows a new position.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder{
            public RelativeLayout layout;
            public TextView txtTitle;
            public ImageView imgIcon;
            public ImageView btnMenu;

            public ItemViewHolder(View view){
                super(view);
                layout = view.findViewById(R.id.layout);
                txtTitle = view.findViewById(R.id.txtTitle);
                imgIcon = view.findViewById(R.id.imgIcon);
                btnMenu = view.findViewById(R.id.btnMenu);
            }

            /**
             * Runs on every bind and replaces the row's click listeners and PopupMenu each time,
             * so a recycled row acts only for its current item. The position captured here is the
             * index at bind time, and deleteAttachment later removes that index.
             */
            void setupUi(final int position, final CustomerAttachment item){
                // Relative file paths are resolved against the current server URL
                final String url = item.attach_file.replace("../",UserCurrent.getInstance().serverURL);
                FontFace.instance.setFont(txtTitle,item.name);
                btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical)
                        .color(Color.GRAY));
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(item.type))
                        .paddingDp(10)
                        .sizeDp(40)
                        .backgroundColorRes(R.color.colorPrimary)
                        .color(Color.WHITE)
                        .roundedCornersDp(20));
                final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
                // The item ids 1, 3 and 4 are what the click listener below checks, so the ids and
                // the branches must change together.
                popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_view)));
                popup.getMenu().add(2, 3, 3, FontFace.instance.getSpannable(getString(R.string.abc_delete)));
                popup.getMenu().add(3, 4, 4, FontFace.instance.getSpannable(getString(R.string.abc_share)));
                btnMenu.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        popup.show();
                    }
                });
                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem menuItem) {
                        // Option 1 opens the URL just as a row tap does but logs no analytics
                        // event; option 3 asks to delete the row; option 4 shares the URL as plain
                        // text.
                        int i = menuItem.getItemId();
                        if (i == 1) {
                            Intent webIntent = new Intent(Intent.ACTION_VIEW);
                            webIntent.setData(Uri.parse(url));
                            startActivity(webIntent);
                        } else if (i == 3) {
                            deleteAttachment(position, item);
                        }else if (i == 4){
                            Utility.shareText(mActivity,url);
                        }
                        return false;
                    }
                });
                // Tapping the row opens the attachment URL in whatever app handles it and logs a
                // view event.
                layout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent webIntent = new Intent(Intent.ACTION_VIEW);
                        webIntent.setData(Uri.parse(url));
                        startActivity(webIntent);
                        AnalyticsUtility.setEvent(mActivity,"customer","view attachment");
                    }
                });
            }
        }
        //endregion
    }

    //region Methods
    private void selectFromServer(final boolean isRefresh) {
        // Only a first load resets the list. A refresh keeps the current rows, and the swipe
        // spinner shows progress instead.
        if (!isRefresh){
            mItems.clear();
            mItems.add(null);
        }
        // Storing the request in mWebService lets onDestroy cancel it.
        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_09")
                .setParam("custCode",mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        // mItems and the adapter change only inside runOnUiThread, because
                        // RecyclerView needs its data and notify calls on the main thread.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    mSwipeRefreshLayout.setRefreshing(false);
                                    Gson gson = new Gson();
                                    // If "Data" is missing, the JSONException leaves mItems
                                    // unchanged except for the placeholder, which is removed.
                                    CustomerAttachment[] list = gson.fromJson(json.getJSONArray("Data").toString(), CustomerAttachment[].class);
                                    // The response replaces the whole list, which also drops the
                                    // placeholder; an empty array leaves an empty list.
                                    mItems.clear();
                                    mItems.addAll(Arrays.asList(list));
                                    mItemAdapter.notifyDataSetChanged();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    // remove(null) returns true only if a placeholder was present,
                                    // so a failed refresh, which has none, skips the redraw.
                                    if (mItems.remove(null))
                                        mItemAdapter.notifyDataSetChanged();
                                }
                            }
                        });
                        // Logged when the response arrives, before the posted Runnable runs and
                        // whether or not parsing succeeds.
                        AnalyticsUtility.setEvent(mActivity,"customer","View list Attachment");
                    }

                    @Override
                    public void error(String message) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mSwipeRefreshLayout.setRefreshing(false);
                                // Same placeholder cleanup as the parse-failure path, so a failed
                                // first load leaves an empty list rather than a spinner that never
                                // stops.
                                if (mItems.remove(null))
                                    mItemAdapter.notifyDataSetChanged();
                            }
                        });
                        Utility.showToastInThread(mActivity, message, 1000);
                    }
                })
                .post();
    }
    /**
     * Asks for confirmation, then sends the item's id, its file path and the customer code. The
     * row is removed locally only after the server reports success.
     */
    private void deleteAttachment(final int position,final CustomerAttachment item){
        AlertDialog alert = new AlertDialog.Builder(this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting),true);
                        dialogLoading.show(mActivity.getFragmentManager(), "");
                        // The handler reads mWebService when the user cancels, not now. By then
                        // the field holds the delete request assigned just below, unless another
                        // request has replaced it.
                        dialogLoading.setOnCancel(new DialogLoading.listener() {
                            @Override
                            public void onCancel() {
                                mWebService.cancel();
                            }
                        });
                        mWebService = WebService.newInstance(mActivity)
                                .setAction("RVCRM_06_10")
                                .setParam("id",item.id)
                                .setParam("attach_file",item.attach_file)
                                .setParam("custCode",mCustCode)
                                .setCallback(new WebService.Callback() {
                                    @Override
                                    public void success(JSONObject json) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                dialogLoading.dismiss();
                                                // remove(int) removes by index.
                                                // notifyItemRangeChanged from position makes the
                                                // later rows rebind, so their captured positions
                                                // move down by one. For example, deleting index 2 of
                                                // 5 rebinds the old rows 3 and 4 as 2 and 3.
                                                mItems.remove(position);
                                                mItemAdapter.notifyItemRemoved(position);
                                                mItemAdapter.notifyItemRangeChanged(position, mItems.size());
                                                Utility.setTimeOut(mActivity,500, new Utility.setTimeOutCallback() {
                                                    @Override
                                                    public void callback() {
                                                        Utility.showSnackBar(mainLayout,getString(R.string.abc_insert_successfully),3000);
                                                    }
                                                });
                                            }
                                        });
                                        AnalyticsUtility.setEvent(mActivity,"customer","delete attachment");
                                    }

                                    @Override
                                    public void error(final String message) {
                                        mActivity.runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Utility.showToast(mActivity,message,1000);
                                                dialogLoading.dismiss();
                                            }
                                        });
                                    }
                                })
                                .post();
                    }
                })
                .setNegativeButton(R.string.abc_no, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Runs after show(), because an AlertDialog creates its button and message views only
        // then. Any error is swallowed, so fonts that fail to apply leave the dialog usable.
        try{
            FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alert.findViewById(android.R.id.button2));
            FontFace.instance.setFont(alert.findViewById(android.R.id.message));
        }catch (Exception e){}
    }
    /**
     * Asks for a display name first and opens the file picker only when the user presses OK. The
     * EditText is read when a file is picked, so an empty name is sent as it is.
     */
    private void selectAttachment(){
        // 16 dp converted to pixels, used as the padding on all four sides of the custom title.
        int padding = (int) Utility.convertDpToPixel(16,mContext);
        TextView txtTitle = new TextView(this);
        txtTitle.setTextColor(Color.BLACK);
        txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP,16);
        txtTitle.setPadding(padding,padding,padding,padding);
        FontFace.instance.setFont(txtTitle,getString(R.string.abc_attachment_title));
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        FontFace.instance.setFont(input);
        AlertDialog alert = new AlertDialog.Builder(this)
                .setCustomTitle(txtTitle)
                .setCancelable(true)
                .setView(input)
                .setPositiveButton(R.string.abc_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Kept in the field so that onActivityResult can pass the picker's result
                        // to it; each confirmation replaces any earlier picker.
                        filePicker = new FilePicker(mActivity)
                                .setAllowSelectFile()
                                .setListener(new FilePicker.Listener() {
                                    @Override
                                    public void selectFile(Uri uri, String filePath) {
                                        // Only the file path is used; the Uri is ignored.
                                        uploadAttachment(filePath,input.getText().toString());
                                    }

                                    @Override
                                    public void error(String message) {
                                        Utility.showSnackBar(mainLayout,message,3000);
                                    }
                                });
                        filePicker.build();
                    }
                })
                .setNegativeButton(R.string.abc_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .show();
        // Same late font styling as in deleteAttachment, but only the two buttons, since this
        // dialog uses a custom title and view.
        try{
            FontFace.instance.setFont(alert.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alert.findViewById(android.R.id.button2));
        }catch (Exception e){}
    }
    /**
     * Sends the name and customer code with the file at filePath. A successful response carries
     * the new id in "Message" and the stored file path in "Data", and the new item is added to the
     * end of the list.
     */
    private void uploadAttachment(String filePath, final String name){
        final DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting),true);
        dialogLoading.show(mActivity.getFragmentManager(), "");
        dialogLoading.setOnCancel(new DialogLoading.listener() {
            @Override
            public void onCancel() {
                mWebService.cancel();
            }
        });
        // Unlike the list and delete requests, this one is sent with postFile, which carries the
        // file along with the parameters.
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_06_11")
                .setParam("name",name)
                .setParam("custCode",mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(final JSONObject json) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dialogLoading.dismiss();
                                try{
                                    CustomerAttachment item = new CustomerAttachment();
                                    item.id = json.getString("Message");
                                    item.attach_file = json.getString("Data");
                                    item.name = name;
                                    // Appends the item and notifies only that index; for example,
                                    // with three rows the new item is inserted at index 3.
                                    mItems.add(item);
                                    mItemAdapter.notifyItemInserted(mItems.size() - 1);
                                    Utility.setTimeOut(mActivity, 500, new Utility.setTimeOutCallback() {
                                        @Override
                                        public void callback() {
                                            Utility.showSnackBar(mainLayout,getString(R.string.abc_message_attachment_added),3000);
                                        }
                                    });
                                }catch (Exception ex){}
                            }
                        });
                        AnalyticsUtility.setEvent(mActivity,"customer","add attachment");
                    }

                    @Override
                    public void error(final String message) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Utility.showToast(mActivity,message,1000);
                                // On error the loading dialog closes and mItems is left unchanged.
                                dialogLoading.dismiss();
                            }
                        });
                    }
                })
                .postFile(filePath,"");
    }

    //endregion
}
