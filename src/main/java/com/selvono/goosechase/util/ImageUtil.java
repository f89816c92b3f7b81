/*
 * Decodes an image from a content or file uri and turns it upright by its EXIF orientation. The
 * uri is read twice, once for the pixels and once for the EXIF tag. A rotation of 90, 180 or 270
 * degrees is then applied by redrawing through a matrix.
 */
package com.selvono.goosechase.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.IOException;
import java.io.InputStream;

public class ImageUtil {

    private final Context context;

    public ImageUtil(Context context) {
        this.context = context;
    }

    /**
     * Decodes the image behind a content or file uri, turned upright by its EXIF orientation.
     * Returns null when it cannot be read.
     */
    public Bitmap loadContentImage(Uri uri) {
        Bitmap bitmap;
        // Catching SecurityException along with IOException means a uri the app may not read gives
        // null rather than an exception.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(input);
        } catch (IOException | SecurityException e) {
            Util.logCaughtException(e);
            return null;
        }

        if (bitmap == null) {
            return null;
        }

        int degrees = 0;
        // A second stream is opened because decoding used up the first.
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            int orientation = new ExifInterface(input).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            // Mirrored or unknown orientations leave degrees at 0, so those images come back as
            // stored.
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                degrees = 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                degrees = 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                degrees = 270;
            }
        } catch (IOException e) {
            // No readable EXIF data: the image is taken as it is stored.
        }

        if (degrees == 0) {
            return bitmap;
        }

        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // The filter flag smooths the redraw. For example, a 4000x3000 bitmap rotated 90 degrees
        // comes back as 3000x4000.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
