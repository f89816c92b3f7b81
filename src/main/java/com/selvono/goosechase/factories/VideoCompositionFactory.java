package com.selvono.goosechase.factories;

import android.content.Context;
import android.graphics.Rect;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.selvono.goosechase.model.VideoComposition;

import java.io.IOException;

public class VideoCompositionFactory {

    private final Context context;

    public VideoCompositionFactory(Context context) {
        this.context = context;
    }

    /**
     * The largest centred square of the displayed frame, over the whole clip: start 0, end the
     * duration in seconds. A 90° or 270° rotation swaps the stored width and height, as the frames
     * the thumbnail step reads are already rotated.
     */
    public VideoComposition makeCenterCompositionForVideo(Uri videoUri) {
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
            try {
                retriever.release();
            } catch (IOException e) {
                // Nothing left to free.
            }
        }

        if (rotation == 90 || rotation == 270) {
            int swap = width;
            width = height;
            height = swap;
        }

        int size = Math.min(width, height);
        int left = (width - size) / 2;
        int top = (height - size) / 2;

        VideoComposition composition = new VideoComposition();
        composition.setCropRect(new Rect(left, top, left + size, top + size));
        composition.setStartTime(0);
        composition.setEndTime(durationMs / 1000.0);
        return composition;
    }

    private static int parseInt(String value) {
        return value != null ? Integer.parseInt(value) : 0;
    }
}
