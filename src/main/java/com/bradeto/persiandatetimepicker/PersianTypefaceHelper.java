package com.bradeto.persiandatetimepicker;

import android.content.Context;
import android.graphics.Typeface;
import androidx.collection.SimpleArrayMap;

/**
 * For loading and caching typefaces
 */
public class PersianTypefaceHelper {

    private static final SimpleArrayMap<String, Typeface> cache = new SimpleArrayMap<>();

    /**
     * Gets a reference to a Typeface in a file in assets/font
     *
     * @param c Context
     * @param name The name of the file within assets/font not including
     *            the ".ttf" extension
     */
    public static Typeface get(Context c, String name) {
        // The cache is locked because SimpleArrayMap is not synchronized, so each typeface is
        // created once.
        synchronized (cache) {
            if (!cache.containsKey(name)) {
                Typeface typeface = Typeface
                        .createFromAsset(c.getAssets(), String.format("font/%s.ttf", name));
                cache.put(name, typeface);
                return typeface;
            }
            return cache.get(name);
        }
    }

    public static Typeface getTypeface(Context context) {
        return get(context, "IRAN Sans Light");
    }

    public static Typeface getTypefaceBold(Context context) {
        return get(context, "IRAN Sans Bold");
    }

}
