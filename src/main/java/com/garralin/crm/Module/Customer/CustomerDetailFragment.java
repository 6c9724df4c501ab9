/*
 * Shows one customer's fields as a vertical list of read-only rows. newInstance packs the customer
 * code and field list into the arguments, and onCreate reads them back. onCreateView builds the
 * RecyclerView and ItemAdapter, then setData copies the fields into mItems, the filtered list the
 * adapter reads. Each row's kind (text, rating, chips or map) comes from the field's mode. Text
 * rows turn phone, mobile, email, website and record-link values into tappable actions that open
 * the dialer, messaging, mail, a browser or other screens of the app. Map rows drive their MapView
 * lifecycle by hand, creating it at bind time and pausing and destroying it when the row is
 * recycled.
 */
package com.garralin.crm.Module.Customer;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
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

import com.garralin.crm.Dialog.DialodSelecting;
import com.garralin.crm.Module.Sms.SmsActivity;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.IIcon;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Must be hosted by an AppCompatActivity, since onCreateView casts the host activity to that type
 * and every click handler starts activities through it.
 */
public class CustomerDetailFragment extends Fragment {

    /**
     * These bundle keys are shared by newInstance and onCreate, so changing one without the other
     * loses the arguments.
     */
    static final String ARG_CUST_CODE = "custCode";
    static final String ARG_CUST_FIELDS = "custFields";
    AppCompatActivity mActivity;
    Context mContext;
    int mCustCode;
    /**
     * mCustFields holds the list as passed in, while mItems is the filtered copy the adapter
     * reads, so adapter positions index into mItems only.
     */
    ArrayList<CustomerField> mCustFields;
    List<CustomerField> mItems=new ArrayList<>();
    ItemAdapter mItemAdapter;
    RecyclerView mRecyclerView;

    /**
     * The framework needs this empty constructor to recreate the fragment, so data must arrive
     * through newInstance, whose arguments survive recreation.
     */
    public CustomerDetailFragment() {
    }

    /**
     * The code and fields go into the arguments bundle rather than into fields, so the system
     * restores them when it recreates the fragment.
     */
    public static CustomerDetailFragment newInstance(int custCode ,ArrayList<CustomerField> cust_fields) {
        CustomerDetailFragment fragment = new CustomerDetailFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_CUST_CODE, custCode);
        args.putParcelableArrayList(ARG_CUST_FIELDS, cust_fields);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments, mCustCode stays 0 and mCustFields stays null, and setData would then
        // fail on addAll, so the fragment should only be created through newInstance.
        if (bundle != null) {
            mCustCode = bundle.getInt(ARG_CUST_CODE);
            mCustFields = bundle.getParcelableArrayList(ARG_CUST_FIELDS);

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_customer_detail, container, false);
        // mActivity is cast here and used later by every click handler to start activities.
        mActivity =(AppCompatActivity) getActivity();
        // mContext must be set before the adapter is constructed, because ItemAdapter's COLOR_LINK
        // initializer and its view holders read it.
        mContext=view.getContext();

        // recycleView
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter();
        mRecyclerView.setAdapter(mItemAdapter);

        // Runs on every view creation, so a fragment returning from the back stack rebuilds its
        // rows from the latest mCustFields, including any list passed to resetData.
        setData(mCustFields);

        return view;
    }

    @Override
    public void onDestroyView() {
        // Detaching the adapter recycles every row, so each map view is paused and destroyed.
        if (mRecyclerView != null)
            mRecyclerView.setAdapter(null);
        super.onDestroyView();
    }

    /**
     * Replaces the shown fields. It can only be called once the view exists, since setData
     * notifies mItemAdapter, which is created in onCreateView.
     */
    public void resetData(ArrayList<CustomerField> custFields) {
        mCustFields=custFields;
        setData(mCustFields);
    }

    private void setData(ArrayList<CustomerField> custFields) {

        // Clearing first keeps mItems a fresh copy, and only that copy is filtered, so the list
        // passed in is never modified.
        mItems.clear();
        mItems.addAll(custFields);

        // remove empty items and the name, picture and title fields
        Iterator<CustomerField> iterator = mItems.iterator();
        // For input [name, telephone "123", email "" with no selected items, group "" with one
        // selected item], the loop keeps telephone and group. Name is dropped by its mode, email
        // because both its value and its selection are empty, and group survives on its selection.
        while (iterator.hasNext()) {
            CustomerField item = iterator.next();
            if  ((item.mode!= CustomerField.fieldMode.name) &&
                  (item.mode!= CustomerField.fieldMode.picture) &&
                  (item.mode!= CustomerField.fieldMode.title)){
                // value must be non-null here, or equals throws. A field counts as empty only when
                // it has neither text nor selected items.
                if (item.value.equals("") && item.selectedList.size()==0) {
                    iterator.remove();
                }
            }
            else {
                iterator.remove();
            }
        }

        // A full refresh, because any position may have changed.
        mItemAdapter.notifyDataSetChanged();
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        /**
         * These view type ids are returned by getItemViewType and matched in onCreateViewHolder,
         * so they only need to be distinct.
         */
        private final int VIEW_TYPE_TEXT = 1;
        private final int VIEW_TYPE_RATING = 2;
        private final int VIEW_TYPE_CHIPS = 3;
        private final int VIEW_TYPE_MAP = 4;
        /**
         * Grey tint applied to every field icon in setIconField.
         */
        private final int COLOR_ICON = Color.parseColor("#666666");
        /**
         * Evaluated when the adapter is constructed, which is why onCreateView creates the adapter
         * only after mContext is assigned.
         */
        private final int COLOR_LINK = Utility.getColor(mContext,R.color.colorPrimary);


        ItemAdapter() {

        }

        @Override
        public int getItemViewType(int position) {
            // The row kind depends on mode alone. A rating field gets the star row and an address
            // field the map row, while modes such as telephone, email or comment fall through to
            // the plain text row.
            CustomerField field = mItems.get(position);

            if (field.mode== CustomerField.fieldMode.rating)
                return VIEW_TYPE_RATING;

            else if (field.mode== CustomerField.fieldMode.address)
                return VIEW_TYPE_MAP;

            else if  (field.mode== CustomerField.fieldMode.group ||
                    field.mode== CustomerField.fieldMode.activity ||
                    field.mode== CustomerField.fieldMode.leadSources ||
                    field.mode== CustomerField.fieldMode.subCustomer)
                return VIEW_TYPE_CHIPS;

            else
                return VIEW_TYPE_TEXT;
        }

        /**
         * Each view type inflates its own layout and pairs it with the holder whose constructor
         * looks up that layout's ids.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            if (viewType == VIEW_TYPE_TEXT) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_view, parent, false);
                return new ItemViewHolder(itemView);
            } else if (viewType == VIEW_TYPE_RATING) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_rating, parent, false);
                return new ItemViewHolder_rating(itemView);
            } else if (viewType == VIEW_TYPE_CHIPS) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_chips, parent, false);
                return new ItemViewHolder_chips(itemView);
            } else if (viewType == VIEW_TYPE_MAP) {
                View itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.layout_customer_field_map, parent, false);
                return new ItemViewHolder_map(itemView);
            }
            return null;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Dispatch is by holder class, which stays consistent with getItemViewType as long as
            // each view type maps to exactly one holder class.
            CustomerField field = mItems.get(position);

            if (holder instanceof ItemViewHolder_rating)
                ((ItemViewHolder_rating)holder).setupView(field,position);

            else if (holder instanceof ItemViewHolder_chips)
                ((ItemViewHolder_chips)holder).setupView(field,position);

            else if (holder instanceof ItemViewHolder_map)
                ((ItemViewHolder_map)holder).setupView(field,position);

            else
                ((ItemViewHolder)holder).setupUi(position,field);



        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        /**
         * Pairs with ItemViewHolder_map.setupView, which calls mapView.onCreate on every bind.
         * Pausing and destroying here ends that map before the holder is bound to another field.
         */
        @Override
        public void onViewRecycled(RecyclerView.ViewHolder holder) {
            super.onViewRecycled(holder);
            if (holder instanceof ItemViewHolder_map) {
                ((ItemViewHolder_map) holder).mapView.onPause();
                ((ItemViewHolder_map) holder).mapView.onDestroy();
            }
        }

        /**
         * Plain text row, also used for tappable values. setupUi decides the click behaviour per
         * field.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            TextView txtValue;
            TextView txtTitle;
            ImageView imgIcon;
            RelativeLayout layout;
            /**
             * 16dp converted to pixels once per holder and used for the row's top and bottom
             * margins.
             */
            final int LAYOUT_MARGIN ;

            ItemViewHolder(View itemView) {
                super(itemView);
                layout = (RelativeLayout) itemView.findViewById(R.id.layout);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtValue = (TextView) itemView.findViewById(R.id.txtValue);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                LAYOUT_MARGIN= (int) Utility.convertDpToPixel(16,mContext);
            }


            /**
             * Visibility, margins, colour and click listener are all set afresh on each call,
             * because a recycled holder would otherwise keep the state of the field it showed
             * before.
             */
            void setupUi(int position, final CustomerField field) {

                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.WRAP_CONTENT
                );


                // A duplicate row shows only its value: title and icon are hidden and the top
                // margin is dropped, so it sits directly below the row above it.
                if (field.isDuplicate) {
                    txtTitle.setVisibility(View.GONE);
                    imgIcon.setVisibility(View.GONE);
                    layoutParams.setMargins(0, 0, 0, LAYOUT_MARGIN);
                }
                else {
                    // Both branches set visibility explicitly, so a holder that last showed a
                    // duplicate gets its title and icon back.
                    setIconField(imgIcon,field);
                    FontFace.instance.setFont(txtTitle, field.title);
                    txtTitle.setVisibility(View.VISIBLE);
                    imgIcon.setVisibility(View.VISIBLE);
                    layoutParams.setMargins(0, LAYOUT_MARGIN, 0, LAYOUT_MARGIN);
                }
                layout.setLayoutParams(layoutParams);
                FontFace.instance.setFont(txtValue, field.value);
                // Black is the default colour, and setTextViewLink overrides it for link rows.
                txtValue.setTextColor(Color.BLACK);
                // This empty listener replaces any listener left from an earlier binding, so a
                // plain row does nothing when tapped.
                txtValue.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                    }
                });

                // Creator, company and customer-link fields all open a customer record. An empty
                // value shows the not-selected text instead and gets no link styling or handler.
                if (field.mode== CustomerField.fieldMode.creator ||
                        field.mode== CustomerField.fieldMode.company ||
                        field.type == CustomerField.fieldType.customerLink_
                        ) {

                    if (field.value.equals("")) {
                        String txt =getString(R.string.abc_not_selected);
                        FontFace.instance.setFont(txtValue, txt);
                    } else {
                        setTextViewLink(txtValue);
                        txtValue.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                int id;
                                try{
                                    // valueCode is preferred when non-empty. With valueCode "" and
                                    // value "42" the id is 42; if value holds a name, the parse
                                    // throws and the tap is ignored.
                                    id = (!field.valueCode.equals("")) ?
                                            Integer.valueOf(field.valueCode):
                                            Integer.valueOf(field.value);
                                }
                                catch (Exception ex){
                                    return;
                                }

                               
                                // The id travels in the "id" extra as an int, the same extra the
                                // sub-customer chips use for this screen.
                                Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                                intent.putExtra("id", id);
                                mActivity.startActivity(intent);
                            }
                        });
                    }
                }

                else if (field.type == CustomerField.fieldType.factorLink_) {
                    setTextViewLink(txtValue);
                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            int id;
                            try{
                                // Only valueCode is read here, and an empty or non-numeric code
                                // makes the tap do nothing.
                                id = Integer.valueOf(field.valueCode);
                            }
                            catch (NumberFormatException ex){
                                return;
                            }
                            CustomerInvoiceActivity.showInvoice(mActivity,id);
                        }
                    });
                }

                else if (field.mode == CustomerField.fieldMode.telephone) {
                    setTextViewLink(txtValue);

                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // ACTION_DIAL opens the dialer with the number filled in but does not
                            // place the call.
                            Intent callIntent = new Intent(Intent.ACTION_DIAL,
                                    Uri.fromParts("tel", field.value.trim(), null));
                            startActivity(callIntent);
                        }
                    });
                }

                else if (field.mode == CustomerField.fieldMode.mobile) {
                    setTextViewLink(txtValue);

                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            // Three choices are offered, with ids 0, 1 and 2: send through the
                            // device's messaging app, send through SmsActivity, or open the dialer
                            // with the number.
                            List<DialodSelecting.ItemDialog> itemDialogs = new ArrayList<>();
                            itemDialogs.add(new DialodSelecting.ItemDialog("0", "ارسال پیامک با خط موبایل", null, new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_sms).actionBar().color(Color.parseColor("#808080"))));
                            itemDialogs.add(new DialodSelecting.ItemDialog("1", "ارسال پیامک با سی ار ام", null, Utility.scaleImage(mContext, R.mipmap.ic_launcher, 40,40,0.75f,0.75f)));
                            itemDialogs.add(new DialodSelecting.ItemDialog("2", "تماس با مخاطب", null, new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_phone).actionBar().color(Color.parseColor("#808080"))));
                            final DialodSelecting dialog = DialodSelecting.newInstance(mActivity, "نوع ارسال", itemDialogs);
                            dialog.setListener(new DialodSelecting.Listener() {
                                @Override
                                public void select(DialodSelecting.ItemDialog item) {
                                    // Each chosen id maps to one intent. The number is trimmed so
                                    // stray spaces do not end up in the sms: or tel: URI or in the
                                    // smsto extra.
                                    if (item.id == "0") {
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("sms:" + field.value.trim()));
                                        startActivity(intent);
                                    }
                                   else if (item.id== "1") {

                                       Intent intent = new Intent(mContext, SmsActivity.class);
                                       intent.putExtra("smsto", field.value.trim());
                                        startActivity(intent);
                                    }
                                    if (item.id == "2") {
                                        Intent intent = new Intent(Intent.ACTION_DIAL,
                                                Uri.fromParts("tel", field.value.trim(), null));
                                        startActivity(intent);
                                    }
                                }
                            });
                            // Shown through the activity's framework fragment manager, not through
                            // the support manager that holds this fragment.
                            dialog.show(mActivity.getFragmentManager(), "");

                        }
                    });
                }


                else if (field.mode == CustomerField.fieldMode.email) {
                    setTextViewLink(txtValue);
                    // Built once at bind time from the trimmed value. ACTION_SENDTO with a mailto:
                    // URI makes the chooser offer only apps that handle mailto.
                    final String email = "mailto:" + field.value.trim();
                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(email));
                            // An empty subject and body open the composer blank.
                            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                            emailIntent.putExtra(Intent.EXTRA_TEXT, "");

                            mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                        }
                    });
                }

                else if (field.mode == CustomerField.fieldMode.website) {
                    setTextViewLink(txtValue);
                    // A value without a scheme is opened as http.
                    final String website = field.value.trim();
                    txtValue.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            Intent intent = new Intent(Intent.ACTION_VIEW);
                            Uri uri = Uri.parse(website);
                            // A value that already has a scheme, such as one starting with https:,
                            // is used unchanged; only a missing scheme gets the prefix.
                            if (uri.getScheme() == null)
                                uri = Uri.parse("http://" + website);
                            intent.setData(uri);
                            mActivity.startActivity(intent);
                        }
                    });
                }

                else if (field.mode == CustomerField.fieldMode.comment) {

                    // convert html to plain text
                    if (Build.VERSION.SDK_INT>= Build.VERSION_CODES.N)
                        FontFace.instance.setFont(txtValue, Html.fromHtml(field.value, Html.FROM_HTML_MODE_LEGACY).toString());
                    else
                        FontFace.instance.setFont(txtValue, Html.fromHtml(field.value).toString());
                }

            }
        }

        /**
         * Star row for rating fields, display only.
         */
        class ItemViewHolder_rating extends RecyclerView.ViewHolder {

            public RatingBar ratingBar;
            public ImageView imgIcon;
            public TextView txtTitle;
            public View line1;

            public ItemViewHolder_rating(View itemView) {
                super(itemView);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                line1= (View) itemView.findViewById(R.id.line1);
            }

            public void setupView(final CustomerField field, int position) {

                // line1 is hidden in every rating row.
                line1.setVisibility(View.GONE);

                setIconField(imgIcon,field);
                FontFace.instance.setFont(txtTitle, field.title);


                // empty value means no rating
                int number=(field.value.equals(""))?
                        0:
                        Integer.valueOf(field.value);

                // A value of "4" shows four stars, while a non-numeric value makes Integer.valueOf
                // throw NumberFormatException during binding.
                ratingBar.setRating((float) number);
                // Indicator mode makes the bar read-only, so taps cannot change the shown rating.
                ratingBar.setIsIndicator(true);

            }
        }

        /**
         * Chip row for group, activity, lead-source and sub-customer fields, built from the
         * field's selectedList.
         */
        class ItemViewHolder_chips extends RecyclerView.ViewHolder {

            public ChipsView chipsView;
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;
            public View line1;
            RelativeLayout layoutChipsView;

            public ItemViewHolder_chips(View itemView) {
                super(itemView);
                layoutChipsView = (RelativeLayout)itemView.findViewById(R.id.layoutChipsView);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                chipsView = (ChipsView) itemView.findViewById(R.id.chipsView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                line1= (View) itemView.findViewById(R.id.line1);
            }

            public void setupView(final CustomerField field, int position) {

                line1.setVisibility(View.GONE);

                // Margins of 16dp above and 32dp below are converted to pixels and set on every
                // bind.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
                layoutParams.setMargins(0,(int)Utility.convertDpToPixel(16,mContext),0,(int)Utility.convertDpToPixel(32,mContext));
                layoutChipsView.setLayoutParams(layoutParams);


                setIconField(imgIcon,field);
                FontFace.instance.setFont(txtTitle, field.title);


                // show customers view list
                List<ChipsViewItem> chipsViewItems = convertArrayToChips(field.selectedList);
                // Sub-customer chips show pictures and open that customer's record. Every other
                // chip mode starts a customer search filtered by the tapped chip, and clear()
                // first drops chips from an earlier binding.
                if (field.mode== CustomerField.fieldMode.subCustomer)
                    chipsView.clear().setShowPicture(true).setShowCloseButton(false).setOnItemClickListener(new ChipsView.OnItemClickListener() {
                        @Override
                        public void click(ChipsViewItem item) {
                            Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                            // The chip id must be numeric, since parseInt throws otherwise.
                            intent.putExtra("id", Integer.parseInt(item.Id));
                            mActivity.startActivity(intent);
                        }
                    }).addChips(chipsViewItems);

                        //  user search
                else
                    chipsView.clear().
                            setShowPicture(false).
                            setShowCloseButton(false).
                            setChipsColorRes(R.color.colorSilver).
                            setChipsTextColor(Color.BLACK).
                            setOnItemClickListener(new ChipsView.OnItemClickListener() {
                                @Override
                                public void click(ChipsViewItem item) {
            
                                    // start customer search  -------------------------------
                                    ArrayList<CustomerSearchFilterField> fields = new CustomerSearchFilterField().getFields();
                                    // A fresh filter list is built on each tap, and only the
                                    // filter whose mode matches this field's mode receives the
                                    // chip, so the search opens with exactly that one value
                                    // selected. Lead-source entries also carry the chip's Extra.
                                    for (CustomerSearchFilterField itemField : fields) {

                                        if (field.mode == CustomerField.fieldMode.group && itemField.mode == CustomerSearchFilterField.fieldMode.group)
                                            itemField.list.add(new String[]{item.Id, item.Text});

                                        if (field.mode == CustomerField.fieldMode.activity && itemField.mode == CustomerSearchFilterField.fieldMode.activity)
                                            itemField.list.add(new String[]{item.Id, item.Text});

                                        if (field.mode == CustomerField.fieldMode.leadSources && itemField.mode == CustomerSearchFilterField.fieldMode.leadSources)
                                            itemField.list.add(new String[]{item.Id, item.Text,item.Extra});

                                    }

                                    // The keyboard is suppressed and the prepared filters go as an
                                    // extra. Because startActivityForResult is called on the
                                    // activity, the result for request code 487 arrives in the
                                    // activity's onActivityResult, not in this fragment's.
                                    Intent intent = new Intent(mActivity, CustomerSearchActivity.class);
                                    intent.putExtra("showKeyBoard", false);
                                    intent.putExtra("filterField", fields);
                                    mActivity.startActivityForResult(intent, 487);
                                }
                            }).addChips(chipsViewItems);

            }


            /**
             * Each array holds the id at index 0 and the text at index 1. A length of exactly 3
             * sets Extra and a length of exactly 4 sets Picture, so {id, text, extra, picture}
             * sets Picture only.
             */
            private List<ChipsViewItem> convertArrayToChips(List<String[]> list) {
                List<ChipsViewItem> chipsViewItems = new LinkedList<>();
                for (String[] item : list) {

                    ChipsViewItem chipsViewItem = new ChipsViewItem();
                    chipsViewItem.Id = item[0];
                    chipsViewItem.Text = item[1];
                    if (item.length == 3)
                        chipsViewItem.Extra = item[2];
                    if (item.length == 4)
                        chipsViewItem.Picture = item[3];
                    chipsViewItems.add(chipsViewItem);
                }
                return chipsViewItems;

            }
        }

        /**
         * Address row: a static map when the value parses as coordinates, otherwise the raw text.
         */
        class ItemViewHolder_map extends RecyclerView.ViewHolder{
            public ImageView imgIcon;
            public TextView txtTitle;
            public TextView txtValue;
            public MapView mapView;



            public ItemViewHolder_map(View itemView) {
                super(itemView);
                imgIcon = (ImageView) itemView.findViewById(R.id.imgIcon);
                mapView=(MapView)itemView.findViewById(R.id.mapView);
                txtTitle = (TextView) itemView.findViewById(R.id.txtTitle);
                txtValue = (TextView) itemView.findViewById(R.id.txtValue);
            }

            public void setupView(final CustomerField field, int position) {

                setIconField(imgIcon,field);
                FontFace.instance.setFont(txtTitle, field.title);

                // The value is read as "lat,lng". "12.5,45.25" gives a point, while a value with
                // no comma, three parts or non-numeric text leaves both at 0. The empty catch plus
                // finally ensure latLng is always assigned.
                final LatLng latLng;
                double lat=0;
                double log=0;
                try {
                    String[] items = field.value.split(",");
                    if (items.length == 2) {
                        lat = Double.parseDouble(items[0]);
                        log = Double.parseDouble(items[1]);
                    }
                }
                catch(Exception e){}
                finally {
                    latLng=new LatLng(lat, log);
                }

                // A coordinate equal to 0 counts as no location, so a point exactly on the equator
                // or prime meridian is shown as text too.
                if ((latLng.latitude == 0) || (latLng.longitude==0)) {
                    mapView.setVisibility(View.GONE);
                    txtValue.setVisibility(View.VISIBLE) ;
                    FontFace.instance.setFont(txtValue, field.value);
                }
                else {
                    mapView.setVisibility(View.VISIBLE);
                    txtValue.setVisibility(View.GONE) ;
                    mapView.setBackgroundColor(Color.DKGRAY);
                    // The map lifecycle is driven by hand: onCreate here on each bind, onResume
                    // once the map is ready, and onPause plus onDestroy in onViewRecycled.
                    mapView.onCreate(null);
                    mapView.getMapAsync(new OnMapReadyCallback() {

                        @Override
                        public void onMapReady(GoogleMap googleMap) {

                            // All gestures and controls are off, so the map is a fixed preview and
                            // dragging over it does not pan it.
                            googleMap.getUiSettings().setCompassEnabled(false);
                            googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
                            googleMap.getUiSettings().setRotateGesturesEnabled(false);
                            googleMap.getUiSettings().setScrollGesturesEnabled(false);
                            googleMap.getUiSettings().setTiltGesturesEnabled(false);
                            googleMap.getUiSettings().setZoomControlsEnabled(false);
                            googleMap.getUiSettings().setZoomGesturesEnabled(false);
                            // Centres the camera on the parsed point at zoom level 16.
                            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(latLng, 16));

                            Drawable drawable = ContextCompat.getDrawable(mActivity, R.drawable.customer_marker);
                            // The cast requires customer_marker to resolve to a bitmap drawable;
                            // any other drawable kind throws ClassCastException.
                            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

                            int h = 120; // height in pixels
                            int w = 120; // width in pixels
                            // Scaled to a fixed 120 by 120 pixels without filtering, so the
                            // marker's size on screen does not follow screen density.
                            Bitmap scaledmarker = Bitmap.createScaledBitmap(bitmap, w, h, false);
                            // Clearing first means the map shows only the single marker added
                            // next, titled with the field's title.
                            googleMap.clear();
                            googleMap.addMarker(new MarkerOptions().position(latLng).title(field.title).icon(BitmapDescriptorFactory.fromBitmap(scaledmarker)));
                            mapView.onResume();

                        }
                    });



                }
            }
        }

        /**
         * A field without an icon gets a transparent image, which also clears an icon a recycled
         * row showed before.
         */
        private void setIconField(ImageView imageView,CustomerField field){
            IIcon icon= CustomerField.getIcon(field);
            if (icon==null)
                imageView.setImageResource(android.R.color.transparent);
            else
                imageView.setImageDrawable(new IconicsDrawable(mContext, icon).color(COLOR_ICON));
        }

        /**
         * Colours the text with the primary colour and gives it the theme's selectable background,
         * so link rows show touch feedback.
         */
        private void setTextViewLink(TextView textView){
            textView.setTextColor(COLOR_LINK);
            TypedValue outValue = new TypedValue();
            // Resolved from the fragment's current theme on each call; resourceId is the drawable
            // the theme assigns to selectableItemBackground.
            getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
            textView.setBackgroundResource(outValue.resourceId);

        }
    }
}
