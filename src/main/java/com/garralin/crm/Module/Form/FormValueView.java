/*
 * Builds a read-only, vertically stacked display of one saved form record. setFormValueModel
 * stores the record's field values and rebuilds every row, and each row is a horizontal pair: a
 * grey title text and a value text. Depending on the field type, the value text becomes a tappable
 * link or is reformatted as a localized number or date. A link can open another record, a
 * customer, the dialer, an email chooser, a browser or an attachment. Map and coordinate fields
 * instead get a static map fragment, which is added through the host activity's fragment manager
 * and kept so the next rebuild can remove it. setAllowLinkId must be called before
 * setFormValueModel, because createUI reads it while building rows, while formId is only read when
 * a primary_id link is tapped.
 */
package com.garralin.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.Module.Form.Models.FormFieldValueModel;
import com.garralin.crm.Module.Form.Models.FormFieldValueParamModel;
import com.garralin.crm.Module.Form.Models.FormValueModel;
import com.garralin.crm.R;
import com.garralin.crm.Service.DateTimeUtility;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

public class FormValueView extends LinearLayout{
    /**
     * Field values of the record last passed to setFormValueModel; getFormFieldValue returns this
     * same list, the one the rows were built from.
     */
    private ArrayList<FormFieldValueModel> mItems = new ArrayList<>();
    private int formId = 0;
    /**
     * When true, a field whose id is primary_id is shown as a link that opens FormViewActivity for
     * that value; FormViewActivity turns it off before loading its own record.
     */
    private boolean allowLinkId;
    /**
     * Map fragments attached by createMap, kept so the next createUI can remove them from the
     * activity's fragment manager before clearing the views.
     */
    private final ArrayList<SupportMapFragment> mapFragments = new ArrayList<>();

    public FormValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormValueView(Context context) {
        this(context, null);
    }

    public FormValueView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Sets the shared colours and padding read by createTextView and setTextViewLink; every
     * constructor ends here, so they are ready before any row is built.
     */
    public void init(Context context) {
        setOrientation(VERTICAL);
        COLOR_TITLE = Color.parseColor("#666666");
        COLOR_LINK = Utility.getColor(context, R.color.colorPrimary);
        TEXT_PADDING = (int) Utility.convertDpToPixel(16, context);
        allowLinkId = true;
    }

    public ArrayList<FormFieldValueModel> getFormFieldValue() {
        return mItems;
    }

    /**
     * Replaces the displayed values with those of form and rebuilds all rows at once; the activity
     * is needed to start link intents and to host map fragments.
     */
    public FormValueView setFormValueModel(final AppCompatActivity activity, FormValueModel form){
        mItems = form.fieldValues;
        createUI(activity);
        return this;
    }

    public FormValueView setAllowLinkId(boolean allowLinkId) {
        this.allowLinkId = allowLinkId;
        return this;
    }

    public FormValueView setFormId(int formId) {
        this.formId = formId;
        return this;
    }

    private void createUI(final AppCompatActivity activity) {
        // Clears old rows and their map fragments so calling setFormValueModel again rebuilds
        // instead of appending.
        for (SupportMapFragment oldFragment : mapFragments)
            activity.getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        mapFragments.clear();
        removeAllViews();
        final Context context =  getContext();

        // A field may carry several params; only the first row shown for a field gets the field
        // title in its key column, and later rows leave it blank so a multi-value field reads as
        // one group.
        for (final FormFieldValueModel item : mItems) {
            boolean isFirstValue = true;

            if (item.params.size() == 0) continue;
            for (int i = 0; i <= item.params.size() - 1; i++) {

                final FormFieldValueParamModel param = item.params.get(i);

                // A param with both title and value empty produces no row and does not clear
                // isFirstValue, so the field title moves down to the next non-empty param.
                if (param.title.equals("") && param.value.equals("")) continue;
                LinearLayout layout = new LinearLayout(getContext());
                layout.setOrientation(LinearLayout.HORIZONTAL);

                TextView textViewKey = createTextView(COLOR_TITLE, 2, isFirstValue ? item.field.title : "");
                // The param title is shown when present, otherwise the raw value; the links and
                // conversions below still use param.value either way.
                TextView textViewValue = createTextView(Color.BLACK, 1, param.title.equals("") ? param.value : param.title);

                // Branches are exclusive and tested in this order; primary_id is matched on the
                // field id and the rest on the field type, so with allowLinkId false a primary_id
                // value falls through to the type checks.
                if (item.field.id.equals("primary_id") && allowLinkId) {
                    setTextViewLink(textViewValue);
                    textViewValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, FormViewActivity.class);
                            intent.putExtra(FormViewActivity.EXTRA_FORM_ID, formId);
                            // The value is parsed only when tapped, e.g. "42" opens value 42 of
                            // form formId.
                            intent.putExtra(FormViewActivity.EXTRA_FORM_VALUE_ID, Integer.valueOf(param.value));
                            activity.startActivity(intent);
                        }
                    });
                }
                else if (item.field.type.equals("customer") || item.field.type.equals("primary_custCode")) {
                    // A customer value of "0" skips the row entirely through continue, so
                    // isFirstValue stays true and the field title goes to the next param.
                    if(param.value.equals("0")) continue;
                    setTextViewLink(textViewValue);
                    textViewValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(activity, CustomerInfoActivity.class);
                            intent.putExtra("id", Integer.valueOf(param.value));
                            activity.startActivity(intent);
                        }
                    });
                }
                else if (item.field.type.equals("mobile") || item.field.type.equals("telephone")) {
                    setTextViewLink(textViewValue);
                    textViewValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Builds a tel: URI from the trimmed value and opens the dialer with
                            // it prefilled rather than placing a call.
                            Intent intent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", param.value.trim(), null));
                            activity.startActivity(intent);
                        }
                    });
                }
                else if (item.field.type.equals("email")) {
                    setTextViewLink(textViewValue);
                    // The mailto URI is built once when the row is created; the chooser lets the
                    // user pick a mail app, with an empty subject and body.
                    final String email = "mailto:" + param.value.trim();
                    textViewValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent email_intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(email));
                            email_intent.putExtra(Intent.EXTRA_SUBJECT, "");
                            email_intent.putExtra(Intent.EXTRA_TEXT, "");
                            activity.startActivity(Intent.createChooser(email_intent, "Send email..."));
                        }
                    });
                }
                else if (item.field.type.equals("website") || item.field.type.equals("primary_urlReferrer")) {
                    if (param.value.toLowerCase().contains("http") || param.value.toLowerCase().contains("https")) {
                        setTextViewLink(textViewValue);
                        textViewValue.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                                intent.setData(Uri.parse(param.value.trim()));
                                activity.startActivity(intent);
                            }
                        });
                    }
                }
                else if(item.field.type.equals("attachment") || item.field.type.equals("signature")) {
                    // The shown text is replaced by a fixed view-attachment label; every "../" in
                    // the stored path is replaced by the current user's server URL, e.g.
                    // "../files/a.png" becomes serverURL + "files/a.png".
                    FontFace.instance.setFont(textViewValue, activity.getString(R.string.abc_view_attachment));
                    setTextViewLink(textViewValue);
                    final String url = param.value.trim().replace("../",  UserCurrent.getInstance().serverURL);
                    textViewValue.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(url));
                            activity.startActivity(intent);
                        }
                    });
                }
                else if (item.field.type.equals("number")) {
                    try {
                        // Parses the value as a double and renders it with the device locale's
                        // grouping, e.g. "1234567.5" shows as 1,234,567.5 in an English locale.
                        FontFace.instance.setFont(textViewValue, NumberFormat.getNumberInstance(Locale.getDefault()).format(Double.parseDouble(param.value)));
                    } catch (NumberFormatException ignored) {
                        // A value that is not a number keeps the text set by createTextView.
                    }
                }
                else if (item.field.type.equals("date")) {
                    // Only date fields whose lang property is fa are converted to the local
                    // calendar; other date fields keep the stored text.
                    if (item.field.property.get("lang").equals("fa")) {
                        DateTimeUtility.DateTimeObj local = DateTimeUtility.convertGregorianToLocalDate(context, param.value, "fa");
                        FontFace.instance.setFont(textViewValue, local.getShortDate());
                    }
                }
                else if (item.field.type.equals("primary_createDate") || item.field.type.equals("primary_editDate")) {
                    // Creation and edit timestamps are converted for the current user's language
                    // and shown as short date plus short time; an empty value keeps the empty
                    // text.
                    if (!param.value.equals("")) {
                        DateTimeUtility.DateTimeObj local = DateTimeUtility.convertGregorianToLocalDateTime(context, param.value, UserCurrent.getInstance().language);
                        FontFace.instance.setFont(textViewValue, local.getShortDate() + " " + local.getShortTime());
                    }
                }

                // Map and coordinate fields add no text row at all, so they never show the field
                // title; isFirstValue is still cleared below.
                if (!item.field.type.equals("map") && !item.field.type.equals("primary_coordinate")) {
                    layout.addView(textViewKey);
                    layout.addView(textViewValue);
                    addView(layout);
                } else {
                    // param.value is read here as a "lat,lng" pair.
                    createMap(activity, param.value);
                }
                isFirstValue = false;
            }
        }
    }

    /**
     * Counter for view IDs on API levels below 17, where View.generateViewId is unavailable; all
     * instances share it.
     */
    private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

    /**
     * Returns a view ID for a map container so the fragment transaction can target it. Below API
     * 17 it returns the counter's value and advances it with compareAndSet, retrying if another
     * thread moved it first; past 0x00FFFFFF it wraps to 1, so IDs stay positive and nonzero.
     */
    private static int generateId() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return View.generateViewId();
        }
        for (;;) {
            final int result = sNextGeneratedId.get();
            int newValue = result + 1;
            if (newValue > 0x00FFFFFF) newValue = 1;
            if (sNextGeneratedId.compareAndSet(result, newValue)) return result;
        }
    }

    /**
     * Adds a container 700 px high with 16dp padding, then places a SupportMapFragment in it
     * through replace on the container's ID; the container is added first so the fragment manager
     * can find that ID.
     */
    private void createMap(final AppCompatActivity activity, String location) {
        RelativeLayout layoutDetail = new RelativeLayout(getContext());
        int padding = (int) Utility.convertDpToPixel(16, activity);
        layoutDetail.setId(generateId());
        layoutDetail.setPadding(padding, padding, padding ,padding);
        layoutDetail.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 700));
        addView(layoutDetail);

        // The location is split on commas, e.g. "35.7,51.4" gives lat 35.7 and lng 51.4.
        double lat = Double.parseDouble(location.split(",")[0]);
        double lng = Double.parseDouble(location.split(",")[1]);

        final LatLng latLng = new LatLng(lat ,lng);

        // The camera is fixed at zoom 16 centred on the point, with every gesture and control off,
        // so the map is a static preview.
        GoogleMapOptions options = new GoogleMapOptions()
                .camera(CameraPosition.fromLatLngZoom(latLng, 16))
                .compassEnabled(false)
                .mapType(GoogleMap.MAP_TYPE_NORMAL)
                .rotateGesturesEnabled(false)
                .scrollGesturesEnabled(false)
                .tiltGesturesEnabled(false)
                .zoomControlsEnabled(false)
                .zoomGesturesEnabled(false);

        SupportMapFragment mapFragment = SupportMapFragment.newInstance(options);
        activity.getSupportFragmentManager().beginTransaction().replace(layoutDetail.getId(), mapFragment).commit();
        mapFragments.add(mapFragment);

        mapFragment.getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                // Once the map is ready, the form_marker drawable is scaled to 120x120 px and
                // placed as a marker at the point, titled with the save_form string.
                BitmapDrawable drawable = (BitmapDrawable)ContextCompat.getDrawable(activity, R.drawable.form_marker);
                Bitmap bitmap = drawable.getBitmap();
                bitmap = Bitmap.createScaledBitmap(bitmap, 120, 120, false);
                googleMap.addMarker(new MarkerOptions().position(latLng)
                        .title(activity.getString(R.string.save_form))
                        .icon(BitmapDescriptorFactory.fromBitmap(bitmap)));
            }
        });
    }

    /**
     * Builds one column of a row: the weight sets its share of the horizontal layout, text
     * direction follows the locale, vertical padding is half the horizontal, and the text is
     * applied through FontFace.
     */
    private TextView createTextView(int color, int weight, String text) {
        LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.weight = weight;
        TextView textView = new TextView(getContext());
        textView.setLayoutParams(layoutParams);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
            textView.setTextAlignment(View.TEXT_ALIGNMENT_GRAVITY);
        }
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13); // 13dp
        textView.setTextColor(color);
        textView.setPadding(TEXT_PADDING, TEXT_PADDING / 2, TEXT_PADDING, TEXT_PADDING / 2);
        FontFace.instance.setFont(textView, text);
        return textView;
    }

    /**
     * Marks a value as tappable by giving it the link colour and the theme's
     * selectableItemBackground, so a touch shows the standard press feedback.
     */
    private void setTextViewLink(TextView view) {
        view.setTextColor(COLOR_LINK);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        view.setBackgroundResource(outValue.resourceId);
    }

    // region properties
    int COLOR_TITLE;
    /**
     * COLOR_LINK and TEXT_PADDING are resolved from the context in init, so all three are instance
     * fields set at construction rather than constants.
     */
    int COLOR_LINK;
    int TEXT_PADDING;
    // endregion
}
