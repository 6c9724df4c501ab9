/*
 * Lazily loads a regular and a bold typeface from the app's assets and caches them in static
 * fields, so every caller shares the same two Typeface objects. Callers reach it through the
 * shared instance to set a typeface on a TextView, optionally setting the text first. After a
 * typeface is set, ASCII digits in the view's text are replaced with Persian digits whenever the
 * current user's language equals GlobalValue.DEFAULT_LANGUAGE. getSpannable instead wraps a string
 * in a span that draws it with the default typeface.
 */
package com.garralin.crm.Service;

import android.annotation.SuppressLint;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import com.garralin.crm.Module.Account.UserCurrent;
import com.garralin.crm.ZenrobexApp;

import java.util.ArrayList;
import java.util.Collections;

// Loads the app's fonts from assets and applies them to views through the shared instance
public class FontFace {
    /**
     * Static caches that stay null until the first getTypeface call for that font; after that
     * every instance reuses them.
     */
    static Typeface iranSans;
    static Typeface iranSansBold;


    public static FontFace instance = new FontFace();
    public static final FONT_NAME DEFAULT_FONT = FONT_NAME.IRAN_SANS;

    public enum FONT_NAME {
        IRAN_SANS(1),
        IRAN_SANS_BOLD(2);

        private final int value;

        private FONT_NAME(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * The receiver constant is ignored; only the argument picks the asset base name, so
         * DEFAULT_FONT.getStr(IRAN_SANS_BOLD) gives the bold name.
         */
        public String getStr(FONT_NAME font) {
            String r = "";
            switch (font) {
                case IRAN_SANS:
                    r = "IRAN Sans Light";
                    break;
                case IRAN_SANS_BOLD:
                    r = "IRAN Sans Bold";
                    break;
            }
            return r;
        }
    }

    ;

    /**
     * Loads each font at most once and returns the cached object afterwards; a null font throws
     * from the switch.
     */
    Typeface getTypeface(FONT_NAME font) {
        switch (font) {
            case IRAN_SANS:
                if (iranSans == null) iranSans = getFontTypeface(FONT_NAME.IRAN_SANS);
                return iranSans;

            case IRAN_SANS_BOLD:
                if (iranSansBold == null) iranSansBold = getFontTypeface(FONT_NAME.IRAN_SANS_BOLD);
                return iranSansBold;
        }
        return null;
    }

    public Typeface getFontTypeface(FONT_NAME font) {
        // Builds a new Typeface from assets on every call and needs the app context to be
        // available, so callers should go through getTypeface to get the cached one.
        return Typeface.createFromAsset(ZenrobexApp.getContext().getAssets(), getFontPath(font));
    }

    public String getFontPath(FONT_NAME font) {
        // Example: IRAN_SANS_BOLD gives "font/IRAN Sans Bold.ttf".
        return "font/" + DEFAULT_FONT.getStr(font) + ".ttf";
    }

    public String getFontPath() {
        return getFontPath(DEFAULT_FONT);
    }

    public Typeface getFont() {
        return getTypeface(DEFAULT_FONT);
    }

    public static String getFontStr(FONT_NAME font) {
        return DEFAULT_FONT.getStr(font);
    }

    // set the default font on several objects
    public void setFontRange(View... objects) {
        ArrayList<View> arrayList = new ArrayList<>();
        Collections.addAll(arrayList, objects);
        for (View object : arrayList) {
            setFont(object);
        }
    }

    // set font style to Any object by string
    public void setFontItalic(View object, String string) {
        setText(object, string);
        setFontItalic(object);
    }

    // set font style to Any object
    public void setFontItalic(View object) {
        // The regular face is set with the ITALIC style flag, then digits are converted in the
        // same way as in setFont(View, Typeface).
        Typeface tf = getTypeface(FONT_NAME.IRAN_SANS);
        if (object instanceof TextView) ((TextView) object).setTypeface(tf, Typeface.ITALIC);
        // A null language on the current user would throw here.
        if (UserCurrent.getInstance().language.equals(GlobalValue.DEFAULT_LANGUAGE))
            setText(object, toPersianNumber(getText(object)));
    }

    // set font style to Any object by string
    public void setFontBold(View object, String string) {
        setText(object, string);
        setFontBold(object);
    }

    // set font style to Any object
    public void setFontBold(View object) {
        setFont(object, getTypeface(FONT_NAME.IRAN_SANS_BOLD));
    }

    // set font style to Any object by string
    public void setFont(View object, String string) {
        setText(object, string);
        setFont(object);
    }

    // set font style to Any object
    public void setFont(View object) {
        setFont(object, getTypeface(DEFAULT_FONT));
    }


    // set font style to Any object
    public void setFont(View object, Typeface tf) {
        // Views that are not TextViews are left as they are: no typeface is set, getText returns
        // "" and setText does nothing.
        if (object instanceof TextView) ((TextView) object).setTypeface(tf);
        if (UserCurrent.getInstance().language.equals(GlobalValue.DEFAULT_LANGUAGE))
            setText(object, toPersianNumber(getText(object)));
    }

    // set Text of an Object
    private void setText(View object, String string) {
        if (object instanceof TextView) ((TextView) object).setText(string);
    }

    // return Text of an Object
    private String getText(View object) {
        return (object instanceof TextView) ? ((TextView) object).getText().toString() : "";
    }

    // this method replace latin number to Persian number
    private String toPersianNumber(String str) {
        // Empty input returns at once.
        if (str.length() == 0) return "";
        String[] persianNumbers = new String[]{"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};
        String newStr = "";
        for (int i = 0; i <= str.length() - 1; i++) {
            char ch = str.charAt(i);
            // Only ASCII '0' to '9' are mapped, using the digit's value as the array index; for
            // example, "a12" keeps 'a' and then appends entries 1 and 2.
            if ('0' <= ch && ch <= '9') {
                newStr += persianNumbers[Integer.parseInt(String.valueOf(ch))];
            } else {
                newStr += ch;
            }
        }
        return newStr;
    }


    public SpannableStringBuilder getSpannable(String text) {
        SpannableStringBuilder spannable = new SpannableStringBuilder(text);

        // The span covers the whole text, and SPAN_EXCLUSIVE_INCLUSIVE makes text appended at the
        // end take on the same typeface.
        spannable.setSpan(
                new CustomTypeFaceSpan(getFont()), 0, spannable.length(),
                Spannable.SPAN_EXCLUSIVE_INCLUSIVE);

        return spannable;
    }

    @SuppressLint("ParcelCreator")
    private class CustomTypeFaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypeFaceSpan(Typeface type) {
            // The family name is left empty because the Typeface is applied directly in the
            // overridden draw and measure methods.
            super("");
            newType = type;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            applyCustomTypeFace(ds, newType);
        }

        @Override
        public void updateMeasureState(TextPaint paint) {
            applyCustomTypeFace(paint, newType);
        }

        private void applyCustomTypeFace(Paint paint, Typeface tf) {
            Typeface old = paint.getTypeface();
            // A paint with no typeface counts as normal style (0).
            int oldStyle = (old == null ? 0 : old.getStyle());

            // Style bits the old typeface had but the new one lacks are faked; for example, an old
            // style of BOLD_ITALIC (3) with a normal new face gives fake = 3, so fake bold and a
            // -0.25 skew are both applied.
            int fake = oldStyle & ~tf.getStyle();
            if ((fake & Typeface.BOLD) != 0) {
                paint.setFakeBoldText(true);
            }

            if ((fake & Typeface.ITALIC) != 0) {
                paint.setTextSkewX(-0.25f);
            }

            paint.setTypeface(tf);
        }
    }
}
