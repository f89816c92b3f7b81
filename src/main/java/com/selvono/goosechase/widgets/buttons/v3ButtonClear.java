/*
 * A clear-style v3Button. Each constructor lets the base set the font, then applies the clear
 * background drawable and the text colour list for dark backgrounds. It does not call
 * doBaseButtonCustomizations.
 */
package com.selvono.goosechase.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.selvono.goosechase.R;

public class v3ButtonClear extends v3Button {
    public v3ButtonClear(Context context) {
        super(context);
        configButton(context);
    }

    public v3ButtonClear(Context context, AttributeSet attrs) {
        super(context, attrs);
        configButton(context);
    }

    public v3ButtonClear(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configButton(context);
    }

    /**
     * This runs after the super constructor, so the drawable and colours replace whatever
     * customButtonStyle set.
     */
    private void configButton(Context context){
        setBackground(ContextCompat.getDrawable(context, R.drawable.button_clear));
        setTextColor(ContextCompat.getColorStateList(context, R.color.button_dark_background_text));
    }
}
