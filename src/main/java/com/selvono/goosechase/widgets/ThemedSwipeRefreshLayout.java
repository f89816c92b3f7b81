package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.selvono.goosechase.R;

/*
This class represents the SwipeRefreshLayout with our own style of colors
 */

public class ThemedSwipeRefreshLayout extends SwipeRefreshLayout {

    /**
     * Only the XML constructor below applies the swipeRefreshColors scheme. A card built in code
     * keeps the default colours.
     */
    public ThemedSwipeRefreshLayout(Context context) {
        super(context);
    }

    public ThemedSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

        // set the color scheme from the swipeRefreshColors resource
        int swipeRefreshColors[] = getResources().getIntArray(R.array.swipeRefreshColors);
        this.setColorSchemeColors(swipeRefreshColors);
    }
}
