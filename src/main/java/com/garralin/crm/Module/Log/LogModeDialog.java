/*
 * A dialog that lets the user pick one log mode from Log.logMode.getList(), with the current mode
 * checked. newInstance stores that mode's int value in the fragment arguments. onCreate turns it
 * back into the enum, and onCreateView hands it to ItemAdapter to mark the checked row. Tapping a
 * row or its radio button moves the check and redraws the rows. If a listener was attached with
 * setListener, the tap also reports the choice and closes the dialog. The listener is a plain
 * field and is not saved in the arguments, so a dialog rebuilt by the system has none, and taps
 * there only move the check.
 */
package com.garralin.crm.Module.Log;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garralin.crm.R;
import com.garralin.crm.Service.FontFace;
import com.mikepenz.iconics.IconicsDrawable;

import java.util.LinkedList;
import java.util.List;

public class LogModeDialog extends DialogFragment {

    /**
     * A Bundle cannot hold the enum, so the mode travels as its int value and is converted back
     * with Log.logMode.getValue in onCreate.
     */
    static String ARG_MODE = "ARG_Mode";
    Activity mActivity;
    Listener mListener;
    Log.logMode Mode;
    Context mContext;
    ItemAdapter mItemAdapter;
    RecyclerView mRecyclerView;

    public interface Listener {
        void select(Log.logMode item);
    }

    /**
     * Mode must be non-null, because getValue() is called on it here.
     */
    public static LogModeDialog newInstance(Log.logMode Mode) {
        LogModeDialog frag = new LogModeDialog();
        Bundle args = new Bundle();
        args.putInt(ARG_MODE, Mode.getValue());
        frag.setArguments(args);
        return frag;
    }

    /**
     * Returns this so calls can be chained, as in newInstance(mode).setListener(l).show(...).
     */
    public LogModeDialog setListener(Listener obj) {
        this.mListener = obj;
        return this;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there are no arguments, Mode stays null. Then no row matches item == mSelectedItem,
        // and nothing is checked.
        if (getArguments() != null) {
            Mode = Log.logMode.getValue(getArguments().getInt(ARG_MODE));
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        // Uses the dialog_select_user layout, so that layout must contain the toolbar,
        // toolbar_title and recycleView ids looked up below.
        View view = inflater.inflate(R.layout.dialog_select_user, container, false);

        mActivity = getActivity();
        // The adapter reads mContext when it binds rows. This works because the adapter is
        // attached only here, after mContext is set.
        mContext = view.getContext();

        Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        TextView txtTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        FontFace.instance.setFont(txtTitle, getString(R.string.abc_activity_type));

        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);

        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity));
        mItemAdapter = new ItemAdapter(Mode);
        mRecyclerView.setAdapter(mItemAdapter);

        return view;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // requestFeature must run before the window gets content. super.onCreateDialog returns the
        // dialog before the fragment's view is set, so this is the right place to call it.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.setCanceledOnTouchOutside(true);
        return dialog;
    }


    class ItemAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * This empty list is replaced in the constructor by the full mode list.
         */
        List<Log.logMode> mItems = new LinkedList<>();
        Log.logMode mSelectedItem;

        class ItemViewHolder extends RecyclerView.ViewHolder {
            public RadioButton radioButton;
            public TextView txtTitle;
            public ImageView imgIcon;
            public RelativeLayout item;

            public ItemViewHolder(View v) {
                super(v);
                item = (RelativeLayout) v.findViewById(R.id.item);
                txtTitle = (TextView) v.findViewById(R.id.txtTitle);
                imgIcon = (ImageView) v.findViewById(R.id.imgIcon);
                radioButton = (RadioButton) v.findViewById(R.id.radio);
            }
        }

        public ItemAdapter(Log.logMode SelectedItem) {
            mItems = Log.logMode.getList();
            mSelectedItem = SelectedItem;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.include_radio_textview_icon, parent, false);
            return new ItemViewHolder(v);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
            final Log.logMode item = mItems.get(position);
            ItemViewHolder vh = (ItemViewHolder) holder;
            FontFace.instance.setFont(vh.txtTitle, Log.logMode.getTitle(mContext, item));
            vh.imgIcon.setImageDrawable(new IconicsDrawable(mContext, Log.logMode.getIcon(item))
                    .color(Color.GRAY));
            // Enum constants are singletons, so == compares identity. Exactly one row is checked
            // when mSelectedItem is in the list.
            vh.radioButton.setChecked(item == mSelectedItem);

            View.OnClickListener ocl = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mSelectedItem = item;
                    // Redraws every row, not just the tapped one, so the row that was checked
                    // before is unchecked.
                    notifyItemRangeChanged(0, mItems.size());
                    // With no listener, the dialog stays open and only the check moves.
                    if (mListener != null) {
                        mListener.select(item);
                        dismiss();
                    }
                }
            };
            vh.item.setOnClickListener(ocl);
            // The radio button gets the same handler. Otherwise it would take the touch itself and
            // toggle without updating mSelectedItem or telling the listener.
            vh.radioButton.setOnClickListener(ocl);
        }

        @Override
        public int getItemCount() {
            return mItems.size();
        }
    }
}
