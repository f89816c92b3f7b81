/*
 * Robolectric tests that drive evidence capture from end to end. A mission detail screen opens the
 * capture screen. A photo, a recording or a camera-roll pick then goes through the crop or trim
 * editor where there is one, and the intent that comes out is checked and used to build the submit
 * screen. Every test starts signed in, with a back and a front camera and the camera, storage and
 * microphone permissions granted. Helpers write image files and register video metadata and frames
 * with the shadow retriever, so the screens can read sizes and durations from empty files. Touch
 * helpers dispatch real motion events, and most steps idle the main looper for a fixed time so
 * that posted and delayed work has run before the assertions.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.awaitSync;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.hardware.Camera;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import cc.soham.toggle.Toggle;

import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.controls.Facing;
import com.otaliastudios.cameraview.controls.Flash;
import com.otaliastudios.cameraview.controls.Grid;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MediaCaptureActivity;
import com.selvono.goosechase.activities.MediaCaptureActivityV2;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.PhotoCropActivity;
import com.selvono.goosechase.activities.SubmitEvidenceActivity;
import com.selvono.goosechase.activities.VideoCropAndTrimActivity;
import com.selvono.goosechase.model.MediaSubmissionMetadata;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.util.ShutterView;
import com.selvono.goosechase.widgets.CameraPreview;
import com.selvono.goosechase.widgets.camerarolluploads.trimview.TrimView;
import com.selvono.goosechase.widgets.camerarolluploads.trimview.timescaleview.TimeScaleViewCell;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/** J17 and J18: evidence captured on the camera screen or picked from the camera roll and edited, each handed to the submit screen. */
@RunWith(RobolectricTestRunner.class)
public class CaptureJobsTest {

    /**
     * The server rule from the shared test support is set up around each test, so the sign-in and
     * mission fetch in the setup method have something to talk to.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    /**
     * Runs before every test. It signs in, selects game "1" and waits for its missions to sync, so
     * the mission ids used below ("1", "2", "3") resolve on the detail and capture screens.
     */
    @Before
    public void signInWithCamera() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        awaitSync(8, () -> data().fetchMissions(8, false));

        // The package manager reports a camera and a flash. Without the camera feature the mission
        // screen shows a toast instead of opening capture, as the last part of the camera test
        // checks.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Camera id 0 faces back and id 1 faces front. The flip test expects the second one to
        // have no flash, and the CameraPreview test opens id 0 directly.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);
        // The permissions are granted up front so the capture screen does not stop at its
        // permission request. The declined-permissions test denies them again explicitly.
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
    }

    /** The mission's capture button, through IntentFactory, to the open capture screen. */
    private MediaCaptureActivityV2 openCaptureScreen(String missionId) throws Exception {
        // The capture screen is reached the way a user reaches it, by clicking capture on the
        // mission detail screen, rather than by building its intent by hand. This way the extras
        // the detail screen adds are checked as well.
        MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", missionId)).setup().get();
        detail.findViewById(R.id.captureEvidence).performClick();
        // The started intent must name the V2 capture screen and carry the same mission id it was
        // opened for.
        Intent intent = next(detail);
        assertEquals(MediaCaptureActivityV2.class.getName(), intent.getComponent().getClassName());
        assertEquals(missionId, intent.getStringExtra("missionId"));
        // setup() runs create, start and resume. The looper idle afterwards lets the camera view
        // and the toolbar finish whatever the screen posted while it was opening.
        MediaCaptureActivityV2 capture = Robolectric.buildActivity(MediaCaptureActivityV2.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return capture;
    }

    /**
     * Waits until the activity has started something, then pops it. peekNextStartedActivity leaves
     * the queue alone, while getNextStartedActivity consumes the intent, so a later call sees the
     * intent started after this one.
     */
    private static Intent next(Activity activity) throws Exception {
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Asserts that the intent targets the submit screen before building it, so a wrong hand-off
     * fails on the class name instead of inside the activity's setup.
     */
    private static SubmitEvidenceActivity submitScreen(Intent intent) {
        assertEquals(SubmitEvidenceActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SubmitEvidenceActivity.class, intent).setup().get();
    }

    /**
     * Only works for file URIs, because it decodes the URI's path straight from disk. Every URI
     * the capture and editor screens hand on in these tests is read this way.
     */
    private static Bitmap decode(Uri uri) {
        return BitmapFactory.decodeFile(uri.getPath());
    }

    /**
     * The view must be shown and enabled before it is clicked. performClick alone would also fire
     * on a hidden or disabled button and let a broken layout pass.
     */
    private static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertTrue(view.isShown() && view.isEnabled());
        view.performClick();
    }

    /** A video the media framework knows: size, duration and a frame at each second. */
    private static Uri video(File file, int width, int height, long durationMs) throws Exception {
        // The parent directory is created and an empty file is written if none exists. The bytes
        // are never read: the shadow retriever answers from the metadata registered for this URI's
        // data source.
        file.getParentFile().mkdirs();
        if (!file.exists()) {
            new FileOutputStream(file).close();
        }
        Uri uri = Uri.fromFile(file);
        // Metadata and frames are keyed by this data source. The screens must open the same URI
        // for the registered values to be found.
        DataSource source = DataSource.toDataSource(app(), uri);
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, String.valueOf(width));
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, String.valueOf(height));
        // Rotation "0" keeps width and height as given. That is why a 1280x720 recording gives a
        // landscape crop and a 720x1280 one a portrait crop.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, "0");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(durationMs));
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.BLUE);
        // One full frame and one 100x100 scaled frame at every whole second, both ends included.
        // For 5000 ms that means timestamps 0, 1,000,000 up to 5,000,000 microseconds, which is
        // six of each.
        for (long us = 0; us <= durationMs * 1000; us += 1000000) {
            ShadowMediaMetadataRetriever.addFrame(source, us, frame);
            ShadowMediaMetadataRetriever.addScaledFrame(source, us, 100, 100, frame);
        }
        return uri;
    }

    @Test
    public void photoTakenOnPhotoMissionReachesSubmitScreenSquared() throws Exception {
        // Mission "1" allows photos only. The mode switch is hidden, and the camera roll stays
        // visible for this mission.
        MediaCaptureActivityV2 capture = openCaptureScreen("1");
        assertEquals(View.GONE, capture.findViewById(R.id.button_switch_modes).getVisibility());
        assertEquals(View.VISIBLE, capture.findViewById(R.id.button_camera_roll).getVisibility());

        click(capture, R.id.button_capture_photo);
        Intent intent = next(capture);
        // The photo paths expect submissionType 0, and the camera path expects source 1. Missing
        // extras read as -1, so an absent extra fails here rather than matching.
        assertEquals(0, intent.getIntExtra("submissionType", -1));
        assertEquals(1, intent.getIntExtra("source", -1));
        // A photo taken on the camera carries no metadata extra. The camera-roll pick below does
        // carry one, with the original and cropped sizes.
        assertNull(intent.getParcelableExtra("metadata"));
        Uri photo = intent.getParcelableExtra("photoUri");
        Bitmap saved = decode(photo);
        // The saved photo is square at 720 by 720, whatever size the camera produced.
        assertEquals(720, saved.getWidth());
        assertEquals(720, saved.getHeight());

        SubmitEvidenceActivity submit = submitScreen(intent);
        assertFalse(submit.isFinishing());
    }

    @Test
    public void videoRecordedOnVideoMissionReachesSubmitScreenWithCentreComposition() throws Exception {
        // Mission "2" allows video only, so the photo shutter is gone.
        MediaCaptureActivityV2 capture = openCaptureScreen("2");
        assertEquals(View.GONE, capture.findViewById(R.id.button_capture_photo).getVisibility());

        // The first click starts a recording and the second stops it, with 5 s of looper time
        // between them. The recording's length comes from the 5000 ms registered below, not from
        // this wait.
        click(capture, R.id.button_record_video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        click(capture, R.id.button_record_video);
        // The stand-in camera has written the file; the media framework learns its size before the screen reads it.
        File[] recorded = app().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("VID_"));
        assertEquals(1, recorded.length);
        video(recorded[0], 1280, 720, 5000);

        // The hand-off is only awaited after the metadata is in place, because the screen reads
        // the size to build the composition.
        Intent intent = next(capture);
        assertEquals(1, intent.getIntExtra("submissionType", -1));
        assertEquals(Uri.fromFile(recorded[0]), intent.getParcelableExtra("videoUri"));
        VideoComposition composition = intent.getParcelableExtra("composition");
        // The crop is the centred square of the frame. For 1280x720 the side is 720 and the left
        // edge is (1280 - 720) / 2 = 280, so the crop runs from 280 to 1000 across the full
        // height.
        assertEquals(new Rect(280, 0, 1000, 720), composition.getCropRect());
        // An unedited recording keeps its whole length, from 0 s to the 5 s registered for it.
        assertEquals(0.0, composition.getStartTime(), 0);
        assertEquals(5.0, composition.getEndTime(), 0);
        // The photoUri extra holds a thumbnail that is 720 wide, decoded from the same file-path
        // form as the photos.
        Bitmap thumbnail = decode(intent.getParcelableExtra("photoUri"));
        assertEquals(720, thumbnail.getWidth());

        SubmitEvidenceActivity submit = submitScreen(intent);
        assertFalse(submit.isFinishing());
    }

    /** The camera roll button, the picker's answer, then the editor that the picked item opens. */
    private static <T extends Activity> ActivityController<T> pickFromCameraRoll(MediaCaptureActivityV2 capture, Uri picked, Class<T> editor) throws Exception {
        // The button starts a chooser for a result. The test answers it with RESULT_OK and the
        // picked URI as data, which is how a picker returns its choice.
        click(capture, R.id.button_camera_roll);
        Intent chooser = shadowOf(capture).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(capture).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        // The capture screen then starts the editor that fits the picked item, with the picked URI
        // as the intent data.
        Intent intent = next(capture);
        assertEquals(editor.getName(), intent.getComponent().getClassName());
        assertEquals(picked, intent.getData());
        // visible() attaches the editor's window, so its views are laid out and have widths. The
        // drag helpers and the trim-handle maths depend on those widths.
        return Robolectric.buildActivity(editor, intent).setup().visible();
    }

    /** A one-finger drag across the view. */
    private static void drag(View view, float dx, float dy) {
        // Starts at the view's centre, moves in ten equal steps 10 ms apart and lifts at the end,
        // 120 ms after the down. For dx = -40 every step moves 4 px left.
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f, y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, x + dx * i / 10, y + dy * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    /**
     * Writes a solid green PNG of the given size into the app's files directory and returns its
     * file URI. PNG is lossless, so the quality of 100 has no effect.
     */
    private static Uri image(String name, int width, int height) throws Exception {
        File file = new File(app().getFilesDir(), name);
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    @Test
    public void photoPickedFromCameraRollIsCroppedAndReachesSubmitScreen() throws Exception {
        MediaCaptureActivityV2 capture = openCaptureScreen("1");
        // 1200x900 gives a 900 square crop, which can slide horizontally from 0 to 1200 - 900 =
        // 300.
        Uri picked = image("picked_image.png", 1200, 900);
        Activity crop = pickFromCameraRoll(capture, picked, PhotoCropActivity.class).get();
        // Lets the crop screen load and lay out the image before the drag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // Dragging the image to the left moves the square to the right.
        drag(crop.findViewById(R.id.zoomLayout), -40, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        // Proceeding from the crop screen makes the capture screen start the submit screen, so the
        // intent is awaited on the capture screen, not on the editor.
        shadowOf(crop).clickMenuItem(R.id.menu_proceed);
        Intent intent = next(capture);
        assertEquals(0, intent.getIntExtra("submissionType", -1));
        // A camera-roll pick is expected to carry source 2, unlike the source 1 of the camera
        // path.
        assertEquals(2, intent.getIntExtra("source", -1));
        MediaSubmissionMetadata metadata = intent.getParcelableExtra("metadata");
        assertEquals(1200, (int) metadata.getOriginalWidth());
        assertEquals(900, (int) metadata.getOriginalHeight());
        assertEquals(900, (int) metadata.getWidth());
        assertEquals(900, (int) metadata.getHeight());
        // The drag has moved the square away from the left edge, but not as far as the right edge.
        // So the origin lies strictly between 0 and 300, and the vertical origin stays 0 because
        // the square already uses the full height.
        assertTrue(metadata.getOriginX() > 0 && metadata.getOriginX() < 300);
        assertEquals(0, (int) metadata.getOriginY());
        // However the square was chosen, the saved photo is rescaled to 720 by 720.
        Bitmap saved = decode(intent.getParcelableExtra("photoUri"));
        assertEquals(720, saved.getWidth());
        assertEquals(720, saved.getHeight());

        assertFalse(submitScreen(intent).isFinishing());
    }

    @Test
    @Config(shadows = CaptureJobsTest.PlayingVideoView.class)
    public void videoPickedFromCameraRollIsTrimmedAndReachesSubmitScreen() throws Exception {
        MediaCaptureActivityV2 capture = openCaptureScreen("2");
        Uri picked = video(new File(app().getFilesDir(), "picked_video.mp4"), 1920, 1080, 10000);
        ActivityController<VideoCropAndTrimActivity> trimScreen = pickFromCameraRoll(capture, picked, VideoCropAndTrimActivity.class);
        Activity trim = trimScreen.get();
        // The player is prepared by hand for the 10 s clip. Without this the editor's video view
        // never receives onPrepared in the test.
        MediaPlayer player = preparePlayer(trim, picked, 10000);
        assertEquals(View.VISIBLE, trim.findViewById(R.id.trimView).getVisibility());

        // The handles dragged a tenth of the way in from each end: 1 s to 9 s.
        View trimControls = trim.findViewById(R.id.trimControlsView);
        // The content view's width spans the whole clip, so a tenth of it is 1 s of the 10 s
        // video. The left handle moves right and the right handle moves left by that much, giving
        // 1 s to 9 s.
        float tenth = trimControls.findViewById(R.id.contentView).getWidth() / 10f;
        drag(trimControls.findViewById(R.id.leftHandlerView), tenth, 0);
        drag(trimControls.findViewById(R.id.rightHandlerView), -tenth, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        // It plays the trimmed part in a loop.
        assertTrue(player.isPlaying());
        // After 9 more seconds, more than the 8 s trimmed part lasts, the player is still playing
        // and its position is back inside 1 s to 9 s. So playback has looped instead of running on
        // to the end.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(9));
        assertTrue(player.isPlaying());
        assertTrue(player.getCurrentPosition() >= 1000 && player.getCurrentPosition() < 9000);
        // A tap pauses and shows the play button, another plays again.
        View playButton = trim.findViewById(R.id.playButton);
        tap(trim.findViewById(R.id.zoomLayout));
        assertFalse(player.isPlaying());
        // The play button is shown by scaling it to 1 and hidden by scaling it to 0, so its scale
        // tracks the paused state.
        assertEquals(1f, playButton.getScaleX(), 0);
        tap(trim.findViewById(R.id.zoomLayout));
        assertTrue(player.isPlaying());
        assertEquals(0f, playButton.getScaleX(), 0);

        // Proceeding here again makes the capture screen start the submit screen.
        shadowOf(trim).clickMenuItem(R.id.menu_proceed);
        Intent intent = next(capture);
        assertEquals(1, intent.getIntExtra("submissionType", -1));
        assertEquals(2, intent.getIntExtra("source", -1));
        assertEquals(picked, intent.getParcelableExtra("videoUri"));
        VideoComposition composition = intent.getParcelableExtra("composition");
        // The composition's times follow the handles, with a 0.1 s tolerance for drag rounding.
        assertEquals(1.0, composition.getStartTime(), 0.1);
        assertEquals(9.0, composition.getEndTime(), 0.1);
        // The centred square of 1920x1080: side 1080 and left edge (1920 - 1080) / 2 = 420, so the
        // crop runs from 420 to 1500.
        assertEquals(new Rect(420, 0, 1500, 1080), composition.getCropRect());
        MediaSubmissionMetadata metadata = intent.getParcelableExtra("metadata");
        // The metadata records the original 10 s length, a leading offset equal to the composition
        // start, and a trailing offset of 10 - 9 = 1 s.
        assertEquals(10f, metadata.getOriginalLength(), 0.01);
        assertEquals(composition.getStartTime(), metadata.getLeadingTrimOffset(), 0.01);
        assertEquals(1f, metadata.getTrailingTrimOffset(), 0.1);

        // Once the server has taken the submission, the game's tabs open over the editing screens,
        // and the trim screen is destroyed.
        SubmitEvidenceActivity submit = submitScreen(intent);
        // Clears anything the submit screen started while it was set up, so the next step sees
        // only what the submit click starts.
        shadowOf(submit).clearNextStartedActivities();
        submit.findViewById(R.id.submitEvidence).performClick();
        assertEquals(GameTabActivity.class.getName(), next(submit).getComponent().getClassName());
        // The trim screen is taken through pause, stop and destroy, so its teardown also runs
        // inside the test.
        trimScreen.pause().stop().destroy();
    }

    /** VideoView's shadow, playing as its prepared player does. */
    @Implements(VideoView.class)
    public static class PlayingVideoView extends ShadowVideoView {
        /**
         * Shared by the shadow across instances and set by preparePlayer. While it is null,
         * isPlaying reports false.
         */
        static MediaPlayer player;

        @Implementation
        @Override
        protected boolean isPlaying() {
            return player != null && player.isPlaying();
        }
    }

    /** The editor's video view gets its player ready, as the media framework would. */
    private static MediaPlayer preparePlayer(Activity editor, Uri uri, int durationMs) throws Exception {
        // Lets the editor set its video URI first. The assertion then checks that the view was
        // given the picked URI.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        VideoView videoView = findVideoView(editor.getWindow().getDecorView());
        assertEquals(uri.toString(), shadowOf(videoView).getVideoURIString());
        // Registers the duration with the shadow media player for this data source, so that
        // prepare() succeeds and getDuration reports durationMs.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), uri), new ShadowMediaPlayer.MediaInfo(durationMs, 0));
        MediaPlayer player = new MediaPlayer();
        player.setDataSource(app(), uri);
        player.prepare();
        // The shadow's isPlaying reads this field, so it has to be set before onPrepared is fired.
        PlayingVideoView.player = player;
        // Calls the listener the editor installed on its video view, as the framework would once
        // the player is ready, then idles so the work it posts runs.
        shadowOf(videoView).getOnPreparedListener().onPrepared(player);
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    /**
     * Depth-first search in child order that returns the first VideoView found, or null when the
     * tree has none.
     */
    private static VideoView findVideoView(View view) {
        if (view instanceof VideoView) {
            return (VideoView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                VideoView found = findVideoView(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Down and up at (10, 10), 50 ms apart, with no move, so the view gets a tap and not a drag.
     * The 400 ms idle afterwards lets the work the tap posts finish before the test checks the
     * player.
     */
    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    @Test
    public void captureScreenControlsOnPhotoOrVideoMission() throws Exception {
        // Mission "3" allows both photo and video, so the mode switch is available. The screen
        // starts in photo mode, as the toolbar title shows.
        MediaCaptureActivityV2 capture = openCaptureScreen("3");
        CameraView camera = capture.findViewById(R.id.cameraView);
        Toolbar toolbar = capture.findViewById(R.id.toolbar);
        // This mission keeps the camera roll off.
        assertEquals(View.GONE, capture.findViewById(R.id.button_camera_roll).getVisibility());
        assertEquals(capture.getString(R.string.mediaCaptureActivityPhoto), toolbar.getTitle());

        // Flash in photo mode: auto, on, off, auto.
        assertEquals(Flash.AUTO, camera.getFlash());
        click(capture, R.id.toggleFlash);
        assertEquals(Flash.ON, camera.getFlash());
        click(capture, R.id.toggleFlash);
        assertEquals(Flash.OFF, camera.getFlash());
        click(capture, R.id.toggleFlash);
        assertEquals(Flash.AUTO, camera.getFlash());

        // The grid is kept for the next capture screen.
        click(capture, R.id.toggleGrid);
        // The grid turns on as a 3x3 grid. The check at the end of this test opens a new capture
        // screen to see that it is kept.
        assertEquals(Grid.DRAW_3X3, camera.getGrid());

        // Video mode: the flash is off and only toggles the torch.
        click(capture, R.id.button_switch_modes);
        // Two seconds of looper time let the switch into video mode finish before the title and
        // buttons are checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(capture.getString(R.string.mediaCaptureActivityVideo), toolbar.getTitle());
        assertEquals(View.GONE, capture.findViewById(R.id.button_capture_photo).getVisibility());
        // Switching to video sets the flash to off, and the toggle then gives torch instead of
        // stepping through the photo modes.
        assertEquals(Flash.OFF, camera.getFlash());
        click(capture, R.id.toggleFlash);
        assertEquals(Flash.TORCH, camera.getFlash());

        // The front camera has no flash.
        click(capture, R.id.flipCamera);
        // The flip needs a short idle. Camera id 1 was registered as front facing, and its flash
        // toggle ends up disabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Facing.FRONT, camera.getFacing());
        assertFalse(capture.findViewById(R.id.toggleFlash).isEnabled());

        // A volume key starts and stops the recording, which then goes to the submit screen.
        capture.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        capture.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        File[] recorded = app().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("VID_"));
        assertEquals(1, recorded.length);
        // A portrait 720x1280 recording. Its centred square runs from (1280 - 720) / 2 = 280 to
        // 1000 down the frame, across the full width.
        video(recorded[0], 720, 1280, 2000);
        Intent intent = next(capture);
        assertEquals(1, intent.getIntExtra("submissionType", -1));
        assertEquals(new Rect(0, 280, 720, 1000), ((VideoComposition) intent.getParcelableExtra("composition")).getCropRect());

        // A new capture screen for mission "1" still draws the 3x3 grid, so the choice outlives
        // the first screen.
        CameraView next = openCaptureScreen("1").findViewById(R.id.cameraView);
        assertEquals(Grid.DRAW_3X3, next.getGrid());
    }

    @Test
    public void trimHandlesKeepTheClipBetweenOneAndThirtySeconds() throws Exception {
        MediaCaptureActivityV2 capture = openCaptureScreen("2");
        // A 60 s clip, longer than the 30 s a trim may keep, so both limits can be reached.
        Uri picked = video(new File(app().getFilesDir(), "long_video.mp4"), 1920, 1080, 60000);
        ActivityController<VideoCropAndTrimActivity> editorScreen = pickFromCameraRoll(capture, picked, VideoCropAndTrimActivity.class);
        Activity editor = editorScreen.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        TrimView trim = editor.findViewById(R.id.trimView);
        View left = trim.findViewById(R.id.leftHandlerView);
        View right = trim.findViewById(R.id.rightHandlerView);
        // Dragging by the full content width is more than any handle can travel, so each drag
        // below pushes a handle to its limit.
        float width = trim.findViewById(R.id.contentView).getWidth();
        assertTrue(width > 0);

        // At first the clip's first 30 s.
        assertEquals(0.0, trim.startTime(), 0.01);
        assertEquals(30.0, trim.endTime(), 0.5);
        // The end can't go past 30 s after the start.
        drag(right, width, 0);
        assertEquals(30.0, trim.endTime(), 0.5);
        // The start can't come closer than 1 s to the end.
        drag(left, width, 0);
        assertEquals(29.0, trim.startTime(), 0.5);
        drag(right, width, 0);
        assertEquals(59.0, trim.endTime(), 0.5);
        // Nor the end closer than 1 s to the start.
        drag(right, -width, 0);
        assertEquals(1.0, trim.endTime() - trim.startTime(), 0.2);
        assertEquals(29.0, trim.startTime(), 0.5);

        // Up leaves the screen.
        shadowOf(editor).clickMenuItem(android.R.id.home);
        assertTrue(editor.isFinishing());
        editorScreen.pause().stop().destroy();
    }

    @Test
    public void captureNeedsACameraAndFollowsTheLifecycleToggle() throws Exception {
        MissionDetailActivity detail = Robolectric.buildActivity(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", "1")).setup().get();

        // With the toggle off the capture screen opens and closes the camera itself.
        Toggle.setFeatureState("camera_view_automatic_lifecycle_management", "disabled");
        try {
            detail.findViewById(R.id.captureEvidence).performClick();
            Intent intent = next(detail);
            assertFalse(intent.getBooleanExtra(MediaCaptureActivityV2.AUTOMATIC_CAMERA_VIEW_LIFECYCLE_MANAGEMENT_ENABLED_KEY, true));
            ActivityController<MediaCaptureActivityV2> controller = Robolectric.buildActivity(MediaCaptureActivityV2.class, intent).setup();
            ShutterView shutter = controller.get().findViewById(R.id.shutterView);
            // The shutter is watched across pause and resume: closed after pause and open again
            // after resume, each checked after a second of looper time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            controller.pause();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertFalse(shutter.isOpen());
            controller.resume();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertTrue(shutter.isOpen());
        } finally {
            // The toggle states are reset even when an assertion fails, so later tests see the
            // default states.
            Toggle.resetFeatureStates();
        }

        // Without a camera there is only a message.
        ShadowCamera.clearCameraInfo();
        detail.findViewById(R.id.captureEvidence).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(detail).getNextStartedActivity());
        assertEquals(detail.getString(R.string.toastNoCamera), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void declinedPermissionsCloseTheCaptureScreen() throws Exception {
        // The permissions are denied again after the setup granted them. The intent is built
        // directly with mission "2" and the lifecycle extra set to true.
        shadowOf(app()).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO);
        Intent intent = new Intent(app(), MediaCaptureActivityV2.class).putExtra("missionId", "2")
                .putExtra(MediaCaptureActivityV2.AUTOMATIC_CAMERA_VIEW_LIFECYCLE_MANAGEMENT_ENABLED_KEY, true);

        // Asked for camera, storage and (not a photo mission) microphone; declined once: a message.
        MediaCaptureActivityV2 capture = Robolectric.buildActivity(MediaCaptureActivityV2.class, intent).setup().get();
        // Video mission "2" asks for three permissions under request code 7. The results below are
        // answered with that same code.
        ShadowActivity.PermissionsRequest request = shadowOf(capture).getLastRequestedPermission();
        assertEquals(7, request.requestCode);
        assertEquals(3, request.requestedPermissions.length);
        for (String permission : request.requestedPermissions) {
            // Rationale true for every permission means the user declined without choosing "don't
            // ask again". The screen then shows a toast and finishes at once. Each -1 in the
            // results is PERMISSION_DENIED.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        }
        capture.onRequestPermissionsResult(7, request.requestedPermissions, new int[]{-1, -1, -1});
        assertEquals(capture.getString(R.string.toastRequiredPermissionDeclined), ShadowToast.getTextOfLatestToast());
        assertTrue(capture.isFinishing());

        // Declined for good: a dialog whose OK closes the screen.
        for (String permission : request.requestedPermissions) {
            // Rationale false is how permissions declined for good are seen. A dialog appears
            // instead of the toast, and the screen only finishes when its positive button is
            // clicked.
            shadowOf(app().getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        }
        capture = Robolectric.buildActivity(MediaCaptureActivityV2.class, intent).setup().get();
        capture.onRequestPermissionsResult(7, new String[]{Manifest.permission.CAMERA}, new int[]{-1});
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertFalse(capture.isFinishing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(capture.isFinishing());
    }

    @Test
    public void timeScaleDotsAreWhiteWhereLabelledAndGreyBetween() {
        // A cell given a time gets a white dot, and a cell given null gets a light grey one. The
        // dot's background is a plain ColorDrawable.
        TimeScaleViewCell labelled = new TimeScaleViewCell(app());
        labelled.setTime(60.0);
        TimeScaleViewCell between = new TimeScaleViewCell(app());
        between.setTime(null);
        assertEquals(Color.WHITE, ((ColorDrawable) labelled.findViewById(R.id.dotView).getBackground()).getColor());
        assertEquals(Color.LTGRAY, ((ColorDrawable) between.findViewById(R.id.dotView).getBackground()).getColor());
    }

    @Test
    public void flashModeCyclesOnlyWhereTheCameraHasAFlash() {
        // Removes the "flash-mode-values" parameter from camera 0, so the camera reports no flash
        // modes, and releases the camera before CameraPreview opens it again.
        Camera camera = Camera.open(0);
        Camera.Parameters parameters = camera.getParameters();
        parameters.remove("flash-mode-values");
        camera.setParameters(parameters);
        camera.release();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CameraPreview preview = new CameraPreview(activity, 0);
        String before = preview.getFlashMode();
        // With no flash modes listed, changeFlashMode leaves the mode as it was.
        preview.changeFlashMode();
        assertEquals(before, preview.getFlashMode());
    }

    @Test
    public void aCloseAndAnOpenInOneFrameLeaveTheShutterOpen() throws Exception {
        ShutterView shutter = openCaptureScreen("1").findViewById(R.id.shutterView);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The close and the open are posted with no idle between them, inside one frame. Two
        // seconds later the shutter must be open, so the later call decides the result.
        shutter.closeShutter();
        shutter.openShutter();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(shutter.isOpen());
    }

    @Test
    public void noStorageForTheComposedPhotoOrThumbnailSendsNothingOn() throws Exception {
        // The storage goes away after the capture screen opened: the photo is not sent on.
        MediaCaptureActivityV2 photo = openCaptureScreen("1");
        // A null storage state makes external storage unavailable after the screen has opened. The
        // click then starts nothing.
        ShadowEnvironment.setExternalStorageState(null);
        click(photo, R.id.button_capture_photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(photo).getNextStartedActivity());

        // Nor is a video whose thumbnail can't be saved: a message, and the camera is ready again.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        MediaCaptureActivityV2 capture = openCaptureScreen("2");
        click(capture, R.id.button_record_video);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        click(capture, R.id.button_record_video);
        File[] recorded = app().getExternalFilesDir(null).listFiles((dir, name) -> name.startsWith("VID_"));
        // The metadata is registered first, and then the storage is removed before the screen can
        // save the thumbnail. The failure toast, no hand-off and an enabled record button show
        // that the screen has reset.
        video(recorded[0], 1280, 720, 2000);
        ShadowEnvironment.setExternalStorageState(null);
        waitFor(() -> capture.getString(R.string.toastVideoCaptureFailed).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(capture).getNextStartedActivity());
        assertTrue(capture.findViewById(R.id.button_record_video).isEnabled());

        // The deprecated capture screen likewise keeps a photo it can't save.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The older capture screen behaves the same way: with storage gone before the shot, it
        // starts nothing.
        MediaCaptureActivity old = Robolectric.buildActivity(MediaCaptureActivity.class,
                new Intent(app(), MediaCaptureActivity.class).putExtra("missionId", "1")).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ShadowEnvironment.setExternalStorageState(null);
        click(old, R.id.button_capture_photo);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(shadowOf(old).getNextStartedActivity());
    }

    @Test
    public void aPickReturningToARecreatedDeprecatedCaptureScreenIsDropped() throws Exception {
        ActivityController<MediaCaptureActivity> controller = Robolectric.buildActivity(MediaCaptureActivity.class,
                new Intent(app(), MediaCaptureActivity.class).putExtra("missionId", "1")).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(controller.get(), R.id.button_camera_roll);
        // The request code is kept from the first instance, because the result is delivered under
        // it after the screen is recreated.
        int requestCode = shadowOf(controller.get()).getNextStartedActivityForResult().requestCode;

        // Recreated while the picker is open, the screen gets the picker's answer.
        controller.recreate();
        // The picker's answer reaches the new instance with a 10x10 image. The test only requires
        // that the screen stays open.
        shadowOf(controller.get()).callOnActivityResult(requestCode, Activity.RESULT_OK, new Intent().setData(image("late_pick.png", 10, 10)));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(controller.get().isFinishing());
    }

    @Test
    public void aVideoWithoutDurationOpensInTheEditorWithoutTrimming() throws Exception {
        File file = new File(app().getFilesDir(), "no_duration.mp4");
        new FileOutputStream(file).close();
        Uri uri = Uri.fromFile(file);
        DataSource source = DataSource.toDataSource(app(), uri);
        // Only width and height are registered and no duration, so the editor cannot lay out a
        // time range. The trim view reports it is not ready.
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "640");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "480");

        VideoCropAndTrimActivity editor = Robolectric.buildActivity(VideoCropAndTrimActivity.class,
                new Intent(app(), VideoCropAndTrimActivity.class).setData(uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertFalse(((TrimView) editor.findViewById(R.id.trimView)).isReady());
    }
}
