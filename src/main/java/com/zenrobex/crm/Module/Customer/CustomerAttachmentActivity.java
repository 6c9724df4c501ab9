/*
 * Shows one customer's attachments in a list loaded from a web service, and lets the user view,
 * share, delete and upload them. onCreate reads the customer code from the launching intent, wires
 * the toolbar, add button and swipe-to-refresh, then starts the first load. mItems is the one list
 * that the adapter draws and that every server callback rewrites; a null entry in it stands for a
 * loading row. Uploading runs a name dialog, then the FilePicker, then the upload request, while
 * deleting runs a confirm dialog, then the delete request. mWebService always holds the latest
 * request, so onDestroy and the loading dialogs cancel that one.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Dialog.DialogLoading;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.FilePicker.FilePicker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomerAttachmentActivity extends AppCompatActivity {

    /**
     * Intent extra key for the customer code; callers must put an int under it, because
     * Bundle.getInt returns 0 when the key is missing or holds another type.
     */
    public static final String EXTRA_ID = "id";

    private AppCompatActivity mActivity;
    private Context mContext;

    private SwipeRefreshLayout mSwipeRefreshLayout;
    private CoordinatorLayout mainLayout;
    private RecyclerView mRecyclerView;
    private ItemAdapter mItemAdapter;
    private FloatingActionButton fab;

    /**
     * Sent as custCode with the list, delete and upload requests; it stays 0 when the activity
     * starts without extras.
     */
    private int mCustCode;
    /**
     * Each new request overwrites this field, so a later cancel reaches only the most recent
     * request, not earlier ones still running.
     */
    private WebService mWebService;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Called before setContentView, so whatever language change it applies is already in place
        // when the layout is inflated.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_customer_attachment);

        mActivity = this;
        // The application context is used only for drawables and unit conversion; dialogs and the
        // popup menu are given mActivity, because they need an activity window to show.
        mContext = getApplicationContext();
        mainLayout = findViewById(R.id.mainLayout);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            mCustCode = bundle.getInt(EXTRA_ID);
        }
        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }

        TextView toolbar_title = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, getString(R.string.abc_attachment));

        fab = findViewById(R.id.fab);
        fab.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_add)
                .apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    iconicsDrawable.setPaddingPx(3);
                    return null;
                }));
        // Starts the add flow: the name dialog comes first, and the file picker opens only after
        // OK is pressed.
        fab.setOnClickListener(view -> selectAttachment());

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView imgClose = findViewById(R.id.btnCloseImg);
        imgClose.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back)
                .apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                    iconicsDrawable.setSizeXPx(56);
                    iconicsDrawable.setSizeYPx(56);
                    return null;
                }));
        Utility.localizeImageView(mContext, imgClose);
        btnClose.setOnClickListener(view1 -> finish());

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);
        // A pull-to-refresh passes true, so the current rows stay on screen and no loading row is
        // added; the refresh spinner shows progress instead.
        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));

        // The first load passes false, which empties the list and leaves a single null entry,
        // drawn as a loading row until a callback replaces or removes it.
        selectFromServer(false);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results arrive through the activity, so they are forwarded here; before the first
        // pick filePicker is null and results are not passed on.
        if (filePicker != null)
            filePicker.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Asks the latest request to cancel when the screen is destroyed, so its callbacks are not
        // meant to reach views that are gone.
        if (mWebService != null)
            mWebService.cancel();
    }


    /**
     * Row model filled by Gson from the server's "Data" array, so the field names must match the
     * JSON keys; type chooses the row icon through getIcon.
     */
    public class CustomerAttachment {
        public String id;
        public String attach_file;
        public String name;
        public int type;
    }

    /**
     * Type codes read by getIcon; any other value, including the default 0 of a row built after an
     * upload, gets the generic file icon.
     */
    private final int TYPE_PICTURE = 1;
    private final int TYPE_SOUND = 2;
    private final int TYPE_FILE = 3;
    private final int TYPE_FAX = 4;

    /**
     * Shared row list; a null entry is the loading placeholder, and the shown callbacks change it
     * only inside runOnUiThread.
     */
    private List<CustomerAttachment> mItems = new ArrayList<>();

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_LOADING = 1;

        @Override
        public int getItemViewType(int position) {
            // Null entries get the loading layout, every other entry the attachment layout, so the
            // two view types follow the placeholder convention of mItems.
            return mItems.get(position) == null ? VIEW_TYPE_LOADING : VIEW_TYPE_ITEM;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            if (viewType == VIEW_TYPE_ITEM) {
                View mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_attachment_item, parent, false);
                return new ItemViewHolder(mView);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View mView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(mView);
            }
            return null;
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                CustomerAttachment item = mItems.get(position);
                ItemViewHolder itemHolder = ((ItemViewHolder) holder);
                itemHolder.setupUi(position, item);
            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder loadingHolder = ((LoadingViewHolder) holder);

            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout layout;
            public TextView txtTitle;
            public ImageView btnMenu, imgIcon;

            public ItemViewHolder(View itemView) {
                super(itemView);
                layout = itemView.findViewById(R.id.layout);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                btnMenu = itemView.findViewById(R.id.btnMenu);
            }

            /**
             * Runs on every bind and rebuilds the icons, popup menu and listeners, capturing this
             * row's position for delete; the URL step replaces every "../", so with serverURL S,
             * "../up/a.jpg" becomes S + "up/a.jpg".
             */
            void setupUi(int position, CustomerAttachment item) {
                // Relative paths from the server are resolved against the server URL
                String url = item.attach_file.replace("../",
                        UserCurrent.getInstance().serverURL);

                FontFace.instance.setFont(txtTitle, item.name);

                btnMenu.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                            return null;
                        }));

                // A 40 px icon with 20 px corner radii on both axes, half its size, so the gray
                // background is drawn as a circle behind the white glyph.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, getIcon(item.type))
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.WHITE));
                            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                            iconicsDrawable.setSizeXPx(40);
                            iconicsDrawable.setSizeYPx(40);
                            iconicsDrawable.setPaddingPx(10);
                            iconicsDrawable.setRoundedCornerRxPx(20);
                            iconicsDrawable.setRoundedCornerRyPx(20);
                            return null;
                        }));

                // A new menu is made per bind and anchored on the dots button; each item uses the
                // same number for group, id and order, so View, Delete and Share appear in that
                // order and the listener below tells them apart by id 1, 3 and 4.
                PopupMenu popup = new PopupMenu(mActivity, btnMenu);
                popup.getMenu().add(1, 1, 1,
                        FontFace.instance.getSpannable(getString(R.string.abc_view)));
                popup.getMenu().add(2, 3, 3,
                        FontFace.instance.getSpannable(getString(R.string.abc_delete)));
                popup.getMenu().add(3, 4, 4,
                        FontFace.instance.getSpannable(getString(R.string.abc_share)));
                btnMenu.setOnClickListener(view1 -> popup.show());
                popup.setOnMenuItemClickListener(item1 -> {
                    int id = item1.getItemId();
                    if (id == 1) {
                        Utility.callURL(mActivity, url);
                    } else if (id == 3) {
                        deleteAttachment(position, item);
                    } else if (id == 4) {
                        Utility.shareText(mActivity, url);
                    }
                    // Returning false reports the click as not handled; the chosen action has
                    // already run by this point.
                    return false;
                });

                // Tapping anywhere on the row opens the same resolved URL as the View item and
                // also logs an analytics event.
                layout.setOnClickListener(view -> {
                    Utility.callURL(mActivity, url);
                    AnalyticsUtility.setEvent(mActivity, "customer", "view attachment");
                });
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View itemView) {
                super(itemView);
                progressBar = itemView.findViewById(R.id.progressBar1);
            }
        }

        /**
         * Maps a type code to its icon: 1 picture, 2 sound, 4 fax, and every other value to the
         * plain file icon; 3 shares that fallback.
         */
        private IIcon getIcon(int type) {
            if (TYPE_PICTURE == type)
                return CommunityMaterial.Icon2.cmd_file_image;
            if (TYPE_SOUND == type)
                return CommunityMaterial.Icon2.cmd_file_music;
            if (TYPE_FAX == type)
                return CommunityMaterial.Icon2.cmd_fax;
            return CommunityMaterial.Icon2.cmd_file;
        }
    }

    /**
     * Loads the customer's list. With isSwipe false it first clears the rows and adds the null
     * loading entry; with true it keeps the rows until the reply arrives.
     */
    private void selectFromServer(boolean isSwipe) {
        if (!isSwipe) {
            mItems.clear();
            mItems.add(null);
        }

        mWebService = WebService.newInstance(this)
                .setAction("RVCRM_06_09")
                .setParam("custCode", mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        // View changes are posted with runOnUiThread, so they reach the UI thread
                        // whichever thread the callback runs on.
                        mActivity.runOnUiThread(() -> {
                            try {
                                mSwipeRefreshLayout.setRefreshing(false);
                                Gson gson = new Gson();
                                CustomerAttachment[] items =
                                        gson.fromJson(object.getJSONArray("Data").toString(),
                                                CustomerAttachment[].class);
                                // Clearing before addAll replaces the whole list, which also drops
                                // the loading entry; no merge with old rows takes place.
                                mItems.clear();
                                mItems.addAll(Arrays.asList(items));
                                mItemAdapter.notifyDataSetChanged();
                            } catch (JSONException e) {
                                e.printStackTrace();
                                // When "Data" is missing or not an array, only the loading entry
                                // is removed and any rows already shown stay; remove(null) returns
                                // true only if a placeholder was there, so a swipe refresh skips
                                // the redraw.
                                if (mItems.remove(null))
                                    mItemAdapter.notifyDataSetChanged();
                            }
                        });
                        // Logged outside the UI block, so it fires even when parsing then fails.
                        AnalyticsUtility.setEvent(mActivity, "customer", "View list Attachment");
                    }

                    @Override
                    public void error(String error) {
                        // This error toast uses the thread-safe helper, and the view changes
                        // below hop to the UI thread.
                        Utility.showToastInThread(mActivity, error, 1000);
                        mActivity.runOnUiThread(() -> {
                            mSwipeRefreshLayout.setRefreshing(false);
                            if (mItems.remove(null))
                                mItemAdapter.notifyDataSetChanged();
                        });
                    }
                })
                .post();
    }

    /**
     * Asks for confirmation, then sends the attachment's id and file path with the customer code;
     * the row leaves the list only after the server reports success.
     */
    private void deleteAttachment(int position, CustomerAttachment item) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(R.string.abc_message_delete)
                .setCancelable(true)
                .setPositiveButton(R.string.abc_yes, (dialogInterface, i) -> {
                    // The loading dialog is cancelable; cancelling it cancels the request through
                    // the field below.
                    DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
                    dialogLoading.show(getSupportFragmentManager(), "");
                    // The lambda reads mWebService when cancel is tapped, by then holding the
                    // request assigned on the next statement.
                    dialogLoading.setOnCancel(() -> mWebService.cancel());
                    mWebService = WebService.newInstance(mActivity)
                            .setAction("RVCRM_06_10")
                            .setParam("id", item.id)
                            .setParam("attach_file", item.attach_file)
                            .setParam("custCode", mCustCode)
                            .setCallback(new WebService.Callback() {
                                @Override
                                public void success(JSONObject object) {
                                    mActivity.runOnUiThread(() -> {
                                        dialogLoading.dismiss();
                                        // After removing the row, the rows that follow are rebound
                                        // so that their menus capture new positions: deleting
                                        // position 1 of 5 leaves 4 rows, and rows 1 to 3 rebind
                                        // with their shifted indexes.
                                        mItems.remove(position);
                                        mItemAdapter.notifyItemRemoved(position);
                                        mItemAdapter.notifyItemRangeChanged(position, mItems.size());
                                        // The snackbar is shown after a 500 ms delay rather than
                                        // at once.
                                        Utility.setTimeOut(mActivity, 500, () -> {
                                            Utility.showSnackBar(mainLayout, getString(R.string.abc_delete_success), 3000);
                                        });
                                    });
                                    AnalyticsUtility.setEvent(mActivity, "customer", "delete attachment");
                                }

                                @Override
                                public void error(String error) {
                                    mActivity.runOnUiThread(() -> {
                                        Utility.showToast(mActivity, error, 1000);
                                        dialogLoading.dismiss();
                                    });
                                }
                            })
                            .post();
                })
                .setNegativeButton(R.string.abc_no, (dialogInterface, i) -> {
                })
                .show();
        // The dialog's buttons and message exist only after show(), so fonts are set afterwards;
        // any exception here is swallowed and the dialog keeps the default font.
        try {
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.message));
        } catch (Exception ignored) {
        }
    }

    /**
     * Created on each OK in the name dialog and kept in a field so onActivityResult can hand it
     * the picker's result.
     */
    private FilePicker filePicker;

    private void selectAttachment() {
        // 16 dp converted to pixels, used as padding on all four sides of the custom title.
        int padding = (int) Utility.convertDpToPixel(16, mContext);
        TextView title = new TextView(this);
        title.setTextColor(Color.BLACK);
        title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        title.setPadding(padding, padding, padding, padding);
        FontFace.instance.setFont(title, getString(R.string.abc_attachment_title));

        EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        FontFace.instance.setFont(input);

        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setCustomTitle(title)
                .setCancelable(true)
                .setView(input)
                .setPositiveButton(R.string.abc_ok, (dialogInterface, i) -> {
                    // The picker is built only after OK, so cancelling the name dialog never opens
                    // it.
                    filePicker = new FilePicker(mActivity)
                            .setAllowSelectFile()
                            .setListener(new FilePicker.Listener() {
                                @Override
                                public void selectFile(Uri uri, String realPath) {
                                    // The typed name is read when a file is picked, not when OK
                                    // was pressed; an empty name is passed on unchanged.
                                    uploadAttachment(realPath, input.getText().toString());
                                }

                                @Override
                                public void error(String error) {
                                    Utility.showSnackBar(mainLayout, error, 3000);
                                }
                            })
                            .build();

                })
                .setNegativeButton(R.string.abc_cancel, (dialogInterface, i) -> {
                })
                .show();

        try {
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button1));
            FontFace.instance.setFont(alertDialog.findViewById(android.R.id.button2));
        } catch (Exception ignored) {
        }
    }

    /**
     * Here filePath is the local file path from the picker, not a web address.
     */
    private void uploadAttachment(String filePath, String name) {
        DialogLoading dialogLoading = DialogLoading.newInstance(mActivity.getString(R.string.abc_waiting), true);
        dialogLoading.show(getSupportFragmentManager(), "");
        dialogLoading.setOnCancel(() -> mWebService.cancel());
        // Name and customer code go as request parameters, while the file itself is sent by
        // postFile at the end of the chain.
        mWebService = WebService.newInstance(mActivity)
                .setAction("RVCRM_06_11")
                .setParam("name", name)
                .setParam("custCode", mCustCode)
                .setCallback(new WebService.Callback() {
                    @Override
                    public void success(JSONObject object) {
                        mActivity.runOnUiThread(() -> {
                            // Dismissed before the try, so the loading dialog closes even if
                            // reading the reply fails.
                            dialogLoading.dismiss();
                            try {
                                CustomerAttachment item = new CustomerAttachment();
                                // The reply's "Message" is used as the new row id and "Data" as
                                // its stored file path; type is never set, so the row shows the
                                // generic file icon.
                                item.id = object.getString("Message");
                                item.attach_file = object.getString("Data");
                                item.name = name;
                                // Appended at the end, so the inserted index is size minus one:
                                // with 3 rows, the new row lands at index 3.
                                mItems.add(item);
                                mItemAdapter.notifyItemInserted(mItems.size() - 1);
                                Utility.setTimeOut(mActivity, 500, () -> Utility
                                        .showSnackBar(mainLayout, getString(R.string.abc_message_attachment_added), 3000));
                            } catch (Exception ignored) {
                            }
                        });
                        // Logged outside the UI block, so it is recorded even when the reply
                        // cannot be read.
                        AnalyticsUtility.setEvent(mActivity, "customer", "add attachment");
                    }

                    @Override
                    public void error(String error) {
                        mActivity.runOnUiThread(() -> {
                            Utility.showToast(mActivity, error, 1000);
                            dialogLoading.dismiss();
                        });
                    }
                })
                .postFile(filePath, "");
    }

}
