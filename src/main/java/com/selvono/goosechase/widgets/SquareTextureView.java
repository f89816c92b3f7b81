/*
 * Texture view that ends every measure pass with its height set equal to its measured width.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.TextureView;

public class SquareTextureView extends TextureView {
    public SquareTextureView(Context context) {
        super(context);
    }

    public SquareTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SquareTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The parent's rules decide the width first; that width then replaces the height, e.g.
        // 1080 by 600 becomes 1080 by 1080.
        setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
    }
}
