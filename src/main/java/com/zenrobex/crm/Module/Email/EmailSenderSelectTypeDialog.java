/*
 * Shows a fixed list of email provider presets for choosing the kind of sender to set up. It has
 * three named providers and an "other" entry whose server, port and ssl are blank. onCreateView
 * builds the presets with loadData and hands them to CustomAdapter, which draws each one as a
 * ListView row. Tapping a row passes its EmailType to the optional Listener and then closes the
 * dialog. Nothing is fetched from the server or saved here.
 */
package com.zenrobex.crm.Module.Email;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.googlematerial.GoogleMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.ArrayList;

public class EmailSenderSelectTypeDialog extends DialogFragment {
    private Activity mActivity;
    private Context mContext;
    private Listener mListener;

    /**
     * Holds one preset. Port and ssl are kept as text, and the caller receives them exactly as
     * written in loadData.
     */
    class EmailType {
        public String id;
        public String name;
        public String server;
        public String port;
        public String ssl;
        public Drawable picture;

        public EmailType(String id, String name, String server, String port,String ssl, Drawable picture) {
            this.id = id;
            this.name = name;
            this.server = server;
            this.port = port;
            this.ssl=ssl;
            this.picture = picture;
        }
    }

    /**
     * Stays null until loadData runs inside onCreateView, so the adapter can only be used after
     * that.
     */
    private ArrayList<EmailType> mEmailTypes;

    /**
     * The order of the add calls sets the row order. Each id must parse as a long, because
     * getItemId passes it to Long.parseLong. mActivity must be set before this runs, since the
     * IconicsDrawable entries use it, and onCreateView assigns it first.
     */
    private void loadData() {
        mEmailTypes = new ArrayList<>();
        mEmailTypes.add(new EmailType("0", "Gmail", "smtp.gmail.com", "25","true",ContextCompat.getDrawable(getContext(), R.drawable.email_type_gmail)));
        mEmailTypes.add(new EmailType("1", "Yahoo", "smtp.mail.yahoo.com", "25","true",
                new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_email)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#FF6600EB")));
                            iconicsDrawable.setSizeXPx(56);
                            iconicsDrawable.setSizeYPx(56);
                            return null;
                        })));
        mEmailTypes.add(new EmailType("2", "Hotmail", "smtp.live.com", "587","true",ContextCompat.getDrawable(getContext(), R.drawable.email_type_hotmail)));
        // The "other" preset leaves server, port and ssl empty, so whoever receives it has to
        // supply those values.
        mEmailTypes.add(new EmailType("3", getString(R.string.abc_sender_type_other), "", "","",
                new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_email)
                        .apply(iconicsDrawable -> {
                            iconicsDrawable.setColorList(ColorStateList.valueOf(Color.parseColor("#808080")));
                            iconicsDrawable.setSizeXPx(56);
                            iconicsDrawable.setSizeYPx(56);
                            return null;
                        })));
    }

    class CustomAdapter extends BaseAdapter {
        class ViewHolder {
            ImageView imgIcon;
            TextView txtName;
        }

        public CustomAdapter() {
            super();
        }

        @Override
        public int getCount() {
            return mEmailTypes.size();
        }

        @Override
        public Object getItem(int i) {
            return mEmailTypes.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Turns the string id into the row id, so "2" gives 2. An id that is not numeric would
            // throw NumberFormatException here.
            return Long.parseLong(mEmailTypes.get(i).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final EmailType emailType = mEmailTypes.get(position);
            View itemView=convertView;
            ViewHolder holder;
            // A row is inflated only when no recycled view is offered. The font is applied just
            // once at that point, because a recycled row keeps the typeface it already has.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater layoutInflater = LayoutInflater.from(mContext);
                 itemView = layoutInflater.inflate(R.layout.layout_email_sender_type_item, parent,false);
                holder.txtName = itemView.findViewById(R.id.txtName);
                FontFace.instance.setFont(holder.txtName);
                holder.imgIcon = itemView.findViewById(R.id.imgIcon);
                itemView.setTag(holder);
            }
            else {
                holder = (ViewHolder)convertView.getTag();
            }
            // Text and icon are set on every call, whether the row is new or recycled, so a reused
            // row shows the preset at its current position.
            holder.txtName.setText(emailType.name);
            holder.imgIcon.setImageDrawable(emailType.picture);
            // Set on every call so a recycled row reports the type at its current position.
            // mListener may be null after the fragment is recreated without setListener.
            itemView.setOnClickListener(v -> {
                if (mListener != null) mListener.select(emailType);
                dismiss();
            });
            return itemView;
        }
    }

    public static EmailSenderSelectTypeDialog newInstance() {
        return new EmailSenderSelectTypeDialog();
    }

    public interface Listener {
        void select(EmailType emailType);
    }

    public EmailSenderSelectTypeDialog setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Drops the framework title bar in favour of the layout's toolbar, and lets a tap outside
        // the dialog cancel it without a selection.
        if (dialog.getWindow() != null) dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_type_email_sender, container, false);
        mActivity = getActivity();
        mContext = view.getContext();
        Utility.changeLanguage(mActivity);
        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView txtToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_mail_type));
        // Must come before setAdapter, because the adapter's getCount reads mEmailTypes.
        loadData();
        ListView listView = (ListView) view.findViewById(R.id.lvEmailType);
        listView.setAdapter(new CustomAdapter());
        return view;
    }
}
