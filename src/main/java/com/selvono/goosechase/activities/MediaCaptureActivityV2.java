/*
 * Runs the camera screen where a user captures a photo or video for a mission, or picks one from
 * the camera roll, and forwards the result to the evidence submission screen. onCreate loads the
 * mission, sets the capture mode from its type and wires a CameraView listener. That listener's
 * callbacks drive the shutter animation, picture and video handling, and error reporting.
 * configureButtonsForState recomputes which controls are enabled from three pieces of shared
 * state: whether the shutter is open, isRecording and recordMode. Captured pictures are cropped
 * and saved as a JPEG, captured videos get a saved thumbnail, and both end in
 * launchSubmitEvidenceActivity; camera-roll picks first pass through an edit screen whose finish
 * arrives as a local broadcast.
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
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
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
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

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
import com.otaliastudios.cameraview.BitmapCallback;
import com.otaliastudios.cameraview.CameraException;
import com.otaliastudios.cameraview.CameraListener;
import com.otaliastudios.cameraview.CameraOptions;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.PictureResult;
import com.otaliastudios.cameraview.VideoResult;
import com.otaliastudios.cameraview.controls.Audio;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.otaliastudios.cameraview.controls.Mode;
import com.otaliastudios.cameraview.gesture.Gesture;
import com.otaliastudios.cameraview.gesture.GestureAction;
import com.otaliastudios.cameraview.markers.DefaultAutoFocusMarker;
import com.otaliastudios.cameraview.size.Size;
import com.otaliastudios.cameraview.size.SizeSelector;
import com.otaliastudios.cameraview.size.SizeSelectors;

import org.jetbrains.annotations.NotNull;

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

import pub.devrel.easypermissions.EasyPermissions;

/**
 * Acts as its own click handler for every control, as the EasyPermissions callback target for the
 * request made in initialPermissionsConfig, and as the ShutterView listener, so changes in shutter
 * state re-enable or disable the controls.
 */
public class MediaCaptureActivityV2 extends GooseChaseActivity implements View.OnClickListener, EasyPermissions.PermissionCallbacks, ShutterView.ShutterListener {

    /**
     * Engine label attached to each video start, finish and error analytics event.
     */
    private static final String CAMERA_ENGINE_NAME = "camera_v2";
    /**
     * Intent extra read in onCreate. When it is false, the activity opens, closes and destroys the
     * CameraView itself instead of giving it a lifecycle owner; a missing extra reads as false.
     */
    public static final String AUTOMATIC_CAMERA_VIEW_LIFECYCLE_MANAGEMENT_ENABLED_KEY = "automaticCameraViewLifecycleManagementEnabled";
    private static final String TAG = "MediaCaptureActivityV2";

    /**
     * It is possible to create a sizeSelector that is not associated with a specific collection
     * of params, and that can be applied both to preview stream, photo capture and video capture.
     * SizeSelector is an interface, so just create an implementation as usual.
     */
    SizeSelector preferredPhotoSizeSelector = SizeSelectors.and(
            SizeSelectors.minWidth(720),
            SizeSelectors.minHeight(720),
            SizeSelectors.smallest() // Pick the smallest ones above this minimum
    );

    /**
     * Same constraint as the photo selector, the smallest size with both sides at least 720, kept
     * as a separate object and applied to video capture in onCreate.
     */
    SizeSelector preferredVideoSizeSelector = SizeSelectors.and(
            SizeSelectors.minWidth(720),
            SizeSelectors.minHeight(720),
            SizeSelectors.smallest() // Pick the smallest ones above this minimum
    );

    /**
     * Recording limit in milliseconds; updateRecordProgress stops recording once elapsed time
     * reaches it, so 30000 allows 30 seconds.
     */
    private static final int MAX_VIDEO_DURATION = 30000;
    /**
     * Delay in milliseconds between progress bar updates, so a full-length recording takes about
     * 30000 / 50 = 600 ticks.
     */
    private static final int PROGRESS_UPDATE_INTERVAL = 50;

    private ShutterView shutterView;
    private CameraView cameraView;

    private ImageView toggleGrid;
    private ImageView flipCamera;
    private ImageView toggleFlash;
    private ImageView toggleRecordMode;
    private ImageView capturePhoto;
    private ImageView recordVideo;
    private ImageView cameraRollButton;

    private Toolbar toolbar;

    private Mission mission;
    private String missionId;

    /**
     * 0 means picture mode and 1 means video mode. It is set from the mission type and flipped by
     * toggleCameraMode, and it chooses which capture button shows, the flash cycle and what the
     * volume keys do.
     */
    private int recordMode;
    /**
     * True from startRecording until setVideoParametersToDefaultState resets it; it gates the
     * progress runnable and the start-or-stop choice on the record button and volume keys.
     */
    private boolean isRecording = false;
    private ProgressBar mProgressBar;
    private Handler mHandler;
    /**
     * Wall-clock start set in onVideoStarted once the camera reports that recording has begun; the
     * progress runnable measures elapsed time from it.
     */
    private long recordingStartTime;

    /**
     * Makes the mode and default flash setup in initialSetup run only on the first onResume, so a
     * later resume keeps the mode and flash the user chose.
     */
    private boolean hasInitialSetup = false;
    /**
     * Set once the permission request is denied, so onResume does not ask again while the activity
     * is finishing.
     */
    private boolean permissionsDeclined = false;

    /**
     * While true, a camera-closed callback leaves the shutter open. It is set when a photo or
     * video capture begins and cleared in initialSetup on the next resume.
     */
    private boolean blockShutterFromClosing = false;

    /**
     * Holds the use case from the latest camera-roll launch so onActivityResult can hand the
     * result to it.
     */
    private PickMediaFromCameraRollUseCase pickMediaFromCameraRollUseCase;
    private CheckIfCameraRollUploadsIsEnabledUseCase checkIfCameraRollUploadsIsEnabledUseCase;

    /**
     * Mirrors the intent extra: true binds the CameraView to this activity's lifecycle, and false
     * makes onResume, onPause and onDestroy drive it.
     */
    private boolean automaticCameraViewLifecycleManagementEnabled = true;

    private static final DateFormat df = new SimpleDateFormat("hh:mm:ss.SSSSSS");

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Analytics.getInstance().addContextForNextException("MediaCaptureActivityV2");

        setContentView(R.layout.layout_media_capture_v2);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Ensure Current Game is valid
        if (application.getCurrentGame() == null) {
            finish();
            return;
        }

        Bundle intentExtras = getIntent().getExtras();

        // mission is used right after the lookup without a null check, so callers must pass the id
        // of a Mission that exists in Realm.
        String missionId = intentExtras.getString("missionId");

        final MediaCaptureActivityV2 self = this;
        // Loads the first Mission with a matching id; its type drives the capture mode, the
        // permissions asked for and the camera-roll media type.
        mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
        this.missionId = mission.getId();

        automaticCameraViewLifecycleManagementEnabled = intentExtras.getBoolean(AUTOMATIC_CAMERA_VIEW_LIFECYCLE_MANAGEMENT_ENABLED_KEY);

        cameraView = findViewById(R.id.cameraView);
        shutterView = findViewById(R.id.shutterView);

        toggleGrid = findViewById(R.id.toggleGrid);
        flipCamera = findViewById(R.id.flipCamera);
        toggleFlash = findViewById(R.id.toggleFlash);

        capturePhoto = findViewById(R.id.button_capture_photo);
        recordVideo = findViewById(R.id.button_record_video);

        toggleRecordMode = findViewById(R.id.button_switch_modes);
        mProgressBar = findViewById(R.id.mediaProgressBar);

        cameraRollButton = findViewById(R.id.button_camera_roll);

        // Mission type 0 allows pictures only, so audio is turned off and the mode switch hidden;
        // type 1 allows video only; type 2 starts in picture mode and keeps the mode switch. Any
        // other value leaves recordMode at 0 and the CameraView mode unchanged.
        switch (mission.getType()) {
            case 0:
                recordMode = 0;
                toggleRecordMode.setVisibility(View.GONE);
                cameraView.setMode(Mode.PICTURE);
                cameraView.setAudio(Audio.OFF);
                break;
            case 1:
                recordMode = 1;
                toggleRecordMode.setVisibility(View.GONE);
                cameraView.setMode(Mode.VIDEO);
                break;
            case 2:
                recordMode = 0;
                cameraView.setMode(Mode.PICTURE);
                break;
        }

        capturePhoto.setOnClickListener(this);
        recordVideo.setOnClickListener(this);
        toggleGrid.setOnClickListener(this);
        toggleRecordMode.setOnClickListener(this);
        toggleFlash.setOnClickListener(this);
        shutterView.setShutterListener(this);
        cameraRollButton.setOnClickListener(this);

        cameraView.setAutoFocusMarker(new DefaultAutoFocusMarker());
        // Tapping the preview runs an autofocus at the tap point, with the default marker drawn
        // there.
        cameraView.mapGesture(Gesture.TAP, GestureAction.AUTO_FOCUS);

        /*
         * PreviewStreamSize describes the resolution at which we process frames for preview.
         * PictureSize describes the resolution that we encode/save for the user at the end.
         *
         * Each size is the smallest one that is at least 720x720; the available and filtered
         * sizes are logged for diagnostics.
         */
        cameraView.setPreviewStreamSize(SizeSelectors.and(makeSizeSelectorSpy("setPreviewStreamSize available sizes"), preferredPhotoSizeSelector, makeSizeSelectorSpy("setPreviewStreamSize filtered sizes")));
        cameraView.setPictureSize(SizeSelectors.and(makeSizeSelectorSpy("setPictureSize available sizes"), preferredPhotoSizeSelector, makeSizeSelectorSpy("setPictureSize filtered sizes")));
        // Each chain puts a logging spy on both sides of the real selector, so the report shows
        // the sizes offered and the sizes left after filtering.
        cameraView.setVideoSize(SizeSelectors.and(makeSizeSelectorSpy("setVideoSize available sizes"), preferredVideoSizeSelector, makeSizeSelectorSpy("setVideoSize filtered sizes")));

        // Forwards camera callbacks to methods of this activity: open and close drive the shutter
        // animation, picture and video results go to submission, and errors go to analytics and a
        // toast.
        cameraView.addCameraListener(new CameraListener() {
            @Override
            public void onCameraOpened(CameraOptions options) {
                self.safeOpenShutter();
            }

            @Override
            public void onCameraClosed() {
                self.safeCloseShutter();
            }

            @Override
            public void onCameraError(@NonNull CameraException exception) {
                self.onCameraError(exception);
            }

            @Override
            public void onPictureTaken(PictureResult result) {
                self.handleOnPictureTaken(result);
            }

            @Override
            public void onVideoTaken(VideoResult result) {
                self.onVideoTaken(result);
            }

            @Override
            public void onVideoRecordingStart() {
                self.onVideoStarted();
            }
        });

        // Automatic mode lets the CameraView open and close with this activity's lifecycle;
        // otherwise onResume, onPause and onDestroy manage it by hand.
        if (automaticCameraViewLifecycleManagementEnabled) {
            cameraView.setLifecycleOwner(this);
        }

        // Programmatically set the height of the buttons layout to fill the space left below
        // the camera view and the secondary camera actions.
        LinearLayout root = findViewById(R.id.root);
        final RelativeLayout captureWindowWrapper = findViewById(R.id.captureWindowWrapper);
        final LinearLayout buttonsLayout = findViewById(R.id.buttonsLayout);
        root.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removes itself first, so the height is adjusted once, after the first layout
                // pass, and not on every later layout.
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                int rootHeight = root.getHeight();
                int secondaryActionsHeight = findViewById(R.id.secondaryCameraActions).getHeight();

                int cameraViewHeight;

                // When the capture window is taller than it is wide, treat the camera view as
                // square and give the buttons the remaining height.
                if (captureWindowWrapper.getHeight() > captureWindowWrapper.getWidth()) {
                    cameraViewHeight = cameraView.getWidth();

                    ViewGroup.LayoutParams params = buttonsLayout.getLayoutParams();
                    // Example: a root height of 1920, a camera width of 1080 and secondary actions
                    // of 200 give the buttons layout 1920 - 1080 - 200 = 640.
                    params.height = rootHeight - cameraViewHeight - secondaryActionsHeight;
                    buttonsLayout.setLayoutParams(params);
                }
            }
        });

        // Hidden until the asynchronous check below reports that camera-roll uploads are enabled
        // for this mission.
        cameraRollButton.setVisibility(View.GONE);

        checkIfCameraRollUploadsIsEnabledUseCase = new CheckIfCameraRollUploadsIsEnabledUseCase(getApplicationContext());
        checkIfCameraRollUploadsIsEnabledUseCase.isCameraRollUploadsEnabled(mission, new CheckIfCameraRollUploadsIsEnabledUseCase.Callback() {
            @Override
            public void onFinished(boolean enabled) {
                cameraRollButton.setVisibility(enabled ? View.VISIBLE : View.GONE);
            }
        });

        // Register for when the photo edit screen is done.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("PhotoCropActivityDidFinishEditingAction"));

        // Register for when the video edit screen is done.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, new IntentFilter("VideoCropAndTrimActivityDidFinishEditingAction"));

    }

    /**
     * Builds a pass-through selector that logs the candidate list with the given label and
     * attaches it to the next exception report. It returns the list unchanged, so it can sit
     * before and after a real selector to record both input and result.
     */
    SizeSelector makeSizeSelectorSpy(String tag) {
        return new SizeSelector() {
            @NotNull
            @Override
            public List<Size> select(@NotNull List<Size> list) {
                String str = tag + ": " + list;
                Log.d(TAG, str);
                Analytics.getInstance().addContextForNextException(str);
                return list;
            }
        };
    }

    /**
     * Runs on every return to the screen, including after the submit and edit screens. It
     * re-enables the controls, clears the shutter block and asks for any missing permission.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Runs before configureButtonsForState because it resets isRecording, which that method
        // reads to choose the button state.
        initialSetup();
        configureButtonsForState();

        if (!permissionsDeclined) {
            initialPermissionsConfig();
        }

        if (!automaticCameraViewLifecycleManagementEnabled) {
            // Reopen the camera after a short delay.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    cameraView.open();
                }
            }, 50);
        }

    }

    @Override
    protected void onPause() {
        super.onPause();

        // Manual mode closes the camera on every pause, matching the reopen in onResume.
        if (!automaticCameraViewLifecycleManagementEnabled) {
            cameraView.close();
        }
    }

    @Override
    protected void onDestroy() {
        // A single unregister removes the receiver for both actions it was registered under in
        // onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        super.onDestroy();

        if (!automaticCameraViewLifecycleManagementEnabled) {
            if (cameraView != null) {
                cameraView.destroy();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // The pick from camera roll use case creates a new instance for each launch,
        // so we need to make sure we pass the result to the correct instance for processing.
        if (pickMediaFromCameraRollUseCase != null && requestCode == pickMediaFromCameraRollUseCase.getRequestCode()) {
            pickMediaFromCameraRollUseCase.handleResult(resultCode, data);
        }
    }

    /**
     * Receives the local broadcasts that the photo crop and video trim screens send when editing
     * ends, and routes each one by its action.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            if (intent.getAction().equals("PhotoCropActivityDidFinishEditingAction")) {
                handlePhotoEditResult(intent);
            }

            if (intent.getAction().equals("VideoCropAndTrimActivityDidFinishEditingAction")) {
                handleVideoEditResult(intent);
            }

        }
    };

    /**
     * Decodes the edited photo from its content URI and submits it with media source 2 and the
     * composition sent by the crop screen; a broadcast without a uri is ignored.
     */
    private void handlePhotoEditResult(Intent intent) {
        Uri photoUri = intent.getParcelableExtra("uri");
        if (photoUri == null) return;

        ImageComposition photoComposition = intent.getParcelableExtra("composition");

        ImageUtil imageUtil = new ImageUtil(this);
        Bitmap bitmap = imageUtil.loadContentImage(photoUri);
        launchSubmitPhotoEvidenceActivity(bitmap, 2, photoComposition);
    }

    /**
     * Hands the edited video and its composition straight to submission with media source 2, after
     * adding the uri to the next exception report.
     */
    private void handleVideoEditResult(Intent intent) {
        Uri videoUri = intent.getParcelableExtra("uri");
        VideoComposition videoComposition = intent.getParcelableExtra("composition");

        Analytics.getInstance().addContextForNextException("handleVideoEditResult");
        Analytics.getInstance().addContextForNextException("videoUri: " + videoUri);

        launchSubmitVideoEvidenceActivity(videoUri, 2, videoComposition);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Asks for camera and storage, plus microphone for any mission type other than 0, and only
     * when at least one of them is not yet granted. The request uses code 7, which
     * onPermissionsDenied checks.
     */
    private void initialPermissionsConfig() {
        List<String> permissions = new ArrayList<>();
        boolean audioRequired = (mission.getType() != 0);
        String permissionRationale = getString(audioRequired ? R.string.alertCameraMicrophoneStoragePermissionRationale : R.string.alertCameraStoragePermissionRationale);

        /*
         * Required Permissions:
         *  - Camera
         *  - Storage
         *  - Microphone, unless the mission is photo only
         */
        permissions.add(Manifest.permission.CAMERA);
        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (audioRequired) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        String[] perms = permissions.toArray(new String[0]);

        if (permissions.size() > 0 && !EasyPermissions.hasPermissions(this, perms)) {
            EasyPermissions.requestPermissions(this, permissionRationale, 7, perms);
        }
    }

    /**
     * Forwards the system result to EasyPermissions, which then calls onPermissionsGranted or
     * onPermissionsDenied on this activity.
     */
    @Override
    public void onRequestPermissionsResult(int req, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(req, permissions, results);
        EasyPermissions.onRequestPermissionsResult(req, permissions, results, this);
    }

    @Override
    public void onPermissionsGranted(int req, List<String> perms) {

    }

    /**
     * Any denial of request 7 ends the activity. A permanent denial first shows a dialog naming
     * the denied kinds and finishes on OK; an ordinary denial shows a toast and finishes at once.
     */
    @Override
    public void onPermissionsDenied(int req, List<String> perms) {
        if (req == 7) {
            // Set before finishing, so a resume in between does not start another request.
            permissionsDeclined = true;

            if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {

                // Deny Permanently
                List<String> requiredPermissions = new ArrayList<>();

                if (perms.contains(Manifest.permission.CAMERA)) {
                    requiredPermissions.add(getString(R.string.permissionTypeCamera));
                }

                if (perms.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    requiredPermissions.add(getString(R.string.permissionTypeStorage));
                }

                if (perms.contains(Manifest.permission.RECORD_AUDIO)) {
                    requiredPermissions.add(getString(R.string.permissionTypeMicrophone));
                }

                // For example, a denied camera and microphone give their two string labels joined
                // with " + ", which fills the dialog message.
                String requiredPermissionsString = TextUtils.join(" + ", requiredPermissions);

                new AlertDialog.Builder(this)
                        .setTitle(R.string.alertTitlePermissionsDeclined)
                        .setMessage(getString(R.string.alertMessagePermissionDeclined, requiredPermissionsString))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                finish();
                            }
                        })
                        .show();

            } else {

                // Request Permissions -> Deny
                Toast.makeText(this, R.string.toastRequiredPermissionDeclined, Toast.LENGTH_SHORT).show();
                finish();

            }

        }
    }

    /**
     * Dispatches by comparing the clicked view with each stored control; the record button starts
     * or stops depending on isRecording.
     */
    @Override
    public void onClick(View v) {

        if (v == capturePhoto) {
            capturePhoto();
        } else if (v == recordVideo) {
            if (isRecording) {
                stopRecording();
            } else {
                startRecording();
            }
        } else if (v == toggleGrid) {
            toggleGridOverlay();
        } else if (v == flipCamera) {
            toggleCameraFacing();
        } else if (v == toggleFlash) {
            toggleFlash();
        } else if (v == toggleRecordMode) {
            toggleCameraMode();
        } else if (v == cameraRollButton) {
            browseCameraRoll();
        }

    }

    /**
     * Volume keys act as a shutter. In picture mode they take a photo, and in video mode they
     * start or stop recording, each only while its button is enabled. Other keys go to the
     * superclass, and the method returns true for every key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) {
            super.onKeyDown(keyCode, event);
        } else {

            if (recordMode == 0 && capturePhoto.isEnabled()) {
                capturePhoto();
            } else if (recordMode == 1 && recordVideo.isEnabled()) {
                if (isRecording) {
                    stopRecording();
                } else {
                    startRecording();
                }
            }

        }

        return true;
    }

    /**
     * Runs on each resume. It restores the saved grid choice, lets the facing toggle work only
     * with more than one camera, resets the recording state and enables the capture controls.
     */
    private void initialSetup() {

        // The grid choice persists under the CameraGridOverlay key, defaulting to off when nothing
        // is saved.
        if (PersistenceController.getInstance().isEnabled("CameraGridOverlay", false)) {
            cameraView.setGrid(Grid.DRAW_3X3);
        } else {
            cameraView.setGrid(Grid.OFF);
        }

        // Uses the Camera API only to count cameras. With a single camera the flip button stays
        // disabled and never gets a click listener.
        if (Camera.getNumberOfCameras() > 1) {
            flipCamera.setOnClickListener(this);
            flipCamera.setEnabled(true);
        } else {
            flipCamera.setEnabled(false);
        }

        // Repeats the mode setup from onCreate on the first resume only, then picks the default
        // flash for that mode and facing.
        if (!hasInitialSetup) {
            switch (mission.getType()) {
                case 0:
                    recordMode = 0;
                    toggleRecordMode.setVisibility(View.GONE);
                    cameraView.setMode(Mode.PICTURE);
                    cameraView.setAudio(Audio.OFF);
                    break;
                case 1:
                    recordMode = 1;
                    toggleRecordMode.setVisibility(View.GONE);
                    cameraView.setMode(Mode.VIDEO);
                    break;
                case 2:
                    recordMode = 0;
                    cameraView.setMode(Mode.PICTURE);
                    break;
            }

            setDefaultFlashTypeForNewCamera();
        }

        setVideoParametersToDefaultState();

        toggleGrid.setEnabled(true);
        toggleFlash.setEnabled(true);
        toggleRecordMode.setEnabled(true);

        capturePhoto.setEnabled(true);
        recordVideo.setEnabled(true);

        // Marks setup as done and clears the shutter block, so a camera close after this resume
        // can close the shutter again.
        hasInitialSetup = true;
        blockShutterFromClosing = false;
    }

    /**
     * Resets the progress bar and timers and replaces the Handler. A progress callback still
     * queued on the old Handler finds isRecording false and does nothing.
     */
    private void setVideoParametersToDefaultState() {
        mProgressBar.setProgress(0);
        recordingStartTime = 0;
        videoDuration = 0;
        isRecording = false;
        mHandler = new Handler();
    }

    /**
     * Flash is off when the device has no flash, when the front camera is active or when in video
     * mode. Otherwise a torch carried over from video mode is turned off, and any other state
     * becomes auto.
     */
    private void setDefaultFlashTypeForNewCamera() {

        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) || cameraView.getFacing() == Facing.FRONT || recordMode == 1) {
            cameraView.setFlash(Flash.OFF);
        } else {
            // Turn off a torch left over from video mode, otherwise default to Auto,
            // which lets the camera decide based on the current lighting conditions.
            if (cameraView.getFlash() == Flash.TORCH) {
                cameraView.setFlash(Flash.OFF);
            } else {
                cameraView.setFlash(Flash.AUTO);
            }

        }

    }

    /**
     * Derives the control state from the shutter and recording state. A shutter that is not open
     * disables everything. While recording, only the grid, photo and record buttons stay usable.
     * Otherwise the visible capture button, mode icon, progress bar and title follow recordMode.
     */
    private void configureButtonsForState() {
        boolean shutterOpen = shutterView.isOpen();

        if (!shutterOpen) {
            toggleGrid.setEnabled(false);
            flipCamera.setEnabled(false);
            toggleFlash.setEnabled(false);
            toggleRecordMode.setEnabled(false);
            capturePhoto.setEnabled(false);
            recordVideo.setEnabled(false);
            cameraRollButton.setEnabled(false);
        } else if (isRecording) {
            toggleGrid.setEnabled(true);
            flipCamera.setEnabled(false);
            toggleFlash.setEnabled(false);
            toggleRecordMode.setEnabled(false);
            capturePhoto.setEnabled(true);
            recordVideo.setEnabled(true);
            cameraRollButton.setEnabled(false);

            recordVideo.setImageResource(R.drawable.ic_stop_video);
        } else {
            toggleGrid.setEnabled(true);
            // Rechecks the camera count here because the recording and closed-shutter branches
            // disable the flip button.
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
                toolbar.setTitle(R.string.mediaCaptureActivityPhoto);
            } else {
                capturePhoto.setVisibility(View.GONE);

                recordVideo.setVisibility(View.VISIBLE);
                toggleRecordMode.setImageResource(R.drawable.ic_switch_capture_photo);
                mProgressBar.setVisibility(View.VISIBLE);
                toolbar.setTitle(R.string.mediaCaptureActivityVideo);

                recordVideo.setImageResource(R.drawable.ic_start_video);
            }

            // Update the flash button after a short delay so it reflects the flash state
            // CameraView ends up with.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    configureFlashButtonForState();
                }
            }, 10);
        }

    }

    /**
     * Shows the icon for the current flash state only on a back camera with flash hardware, with
     * TORCH and ON sharing the on icon; otherwise the button is disabled and shows the off icon.
     */
    private void configureFlashButtonForState() {

        if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) && cameraView.getFacing() == Facing.BACK) {

            switch (cameraView.getFlash()) {
                case OFF:
                    toggleFlash.setImageResource(R.drawable.ic_flash_off);
                    break;
                case TORCH:
                case ON:
                    toggleFlash.setImageResource(R.drawable.ic_flash_on);
                    break;
                case AUTO:
                    toggleFlash.setImageResource(R.drawable.ic_flash_auto);
                    break;
            }
            toggleFlash.setEnabled(true);

        } else {
            toggleFlash.setEnabled(false);
            toggleFlash.setImageResource(R.drawable.ic_flash_off);
        }

    }

    /**
     * Flips the grid between off and 3x3 and saves the new choice, which initialSetup restores on
     * the next resume.
     */
    private void toggleGridOverlay() {

        // True when the grid is currently off, meaning this tap should turn it on.
        boolean shouldEnableOverlay = !(cameraView.getGrid() != Grid.OFF);
        if (!shouldEnableOverlay) {
            Analytics.getInstance().addContextForNextException("cameraView.setGrid(Grid.OFF);");
            cameraView.setGrid(Grid.OFF);
        } else {
            Analytics.getInstance().addContextForNextException("cameraView.setGrid(Grid.DRAW_3X3);");
            cameraView.setGrid(Grid.DRAW_3X3);
        }

        PersistenceController.getInstance().setEnabled("CameraGridOverlay", shouldEnableOverlay);

    }

    /**
     * Switches between front and back cameras and recomputes the controls. When the shutter is
     * open and nothing is recording, that recompute includes the delayed flash icon update for the
     * new facing.
     */
    private void toggleCameraFacing() {
        Analytics.getInstance().addContextForNextException("toggleCameraFacing");
        cameraView.toggleFacing();
        configureButtonsForState();
    }

    /**
     * Cycles the flash per mode. In picture mode OFF goes to AUTO, AUTO to ON, and ON or TORCH
     * back to OFF. In video mode OFF goes to TORCH and any other state to OFF.
     */
    private void toggleFlash() {

        if (recordMode == 0) {

            switch (cameraView.getFlash()) {
                case ON:
                case TORCH:
                    cameraView.setFlash(Flash.OFF);
                    break;
                case AUTO:
                    cameraView.setFlash(Flash.ON);
                    break;
                case OFF:
                    cameraView.setFlash(Flash.AUTO);
                    break;
            }

        } else {

            switch (cameraView.getFlash()) {
                case OFF:
                    cameraView.setFlash(Flash.TORCH);
                    break;

                default:
                    cameraView.setFlash(Flash.OFF);
                    break;
            }

        }
        configureButtonsForState();
    }

    /**
     * Switches between picture and video mode, then resets the flash to the default for the new
     * mode before the shutter animation and button refresh.
     */
    private void toggleCameraMode() {

        if (recordMode == 0) {
            Analytics.getInstance().addContextForNextException("cameraView.setMode(Mode.VIDEO);");

            recordMode = 1;
            cameraView.setMode(Mode.VIDEO);
        } else {
            Analytics.getInstance().addContextForNextException("cameraView.setMode(Mode.PIC);");

            recordMode = 0;
            cameraView.setMode(Mode.PICTURE);
        }

        setDefaultFlashTypeForNewCamera();

        shutterView.closeAndOpenShutter();

        configureButtonsForState();
    }

    /**
     * Launches the camera-roll picker for the mission's media type and does nothing for an unknown
     * type. A picked photo goes to the crop screen and a picked video to the trim screen; both
     * success and cancel are tracked.
     */
    private void browseCameraRoll() {
        MEDIA_TYPE type = getMediaType();
        if (type == null) return;

        // A new use case is created for each launch and kept, so onActivityResult reaches this
        // one.
        pickMediaFromCameraRollUseCase = new PickMediaFromCameraRollUseCase(this, type);
        pickMediaFromCameraRollUseCase.pickMedia(new Function2<MEDIA_TYPE, Uri, Void>() {
            @Override
            public Void invoke(MEDIA_TYPE mediaType, Uri uri) {
                switch (mediaType) {
                    case PHOTO:
                        launchCropPhotoActivity(uri);
                        break;
                    case VIDEO:
                        launchEditVideoActivity(uri);
                        break;
                }
                Analytics.getInstance().trackPickMediaFromCameraRollUseCaseCallback(true, uri, mediaType);
                return null;
            }
        }, new Function0<Void>() {
            @Override
            public Void invoke() {
                Analytics.getInstance().trackPickMediaFromCameraRollUseCaseCallback(false, null, null);
                return null;
            }
        });
    }

    /**
     * Maps mission type 0, 1 and 2 to photo, video and both; any other value yields null.
     */
    private MEDIA_TYPE getMediaType() {
        int missionType = mission.getType();
        switch (missionType) {
            case 0:
                return MEDIA_TYPE.PHOTO;
            case 1:
                return MEDIA_TYPE.VIDEO;
            case 2:
                return MEDIA_TYPE.PHOTO_AND_VIDEO;
            default:
                return null;
        }
    }

    /**
     * Disables the other controls while the picture is taken and blocks the shutter from closing;
     * the result reaches handleOnPictureTaken through the camera listener.
     */
    private void capturePhoto() {

        toggleGrid.setEnabled(false);
        toggleFlash.setEnabled(false);
        flipCamera.setEnabled(false);
        toggleRecordMode.setEnabled(false);
        capturePhoto.setEnabled(false);
        cameraRollButton.setEnabled(false);

        blockShutterFromClosing = true;

        setCameraSounds();

        cameraView.takePicture();

    }

    private void setCameraSounds() {

        // Setup camera sounds (swallowing exceptions as there's no guarantee of them working).
        AudioManager audio = null;
        try {
            audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        } catch (Exception e) {
            // Ignored; handled by the null check below.
        }

        if (audio == null) return;

        // Play camera sounds only when the ringer is in normal mode.
        boolean ringerModeSound = audio.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;

        // Writes the setting only when it differs from what the CameraView already has.
        if (ringerModeSound != cameraView.getPlaySounds()) {
            cameraView.setPlaySounds(ringerModeSound);
        }

    }

    /**
     * Marks recording as started before the camera confirms it, blocks the shutter from closing
     * and swaps in the stop icon; the progress timer starts later, in onVideoStarted.
     */
    private void startRecording() {

        Analytics.getInstance().trackDidStartRecordingVideo(CAMERA_ENGINE_NAME);

        recordVideo.setEnabled(false);
        flipCamera.setEnabled(false);

        isRecording = true;
        blockShutterFromClosing = true;

        recordVideo.setImageResource(R.drawable.ic_stop_video);

        // MissionUtil supplies the output file with type 1; the finished recording comes back in
        // onVideoTaken.
        File outputFileMedia = MissionUtil.getOutputMediaFile(1, false);
        cameraView.takeVideo(outputFileMedia);
    }

    /**
     * Removes the progress timer before asking the camera to stop, and disables the record button
     * until a result or error resets the controls.
     */
    private void stopRecording() {
        recordVideo.setImageResource(R.drawable.ic_start_video);
        recordVideo.setEnabled(false);
        mHandler.removeCallbacks(updateRecordProgress);
        cameraView.stopVideo();
    }

    /**
     * Decodes the picture into a bitmap asynchronously, centers a default composition on it and
     * submits it as media source 1, the value both capture paths use.
     */
    public void handleOnPictureTaken(@NonNull final PictureResult result) {

        result.toBitmap(new BitmapCallback() {
            @Override
            public void onBitmapReady(final Bitmap bitmap) {

                ImageCompositionFactory compositionFactory = new ImageCompositionFactory();
                final ImageComposition composition = compositionFactory.makeCenterCompositionForBitmap(bitmap);

                launchSubmitPhotoEvidenceActivity(bitmap, 1, composition);
            }
        });

    }

    /**
     * Save a bitmap to a file as a JPEG.
     *
     * @param output the bitmap that should be saved
     * @return A file containing the bitmap data, or null if it could not be saved.
     */
    public
    @Nullable
    File saveBitmapToFile(@NonNull Bitmap output) {
        // A null file from MissionUtil means there is nowhere to save, and callers treat a null
        // return as failure.
        File pictureFile = MissionUtil.getOutputMediaFile(0, false);
        if (pictureFile == null) return null;

        try {
            FileOutputStream fos = new FileOutputStream(pictureFile);

            // Encodes as JPEG at quality 100, and the stream is flushed and closed before the file
            // is returned.
            output.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();

            return pictureFile;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toastImageCaptureFailed, Toast.LENGTH_SHORT).show();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, R.string.toastImageCaptureFailed, Toast.LENGTH_SHORT).show();
        }

        return null;
    }

    /**
     * Posts to the UI thread: it refreshes the controls for the recording state, records the start
     * time and schedules the first progress tick.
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
     * Checks the recorded file and reports the outcome to analytics. An exception while reading
     * it, or a missing file, shows the failure toast, which also resets recording. A valid file is
     * submitted with a centered composition as media source 1.
     */
    public void onVideoTaken(VideoResult result) {

        Analytics.getInstance().addContextForNextException("onVideoTaken");

        File file = null;

        try {
            file = result.getFile();
        } catch (Exception e) {
            // Record the failure and let the user know.
            Analytics.getInstance().recordException(e);
            Analytics.getInstance().trackDidFinishRecordingVideo(CAMERA_ENGINE_NAME, e, null);

            displayVideoFailedToast();
            return;
        }

        Analytics.getInstance().trackDidFinishRecordingVideo(CAMERA_ENGINE_NAME, null, file);

        if (file == null || !file.exists()) {
            displayVideoFailedToast();
        } else {
            Uri videoUri = Uri.fromFile(file);

            VideoCompositionFactory compositionFactory = new VideoCompositionFactory(this);
            final VideoComposition composition = compositionFactory.makeCenterCompositionForVideo(videoUri);

            launchSubmitVideoEvidenceActivity(videoUri, 1, composition);
        }

    }

    /**
     * Any camera error, not only one during recording, is logged as a failed video and shows the
     * video failure toast, which also resets the recording state and controls.
     */
    public void onCameraError(Exception e) {
        Analytics.getInstance().trackDidFinishRecordingVideo(CAMERA_ENGINE_NAME, e, null);
        Analytics.getInstance().recordException(e);

        displayVideoFailedToast();
    }

    /**
     * Elapsed recording time in milliseconds, updated on each progress tick.
     */
    private long videoDuration;

    /**
     * Progress tick, reposted every PROGRESS_UPDATE_INTERVAL while recording. Example: 12000 ms
     * elapsed gives 12000 / 30000 * 100 = 40. At 30000 ms it reaches 100 and stops the recording
     * instead of reposting.
     */
    private final Runnable updateRecordProgress = new Runnable() {
        @Override
        public void run() {
            if (isRecording) {
                videoDuration = System.currentTimeMillis() - recordingStartTime;
                // The value is capped at 100, so a late tick cannot push the bar past full.
                int progress = Math.min((int) ((videoDuration / (float) MAX_VIDEO_DURATION) * 100), 100);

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
     * On the UI thread, shows the failure toast, then resets the recording state and recomputes
     * the controls, so each failure path leaves the screen ready to capture again.
     */
    public void displayVideoFailedToast() {

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MediaCaptureActivityV2.this, R.string.toastVideoCaptureFailed, Toast.LENGTH_LONG).show();

                setVideoParametersToDefaultState();
                configureButtonsForState();
            }
        });

    }

    //////////////////////////////////////////////////////////////////

    private void launchSubmitPhotoEvidenceActivity(@NonNull Bitmap bitmap, int mediaSource, ImageComposition composition) {
        // Metadata is built only for media source 2, from the uncropped bitmap and its
        // composition, before the crop below replaces the bitmap.
        MediaSubmissionMetadata metadata = null;
        if (mediaSource == 2) {
            MediaSubmissionMetadataFactory metadataFactory = new MediaSubmissionMetadataFactory(this);
            metadata = metadataFactory.makeMetadata(bitmap, composition);
        }

        // Get the cropped version of the bitmap
        ComposeImageUseCase composeImageUseCase = new ComposeImageUseCase(720);
        // The saved and submitted JPEG holds this composed bitmap, not the original.
        bitmap = composeImageUseCase.composeImage(bitmap, composition);

        File file = saveBitmapToFile(bitmap);
        // A failed save has already shown a toast inside saveBitmapToFile, so this returns without
        // submitting.
        if (file == null) {
            return;
        }
        Uri photoUri = Uri.fromFile(file);

        // Launch submission activity.
        launchSubmitEvidenceActivity(0, mediaSource, photoUri, null, metadata, null);
    }

    /**
     * Renders a thumbnail for the composition, saves it as a JPEG and submits it together with the
     * video uri. A missing thumbnail or failed save shows the video failure toast and stops.
     */
    private void launchSubmitVideoEvidenceActivity(@NonNull Uri videoUri, int mediaSource, VideoComposition composition) {

        Analytics.getInstance().addContextForNextException("launchSubmitVideoEvidenceActivity");
        Analytics.getInstance().addContextForNextException("videoUri: " + videoUri);
        Analytics.getInstance().addContextForNextException("mediaSource: " + mediaSource);

        GenerateThumbnailUseCase generateThumbnailUseCase = new GenerateThumbnailUseCase(this, videoUri);
        Bitmap videoThumbnail = generateThumbnailUseCase.generateFullSizeThumbnailFromAsset(composition, 720);

        Analytics.getInstance().trackDidGenerateVideoThumbnail(videoThumbnail != null, mediaSource);
        if (videoThumbnail == null) {
            displayVideoFailedToast();
            return;
        }

        File file = saveBitmapToFile(videoThumbnail);
        if (file == null) {
            displayVideoFailedToast();
            return;
        }

        Uri videoThumbnailUri = Uri.fromFile(file);

        MediaSubmissionMetadata metadata = null;
        // As for photos, metadata is added only for media source 2.
        if (mediaSource == 2) {
            MediaSubmissionMetadataFactory metadataFactory = new MediaSubmissionMetadataFactory(this);
            metadata = metadataFactory.makeMetadata(videoUri, composition);
        }

        // Submission type 1 marks a video; the photo path passes 0.
        launchSubmitEvidenceActivity(1, mediaSource, videoThumbnailUri, videoUri, metadata, composition);
    }

    /**
     * Packs the mission id, submission type and source into the intent, and adds each uri, the
     * metadata and the composition only when non-null.
     */
    private void launchSubmitEvidenceActivity(int submissionType, int mediaSource, Uri imageUri, Uri videoUri, MediaSubmissionMetadata metadata, VideoComposition videoComposition) {

        Intent intent = new Intent(this, SubmitEvidenceActivity.class)
                .putExtra("missionId", missionId)
                .putExtra("submissionType", submissionType)
                .putExtra("source", mediaSource);

        if (imageUri != null) {
            intent.putExtra("photoUri", imageUri);
        }

        if (videoUri != null) {
            intent.putExtra("videoUri", videoUri);
        }

        if (metadata != null) {
            intent.putExtra("metadata", metadata);
        }

        if (videoComposition != null) {
            intent.putExtra("composition", videoComposition);
        }

        startActivity(intent);

    }

    /**
     * Started with startActivity, so nothing returns through onActivityResult; the edited photo
     * comes back through the finish broadcast that mReceiver handles.
     */
    private void launchCropPhotoActivity(Uri uri) {
        Intent intent = new Intent(this, PhotoCropActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Also started without a result; the trimmed video comes back through the finish broadcast
     * that mReceiver handles.
     */
    private void launchEditVideoActivity(Uri uri) {
        Intent intent = new Intent(this, VideoCropAndTrimActivity.class);
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * Posts the shutter opening to the UI thread before touching the view.
     */
    public void safeOpenShutter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                shutterView.openShutter();
            }
        });
    }

    /**
     * Skips closing while blockShutterFromClosing is set, so a camera close during or after a
     * capture leaves the shutter open until the next resume clears the flag.
     */
    public void safeCloseShutter() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!blockShutterFromClosing) {
                    shutterView.closeShutter();
                }
            }
        });
    }

    /**
     * Both shutterOpen and shutterAnimating recompute the controls, and configureButtonsForState
     * disables everything unless the shutter reports open.
     */
    @Override
    public void shutterOpen() {
        configureButtonsForState();
    }

    @Override
    public void shutterClosed() {

    }

    @Override
    public void shutterAnimating() {
        configureButtonsForState();
    }

}
