/*
 * Maps font style names such as "bold" to numeric ids and ids to the Open Sans font files below.
 * It also wraps strings in spans that draw them in one of those faces. A name goes through
 * getFontId, and then getTypeface(Context, int) picks the file path and hands loading to
 * ViewUtils.getTypeface. Unknown names map to FONT_ID_INVALID, and any id without its own case
 * falls back to the regular face, so every lookup ends with some path.
 */
package com.solbelix.jericho.utils.font;

import android.content.Context;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;

public class CustomTextConstants {

    /**
     * Ids the style names map to; -1 marks a name that matched none of them.
     */
    public static final int FONT_ID_INVALID      = -1;
    public static final int FONT_ID_REGULAR      =  1;
    public static final int FONT_ID_BOLD         =  2;
    public static final int FONT_ID_BOLD_ITALIC  =  3;
    public static final int FONT_ID_ITALIC       =  4;
    public static final int FONT_ID_LIGHT        =  5;
    public static final int FONT_ID_LIGHT_ITALIC =  6;
    public static final int FONT_ID_SEMI_BOLD    =  7;

    /**
     * Names as callers pass them; matching in getFontId is exact and case-sensitive.
     */
    public static final String FONT_REGULAR      = "regular";
    public static final String FONT_BOLD         = "bold";
    public static final String FONT_BOLD_ITALIC  = "boldItalic";
    public static final String FONT_ITALIC       = "italic";
    public static final String FONT_LIGHT        = "light";
    public static final String FONT_LIGHT_ITALIC = "lightItalic";
    public static final String FONT_SEMI_BOLD    = "semiBold";

    public static final String FONT_PATH_REGULAR      = "fonts/OpenSans-Regular.ttf";
    public static final String FONT_PATH_BOLD         = "fonts/OpenSans-Bold.ttf";
    public static final String FONT_PATH_BOLD_ITALIC  = "fonts/OpenSans-Bold-Italic.ttf";
    public static final String FONT_PATH_ITALIC       = "fonts/OpenSans-Italic.ttf";
    public static final String FONT_PATH_LIGHT        = "fonts/OpenSans-Light.ttf";
    public static final String FONT_PATH_LIGHT_ITALIC = "fonts/OpenSans-Light-Italic.ttf";
    public static final String FONT_PATH_SEMI_BOLD    = "fonts/OpenSans-Semibold.ttf";


    /**
     * Calls equals on the constant, so a null or unmatched name returns FONT_ID_INVALID instead of
     * throwing; e.g. "Bold" returns -1.
     */
    public static int getFontId(String font) {
        if(FONT_REGULAR.equals(font))
            return FONT_ID_REGULAR;

        if(FONT_BOLD.equals(font))
            return FONT_ID_BOLD;

        if(FONT_BOLD_ITALIC.equals(font))
            return FONT_ID_BOLD_ITALIC;

        if(FONT_ITALIC.equals(font))
            return FONT_ID_ITALIC;

        if(FONT_LIGHT.equals(font))
            return FONT_ID_LIGHT;

        if(FONT_LIGHT_ITALIC.equals(font))
            return FONT_ID_LIGHT_ITALIC;

        if(FONT_SEMI_BOLD.equals(font))
            return FONT_ID_SEMI_BOLD;

        return FONT_ID_INVALID;
    }

    public static Typeface getTypeface(Context c, int fontId) {
        switch (fontId) {

            case FONT_ID_REGULAR: {
                return ViewUtils.getTypeface(c, FONT_PATH_REGULAR);
            }

            case FONT_ID_BOLD: {
                return ViewUtils.getTypeface(c, FONT_PATH_BOLD);
            }

            case FONT_ID_BOLD_ITALIC: {
                return ViewUtils.getTypeface(c, FONT_PATH_BOLD_ITALIC);
            }

            case FONT_ID_ITALIC: {
                return ViewUtils.getTypeface(c, FONT_PATH_ITALIC);
            }

            case FONT_ID_LIGHT: {
                return ViewUtils.getTypeface(c, FONT_PATH_LIGHT);
            }

            case FONT_ID_LIGHT_ITALIC: {
                return ViewUtils.getTypeface(c, FONT_PATH_LIGHT_ITALIC);
            }

            case FONT_ID_SEMI_BOLD: {
                return ViewUtils.getTypeface(c, FONT_PATH_SEMI_BOLD);
            }

            // Covers FONT_ID_INVALID and any other unlisted id, so e.g. getTypeface(c, "Bold")
            // yields the regular face.
            default: {
                return ViewUtils.getTypeface(c, FONT_PATH_REGULAR);
            }
        }
    }

    public static Typeface getTypeface(Context c, String font) {
        return getTypeface(c, getFontId(font));
    }

    public static SpannableString getActionBarSpannableString(Context c, String title) {
        SpannableString ss = new SpannableString(title);
        // The span covers the whole title. EXCLUSIVE_INCLUSIVE means text inserted at its end
        // would take the span, and text inserted at its start would not.
        ss.setSpan(new CustomTypefaceSpan("", getTypeface(c, FONT_REGULAR)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }

    public static SpannableString getSpannableString(Context c, String title, String font) {
        SpannableString ss = new SpannableString(title);
        // Same as the action bar variant but with a style name chosen by the caller, resolved
        // through getFontId with the regular face as fallback.
        ss.setSpan(new CustomTypefaceSpan("", getTypeface(c, font)), 0, ss.length(), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
        return ss;
    }
}
