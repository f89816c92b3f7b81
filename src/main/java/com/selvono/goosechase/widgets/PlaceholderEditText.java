/*
 * An edit text that keeps its hint hidden until it has focus.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class PlaceholderEditText extends ProximaNovaEditText {

    /**
     * Stays null when the one-argument constructor is used, because that path never hides or
     * stores the hint.
     */
    private String initialHint;

    public PlaceholderEditText(Context context) {
        super(context);
    }

    public PlaceholderEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        handlePlaceholderFocus(context, attrs);
    }

    public PlaceholderEditText(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        handlePlaceholderFocus(context, attrs);
    }

    // Hides the hint until the field gains focus
    private void handlePlaceholderFocus(Context context, AttributeSet attrs) {
        // The hint from XML is saved and then cleared, so an unfocused field shows nothing.
        initialHint = getHint().toString();
        setHint("");
        setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On focus the saved hint returns after 200 ms. Losing focus clears it again
                    // at once.
                    postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            setHint(initialHint);
                        }
                    }, 200);
                } else {
                    setHint("");
                }
            }
        });
    }

}
