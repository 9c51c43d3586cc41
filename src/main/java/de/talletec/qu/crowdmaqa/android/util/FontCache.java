/*
 * Process-wide cache of Typefaces keyed by asset path. A miss loads the font from the given
 * context's assets and stores it. A failed load returns null and is not cached, so the next call
 * tries again.
 */
package de.talletec.qu.crowdmaqa.android.util;

import android.content.Context;
import android.graphics.Typeface;

import java.util.Hashtable;

public final class FontCache {

    private static Hashtable<String, Typeface> typefaces = new Hashtable<>();

    public static Typeface getTypeface(String fontName, Context context) {
        Typeface typeface = typefaces.get(fontName);

        if (typeface == null) {
            try {
                typeface = Typeface.createFromAsset(context.getAssets(), fontName);
            } catch (Exception e) {
                return null;
            }
            typefaces.put(fontName, typeface);
        }

        return typeface;
    }
}
