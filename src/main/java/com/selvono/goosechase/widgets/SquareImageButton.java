/*
 * Image button that sets its width to its measured height, the opposite axis from the other square
 * views.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageButton;

public class SquareImageButton extends AppCompatImageButton {
    public SquareImageButton(Context context) {
        super(context);
    }

    public SquareImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareImageButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's rules decide the height first; that height then replaces the width, e.g. 48
        // by 96 becomes 48 by 48.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
    }
}
