package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * A ListView that is as tall as all of its rows, so it never scrolls on its own and can sit
 * inside a scrolling parent.
 */
public class NotScrollableListView extends ListView {

    public NotScrollableListView(Context context) {
        super(context);
    }

    public NotScrollableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NotScrollableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // AT_MOST with the largest size a MeasureSpec can carry makes ListView measure every row.
        int expandedHeightSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
        super.onMeasure(widthMeasureSpec, expandedHeightSpec);
    }
}
