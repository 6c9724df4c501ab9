/*
 * Shows the log modes as a radio list inside a dialog and reports the one the user taps.
 * newInstance stores the starting mode as its int code in the arguments bundle. onCreate turns
 * that code back into a logMode, and onCreateView passes it to ItemAdapter as the checked row. A
 * tap in the adapter moves the check, then hands the mode to the Listener given to setListener and
 * dismisses the dialog.
 */
package com.zenrobex.crm.Module.Log;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.mikepenz.iconics.IconicsDrawable;
import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

import java.util.LinkedList;
import java.util.List;

public class LogModeDialog extends DialogFragment {
    /**
     * Key of the mode code in the arguments bundle; newInstance writes it and onCreate reads it.
     */
    static String ARG_MODE = "ARG_Mode";
    Activity mActivity;
    Context mContext;

    /**
     * Stays null when the dialog has no arguments, and then no row starts checked.
     */
    Log.logMode Mode;
    Listener mListener;
    RecyclerView mRecyclerView;
    ItemAdapter mItemAdapter;

    /**
     * The mode travels through the arguments rather than a field, so it is restored when the
     * fragment is recreated. logMode must be non-null, since its getValue is called.
     */
    public static LogModeDialog newInstance(Log.logMode logMode) {
        LogModeDialog dialog = new LogModeDialog();

        Bundle args = new Bundle();
        args.putInt(ARG_MODE, logMode.getValue());
        dialog.setArguments(args);

        return dialog;
    }

    /**
     * Returns this so the call can be chained between newInstance and show. The listener lives
     * only in this field, not in the arguments.
     */
    public LogModeDialog setListener(Listener listener) {
        mListener = listener;

        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null)
            Mode = Log.logMode.getValue(getArguments().getInt(ARG_MODE));
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Reuses the dialog_select_user layout; only its toolbar title and its list content are
        // set here.
        View rootView = inflater.inflate(R.layout.dialog_select_user, container, false);

        mActivity = getActivity();
        mContext = rootView.getContext();

        Toolbar toolbar = rootView.findViewById(R.id.toolbar);
        TextView txtToolbarTitle = toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtToolbarTitle, getString(R.string.abc_activity_type));

        mRecyclerView = rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));

        mItemAdapter = new ItemAdapter(Mode);
        mRecyclerView.setAdapter(mItemAdapter);

        return rootView;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // FEATURE_NO_TITLE is requested on the new dialog before any content is set, as Android
        // requires, and the layout's own toolbar serves as the header.
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }

    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        List<Log.logMode> mItems;
        Log.logMode mSelectedItem;

        public ItemAdapter(Log.logMode logMode) {
            mItems = new LinkedList<>();
            // The rows are the modes in the order Log.logMode.getList returns them.
            mItems = Log.logMode.getList();

            mSelectedItem = logMode;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.include_radio_textview_icon, parent, false);
            return new ItemViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            final Log.logMode mode = mItems.get(position);

            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            FontFace.instance.setFont(itemViewHolder.txtTitle, Log.logMode.getTitle(mContext, mode));
            itemViewHolder.imgIcon.setImageDrawable
                    (
                            new IconicsDrawable(mContext, Log.logMode.getIcon(mode)).apply(iconicsDrawable -> {
                                iconicsDrawable.setColorList(ColorStateList.valueOf(Color.GRAY));
                                return null;
                            })
                    );

            // Enum values are compared by identity, so only rows holding mSelectedItem are
            // checked.
            itemViewHolder.radioButton.setChecked((mode == mSelectedItem));

            View.OnClickListener itemClickListener = v -> {
                mSelectedItem = mode;

                // Rebinds every row, so the old radio is cleared at the same time as the new one
                // is checked.
                notifyItemRangeChanged(0, mItems.size());

                // Without a listener, a tap only moves the check and the dialog stays open.
                if (mListener != null) {
                    mListener.select(mode);
                    dismiss();
                }

            };

            itemViewHolder.item.setOnClickListener(itemClickListener);
            // The radio gets the same listener, since a click on it is handled by the RadioButton
            // itself and would not reach the row.
            itemViewHolder.radioButton.setOnClickListener(itemClickListener);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }

        class ItemViewHolder extends RecyclerView.ViewHolder {

            public RelativeLayout item;
            public TextView txtTitle;
            public ImageView imgIcon;
            public RadioButton radioButton;

            public ItemViewHolder(View itemView) {
                super(itemView);

                item = itemView.findViewById(R.id.item);
                txtTitle = itemView.findViewById(R.id.txtTitle);
                imgIcon = itemView.findViewById(R.id.imgIcon);
                radioButton = itemView.findViewById(R.id.radio);
            }

        }

    }

    public interface Listener {
        void select(Log.logMode mode);
    }
}
