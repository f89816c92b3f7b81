package com.selvono.goosechase.factories;

import android.graphics.Bitmap;
import android.graphics.Rect;

import com.selvono.goosechase.model.ImageComposition;

public class ImageCompositionFactory {

    /**
     * The largest centred square of the bitmap, not mirrored. A 1200x900 bitmap gives the frame
     * (150, 0, 1050, 900).
     */
    public ImageComposition makeCenterCompositionForBitmap(Bitmap bitmap) {
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int size = Math.min(width, height);
        int left = (width - size) / 2;
        int top = (height - size) / 2;

        ImageComposition composition = new ImageComposition();
        composition.setFrame(new Rect(left, top, left + size, top + size));
        return composition;
    }
}
