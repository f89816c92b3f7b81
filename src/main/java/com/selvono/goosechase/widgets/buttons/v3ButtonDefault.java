/*
 * The default-style v3Button. After the base sets the font, configButton applies the default
 * background and the light-background text colours, then applies android:enabled from XML.
 */
package com.selvono.goosechase.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.selvono.goosechase.R;

public class v3ButtonDefault extends v3Button {

    public v3ButtonDefault(Context context) {
        super(context);
        // With null attrs, doBaseButtonCustomizations leaves the button enabled.
        configButton(context, null);
    }

    public v3ButtonDefault(Context context, AttributeSet attrs) {
        super(context, attrs);
        configButton(context, attrs);
    }

    public v3ButtonDefault(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configButton(context, attrs);
    }

    private void configButton(Context context, AttributeSet attrs){
        setBackground(ContextCompat.getDrawable(context, R.drawable.button_default));
        setTextColor(ContextCompat.getColorStateList(context, R.color.button_light_background_text));
        // This is called last, so the enabled state is set on a button whose drawable and colour
        // list are already in place.
        doBaseButtonCustomizations(attrs);
    }
}
