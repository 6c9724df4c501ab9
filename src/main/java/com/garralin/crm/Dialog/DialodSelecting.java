/*
 * Shows a dialog with a caption and a list of items, each row drawn as text beside a picture, and
 * passes the tapped item to a listener before closing. Callers build it with newInstance, chain
 * setListener (and optionally ShowPicture), then show it. The activity, caption and item list are
 * kept only in fields, never in an arguments Bundle, so a dialog recreated through the empty
 * constructor has nothing to display. The inner adapter reads the outer fields directly, and each
 * row's click handler calls the listener and then dismiss.
 */
package com.garralin.crm.Dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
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

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.garralin.crm.Service.Utility;

import java.util.List;

public class DialodSelecting extends DialogFragment {

    /**
     * Backing list for the adapter; each row position indexes straight into this reference, so it
     * is the list the caller passed in.
     */
    private List<ItemDialog> mItems;
    /**
     * Base context of the activity, used to inflate rows and to localize each row's icon.
     */
    private Context mContext;
    private Activity mActivity;
    private String mCaption;
    private boolean mShowPicture;
    /**
     * Receives the tapped item; rows call it with no null check, so setListener must run before
     * any row can be tapped.
     */
    private Listener mListener;

    /**
     * Used when the framework recreates the fragment; every field stays null or false.
     */
    public DialodSelecting() {

    }

    /**
     * Fluent setter returning this, so it chains after newInstance.
     */
    public DialodSelecting ShowPicture(boolean value) {
        this.mShowPicture = value;
        return this;
    }

    @SuppressLint("ValidFragment")
    public DialodSelecting(Activity activity, String caption, List<ItemDialog> items) {
        this.mItems = items;
        this.mCaption = caption;
        this.mActivity = activity;
        mContext = activity.getBaseContext();
        Utility.changeLanguage(mActivity);
    }

    /**
     * Wraps the constructor; the arguments live only in fields, not in a Bundle.
     */
    public static DialodSelecting newInstance(Activity activity, String caption, List<ItemDialog> items) {
        @SuppressLint("ValidFragment")
        DialodSelecting chooseGroup = new DialodSelecting(activity, caption, items);
        return chooseGroup;
    }

    /**
     * Fluent setter returning this, so it chains with the factory call.
     */
    public DialodSelecting setListener(Listener listener) {
        this.mListener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);

        // request a window without the title
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        // A tap outside the dialog cancels it without calling the listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A recreated dialog has no items, as they are not saved, so it closes.
        if (mItems == null) {
            dismiss();
            return null;
        }
        // attachToRoot is false because the dialog attaches the returned view itself.
        View myView = inflater.inflate(R.layout.dialog_selected, container, false);

        final TextView txt = (TextView) myView.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txt, mCaption);

        final ListView lvPath = (ListView) myView.findViewById(R.id.listview);
        lvPath.setAdapter(new CustomAdapter());
        return myView;
    }

    /**
     * Non-static inner class, so it reads mItems, mContext and mListener from the dialog.
     */
    class CustomAdapter extends BaseAdapter {

        public CustomAdapter() {
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Object getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids must be decimal strings within long range, or parseLong throws
            // NumberFormatException; for example "42" gives 42.
            return Long.parseLong(mItems.get(position).id);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final ItemDialog data = mItems.get(position);
            View v = convertView;
            ViewHolder holder;

            // A new row is inflated once, and its child views are found once and cached in the
            // tag.
            if (v == null) {
                holder = new ViewHolder();

                LayoutInflater vi = LayoutInflater.from(mContext);
                v = vi.inflate(R.layout.layout_dialog_selected_item, parent, false);

                holder.txtName = (TextView) v.findViewById(R.id.txtName);
                FontFace.instance.setFont(holder.txtName);
                holder.imgIcon = (ImageView) v.findViewById(R.id.imgIcon);

                v.setTag(holder);
            } else {
                holder = (ViewHolder) v.getTag();
            }

            // Binding runs on every call because a recycled row still shows the previous item's
            // text and picture.
            holder.txtName.setText(data.content);
            holder.imgIcon.setImageDrawable(data.picture);
            holder.imgIcon.setScaleType(ImageView.ScaleType.FIT_XY);
            holder.imgIcon.setAdjustViewBounds(true);

            Utility.localizeImageView(mContext, holder.imgIcon);

            // The handler is replaced on each bind so it captures this row's item; the listener
            // runs before dismiss closes the dialog.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mListener.select(data);
                    dismiss();
                }
            });
            return v;
        }

        class ViewHolder {
            TextView txtName;
            ImageView imgIcon;
        }

    }

    public interface Listener {
        void select(ItemDialog item);
    }

    /**
     * Value holder for one row: id feeds getItemId, content is the row text, picture is its icon;
     * the adapter never reads other.
     */
    public static class ItemDialog {

        public String id;
        public String content;
        public List<String[]> other;
        public Drawable picture;

        public ItemDialog(String id, String content, List<String[]> other, Drawable picture) {
            this.id = id;
            this.content = content;
            this.other = other;
            this.picture = picture;
        }
    }

}
