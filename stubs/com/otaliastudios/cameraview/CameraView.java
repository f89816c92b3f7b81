/*
 * Stand-in for cameraview's CameraView (com.otaliastudios:cameraview 2.7.2, which Maven Central
 * serves but which needs a camera device and GL, both absent here). This view keeps the camera's
 * settings and makes what a camera would: open() (with the camera permission granted, and the
 * microphone's when a video records sound) reports the camera opened; takePicture gives a
 * PictureResult of a generated frame in the picture size the selectors pick; takeVideo(file)
 * starts a recording and stopVideo writes the file (an MP4 with the recorded duration and no
 * frames) and hands it over in a VideoResult. Every listener call comes on the main looper. With
 * a lifecycle owner, the camera opens on resume, closes on pause and is destroyed with it.
 * Nothing is drawn.
 */
package com.otaliastudios.cameraview;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.markers.AutoFocusMarker;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class CameraView extends FrameLayout {

    /** The sizes the stand-in camera offers, landscape as a sensor gives them. */
    private static final List<Size> SENSOR_SIZES = Arrays.asList(
            new Size(640, 480), new Size(1280, 720), new Size(1280, 960),
            new Size(1920, 1080), new Size(1920, 1440));

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<CameraListener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Gesture, GestureAction> gestures = new EnumMap<>(Gesture.class);

    private Facing facing = Facing.BACK;
    private Flash flash = Flash.OFF;
    private Grid grid = Grid.OFF;
    private Mode mode = Mode.PICTURE;
    private Audio audio = Audio.ON;
    private boolean playSounds = true;
    private AutoFocusMarker autoFocusMarker;
    private SizeSelector previewStreamSizeSelector;
    private SizeSelector pictureSizeSelector;
    private SizeSelector videoSizeSelector;

    private LifecycleOwner lifecycleOwner;
    private final LifecycleEventObserver lifecycleObserver = new LifecycleEventObserver() {
        @Override
        public void onStateChanged(LifecycleOwner source, Lifecycle.Event event) {
            switch (event) {
                case ON_RESUME:
                    open();
                    break;
                case ON_PAUSE:
                    close();
                    break;
                case ON_DESTROY:
                    destroy();
                    break;
                default:
                    break;
            }
        }
    };

    private boolean opened;
    private File recordingFile;
    private long recordingStartedAt;
    private int pictureCount;

    public CameraView(Context context) {
        super(context);
    }

    public CameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addCameraListener(CameraListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    /**
     * Opens the camera. Without the permissions it needs, it stays closed, as a real camera
     * would.
     */
    public void open() {
        if (opened || !hasPermissions()) {
            return;
        }
        opened = true;
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onCameraOpened(new CameraOptions());
            }
        });
    }

    /**
     * Closes the camera; a recording in progress is finished first.
     */
    public void close() {
        if (!opened) {
            return;
        }
        if (recordingFile != null) {
            stopVideo();
        }
        opened = false;
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onCameraClosed();
            }
        });
    }

    /**
     * Closes the camera for good: listeners are dropped and the lifecycle owner is let go.
     */
    public void destroy() {
        close();
        listeners.clear();
        setLifecycleOwner(null);
    }

    public void setLifecycleOwner(LifecycleOwner owner) {
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(lifecycleObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(lifecycleObserver);
        }
    }

    /**
     * Takes a picture: the listeners get a generated frame, as JPEG, in the picture size.
     */
    public void takePicture() {
        if (!opened) {
            failWith(new CameraException("The camera is not open", CameraException.REASON_PICTURE_FAILED));
            return;
        }
        Size size = pickSize(pictureSizeSelector);
        Bitmap frame = generateFrame(size.getWidth(), size.getHeight(), ++pictureCount);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
        frame.recycle();
        final PictureResult result = new PictureResult(out.toByteArray());
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onPictureTaken(result);
            }
        });
    }

    /**
     * Starts recording into the file. stopVideo ends the recording and writes it.
     */
    public void takeVideo(File file) {
        if (!opened) {
            failWith(new CameraException("The camera is not open", CameraException.REASON_VIDEO_FAILED));
            return;
        }
        if (recordingFile != null) {
            return;
        }
        if (file == null) {
            failWith(new CameraException("No file to record into", CameraException.REASON_VIDEO_FAILED));
            return;
        }
        recordingFile = file;
        recordingStartedAt = SystemClock.uptimeMillis();
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onVideoRecordingStart();
            }
        });
    }

    public void stopVideo() {
        if (recordingFile == null) {
            return;
        }
        final File video = recordingFile;
        long durationMs = SystemClock.uptimeMillis() - recordingStartedAt;
        recordingFile = null;
        try {
            writeEmptyMovie(video, durationMs);
        } catch (IOException e) {
            video.delete();
            failWith(new CameraException(e, CameraException.REASON_VIDEO_FAILED));
            return;
        }
        final VideoResult result = new VideoResult(video);
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onVideoTaken(result);
            }
        });
    }

    public Facing getFacing() {
        return facing;
    }

    public Facing toggleFacing() {
        facing = facing == Facing.BACK ? Facing.FRONT : Facing.BACK;
        return facing;
    }

    public Flash getFlash() {
        return flash;
    }

    public void setFlash(Flash flash) {
        this.flash = flash;
    }

    public Grid getGrid() {
        return grid;
    }

    public void setGrid(Grid grid) {
        this.grid = grid;
    }

    public void setMode(Mode mode) {
        this.mode = mode;
    }

    public void setAudio(Audio audio) {
        this.audio = audio;
    }

    public boolean getPlaySounds() {
        return playSounds;
    }

    public void setPlaySounds(boolean playSounds) {
        this.playSounds = playSounds;
    }

    public void setAutoFocusMarker(AutoFocusMarker autoFocusMarker) {
        this.autoFocusMarker = autoFocusMarker;
    }

    public void mapGesture(Gesture gesture, GestureAction action) {
        gestures.put(gesture, action);
    }

    public void setPreviewStreamSize(SizeSelector selector) {
        this.previewStreamSizeSelector = selector;
    }

    public void setPictureSize(SizeSelector selector) {
        this.pictureSizeSelector = selector;
    }

    public void setVideoSize(SizeSelector selector) {
        this.videoSizeSelector = selector;
    }

    private boolean hasPermissions() {
        Context context = getContext();
        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }
        boolean recordsSound = mode == Mode.VIDEO && audio != Audio.OFF;
        return !recordsSound
                || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * The first size the selector keeps among the offered sizes, turned as the view is (upright
     * unless the view is wider than high). Without a selector, or when it keeps none, the
     * largest size.
     */
    private Size pickSize(SizeSelector selector) {
        boolean landscape = getWidth() > getHeight();
        List<Size> offered = new ArrayList<>();
        for (Size size : SENSOR_SIZES) {
            offered.add(landscape ? size : new Size(size.getHeight(), size.getWidth()));
        }
        if (selector != null) {
            List<Size> kept = selector.select(new ArrayList<>(offered));
            if (kept != null && !kept.isEmpty()) {
                return kept.get(0);
            }
        }
        return offered.get(offered.size() - 1);
    }

    private void failWith(final CameraException exception) {
        dispatch(new Dispatch() {
            @Override
            void to(CameraListener listener) {
                listener.onCameraError(exception);
            }
        });
    }

    /** A listener call, made on the main looper to the listeners added by then. */
    private abstract class Dispatch implements Runnable {
        abstract void to(CameraListener listener);

        @Override
        public void run() {
            for (CameraListener listener : listeners) {
                to(listener);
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
        canvas.drawColor(facing == Facing.FRONT ? Color.rgb(222, 184, 135) : Color.rgb(135, 206, 235));
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.rgb(34, 139, 34));
        canvas.drawRect(0, height * 0.65f, width, height, paint);
        paint.setColor(Color.rgb(255, 215, 0));
        float x = width * (0.2f + 0.15f * (number % 5));
        canvas.drawCircle(x, height * 0.25f, Math.min(width, height) * 0.1f, paint);
        return bitmap;
    }

    /**
     * Writes an MP4 file that holds a movie of the given duration with no tracks: the file-type
     * box and a movie box with its header.
     */
    private static void writeEmptyMovie(File file, long durationMs) throws IOException {
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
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
