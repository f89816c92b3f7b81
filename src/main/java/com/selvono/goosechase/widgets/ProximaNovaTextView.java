/*
 * A text view that sets a ProximaNova typeface from android:textStyle and, when that is neither
 * bold nor italic, from the custom fontWeightName attribute.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.util.FontCache;

public class ProximaNovaTextView extends AppCompatTextView {

    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public ProximaNovaTextView(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public ProximaNovaTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public ProximaNovaTextView(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs,defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        int textStyle = attrs != null ? attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL) : Typeface.NORMAL;
        // With null attrs, as from the one-argument constructor, the weight comes back null and
        // the regular font is chosen.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FontName);
        String weightStr = a.getString(R.styleable.FontName_fontWeightName);
        setTypeface(selectTypeface(context, textStyle, weightStr));
    }

    /**
     * textStyle takes priority: bold or italic return at once, and the weight is ignored.
     * BOLD_ITALIC, value 3, falls through to the weight check.
     */
    public Typeface selectTypeface(Context context, int textStyle, String weightStr) {
        switch (textStyle) {
            case Typeface.BOLD:
                return FontCache.get("fonts/ProximaNova-Bold.ttf", context);
            case Typeface.ITALIC:
                return FontCache.get("fonts/ProximaNova-Italic.otf", context);
        }

        //Otherwise, pick the font by its weight.
        if (weightStr != null && weightStr.equals(getResources().getString(R.string.font_weight_medium)))
            return FontCache.get("fonts/ProximaNova-Sbold.ttf", context);
        else
            return FontCache.get("fonts/ProximaNova-Regular.otf", context);
    }
}
