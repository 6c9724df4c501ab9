/*
 * Shows a dashboard block of recent SMS messages as a horizontal card list that snaps to the
 * start. Once the view is built, the list is filled with ItemCount null placeholders, drawn as
 * grey skeleton cards, and SmsSender.GetSms is asked for messages in the configured mode. On
 * success the results replace the placeholders on the UI thread. On error the list is emptied and
 * a toast is shown. Tapping the title reloads, the "more" button opens SmsListMiniActivity, and a
 * card opens SmsDetailsActivity. Only the latest WebService request is kept, and a reload or
 * onDestroy cancels it.
 */
package com.zenrobex.crm.Module.Dashboard.Blocks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Sms.Sms;
import com.zenrobex.crm.Module.Sms.SmsDetailsActivity;
import com.zenrobex.crm.Module.Sms.SmsListMiniActivity;
import com.zenrobex.crm.Module.Sms.SmsSender;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.SnapHelper.GravitySnapHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class SmsBlockFragment extends Fragment implements IBlockFragment {

    private int mBlockId;
    private String mBlockTitle;
    /**
     * A non-zero string resource id takes priority over mBlockTitle wherever the title is shown or
     * passed on.
     */
    private int mBlockTitleRes;
    /**
     * Passed unchanged to SmsSender.GetSms and to the list activity. It stays null when the
     * fragment has no arguments.
     */
    private String mMode;

    private Activity mActivity;
    private Context mContext;

    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;

    /**
     * The latest request, kept so that a reload or onDestroy can cancel it.
     */
    WebService mWebService;

    /**
     * Holds either ItemCount null placeholders or the server's messages, and null entries render
     * as skeleton cards. The callbacks change it only through runOnUiThread, so it is touched only
     * on the UI thread.
     */
    private List<Sms> mItems = new LinkedList<>();
    /**
     * Number of skeleton cards shown while loading. The same value is passed to SmsSender.GetSms.
     */
    private int ItemCount = 20;

    private final int SMS_MODE_SEND = 0;
    private final int SMS_MODE_RECEIVE = 1;
    private final int STATUS_SENT = 1;
    private final int STATUS_NOT_SEND = 0;

    @Override
    public IBlockFragment newInstance(Bundle bundle) {
        // Builds a fresh fragment from the bundle. Nothing in the instance it is called on is
        // used.
        SmsBlockFragment fragment = new SmsBlockFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Without arguments the fields keep their defaults: blockTitleRes 0 makes the title fall
        // back to mBlockTitle, which is null.
        if (args != null) {
            mBlockId = args.getInt("blockId");
            mBlockTitle = args.getString("blockTitle");
            mBlockTitleRes = args.getInt("blockTitleRes");
            mMode = args.getString("mode");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers onDestroy running when onCreateView never started a request.
        if (mWebService != null) {
            mWebService.cancel();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_block_sms, container, false);

        // Cached for the network callbacks and click handlers, which run after this method
        // returns.
        mActivity = getActivity();
        mContext = getContext();

        TextView txtTitle = view.findViewById(R.id.txtTitle);
        if (mBlockTitleRes != 0) {
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        } else {
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        }
        // A reload refills the placeholders and cancels the previous request before starting a new
        // one.
        txtTitle.setOnClickListener(v -> selectFromServer());

        mRecyclerView = view.findViewById(R.id.recyclerView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, RecyclerView.HORIZONTAL, false));

        // The adapter must be assigned before selectFromServer below, because that method calls
        // notifyDataSetChanged on it at once.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START); // Snap to start
        snapHelper.attachToRecyclerView(mRecyclerView);

        LinearLayout btnMore = view.findViewById(R.id.btnMore);
        TextView txtMore = view.findViewById(R.id.txtMore);
        ImageView imgMore = view.findViewById(R.id.imgMore);
        // Arrow icon for the "more" button: 56 px square with 6 px padding, tinted with the
        // primary colour.
        IconicsDrawable moreIcon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward)
                .apply(iconic -> {
                    iconic.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorPrimary)));
                    iconic.setSizeXPx(56);
                    iconic.setSizeYPx(56);
                    iconic.setPaddingPx(6);
                    return null;
                });
        imgMore.setImageDrawable(moreIcon);
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);

        // The list activity gets the same mode and the same resolved title, so it shows the
        // block's filter.
        btnMore.setOnClickListener(v -> {
            Intent intent = new Intent(mActivity, SmsListMiniActivity.class);
            intent.putExtra("mode", mMode);
            if (mBlockTitleRes != 0) {
                intent.putExtra("formTitle", getString(mBlockTitleRes));
            } else {
                intent.putExtra("formTitle", mBlockTitle);
            }
            startActivity(intent);
        });

        // The first load starts as soon as the view exists, so skeleton cards appear straight
        // away.
        selectFromServer();

        return view;
    }

    private void selectFromServer() {
        mItems.clear();
        // The loop runs from 0 to ItemCount - 1, so a count of 20 adds exactly 20 null entries.
        for (int i = 0; i <= ItemCount - 1; i++) {
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // Cancelling first stops an earlier, slower response from overwriting the newer one.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = SmsSender.GetSms(mActivity, 0, ItemCount, "", mMode, new SmsSender.getSmslistCallback() {
            @Override
            public void success(int msgNo, Sms[] SmsList, Boolean access) {
                // The adapter and mItems are changed only on the UI thread, as RecyclerView
                // requires.
                mActivity.runOnUiThread(() -> {
                    mItems.clear();
                    // The whole list is replaced, so no placeholders are left even if fewer
                    // messages than ItemCount come back.
                    mItems.addAll(Arrays.asList(SmsList));
                    mItemAdapter.notifyDataSetChanged();
                });
            }

            @Override
            public void error(String message) {
                mActivity.runOnUiThread(() -> {
                    // After an error the list is empty rather than showing skeletons. The block
                    // stays blank until the title is tapped.
                    mItems.clear();
                    mItemAdapter.notifyDataSetChanged();
                    Toast.makeText(mActivity, message, Toast.LENGTH_SHORT).show();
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
     * Reads the enclosing fragment's mItems directly, with no copy of its own, so any change to
     * mItems must be followed by a notify call.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return mItems != null ? mItems.size() : 0;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());
            View view = layoutInflater.inflate(R.layout.fragment_block_sms_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // A null entry means still loading. The cast holds because onCreateViewHolder only
            // ever creates ItemViewHolder.
            Sms item = mItems.get(position);
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            if (item == null) {
                itemViewHolder.setupEmptyUi(position);
            } else {
                itemViewHolder.setupUi(position, item);
            }
        }

        /**
         * Each card has a real pair and a placeholder pair of text views, and each bind makes
         * exactly one pair visible.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            CardView cardView;
            ImageView imgIcon;
            TextView txtTitle;
            TextView txtTitleEmpty;
            TextView txtDetail;
            TextView txtDetailEmpty;

            public ItemViewHolder(View view) {
                super(view);
                cardView = view.findViewById(R.id.cardView);
                imgIcon = view.findViewById(R.id.imgIcon);
                txtTitle = view.findViewById(R.id.txtTitle);
                txtTitleEmpty = view.findViewById(R.id.txtTitleEmpty);
                txtDetail = view.findViewById(R.id.txtDetail);
                txtDetailEmpty = view.findViewById(R.id.txtDetailEmpty);
            }

            void setupUi(int position, Sms item) {
                FontFace.instance.setFont(txtTitle, item.Subject);
                // The detail line shows the customer name when IdCustomer is non-zero. For
                // example, IdCustomer 0 shows item.Content instead.
                if (item.IdCustomer != 0) {
                    FontFace.instance.setFont(txtDetail, item.NameCustomer);
                } else {
                    FontFace.instance.setFont(txtDetail, item.Content);
                }
                IconicsDrawable icon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                        .apply(iconic -> {
                            // The icon colour depends on item.SmsMode.
                            iconic.setColorList(ColorStateList.valueOf(getColor(item.SmsMode)));
                            iconic.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                            iconic.setSizeXPx(68);
                            iconic.setSizeYPx(68);
                            iconic.setPaddingPx(20);
                            iconic.setRoundedCornerRyPx(34);
                            iconic.setRoundedCornerRxPx(34);
                            return null;
                        });
                imgIcon.setImageDrawable(icon);
                Utility.localizeImageView(mContext, imgIcon);
                // The listener is replaced on every bind, so a recycled card never opens a message
                // it showed earlier.
                cardView.setOnClickListener(v -> {
                    Intent intent = new Intent(mActivity, SmsDetailsActivity.class);
                    intent.putExtra("id", item.Id);
                    intent.putExtra("subject", item.Subject);
                    mActivity.startActivity(intent);
                });

                // Visibility is set on every bind because the holder may have last been used as a
                // skeleton.
                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);
                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * Modes 1 and 11 share one colour, 2, 5 and 6 share a second, and 7 and 10 share a
             * third. Any other value, including 0, falls to the default. For example, SmsMode 6
             * gives "#C78A30".
             */
            private int getColor(int smsMode) {
                switch (smsMode) {
                    case 1:
                    case 11:
                        return Color.parseColor("#4F9CC0");
                    case 2:
                    case 5:
                    case 6:
                        return Color.parseColor("#C78A30");
                    case 7:
                    case 10:
                        return Color.parseColor("#4CAF50");
                    default:
                        return Color.parseColor("#c73333");
                }
            }

            void setupEmptyUi(int position) {
                // The same silver is used for the bars and for both layers of the icon, so the
                // icon renders as a plain disc.
                int colorEmpty = Utility.getColor(mContext, R.color.colorSilver);
                GradientDrawable gradientDrawable = new GradientDrawable();
                // A radius of 60 px rounds the placeholder bars into pills.
                gradientDrawable.setCornerRadius(60);
                gradientDrawable.setColor(colorEmpty);
                txtTitleEmpty.setBackground(gradientDrawable);
                // Each placeholder bar gets its own copy of the GradientDrawable.
                txtDetailEmpty.setBackground(gradientDrawable.getConstantState().newDrawable());
                IconicsDrawable icon = new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_sms)
                        .apply(iconic -> {
                            iconic.setColorList(ColorStateList.valueOf(colorEmpty));
                            iconic.setBackgroundColorList(ColorStateList.valueOf(colorEmpty));
                            iconic.setSizeXPx(68);
                            iconic.setSizeYPx(68);
                            iconic.setPaddingPx(20);
                            iconic.setRoundedCornerRyPx(34);
                            iconic.setRoundedCornerRxPx(34);
                            return null;
                        });
                imgIcon.setImageDrawable(icon);
                // Clearing the listener makes taps on a skeleton do nothing, even if this holder
                // was last bound to a real message.
                cardView.setOnClickListener(null);

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);
                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }
}
