/*
 * Shows a titled list of items, each with text and an optional picture, and hands the tapped item
 * to a listener before closing. Items, caption and activity come in through the constructor, not
 * through arguments. The inner adapter reads mItems and mContext, and every row click calls
 * mListener directly. Callers therefore must set a listener with setListener before the user can
 * tap a row.
 */
package com.zenrobex.crm.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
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

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;
import com.zenrobex.crm.Service.Utility;

import java.util.List;

public class DialogSelecting extends DialogFragment {
    private Listener mListener;
    private List<ItemDialog> mItems;
    private Context mContext;
    private String mCaption;
    private Activity mActivity;
    private boolean mShowPicture;

    /**
     * Stores a flag and returns this for chaining.
     */
    public DialogSelecting ShowPicture(boolean showPicture) {
        mShowPicture = showPicture;
        return this;
    }

    public DialogSelecting() {
    }

    /**
     * Items, caption and activity live only in fields set here. A recreation through the empty
     * constructor leaves them null, and that dialog closes.
     */
    public DialogSelecting(Activity mActivity, String caption, List<ItemDialog> items) {
        mItems = items;
        mCaption = caption;
        this.mActivity = mActivity;
        // The base context, not the activity itself, is used later to inflate rows and to localize
        // icons.
        mContext = mActivity.getBaseContext();
        // Runs as soon as the dialog is built, before any view exists.
        Utility.changeLanguage(this.mActivity);
    }

    /**
     * Same as the constructor; nothing is put into a Bundle.
     */
    public static DialogSelecting newInstance(Activity activity, String caption, List<ItemDialog> items) {
        return new DialogSelecting(activity, caption, items);
    }

    public DialogSelecting setListener(Listener listener) {
        mListener = listener;
        return this;
    }

    public interface Listener {
        void select(ItemDialog item);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mItems == null) {
            dismiss();
            return null;
        }
        View view = inflater.inflate(R.layout.dialog_selected, container, false);
        TextView toolbar_title = view.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(toolbar_title, mCaption);

        ListView listView = view.findViewById(R.id.listview);
        listView.setAdapter(new CustomAdapter());
        return view;
    }

    /**
     * Row model: id feeds getItemId, content is the row text, picture is the row icon, and other
     * is carried along untouched by this dialog.
     */
    public static class ItemDialog {
        public String id;
        public String content;
        public Drawable picture;
        public List<String[]> other;

        public ItemDialog(String id, String content, List<String[]> other, Drawable picture) {
            this.id = id;
            this.content = content;
            this.other = other;
            this.picture = picture;
        }
    }

    class CustomAdapter extends BaseAdapter {

        public CustomAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int pos) {
            return mItems.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            // Every id must be a decimal string that fits in a long, or this throws
            // NumberFormatException.
            return Long.parseLong(mItems.get(pos).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ItemDialog item = mItems.get(position);
            ViewHolder holder;
            View rowView;

            // Standard view-holder reuse: new rows are inflated and have their views cached in the
            // tag, and recycled rows pull the holder back out.
            if (convertView == null) {
                holder = new ViewHolder();
                LayoutInflater inflater = LayoutInflater.from(mContext);
                rowView = inflater.inflate(R.layout.layout_dialog_selected_item, parent, false);
                holder.txtName = (TextView) rowView.findViewById(R.id.txtName);
                FontFace.instance.setFont(holder.txtName);
                holder.imgIcon = rowView.findViewById(R.id.imgIcon);

                rowView.setTag(holder);
            } else {
                rowView = convertView;
                holder = (ViewHolder) rowView.getTag();
            }

            // Text, icon and click handler are set again on every bind, so a recycled row never
            // keeps the previous item's data.
            holder.txtName.setText(item.content);


            // A null picture clears the icon.
            holder.imgIcon.setImageDrawable(item.picture);
            holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imgIcon.setAdjustViewBounds(true);
            Utility.localizeImageView(mContext, holder.imgIcon);
            rowView.setOnClickListener(v -> {
                // There is no null check, so a missing listener throws on tap; dismiss runs only
                // after select returns.
                mListener.select(item);
                dismiss();
            });

            return rowView;
        }

        class ViewHolder {
            TextView txtName;
            ImageView imgIcon;
        }
    }

}
