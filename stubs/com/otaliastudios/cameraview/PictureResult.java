/*
 * Stand-in for cameraview's PictureResult (com.otaliastudios:cameraview 2.7.2, which Maven Central
 * serves but which needs a camera device and GL, both absent here): a taken picture as JPEG
 * bytes, decoded on request.
 */
package com.otaliastudios.cameraview;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

public class PictureResult {

    private final byte[] data;

    PictureResult(byte[] data) {
        this.data = data;
    }

    /**
     * Decodes the picture; the callback gets the bitmap (null if it can't be decoded) on the main
     * looper.
     */
    public void toBitmap(final BitmapCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                callback.onBitmapReady(bitmap);
            }
        });
    }
}
