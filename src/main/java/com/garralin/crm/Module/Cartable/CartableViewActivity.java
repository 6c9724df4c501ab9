/*
 * Shows the letters of one cartable entry as a scrolling thread and lets the user reply to it. On
 * creation the letters come from the local store, and only when that store has none does it fetch
 * them from the server. A fetch also runs on pull-to-refresh and after a reply is sent. A fetch
 * replaces the shared mItems list, saves the letters locally and marks the entry as viewed. The
 * inner adapter reads mItems directly, placing a title row before the letters and a reply footer
 * after them. Each letter body, with its attachment links, is drawn in a WebView whose links open
 * in outside apps.
 */
package com.garralin.crm.Module.Cartable;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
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

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Form.FormViewActivity;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.R;
import com.garralin.crm.Service.AnalyticsUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;
import com.pnikosis.materialishprogress.ProgressWheel;

import java.util.ArrayList;
import java.util.List;

public class CartableViewActivity extends AppCompatActivity {
    /**
     * Holds only the most recent server request, so onDestroy can cancel only that one.
     */
    private WebService mWebService;
    private AppCompatActivity mActivity;
    private Context mContext;
    /**
     * Backs the adapter. A null element stands for the loading row that selectFromServer(false)
     * adds while a fetch is pending.
     */
    private List<CartableLetter> mItems = new ArrayList<>();
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout mSwipeRefreshLayout;
    private ItemAdapter mItemAdapter;
    /**
     * The cartable entry id from the launching intent. It selects the letters, is marked viewed
     * after a fetch and is sent on to CartableSendActivity.
     */
    private int mId;
    private String mSubject;
    private String mTo;

    /**
     * Keys the caller must put in the intent extras. onCreate reads all three and uses the extras
     * bundle without a null check.
     */
    public static String EXTRA_ID = "id";
    public static String EXTRA_TITLE = "title";
    public static String EXTRA_TO = "to";

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before setContentView, so the layout is inflated only after the language change.
        Utility.changeLanguage(this);
        setContentView(R.layout.activity_cartable_view);

        mActivity = this;
        mContext = getApplicationContext();

        Bundle bundle = getIntent().getExtras();
        mId = bundle.getInt(EXTRA_ID);
        mSubject = bundle.getString(EXTRA_TITLE);
        mTo = bundle.getString(EXTRA_TO);

        Utility.changeStatusColor(mActivity, R.color.colorPrimaryDark);
        AnalyticsUtility.setActivity(mActivity);

        Toolbar mToolbar = (Toolbar) findViewById(R.id.toolbar);
        // The toolbar's own navigation icon and title are turned off because the custom btnClose
        // and toolbar_title views take their place.
        mToolbar.setNavigationIcon(null);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        TextView txtTitle = (TextView) findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_view_cartable));

        FrameLayout btnClose = (FrameLayout) findViewById(R.id.btnClose);
        ImageView btnCloseImg = (ImageView) findViewById(R.id.btnCloseImg);
        btnCloseImg.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_back).actionBar().color(Color.WHITE));
        Utility.localizeImageView(mContext, btnCloseImg);
        btnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        FrameLayout btnMenu = (FrameLayout) findViewById(R.id.btnMenu);
        ImageView btnMnuImg = (ImageView) findViewById(R.id.btnMenuImg);
        btnMnuImg.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_dots_vertical).actionBar().color(Color.WHITE));
        // The menu has a single entry with group, id and order all 1, so the click listener does
        // not check which item was chosen.
        final PopupMenu popup = new PopupMenu(mActivity, btnMenu);
        popup.getMenu().add(1, 1, 1, FontFace.instance.getSpannable(getString(R.string.abc_replay)));
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.show();
            }
        });
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {

                reply();
                return false;
            }
        });

        mSwipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout);
        mRecyclerView = (RecyclerView) findViewById(R.id.recycleView);
        LinearLayoutManager mLayoutManager = new LinearLayoutManager(mActivity);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // This replaces the list that was created empty with the cached letters. The adapter still
        // sees them because it reads the field each time, not a copy.
        mItems = CartableLetterLocal.select(mContext, mId);
        if (mItems.size() == 0) {
            selectFromServer(false);
        }

        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                selectFromServer(true);
            }
        });
    }

    /**
     * With isSwipe false, a null loading row is appended first and later removed by the response.
     * With isSwipe true, the refresh spinner is the only progress shown.
     */
    private void selectFromServer(final boolean isSwipe) {
        if (!isSwipe) {
            mItems.add(null);
            // Once null is added, the list size is also the adapter position of the new row,
            // because the title sits at position 0. For an empty list the size becomes 1, so the
            // loading row shows at position 1, between the title at 0 and the footer at 2.
            mItemAdapter.notifyItemInserted(mItems.size());
        }

        mWebService = CartableLetter.select(mActivity, mId, new CartableLetter.selectListener() {
            @Override
            public void success(final List<CartableLetter> items) {

                // The callbacks touch views and the adapter, so every UI change is posted to the
                // main thread.
                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (isSwipe)
                            mSwipeRefreshLayout.setRefreshing(false);

                        // Clearing first also drops any null loading row, so success needs no
                        // separate placeholder removal.
                        mItems.clear();
                        mItems.addAll(items);
                        mItemAdapter.notifyDataSetChanged();

                        CartableLetterLocal.insert(mContext, items);
                        // The letters are cached and the entry is marked viewed only after a
                        // successful fetch, never on error.
                        CartableLocal.setViewed(mContext, mId, true);
                    }
                });

                // This event is sent from the callback's own thread, outside the posted Runnable.
                AnalyticsUtility.setEvent(mActivity, "Cartable", "View");
            }

            @Override
            public void error(String message) {

                mActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        if (isSwipe)
                            mSwipeRefreshLayout.setRefreshing(false);
                        else {
                            // This removes the first null, the loading row added at the start of
                            // this non-swipe fetch.
                            mItems.remove(null);
                            mItemAdapter.notifyDataSetChanged();
                        }
                        Utility.showSnackBar(mActivity, message, 1000);
                    }
                });
            }
        });
    }

    /**
     * The reply goes to the step of the last real letter in the list, skipping loading
     * placeholders. The method does nothing while no letter is loaded, for example during the
     * first fetch.
     */
    private void reply() {
        CartableLetter last = null;
        for (CartableLetter item : mItems)
            if (item != null)
                last = item;
        if (last == null)
            return;
        Intent intent = new Intent(mActivity, CartableSendActivity.class);
        // CartableSendActivity receives the ids as strings, not ints.
        intent.putExtra(CartableSendActivity.EXTRA_ID, String.valueOf(mId));
        intent.putExtra(CartableSendActivity.EXTRA_ID_STEP, String.valueOf(last.id_step));
        intent.putExtra(CartableSendActivity.EXTRA_TO, mTo);
        intent.putExtra(CartableSendActivity.EXTRA_TITLE, mSubject);
        mActivity.startActivityForResult(intent, CartableSendActivity.REQUEST_SEND_CARTABLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == CartableSendActivity.REQUEST_SEND_CARTABLE && resultCode == RESULT_OK) {
            // After a successful send, the thread is fetched again with a loading row at its end.
            // The success snack bar is delayed by 1000 ms.
            selectFromServer(false);
            Utility.setTimeOut(mActivity, 1000, new Utility.setTimeOutCallback() {
                @Override
                public void callback() {
                    Utility.showSnackBar(mActivity, getString(R.string.abc_send_cartable_success), 1000);
                }
            });
        }
    }

    private void setWebViewContent(WebView webView, String text) {
        WebSettings webSettings = webView.getSettings();
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setUseWideViewPort(true);

        // Remote WebView debugging is turned on only for debuggable builds on API 19 or later, the
        // first level that has this call.
        if (Build.VERSION.SDK_INT >= 19 && (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
            WebView.setWebContentsDebuggingEnabled(true);

        // Wraps the letter HTML in a page that loads the app's default font from assets and forces
        // it on every element. The text direction comes from a string resource. The body is
        // inserted without escaping, so the letter's markup is rendered as given.
        String summary = "<!DOCTYPE html><html><head><meta charset=\"utf-8\" /><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, maximum-scale=1.0, user-scalable=0\" />" +
                "<style>@font-face {font-family:'tahoma';src:local('\u263a'),url('file:///android_asset/font/" + FontFace.getFontStr(FontFace.DEFAULT_FONT) + ".ttf') format('truetype');} * " +
                "{ font-family:tahoma !important}</style></head><body><div style=\"font-family:tahoma;direction:" + getString(R.string.direction) + ";text-align:justify;text-align-last: right;" +
                "font-size: 12px;line-height: 2;margin: 5px 10px;\">" + text + "</div></body></html>";

        // Using the server URL as the base lets relative links resolve against the server, such as
        // the attachment links that start with pages/getFile.aspx.
        webView.loadDataWithBaseURL(UserCurrent.getInstance().serverURL, summary, "text/html", "UTF-8", "");
        webView.setWebViewClient(new WebViewClient() {

            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                ViewGroup.LayoutParams params = view.getLayoutParams();
                // Sets the height back to wrap content once the page loads, so the WebView inside
                // a recycled row sizes itself to the new letter.
                params.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                view.setLayoutParams(params);
            }

            // This overload serves API levels below N. On N and later the WebResourceRequest
            // overload is used, and both route to handleUri.
            @SuppressWarnings("deprecation")
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUri(Uri.parse(url));
            }

            @SuppressWarnings("NewApi")
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUri(request.getUrl());
            }

            // Returns true every time, so the WebView never navigates itself. Each link goes to
            // whatever app handles ACTION_VIEW for it, and nothing happens when no such app
            // exists.
            private boolean handleUri(final Uri uri) {
                final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // no installed app handles this link
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient());
    }

    /**
     * Only the form mode shows the button, and modeCode must then be a decimal integer string for
     * FormViewActivity. Any other mode hides the button, which also resets a recycled row that
     * showed it before.
     */
    private void setLetterLink(Button button, String mode, final String modeCode) {
        if (mode.equals("form")) {
            button.setVisibility(View.VISIBLE);
            FontFace.instance.setFont(button, getString(R.string.abc_view_form));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, FormViewActivity.class);
                    intent.putExtra("formValueId", Integer.valueOf(modeCode));
                    startActivity(intent);
                }
            });
        } else {
            button.setVisibility(View.GONE);
        }
    }

    /**
     * Rows are laid out as the title at position 0, the letters at positions 1 to n (list index =
     * position - 1) and the footer at n + 1. With 3 letters, getItemCount is 5 and the footer sits
     * at position 4.
     */
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final int VIEW_TYPE_ITEM = 0;
        private final int VIEW_TYPE_TITLE = 1;
        private final int VIEW_TYPE_FOOT = 2;
        private final int VIEW_TYPE_LOADING = 3;

        public ItemAdapter() {
        }

        @Override
        public int getItemViewType(int position) {
            // The footer check comes before the list lookup, because position n + 1 would index
            // past the end of the list.
            if (position == 0) {
                return VIEW_TYPE_TITLE;
            } else if (position == (mItems.size() + 1)) {
                return VIEW_TYPE_FOOT;
            } else {
                if (mItems.get(position - 1) == null) {
                    return VIEW_TYPE_LOADING;
                } else {
                    return VIEW_TYPE_ITEM;
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_ITEM) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cartable_view_item, parent, false);
                return new ItemViewHolder(layout);
            } else if (viewType == VIEW_TYPE_TITLE) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cartable_view_item_title, parent, false);
                return new ItemTitleViewHolder(layout);
            } else if (viewType == VIEW_TYPE_FOOT) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_cartable_view_item_foot, parent, false);
                return new ItemFootViewHolder(layout);
            } else if (viewType == VIEW_TYPE_LOADING) {
                View layout = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_inbox_loading_item, parent, false);
                return new LoadingViewHolder(layout);
            } else {
                // Only the four view types above are ever returned by getItemViewType, so this
                // branch is not reached from the adapter's own type choice.
                return null;
            }

        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            if (holder instanceof ItemViewHolder) {
                CartableLetter item = mItems.get(position - 1);
                ItemViewHolder itemHolder = (ItemViewHolder) holder;
                FontFace.instance.setFont(itemHolder.txtUserName, item.fromName);
                FontFace.instance.setFont(itemHolder.txtDate, item.date);
                FontFace.instance.setFont(itemHolder.txtTo, getString(R.string.abc_to) + " " + item.to);
                User.setUserPicture(mContext, itemHolder.imgProfile, item.fromPicture);
                String textMessage = item.text;

                // append a download link for each attachment
                for (String[] attach : item.attach) {
                    // attach[0] is the text shown for the link and attach[1] is the file value
                    // placed in the query. The relative path resolves against the server base URL
                    // set in setWebViewContent.
                    String downloadUrl = "pages/getFile.aspx?v=3&file=" +
                            attach[1] +
                            "&user=" +
                            UserCurrent.getInstance().usercode +
                            "&code=" +
                            UserCurrent.getInstance().codding +
                            "&rnd_=" +
                            UserCurrent.getInstance().loginId;
                    // The URL and the name are HTML-encoded before they are inserted into the
                    // markup, so quotes and ampersands cannot break the anchor tag.
                    textMessage += "<a href='" + TextUtils.htmlEncode(downloadUrl)
                            + "' style='border: solid 1px #ccc;padding: 5px;margin: 5px 10px;background: #f9f9f9;border-radius: 4px;display: block;color: #0066CC;line-height: 20px;-webkit-border-radius: 4px;text-decoration: none;direction: ltr;text-align: left;'>" +
                            TextUtils.htmlEncode(attach[0]) + "</a>";
                }
                setWebViewContent(itemHolder.webView, textMessage);
                // Called on every bind so that a recycled row always shows or hides the button for
                // the current letter.
                setLetterLink(itemHolder.btnLink, item.mode, item.modeCode);

            } else if (holder instanceof ItemTitleViewHolder) {
                ItemTitleViewHolder itemHolder = (ItemTitleViewHolder) holder;
                FontFace.instance.setFont(itemHolder.txtTitle, mSubject);

            } else if (holder instanceof ItemFootViewHolder) {

                final ItemFootViewHolder itemHolder = (ItemFootViewHolder) holder;
                FontFace.instance.setFont(itemHolder.txtTitle);
                itemHolder.imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_reply).color(Color.parseColor("#666666")));
                // The footer reply button and the popup menu both go through reply(), so both use
                // the same last-letter step.
                itemHolder.btnReply.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        reply();
                    }
                });

            } else if (holder instanceof LoadingViewHolder) {
                LoadingViewHolder itemHolder = (LoadingViewHolder) holder;
            }
        }

        @Override
        public int getItemCount() {
            // Adds two rows for the title and the footer, so an empty list still shows both. A
            // null list shows no rows.
            return mItems == null ? 0 : (mItems.size() + 2);
        }


        class ItemTitleViewHolder extends RecyclerView.ViewHolder {

            public TextView txtTitle;


            public ItemTitleViewHolder(View view) {
                super(view);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
            }
        }

        class ItemFootViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout btnReply;
            public TextView txtTitle;
            public ImageView imgIcon;

            public ItemFootViewHolder(View view) {
                super(view);
                btnReply = (RelativeLayout) view.findViewById(R.id.btnReply);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
            }
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public TextView txtTo;
            public TextView txtUserName;
            public TextView txtDate;
            public CircularImageView imgProfile;
            public WebView webView;
            public Button btnLink;


            public ItemViewHolder(View view) {
                super(view);
                txtTo = (TextView) view.findViewById(R.id.txtTo);
                txtUserName = (TextView) view.findViewById(R.id.txtUsername);
                txtDate = (TextView) view.findViewById(R.id.txtDate);
                imgProfile = (CircularImageView) view.findViewById(R.id.imgProfile);
                webView = (WebView) view.findViewById(R.id.webView);
                btnLink = (Button) view.findViewById(R.id.btnLink);
            }
        }

        class LoadingViewHolder extends RecyclerView.ViewHolder {
            public ProgressWheel progressBar;

            public LoadingViewHolder(View view) {
                super(view);
                progressBar = (ProgressWheel) view.findViewById(R.id.progressBar1);
            }
        }
    }
}
