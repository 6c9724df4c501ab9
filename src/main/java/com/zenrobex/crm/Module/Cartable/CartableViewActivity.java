/*
 * Shows one cartable conversation as a RecyclerView with a title row, its letters and a reply
 * footer, filling the letter list from a local cache and refreshing it from the server. onCreate
 * reads the cartable id, subject and recipient from the launching intent, sets up the toolbar and
 * overflow menu, then loads cached letters, calling the server only when the cache is empty or on
 * pull-to-refresh. selectFromServer replaces the shared mItems list, which ItemAdapter reads
 * directly, and writes the results back to the cache. Each letter body and its attachment links
 * are rendered in a WebView. Reply opens CartableSendActivity for the last letter's step, and a
 * successful result triggers a reload.
 */
package com.zenrobex.crm.Module.Cartable;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.AnalyticsUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;

import java.util.ArrayList;
import java.util.List;

public class CartableViewActivity extends AppCompatActivity {
    /**
     * Intent extra keys the caller must supply: the int cartable id, its subject shown in the
     * title row, and the recipient passed on to the reply screen.
     */
    public static String EXTRA_ID = "id";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_TO = "to";
    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Shared by the activity and ItemAdapter. A null entry marks the loading row, so code that
     * reads letters must skip or remove nulls.
     */
    private List<CartableLetter> mItems = new ArrayList<>();
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ItemAdapter mItemAdapter;
    /**
     * Holds only the latest request started by selectFromServer, so onDestroy can cancel just that
     * one.
     */
    private WebService mWebService;
    private int mId;
    private String mSubject;
    private String mTo;
    /**
     * Launcher for the reply screen. It is registered in onCreate because result launchers must be
     * registered before the activity is started.
     */
    private ActivityResultLauncher<Intent> startActivityForResult;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the pending server request so its callbacks do not update views of an activity
        // that is already destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_view);

        mActivity = this;
        mContext = getApplicationContext();

        // The extras bundle must be present or the reads below throw. A missing id gives 0 through
        // getInt's default.
        Bundle bundle = getIntent().getExtras();
        mId = bundle.getInt(EXTRA_ID);
        mSubject = bundle.getString(EXTRA_TITLE);
        mTo = bundle.getString(EXTRA_TO);

        Utility.changeStatusColor(mActivity,R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(null);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null)
            getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView toolbarTitle = findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbarTitle,getString(R.string.abc_view_cartable));

        FrameLayout btnClose = findViewById(R.id.btnClose);
        ImageView btnCloseImg = findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).apply(item -> {
            item.setColorList(ColorStateList.valueOf(Color.WHITE));
            item.setSizeXPx(56); item.setSizeYPx(56);
            return null;}));
        Utility.localizeImageView(mContext,btnCloseImg);
        btnClose.setOnClickListener(view -> finish());

        startActivityForResult = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    // Only a confirmed send reloads the letters. The reload uses the non-swipe
                    // path so the loading row shows, and the success snackbar waits 1000 ms.
                    if (result.getResultCode() == RESULT_OK) {
                        selectFromServer(false);
                        Utility.setTimeOut(mActivity, 1000, () ->
                                Utility.showSnackBar(mActivity,getString(R.string.abc_send_cartable_success),1000));
                    }
                });

        FrameLayout btnMenu = findViewById(R.id.btnMenu);
        ImageView btnMenuImg = findViewById(R.id.btnMenuImg);
        btnMenuImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).apply(item -> {
            item.setColorList(ColorStateList.valueOf(Color.WHITE));
            item.setSizeXPx(56); item.setSizeYPx(56);
            return null;}));
        Utility.localizeImageView(mContext,btnCloseImg);

        // The menu holds a single item, so every item click goes to reply.
        final PopupMenu menu = new PopupMenu(mActivity, btnMenu);
        menu.getMenu().add(Menu.FIRST, 1, Menu.FIRST,FontFace.instance.getSpannable(getString(R.string.abc_replay)));
        btnMenu.setOnClickListener(v -> menu.show());
        menu.setOnMenuItemClickListener(item -> {reply(); return false;});

        mSwipeRefreshLayout = findViewById(R.id.swipeRefreshLayout);

        RecyclerView recycleView = findViewById(R.id.recycleView);
        recycleView.setLayoutManager(new LinearLayoutManager(mActivity));
        recycleView.setAdapter(mItemAdapter = new ItemAdapter());

        // Cached letters are shown at once. The server is asked only when the cache holds none,
        // and a swipe always forces a server refresh.
        mItems = CartableLetterLocal.select(mContext, mId);
        if (mItems.size() == 0)
            selectFromServer(false);

        mSwipeRefreshLayout.setOnRefreshListener(() -> selectFromServer(true));
    }

    /**
     * isSwipe picks the progress indicator: the swipe spinner when true, otherwise a null loading
     * row added to the end of the list.
     */
    private void selectFromServer(boolean isSwipe) {
        // A null entry is shown as the loading row
        if (!isSwipe) {
            mItems.add(null);
            // Adapter positions are shifted by one for the title row, so the null just added at
            // index size-1 sits at adapter position size. With two letters, the null goes to index
            // 2 and position 3.
            mItemAdapter.notifyItemInserted(mItems.size());
        }
        mWebService = CartableLetter.select(mActivity, mId, new CartableLetter.selectListener() {
            @Override
            public void success(List<CartableLetter> items) {
                // The list is changed on the UI thread because the adapter reads mItems during
                // layout.
                mActivity.runOnUiThread(() -> {
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                    // Clearing the list before adding the new items also drops the loading
                    // placeholder, so the success path needs no separate removal.
                    mItems.clear();
                    mItems.addAll(items);
                    mItemAdapter.notifyDataSetChanged();

                    // Saves the fetched letters to the local cache and marks this cartable as
                    // viewed, so the next visit can skip the network.
                    CartableLetterLocal.insert(mContext, items);
                    CartableLocal.setViewed(mContext, mId, true);
                });
                AnalyticsUtility.setEvent(mActivity, "Cartable", "View");
            }

            @Override
            public void error(String error) {
                mActivity.runOnUiThread(() -> {
                    if (isSwipe)
                        mSwipeRefreshLayout.setRefreshing(false);
                    else if (mItems.remove(null))
                        mItemAdapter.notifyDataSetChanged();
                    Utility.showSnackBar(mActivity, error, 1000);
                });
            }
        });
    }

    /**
     * Replies are tied to the newest letter's step. The call does nothing while there are no
     * letters or while the loading row is last.
     */
    private void reply() {
        if (mItems.isEmpty() || mItems.get(mItems.size() - 1) == null)
            return;
        Intent intent = new Intent(mActivity, CartableSendActivity.class);
        intent.putExtra(CartableSendActivity.EXTRA_ID, String.valueOf(mId));
        intent.putExtra(CartableSendActivity.EXTRA_ID_STEP, String.valueOf(mItems.get(mItems.size() - 1).id_step));
        intent.putExtra(CartableSendActivity.EXTRA_TO, mTo);
        intent.putExtra(CartableSendActivity.EXTRA_TITLE, mSubject);
        startActivityForResult.launch(intent);
    }

    /**
     * Wraps a letter's HTML in a page that uses the app font, the text direction from resources
     * and a fixed 12px justified style, then loads it with the server URL as its base.
     */
    private void setWebViewContent(final WebView webView, String text) {
        WebSettings Settings = webView.getSettings();
        Settings.setLoadWithOverviewMode(true);
        Settings.setUseWideViewPort(true);
        // This static call applies to every WebView in the process, not only this one.
        WebView.setWebContentsDebuggingEnabled(false);

        String content = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" />" +
                "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                "<style>@font-face {" +
                "font-family:'tahoma';" +
                "src:local('☺')," + "url('file:///android_asset/font/" + FontFace.getFontStr(FontFace.DEFAULT_FONT) + ".ttf') format('truetype');}" +
                " * { font-family:tahoma !important}</style></head>" +
                "<body>" +
                "<div style=\"font-family:tahoma;direction:" + getString(R.string.direction) + ";text-align:justify;text-align-last: right;" +
                "font-size: 12px;line-height: 2;margin: 5px 10px;\">" +
                text + "</div>" +
                "</body></html>";

        // The server URL as base lets relative links, such as the attachment hrefs built in
        // onBindViewHolder, resolve against the server.
        webView.loadDataWithBaseURL(UserCurrent.getInstance().serverURL, content, "text/html", "UTF-8", "");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // Setting the height back to WRAP_CONTENT once loading ends lets the row grow to
                // fit the rendered letter inside the RecyclerView.
                ViewGroup.LayoutParams params = view.getLayoutParams();
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            // Every link is passed to an external app through ACTION_VIEW, and true is returned so
            // the WebView itself never navigates away from the letter. When no app can open the
            // link, nothing happens.
            private boolean handleUri(Uri uri) {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ignored) {
                    // no installed app handles this link
                }
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Shows the button only for letters whose mode is "form". mode must be non-null, and for forms
     * modeCode must parse as an integer or Integer.valueOf throws when the button is tapped.
     */
    private void setLetterLink(final Button btnLink, String mode, String modeCode) {
        if (mode.equals("form")) {
            btnLink.setVisibility(View.VISIBLE);
            FontFace.instance.setFont(btnLink, getString(R.string.abc_view_form));
            btnLink.setOnClickListener(v -> {
                Intent intent = new Intent(mActivity, FormViewActivity.class);
                intent.putExtra("formValueId", Integer.valueOf(modeCode));
                startActivity(intent);
            });
        }
        else {
            btnLink.setVisibility(View.GONE);
        }
    }

    /**
     * Lays out mItems.size()+2 rows: position 0 is the title, positions 1 to size map to
     * mItems[position-1], and position size+1 is the footer.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_TITLE = 1;
        private final int VIEW_TYPE_FOOT = 2;
        private final int VIEW_TYPE_LOADING = 3;

        // Title first, then the letters, then the reply footer
        @Override
        public int getItemViewType(int position) {
            // With three letters, position 0 is the title, positions 1 to 3 are letters or the
            // loading row, and position 4 is the footer.
            if (position == 0)
                return VIEW_TYPE_TITLE;
            else if (position == mItems.size() + 1)
                return VIEW_TYPE_FOOT;
            else if (mItems.get(position - 1) == null)
                return VIEW_TYPE_LOADING;
            else
                return VIEW_TYPE_ITEM;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Each of the four view types has its own layout and holder. The loading row reuses
            // the inbox loading layout.
            if (viewType == VIEW_TYPE_ITEM) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_cartable_view_item, parent, false);
                return new ItemViewHolder(view);
            }
            else if (viewType == VIEW_TYPE_TITLE) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_cartable_view_item_title, parent, false);
                return new ItemTitleViewHolder(view);
            }
            else if (viewType == VIEW_TYPE_FOOT) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_cartable_view_item_foot, parent, false);
                return new ItemFootViewHolder(view);
            }
            else if (viewType == VIEW_TYPE_LOADING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(view);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof ItemViewHolder) {
                // The minus one skips the title row at position 0.
                CartableLetter letter = mItems.get(position - 1);
                ItemViewHolder viewHolder = (ItemViewHolder) holder;

                FontFace.instance.setFont(viewHolder.txtUserName, letter.fromName);
                FontFace.instance.setFont(viewHolder.txtDate, letter.date);
                FontFace.instance.setFont(viewHolder.txtTo, getString(R.string.abc_to) + " " + letter.to);
                User.setUserPicture(mContext, viewHolder.imgProfile, letter.fromPicture);

                String text = letter.text;
                // Each attachment is a pair: element 1 is the file value placed in the download
                // URL and element 0 is the link text. Both are HTML-encoded. The URL also carries
                // the current user's code, codding and loginId values, and each link is added
                // after the letter body as a block-styled anchor.
                for (String[] file : letter.attach) {
                    String str = "<a href='pages/getFile.aspx?v=3&file=" + TextUtils.htmlEncode(file[1]) +
                            "&user=" + UserCurrent.getInstance().usercode +
                            "&code=" + UserCurrent.getInstance().codding + "&rnd_=" + UserCurrent.getInstance().loginId + "'" +
                            " style='border: solid 1px #ccc;" +
                            "padding: 5px;" +
                            "margin: 5px 10px;" +
                            "background: #f9f9f9;" +
                            "border-radius: 4px;" +
                            "display: block;" +
                            "color: #0066CC;" +
                            "line-height: 20px;" +
                            "-webkit-border-radius: 4px;" +
                            "text-decoration: none;" +
                            "direction: ltr;" +
                            "text-align: left;'>" + TextUtils.htmlEncode(file[0]) + "</a>";

                    text += str;
                }

                // The body is loaded again on every bind, because recycled holders may still show
                // another letter's page.
                setWebViewContent(viewHolder.webView, text);
                setLetterLink(viewHolder.btnLink, letter.mode, letter.modeCode);
            }
            else if (holder instanceof ItemTitleViewHolder) {
                ItemTitleViewHolder viewHolder = (ItemTitleViewHolder) holder;

                FontFace.instance.setFont(viewHolder.txtTitle, mSubject);
            }
            else if (holder instanceof ItemFootViewHolder) {
                ItemFootViewHolder viewHolder = (ItemFootViewHolder) holder;

                FontFace.instance.setFont(viewHolder.txtTitle);
                viewHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon3.cmd_reply).apply(item -> {
                    item.setColorList(ColorStateList.valueOf(Color.GRAY));
                    return null;}));

                // The footer gives a second way to reach the same reply action as the overflow
                // menu.
                viewHolder.btnReply.setOnClickListener(v -> reply());
            }
            else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder viewHolder = (LoadingViewHolder) holder;

            }
        }

        @Override
        public int getItemCount() {
            // An empty list still yields two rows, the title and the reply footer.
            return mItems == null ? 0 : mItems.size() + 2;
        }

        /**
         * Holds the views of one letter row: recipient, sender name, date, sender picture, the
         * WebView for the body and the optional form button.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTo;
            public TextView txtUserName;
            public TextView txtDate;
            public ImageView imgProfile;
            public WebView webView;
            public Button btnLink;

            public ItemViewHolder(View view) {
                super(view);
                this.txtTo = view.findViewById(R.id.txtTo);
                this.txtUserName = view.findViewById(R.id.txtUsername);
                this.txtDate = view.findViewById(R.id.txtDate);
                this.imgProfile = view.findViewById(R.id.imgProfile);
                this.webView = view.findViewById(R.id.webView);
                this.btnLink = view.findViewById(R.id.btnLink);
            }
        }

        class ItemTitleViewHolder extends RecyclerView.ViewHolder {
            public TextView txtTitle;

            public ItemTitleViewHolder(View view) {
                super(view);
                this.txtTitle = view.findViewById(R.id.txtTitle);
            }
        }

        class ItemFootViewHolder extends RecyclerView.ViewHolder {
            public RelativeLayout btnReply;
            public TextView txtTitle;
            public ImageView imgIcon;

            public ItemFootViewHolder(View view) {
                super(view);
                this.btnReply = view.findViewById(R.id.btnReply);
                this.txtTitle = view.findViewById(R.id.txtTitle);
                this.imgIcon = view.findViewById(R.id.imgIcon);
            }
        }

        /**
         * The loading row needs no binding, since its progress wheel is set up by its layout.
         */
        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                this.progressBar = view.findViewById(R.id.progressBar1);
            }
        }
    }
}
