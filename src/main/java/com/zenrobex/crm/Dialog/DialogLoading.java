/*
 * Shows a modal progress dialog with a message, and you choose when you create it whether the user
 * may dismiss it. newInstance puts the message and the cancel flag in the arguments. onCreate
 * reads them back, and afterwards onCreateView shows the text and onCreateDialog applies the flag.
 * When the user cancels, the listener runs before the framework's own cancel handling.
 */
package com.zenrobex.crm.Dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.zenrobex.crm.R;
import com.zenrobex.crm.Service.FontFace;

public class DialogLoading extends DialogFragment {

    /**
     * Argument keys written by newInstance and read in onCreate.
     */
    static String ARG_Message = "ARG_Message";
    static String ARG_CANCEL = "ARG_CANCEL";
    Activity mActivity;
    Context mContext;
    /**
     * Read in onCreateDialog, which the fragment lifecycle runs after onCreate has filled this
     * field.
     */
    boolean ctlCancel;
    String Message;
    TextView txtLoading;

    private listener onCancelListener;
    public DialogLoading() {
        // Required empty public constructor
    }

    public interface listener {
        void onCancel();
    }


    public void setOnCancel(listener onCancelListener) {
        this.onCancelListener = onCancelListener;
    }

    /**
     * Cancel false blocks both the back key and outside touches, so onCancel cannot be triggered
     * by the user.
     */
    public static DialogLoading newInstance(String Message, boolean cancel) {
        DialogLoading d = new DialogLoading();
        Bundle args = new Bundle();
        args.putString(ARG_Message, Message);
        args.putBoolean(ARG_CANCEL, cancel);
        d.setArguments(args);
        return d;
    }

    /**
     * Defaults to a cancelable dialog.
     */
    public static DialogLoading newInstance(String Message) {
        return newInstance(Message,true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            Message = bundle.getString(ARG_Message);
            ctlCancel = bundle.getBoolean(ARG_CANCEL);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_loading, container, false);
        mActivity = getActivity();
        mContext = v.getContext();

        txtLoading = v.findViewById(R.id.txtLoading);
        // Message may be null if the fragment had no arguments.
        FontFace.instance.setFont(txtLoading, Message);

        return v;
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        if (dialog.getWindow() != null) {
            dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        }
        dialog.setCanceledOnTouchOutside(ctlCancel);
        // Both flags come from the same value, so outside taps and the back key always behave
        // alike.
        dialog.setCancelable(ctlCancel);

        return dialog;
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only user or programmatic cancels reach this; a plain dismiss does not call the
        // listener.
        if (onCancelListener != null)
            onCancelListener.onCancel();
        super.onCancel(dialogInterface);
    }
}
