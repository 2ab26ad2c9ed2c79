package com.solbelix.jericho.utils.font;

import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.style.TypefaceSpan;

/**
 * A TypefaceSpan that draws with a given Typeface (e.g. one loaded from the assets) instead of a
 * font family name.
 */
public class CustomTypefaceSpan extends TypefaceSpan {

    private final Typeface mTypeface;

    public CustomTypefaceSpan(String family, Typeface typeface) {
        super(family);
        mTypeface = typeface;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        applyCustomTypeface(ds);
    }

    @Override
    public void updateMeasureState(TextPaint paint) {
        applyCustomTypeface(paint);
    }

    /**
     * A null typeface (a font that failed to load) leaves the paint as it is.
     */
    private void applyCustomTypeface(TextPaint paint) {
        if (mTypeface != null) {
            paint.setTypeface(mTypeface);
        }
    }
}
