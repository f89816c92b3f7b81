/*
 * A v3Button with a clear background and no outline. Each constructor applies the
 * button_clear_no_outline drawable and the text colour list for light backgrounds after the base
 * sets the font.
 */
package com.selvono.goosechase.widgets.buttons;

import android.content.Context;
import android.util.AttributeSet;

import androidx.core.content.ContextCompat;

import com.selvono.goosechase.R;

public class v3ButtonClearNoOutline extends v3Button {
    public v3ButtonClearNoOutline(Context context) {
        super(context);
        configButton(context);
    }

    public v3ButtonClearNoOutline(Context context, AttributeSet attrs) {
        super(context, attrs);
        configButton(context);
    }

    public v3ButtonClearNoOutline(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        configButton(context);
    }

    /**
     * This runs after super, so these values override the theme style. Unlike v3ButtonClear, it
     * uses the light-background text colours.
     */
    private void configButton(Context context){
        setBackground(ContextCompat.getDrawable(context, R.drawable.button_clear_no_outline));
        setTextColor(ContextCompat.getColorStateList(context, R.color.button_light_background_text));
    }
}
