/*
 * A single-line text view in the ProximaNova font that, when created, hands itself to
 * Util.addNewBadgeToEndOfString with no string and its own text size.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;

import com.selvono.goosechase.util.Util;

public class NewMissionBadge extends ProximaNovaTextView {

    public NewMissionBadge(Context context) {
        super(context);
        init();
    }

    public NewMissionBadge(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewMissionBadge(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        setSingleLine(true);
        // getTextSize returns pixels, so the badge is sized to whatever size the base class set
        // up.
        Util.addNewBadgeToEndOfString(getContext(), this, null, getTextSize());
    }

}
