/*
 * Shows an image from a path with a progress spinner. The constructor inflates the layout and
 * finds the image and spinner. init records the path and scale type and starts the load, so it
 * must be called after construction, and again to show another image. The loader sets the bitmap
 * on the ImageView itself, while the listeners only drive the spinner.
 */
package com.selvono.goosechase.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.selvono.goosechase.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.nostra13.universalimageloader.core.listener.ImageLoadingProgressListener;

public class ImageWrapper extends FrameLayout {
    private final ImageView imageView;
    private final ProgressBar photoDownloadSpinner;
    private String imagePath;
    protected Activity mActivity = (Activity) getContext();

    public ImageWrapper(Context context) {
        this(context, null);
    }

    public ImageWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflate(getContext(), R.layout.wrapper_image, this);
        imageView = findViewById(R.id.imagePreview);
        photoDownloadSpinner = findViewById(R.id.loadingSpinner);
    }

    public void init(String imagePath) {
        // FIT_CENTER scales the whole image to fit inside the view, keeping its aspect ratio.
        init(imagePath, ImageView.ScaleType.FIT_CENTER);
    }

    public void init(String imagePath, ImageView.ScaleType scaleType) {
        this.imagePath = imagePath;

        imageView.setScaleType(scaleType);

        loadImage();
    }

    private void loadImage() {
        // Clears the previous bitmap first, so a reused wrapper shows nothing, rather than the old
        // image, while the new one loads.
        imageView.setImageBitmap(null);
        ImageLoader.getInstance().displayImage(imagePath, imageView, null, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {
                photoDownloadSpinner.setVisibility(VISIBLE);
            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                photoDownloadSpinner.setVisibility(GONE);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        }, new ImageLoadingProgressListener() {
            @Override
            public void onProgressUpdate(String imageUri, View view, int current, int total) {
                // The division is done in float, since integer division would give 0 until the
                // load finished. For example, 512 of 2048 gives 25.
                photoDownloadSpinner.setProgress((int) (current*1.0f/total*100));
            }
        });
    }
}
