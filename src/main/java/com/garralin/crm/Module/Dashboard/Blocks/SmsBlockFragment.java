/*
 * Shows a block's latest SMS messages as a horizontal row of cards that snaps to the start edge.
 * onCreate reads the block id, title and mode from the arguments. onCreateView sets up the title,
 * the list and a "more" button that opens the full list, then calls selectFromServer.
 * selectFromServer fills mItems with ItemCount null entries, so the adapter first draws
 * placeholder cards, then cancels any earlier request and asks for that many messages in the
 * block's mode. Results replace the placeholders on the UI thread, and an error clears them. The
 * inner ItemAdapter reads mItems directly and binds null entries with setupEmptyUi and messages
 * with setupUi.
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
import com.garralin.crm.Module.Sms.Sms;
import com.garralin.crm.Module.Sms.SmsDetailsActivity;
import com.garralin.crm.Module.Sms.SmsListMiniActivity;
import com.garralin.crm.Module.Sms.SmsSender;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.Service.WebService;
import com.garralin.crm.View.SnapHelper.GravitySnapHelper;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.pkmmte.view.CircularImageView;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SmsBlockFragment extends Fragment implements IBlockFragment {
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private Context mContext;
    private Activity mActivity;
    private List<Sms> mItems = new LinkedList<>();
    /**
     * Sets both how many placeholder cards are shown and how many messages are requested, 20 from
     * offset 0.
     */
    private int ItemCount = 20;

    /**
     * Mode string from the arguments, passed unchanged to the server request and to
     * SmsListMiniActivity.
     */
    private String mMode;
    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Handle of the latest SMS request, cancelled before a new one starts and in onDestroy.
     */
    WebService mWebService;

    public SmsBlockFragment() {
    }

    /**
     * Factory method: returns a new fragment holding the given arguments and leaves this instance
     * untouched.
     */
    @Override
    public IBlockFragment newInstance(Bundle args) {
        Fragment fragment = new SmsBlockFragment();
        fragment.setArguments(args);
        return (IBlockFragment) fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mBlockId = args.getInt("blockId");
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");
            mMode = args.getString(SmsBlock.PARAM_MODE);
        }
    }

    @Override
    public Fragment getFragment() {
        return this;
    }

    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_block_sms, container, false);

        mActivity = getActivity();
        mContext = getContext();

        TextView txtTitle = (TextView) view.findViewById(R.id.txtTitle);
        // A non-zero title resource takes precedence over the plain title text.
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        // Tapping the title reloads the list, showing placeholders again until the response
        // arrives.
        txtTitle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectFromServer();
            }
        });

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recyclerView);
        // Tells RecyclerView that content changes don't alter the list's own size, so it can skip
        // re-measuring.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Makes scrolling settle with a card aligned to the start edge.
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore = (LinearLayout) view.findViewById(R.id.btnMore);
        TextView txtMore = (TextView) view.findViewById(R.id.txtMore);
        ImageView imgMore = (ImageView) view.findViewById(R.id.imgMore);

        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward)
                .paddingDp(6)
                .colorRes(R.color.colorPrimary));
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);
        btnMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(mActivity, SmsListMiniActivity.class);
                // SmsListMiniActivity receives the same mode under "mode" and the title text,
                // resolved from the resource when one is set, under "formTitle".
                intent.putExtra("mode", mMode);
                if (mBlockTitleRes != 0)
                    intent.putExtra("formTitle", getString(mBlockTitleRes));
                else
                    intent.putExtra("formTitle", mBlockTitle);
                startActivity(intent);
            }
        });

        selectFromServer();

        return view;
    }

    /**
     * The loop runs for i from 0 to ItemCount - 1, so with ItemCount 20 it adds 20 nulls, and the
     * adapter draws 20 placeholder cards until the response arrives.
     */
    private void selectFromServer() {
        mItems.clear();
        for (int i = 0; i <= ItemCount - 1; i++) {
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // Get latest SMS list
        if (mWebService != null)
            mWebService.cancel();
        // Requests the first ItemCount messages starting at offset 0 for mMode; any earlier
        // request was cancelled just above.
        mWebService = SmsSender.GetSms(mActivity
                , 0, ItemCount
                , ""
                , mMode
                , new SmsSender.getSmslistCallback() {
                    @Override
                    public void success(int totalRowCount, final Sms[] items, Boolean isEndOfList) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItems.clear();
                                mItems.addAll(Arrays.asList(items));
                                mItemAdapter.notifyDataSetChanged();
                            }
                        });
                    }

                    @Override
                    public void error(final String text) {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mItems.clear();
                                mItemAdapter.notifyDataSetChanged();
                                Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
                            }
                        });
                    }
                });

    }

    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Returns 0 if mItems is null; otherwise the count includes placeholder nulls.
         */
        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_block_sms_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder1, int position) {
            Sms item = mItems.get(position);
            ItemViewHolder holder = (ItemViewHolder) holder1;

            if (item == null) {
                // Skeleton
                holder.setupEmptyUi(position);
            } else {
                holder.setupUi(position, item);
            }
        }

        /**
         * Holds two sets of views, real text and placeholder bars; each bind shows one set and
         * hides the other, because a recycled holder may move between the two states.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            CircularImageView imgIcon;
            TextView txtTitle, txtTitleEmpty;
            TextView txtDetail, txtDetailEmpty;

            public ItemViewHolder(View view) {
                super(view);

                cardView = (CardView) view.findViewById(R.id.cardView);
                imgIcon = (CircularImageView) view.findViewById(R.id.imgIcon);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtTitleEmpty = (TextView) view.findViewById(R.id.txtTitleEmpty);
                txtDetail = (TextView) view.findViewById(R.id.txtDetail);
                txtDetailEmpty = (TextView) view.findViewById(R.id.txtDetailEmpty);
            }

            /**
             * The detail line shows the customer's name when IdCustomer is non-zero and the
             * message content otherwise. The icon is tinted by getColor for the message's SmsMode.
             * Tapping the card opens SmsDetailsActivity with the message's id and subject.
             */
            void setupUi(int position, final Sms item) {
                FontFace.instance.setFont(txtTitle, item.Subject);

                if (item.IdCustomer != 0) {
                    FontFace.instance.setFont(txtDetail, item.NameCustomer);

                } else {
                    FontFace.instance.setFont(txtDetail, item.Content);
                }

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColorRes(R.color.colorWhite)
                        .color(getColor(item.SmsMode))
                        .backgroundColor(Utility.getColor(mContext, R.color.colorSilver))
                        .roundedCornersDp(34));
                Utility.localizeImageView(mContext, imgIcon);

                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                        intent.putExtra("id", item.Id);
                        intent.putExtra("subject", item.Subject);
                        mActivity.startActivity(intent);
                    }
                });

                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);

                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * Maps SmsMode to an icon tint: 7 or 10 give #4CAF50, 1 or 11 give #4F9CC0, 2, 5 or 6
             * give #C78A30, and every other value gives #c73333. For example, mode 5 yields
             * #C78A30.
             */
            private int getColor(int smsMode) {
                if(smsMode == 7 || smsMode == 10) {
                    return Color.parseColor("#4CAF50");
                } else if(smsMode == 1 || smsMode == 11) {
                    return Color.parseColor("#4F9CC0");
                } else if(smsMode == 2 || smsMode == 5 || smsMode == 6) {
                    return Color.parseColor("#C78A30");
                }
                return Color.parseColor("#c73333");
            }

            /**
             * Draws a placeholder card: both bars use the silver color with rounded corners, and
             * the icon's glyph and background share that color, so it shows as a plain disc.
             */
            void setupEmptyUi(int position) {
                int color = Utility.getColor(mContext, R.color.colorSilver);

                GradientDrawable gradientDrawable = new GradientDrawable();
                // GradientDrawable takes the radius in pixels, so this is a fixed 60 px whatever
                // the screen density.
                gradientDrawable.setCornerRadius(20 * 3);
                gradientDrawable.setColor(color);
                txtTitleEmpty.setBackground(gradientDrawable);
                // Each placeholder bar gets its own copy of the drawable.
                txtDetailEmpty.setBackground(gradientDrawable.getConstantState().newDrawable());

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                        .paddingDp(20)
                        .sizeDp(68)
                        .backgroundColor(color)
                        .color(color)
                        .roundedCornersDp(34));

                // Clears any listener left from a recycled real card, so a placeholder can't open
                // the details screen.
                cardView.setOnClickListener(null);

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);

                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

}
