/*
 * An edit text that replaces its typeface with a ProximaNova file picked from the
 * android:textStyle attribute.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

import com.selvono.goosechase.util.FontCache;

public class ProximaNovaEditText extends AppCompatEditText {

    /**
     * The namespace of the framework attributes, used to read textStyle straight from the
     * attribute set.
     */
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public ProximaNovaEditText(Context context) {
        super(context);
        applyCustomFont(context, null);
    }

    public ProximaNovaEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyCustomFont(context, attrs);
    }

    public ProximaNovaEditText(Context context, AttributeSet attrs,
                               int defStyle) {
        super(context, attrs,defStyle);
        applyCustomFont(context, attrs);
    }

    private void applyCustomFont(Context context, AttributeSet attrs) {
        // The raw value is read, so the code-built constructor and a missing textStyle both fall
        // back to Typeface.NORMAL.
        int textStyle = attrs != null ? attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL) : Typeface.NORMAL;
        setTypeface(selectTypeface(context, textStyle));
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // Only exact BOLD (1) and ITALIC (2) get their own files. BOLD_ITALIC (3) matches neither
        // case and gets the regular font.
        switch (textStyle) {
            case Typeface.BOLD:
                return FontCache.get("fonts/ProximaNova-Bold.ttf", context);
            case Typeface.ITALIC:
                return FontCache.get("fonts/ProximaNova-Italic.otf", context);
            default:
                return FontCache.get("fonts/ProximaNova-Regular.otf", context);
        }
    }
}
