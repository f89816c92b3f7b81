/*
 * Stand-in for CameraKit's CameraView (com.flurgle:camerakit, not served by Maven Central). The
 * camera device is absent here, so this view keeps the camera's settings (facing, flash, started)
 * and makes what a camera would: captureImage hands the listener the JPEG bytes of a generated
 * frame, and a recording writes a video file (an MP4 with the recorded duration and no frames).
 * Every listener call comes on the main looper. Nothing is drawn.
 */
package com.flurgle.camerakit;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class CameraView extends FrameLayout {

    private static final int PICTURE_WIDTH = 960;
    private static final int PICTURE_HEIGHT = 1280;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private CameraListener cameraListener;
    private boolean started;
    private int facing = CameraKit.Constants.FACING_BACK;
    private int flash = CameraKit.Constants.FLASH_OFF;
    private File recordingFile;
    private long recordingStartedAt;
    private int pictureCount;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCameraListener(CameraListener cameraListener) {
        this.cameraListener = cameraListener;
    }

    public boolean isStarted() {
        return started;
    }

    public void start() {
        if (started) {
            return;
        }
        started = true;
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onCameraOpened();
            }
        });
    }

    /**
     * Closes the camera; a recording in progress is finished first.
     */
    public void stop() {
        if (!started) {
            return;
        }
        if (recordingFile != null) {
            stopRecordingVideo();
        }
        started = false;
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onCameraClosed();
            }
        });
    }

    public int getFacing() {
        return facing;
    }

    public void toggleFacing() {
        facing = facing == CameraKit.Constants.FACING_BACK
                ? CameraKit.Constants.FACING_FRONT : CameraKit.Constants.FACING_BACK;
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    /**
     * Takes a picture while the camera is started: the listener gets a generated frame as JPEG.
     */
    public void captureImage() {
        if (!started) {
            return;
        }
        Bitmap frame = generateFrame(PICTURE_WIDTH, PICTURE_HEIGHT, ++pictureCount);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final byte[] jpeg = out.toByteArray();
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onPictureTaken(jpeg);
            }
        });
    }

    /**
     * Starts recording while the camera is started, into a new file in the app's files folder.
     */
    public void startRecordingVideo() {
        if (!started || recordingFile != null) {
            return;
        }
        File folder = getContext().getExternalFilesDir(null);
        if (folder == null) {
            folder = getContext().getFilesDir();
        }
        recordingFile = new File(folder, "video_" + System.currentTimeMillis() + ".mp4");
        recordingStartedAt = SystemClock.uptimeMillis();
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onVideoStarted();
            }
        });
    }

    /**
     * Ends the recording and writes its file; the listener gets the file, or the failure.
     */
    public void stopRecordingVideo() {
        if (recordingFile == null) {
            return;
        }
        final File video = recordingFile;
        long durationMs = SystemClock.uptimeMillis() - recordingStartedAt;
        recordingFile = null;
        try {
            writeEmptyMovie(video, durationMs);
        } catch (final IOException e) {
            video.delete();
            dispatch(new Dispatch() {
                @Override
                void to(CameraListener listener) {
                    listener.onVideoFailed(e);
                }
            });
            return;
        }
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onVideoTaken(video);
            }
        });
    }

    /** A listener call, made on the main looper with the listener set at that time. */
    private abstract class Dispatch implements Runnable {
        abstract void to(CameraListener listener);

        @Override
        public void run() {
            if (cameraListener != null) {
                to(cameraListener);
            }
        }
    }

    private void dispatch(Dispatch dispatch) {
        mainHandler.post(dispatch);
    }

    /**
     * A picture of a plain scene: sky, ground and a sun, tinted by the camera facing and moved
     * along with each picture taken, so two pictures differ.
     */
    private Bitmap generateFrame(int width, int height, int number) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        boolean front = facing == CameraKit.Constants.FACING_FRONT;
        canvas.drawColor(front ? Color.rgb(222, 184, 135) : Color.rgb(135, 206, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(34, 139, 34));
        canvas.drawRect(0, height * 0.65f, width, height, paint);
        paint.setColor(Color.rgb(255, 215, 0));
        float x = width * (0.2f + 0.15f * (number % 5));
        canvas.drawCircle(x, height * 0.25f, width * 0.1f, paint);
        return bitmap;
    }

    /**
     * Writes an MP4 file that holds a movie of the given duration with no tracks: the file-type
     * box and a movie box with its header.
     */
    private static void writeEmptyMovie(File file, long durationMs) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeInt(24);
            out.writeBytes("ftyp");
            out.writeBytes("isom");
            out.writeInt(0x200);
            out.writeBytes("isom");
            out.writeBytes("mp41");

            out.writeInt(8 + 108);
            out.writeBytes("moov");
            out.writeInt(108);
            out.writeBytes("mvhd");
            out.writeInt(0); // version 0, no flags
            out.writeInt(0); // creation time
            out.writeInt(0); // modification time
            out.writeInt(1000); // time scale: milliseconds
            out.writeInt((int) durationMs);
            out.writeInt(0x00010000); // rate 1.0
            out.writeShort(0x0100); // volume 1.0
            out.write(new byte[10]); // reserved
            int[] unityMatrix = {0x00010000, 0, 0, 0, 0x00010000, 0, 0, 0, 0x40000000};
            for (int value : unityMatrix) {
                out.writeInt(value);
            }
            out.write(new byte[24]); // pre-defined
            out.writeInt(1); // next track id
        }
    }
}
