/*
 * Shows a dashboard block of recent emails as a horizontal row of cards for the configured mode.
 * onCreate reads the block's arguments, and onCreateView builds the title, the list and the "more"
 * button before it calls selectFromServer. selectFromServer fills mItems with ItemCount null
 * entries so that the adapter draws grey placeholder cards. It then asks
 * EmailListActivity.GetEmail for the first page and swaps the results in on the UI thread. The
 * adapter binds a null entry as a placeholder and a real EmailItem as a clickable card tinted by
 * its send status, and onDestroy cancels any request still in flight.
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

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Interface.IBlockFragment;
import com.zenrobex.crm.Module.Email.EmailDetailsActivity;
import com.zenrobex.crm.Module.Email.EmailListActivity;
import com.zenrobex.crm.Module.Email.EmailListActivity.EmailItem;
import com.zenrobex.crm.Module.Email.EmailListActivity.getEmailslistCallback;
import com.zenrobex.crm.Module.Email.EmailListMiniActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.Service.WebService;
import com.zenrobex.crm.View.SnapHelper.GravitySnapHelper;

import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public class EmailBlockFragment extends Fragment implements IBlockFragment
{
    /**
     * mWebService always holds the handle of the latest request, so selectFromServer and onDestroy
     * can cancel it; mItemAdapter renders mItems.
     */
    RecyclerView mRecyclerView;
    WebService mWebService;
    ItemAdapter mItemAdapter;

    /**
     * Copied from the arguments in onCreate. Wherever the title is shown or passed on, a nonzero
     * mBlockTitleRes takes priority over mBlockTitle. mMode goes both to the server query and to
     * the full list screen.
     */
    private int mBlockId;
    private String mBlockTitle;
    private int mBlockTitleRes;
    private String mMode;

    /**
     * Set only in onCreateView, so selectFromServer, the callbacks and the view holders all rely
     * on onCreateView having run first.
     */
    private Context mContext;
    private Activity mActivity;


    public EmailBlockFragment()
    {
    }

    /**
     * Works as a factory: it returns a new fragment that carries args as its arguments and leaves
     * the instance it was called on unchanged.
     */
    @Override
    public IBlockFragment newInstance(Bundle args)
    {
        EmailBlockFragment fragment = new EmailBlockFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * This block handles no results, so anything routed here is ignored.
     */
    @Override
    public void onBlockResult(int requestCode, int resultCode, Intent intent)
    {

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Bundle.getInt returns 0 for a missing key, so an absent blockTitleRes falls through to
        // the literal mBlockTitle.
        Bundle bundle = getArguments();
        if (bundle != null)
        {
            mBlockId = bundle.getInt("blockId");
            mBlockTitle = bundle.getString("blockTitle");
            mBlockTitleRes = bundle.getInt("blockTitleRes");
            mMode = bundle.getString("mode");
        }
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();

        if (mWebService != null)
            mWebService.cancel();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // attachToRoot is false because the fragment's returned view is attached by the fragment
        // manager, not by the inflater.
        View view = inflater.inflate(R.layout.fragment_block_email, container, false);
        mActivity = getActivity();
        mContext = getContext();

        TextView txtTitle;
        txtTitle = view.findViewById(R.id.txtTitle);
        if (mBlockTitleRes != 0)
            FontFace.instance.setFontBold(txtTitle, getString(mBlockTitleRes));
        else
            FontFace.instance.setFontBold(txtTitle, mBlockTitle);
        // Tapping the title reloads the block: the placeholder cards come back and a new request
        // replaces the pending one.
        txtTitle.setOnClickListener(v ->
        {
            selectFromServer();
        });

        mRecyclerView = view.findViewById(R.id.recyclerView);
        // The list is horizontal, and changes to its items do not resize the RecyclerView itself.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mContext, LinearLayoutManager.HORIZONTAL, false));

        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The snap helper uses START gravity.
        GravitySnapHelper snapHelper = new GravitySnapHelper(Gravity.START);
        snapHelper.attachToRecyclerView(mRecyclerView);


        // moreButton
        LinearLayout btnMore = view.findViewById(R.id.btnMore);
        TextView txtMore = view.findViewById(R.id.txtMore);
        ImageView imgMore = view.findViewById(R.id.imgMore);
        // Forward arrow for the "more" button, tinted with colorPrimary and padded by 6px; it is
        // then passed through Utility.localizeImageView.
        imgMore.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_arrow_forward).apply(new Function1<IconicsDrawable, Unit>()
        {
            @Override
            public Unit invoke(IconicsDrawable iconicsDrawable)
            {
                iconicsDrawable.setColorList(ColorStateList.valueOf(mContext.getColor(R.color.colorPrimary)));
                iconicsDrawable.setPaddingPx(6);
                return null;
            }
        }));
        Utility.localizeImageView(mContext, imgMore);
        FontFace.instance.setFont(txtMore);
        // Opens the full mini list with the same mode and the resolved title, passed as the "mode"
        // and "formTitle" extras.
        btnMore.setOnClickListener(v ->
        {
            //openActivity
            Intent intent = new Intent(mActivity, EmailListMiniActivity.class);
            intent.putExtra("mode", mMode);
            if (mBlockTitleRes != 0)
                intent.putExtra("formTitle", getString(mBlockTitleRes));
            else
                intent.putExtra("formTitle", mBlockTitle);
            startActivity(intent);
        });


        // The first load starts as soon as the view exists, so the placeholders are shown right
        // away.
        selectFromServer();

        return view;
    }

    /**
     * ItemCount is both the number of placeholder rows and the page size sent to the server. In
     * mItems a null entry means "draw a placeholder"; the list is changed only from onCreateView,
     * the title click and the callbacks posted to the UI thread.
     */
    private int ItemCount = 20;
    private List<EmailItem> mItems = new LinkedList<EmailItem>();
    private void selectFromServer()
    {
        // With ItemCount 20 the loop runs i = 0..19 and adds 20 nulls, giving 20 grey cards until
        // the reply arrives.
        mItems.clear();
        for (int i = 0; i <= ItemCount - 1; i++)
        {
            mItems.add(null);
        }
        mItemAdapter.notifyDataSetChanged();

        // This requests the first page (offset 0) of ItemCount items for mMode. The earlier request
        // is cancelled, and the handle is kept so onDestroy can cancel it.
        if (mWebService != null)
            mWebService.cancel();
        mWebService = EmailListActivity.GetEmail(mActivity, 0, ItemCount, "", mMode, new getEmailslistCallback()
        {
            @Override
            public void success(int iTotalRecords, EmailItem[] arr, Boolean isValid)
            {
                // The callback may arrive off the main thread, and RecyclerView adapter changes
                // must happen on it. The reply replaces all the placeholders, so a reply of 5
                // emails shrinks the list from 20 rows to 5.
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mItems.clear();
                        mItems.addAll(Arrays.asList(arr));
                        mItemAdapter.notifyDataSetChanged();
                    }
                });
            }

            // On error the placeholder cards are removed and the message is shown.
            @Override
            public void error(String errorMessage)
            {
                mActivity.runOnUiThread(() ->
                {
                    mItems.clear();
                    mItemAdapter.notifyDataSetChanged();
                    Toast.makeText(mActivity, errorMessage, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    @Override
    public Fragment getFragment()
    {
        return this;
    }

    /**
     * Reads the fragment's mItems directly and uses a single view type; whether an entry is null
     * decides how its holder is drawn.
     */
    public class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>
    {
        @Override
        public int getItemCount()
        {
            if (mItems != null)
                return mItems.size();
            else
                return 0;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_block_email_item, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position)
        {
            // position indexes mItems, so a null here is one of the placeholders added by
            // selectFromServer.
            final EmailItem item = mItems.get(position);

            final ItemViewHolder h = (ItemViewHolder) holder;

            if (item == null)
                h.setupEmptyUi(position);
            else
                h.setupUi(position, item);
        }

        /**
         * Each card holds real text views and empty placeholder bars. setupUi and setupEmptyUi
         * each set every visibility and the click listener, because a recycled holder may last
         * have shown the other state.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder
        {
            TextView txtTitle, txtTitleEmpty;
            TextView txtDetail, txtDetailEmpty;
            ImageView imgIcon;
            CardView cardView;

            public ItemViewHolder(View view)
            {
                super(view);
                this.cardView = view.findViewById(R.id.cardView);
                imgIcon = view.findViewById(R.id.imgIcon);

                this.txtTitle = view.findViewById(R.id.txtTitle);
                this.txtTitleEmpty = view.findViewById(R.id.txtTitleEmpty);

                this.txtDetail = view.findViewById(R.id.txtDetail);
                this.txtDetailEmpty = view.findViewById(R.id.txtDetailEmpty);
            }

            void setupUi(int position, final EmailItem emailItem)
            {
                FontFace.instance.setFont(txtTitle, emailItem.subject);

                // The detail line shows the customer's name when the email is linked to a customer
                // (customerid nonzero); otherwise it shows the to_ field.
                if (emailItem.customerid != 0)
                    FontFace.instance.setFont(txtDetail, emailItem.customerName);
                else
                    FontFace.instance.setFont(txtDetail, emailItem.to_);

                // The icon is tinted by getColor from the email's status on a grey 68x68px
                // background. A corner radius of 34px, half of 68, makes that background a circle.
                imgIcon.setImageDrawable(new IconicsDrawable(mContext, GoogleMaterial.Icon.gmd_email).apply(new Function1<IconicsDrawable, Unit>()
                {
                    @Override
                    public Unit invoke(IconicsDrawable iconicsDrawable)
                    {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(getColor(emailItem.toEndStatus, emailItem.toStatus)));
                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(Color.GRAY));
                        iconicsDrawable.setSizeXPx(68);
                        iconicsDrawable.setSizeYPx(68);
                        iconicsDrawable.setPaddingPx(20);
                        iconicsDrawable.setRoundedCornerRyPx(34.0F);
                        iconicsDrawable.setRoundedCornerRxPx(34.0F);
                        return null;
                    }
                }));

                // Opens the email's details, passing its ID and subject as the "id" and "subject"
                // extras.
                cardView.setOnClickListener(v ->
                {
                    Intent intent = new Intent(mActivity, EmailDetailsActivity.class);
                    intent.putExtra("id", emailItem.ID);
                    intent.putExtra("subject", emailItem.subject);
                    mActivity.startActivity(intent);
                });

                txtTitle.setVisibility(View.VISIBLE);
                txtDetail.setVisibility(View.VISIBLE);

                txtTitleEmpty.setVisibility(View.GONE);
                txtDetailEmpty.setVisibility(View.GONE);
            }

            /**
             * Maps toStatus to an icon. STATUS_END_SEND shows a close icon when the end status is
             * END_STATUS_NOTSEND and a check otherwise, and unknown statuses fall back to the
             * email icon.
             */
            private IIcon getIcon(int toEndstatus, int toStatus)
            {
                switch (toStatus)
                {
                    case STATUS_DRAFT:
                        return GoogleMaterial.Icon.gmd_drafts;
                    case STATUS_READY:
                        return GoogleMaterial.Icon.gmd_email;
                    case STATUS_SENT:
                        return CommunityMaterial.Icon3.cmd_rocket;
                    case STATUS_UNFINISHED:
                        return GoogleMaterial.Icon.gmd_close;
                    case STATUS_END_SEND:
                        if (toEndstatus == END_STATUS_NOTSEND)
                            return GoogleMaterial.Icon.gmd_close;
                        else
                            return GoogleMaterial.Icon.gmd_check;
                    default:
                        return GoogleMaterial.Icon.gmd_email;
                }
            }

            /**
             * Picks a colour from toStatus and, for STATUS_END_SEND, also from toEndstatus. For
             * example, toStatus 4 with toEndstatus 2 gives "#4CAF50", while toStatus 4 with any
             * end status other than 1 or 2 gives "#c73333". Any toStatus outside 1..5 returns
             * Color.WHITE.
             */
            private int getColor(int toEndstatus, int toStatus)
            {
                switch (toStatus)
                {
                    case STATUS_SENT:
                        return Color.parseColor("#4f9cc0");
                    case STATUS_DRAFT:
                        return Color.parseColor("#c0c04f");
                    case STATUS_END_SEND:
                        if (toEndstatus == END_STATUS_NOTSEND)
                            return Color.parseColor("#c73333");
                        else if (toEndstatus == END_STATUS_PENDING)
                            return Color.parseColor("#ffeb3b");
                        else if (toEndstatus == END_STATUS_RECEIVED)
                            return Color.parseColor("#4CAF50");
                        else
                            return Color.parseColor("#c73333");
                    case STATUS_UNFINISHED:
                        return Color.parseColor("#c73333");
                    case STATUS_READY:
                        return Color.parseColor("#4f9cc0");
                    default:
                        return Color.WHITE;
                }
            }

            /**
             * Draws the loading state: two rounded silver bars stand in for the texts. The icon
             * uses the same silver for its glyph and its background, so only a silver circle
             * shows.
             */
            void setupEmptyUi(int position)
            {
                int color = Utility.getColor(mContext, R.color.colorSilver);

                GradientDrawable gradientDrawable = new GradientDrawable();
                gradientDrawable.setCornerRadius(60);
                gradientDrawable.setColor(color);
                txtTitleEmpty.setBackground(gradientDrawable);
                // Each placeholder bar gets its own copy of the rounded silver drawable.
                txtDetailEmpty.setBackground(gradientDrawable.getConstantState().newDrawable());

                imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_email).apply(new Function1<IconicsDrawable, Unit>()
                {
                    @Override
                    public Unit invoke(IconicsDrawable iconicsDrawable)
                    {
                        iconicsDrawable.setColorList(ColorStateList.valueOf(color));
                        iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(color));
                        iconicsDrawable.setSizeXPx(68);
                        iconicsDrawable.setSizeYPx(68);
                        iconicsDrawable.setPaddingPx(20);
                        iconicsDrawable.setRoundedCornerRyPx(34.0F);
                        iconicsDrawable.setRoundedCornerRxPx(34.0F);
                        return null;
                    }
                }));
                // Clears any listener left on a recycled card, so a placeholder cannot open an
                // email it was previously bound to.
                cardView.setOnClickListener(null);

                txtTitle.setVisibility(View.GONE);
                txtDetail.setVisibility(View.GONE);

                txtTitleEmpty.setVisibility(View.VISIBLE);
                txtDetailEmpty.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Compared with EmailItem.toStatus. Being final with constant initializers, these are constant
     * variables and can serve as case labels.
     */
    private final int STATUS_DRAFT = 1;
    private final int STATUS_READY = 2;
    private final int STATUS_SENT = 3;
    private final int STATUS_END_SEND = 4;
    private final int STATUS_UNFINISHED = 5;

    /**
     * Compared with EmailItem.toEndStatus when toStatus is STATUS_END_SEND.
     */
    private final int END_STATUS_PENDING = 1;
    private final int END_STATUS_RECEIVED = 2;
    private final int END_STATUS_NOTSEND = 3;
}
