/*
 * Loads two font files from the app's assets, caches them as shared typefaces, and applies them to
 * views. The setFont, setFontBold and setFontItalic variants all set a TextView's typeface and,
 * when the current user's language is "fa", rewrite its ASCII digits as Persian digits. Views that
 * are not TextViews pass through unchanged. getSpannable wraps text in a span that forces the
 * default typeface on any text it is drawn in. The typeface cache is static, so every instance
 * shares it.
 */
package com.zenrobex.crm.Service;

import android.content.res.AssetManager;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;
import android.view.View;
import android.widget.TextView;

import com.zenrobex.crm.Module.Account.UserCurrent;
import com.zenrobex.crm.ZenrobexApp;

import java.util.ArrayList;
import java.util.Collections;

public class FontFace {
    /**
     * Shared instance used by callers; the constructor is still public, but any new instance uses
     * the same static typeface cache.
     */
    public static FontFace instance = new FontFace();

    public static final FONT_NAME DEFAULT_FONT = FONT_NAME.IRAN_SANS;

    public enum FONT_NAME {
        IRAN_SANS(1), IRAN_SANS_BOLD(2);
        
        private final int value;

        FONT_NAME(final int newValue) {
            value = newValue;
        }

        public int getValue() { return value; }

        /**
         * Ignores the constant it is called on and switches on the argument, so
         * DEFAULT_FONT.getStr(x) works as a lookup for any font name.
         */
        public String getStr(FONT_NAME fontName) {

            switch (fontName) {
                case IRAN_SANS: return "IRAN Sans Light";
                case IRAN_SANS_BOLD: return "IRAN Sans Bold";
            }

            return "";
        }
    }

    static Typeface iranSans;
    static Typeface iranSansBold;

    /**
     * The first call for each font reads its file from assets, and later calls return the cached
     * Typeface.
     */
    Typeface getTypeface(FONT_NAME fontName) {

        switch (fontName) {
            case IRAN_SANS: {
                if (iranSans == null)
                    iranSans = getFontTypeface(fontName);
                return iranSans;
            }
            case IRAN_SANS_BOLD: {
                if (iranSansBold == null)
                    iranSansBold = getFontTypeface(fontName);
                return iranSansBold;
            }
        }

        return null;
    }

    public Typeface getFontTypeface(FONT_NAME fontName) {

        // createFromAsset reads the file on every call, so calling this method directly skips the
        // cache that getTypeface keeps.
        AssetManager am = ZenrobexApp.getContext().getAssets();
        return Typeface.createFromAsset(am,
                getFontPath(fontName));
    }

    public String getFontPath(FONT_NAME fontName) {
        // For example, IRAN_SANS gives "font/IRAN Sans Light.ttf" and IRAN_SANS_BOLD gives
        // "font/IRAN Sans Bold.ttf".
        return "font/" + DEFAULT_FONT.getStr(fontName) + ".ttf";
    }

    public String getFontPath() {
        return getFontPath(DEFAULT_FONT);
    }

    public Typeface getFont() {
        return getTypeface(DEFAULT_FONT);
    }

    public static String getFontStr(FONT_NAME fontName) {
        return DEFAULT_FONT.getStr(fontName);
    }

    public void setFontRange(View... items) {

        // Each view gets the default font and, for Persian users, digit conversion, in argument
        // order.
        ArrayList<View> controls = new ArrayList();
        Collections.addAll(controls, items);
        for (View view : controls) {
            setFont(view);
        }
    }

    public void setFontItalic(View view, String text) {
        setText(view, text);
        setFontItalic(view);
    }

    public void setFontItalic(View view) {
        Typeface typeface = getTypeface(FONT_NAME.IRAN_SANS);

        // The two-argument setTypeface makes Android simulate italic when the light face has no
        // italic style of its own.
        if (view instanceof TextView)
            ((TextView) view).setTypeface(typeface, Typeface.ITALIC);

        if (UserCurrent.getInstance().language.equals("fa")) {
            String str = getText(view);

            setText(view, toPersianNumber(str));
        }
    }

    public void setFontBold(View view, String text) {
        setText(view, text);
        setFontBold(view);
    }

    public void setFontBold(View view) {
        setFont(view, getTypeface(FONT_NAME.IRAN_SANS_BOLD));
    }

    public void setFont(View view, String text) {
        setText(view, text);
        setFont(view);
    }

    public void setFont(View view) {
        setFont(view, getTypeface(DEFAULT_FONT));
    }

    /**
     * For a non-TextView, getText returns "" and setText does nothing, so only TextViews are
     * affected.
     */
    public void setFont(View view, Typeface typeface) {

        if (view instanceof TextView)
            ((TextView) view).setTypeface(typeface);

        if (UserCurrent.getInstance().language.equals("fa")) {
            // The text is read back as a plain String and then set again, so any spans in the
            // existing text are lost for Persian users.
            String str = getText(view);

            setText(view, toPersianNumber(str));
        }
    }

    private void setText(View view, String text) {
        if (view instanceof TextView)
            ((TextView) view).setText(text);
    }

    private String getText(View view) {
        if (view instanceof TextView)
            return ((TextView) view).getText().toString();
        return "";
    }

    private String toPersianNumber(String str) {
        if (str.isEmpty())
            return "";

        String[] persianNumbers = {"۰", "۱", "۲", "۳", "۴", "۵", "۶", "۷", "۸", "۹"};

        StringBuilder sb = new StringBuilder();
        // The values 48 to 57 are the char codes of '0' to '9'. For example, "Tel 25" becomes "Tel
        // " followed by persianNumbers[2] and persianNumbers[5]. All other characters are copied
        // unchanged.
        for (int i = 0; i <= str.length() - 1; i++) {

            char c = str.charAt(i);
            if (48 <= c && c <= 57)
                sb.append(persianNumbers[Integer.parseInt(String.valueOf(c))]);
            else
                sb.append(c);
        }

        return sb.toString();
    }

    public SpannableStringBuilder getSpannable(String text) {
        SpannableStringBuilder spannableString = new SpannableStringBuilder(text);
        // The span covers the whole text, and EXCLUSIVE_EXCLUSIVE means text inserted later at
        // either end does not take on the font.
        spannableString.setSpan(
                new FontFace.CustomTypeFaceSpan(getFont()),
                0,
                spannableString.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
        );

        return spannableString;
    }

    private static class CustomTypeFaceSpan extends TypefaceSpan {
        private final Typeface newType;

        public CustomTypeFaceSpan(Typeface type) {
            // The family name passed to the super constructor is never used, because both update
            // methods replace the typeface directly.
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

            Typeface oldTf = paint.getTypeface();
            int oldStyle = oldTf == null ? Typeface.NORMAL : oldTf.getStyle();

            // bitsToClear holds the styles the paint had that the new typeface lacks, and these
            // are simulated. For example, an old BOLD_ITALIC (3) with a NORMAL (0) typeface gives
            // 3, which turns on both fake bold and a -0.25 skew. An old BOLD with a BOLD typeface
            // gives 0, so nothing is simulated.
            int bitsToClear = oldStyle & ~tf.getStyle();
            if ((bitsToClear & Typeface.BOLD) != 0)
                paint.setFakeBoldText(true);
            if ((bitsToClear & Typeface.ITALIC) != 0)
                paint.setTextSkewX(-0.25f);

            paint.setTypeface(tf);
        }
    }
}
