/*
 * Shows a live preview from the legacy android.hardware.Camera API and configures it for still
 * pictures (record mode 0) or video (record mode 1). initCamera opens the camera, picks preview,
 * picture and video sizes near a 4:3 ratio through determineBestSize, sets focus and flash modes
 * and starts the preview; stop releases the camera and clears the sizes so the next start
 * recomputes them. Surface callbacks reattach the preview when the surface changes and stop the
 * camera when it is destroyed. Switching camera or record mode is a stop followed by a start, and
 * touches run tap-to-focus and metering on the touched area.
 */
package com.selvono.goosechase.widgets;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback, View.OnTouchListener, Camera.AutoFocusCallback {

    // Constants
    private static final String TAG = "CameraPreview";
    /**
     * Target width-to-height ratio used for size selection when no preview size is known yet; 4/3
     * is about 1.333.
     */
    private static final float TARGET_ASPECT_RATIO = 4f / 3f;
    private static final int PICTURE_SIZE_TARGET_WIDTH = 640;

    private static final int VIDEO_SIZE_TARGET_WIDTH = 480;
    /**
     * Side length of the focus rectangle in the camera's -1000..1000 area coordinates; metering
     * scales it to 75.
     */
    private static final int FOCUS_AREA_SIZE = 50;
    // members
    protected Activity mActivity;
    protected int mCameraId;
    protected Camera mCamera;
    protected SurfaceHolder mHolder;
    /**
     * 0 means picture mode and 1 video mode, as the switches below treat it.
     */
    private int mRecordMode;
    private Size mPreviewSize;
    private Size mPictureSize;
    private Size mVideoSize;

    private CameraTapOverlay tapToFocusOverlay;

    /**
     * Number of cameras, read when a camera is opened; it decides whether switching cameras is
     * allowed.
     */
    private int mCameraCount;

    // flashModes;
    private List<String> picFlashModes;
    /**
     * Flash cycles for changeFlashMode, one per record mode, filled on first use.
     */
    private List<String> vidFlashModes;

    public CameraPreview(Context context, int recordMode) {
        super(context);

        // The context must be an Activity, or this cast throws ClassCastException.
        mActivity = (Activity) getContext();
        mRecordMode = recordMode;

        // The camera is opened and its preview started here, before the holder callback is
        // registered; surfaceChanged later reattaches the preview to the real surface.
        initCamera();


        mHolder = getHolder();
        setKeepScreenOn(true);

        mHolder.addCallback(this);


        setOnTouchListener(this);

        // if we are using android < 3.0
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            // Older platforms need push buffers for a camera preview surface.
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }
    }

    private void initCamera() {

        if (mCamera == null) {
            // Negative ids are normalized to 0, while an id of 1 set by changeCameraInput survives
            // so the restart reopens that camera.
            mCameraId = mCameraId <= 0 ? 0 : mCameraId;

            // Opening by id needs API 9; older devices can only open the default camera.
            if (Build.VERSION_CODES.GINGERBREAD <= Build.VERSION.SDK_INT) {
                mCamera = Camera.open(mCameraId);
            } else {
                mCamera = Camera.open();
            }

            // determine amount of cameras
            mCameraCount = Camera.getNumberOfCameras();
        }

        try {
            Camera.Parameters parameters = mCamera.getParameters();

            // determine best pictureSize
            mPictureSize = determineBestPictureSize();
            // Both sizes are first chosen against the 4:3 target, or reused as cached when the
            // fields are already set.
            mVideoSize = determineBestVideoSize();

            // determine best preview size
            if (mRecordMode == 0) {
                mPreviewSize = determineBestPreviewSize(mPictureSize.height, mPictureSize.height);
            } else {
                mPreviewSize = determineBestPreviewSize(mVideoSize.height, mVideoSize.height);
            }

            // check the picture size
            if (mPreviewSize.width != mPictureSize.width
                    || mPreviewSize.height != mPictureSize.width) {
                // Re-picks the picture size against the chosen preview's own ratio, so captured
                // pictures match the shape the preview shows.
                mPictureSize = determineBestPictureSize(mPreviewSize);
            }

            // check the video size
            if (mPreviewSize.width != mVideoSize.width
                    || mPreviewSize.height != mVideoSize.width) {
                mVideoSize = determineBestVideoSize(mPreviewSize);
            }

            if (mRecordMode == 0) {
                // Only picture mode applies a picture size to the camera; the video size is just
                // kept and exposed through getVideoSize.
                parameters.setPictureSize(mPictureSize.width, mPictureSize.height);
            }

            Log.i("PREVIEW SIZE SELECTED", "WIDTH: " + mPreviewSize.width + "; HEIGHT: " + mPreviewSize.height + "; Aspect Ratio: " + (float) mPreviewSize.width / (float) mPreviewSize.height);
            Log.i("PICTURE SIZE SELECTED", "WIDTH: " + mPictureSize.width + "; HEIGHT: " + mPictureSize.height + "; Aspect Ratio: " + (float) mPictureSize.width / (float) mPictureSize.height);
            Log.i("VIDEO SIZE SELECTED", "WIDTH: " + mVideoSize.width + "; HEIGHT: " + mVideoSize.height + "; Aspect Ratio: " + (float) mVideoSize.width / (float) mVideoSize.height);

            parameters.setPreviewSize(mPreviewSize.width, mPreviewSize.height);

            // Set the focus mode for the current record mode
            setFocusMode(parameters);

            chooseAndSetBestFlashMode(parameters);

            // All chosen settings are applied in one setParameters call before the preview starts.
            mCamera.setParameters(parameters);

            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();

        } catch (IOException e) {
            mCamera.release();
            mCamera = null;
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // getting default size
        int width = resolveSize(
                getSuggestedMinimumWidth(),
                widthMeasureSpec);
        int height = resolveSize(
                getSuggestedMinimumHeight(),
                heightMeasureSpec);

        // getting the aspect ratio
        float aspect = 1;

        // Without a preview size the ratio falls back to the picture or video size for the current
        // mode, and stays 1 (a square) when none is known; every ratio is long side over short
        // side, so it is at least 1.
        if (mPreviewSize == null) {

            if (mRecordMode == 0 && mPictureSize != null) {
                aspect = (float) Math.max(mPictureSize.height, mPictureSize.width)
                        / Math.min(mPictureSize.height, mPictureSize.width);
            } else if (mRecordMode == 1 && mVideoSize != null) {
                aspect = (float) Math.max(mVideoSize.height, mVideoSize.width)
                        / Math.min(mVideoSize.height, mVideoSize.width);
            }

        } else {
            // For example a 640x480 preview gives 1.333, so a 1080-pixel width yields a 1440-pixel
            // height, a box taller than wide.
            aspect = (float) Math.max(mPreviewSize.height, mPreviewSize.width)
                    / Math.min(mPreviewSize.height, mPreviewSize.width);
        }

        // setting dimensions

        setMeasuredDimension(width, (int) (width * aspect));
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
    }


    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
        doSurfaceChanged();
    }

    private void doSurfaceChanged() {
        // With no surface yet there is nothing to attach the preview to.
        if (mHolder.getSurface() == null) {
            return;
        }

        try {
            // Stopping a preview that is not running may throw; the exception is ignored so the
            // restart below still happens.
            mCamera.stopPreview();
        } catch (Exception e) {
        }

        try {
            // Reattaching the holder and restarting makes the preview follow the new surface size
            // or format.
            mCamera.setPreviewDisplay(mHolder);
            mCamera.startPreview();
        } catch (Exception e) {
            Log.d(TAG, "Error starting camera preview: " + e.getMessage());
        }

    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Releases the camera when the surface goes away; start must be called again to reopen it.
        stop();
    }

    // Setting focus mode
    private void setFocusMode(Camera.Parameters parameters) {


        try {

            List<String> focusModes = parameters.getSupportedFocusModes();
            // The empty string marks that no mode has been chosen yet.
            String focusMode = "";


            switch (mRecordMode) {

                // take video
                case 1:
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO;
                    }
                    break;
                // take picture
                case 0:
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                        focusMode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    }
                    break;

            }

            // Fallback order is auto focus if supported, else the first supported mode; with an
            // empty list the camera's current mode is kept.
            if (focusMode.equals("") && focusModes.size() > 0) {
                focusMode = focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO) ? Camera.Parameters.FOCUS_MODE_AUTO : focusModes.get(0);
            }

            Log.i(TAG, "FOCUS MODE IS: " + focusMode + "; Available: " + focusModes);

            if (!focusMode.equals("")) {
                parameters.setFocusMode(focusMode);
            }

        } catch (Exception e) {
            // Any failure is logged and the focus mode is left as it was.
            Log.d(TAG, "Error on focus mode set>" + e);
        }

    }

    // Setting flash mode
    private void chooseAndSetBestFlashMode(Camera.Parameters parameters) {
        try {
            // Only camera id 0 gets a flash mode here; other ids keep the camera's default.
            if (mCameraId == 0) {
                List<String> flashModes = parameters.getSupportedFlashModes();

                // check if flash mode available for back camera

                switch (mRecordMode) {
                    case 0:
                        // Picture mode prefers automatic flash and video mode below prefers flash
                        // off; both fall back to the first supported mode.
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_AUTO)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_AUTO);
                        } else if (flashModes.size() > 0) {
                            parameters.setFlashMode(flashModes.get(0));
                        }
                        break;
                    case 1:
                        if (flashModes.contains(Camera.Parameters.FLASH_MODE_OFF)) {
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                        } else if (flashModes.size() > 0) {
                            parameters.setFlashMode(flashModes.get(0));
                        }
                        break;
                }
            }

        } catch (Exception e) {
            Log.d(TAG, "Error on flash mode set>" + e);
        }
    }

    // Find best preview size
    private Size determineBestPreviewSize(int width, int height) {

        // A cached size wins, so the preview size chosen earlier is kept until stop clears it.
        if (mPreviewSize != null) {
            return mPreviewSize;
        }

        List<Size> sizes = mCamera.getParameters().getSupportedPreviewSizes();
        mPreviewSize = determineBestSize(sizes, TARGET_ASPECT_RATIO, null);

        return mPreviewSize;
    }

    // Find best picture size
    private Size determineBestPictureSize() {

        if (mPictureSize != null) {
            return mPictureSize;
        }

        return determineBestPictureSize(null);
    }


    private Size determineBestPictureSize(Size mPreviewSize) {

        Parameters cameraParams = mCamera.getParameters();
        List<Size> sizes = cameraParams.getSupportedPictureSizes();

        // Falls back to preview sizes when the camera reports no picture sizes; picture heights
        // are capped at 2000.
        if (sizes == null) {
            sizes = cameraParams.getSupportedPreviewSizes();
        }

        mPictureSize = determineBestSize(sizes, mPreviewSize != null ? (float) mPreviewSize.width / (float) mPreviewSize.height : TARGET_ASPECT_RATIO, 2000);

        return mPictureSize;
    }


    private Size determineBestVideoSize() {

        if (mVideoSize != null) {
            return mVideoSize;
        }

        return determineBestVideoSize(null);
    }

    private Size determineBestVideoSize(Size mPreviewSize) {

        Parameters cameraParams = mCamera.getParameters();
        List<Size> sizes = cameraParams.getSupportedVideoSizes();

        // The Camera API returns null here when the camera has no separate video sizes, so preview
        // sizes are used instead; video heights are capped at 1200.
        if (sizes == null) {
            sizes = cameraParams.getSupportedPreviewSizes();
        }

        mVideoSize = determineBestSize(sizes, mPreviewSize != null ? (float) mPreviewSize.width / (float) mPreviewSize.height : TARGET_ASPECT_RATIO, 1200);

        return mVideoSize;
    }

    // Method to determine best size for video, picture or preview
    public Size determineBestSize(List<Size> sizes, float targetAspectRatio, Integer maxHeight) {

        // Returns the landscape size (width at least height) nearest the target ratio and within
        // maxHeight, or null if none qualifies; a null maxHeight means no cap.
        Size currentBestSize = null;

        if (sizes != null) {

            // Reverses the passed list in place, so the caller's list is flipped and the loop runs
            // from its former last entry to its first.
            Collections.reverse(sizes);
            float currentAratio = Float.MAX_VALUE;

            // Tolerance is the larger of the best difference so far and 0.05: the first qualifying
            // size is always taken, a closer one replaces it, and once the best is within 0.05 any
            // later size within 0.05 also replaces it. Example with target 1.333: 1280x720 (1.778)
            // is taken first with difference 0.444, 640x480 (difference 0) replaces it, and a
            // later size of ratio 1.35 (difference about 0.017) would replace that.
            for (Size size : sizes) {

                // getting the aspect ratio
                float aspect = (float) size.width / (float) size.height;

                // if it's close enough to the target ratio
                if (Math.abs(aspect - targetAspectRatio) <= Math
                        .max(currentAratio, 0.05)
                        && size.width >= size.height
                        && (maxHeight == null || size.height <= maxHeight)) {

                    currentAratio = Math.abs(aspect - targetAspectRatio);
                    currentBestSize = size;
                }
            }
        }

        // return current best matching size
        return currentBestSize;
    }

    // Start camera method

    public void start() {
        initCamera();
        // requestLayout reruns onMeasure so the view height follows the newly chosen preview size.
        requestLayout();
    }

    // Stop camera method
    public void stop() {

        if (mCamera == null) {
            return;
        }

        // Sizes are cleared after release so the next initCamera picks them afresh for the new
        // camera or mode.
        mCamera.stopPreview();
        mCamera.release();
        mCamera = null;

        mPreviewSize = null;
        mPictureSize = null;
        mVideoSize = null;
    }

    // Change camera
    public void changeCameraInput() {
        if (mCameraCount > 1) {
            // Only ids 0 and 1 are toggled, so further cameras are never selected.
            mCameraId = (mCameraId == 0) ? 1 : 0;

            stop();
            start();
        }
    }

    // Check if camera change is available
    public boolean hasFrontCamera() {
        // True whenever more than one camera exists, the same test changeCameraInput uses.
        return mCameraCount > 1;
    }

    // Change record mode - Picture/Video
    public void changeRecordMode() {
        mRecordMode = mRecordMode == 0 ? 1 : 0;

        Log.i("RECORD MODE CHANGED", "NEW MODE IS " + mRecordMode);

         // A full restart reapplies sizes, focus and flash for the new mode.
         stop();
         start();
    }

    // Getting camera preview size object
    public Size getPreviewSize() {
        return mPreviewSize;
    }

    // Getting camera picture size object
    public Size getPictureSize() {
        return mPictureSize;
    }

    // Getting camera video size object
    public Size getVideoSize() {
        return mVideoSize;
    }

    // Getting camera object
    public Camera getCamera() {
        return mCamera;
    }

    // Get current camera id
    public int getCameraId() {
        return mCameraId;
    }

    // get flash mode
    public String getFlashMode() {

        // Returns null when no camera is open.
        if (mCamera != null) {
            Camera.Parameters cameraParams = mCamera.getParameters();

            return cameraParams.getFlashMode();
        }

        return null;
    }

    // Method for removing flash type from the list
    private void removeFlashType(List<String> list, String flashType) {
        list.remove(flashType);
    }

    // Change flash mode
    public void changeFlashMode() {

        // The cycle lists are built once, from the first flash camera's supported modes, and then
        // reused. Picture mode drops torch and red-eye; video mode drops auto, on and red-eye.
        Camera.Parameters cameraParams = mCamera.getParameters();
        List<String> flashModes = cameraParams.getSupportedFlashModes();
        String flashMode = cameraParams.getFlashMode();

        // A camera without flash, such as most front cameras, has no modes to cycle.
        if (flashModes == null) {
            return;
        }

        // Check if lists are not filled
        if (picFlashModes == null) {
            // Copies are filtered so removals leave the parameters' own list untouched.
            picFlashModes = new ArrayList<String>(flashModes);
            removeFlashType(picFlashModes, Camera.Parameters.FLASH_MODE_TORCH);
            removeFlashType(picFlashModes, Camera.Parameters.FLASH_MODE_RED_EYE);
        }

        if (vidFlashModes == null) {
            vidFlashModes = new ArrayList<String>(flashModes);
            removeFlashType(vidFlashModes, Camera.Parameters.FLASH_MODE_AUTO);
            removeFlashType(vidFlashModes, Camera.Parameters.FLASH_MODE_ON);
            removeFlashType(vidFlashModes, Camera.Parameters.FLASH_MODE_RED_EYE);
        }

        // Getting current flash mode index
        String currentFlashMode;

        if (mRecordMode == 0) {
            // indexOf gives -1 for a mode not in the list, which increments to 0, so an unknown
            // current mode moves to the first entry, and the last entry wraps to 0; with a picture
            // list of off, auto, on, auto goes to on and on wraps to off.
            int flashIndex = picFlashModes.indexOf(flashMode);

            // incrementing flash mode
            if (flashIndex == picFlashModes.size() - 1) {
                flashIndex = 0;
            } else {
                flashIndex++;
            }

            currentFlashMode = picFlashModes.get(flashIndex);

        } else {

            int flashIndex = vidFlashModes.indexOf(flashMode);

            // incrementing flash mode
            if (flashIndex == vidFlashModes.size() - 1) {
                flashIndex = 0;
            } else {
                flashIndex++;
            }
            currentFlashMode = vidFlashModes.get(flashIndex);
        }

        // A failed set is logged and the previous flash mode stays in effect.
        try {
            cameraParams.setFlashMode(currentFlashMode);
            mCamera.setParameters(cameraParams);

        } catch (Exception e) {
            Log.d(TAG, "Error on flash mode set>" + e);
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {

            focusOnTouch(event);

        }
        // Returning true consumes every touch; only ACTION_DOWN starts a focus pass.
        return true;
    }


    private void focusOnTouch(MotionEvent event) {

        if (mCamera != null) {

            Camera.Parameters parameters = mCamera.getParameters();
            // Tap-to-focus runs only when auto focus is supported, and it moves the camera out of
            // any continuous mode into auto.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_AUTO)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);

                Rect focusRect = calculateFocusArea(event.getX(), event.getY(), 1f);
                // Metering uses an area 1.5 times larger (75 units) than focus (50 units).
                Rect meteringRect = calculateFocusArea(event.getX(), event.getY(), 1.5f);

                // Focus area. Useful for AutoFocus.
                if (parameters.getMaxNumFocusAreas() > 0) {
                    List<Camera.Area> focusAreas = new ArrayList<Camera.Area>();
                    // Weight 1000 is the highest the API allows; with a single area the weight has
                    // no relative effect.
                    focusAreas.add(new Camera.Area(focusRect, 1000));

                    parameters.setFocusAreas(focusAreas);
                }

                // Metering area. Useful for Auto-Exposure.
                if (parameters.getMaxNumMeteringAreas() > 0) {
                    List<Camera.Area> meteringAreas = new ArrayList<Camera.Area>();
                    meteringAreas.add(new Camera.Area(meteringRect, 1000));

                    parameters.setMeteringAreas(meteringAreas);
                }

                mCamera.setParameters(parameters);
                // Starts one focus pass; onAutoFocus only logs its result.
                mCamera.autoFocus(this);

                // visual focus
                displayTapOnScreen(event);
            }
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {

        if (success) {
            Log.i("CAMERA PREVIEW", "SUCCESSFULLY FOCUSED");
        } else {
            Log.i("CAMERA PREVIEW", "FOCUS FAILURE");
        }

    }


    private Rect calculateFocusArea(float x, float y, float areaMultiplier) {

        // areaSize is 50 for focus and 75 for metering, in the camera's -1000..1000 area space.
        int areaSize = Float.valueOf(FOCUS_AREA_SIZE * areaMultiplier).intValue();

        // Area centered around the touch
        int left = clamp(Float.valueOf((x / getWidth()) * 2000 - 1000).intValue(), areaSize);
        // Each touch coordinate is mapped to -1000..1000 and clamp turns the center into the
        // area's top-left corner: a tap at the middle of the view maps to 0, clamp(0, 50) gives
        // -25, and the rect spans -25 to 25.
        int top = clamp(Float.valueOf((y / getHeight()) * 2000 - 1000).intValue(), areaSize);

        // Prevent area to go out of visible bounds
        if ((left - areaSize) < -1000) {
            left = -1000 + areaSize;
        }
        if ((top - areaSize) < -1000) {
            top = -1000 + areaSize;
        }
        if ((left + areaSize) > 1000) {
            left = 1000 - areaSize;
        }
        if ((top + areaSize) > 1000) {
            top = 1000 - areaSize;
        }

        // The checks above keep the rectangle inside -1000..1000: a tap at the right edge maps to
        // 1000, clamp gives 975, and since 975 plus 50 exceeds 1000 left becomes 950, so the rect
        // spans 950 to 1000.
        return new Rect(left, top, left + areaSize, top + areaSize);
    }

    // clamp value
    private int clamp(int x, int areaSize) {

        int val = 0;

        // If half the area would reach past plus or minus 1000, the corner is pinned to 1000 minus
        // half on that side; otherwise it is shifted back by half the size.
        if (Math.abs(x) + areaSize / 2 > 1000) {
            if (x > 0) {
                val = 1000 - areaSize / 2;
            } else {
                val = -1000 + areaSize / 2;
            }
        } else {
            val = x - areaSize / 2;
        }

        return val;
    }

    // Methods for displaying the tap to focus overlay on the screen

    private void displayTapOnScreen(MotionEvent event) {

        if (tapToFocusOverlay != null) {
            // Raw screen coordinates are passed, not view-relative ones, so the overlay places the
            // marker in screen space.
            tapToFocusOverlay.showTouch(event.getRawX(), event.getRawY());
            tapToFocusOverlay.invalidate();
        }

    }

    // Set tap to focus overlay
    public void setTapToFocusOverlay(CameraTapOverlay tapToFocusOverlay) {
        // Optional; with no overlay set, taps still focus but show no marker.
        this.tapToFocusOverlay = tapToFocusOverlay;
    }


}
