/*
 * Shows a dashboard block as a horizontal, snapping strip of email cards for the mode stored in
 * the block's arguments. onCreate reads the block id, title, title resource and mode, and
 * onCreateView builds the strip and calls selectFromServer. selectFromServer fills mItems with
 * null placeholders, then replaces them with the server's result. The adapter binds each null
 * entry as a grey skeleton card and each EmailItem as a real card that opens the email details
 * screen. Tapping the header reloads the strip, and the More button opens the full list with the
 * same mode and title.
 */
package com.garralin.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garralin.crm.Interface.IBlockFragment;
import com.garralin.crm.Module.Email.EmailDetailsActivity;
import com.garralin.crm.Module.Email.EmailListActivity;
import com.garralin.crm.Module.Email.EmailListActivity.EmailItem;
import com.garralin.crm.Module.Email.EmailListActivity.getEmailslistCallback;
import com.garralin.crm.Module.Email.EmailListMiniActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.SnapHelper.GravitySnapHelper;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.pkmmte.view.CircularImageView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class EmailBlockFragment
        extends Fragment
        implements
        IBlockFragment {

    private Activity mActivity;
    private Context mContext;
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Shared by selectFromServer and the adapter: a null entry is a card still loading, any other
     * entry is a loaded email. It is changed only on the UI thread, and each change is followed by
     * notifyDataSetChanged.
     */
    private List<EmailItem> mItems = new LinkedList<>();
    /**
     * Handle of the latest request, or null before the first load; a new load and onDestroy both
     * cancel it.
     */
    WebService mWebService;
    /**
     * Used both as the number of placeholders and as the number of emails requested, so with 20
     * the strip shows 20 empty cards until the reply arrives.
     */
    private int ItemCount = 20;

    public EmailBlockFragment() {
    }

    /**
     * Acts as a factory on an existing instance: it returns a new fragment that carries the bundle
     * as its arguments and leaves this instance unchanged.
     */
    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        EmailBlockFragment fragment = new EmailBlockFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the fields keep their defaults: id and title resource 0, title and
        // mode null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            // A missing key gives 0, which onCreateView treats as no resource, so it falls back to
            // mBlockTitle.
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mMode = bundle.getString("mode");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a request still running when the fragment is destroyed.
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_block_email, container, false);

        // Cached here because the click listeners and the request callbacks use them later.
        mActivity = getActivity();
        mContext = getContext();

        TextView txtTitle = (TextView) rootView.findViewById(R.id.txtTitle);
        // A non-zero resource id takes precedence over the plain title string; the More button
        // uses the same rule for the title it passes on.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }

        // Each tap starts a fresh load, so the placeholders show again until the new reply
        // arrives.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectFromServer();
            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recyclerView);
        // Declares that content changes don't change the RecyclerView's own size, so data updates
        // need no re-measure of the list itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore = (LinearLayout) rootView.findViewById(R.id.btnMore);
        TextView txtMore = (TextView) rootView.findViewById(R.id.txtMore);
        ImageView imgMore = (ImageView) rootView.findViewById(R.id.imgMore);

        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward)
                .paddingDp(6)
                .colorRes(R.color.colorPrimary));
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);

        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the full list screen with the block's mode under the mode extra and the
                // resolved title under formTitle.
                Intent intent = new Intent(mActivity, EmailListMiniActivity.class);
                intent.putExtra("mode", mMode);
                if (mBlockTitleRes != 0) {
                    intent.putExtra("formTitle", getString(mBlockTitleRes));
                } else {
                    intent.putExtra("formTitle", mBlockTitle);
                }
                startActivity(intent);
            }
        });

        // The first load starts as soon as the view is built, so the placeholder cards are the
        // first content shown.
        selectFromServer();

        return rootView;
    }

    /**
     * Resets the strip to placeholders, cancels any earlier request and starts a new one. On
     * success the placeholders are replaced by the returned emails; on error the list is left
     * empty. Both results are posted with runOnUiThread, so mItems and the adapter are only
     * touched on the UI thread.
     */
    private void selectFromServer() {
        // Fill with placeholders so the empty cards are shown while loading
        mItems.clear();
        // The loop adds ItemCount nulls: with 20, indexes 0 to 19.
        for (int i = 0; i <= ItemCount - 1; i++) {
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // Asks for ItemCount emails in the current mode. The earlier request is cancelled, and the
        // returned handle is kept so onDestroy can cancel it.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = EmailListActivity.GetEmail(mActivity,
                0,
                ItemCount,
                "",
                mMode,
                new getEmailslistCallback() {
                    @Override
                    public void success(int totalRecrords, EmailItem[] emailItems, Boolean innerReport) {
                        // The list is replaced as a whole, so a short reply shrinks the strip; for
                        // example, 5 returned emails turn the 20 placeholders into 5 cards.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItems.clear();
                                // A null entry in the returned array would be bound as a
                                // placeholder card, since the adapter treats null as loading.
                                mItems.addAll(Arrays.asList(emailItems));
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void error(String message) {
                        // The placeholders are removed and the message is shown; tapping the
                        // header reloads.
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItems.clear();
                                mItemAdapter.notifyDataSetChanged();
                                Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {

    }

    /**
     * Reads mItems directly instead of holding its own copy, so every change to mItems needs a
     * notify call. One view type serves placeholders and loaded emails alike, and each bind
     * switches the holder between the two looks.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int pos) {
            View itemView = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.fragment_block_email_item, parent, false);

            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

            final EmailItem item = mItems.get(position);
            final ItemViewHolder holder1 = ((ItemViewHolder) holder);

            // A recycled holder may have shown a real email before, so the empty setup must also
            // hide the real texts and clear the click listener.
            if (item == null) {
                holder1.setupEmptyUi(position);
                return;
            }

            holder1.setupUi(position, item);
        }

        /**
         * Status codes compared with EmailItem.toStatus in getIcon and getColor; a value outside 1
         * to 5 reaches the default after the switch.
         */
        private final int STATUS_DRAFT = 1;
        private final int STATUS_READY = 2;
        private final int STATUS_SENT = 3;
        private final int STATUS_END_SEND = 4;
        private final int STATUS_UNFINISHED = 5;

        class ItemViewHolder extends RecyclerView.ViewHolder {

            CardView cardView;

            CircularImageView imgIcon;

            TextView txtTitle;
            TextView txtTitleEmpty;

            TextView txtDetail;
            TextView txtDetailEmpty;

            public ItemViewHolder(View itemView) {
                super(itemView);

                cardView = (CardView) itemView.findViewById(R.id.cardView);

                imgIcon = (CircularImageView) itemView.findViewById(R.id.imgIcon);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtTitleEmpty = (TextView) itemView.findViewById(R.id.txtTitleEmpty);
                txtDetail = (TextView) itemView.findViewById(R.id.txtDetail);
                txtDetailEmpty = (TextView) itemView.findViewById(R.id.txtDetailEmpty);
            }

            /**
             * Shows the subject as the title and, as the detail, the customer name when customerid
             * is non-zero, otherwise the to_ field. The round icon is tinted by getColor from the
             * two status values, and tapping the card opens the details screen with the email's ID
             * and subject.
             */
            void setupUi(final int position, final EmailItem item) {

                FontFace.instance.setFont(txtTitle, item.subject);
                if (item.customerid != 0) {
                    FontFace.instance.setFont(txtDetail, item.customerName);
                } else {
                    FontFace.instance.setFont(txtDetail, item.to_);
                }

                // The icon is 68dp with 20dp padding and a 34dp corner radius, which is half its
                // size, so it draws as a circle.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_email)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColorRes(R.color.colorWhite)
                        .color(getColor(item.toEndStatus, item.toStatus))
                        .backgroundColor(Utility.getColor(mContext, R.color.colorSilver))
                        .roundedCornersDp(34));

                // A new listener is set on each bind and captures this item, so a recycled card
                // opens the email it currently shows.
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                        intent.putExtra("id", item.ID);
                        intent.putExtra("subject", item.subject);
                        mActivity.startActivity(intent);
                    }
                });

                // Undoes setupEmptyUi, which hides the real texts and shows the skeleton bars.
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * Maps toStatus to an icon. For STATUS_END_SEND, end status 3 picks the close icon and
             * any other end status picks the check icon. An unknown status gets the email icon.
             */
            private IIcon getIcon(int toEndStatusId, int toStatusId) {
                switch (toStatusId) {
                    case STATUS_DRAFT:
                        return GoogleMaterial.Icon.gmd_drafts;
                    case STATUS_SENT:
                        return CommunityMaterial.Icon.cmd_rocket;
                    case STATUS_END_SEND:
                        if (toEndStatusId == 3)
                            return GoogleMaterial.Icon.gmd_close;
                        else
                            return GoogleMaterial.Icon.gmd_check;
                    case STATUS_READY:
                        return GoogleMaterial.Icon.gmd_email;
                    case STATUS_UNFINISHED:
                        return GoogleMaterial.Icon.gmd_close;
                }
                return GoogleMaterial.Icon.gmd_email;
            }

            /**
             * End-status codes, read only when toStatus is STATUS_END_SEND.
             */
            private final int END_STATUS_PENDING = 1;
            private final int END_STATUS_RECEIVED = 2;
            private final int END_STATUS_NOTSEND = 3;

            /**
             * Picks the icon tint from toStatus. Under STATUS_END_SEND the end status chooses
             * between the not-sent, pending and received colors, and an end status outside 1 to 3
             * gets the not-sent color. A toStatus outside 1 to 5 returns white. Example: toStatus
             * 4 with toEndStatus 2 returns the received color.
             */
            private int getColor(int toEndStatusId, int toStatusId) {
                switch (toStatusId) {
                    case STATUS_DRAFT:
                        return Color.parseColor("#c0c04f");
                    case STATUS_SENT:
                        return Color.parseColor("#4f9cc0");
                    case STATUS_END_SEND:
                        if (toEndStatusId == END_STATUS_NOTSEND)
                            return Color.parseColor("#c73333");
                        else if (toEndStatusId == END_STATUS_PENDING)
                            return Color.parseColor("#ffeb3b");
                        else if (toEndStatusId == END_STATUS_RECEIVED)
                            return Color.parseColor("#4CAF50");
                        return Color.parseColor("#c73333");
                    case STATUS_READY:
                        return Color.parseColor("#4f9cc0");
                    case STATUS_UNFINISHED:
                        return Color.parseColor("#c73333");
                }
                return Color.WHITE;
            }

            /**
             * Draws a skeleton card: silver rounded bars in place of the texts, and an icon whose
             * glyph and background share one color, so only the circle shows.
             */
            void setupEmptyUi(final int position) {

                int color = Utility.getColor(mContext, R.color.colorSilver);

                GradientDrawable shape = new GradientDrawable();
                shape.setCornerRadius(60);
                shape.setColor(color);

                txtTitleEmpty.setBackground(shape);
                // Each bar gets its own drawable from the shared constant state, so the two views
                // don't share one Drawable instance and its bounds.
                txtDetailEmpty.setBackground(shape.getConstantState().newDrawable());

                // Clears any listener left on this recycled holder by a loaded email, so a
                // placeholder can't be tapped.
                cardView.setOnClickListener(null);

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColor(color)
                        .color(color)
                        .roundedCornersDp(34));

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }

        }
    }

}
