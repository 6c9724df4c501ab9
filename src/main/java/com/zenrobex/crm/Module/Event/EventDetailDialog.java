/*
 * Shows a read-only popup for one calendar event passed in as a Parcelable argument. newInstance
 * packs the event into the fragment arguments, and onCreate unpacks it into mEvent. onCreateView
 * then fills the layout from it: subject and date, a colored icon, priority, an optional
 * tap-through link to a customer or form screen, the comment rendered from HTML as plain text, and
 * rows of owner and viewer chips. onCreateDialog removes the title bar and lets a tap outside
 * close the dialog.
 */
package com.zenrobex.crm.Module.Event;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.Module.Customer.CustomerInfoActivity;
import com.zenrobex.crm.Module.Form.FormViewActivity;
import com.zenrobex.crm.Module.User.User;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;
import com.zenrobex.crm.View.ChipsView.ChipsView;
import com.zenrobex.crm.View.ChipsView.ChipsViewItem;

import java.util.List;

public class EventDetailDialog extends DialogFragment {

    private static String ARG_EVENT = "ARG_Event";

    private Context mContext;
    private Activity mActivity;

    /**
     * Set only in onCreate from the arguments, and onCreateView uses it without a null check, so
     * the dialog has to be built through newInstance.
     */
    private Event mEvent;

    public interface Listener {
        void select(List<User> Users);
    }

    /**
     * Keeping the event in the arguments bundle instead of a field lets the framework recreate the
     * fragment with the same event after a configuration change.
     */
    public static EventDetailDialog newInstance(Event event) {
        EventDetailDialog fragment = new EventDetailDialog();
        Bundle args = new Bundle();
        args.putParcelable(ARG_EVENT, event);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mEvent = getArguments().getParcelable(ARG_EVENT);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_event_detail, container, false);
        // Kept so the link click handlers below can build their intents from the host activity.
        mActivity = getActivity();
        mContext = view.getContext();

        TextView txtName = (TextView) view.findViewById(R.id.txtName);
        TextView txtDetail = (TextView) view.findViewById(R.id.txtDetail);
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgIcon);
        TextView txtPriority = (TextView) view.findViewById(R.id.txtPriority);
        TextView txtLink = (TextView) view.findViewById(R.id.txtLink);
        TextView txtDescription = (TextView) view.findViewById(R.id.txtDescription);
        TextView txtOwners = (TextView) view.findViewById(R.id.txtOwners);
        TextView txtViewers = (TextView) view.findViewById(R.id.txtViewers);
        ChipsView chipsViewOwners = (ChipsView) view.findViewById(R.id.chipsViewOwners);
        ChipsView chipsViewViewers = (ChipsView) view.findViewById(R.id.chipsViewViewers);


        FontFace.instance.setFont(txtName, mEvent.Subject);
        FontFace.instance.setFont(txtDetail, mEvent.dateStr);

        // The same color is used for the glyph and for its rounded background. The icon is 30px
        // square with 20px padding and a 20px corner radius.
        final int _color = Utility.standardColor(mEvent.Color);
        Drawable calendarDrawable = new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).apply(iconicsDrawable -> {
            iconicsDrawable.setColorList(ColorStateList.valueOf(_color));
            iconicsDrawable.setBackgroundColorList(ColorStateList.valueOf(_color));
            iconicsDrawable.setSizeXPx(30);
            iconicsDrawable.setSizeYPx(30);
            iconicsDrawable.setPaddingPx(20);
            iconicsDrawable.setRoundedCornerRyPx(20f);
            iconicsDrawable.setRoundedCornerRxPx(20f);
            return null;
        });
        imgIcon.setImageDrawable(calendarDrawable);

        FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + ": " + mEvent.Priority_title);

        // Link picks the tap target. A value of 1 opens the customer screen with Link_id as "id",
        // 2 opens the form viewer with it as "formValueId", and any other value hides the link
        // row. Link_id is a string that is parsed only when tapped, so a non-numeric value throws
        // NumberFormatException on click, not when the dialog is shown.
        if (mEvent.Link == 1) {
            FontFace.instance.setFont(txtLink, getString(R.string.abc_assign_to_customer) + " " + mEvent.cus_name);
            txtLink.setOnClickListener(view1 -> {
                final Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                intent.putExtra("id", Integer.parseInt(mEvent.Link_id));

                startActivity(intent);
                // Dismissing after starting the activity closes the popup so it does not remain
                // open behind the opened screen.
                dismiss();
            });
        } else if (mEvent.Link == 2) {
            FontFace.instance.setFont(txtLink, getString(R.string.abc_assign_to_form) + " " + mEvent.form_name);
            txtLink.setOnClickListener(view1 -> {
                final Intent intent = new Intent(mActivity, FormViewActivity.class);
                intent.putExtra("formValueId", Integer.parseInt(mEvent.Link_id));

                startActivity(intent);

                dismiss();
            });
        } else {
            txtLink.setVisibility(View.GONE);
        }


        // The flagged Html.fromHtml overload exists only from API 24 (N), so older devices use the
        // one-argument form. Calling toString drops the spans, so the description shows plain text
        // without formatting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment, Html.FROM_HTML_MODE_LEGACY).toString());
        } else {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment).toString());
        }


        // Neither row offers removal or pictures because the dialog only displays data. Viewer
        // chips get a grey fill to set them apart from owner chips.
        chipsViewOwners.setShowCloseButton(false).setShowPicture(false);
        chipsViewViewers.setShowCloseButton(false).setShowPicture(false).setChipsColor(Color.parseColor("#cccccc"));

        // These flags record whether any chip went into each row, so that empty sections can be
        // hidden afterwards.
        boolean ownersExist = false, viewersExist = false;


        // Each owner entry lands in exactly one of the two rows. An empty list leaves both flags
        // false, which hides both sections.
        for (Event.Event_owner _event_owner : mEvent.owner) {
            // mode set: the user only views the event, otherwise owns it
            if (_event_owner.mode) {
                chipsViewViewers.addChips(new ChipsViewItem(_event_owner.user_code, _event_owner.username, "", ""));
                viewersExist = true;
            } else {
                chipsViewOwners.addChips(new ChipsViewItem(_event_owner.user_code, _event_owner.username, "", ""));
                ownersExist = true;
            }
        }



        // A header and its chip row are shown or hidden together, so an event with only owners
        // shows no viewer label at all.
        if (viewersExist) {
            FontFace.instance.setFont(txtViewers, getString(R.string.abc_viewers));
        } else {
            txtViewers.setVisibility(View.GONE);
            chipsViewViewers.setVisibility(View.GONE);
        }

        if (ownersExist) {
            FontFace.instance.setFont(txtOwners, getString(R.string.abc_event_owners));
        } else {
            txtOwners.setVisibility(View.GONE);
            chipsViewOwners.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // requestFeature has to run before content is added to the window. Here that happens
        // before the fragment attaches its view, so the dialog has no title bar.
        if (dialog.getWindow() != null)
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }


}
