/*
 * Builds a dialog anchored to the bottom of the screen from options collected on a fluent Builder.
 * Each setter stores a value on the Builder and returns the Builder for chaining. build() hands
 * the Builder to the BottomDialog constructor, which inflates the layout, fills it from the
 * Builder's fields and stores the finished Dialog back on that same Builder. show() and dismiss()
 * then act on the Dialog held by the Builder, and the open and dismiss listeners run around its
 * lifetime. All setters must be called before build(), because the views are filled only once, at
 * construction.
 */
package com.zenrobex.crm.View;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.core.content.res.ResourcesCompat;

import com.zenrobex.crm.R;

public class BottomDialog {

    public static class Builder {

        /**
         * A callback with no arguments, used for both the open hook and the dismiss hook.
         */
        public interface Listener {
            void callback();
        }

        protected Context context;
        CharSequence title;
        Typeface typeface;
        CharSequence content;
        Drawable icon;
        View customView;
        int customViewPaddingLeft;
        int customViewPaddingTop;
        int customViewPaddingRight;
        int customViewPaddingBottom;
        boolean isCancelable;
        boolean isAutoDismiss;
        Dialog bottomDialog;
        private Listener onOpen;
        private Listener onDismiss;

        /**
         * Starts with the dialog cancelable and auto-dismiss switched on. Every other option stays
         * null or zero until a setter fills it.
         */
        public Builder(Context context) {
            this.context = context;
            this.isCancelable = true;
            this.isAutoDismiss = true;
        }

        public Builder setOnDismiss(Listener listener) {
            onDismiss = listener;
            return this;
        }

        public Builder setOnOpen(Listener listener) {
            onOpen = listener;
            return this;
        }

        /**
         * Resolves the string resource through the Builder's context at call time and passes it to
         * the CharSequence overload.
         */
        public Builder setTitle(@StringRes int title) {
            setTitle(context.getString(title));
            return this;
        }

        public Builder setTitle(CharSequence title) {
            this.title = title;
            return this;
        }

        public Builder setTypeface(Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        public Builder setContent(@StringRes int content) {
            setContent(context.getString(content));
            return this;
        }

        public Builder setContent(CharSequence content) {
            this.content = content;
            return this;
        }

        public Builder setIcon(Drawable drawable) {
            this.icon = drawable;
            return this;
        }

        /**
         * Loads the drawable resource right away with no theme. If the result is null, the icon
         * branch in initBottomDialog is skipped.
         */
        public Builder setIcon(int drawable) {
            this.icon = ResourcesCompat.getDrawable(context.getResources(), drawable, null);
            return this;
        }

        /**
         * Copied onto the Dialog in initBottomDialog, where it decides whether the user can cancel
         * the dialog.
         */
        public Builder setCancelable(boolean isCancelable) {
            this.isCancelable = isCancelable;
            return this;
        }

        public Builder autoDismiss(boolean autoDismiss) {
            this.isAutoDismiss = autoDismiss;
            return this;
        }

        /**
         * if you want to use your own custom layout for BottomDialog.
         *
         * @param customView =  custom view that we need to set in Dialog.
         */
        public Builder setCustomView(View customView) {
            // Resets all four paddings to 0, so padding stored by an earlier padded call does not
            // carry over to this view.
            this.customView = customView;
            this.customViewPaddingLeft = 0;
            this.customViewPaddingRight = 0;
            this.customViewPaddingTop = 0;
            this.customViewPaddingBottom = 0;
            return this;
        }


        /**
         * if you want control padding of CustomView.
         *
         * @param customView    =  custom view that we need to set in Dialog.
         * @param paddingLeft   =  set CustomView padding in left. (dp)
         * @param paddingRight  =  set CustomView padding in right. (dp)
         * @param paddingTop    =  set CustomView padding in top. (dp)
         * @param paddingBottom =  set CustomView padding in bottom. (dp)
         */
        public Builder setCustomView(View customView, int paddingLeft, int paddingTop, int paddingRight, int paddingBottom) {
            this.customView = customView;
            // Each value is converted from dp to pixels once, here, using the display density at
            // the time of the call.
            this.customViewPaddingLeft = dpToPixels(context, paddingLeft);
            this.customViewPaddingRight = dpToPixels(context, paddingRight);
            this.customViewPaddingTop = dpToPixels(context, paddingTop);
            this.customViewPaddingBottom = dpToPixels(context, paddingBottom);
            return this;
        }

        /**
         * Construction inflates and fills the dialog immediately, so setters called on this
         * Builder afterwards do not change the returned dialog.
         */
        public BottomDialog build() {
            return new BottomDialog(this);
        }

        /**
         * Multiplies by the display density and adds 0.5 before truncating, which rounds positive
         * results to the nearest pixel. For example, 15 dp at density 1.5 gives 22.5 + 0.5 = 23.0,
         * stored as 23, while 16 dp gives 24.5, stored as 24.
         */
        static int dpToPixels(Context context, int dp) {
            float density = context.getResources().getDisplayMetrics().density;
            return (int) ((dp * density) + 0.5f);
        }
    }

    protected ImageView mIcon;
    protected TextView mTitle;
    protected TextView mContent;
    protected FrameLayout mCustomView;
    /**
     * The Dialog itself lives in mBuilder.bottomDialog. If one Builder builds twice, both
     * instances then show and dismiss the newer Dialog.
     */
    protected final Builder mBuilder;

    protected BottomDialog(Builder builder) {
        mBuilder = builder;
        // initBottomDialog also assigns the four view fields above, so they are set once this line
        // returns.
        mBuilder.bottomDialog = initBottomDialog(mBuilder);
    }

    public void show() {
        // Does nothing if no Dialog was created.
        if (mBuilder != null && mBuilder.bottomDialog != null) {
            // The open listener runs before the dialog is shown, not after.
            if (mBuilder.onOpen != null)
                mBuilder.onOpen.callback();

            mBuilder.bottomDialog.show();
        }
    }

    public void dismiss() {
        if (mBuilder != null && mBuilder.bottomDialog != null)
            mBuilder.bottomDialog.dismiss();
    }


    /**
     * Inflates the layout, copies each optional Builder field into its view only when that field
     * is non-null, and configures the window. A view whose field is null keeps whatever the layout
     * gives it.
     */
    private Dialog initBottomDialog(Builder builder) {
        final Dialog dialog = new Dialog(builder.context, R.style.BottomDialogs);
        // Inflated with no parent, so the root's own layout params are not applied. The window
        // size is set explicitly further down.
        @SuppressLint("InflateParams") View view = LayoutInflater.from(builder.context)
                .inflate(R.layout.view_bottom_dialog, null);

        mIcon = view.findViewById(R.id.bottomDialog_icon);
        mTitle = view.findViewById(R.id.bottomDialog_title);
        mContent = view.findViewById(R.id.bottomDialog_content);
        mCustomView = view.findViewById(R.id.bottomDialog_custom_view);

        // The icon view is made visible only when an icon was given. Otherwise it keeps the
        // visibility set in the layout.
        if (builder.icon != null) {
            mIcon.setVisibility(View.VISIBLE);
            mIcon.setImageDrawable(builder.icon);
        }

        if (builder.title != null) {
            mTitle.setText(builder.title);
            // The typeface is applied only together with a title. A typeface set without a title
            // is ignored.
            if (builder.typeface != null)
                mTitle.setTypeface(builder.typeface);
        }

        if (builder.content != null)
            mContent.setText(builder.content);

        if (builder.customView != null) {

            // A view can have only one parent, and addView throws if the view still has one, so
            // the old parent is emptied first. This also removes any sibling views in that parent.
            if (builder.customView.getParent() != null)
                ((ViewGroup) builder.customView.getParent()).removeAllViews();

            mCustomView.addView(builder.customView);
            // Padding goes on the container, not on the custom view itself. The values are already
            // in pixels, and all zero after the single-argument setter.
            mCustomView.setPadding(builder.customViewPaddingLeft, builder.customViewPaddingTop, builder.customViewPaddingRight, builder.customViewPaddingBottom);
        }

        dialog.setContentView(view);
        dialog.setCancelable(builder.isCancelable);
        // The window spans the full width, takes the height of its content and sits at the bottom
        // edge.
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.BOTTOM);
        // Fires on every dismissal, including a cancel by the user and calls to dismiss().
        dialog.setOnDismissListener(dialogInterface -> {
            if(builder.onDismiss != null)
                builder.onDismiss.callback();
        });
        return dialog;
    }
}
