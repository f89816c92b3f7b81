/*
 * Shows a thumbnail only in blurred form. setImage hides the image, records the requested path in
 * the ImageView's tag and loads the bitmap without a target view. The listener blurs the bitmap
 * with Util.blur and shows it only if the tag still holds that path.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.util.Util;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;

public class HiddenPhotoVideoSubmissionWrapper extends FrameLayout {
    private ImageView imageView;
    private View imageOverlay;
    private TextView submissionHidden;

    public HiddenPhotoVideoSubmissionWrapper(Context context) {
        this(context, null);
    }

    public HiddenPhotoVideoSubmissionWrapper(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public HiddenPhotoVideoSubmissionWrapper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        inflate(getContext(), R.layout.wrapper_hidden_photo_video_submission, this);

        imageView = findViewById(R.id.zoomImageView);
        imageOverlay = findViewById(R.id.imageOverlay);
        submissionHidden = findViewById(R.id.submissionHidden);
    }

    public void setImage(final String mediaThumbPath) {
        // INVISIBLE keeps the view's layout space, so the wrapper does not change size while the
        // blurred bitmap is prepared.
        imageView.setVisibility(INVISIBLE);
        // The path of the latest request; a load for an earlier path is dropped when it completes.
        imageView.setTag(mediaThumbPath);

        // loadImage, unlike displayImage, puts the bitmap on no view, so the unblurred image never
        // appears and only the listener sets what is shown.
        ImageLoader.getInstance().loadImage(mediaThumbPath, new SimpleImageLoadingListener() {
            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Context context = getContext();
                // Blurring needs a Context, so the result is dropped when none is available, as it is
                // when this view was given another path since.
                if(context == null || imageView.getTag() != mediaThumbPath) {
                    return;
                }

                Bitmap bitmap = Util.blur(context, loadedImage);
                imageView.setImageBitmap(bitmap);
                imageView.setVisibility(VISIBLE);
            }
        });
    }
}
