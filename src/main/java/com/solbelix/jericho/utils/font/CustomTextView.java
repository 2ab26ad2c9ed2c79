package com.solbelix.jericho.utils.font;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose font can be switched by name ("regular", "bold", "light", "semiBold", ... as in
 * CustomTextConstants) to one of the fonts in the assets.
 */
public class CustomTextView extends TextView {

    public CustomTextView(Context context) {
        super(context);
    }

    public CustomTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CustomTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * An unknown name gives the regular font.
     */
    public void setCustomFont(Context context, String font) {
        setTypeface(CustomTextConstants.getTypeface(context, font));
    }
}
