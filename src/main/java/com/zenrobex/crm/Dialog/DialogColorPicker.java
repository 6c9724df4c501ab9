/*
 * Shows a dialog grid of colour swatches, five per row, and reports the tapped colour to a
 * listener before closing. newInstance stores the palette in the fragment arguments, onCreate
 * reads it back into mPallet, and onCreateView builds the grid from it. Each tap passes both the
 * palette string and its int form from Utility.standardColor to the listener. The listener lives
 * only in a field, so it must be set on the instance that is shown.
 */
package com.zenrobex.crm.Dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.mikepenz.iconics.IconicsDrawable;
import com.mikepenz.iconics.typeface.library.community.material.CommunityMaterial;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.Utility;

public class DialogColorPicker extends DialogFragment {

    /**
     * Bundle key shared by newInstance, which writes the palette, and onCreate, which reads it
     * back.
     */
    private static final String ARG_PALLET = "pallet";
    /**
     * Not saved in the arguments, so a fragment rebuilt from its arguments alone has no listener;
     * taps on it only close the dialog.
     */
    private OnChangeColorListener onChangeColorListener;
    private String[] mPallet;
    /**
     * Ready-made palette of ten hex colour strings that callers can pass to newInstance; with five
     * columns it fills two rows.
     */
    public static String[] palletEvent = new String[]{"#5484ED", "#A4BDFC", "#46D6DB", "#7AE7BF", "#51B749", "#FBD75B", "#FFB878", "#FF887C", "#DC2127", "#DBADFF"};

    public DialogColorPicker() {

    }

    public interface OnChangeColorListener {
        void getColor(String colorName, int color);
    }

    /**
     * Puts the palette in the arguments rather than in a field, so onCreate can read it again
     * whenever the fragment is created.
     */
    public static DialogColorPicker newInstance(String[] pallet) {
        DialogColorPicker dialog = new DialogColorPicker();
        Bundle bundle = new Bundle();
        bundle.putStringArray(ARG_PALLET, pallet);
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, mPallet stays null.
        Bundle bundle = getArguments();
        if (bundle != null) {
            mPallet = bundle.getStringArray(ARG_PALLET);
        }

    }


    /**
     * Returns this so it can be chained straight after newInstance.
     */
    public DialogColorPicker setOnChangeColorListener(OnChangeColorListener onChangeColorListener) {
        this.onChangeColorListener = onChangeColorListener;
        return this;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_color_picker, container, false);

        final Context context = view.getContext();
        GridView gridView = view.findViewById(R.id.gridView);
        gridView.setAdapter(new ImageAdapter(context, mPallet));
        // The column count is set in code; ten colours give two rows of five.
        gridView.setNumColumns(5);
        // The position indexes mPallet directly, because the adapter's getItem returns null and
        // getItemId always returns 0.
        gridView.setOnItemClickListener((parent, v, position, id) -> {
            if (onChangeColorListener != null) {
                String mColor = mPallet[position];
                onChangeColorListener.getColor(mColor, Utility.standardColor(mColor));
            }
            // Closes the dialog on every tap, whether or not a listener is set.
            this.dismiss();
        });


        return view;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        // Touching outside cancels without a callback, since only a tap on a swatch reaches the
        // listener.
        dialog.setCanceledOnTouchOutside(true);

        return dialog;
    }

    /**
     * Draws one clipboard icon per palette entry, tinted with that entry's colour.
     */
    public static class ImageAdapter extends BaseAdapter {
        private final Context mContext;
        private final String[] mColorPallet;

        public ImageAdapter(Context context, String[] mPallet) {
            this.mContext = context;
            this.mColorPallet = mPallet;

        }

        @Override
        public int getCount() {
            return mColorPallet.length;
        }

        @Override
        public long getItemId(int position) {
            // Fixed ids and null items mean nothing can look up a colour through the adapter;
            // callers use the position instead.
            return 0;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView imageView;
            if (convertView == null) {
                // if it's not recycled, initialize some attributes
                imageView = new ImageView(mContext);
                // The cell size is 120 by 120 pixels, not density-independent units, so swatches
                // look smaller on denser screens.
                imageView.setLayoutParams(new GridView.LayoutParams(120, 120));

            } else {
                imageView = (ImageView) convertView;
            }

            // A new drawable is built on every bind, so a recycled view always shows the colour
            // for its current position.
            IconicsDrawable iconicsDrawable = new IconicsDrawable(mContext, CommunityMaterial.Icon.cmd_clipboard_text);
            // Each cell shows its own palette colour.
            iconicsDrawable.setColorList(ColorStateList.valueOf(Utility.standardColor(mColorPallet[position])));

            imageView.setImageDrawable(iconicsDrawable);


            return imageView;
        }

    }

}
