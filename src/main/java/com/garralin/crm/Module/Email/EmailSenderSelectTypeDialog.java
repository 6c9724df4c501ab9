/*
 * Offers a fixed list of mail account types and returns the tapped one through a listener.
 * onCreateView fills mEmailTypes through loadData and then attaches CustomAdapter, which reads
 * that list directly. Each entry carries a server, port and SSL flag as strings, plus an icon.
 * Tapping a row passes its EmailType to the listener if one is set, then dismisses the dialog.
 */
package com.garralin.crm.Module.Email;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;
import com.mikepenz.google_material_typeface_library.GoogleMaterial;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.ArrayList;

public class EmailSenderSelectTypeDialog extends DialogFragment {

    private Activity mActivity;
    private Context mContext;
    private ArrayList<EmailType> mEmailTypes;

    public EmailSenderSelectTypeDialog() {

    }

    public static EmailSenderSelectTypeDialog newInstance() {
        EmailSenderSelectTypeDialog fragment = new EmailSenderSelectTypeDialog();
        return fragment;
    }

    /**
     * Adds four entries with ids "0" to "3", in display order. Three carry fixed server, port and
     * "true" SSL values. The last one has a localized name and empty server, port and SSL strings,
     * so a listener cannot read connection settings from it. Resources and mActivity are used
     * here, so this has to run after the fragment is attached.
     */
    private void loadData() {
        mEmailTypes = new ArrayList<>();
        mEmailTypes.add(new EmailType("0", "Gmail", "smtp.gmail.com", "25", "true", getResources().getDrawable(R.drawable.email_type_gmail)));
        mEmailTypes.add(new EmailType("1", "Yahoo", "smtp.mail.yahoo.com", "25", "true", new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_email).actionBar().color(Color.parseColor("#FF6600EB"))));
        mEmailTypes.add(new EmailType("2", "Hotmail", "smtp.live.com", "587", "true", getResources().getDrawable(R.drawable.email_type_hotmail)));
        mEmailTypes.add(new EmailType("3", getString(R.string.abc_sender_type_other), "", "", "", new IconicsDrawable(mActivity, GoogleMaterial.Icon.gmd_email).actionBar().color(Color.parseColor("#808080"))));
    }


    //region Listener

    private Listener mListener;

    public EmailSenderSelectTypeDialog setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }


    //endregion

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle saveInstanceState) {
        View view = inflater.inflate(R.layout.dialog_select_type_email_sender, container, false);
        mActivity = getActivity();
        mContext = view.getContext();
        Utility.changeLanguage(mActivity);

        {
            Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
            TextView t = (TextView) toolbar.findViewById(R.id.toolbar_title);
            FontFace.instance.setFont(t, getString(R.string.abc_mail_type));
        }
        // Must run before setAdapter, because getCount and getView read mEmailTypes and would
        // otherwise see null.
        loadData();
        final ListView lv = (ListView) view.findViewById(R.id.lvEmailType);
        lv.setAdapter(new CustomAdapter());



        return view;
    }

    class CustomAdapter extends BaseAdapter {
        public CustomAdapter() {

        }

        @Override
        public int getCount() {
            return mEmailTypes.size();
        }

        @Override
        public Object getItem(int position) {
            return mEmailTypes.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Parses the string id, so "2" becomes 2; an id that is not numeric would throw
            // NumberFormatException.
            return Long.parseLong(mEmailTypes.get(position).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewHolder holder = null;

            final EmailType dataEmailType = mEmailTypes.get(position);

            // A new row is inflated and given its font once, and its holder is stored in the tag.
            // A recycled row takes the holder back from the tag, so only the text and icon are set
            // again on each call.
            if (view == null) {
                holder = new ViewHolder();
                view = LayoutInflater.from(mContext).inflate(R.layout.layout_email_sender_type_item, parent, false);
                holder.txtName = view.findViewById(R.id.txtName);
                FontFace.instance.setFont(holder.txtName);
                holder.imgIcon = view.findViewById(R.id.imgIcon);
                view.setTag(holder);

            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.txtName.setText(dataEmailType.name);
            holder.imgIcon.setImageDrawable(dataEmailType.picture);

            // The listener is set again on every bind, so a recycled row reports the entry now at
            // its position rather than the one it showed before.
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null) {
                        mListener.select(dataEmailType);
                    }
                    EmailSenderSelectTypeDialog.this.dismiss();
                }
            });

            return view;
        }

        class ViewHolder {
            TextView txtName;
            ImageView imgIcon;
        }

    }

    public interface Listener {
        public void select(EmailType value);
    }


    /**
     * Holds one entry of the list. The port, such as "25" or "587", and the SSL flag are kept as
     * text, so a caller must parse them.
     */
    class EmailType {
        public String id;
        public String name;
        public String server;
        public String port;
        public String ssl;
        public Drawable picture;

        public EmailType(String id, String name, String server, String port, String ssl, Drawable picture) {
            this.id = id;
            this.name = name;
            this.server = server;
            this.port = port;
            this.ssl = ssl;
            this.picture = picture;
        }
    }

}
