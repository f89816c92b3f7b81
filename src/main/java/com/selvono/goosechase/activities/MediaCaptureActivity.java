/*
 * Runs a full-screen camera screen that captures a photo or video as evidence for one mission and
 * hands the result to SubmitEvidenceActivity. onCreate looks up the mission, picks photo or video
 * mode from its type and wires every listener. onResume resets state, asks for permissions and
 * then starts the camera. Camera callbacks open and close a ShutterView, and its open and
 * animating events re-run configureButtonsForState, which decides which controls are enabled.
 * Camera-roll picks go through a crop or trim editor whose result comes back by local broadcast;
 * both paths end in launchSubmitEvidenceActivity with source 1 for camera capture and 2 for edited
 * camera-roll media.
 */
package com.selvono.goosechase.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.flurgle.camerakit.CameraKit;
import com.flurgle.camerakit.CameraListener;
import com.flurgle.camerakit.CameraView;
import com.flurgle.camerakit.ExifUtil;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.factories.ImageCompositionFactory;
import com.selvono.goosechase.factories.MediaSubmissionMetadataFactory;
import com.selvono.goosechase.factories.VideoCompositionFactory;
import com.selvono.goosechase.model.ImageComposition;
import com.selvono.goosechase.model.MediaSubmissionMetadata;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.usecases.CheckIfCameraRollUploadsIsEnabledUseCase;
import com.selvono.goosechase.usecases.ComposeImageUseCase;
import com.selvono.goosechase.usecases.GenerateThumbnailUseCase;
import com.selvono.goosechase.usecases.MEDIA_TYPE;
import com.selvono.goosechase.usecases.PickMediaFromCameraRollUseCase;
import com.selvono.goosechase.util.ImageUtil;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.ShutterView;
import com.selvono.goosechase.widgets.CameraGridOverlay;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

/**
 * One instance acts as the click listener for every button, the EasyPermissions callback target
 * and the shutter listener, so all of them share the mode, recording and shutter flags declared
 * below.
 */
@SuppressWarnings("deprecation")
@Deprecated
public class MediaCaptureActivity extends GooseChaseActivity implements View.OnClickListener
        , EasyPermissions.PermissionCallbacks, ShutterView.ShutterListener {

    private static final String TAG = "MediaCaptureActivity";

    /**
     * Engine label sent to analytics when a recording starts and when it finishes or fails.
     */
    private static final String CAMERA_ENGINE_NAME = "camera_v1";

    /**
     * Kept as a field so its asynchronous callback can set the camera roll button's visibility
     * after onCreate returns.
     */
    private CheckIfCameraRollUploadsIsEnabledUseCase checkIfCameraRollUploadsIsEnabledUseCase;

    /**
     * Taken from the found mission rather than the raw extra, and passed on as the "missionId"
     * extra to the submit screen.
     */
    private String missionId;
    private Mission mission;

    private Toolbar toolbar;

    private ShutterView shutterView;
    private ImageView toggleGrid;
    private ImageView flipCamera;
    private ImageView toggleFlash;
    private ImageView toggleRecordMode;

    private ImageView capturePhoto;
    private ImageView recordVideo;
    private ImageView cameraRollButton;

    /**
     * Set from the mission type: type 0 forces photo, type 1 forces video, and type 2 starts in
     * photo with the switch button left visible. Only type 2 lets the user flip it through
     * toggleCameraMode.
     */
    private int recordMode; //0 = photo mode, 1 = video mode

    private CameraView cameraView;
    private CameraGridOverlay cameraGridOverlay;

    /**
     * Shows recording progress from 0 to 100 as a share of MAX_VIDEO_DURATION; it is visible only
     * in video mode.
     */
    private ProgressBar mProgressBar;
    /**
     * Created again on each state reset; progress ticks are posted on it from the UI thread.
     */
    private Handler mHandler;

    /**
     * Recording cap in milliseconds; updateRecordProgress stops the recording once elapsed time
     * reaches it.
     */
    private static final int MAX_VIDEO_DURATION = 30000;
    /**
     * Milliseconds between progress ticks, so a full 30-second recording takes about 600 ticks.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 50;
    private long videoDuration;
    private static final DateFormat df = new SimpleDateFormat("hh:mm:ss.SSSSSS");
    /**
     * Set in startRecording before the camera confirms the start, and cleared only by
     * setVideoParametersToDefaultState.
     */
    private boolean isRecording = false;
    /**
     * Wall-clock milliseconds captured in onVideoStarted; progress is measured from this point.
     */
    private long recordingStartTime;

    /**
     * Makes initialSetup apply the mission's default mode and flash only on the first resume, so
     * the user's later choices survive pause and resume.
     */
    private boolean hasInitialSetup = false;

    /**
     * Created anew for each camera-roll browse; held so onActivityResult can route the picker's
     * result back to it.
     */
    private PickMediaFromCameraRollUseCase pickMediaFromCameraRollUseCase;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Tags the next reported exception with this screen's name.
        Analytics.getInstance().addContextForNextException(TAG);

        setContentView(R.layout.layout_media_capture);
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setTitle("Snap Photo");

        // Without a current game the screen closes before any view lookup, listener or receiver
        // registration.
        if (application.getCurrentGame() == null) {
            finish();
            return;
        }

        Bundle extras = getIntent().getExtras();
        // The extra is used only for the database lookup; the field is then filled from the
        // mission that was found.
        String missionId = extras.getString("missionId");

        mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
        this.missionId = mission.getId();

        cameraView = findViewById(R.id.cameraView);
        shutterView = findViewById(R.id.shutterView);
        toggleGrid = findViewById(R.id.toggleGrid);
        flipCamera = findViewById(R.id.flipCamera);
        toggleFlash = findViewById(R.id.toggleFlash);
        capturePhoto = findViewById(R.id.button_capture_photo);
        recordVideo = findViewById(R.id.button_record_video);
        toggleRecordMode = findViewById(R.id.button_switch_modes);
        cameraGridOverlay = findViewById(R.id.camera_grid_overlay);
        mProgressBar = findViewById(R.id.mediaProgressBar);

        cameraRollButton = findViewById(R.id.button_camera_roll);

        // Chooses the starting mode from the mission type. Types 0 and 1 hide the switch because
        // only one mode applies. Any other value leaves recordMode at its default of 0 and the
        // switch visible.
        int missionType = mission.getType();
        switch (missionType) {
            case 0: {
                recordMode = 0;
                toggleRecordMode.setVisibility(View.GONE);
            } break;
            case 1: {
                recordMode = 1;
                toggleRecordMode.setVisibility(View.GONE);
            } break;
            case 2: {
                recordMode = 0;
            } break;
        }

        // flipCamera is not wired here; initialSetup gives it a listener only when the device
        // reports more than one camera.
        capturePhoto.setOnClickListener(this);
        recordVideo.setOnClickListener(this);
        toggleGrid.setOnClickListener(this);
        toggleRecordMode.setOnClickListener(this);
        toggleFlash.setOnClickListener(this);
        shutterView.setShutterListener(this);
        cameraRollButton.setOnClickListener(this);

        // Holds the activity so the anonymous listener can call the activity's own onVideoStarted,
        // onVideoTaken and onVideoFailed instead of its same-named methods.
        final MediaCaptureActivity self = this;
        cameraView.setCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened() {
                super.onCameraOpened();
                // Opening the shutter leads to the shutterOpen callback, which enables the
                // controls through configureButtonsForState.
                safeOpenShutter();
            }

            @Override
            public void onCameraClosed() {
                super.onCameraClosed();
                // The close is skipped while blockShutterFromClosing is set, so a capture or
                // recording in progress keeps the shutter open.
                safeCloseShutter();
            }

            @Override
            public void onPictureTaken(byte[] picture) {
                super.onPictureTaken(picture);
                // Hands over the captured image bytes, which are decoded with EXIF rotation in
                // handleOnPictureTaken.
                self.handleOnPictureTaken(picture);
            }

            @Override
            public void onVideoStarted() {
                super.onVideoStarted();
                self.onVideoStarted();
            }

            @Override
            public void onVideoTaken(File video) {
                super.onVideoTaken(video);
                self.onVideoTaken(video);
            }

            @Override
            public void onVideoFailed(Exception e) {
                super.onVideoFailed(e);
                self.onVideoFailed(e);
            }

        });

        final LinearLayout root = findViewById(R.id.root);
        final RelativeLayout captureWindowWrapper = findViewById(R.id.captureWindowWrapper);
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        // Runs once, after the first layout, when real view sizes are known; the listener removes
        // itself first so later layout passes don't resize again.
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                int rootHeight = root.getHeight();
                View secondaryCameraActions = findViewById(R.id.secondaryCameraActions);
                int secondaryActionsHeight = secondaryCameraActions.getHeight();
                int captureWindowHeight = captureWindowWrapper.getHeight();
                int captureWindowWidth = captureWindowWrapper.getWidth();
                // In a portrait capture window, the buttons area gets whatever height remains
                // under a square preview as wide as the camera view and the secondary actions row.
                // For example, a root of 1800, a camera width of 1080 and a row of 200 give the
                // buttons 520.
                if (captureWindowHeight > captureWindowWidth) {
                    ViewGroup.LayoutParams params = buttonsLayout.getLayoutParams();
                    int newHeight = rootHeight - cameraView.getWidth() - secondaryActionsHeight;
                    params.height = newHeight;
                    buttonsLayout.setLayoutParams(params);
                }
            }
        });

        // Hidden until the asynchronous check reports that camera-roll uploads are on, so it never
        // flashes into view for missions that don't allow them.
        cameraRollButton.setVisibility(View.GONE);
        checkIfCameraRollUploadsIsEnabledUseCase = new CheckIfCameraRollUploadsIsEnabledUseCase(getApplicationContext());
        checkIfCameraRollUploadsIsEnabledUseCase.isCameraRollUploadsEnabled(mission, new CheckIfCameraRollUploadsIsEnabledUseCase.Callback() {
            @Override
            public void onFinished(boolean isCameraRollUploadsEnabled) {
                cameraRollButton.setVisibility(isCameraRollUploadsEnabled ? View.VISIBLE : View.GONE);
            }
        });

        // Both editor activities report back by local broadcast. The same receiver handles both
        // actions and is unregistered in onDestroy.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("PhotoCropActivityDidFinishEditingAction"));
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver,
                new IntentFilter("VideoCropAndTrimActivityDidFinishEditingAction"));
    }

    /**
     * Set while leaving for the picker or an editor so that onResume neither requests permissions
     * nor starts the camera. It is cleared 300 ms later, or at once if the pick is cancelled.
     */
    private boolean skipNextCameraOpen = false;
    /**
     * Once any required permission is denied, onResume stops asking again; the denial handler also
     * ends the screen.
     */
    private boolean permissionsDeclined = false;
    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume: it re-enables the controls and resets video state.
        // configureButtonsForState then disables everything again if the shutter is still closed.
        initialSetup();
        configureButtonsForState();
        if (!skipNextCameraOpen && !permissionsDeclined) {
            initialPermissionsConfig();
        }
    }

    @Override
    protected void onPause() {
        // The camera is stopped before the superclass pause and restarted on resume through
        // initialPermissionsConfig and allPermissionsGranted.
        cameraView.stop();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a result matching the request code of the current picker is handled; any other
        // result is left to the superclass alone.
        if (pickMediaFromCameraRollUseCase != null
                && requestCode == pickMediaFromCameraRollUseCase.getRequestCode()) {
            pickMediaFromCameraRollUseCase.handleResult(resultCode, data);
        }
    }

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches the same action strings used in the two filters registered in onCreate.
            if (intent.getAction().equals("PhotoCropActivityDidFinishEditingAction")) {
                handlePhotoEditResult(intent);
            }
            if (intent.getAction().equals("VideoCropAndTrimActivityDidFinishEditingAction")) {
                handleVideoEditResult(intent);
            }
        }
    };

    /**
     * Sets the skip flag so the camera is not started while the screen changes, then clears it 300
     * ms later. A missing uri ends here with no submission, but the flag still clears.
     */
    private void handlePhotoEditResult(Intent data) {
        skipNextCameraOpen = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                skipNextCameraOpen = false;
            }
        }, 300);

        Uri croppedImageUri = data.getParcelableExtra("uri");
        if (croppedImageUri == null) return;

        ImageComposition composition = data.getParcelableExtra("composition");
        ImageUtil imageUtil = new ImageUtil(this);
        Bitmap bitmap = imageUtil.loadContentImage(croppedImageUri);
        // Source 2 marks edited camera-roll media; for that source
        // launchSubmitPhotoEvidenceActivity builds submission metadata from the loaded bitmap.
        launchSubmitPhotoEvidenceActivity(bitmap, 2, composition);
    }

    /**
     * Follows the same skip-flag timing as the photo path, then submits the trimmed video with the
     * editor's composition.
     */
    private void handleVideoEditResult(Intent data) {
        skipNextCameraOpen = true;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                skipNextCameraOpen = false;
            }
        }, 300);

        Uri croppedVideoUri = data.getParcelableExtra("uri");
        VideoComposition composition = data.getParcelableExtra("composition");

        // Records the uri as exception context before the thumbnail and submit steps, so a failure
        // report carries it.
        Analytics.getInstance().addContextForNextException("handleVideoEditResult");
        Analytics.getInstance().addContextForNextException("videoUri: " + croppedVideoUri);

        launchSubmitVideoEvidenceActivity(croppedVideoUri, 2, composition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow simply closes the screen; other items go to the superclass.
        switch (item.getItemId()) {
            case android.R.id.home: {
                finish();
            } break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Asks for camera and storage, and also for the microphone when the mission type is not 0. For
     * example, type 2 requests three permissions and its message names the microphone. Request
     * code 7 ties this call to allPermissionsGranted and to the check in onPermissionsDenied.
     */
    private void initialPermissionsConfig() {
        String [] perms;
        boolean audioRequired = this.mission.getType() != 0;
        String msg = "To complete this mission, GooseChase needs access to your device's camera"
                + (audioRequired ? ", microphone" : "") + " & storage.";
        List<String> permList = new ArrayList<>();
        permList.add(Manifest.permission.CAMERA);
        permList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (audioRequired) permList.add(Manifest.permission.RECORD_AUDIO);
        perms = permList.toArray(new String[0]);

        if (permList.size() > 0 && !EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, msg,
                    7, perms);
        } else {
            allPermissionsGranted();
        }
    }

    /**
     * EasyPermissions calls this again once every permission for request 7 is granted. The
     * isStarted check stops a second call from onResume from restarting a running camera.
     */
    @AfterPermissionGranted(7)
    private void allPermissionsGranted() {
        if (!cameraView.isStarted())
            cameraView.start();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Forwarding lets EasyPermissions dispatch to onPermissionsGranted or onPermissionsDenied
        // and to the method annotated for code 7.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Nothing to do here, because starting the camera happens in the annotated
     * allPermissionsGranted.
     */
    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {

    }

    /**
     * Any denial of request 7 ends the screen. A permanent denial shows a dialog listing readable
     * labels joined by " + ", for example "Camera + Microphone", and finishes on Ok; otherwise a
     * toast is shown and the screen finishes at once.
     */
    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        if (requestCode == 7) {
            permissionsDeclined = true;
            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
                ArrayList<String> permList = new ArrayList<>();
                if (perms.contains(Manifest.permission.CAMERA)) permList.add("Camera");
                if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) permList.add("Storage");
                if (perms.contains(Manifest.permission.RECORD_AUDIO)) permList.add("Microphone");

                // Ask the user to enable the declined permissions from settings, then close
                new AlertDialog.Builder(this)
                        .setTitle("Permissions Declined")
                        .setMessage("Please enable the following permissions from your settings (" +
                                TextUtils.join(" + ", permList) + ").")
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();
            } else {
                Toast.makeText(this, "Required Permissions Declined", Toast.LENGTH_SHORT).show();
                finish();
            }
        }
    }

    /**
     * Buttons are told apart by identity. The record button starts or stops recording depending on
     * isRecording.
     */
    @Override
    public void onClick(View view) {
        if (view == capturePhoto) {
            capturePhoto();
        } else if (view == recordVideo) {
            if (isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (view == toggleGrid) {
            toggleGridOverlay();
        } else if (view == flipCamera) {
            toggleCameraFacing();
        } else if (view == toggleFlash) {
            toggleFlash();
        } else if (view == toggleRecordMode) {
            toggleCameraMode();
        } else if (view == cameraRollButton) {
            browseCameraRoll();
        }
    }

    /**
     * Either volume key acts as the shutter for the current mode, but only when the matching
     * button is enabled. That way a closed shutter or a capture in progress blocks the keys as
     * well.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_VOLUME_DOWN:
            case KeyEvent.KEYCODE_VOLUME_UP: {
                if (recordMode == 0 && capturePhoto.isEnabled()) {
                    capturePhoto();
                } else if (recordMode == 1 && recordVideo.isEnabled()) {
                    if (isRecording) {
                        stopRecording();
                    } else {
                        startRecording();
                    }
                }
            } break;
            default:
                super.onKeyDown(keyCode, event);
        }
        return true;
    }

    /**
     * The grid overlay is restored from the stored preference, which defaults to off. This step
     * only ever makes the overlay visible and never hides it.
     */
    private void initialSetup() {
        boolean cameraOverlayEnabled = PersistenceController.getInstance().isEnabled("CameraGridOverlay", false);
        if (cameraOverlayEnabled) cameraGridOverlay.setVisibility(View.VISIBLE);

        if (Camera.getNumberOfCameras() > 1) {
            flipCamera.setOnClickListener(this);
            flipCamera.setEnabled(true);
        } else {
            flipCamera.setEnabled(false);
        }

        // The mission's default mode and flash are applied only the first time, so a user's mode
        // switch or flash choice survives later resumes.
        if (!hasInitialSetup) {
            int missionType = mission.getType();
            switch (missionType) {
                case 0: {
                    recordMode = 0;
                    toggleRecordMode.setVisibility(View.GONE);
                } break;
                case 1: {
                    recordMode = 1;
                    toggleRecordMode.setVisibility(View.GONE);
                } break;
                case 2: {
                    recordMode = 0;
                } break;
            }
            setDefaultFlashTypeForNewCamera();
        }

        // Runs on every resume, so progress and recording flags left by an interrupted recording
        // are cleared.
        setVideoParametersToDefaultState();

        toggleGrid.setEnabled(true);
        toggleFlash.setEnabled(true);
        toggleRecordMode.setEnabled(true);
        capturePhoto.setEnabled(true);
        recordVideo.setEnabled(true);

        hasInitialSetup = true;
        // Lets a later camera close animate the shutter shut again after a capture had blocked it.
        blockShutterFromClosing = false;
    }

    private void setVideoParametersToDefaultState() {
        mProgressBar.setProgress(0);
        recordingStartTime = 0;
        videoDuration = 0;
        isRecording = false;
        // A Handler built with no arguments binds to the calling thread's looper; here that is the
        // UI thread.
        mHandler = new Handler();
    }

    /**
     * Flash is forced off when the device has no flash, the front camera is active or video mode
     * is on. On the back camera in photo mode, a torch left from video becomes off and any other
     * value becomes auto, so FLASH_ON also falls back to auto.
     */
    private void setDefaultFlashTypeForNewCamera() {
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)
                || cameraView.getFacing() == CameraKit.Constants.FACING_FRONT
                || this.recordMode == 1) {
            cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
        } else {
            if (cameraView.getFlash() == CameraKit.Constants.FLASH_TORCH) {
                cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
            } else {
                cameraView.setFlash(CameraKit.Constants.FLASH_AUTO);
            }
        }
    }

    /**
     * Central place for control state. A closed or animating shutter disables every control. While
     * recording, only the grid, capture and record buttons stay enabled. Otherwise the buttons
     * follow the current mode, and the flash icon reflects the camera's flash value.
     */
    private void configureButtonsForState() {
        if (!shutterView.isOpen()) {
            toggleGrid.setEnabled(false);
            flipCamera.setEnabled(false);
            toggleFlash.setEnabled(false);
            toggleRecordMode.setEnabled(false);
            capturePhoto.setEnabled(false);
            recordVideo.setEnabled(false);
            cameraRollButton.setEnabled(false);
            return;
        }

        if (isRecording) {
            toggleGrid.setEnabled(true);
            flipCamera.setEnabled(false);
            toggleFlash.setEnabled(false);
            toggleRecordMode.setEnabled(false);
            capturePhoto.setEnabled(true);
            recordVideo.setEnabled(true);
            cameraRollButton.setEnabled(false);
            // The record button stays enabled while recording, but now shows the stop icon so the
            // next press stops it.
            toolbar.setTitle("Recording Video");
            recordVideo.setImageResource(R.drawable.ic_stop_video);
        } else {
            toggleGrid.setEnabled(true);
            flipCamera.setEnabled(Camera.getNumberOfCameras() > 1);
            capturePhoto.setEnabled(true);
            recordVideo.setEnabled(true);
            toggleRecordMode.setEnabled(true);
            cameraRollButton.setEnabled(true);

            if (recordMode == 0) {
                capturePhoto.setVisibility(View.VISIBLE);
                recordVideo.setVisibility(View.GONE);
                toggleRecordMode.setImageResource(R.drawable.ic_switch_capture_video);
                mProgressBar.setVisibility(View.INVISIBLE);
                toolbar.setTitle("Snap Photo");
            } else {
                capturePhoto.setVisibility(View.GONE);
                recordVideo.setVisibility(View.VISIBLE);
                toggleRecordMode.setImageResource(R.drawable.ic_switch_capture_photo);
                mProgressBar.setVisibility(View.VISIBLE);
                toolbar.setTitle("Record Video");
                recordVideo.setImageResource(R.drawable.ic_start_video);
            }

            // Flash control works only on the back camera of a device with a flash. Torch shares
            // the "on" icon because torch is video mode's on state.
            if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraView.getFacing() == CameraKit.Constants.FACING_BACK) {
                switch (cameraView.getFlash()) {
                    case CameraKit.Constants.FLASH_OFF:
                        toggleFlash.setImageResource(R.drawable.ic_flash_off);
                        break;
                    case CameraKit.Constants.FLASH_ON:
                        toggleFlash.setImageResource(R.drawable.ic_flash_on);
                        break;
                    case CameraKit.Constants.FLASH_AUTO:
                        toggleFlash.setImageResource(R.drawable.ic_flash_auto);
                        break;
                    case CameraKit.Constants.FLASH_TORCH:
                        toggleFlash.setImageResource(R.drawable.ic_flash_on);
                }
                toggleFlash.setEnabled(true);
            } else {
                toggleFlash.setEnabled(false);
                toggleFlash.setImageResource(R.drawable.ic_flash_off);
            }
        }
    }

    private void toggleGridOverlay() {
        boolean isOverlayVisible = cameraGridOverlay.getVisibility() == View.VISIBLE;
        if (isOverlayVisible) {
            cameraGridOverlay.setVisibility(View.GONE);
        } else {
            cameraGridOverlay.setVisibility(View.VISIBLE);
        }
        // Saves the new state so initialSetup can restore the overlay on a later resume.
        PersistenceController.getInstance().setEnabled("CameraGridOverlay", !isOverlayVisible);
    }

    private void toggleCameraFacing() {
        cameraView.toggleFacing();
        // Refreshed after flipping because flash availability depends on which way the camera
        // faces.
        configureButtonsForState();
    }

    /**
     * In photo mode the flash cycles off to auto to on and back to off; torch or any other value
     * also goes to off. In video mode it switches between off and torch.
     */
    private void toggleFlash() {
        if (recordMode == 0) {
            switch (cameraView.getFlash()) {
                case CameraKit.Constants.FLASH_OFF:
                    cameraView.setFlash(CameraKit.Constants.FLASH_AUTO);
                    break;
                case CameraKit.Constants.FLASH_AUTO:
                    cameraView.setFlash(CameraKit.Constants.FLASH_ON);
                    break;
                default:
                    cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
                    break;
            }
        } else {
            if (cameraView.getFlash() != CameraKit.Constants.FLASH_OFF) {
                cameraView.setFlash(CameraKit.Constants.FLASH_OFF);
            } else {
                cameraView.setFlash(CameraKit.Constants.FLASH_TORCH);
            }
        }
        configureButtonsForState();
    }

    /**
     * Flips the mode, resets the flash for it and closes then reopens the shutter to cover the
     * switch. The shutter callbacks refresh the controls again as it animates.
     */
    private void toggleCameraMode() {
        this.recordMode = this.recordMode == 0 ? 1 : 0;
        setDefaultFlashTypeForNewCamera();
        shutterView.closeAndOpenShutter();
        configureButtonsForState();
    }

    /**
     * A mission type with no media mapping does nothing. The skip flag is set before the picker
     * opens, so coming back from the picker does not start the camera.
     */
    private void browseCameraRoll() {
        MEDIA_TYPE mediaType = getMediaType();
        if (mediaType == null) {
            return;
        }

        this.pickMediaFromCameraRollUseCase = new PickMediaFromCameraRollUseCase(this, mediaType);

        skipNextCameraOpen = true;
        this.pickMediaFromCameraRollUseCase.pickMedia(new Function2<MEDIA_TYPE, Uri, Void>() {
            @Override
            public Void invoke(MEDIA_TYPE mediaType, Uri uri) {
                // Photos go to the crop editor and videos to the trim editor; the edited result
                // returns through mReceiver.
                switch (mediaType) {
                    case PHOTO:
                        launchCropPhotoActivity(uri);
                        break;
                    case VIDEO:
                        launchEditVideoActivity(uri);
                        break;
                }
                // allow the camera to open again shortly after launching the editor
                new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        skipNextCameraOpen = false;
                    }
                }, 300);
                return null;
            }
        }, new Function0<Void>() {
            @Override
            public Void invoke() {
                // On cancel the flag clears at once, so the next resume starts the camera again.
                skipNextCameraOpen = false;
                return null;
            }
        });
    }

    /**
     * Maps mission type 0, 1 and 2 to photo, video and both. Any other type gives null, which
     * browseCameraRoll treats as nothing to pick.
     */
    private MEDIA_TYPE getMediaType() {
        int missionType = mission.getType();
        switch (missionType) {
            case 0: {
                return MEDIA_TYPE.PHOTO;
            }
            case 1: {
                return MEDIA_TYPE.VIDEO;
            }
            case 2: {
                return MEDIA_TYPE.PHOTO_AND_VIDEO;
            }
        }
        return null;
    }

    /**
     * Set while a photo capture or recording runs so that safeCloseShutter leaves the shutter
     * open; cleared again in initialSetup.
     */
    private boolean blockShutterFromClosing = false;
    /**
     * Controls stay disabled after the capture request, which blocks a second capture or a mode
     * change until a later resume or shutter event refreshes them.
     */
    private void capturePhoto() {
        toggleGrid.setEnabled(false);
        toggleFlash.setEnabled(false);
        flipCamera.setEnabled(false);
        toggleRecordMode.setEnabled(false);
        capturePhoto.setEnabled(false);
        cameraRollButton.setEnabled(false);

        blockShutterFromClosing = true;
        cameraView.captureImage();
    }

    /**
     * isRecording is set before the camera confirms. The record button stays disabled until
     * onVideoStarted refreshes the controls, which re-enables it as a stop button.
     */
    private void startRecording() {
        Analytics.getInstance().trackDidStartRecordingVideo(CAMERA_ENGINE_NAME);
        recordVideo.setEnabled(false);
        flipCamera.setEnabled(false);

        isRecording = true;
        blockShutterFromClosing = true;
        recordVideo.setImageResource(R.drawable.ic_stop_video);

        cameraView.startRecordingVideo();
    }

    /**
     * Removes the pending progress tick. The button stays disabled until onVideoTaken or a failure
     * resets the state; isRecording is left true until setVideoParametersToDefaultState.
     */
    private void stopRecording() {
        recordVideo.setImageResource(R.drawable.ic_start_video);
        recordVideo.setEnabled(false);
        mHandler.removeCallbacks(updateRecordProgress);
        cameraView.stopRecordingVideo();
    }

    /**
     * Decodes the bytes with their EXIF rotation, passing whether the front camera took them. A
     * centered composition is then used with source 1.
     */
    public void handleOnPictureTaken(final byte[] picture) {
        int cameraFacing = cameraView.getFacing();
        Bitmap bitmap = ExifUtil.decodeBitmapWithRotation(picture, cameraFacing == CameraKit.Constants.FACING_FRONT);
        ImageCompositionFactory factory = new ImageCompositionFactory();
        ImageComposition composition = factory.makeCenterCompositionForBitmap(bitmap);
        launchSubmitPhotoEvidenceActivity(bitmap, 1, composition);
    }

    /**
     * Writes a JPEG at quality 100 to a new output file of media type 0. It returns null when no
     * file can be made, or after showing a toast when writing fails.
     */
    public File saveBitmapToFile(Bitmap bitmap) {
        File file = MissionUtil.getOutputMediaFile(0, false);
        if (file == null) return null;
        FileOutputStream fos;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100,
                    fos);
            fos.flush();
            fos.close();
            return file;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, "Image Capture Failed", Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Image Capture Failed", Toast.LENGTH_SHORT).show();
        }
        return null;
    }

    /**
     * Runs on the UI thread, where the progress handler lives. It records the start time and
     * schedules the first tick 50 ms later.
     */
    public void onVideoStarted() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                configureButtonsForState();
                recordingStartTime = System.currentTimeMillis();
                mHandler.postDelayed(updateRecordProgress, PROGRESS_UPDATE_INTERVAL);
            }
        });
    }

    /**
     * The camera's file is moved to a new output path for media type 1, chosen with the facing.
     * The file is checked before and after the rename; if either check fails, a toast is shown and
     * the state is reset.
     */
    public void onVideoTaken(File video) {
        Analytics.getInstance().trackDidFinishRecordingVideo(CAMERA_ENGINE_NAME, null, video);
        Analytics.getInstance().addContextForNextException("onVideoTaken");
        if (video == null || !video.exists()) {
            displayVideoFailedToast();
        } else {
            int facing = cameraView.getFacing();
            File newVideo = MissionUtil.getOutputMediaFile(1, false, facing == CameraKit.Constants.FACING_FRONT);
            Analytics.getInstance().addContextForNextException("video: " + video);
            Analytics.getInstance().addContextForNextException("newVideo: " + newVideo);
            MissionUtil.renameFile(video, newVideo);
            Analytics.getInstance().trackDidFinishRenamingFile(newVideo);
            if (newVideo == null || !newVideo.exists()) {
                displayVideoFailedToast();
            } else {
                Uri videoUri = Uri.fromFile(newVideo);
                VideoCompositionFactory factory = new VideoCompositionFactory(this);
                VideoComposition composition = factory.makeCenterCompositionForVideo(videoUri);
                // Source 1 means the video came straight from the camera, so no submission
                // metadata is built for it.
                launchSubmitVideoEvidenceActivity(videoUri, 1, composition);
            }
        }
    }

    /**
     * Logs the failure with the engine label, reports the exception, then resets through the toast
     * helper.
     */
    public void onVideoFailed(Exception e) {
        Analytics.getInstance().trackDidFinishRecordingVideo(CAMERA_ENGINE_NAME, e, null);
        Analytics.getInstance().recordException(e);
        displayVideoFailedToast();
    }

    /**
     * Shared by every failed video step. It posts to the UI thread, shows the message and restores
     * the idle controls.
     */
    public void displayVideoFailedToast() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MediaCaptureActivity.this, "Video failed. Please try again!", Toast.LENGTH_LONG).show();
                setVideoParametersToDefaultState();
                configureButtonsForState();
            }
        });
    }

    /**
     * Metadata is built only for camera-roll media (source 2), from the bitmap before composing.
     * The composed image is scaled with 720 and saved. If saving fails, this returns quietly
     * because saveBitmapToFile has already shown a toast.
     */
    private void launchSubmitPhotoEvidenceActivity(Bitmap bitmap, int mediaSource,
                                                   ImageComposition composition) {
        MediaSubmissionMetadata metadata = null;
        if (mediaSource == 2) {
            MediaSubmissionMetadataFactory metadataFactory = new MediaSubmissionMetadataFactory(this);
            metadata = metadataFactory.makeMetadata(bitmap, composition);
        }

        ComposeImageUseCase useCase = new ComposeImageUseCase(720);
        Bitmap composedImage = useCase.composeImage(bitmap, composition);
        File file = saveBitmapToFile(composedImage);
        if (file == null) {
            return;
        }
        Uri photoUri = Uri.fromFile(file);

        launchSubmitEvidenceActivity(0, mediaSource, photoUri, null, metadata, null);
    }

    /**
     * Builds a full-size thumbnail of the composed video with 720 and records whether it
     * succeeded. A failed thumbnail or save shows the video failure toast. The composition is
     * passed on with the video, while photos go without one.
     */
    private void launchSubmitVideoEvidenceActivity(Uri videoUri, int mediaSource,
                                                   VideoComposition composition) {
        Analytics.getInstance().addContextForNextException("launchSubmitVideoEvidenceActivity");
        Analytics.getInstance().addContextForNextException("videoUri: " + videoUri);
        Analytics.getInstance().addContextForNextException("mediaSource: " + mediaSource);

        GenerateThumbnailUseCase useCase = new GenerateThumbnailUseCase(this, videoUri);
        Bitmap thumbnail = useCase.generateFullSizeThumbnailFromAsset(composition, 720);
        Analytics.getInstance().trackDidGenerateVideoThumbnail(thumbnail != null, mediaSource);
        if (thumbnail == null) {
            displayVideoFailedToast();
            return;
        }

        File file = saveBitmapToFile(thumbnail);
        if (file == null) {
            displayVideoFailedToast();
            return;
        }
        Uri thumbnailUri = Uri.fromFile(file);
        MediaSubmissionMetadata metadata = null;
        if (mediaSource == 2) {
            MediaSubmissionMetadataFactory metadataFactory = new MediaSubmissionMetadataFactory(this);
            metadata = metadataFactory.makeMetadata(videoUri, composition);
        }
        launchSubmitEvidenceActivity(1, mediaSource, thumbnailUri, videoUri, metadata, composition);
    }

    /**
     * submissionType is 0 for a photo and 1 for a video. photoUri holds the composed image for
     * photos and the thumbnail for videos. Optional extras are added only when not null.
     */
    private void launchSubmitEvidenceActivity(int submissionType, int mediaSource, Uri photoUri,
                                              Uri videoUri, MediaSubmissionMetadata metadata,
                                              VideoComposition composition) {
        Intent intent = new Intent(this, SubmitEvidenceActivity.class)
                .putExtra("missionId", this.missionId)
                .putExtra("submissionType", submissionType)
                .putExtra("source", mediaSource);
        if (photoUri != null) {
            intent.putExtra("photoUri", photoUri);
        }
        if (videoUri != null) {
            intent.putExtra("videoUri", videoUri);
        }
        if (metadata != null) {
            intent.putExtra("metadata", metadata);
        }
        if (composition != null) {
            intent.putExtra("composition", composition);
        }
        startActivity(intent);
    }

    /**
     * The editor gets the picked media as intent data and reports back through the local broadcast
     * handled by mReceiver.
     */
    private void launchCropPhotoActivity(Uri uri) {
        startActivity(new Intent(this, PhotoCropActivity.class).setData(uri));
    }

    private void launchEditVideoActivity(Uri uri) {
        startActivity(new Intent(this, VideoCropAndTrimActivity.class).setData(uri));
    }

    /**
     * Each tick computes the elapsed share of the cap. For example, 15000 ms gives
     * (15000/30000)*100 = 50. At 30000 ms or more the value is capped at 100 and the recording
     * stops. Once isRecording is false, the tick stops rescheduling itself.
     */
    private final Runnable updateRecordProgress = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                videoDuration = System.currentTimeMillis() - recordingStartTime;
                int progress = Math.min((int) (((float) videoDuration / (float) MAX_VIDEO_DURATION) * 100), 100);
                mProgressBar.setProgress(progress);
                if (progress >= 100) {
                    stopRecording();
                } else {
                    mHandler.postDelayed(updateRecordProgress, PROGRESS_UPDATE_INTERVAL);
                }
            }
        }
    };

    /**
     * Camera callbacks may arrive off the UI thread, so the shutter view is touched only through
     * runOnUiThread.
     */
    public void safeOpenShutter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterView.openShutter();
            }
        });
    }

    public void safeCloseShutter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Skipped while a capture or recording holds the block, so the preview is not
                // covered mid-capture.
                if (!blockShutterFromClosing) shutterView.closeShutter();
            }
        });
    }

    @Override
    public void shutterClosed() { }

    /**
     * Both open and animating refresh the controls. During animation isOpen is false, so every
     * control is disabled until the shutter finishes opening.
     */
    @Override
    public void shutterOpen() {
        configureButtonsForState();
    }

    @Override
    public void shutterAnimating() {
        configureButtonsForState();
    }
}
