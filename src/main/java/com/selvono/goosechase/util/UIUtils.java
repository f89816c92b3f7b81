package com.selvono.goosechase.util;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public class UIUtils {

    /**** Sets the height of the ListView so that all its items fit. ****/
    public static boolean setListViewHeightBasedOnItems(ListView listView) {

        // Without an adapter the height is left unchanged and false is returned.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {

            int numberOfItems = listAdapter.getCount();

            // Items are measured at the list's inner width (the screen's before the list is laid
            // out), as the list lays them out, so wrapping rows report their full height.
            int listWidth = listView.getWidth() > 0 ? listView.getWidth() : listView.getResources().getDisplayMetrics().widthPixels;
            int widthSpec = View.MeasureSpec.makeMeasureSpec(listWidth - listView.getPaddingLeft() - listView.getPaddingRight(), View.MeasureSpec.EXACTLY);

            // Get total height of all items.
            int totalItemsHeight = 0;
            for (int itemPos = 0; itemPos < numberOfItems; itemPos++) {
                // A null convertView makes the adapter build a fresh view for every item.
                View item = listAdapter.getView(itemPos, null, listView);
                // A zero height spec is UNSPECIFIED, so each item reports its own natural height.
                item.measure(widthSpec, 0);
                totalItemsHeight += item.getMeasuredHeight();
            }

            // Get total height of all item dividers.
            int totalDividersHeight = listView.getDividerHeight() * Math.max(0, numberOfItems - 1);

            // Set list height.
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = totalItemsHeight + totalDividersHeight;
            listView.setLayoutParams(params);
            listView.requestLayout();

            return true;

        } else {
            return false;
        }
    }
}
