/*
 * Shows one event in a dialog: subject, date text, a coloured icon, priority, an optional link
 * row, the comment with its HTML markup removed, and chips for owners and viewers. newInstance
 * puts the event in the fragment arguments, onCreate reads it into mEvent, and onCreateView builds
 * every view from mEvent. The link row opens a customer or form screen depending on Link, then
 * closes the dialog. onCreateDialog removes the title bar and lets a tap outside close the dialog.
 */
package com.garralin.crm.Module.Event;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.garralin.crm.Module.Customer.CustomerInfoActivity;
import com.garralin.crm.Module.Form.FormViewActivity;
import com.garralin.crm.Module.User.User;
import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.garralin.crm.View.ChipsView.ChipsView;
import com.garralin.crm.View.ChipsView.ChipsViewItem;
import com.mikepenz.community_material_typeface_library.CommunityMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.List;

public class EventDetailDialog extends DialogFragment {
    private static String ARG_EVENT = "ARG_Event";
    private Context mContext;
    private Activity mActivity;
    private com.garralin.crm.Module.Event.Event mEvent;

    /**
     * The framework recreates fragments through a public no-argument constructor, so the event
     * cannot be passed here.
     */
    public EventDetailDialog() {

    }

    /**
     * The event goes in the arguments Bundle rather than a field, so it is restored when the
     * framework rebuilds the fragment.
     */
    public static EventDetailDialog newInstance(com.garralin.crm.Module.Event.Event event) {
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
            // mEvent stays null when no arguments were set; onCreateView reads it without a check.
            mEvent = getArguments().getParcelable(ARG_EVENT);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.dialog_event_detail, container, false);
        // Kept so the click listeners below can build their intents from the hosting activity.
        mActivity = getActivity();
        mContext = v.getContext();
        TextView txtName = (TextView) v.findViewById(R.id.txtName);
        TextView txtDetail = (TextView) v.findViewById(R.id.txtDetail);
        ImageView imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
        TextView txtPriority = (TextView) v.findViewById(R.id.txtPriority);
        TextView txtLink = (TextView) v.findViewById(R.id.txtLink);
        TextView txtDescription = (TextView) v.findViewById(R.id.txtDescription);
        TextView txtOwners = (TextView) v.findViewById(R.id.txtOwners);
        TextView txtViewers = (TextView) v.findViewById(R.id.txtViewers);
        ChipsView chipsViewOwners = (ChipsView) v.findViewById(R.id.chipsViewOwners);
        ChipsView chipsViewViewers = (ChipsView) v.findViewById(R.id.chipsViewViewers);

        FontFace.instance.setFont(txtName, mEvent.Subject);
        FontFace.instance.setFont(txtDetail, mEvent.dateStr);
        // The converted colour is used for both the icon's background and its glyph.
        int color = Utility.standardColor(mEvent.Color);
        imgIcon.setImageDrawable(new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text).sizeDp(30).paddingDp(20).backgroundColor(color).color(color).roundedCornersDp(20));
        FontFace.instance.setFont(txtPriority, getString(R.string.abc_priority) + ": " + mEvent.Priority_title);
        // Link picks the target: 1 opens the customer screen, 2 opens the form screen, and any
        // other value hides the row. Link_id is a string, parsed to an int for the extra. The
        // extra key differs per target ("id" or "formValueId").
        if (mEvent.Link == 1) {
            FontFace.instance.setFont(txtLink, getString(R.string.abc_assign_to_customer) + " " + mEvent.cus_name);
            txtLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, CustomerInfoActivity.class);
                    intent.putExtra("id", Integer.parseInt(mEvent.Link_id));
                    startActivity(intent);
                    // Closes the dialog after the new screen has been started.
                    dismiss();
                }
            });
        } else if (mEvent.Link == 2) {
            FontFace.instance.setFont(txtLink, getString(R.string.abc_assign_to_form) + " " + mEvent.form_name);
            txtLink.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(mActivity, FormViewActivity.class);
                    intent.putExtra("formValueId", Integer.parseInt(mEvent.Link_id));
                    startActivity(intent);
                    dismiss();
                }
            });
        } else {
            txtLink.setVisibility(View.GONE);
        }
        // The two-argument fromHtml exists only from API 24 (N), and the one-argument form is
        // deprecated there. toString drops the spans, so only the plain text is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment, Html.FROM_HTML_MODE_LEGACY).toString());
        } else {
            FontFace.instance.setFont(txtDescription, Html.fromHtml(mEvent.Comment).toString());
        }

        chipsViewOwners.setShowCloseButton(false).setShowPicture(false);
        // Viewer chips are grey, while owner chips keep the ChipsView default colour, so the two
        // groups look different.
        chipsViewViewers.setShowCloseButton(false).setShowPicture(false).setChipsColor(Color.parseColor("#cccccc"));
        boolean isOwner = false;
        boolean isViewer = false;
        // Each entry lands in exactly one group: mode true makes it a viewer and false an owner.
        // For example, entries with modes false and true give one owner chip, one viewer chip and
        // both headers. An empty list hides both sections.
        for (Event.Event_owner eventOwner : mEvent.owner) {
            if (eventOwner.mode) {
                chipsViewViewers.addChips(new ChipsViewItem(eventOwner.user_code, eventOwner.username, "", ""));
                isViewer = true;
            } else {
                chipsViewOwners.addChips(new ChipsViewItem(eventOwner.user_code, eventOwner.username, "", ""));
                isOwner = true;
            }
        }

        // When a group has no entries, its header and its chips view are hidden together.
        if (isViewer) {
            FontFace.instance.setFont(txtViewers, getString(R.string.abc_viewers));
        } else {
            txtViewers.setVisibility(View.GONE);
            chipsViewViewers.setVisibility(View.GONE);
        }

        if (isOwner) {
            FontFace.instance.setFont(txtOwners, getString(R.string.abc_event_owners));
        } else {
            txtOwners.setVisibility(View.GONE);
            chipsViewOwners.setVisibility(View.GONE);
        }
        return v;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature has to run before the dialog gets its content. super.onCreateDialog
        // returns the dialog before the fragment's view is attached, so this is the place to call
        // it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    public interface Listener {
        void select(List<User> users);
    }
}
