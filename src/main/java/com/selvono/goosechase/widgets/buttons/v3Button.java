/*
 * A Button base class that always builds with the customButtonStyle theme attribute. It picks a
 * font through FontCache from the XML android:textStyle value. Subclasses set their background and
 * text colours after this constructor runs. They may call doBaseButtonCustomizations to apply
 * android:enabled from XML.
 */
package com.selvono.goosechase.widgets.buttons;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.Button;

import com.selvono.goosechase.R;
import com.selvono.goosechase.util.FontCache;

public class v3Button extends Button {
    public static final String ANDROID_SCHEMA = "http://schemas.android.com/apk/res/android";

    public v3Button(Context context){
        super(context, null, R.attr.customButtonStyle);
        handleAttributes(context, null);
    }
    public v3Button(Context context, AttributeSet attrs) {
        super(context, attrs, R.attr.customButtonStyle);
        handleAttributes(context, attrs);
    }

    public v3Button(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, R.attr.customButtonStyle);
        handleAttributes(context, attrs);
    }

    private void handleAttributes(Context context, AttributeSet attrs){
        // This reads the raw int from the android namespace. With no attribute set, or with no
        // textStyle attribute, it falls back to NORMAL.
        int textStyle = attrs != null ? attrs.getAttributeIntValue(ANDROID_SCHEMA, "textStyle", Typeface.NORMAL) : Typeface.NORMAL;

        Typeface selectedFont = selectTypeface(context, textStyle);

        setTypeface(selectedFont);
    }

    public void doBaseButtonCustomizations(AttributeSet attrs){
        // A null attribute set or a missing enabled attribute leaves the button enabled.
        setEnabled(attrs == null || attrs.getAttributeBooleanValue(ANDROID_SCHEMA, "enabled", true));
    }

    private Typeface selectTypeface(Context context, int textStyle) {
        // NORMAL and any unlisted value, such as BOLD_ITALIC, use the same bold font file as BOLD.
        // Only ITALIC loads the italic file.
        switch(textStyle) {
            case Typeface.NORMAL:
            default:
                return FontCache.get("fonts/ProximaNova-Bold.ttf", context);
            case Typeface.ITALIC:
                return FontCache.get("fonts/ProximaNova-Italic.otf", context);
            case Typeface.BOLD:
                return FontCache.get("fonts/ProximaNova-Bold.ttf", context);
        }
    }
}
