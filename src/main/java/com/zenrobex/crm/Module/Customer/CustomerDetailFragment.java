/*
 * Shows one customer's fields as a scrolling list of rows, built from a parcelable field list
 * passed in the fragment arguments. setData copies those fields into mItems, dropping name,
 * picture, title and empty fields, and the adapter then picks one of four row layouts per field
 * mode: a rating bar, chips, a map, or plain text. Text rows can turn their value into a tap
 * action that opens another customer, an invoice, the dialer, an SMS choice dialog, an email
 * chooser or a browser. Chip taps open a customer or a prefilled customer search. Address rows
 * parse a coordinate pair and drive a MapView's lifecycle by hand in bind and recycle.
 */
package com.zenrobex.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.Dialog.DialogSelecting;
import com.zenrobex.crm.Module.Sms.SmsActivity;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

//****************************************************************************************************//
public class CustomerDetailFragment extends Fragment {

    /**
     * Argument keys: newInstance writes under these keys and onCreate reads back under the same
     * ones.
     */
    static final String ARG_CUST_CODE = "custCode";
    static final String ARG_CUST_FIELDS = "custFields";
    int mCustCode;
    /**
     * Unfiltered field list as received. resetData replaces it, and setData derives mItems from
     * it.
     */
    ArrayList<CustomerField> mCustFields;
    /**
     * Set from the root view in onCreateView. ItemAdapter reads it in field initializers, so the
     * adapter can only be built after it is set.
     */
    Context mContext;
    AppCompatActivity mActivity;


    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;
    /**
     * Filtered rows the adapter reads. The same list instance is cleared and refilled on each
     * setData, never replaced.
     */
    List<CustomerField> mItems = new ArrayList<>();


    public CustomerDetailFragment() {
    }

    /**
     * Factory that packs the customer code and field list into a Bundle, so they come back through
     * getArguments after the fragment is recreated.
     */
    public static CustomerDetailFragment newInstance(int custCode, ArrayList<CustomerField> custFields) {
        CustomerDetailFragment fragment = new CustomerDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUST_CODE, custCode);
        args.putParcelableArrayList(ARG_CUST_FIELDS, custFields);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments both fields keep their defaults: mCustCode is 0 and mCustFields is
        // null.
        Bundle args = getArguments();
        if (args != null) {
            mCustCode = args.getInt(ARG_CUST_CODE);
            mCustFields = args.getParcelableArrayList(ARG_CUST_FIELDS);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_customer_detail, container, false);

        // The host is cast to AppCompatActivity. Row click handlers use it to start activities and
        // to reach its support fragment manager.
        mActivity = (AppCompatActivity) getActivity();
        mContext = rootView.getContext();

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        // mContext was assigned just above. This order is needed because the adapter resolves
        // COLOR_LINK from mContext as soon as it is constructed.
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // The first fill happens here, once the adapter exists and setData can notify it.
        setData(mCustFields);

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter recycles every row, so each map view is paused and destroyed.
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }


    /**
     * Replaces the source list and rebuilds the rows. mItemAdapter is created in onCreateView, so
     * this only works after the view exists.
     */
    public void resetData(ArrayList<CustomerField> custFields) {
        mCustFields = custFields;
        setData(mCustFields);
    }

    /**
     * Copies every field, then removes hidden ones in place through the iterator, which avoids a
     * ConcurrentModificationException. For example, the fields name, mobile "0912", email "" with
     * an empty selection, and group with two selections leave only mobile and group.
     */
    private void setData(ArrayList<CustomerField> custFields) {
        mItems.clear();
        mItems.addAll(custFields);
        Iterator<CustomerField> iterator = mItems.iterator();
        while (iterator.hasNext()) {
            CustomerField f = iterator.next();
            // name, picture and title are not listed; empty fields are hidden too
            if (f.mode == CustomerField.fieldMode.name ||
                    f.mode == CustomerField.fieldMode.picture ||
                    f.mode == CustomerField.fieldMode.title ||
                    (f.value.isEmpty() && f.selectedList.isEmpty())) {
                iterator.remove();
            }
        }
        // Every row is redrawn because the list contents may have changed anywhere.
        mItemAdapter.notifyDataSetChanged();
    }


    //****************************************************************************************************//
    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Row type ids returned by getItemViewType and matched in onCreateViewHolder.
         */
        private final int VIEW_TYPE_TEXT = 1;
        private final int VIEW_TYPE_RATING = 2;
        private final int VIEW_TYPE_CHIPS = 3;
        private final int VIEW_TYPE_MAP = 4;

        private final int COLOR_ICON = Color.parseColor("#666666");
        /**
         * Resolved once, when the adapter is constructed, from the fragment's mContext.
         */
        private final int COLOR_LINK = Utility.getColor(mContext, R.color.colorPrimary);


        /**
         * Rating and address modes each get a dedicated layout. Group, activity, lead sources and
         * sub-customer become chips. Every other mode falls back to the text row.
         */
        @Override
        public int getItemViewType(int position) {
            CustomerField f = mItems.get(position);
            if (f.mode == CustomerField.fieldMode.rating)
                return VIEW_TYPE_RATING;
            if (f.mode == CustomerField.fieldMode.address)
                return VIEW_TYPE_MAP;

            if (f.mode == CustomerField.fieldMode.group ||
                    f.mode == CustomerField.fieldMode.activity ||
                    f.mode == CustomerField.fieldMode.leadSources ||
                    f.mode == CustomerField.fieldMode.subCustomer)
                return VIEW_TYPE_CHIPS;

            return VIEW_TYPE_TEXT;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // Each view type inflates its own layout and wraps it in the matching holder class,
            // which onBindViewHolder later tells apart with instanceof.
            if (viewType == VIEW_TYPE_TEXT) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_view, parent, false);
                return new ItemViewHolder(view);
            }

            if (viewType == VIEW_TYPE_RATING) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_rating, parent, false);
                return new ItemViewHolder_rating(view);
            }

            if (viewType == VIEW_TYPE_CHIPS) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_chips, parent, false);
                return new ItemViewHolder_chips(view);
            }

            if (viewType == VIEW_TYPE_MAP) {
                View view = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_map, parent, false);
                return new ItemViewHolder_map(view);
            }

            return null;
        }

        /**
         * Dispatches on the holder class rather than the view type. The text holder's setupUi
         * takes its arguments in the reverse order (position, field).
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

            final CustomerField f = mItems.get(position);

            if (holder instanceof ItemViewHolder_rating) {
                ItemViewHolder_rating viewHolder = (ItemViewHolder_rating) holder;
                viewHolder.setupView(f, position);

            } else if (holder instanceof ItemViewHolder_chips) {
                ItemViewHolder_chips viewHolder = (ItemViewHolder_chips) holder;
                viewHolder.setupView(f, position);

            } else if (holder instanceof ItemViewHolder_map) {
                ItemViewHolder_map viewHolder = (ItemViewHolder_map) holder;
                viewHolder.setupView(f, position);

            } else {
                ItemViewHolder viewHolder = (ItemViewHolder) holder;
                viewHolder.setupUi(position, f);
            }
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Pairs with mapView.onCreate and onResume in ItemViewHolder_map.setupView. The next bind
         * of this holder calls onCreate again.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof ItemViewHolder_map) {
                ((ItemViewHolder_map) holder).mapView.onPause();
                ((ItemViewHolder_map) holder).mapView.onDestroy();
            }
        }


        //*****************************************************************************//
        private void setIconField(ImageView imageView, CustomerField f) {
            // A field with no icon gets a transparent image, so a recycled row does not keep the
            // previous field's icon. Otherwise the icon is tinted with the fixed gray COLOR_ICON.
            IIcon icon = CustomerField.getIcon(f);
            if (icon == null) {
                imageView.setImageResource(android.R.color.transparent);
            } else {
                imageView.setImageDrawable(new IconicsDrawable(mContext, icon).apply(iconicsDrawable -> {
                    iconicsDrawable.setColorList(ColorStateList.valueOf(COLOR_ICON));
                    return null;
                }));
            }
        }

        /**
         * Makes a TextView look tappable: link color plus the theme's selectable ripple
         * background. If the fragment has no context, resourceId stays 0 and
         * setBackgroundResource(0) removes the background.
         */
        private void setTextViewLink(TextView textView) {
            textView.setTextColor(COLOR_LINK);
            TypedValue outValue = new TypedValue();
            if (getContext() != null)
                getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);
        }


        //****************************************************************************************************//
        class ItemViewHolder extends RecyclerView.ViewHolder {

            /**
             * Views of the plain text row, looked up once per holder and reused across binds.
             */
            RelativeLayout layout;
            TextView txtTitle, txtValue;
            ImageView imgIcon;
            final int LAYOUT_MARGIN;


            ItemViewHolder(View view) {
                super(view);
                layout = (RelativeLayout) view.findViewById(R.id.layout);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtValue = (TextView) view.findViewById(R.id.txtValue);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);

                // 16 dp converted to pixels once per holder and used as the vertical row margin.
                LAYOUT_MARGIN = (int) Utility.convertDpToPixel(16, mContext);
            }

            /**
             * Every visual property is set on each bind, because the holder may still carry the
             * state of a different field.
             */
            void setupUi(final int position, final CustomerField f) {

                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // A duplicate row hides its title and icon and gets no top margin, so it sits
                // directly under the row before it. Other rows get 16 dp above and below.
                if (f.isDuplicate) {
                    txtTitle.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    layoutParams.setMargins(0, 0, 0, LAYOUT_MARGIN);

                } else {
                    setIconField(imgIcon, f);
                    FontFace.instance.setFont(txtTitle, f.title);
                    txtTitle.setVisibility(View.VISIBLE);
                    imgIcon.setVisibility(View.VISIBLE);
                    layoutParams.setMargins(0, LAYOUT_MARGIN, 0, LAYOUT_MARGIN);
                }

                // A fresh LayoutParams is applied on each bind so margins from an earlier binding
                // are overwritten.
                layout.setLayoutParams(layoutParams);


                // The text is reset to black, and an empty listener replaces any click handler
                // left from an earlier binding of this holder. The branches below may replace
                // both.
                FontFace.instance.setFont(txtValue, f.value);
                txtValue.setTextColor(Color.BLACK);
                txtValue.setOnClickListener(view -> { //for selected touch
                });


                // customer link
                if (f.mode == CustomerField.fieldMode.creator ||
                        f.mode == CustomerField.fieldMode.company ||
                        f.type == CustomerField.fieldType.customerLink_
                ) {
                    // Creator, company and customer-link fields are checked first, so they take
                    // this branch whatever their mode. An empty value shows the not-selected
                    // string and stays inert.
                    if (f.value.isEmpty()) {
                        FontFace.instance.setFont(txtValue, getString(R.string.abc_not_selected));
                    } else {
                        setTextViewLink(txtValue);
                        txtValue.setOnClickListener(view -> {
                            // valueCode is preferred, and value is parsed only when valueCode is
                            // empty. For example, valueCode "" with value "125" gives 125, while
                            // valueCode "x" throws and the tap does nothing.
                            int custCode = 0;
                            try {
                                if (f.valueCode.isEmpty())
                                    custCode = Integer.parseInt(f.value);
                                else
                                    custCode = Integer.parseInt(f.valueCode);
                            } catch (Exception ignored) {
                                return;
                            }

                            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                            intent.putExtra("id", custCode);
                            mActivity.startActivity(intent);
                        });
                    }


                    // factor link
                } else if (f.type == CustomerField.fieldType.factorLink_) {
                    setTextViewLink(txtValue);
                    txtValue.setOnClickListener(view -> {
                        int id;
                        try {
                            id = Integer.parseInt(f.valueCode);
                        } catch (Exception ignored) {
                            return;
                        }
                        CustomerInvoiceActivity.showInvoice(mActivity, id);
                    });


                    // telephone
                } else if (f.mode == CustomerField.fieldMode.telephone) {
                    setTextViewLink(txtValue);
                    txtValue.setOnClickListener(view -> {
                        Intent intent = new Intent(
                                Intent.ACTION_DIAL,
                                Uri.fromParts("tel", f.value.trim(), null));
                        startActivity(intent);
                    });


                    // mobile
                } else if (f.mode == CustomerField.fieldMode.mobile) {
                    setTextViewLink(txtValue);
                    txtValue.setOnClickListener(view -> {

                        // Three options whose string ids "0", "1" and "2" are matched in the
                        // dialog listener below. The first two send an SMS, and the third dials.
                        List<DialogSelecting.ItemDialog> list = new ArrayList<>();
                        list.add(new DialogSelecting.ItemDialog(
                                "0",
                                "ارسال پیامک با خط موبایل",
                                null,
                                new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_sms).apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#808080")));
                                    iconicsDrawable.setSizeXPx(56);
                                    iconicsDrawable.setSizeYPx(56);
                                    iconicsDrawable.setPaddingPx(3);
                                    return null;
                                })
                        ));
                        list.add(new DialogSelecting.ItemDialog(
                                "1",
                                "ارسال پیامک با سی ار ام",
                                null,
                                Utility.scaleImage(mContext, R.mipmap.ic_launcher, 40, 40, 0.75f, 0.75f)
                        ));
                        list.add(new DialogSelecting.ItemDialog(
                                "2",
                                "تماس با مخاطب",
                                null,
                                new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_phone).apply(iconicsDrawable -> {
                                    iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#808080")));
                                    iconicsDrawable.setSizeXPx(56);
                                    iconicsDrawable.setSizeYPx(56);
                                    iconicsDrawable.setPaddingPx(3);
                                    return null;
                                })
                        ));
                        // The listener receives the chosen item: "0" opens an sms: URI in the
                        // device messaging app, "1" opens SmsActivity with the number in the
                        // "smsto" extra, and "2" opens the dialer.
                        DialogSelecting.newInstance(mActivity, "نوع ارسال", list)
                                .setListener(dialog -> {
                                    if (dialog.id.equals("0")) {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + f.value.trim()));
                                        startActivity(intent);
                                    } else if (dialog.id.equals("1")) {
                                        Intent i = new Intent(mContext, SmsActivity.class);
                                        i.putExtra("smsto", f.value.trim());
                                        startActivity(i);
                                    }

                                    // This check is separate from the chain above, but the ids are
                                    // distinct, so only one action runs per choice.
                                    if (dialog.id.equals("2")) {
                                        Intent intent = new Intent(
                                                Intent.ACTION_DIAL,
                                                Uri.fromParts("tel", f.value.trim(), null));
                                        startActivity(intent);
                                    }
                                })
                                .show(mActivity.getSupportFragmentManager(), "");
                    });


                    // email
                } else if (f.mode == CustomerField.fieldMode.email) {
                    setTextViewLink(txtValue);
                    // The URI is built at bind time from the trimmed value. ACTION_SENDTO with a
                    // mailto URI is offered only to apps that handle email, through a chooser with
                    // an empty subject and body.
                    String mailto = "mailto:" + f.value.trim();
                    txtValue.setOnClickListener(view -> {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    });


                    // website
                } else if (f.mode == CustomerField.fieldMode.website) {
                    setTextViewLink(txtValue);
                    final String url = f.value.trim();
                    txtValue.setOnClickListener(view -> {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        Uri uri1 = Uri.parse(url);
                        if (uri1.getScheme() == null)
                            uri1 = Uri.parse("http://" + url);
                        i.setData(uri1);
                        mActivity.startActivity(i);
                    });


                    // comment shown as plain text
                } else if (f.mode == CustomerField.fieldMode.comment) {
                    // The HTML is reduced to plain text. API 24 and above use the flags overload,
                    // and older versions use the single-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FontFace.instance.setFont(txtValue, Html.fromHtml(f.value, Html.FROM_HTML_MODE_LEGACY).toString());

                    } else {
                        FontFace.instance.setFont(txtValue, Html.fromHtml(f.value).toString());
                    }


                }
            }


        } //************************************************************



        //****************************************************************************************************//
        class ItemViewHolder_rating extends RecyclerView.ViewHolder {
            /**
             * Views of the rating row. It shows a read-only star bar instead of a text value.
             */
            public ImageView imgIcon;
            public RatingBar ratingBar;
            public TextView txtTitle;
            public View line1;


            public ItemViewHolder_rating(View view) {
                super(view);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                ratingBar = (RatingBar) view.findViewById(R.id.ratingBar);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                line1 = view.findViewById(R.id.line1);
            }


            /**
             * The divider is hidden and the bar is made indicator-only, so users cannot change it.
             * The value is read as an int star count: "4" shows four stars and an empty value
             * shows zero.
             */
            public void setupView(CustomerField f, int pos) {
                line1.setVisibility(View.GONE);

                setIconField(imgIcon, f);

                FontFace.instance.setFont(txtTitle, f.title);
                ratingBar.setRating(f.value.isEmpty() ? 0 : Integer.parseInt(f.value));
                ratingBar.setIsIndicator(true);
            }

        } //************************************************************



        //****************************************************************************************************//
        class ItemViewHolder_chips extends RecyclerView.ViewHolder {
            /**
             * Views of the chips row. The chips come from the field's selectedList.
             */
            public ChipsView chipsView;
            public ImageView imgIcon;
            public TextView txtTitle, txtValue;
            public View line1;
            RelativeLayout layoutChipsView;


            public ItemViewHolder_chips(View view) {
                super(view);
                layoutChipsView = (RelativeLayout) view.findViewById(R.id.layoutChipsView);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                chipsView = (ChipsView) view.findViewById(R.id.chipsView);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                line1 = view.findViewById(R.id.line1);
            }


            /**
             * Margins of 16 dp above and 32 dp below the chips area are applied on each bind.
             */
            public void setupView(CustomerField f, int pos) {
                line1.setVisibility(View.GONE);

                RelativeLayout.LayoutParams layoutParams
                        = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutParams.setMargins(0,
                        (int) Utility.convertDpToPixel(16, mContext),
                        0,
                        (int) Utility.convertDpToPixel(32, mContext));
                layoutChipsView.setLayoutParams(layoutParams);


                setIconField(imgIcon, f);
                FontFace.instance.setFont(txtTitle, f.title);

                // Each String[] in selectedList becomes one chip through convertArrayToChips.
                List<ChipsViewItem> values = convertArrayToChips(f.selectedList);
                // Sub-customer chips show pictures. Tapping one opens that customer, using the
                // chip Id parsed as an int.
                if (f.mode == CustomerField.fieldMode.subCustomer) {
                    chipsView.clear()
                            .setShowPicture(true)
                            .setShowCloseButton(false)
                            .setOnItemClickListener((item) -> {
                                Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                                intent.putExtra("id", Integer.parseInt(item.Id));
                                mActivity.startActivity(intent);
                            })
                            .addChips(values);

                } else {
                    // Group, activity and lead-source chips are silver with black text. Tapping
                    // one opens a customer search filtered by that chip.
                    chipsView.clear()
                            .setShowPicture(false)
                            .setShowCloseButton(false)
                            .setChipsColorRes(R.color.colorSilver)
                            .setChipsTextColor(Color.BLACK)
                            .setOnItemClickListener((item) -> {

                                // A fresh set of search filter fields is built, and the tapped
                                // chip is added only to the filter whose mode matches this field.
                                // Group and activity get {Id, Text}, while lead sources get {Id,
                                // Text, Extra}.
                                ArrayList<CustomerSearchFilterField> list = new CustomerSearchFilterField().getFields();
                                for (CustomerSearchFilterField f2 : list) {
                                    if (f.mode == CustomerField.fieldMode.group && f2.mode == CustomerSearchFilterField.fieldMode.group)
                                        f2.list.add(new String[]{item.Id, item.Text});
                                    if (f.mode == CustomerField.fieldMode.activity && f2.mode == CustomerSearchFilterField.fieldMode.activity)
                                        f2.list.add(new String[]{item.Id, item.Text});
                                    if (f.mode == CustomerField.fieldMode.leadSources && f2.mode == CustomerSearchFilterField.fieldMode.leadSources)
                                        f2.list.add(new String[]{item.Id, item.Text, item.Extra});
                                }

                                // The search opens without the keyboard. Because it is started for
                                // result on the host activity, the activity, not this fragment,
                                // receives the result.
                                Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                                intent.putExtra("showKeyBoard", false);
                                intent.putExtra("filterField", list);
                                mActivity.startActivityForResult(intent, CustomerSearchActivity.REQUEST_CODE_SELECT_CUSTOMER);

                            })
                            .addChips(values);
                }

            }
            /**
             * Index 0 becomes the Id and index 1 the Text. A length of exactly 3 also sets Extra,
             * and a length of exactly 4 sets only Picture. For example, {"7","VIP"} gives a chip
             * with Id 7 and Text VIP.
             */
            private List<ChipsViewItem> convertArrayToChips(List<String[]> items) {
                List<ChipsViewItem> result = new LinkedList<>();
                for (String[] item : items) {
                    ChipsViewItem chipsViewItem = new ChipsViewItem();
                    chipsViewItem.Id = item[0];
                    chipsViewItem.Text = item[1];
                    if (item.length == 3) {
                        chipsViewItem.Extra = item[2];
                    }
                    if (item.length == 4) {
                        chipsViewItem.Picture = item[3];
                    }
                    result.add(chipsViewItem);
                }
                return result;
            }

        } //************************************************************


        //****************************************************************************************************//
        class ItemViewHolder_map extends RecyclerView.ViewHolder {
            /**
             * Views of the address row. Either the map or the raw text is visible, never both.
             */
            public MapView mapView;
            public ImageView imgIcon;
            public TextView txtTitle, txtValue;


            public ItemViewHolder_map(View view) {
                super(view);
                imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
                mapView = (MapView) view.findViewById(R.id.mapView);
                txtTitle = (TextView) view.findViewById(R.id.txtTitle);
                txtValue = (TextView) view.findViewById(R.id.txtValue);
            }


            /**
             * Sets the icon and title, then decides between a static map and the plain address
             * text.
             */
            public void setupView(CustomerField f, int pos) {

                setIconField(imgIcon, f);
                FontFace.instance.setFont(txtTitle, f.title);


                // value is stored as "latitude,longitude"
                LatLng location = new LatLng(0,0);
                try {
                    String[] latlng = f.value.split(",");
                    if (latlng.length == 2) {
                        double latitude = Double.parseDouble(latlng[0]);
                        double longitude = Double.parseDouble(latlng[1]);
                        location = new LatLng(latitude, longitude);
                    }
                } catch (Exception ignored) {
                }


                // If either coordinate is exactly zero, the raw value is shown as text instead of
                // a map, so an unparsed value simply appears as written.
                if (location.latitude == 0 || location.longitude == 0) {
                    mapView.setVisibility(View.GONE);
                    txtValue.setVisibility(View.VISIBLE);
                    FontFace.instance.setFont(txtValue, f.value);

                } else {
                    mapView.setVisibility(View.VISIBLE);
                    txtValue.setVisibility(View.GONE);

                    mapView.setBackgroundColor(Color.DKGRAY);
                    // MapView needs its lifecycle calls forwarded. onCreate must run before
                    // getMapAsync, and onViewRecycled later pauses and destroys the view.
                    mapView.onCreate(null);
                    // location is reassigned above, so the lambda cannot capture it. It captures
                    // this final copy instead.
                    final LatLng target = location;
                    mapView.getMapAsync(mMap -> {

                        // All gestures and controls are disabled so the map works as a fixed
                        // preview inside the scrolling list.
                        mMap.getUiSettings().setCompassEnabled(false);
                        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                        mMap.getUiSettings().setRotateGesturesEnabled(false);
                        mMap.getUiSettings().setScrollGesturesEnabled(false);
                        mMap.getUiSettings().setTiltGesturesEnabled(false);
                        mMap.getUiSettings().setZoomControlsEnabled(false);
                        mMap.getUiSettings().setZoomGesturesEnabled(false);

                        // The camera jumps straight to the point at zoom level 16, without
                        // animation.
                        mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(target, 16f));

                        // Markers from an earlier binding are cleared first. The marker image is
                        // scaled to 120 by 120 pixels, and no marker is added if the drawable
                        // cannot be loaded.
                        BitmapDrawable bitmapdraw = (BitmapDrawable) ContextCompat.getDrawable(mActivity, R.drawable.customer_marker);
                        mMap.clear();
                        if (bitmapdraw != null)
                        mMap.addMarker(new MarkerOptions().position(target).title(f.title).icon(BitmapDescriptorFactory.fromBitmap(
                        Bitmap.createScaledBitmap(bitmapdraw.getBitmap(), 120, 120, false))));

                        // The view is resumed only after the map is ready, so it starts rendering.
                        // The onPause in onViewRecycled balances this call.
                        mapView.onResume();
                    });
                }

            }

        } //************************************************************


    } //************************************************************


} //****************************************************************************************************//
