/*
 * The primary-style v3Button. After the base sets the font, configButton applies the primary
 * background and the highlighter_yellow text colour list, then applies android:enabled from the
 * XML attributes.
 */
package com.selvono.goosechase.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.selvono.goosechase.R;

public class v3ButtonPrimary extends v3Button {

    public v3ButtonPrimary(Context context) {
        super(context);
        // No attribute set exists here, so the button ends up enabled.
        configButton(context, null);
    }

    public v3ButtonPrimary(Context context, AttributeSet attrs) {
        super(context, attrs);
        configButton(context, attrs);
    }

    public v3ButtonPrimary(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configButton(context, attrs);
    }

    private void configButton(Context context, AttributeSet attrs){
        setBackground(ContextCompat.getDrawable(context, R.drawable.button_primary));
        setTextColor(ContextCompat.getColorStateList(context, R.color.highlighter_yellow));
        // This must follow the background and colour calls so the enabled state uses the primary
        // styling.
        doBaseButtonCustomizations(attrs);
    }
}
