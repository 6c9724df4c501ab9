/*
 * Renders a form record's field values as a vertical list of title/value rows, and turns some
 * field types into tappable links that open a record, a customer, the dialer, an email chooser, a
 * browser or an attachment URL. A caller configures the view with the builder setters and then
 * passes a FormValueModel to setFormValueModel, which stores its fieldValues and rebuilds every
 * row at once. Map and coordinate fields get a static map fragment instead of a row. Those
 * fragments are kept in mapFragments so the next rebuild can remove them from the activity before
 * the views are cleared. allowLinkId is read while rows are built, so setAllowLinkId must come
 * before setFormValueModel; formId is read only when a link is tapped.
 */
package com.zenrobex.crm.Module.Form;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMapOptions;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Form.Models.FormFieldValueModel;
import com.zenrobex.crm.Module.Form.Models.FormFieldValueParamModel;
import com.zenrobex.crm.Module.Form.Models.FormValueModel;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.DateTimeUtility;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class FormValueView extends LinearLayout {
    /**
     * Replaced wholesale by setFormValueModel, and getFormFieldValue hands out this same list
     * object.
     */
    private ArrayList<FormFieldValueModel> mItems = new ArrayList<>();
    private int formId = 0;
    /**
     * Set once in init: titles use COLOR_TITLE, linked values use COLOR_LINK, and TEXT_PADDING is
     * 16dp in pixels, halved for top and bottom.
     */
    int COLOR_TITLE;
    int COLOR_LINK;
    int TEXT_PADDING;
    /**
     * Defaults to true in init; only the primary_id branch of createUI reads it.
     */
    private boolean allowLinkId;
    /**
     * Filled by createMap and emptied at the start of each createUI, so it only holds maps from
     * the latest build.
     */
    private final ArrayList<SupportMapFragment> mapFragments = new ArrayList<>();

    public FormValueView(Context context) {
        this(context, null);
    }

    public FormValueView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FormValueView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * Runs from the constructor; calling it again also resets allowLinkId to true.
     */
    public void init(Context context) {
        this.setOrientation(LinearLayout.VERTICAL);
        COLOR_TITLE = Color.parseColor("#666666");
        COLOR_LINK = Utility.getColor(context, R.color.colorPrimary);
        TEXT_PADDING = (int) Utility.convertDpToPixel(16, context);
        this.allowLinkId = true;
    }

    public ArrayList<FormFieldValueModel> getFormFieldValue() {
        return mItems;
    }

    /**
     * Builds immediately, so the activity must already be able to run fragment transactions, and
     * it is kept by the click handlers to start intents.
     */
    public FormValueView setFormValueModel(AppCompatActivity mActivity, FormValueModel formValueModel) {
        this.mItems = formValueModel.fieldValues;
        createUI(mActivity);
        return this;
    }

    public FormValueView setAllowLinkId(boolean allowLinkId) {
        this.allowLinkId = allowLinkId;
        return this;
    }

    /**
     * Read by the primary_id click handler at tap time, so a later call still changes the id that
     * is sent.
     */
    public FormValueView setFormId(int formId) {
        this.formId = formId;
        return this;
    }

    private void createUI(AppCompatActivity mActivity) {
        // Old maps are removed before removeAllViews drops their container views, and before new
        // maps are added.
        for (SupportMapFragment oldFragment : mapFragments)
            mActivity.getSupportFragmentManager().beginTransaction().remove(oldFragment).commit();
        mapFragments.clear();
        removeAllViews();
        Context context = getContext();
        int count;
        int i;
        String lang;
        for (FormFieldValueModel fieldValue : mItems) {
            // A field with no params adds nothing, not even its title.
            if (fieldValue.params.isEmpty())
                continue;

            // count only grows for rows that get past the skips, so the title lands on the first
            // row actually shown. Example: params [blank, "A", "B"] puts the title beside "A" and
            // an empty title beside "B".
            count = 1;
            for (i = 0; i <= fieldValue.params.size() - 1; i++) {
                FormFieldValueParamModel param = fieldValue.params.get(i);
                // A param with an empty title and an empty value gives no row.
                if (param.title.isEmpty() && param.value.isEmpty())
                    continue;

                LinearLayout layoutInner = new LinearLayout(getContext());
                layoutInner.setOrientation(LinearLayout.HORIZONTAL);

                // only the first shown row of a field carries the field title
                TextView tvTitle = createTextView(COLOR_TITLE, 2, count == 1 ? fieldValue.field.title : "");
                // The label shows param.title when present, else param.value, but every click
                // handler below uses param.value.
                TextView tvValue = createTextView(Color.BLACK, 1, param.title.isEmpty() ? param.value : param.title);

                // At most one branch runs per row, chosen in this order. This one links to the
                // record named by param.value, but only while allowLinkId is true.
                if (fieldValue.field.id.equals("primary_id") && allowLinkId) {
                    setTextViewLink(tvValue);
                    tvValue.setOnClickListener(v -> {
                        Intent intent = new Intent(mActivity, FormViewActivity.class);
                        intent.putExtra(FormViewActivity.EXTRA_FORM_ID, formId);
                        intent.putExtra(FormViewActivity.EXTRA_FORM_VALUE_ID, Integer.valueOf(param.value));
                        mActivity.startActivity(intent);
                    });
                } else if (fieldValue.field.type.equals("customer") || fieldValue.field.type.equals("primary_custCode")) {
                    // A customer value of "0" drops the whole row without advancing count.
                    if (param.value.equals("0"))
                        continue;

                    setTextViewLink(tvValue);
                    tvValue.setOnClickListener(v -> {
                        Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                        intent.putExtra("id", Integer.valueOf(param.value));
                        mActivity.startActivity(intent);
                    });
                } else if (fieldValue.field.type.equals("mobile") || fieldValue.field.type.equals("telephone")) {
                    setTextViewLink(tvValue);
                    tvValue.setOnClickListener(v -> {
                        // ACTION_DIAL opens the dialer with the trimmed number filled in and does
                        // not place the call.
                        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", param.value.trim(), null));
                        mActivity.startActivity(dialIntent);
                    });
                } else if (fieldValue.field.type.equals("email")) {
                    setTextViewLink(tvValue);
                    // Built once while the row is created, not at tap time.
                    String mailto = "mailto:" + param.value.trim();
                    tvValue.setOnClickListener(v -> {
                        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse(mailto));
                        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
                        emailIntent.putExtra(Intent.EXTRA_TEXT, "");
                        mActivity.startActivity(Intent.createChooser(emailIntent, "Send email..."));
                    });
                } else if (fieldValue.field.type.equals("website") || fieldValue.field.type.equals("primary_urlReferrer")) {
                    // Values without "http" (any case) stay plain text with no click handler.
                    if (param.value.toLowerCase().contains("http") || param.value.toLowerCase().contains("https")) {
                        setTextViewLink(tvValue);
                        tvValue.setOnClickListener(v -> {
                            Intent intentWeb = new Intent(Intent.ACTION_VIEW);
                            intentWeb.setData(Uri.parse(param.value.trim()));
                            mActivity.startActivity(intentWeb);
                        });
                    }
                } else if (fieldValue.field.type.equals("attachment") || fieldValue.field.type.equals("signature")) {
                    // The label becomes fixed text, so the raw path is never shown.
                    FontFace.instance.setFont(tvValue, mActivity.getString(R.string.abc_view_attachment));
                    setTextViewLink(tvValue);
                    // Each "../" is replaced by the server URL; e.g. "../files/a.pdf" becomes
                    // serverURL followed by "files/a.pdf".
                    String url = param.value.trim().replace("../", UserCurrent.getInstance().serverURL);
                    tvValue.setOnClickListener(v -> Utility.callURL(mActivity, url));
                } else if (fieldValue.field.type.equals("number")) {
                    try {
                        // Uses the device locale's grouping; e.g. "1234567.5" shows as
                        // "1,234,567.5" in an English locale.
                        FontFace.instance.setFont(tvValue, NumberFormat.getNumberInstance(Locale.getDefault()).format(Double.parseDouble(param.value)));
                    } catch (NumberFormatException ignored) {
                        // A value that is not a number keeps the text set by createTextView.
                    }
                } else if (fieldValue.field.type.equals("date")) {
                    // Only dates whose field property lang is "fa" are converted; other dates show
                    // the stored text.
                    lang = fieldValue.field.property.get("lang");
                    if (lang.equals("fa")) {
                        DateTimeUtility.DateTimeObj dateObj = DateTimeUtility.convertGregorianToLocalDate(context, param.value, "fa");
                        FontFace.instance.setFont(tvValue, dateObj.getShortDate());
                    }
                } else if ((fieldValue.field.type.equals("primary_createDate") || fieldValue.field.type.equals("primary_editDate")) && !param.value.isEmpty()) {
                    DateTimeUtility.DateTimeObj dateObj = DateTimeUtility.convertGregorianToLocalDateTime(context, param.value, UserCurrent.getInstance().language);
                    FontFace.instance.setFont(tvValue, dateObj.getShortDate() + " " + dateObj.getShortTime());
                }

                // For these types the prepared labels are discarded, so a map field shows no
                // title; count still grows.
                if (fieldValue.field.type.equals("map") || fieldValue.field.type.equals("primary_coordinate")) {
                    createMap(mActivity, param.value);
                } else {
                    layoutInner.addView(tvTitle);
                    layoutInner.addView(tvValue);

                    this.addView(layoutInner);
                }

                count++;
            }
        }
    }

    /**
     * Expects location as "lat,lng"; e.g. "35.7,51.4" gives lat 35.7 and lng 51.4. The map sits in
     * a 700-pixel-high padded container appended to this view.
     */
    private void createMap(AppCompatActivity mActivity, String location) {
        RelativeLayout layoutDetail = new RelativeLayout(this.getContext());
        int padding = (int) Utility.convertDpToPixel(16, mActivity);
        // replace() below finds its container by this generated id.
        layoutDetail.setId(View.generateViewId());
        layoutDetail.setPadding(padding, padding, padding, padding);
        layoutDetail.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, 700));
        // The container is added before the fragment transaction that targets its id.
        this.addView(layoutDetail);

        final double lat = Double.parseDouble(location.split(",")[0]);
        final double lng = Double.parseDouble(location.split(",")[1]);
        final LatLng positionMarker = new LatLng(lat, lng);
        // Every gesture and control is off, so the map is a fixed preview at zoom 16.
        final SupportMapFragment mapFragment = SupportMapFragment.newInstance(
                new GoogleMapOptions()
                        .camera(CameraPosition.fromLatLngZoom(positionMarker, 16.0f))
                        .compassEnabled(false)
                        .mapType(GoogleMap.MAP_TYPE_NORMAL)
                        .rotateGesturesEnabled(false)
                        .scrollGesturesEnabled(false)
                        .tiltGesturesEnabled(false)
                        .zoomControlsEnabled(false)
                        .zoomGesturesEnabled(false));
        // Tracked so the next createUI can remove this fragment.
        mActivity.getSupportFragmentManager().beginTransaction().replace(layoutDetail.getId(), mapFragment).commit();
        mapFragments.add(mapFragment);

        // Initialized before the callback uses BitmapDescriptorFactory for the marker icon.
        MapsInitializer.initialize(mActivity);
        mapFragment.getMapAsync(googleMap -> {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) ContextCompat.getDrawable(mActivity, R.drawable.form_marker);
            // The marker drawable is scaled to 120 by 120 pixels, without filtering.
            Bitmap bitmapFinal = Bitmap.createScaledBitmap(bitmapDrawable.getBitmap(), 120, 120, false);
            googleMap.addMarker(new MarkerOptions().position(positionMarker).title(mActivity.getString(R.string.save_form)).icon(BitmapDescriptorFactory.fromBitmap(bitmapFinal)));

            // A tap anywhere opens the stored point, not the tapped point.
            googleMap.setOnMapClickListener(latLng -> {
                // geo URIs need ASCII digits and a dot as decimal separator
                String uri = String.format(Locale.US, "geo:%f,%f?q=%f,%f", lat, lng, lat, lng);
                Intent intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse(uri));
                // With no app for geo URIs, falls back to a web maps URL built from the raw
                // location text.
                if (intent.resolveActivity(mActivity.getPackageManager()) != null)
                    mActivity.startActivity(intent);
                else {
                    Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("https://maps.google.com/?q=" + location));
                    mActivity.startActivity(webIntent);
                }
            });
        });
    }

    /**
     * The weight decides how the row's width is shared: titles get 2, values 1. Text is 13dp with
     * locale text direction.
     */
    private TextView createTextView(int color, int weight, String text) {
        LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        params.weight = weight;

        TextView textView = new TextView(getContext());
        textView.setLayoutParams(params);
        textView.setTextDirection(View.TEXT_DIRECTION_LOCALE);
        textView.setTextAlignment(TEXT_ALIGNMENT_GRAVITY);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        textView.setTextColor(color);
        textView.setPadding(TEXT_PADDING, TEXT_PADDING / 2, TEXT_PADDING, TEXT_PADDING / 2);
        FontFace.instance.setFont(textView, text);

        return textView;
    }

    /**
     * Link look: primary color plus the theme's selectable background, so taps give touch
     * feedback.
     */
    private void setTextViewLink(TextView textView) {
        textView.setTextColor(COLOR_LINK);
        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
    }
}
