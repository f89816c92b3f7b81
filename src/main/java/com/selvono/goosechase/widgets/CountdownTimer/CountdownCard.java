/*
 * A vertical card that inflates its value and label views into itself and keeps them in public
 * fields for the countdown timer to fill.
 */
package com.selvono.goosechase.widgets.CountdownTimer;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.goosechase.R;

/**
 * One unit of a CountdownTimer: the value above its label, e.g. "5" over "d".
 */
public class CountdownCard extends LinearLayout {

    public TextView cardValue;
    public TextView cardLabel;

    public CountdownCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER_HORIZONTAL);
        // Because the card is the root, the layout's views are attached to it, which lets the
        // findViewById calls below find them.
        inflate(getContext(), R.layout.countdown_card, this);
        cardValue = findViewById(R.id.cardValue);
        cardLabel = findViewById(R.id.cardLabel);
    }
}
