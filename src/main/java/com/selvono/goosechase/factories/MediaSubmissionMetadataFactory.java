package com.selvono.goosechase.factories;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.selvono.goosechase.model.ImageComposition;
import com.selvono.goosechase.model.MediaSubmissionMetadata;
import com.selvono.goosechase.model.VideoComposition;

import java.io.IOException;

/**
 * Describes how edited media was cropped and trimmed: the original size, the crop frame, how far
 * it is zoomed in, and for videos the lengths and trim offsets in seconds.
 */
public class MediaSubmissionMetadataFactory {

    private final Context context;

    public MediaSubmissionMetadataFactory(Context context) {
        this.context = context;
    }

    public MediaSubmissionMetadata makeMetadata(Bitmap bitmap, ImageComposition composition) {
        MediaSubmissionMetadata metadata = new MediaSubmissionMetadata();
        setOriginalSize(metadata, bitmap.getWidth(), bitmap.getHeight());
        setCrop(metadata, composition.getFrame());
        return metadata;
    }

    public MediaSubmissionMetadata makeMetadata(Uri videoUri, VideoComposition composition) {
        MediaSubmissionMetadata metadata = new MediaSubmissionMetadata();

        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        int width, height, rotation;
        long durationMs;
        try {
            retriever.setDataSource(context, videoUri);
            width = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            height = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            rotation = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            durationMs = parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        } finally {
            release(retriever);
        }

        // The crop rect is in the displayed (rotated) frame, so the original size is given the same way.
        if (rotation == 90 || rotation == 270) {
            setOriginalSize(metadata, height, width);
        } else {
            setOriginalSize(metadata, width, height);
        }
        setCrop(metadata, composition.getCropRect());

        float originalLength = durationMs / 1000f;
        metadata.setOriginalLength(originalLength);
        metadata.setLength((float) (composition.getEndTime() - composition.getStartTime()));
        metadata.setLeadingTrimOffset((float) composition.getStartTime());
        metadata.setTrailingTrimOffset(originalLength - (float) composition.getEndTime());
        return metadata;
    }

    /**
     * The video's duration in milliseconds, or 0 when it has none.
     */
    public long getDuration(Uri videoUri) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, videoUri);
            String duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return duration != null ? Long.parseLong(duration) : 0;
        } finally {
            release(retriever);
        }
    }

    private void setOriginalSize(MediaSubmissionMetadata metadata, int width, int height) {
        metadata.setOriginalWidth(width);
        metadata.setOriginalHeight(height);
        // Ratios are left unset (and out of the post) when a size is unknown, as JSON has no NaN.
        if (height > 0) {
            metadata.setOriginalAspectRatio(width / (float) height);
        }
    }

    /**
     * The zoom ratio compares the shorter original side with the crop, e.g. a 500x500 crop of a
     * 1000x800 original gives 800 / 500 = 1.6.
     */
    private void setCrop(MediaSubmissionMetadata metadata, Rect frame) {
        metadata.setOriginX(frame.left);
        metadata.setOriginY(frame.top);
        metadata.setWidth(frame.width());
        metadata.setHeight(frame.height());
        if (frame.height() > 0) {
            metadata.setAspectRatio(frame.width() / (float) frame.height());
        }
        int originalShortSide = Math.min(metadata.getOriginalWidth(), metadata.getOriginalHeight());
        int cropShortSide = Math.min(frame.width(), frame.height());
        if (cropShortSide > 0) {
            metadata.setZoomRatio(originalShortSide / (float) cropShortSide);
        }
    }

    private static int parseInt(String value) {
        return value != null ? Integer.parseInt(value) : 0;
    }

    private static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing left to free.
        }
    }
}
