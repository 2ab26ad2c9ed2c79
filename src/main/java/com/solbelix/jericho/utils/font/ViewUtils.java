package com.solbelix.jericho.utils.font;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.util.HashMap;

/**
 * Loads typefaces from the assets and keeps each one, so a font file is read once per process.
 */
public class ViewUtils {

    public static final String TAG = "ViewUtils";

    private static final HashMap<String, Typeface> sTypefaces = new HashMap<String, Typeface>();

    /**
     * path is an asset path such as "fonts/OpenSans-Regular.ttf" (see CustomTextConstants). A
     * font that cannot be loaded gives null, which TextView.setTypeface treats as the default.
     */
    public static Typeface getTypeface(Context context, String path) {
        synchronized (sTypefaces) {
            Typeface typeface = sTypefaces.get(path);
            if (typeface == null) {
                try {
                    typeface = Typeface.createFromAsset(context.getAssets(), path);
                    sTypefaces.put(path, typeface);
                } catch (RuntimeException e) {
                    Log.e(TAG, "Could not load font " + path, e);
                }
            }
            return typeface;
        }
    }
}
