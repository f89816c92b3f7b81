/*
 * Robolectric tests run the evidence-sending jobs end to end against the StandInServer. Screens
 * are built with Robolectric and clicked. Each intent a screen starts is read from its shadow and
 * passed to the next screen. enterGame signs alice in and syncs game 1. sendPhoto skips the review
 * screen and creates a stored submission whose upload the test queues by hand on the
 * SubmissionManager instance. Results are read from three places: the server's stored media, the
 * Submission flags, and the count of "Upload Failed" events the analytics library recorded. Work
 * finishes in the background, so tests poll with waitFor, or with waitWithClock when delayed
 * retries on the main looper must fire.
 */
package com.selvono.goosechase;

import static com.selvono.goosechase.AppTestSupport.app;
import static com.selvono.goosechase.AppTestSupport.awaitSync;
import static com.selvono.goosechase.AppTestSupport.data;
import static com.selvono.goosechase.AppTestSupport.forgetSubmissionManager;
import static com.selvono.goosechase.AppTestSupport.loginWithMemberships;
import static com.selvono.goosechase.AppTestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;


import com.android.internal.view.menu.ContextMenuBuilder;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.selvono.goosechase.activities.AcquireLocationActivity;
import com.selvono.goosechase.activities.EditCaptionActivity;
import com.selvono.goosechase.activities.FullscreenMediaActivity;
import com.selvono.goosechase.activities.GameTabActivity;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.activities.MyGamesActivity;
import com.selvono.goosechase.activities.SubmitEvidenceActivity;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.factories.MediaSubmissionMetadataFactory;
import com.selvono.goosechase.listeners.SubmissionListener;
import com.selvono.goosechase.listeners.UploadStatusListener;
import com.selvono.goosechase.model.ImageComposition;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.widgets.GCMapView;
import com.selvono.goosechase.widgets.TextInputField;
import com.selvono.goosechase.widgets.TextInputFieldWithImage;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import goosechase.standin.server.StandInServer;
import io.realm.Realm;

/** Sending evidence: text answer, GPS, review and send with the upload queue, one's own submission, full-screen media. */
@RunWith(RobolectricTestRunner.class)
public class SendEvidenceJobsTest {

    /**
     * Runs around every test, so each test works against the server state that
     * AppTestSupport.Server sets up.
     */
    @Rule
    public AppTestSupport.Server server = new AppTestSupport.Server();

    // region helpers

    /** Signs alice in, opens game 1 and fetches its missions and her team's submissions, as the game tabs do. */
    private static void enterGame() throws Exception {
        loginWithMemberships("alice", "alicepass");
        app().setCurrentGameId("1");
        awaitSync(1, () -> data().fetchMissions(1, false));
        awaitSync(6, () -> data().fetchMySubmissions(6));
    }

    /**
     * Looks the row up by primary id in the default Realm; returns null when there is none.
     */
    private static Submission submission(String id) {
        return Realm.getDefaultInstance().where(Submission.class).equalTo("id", id).findFirst();
    }

    /**
     * Team 1 is alice's team here. Deleted and unsubmitted rows are skipped, so only the live sent
     * submission matches, and null means nothing was stored (the ended-game case relies on this).
     */
    private static Submission mySubmission(String missionId) {
        return Realm.getDefaultInstance().where(Submission.class).equalTo("mission.id", missionId)
                .equalTo("team.id", "1").equalTo("deleted", false).equalTo("submitted", true).findFirst();
    }

    /** What the server keeps under the uploaded submission's media key. */
    private static byte[] uploadedMedia(Submission submission) {
        // The server key is the last segment of the media path, so ".../abc.jpg" gives "abc.jpg".
        String path = submission.getMediaSubmission().getMediaPath();
        return StandInServer.media(path.substring(path.lastIndexOf('/') + 1));
    }

    private static MissionDetailActivity missionDetail(String missionId) {
        // setup() takes the activity through create, start and resume, so its views exist and it
        // can be clicked at once.
        return Robolectric.buildActivity(MissionDetailActivity.class,
                new Intent(app(), MissionDetailActivity.class).putExtra("missionId", missionId)).setup().get();
    }

    /** Opens a mission and taps its capture button; returns what it started. */
    private static Intent captureFrom(String missionId) {
        MissionDetailActivity detail = missionDetail(missionId);
        detail.findViewById(R.id.captureEvidence).performClick();
        // getNextStartedActivity removes the intent it returns, so a later call on the same shadow
        // sees the next one.
        return shadowOf(detail).getNextStartedActivity();
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Waits until the activity starts another one and returns that intent. */
    private static Intent started(Activity activity) throws Exception {
        // Peeking does not consume the intent; only after it appears is it taken with
        // getNextStartedActivity.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private static EditText textAnswer(Activity activity) {
        return ((TextInputField) activity.findViewById(R.id.textAnswerInput)).getInputView();
    }

    private static EditText caption(Activity activity) {
        return ((TextInputFieldWithImage) activity.findViewById(R.id.mediaAnswerInput)).getInputView();
    }

    private static File file(String name, byte[] bytes) throws Exception {
        File file = new File(app().getExternalFilesDir(null), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
        return file;
    }

    private static byte[] jpeg() {
        // A 40x40 solid-colour bitmap compressed at quality 90 gives real JPEG bytes, which the
        // upload tests compare byte for byte with what the server stores.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(0xff3366cc);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** The extras the capture screen passes for a photo from the camera roll (source 2, with metadata). */
    private static Intent photoReview(String missionId, File photo) {
        // The bitmap only feeds the metadata factory; the frame covers all of its 40x40 pixels.
        Bitmap bitmap = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        ImageComposition composition = new ImageComposition();
        composition.setFrame(new Rect(0, 0, 40, 40));
        return new Intent(app(), SubmitEvidenceActivity.class).putExtra("missionId", missionId)
                .putExtra("submissionType", 0).putExtra("source", 2).putExtra("photoUri", Uri.fromFile(photo))
                .putExtra("metadata", new MediaSubmissionMetadataFactory(app()).makeMetadata(bitmap, composition));
    }

    /** The extras the capture screen passes for a recorded video (source 1) with its thumbnail and composition. */
    private static Intent videoReview(String missionId, File video, File thumbnail) {
        // Trims the clip to 0–2 s; the full-screen test reads the end time 2.0 back from the
        // intent.
        VideoComposition composition = new VideoComposition();
        composition.setStartTime(0);
        composition.setEndTime(2);
        composition.setCropRect(new Rect(0, 0, 40, 40));
        return new Intent(app(), SubmitEvidenceActivity.class).putExtra("missionId", missionId)
                .putExtra("submissionType", 1).putExtra("source", 1).putExtra("videoUri", Uri.fromFile(video))
                .putExtra("photoUri", Uri.fromFile(thumbnail)).putExtra("composition", composition);
    }

    /** Sends a photo submission through the data layer as SubmitEvidenceActivity does, without queueing its upload. */
    private static Submission sendPhoto(String missionId, File photo) throws Exception {
        Mission mission = Realm.getDefaultInstance().where(Mission.class).equalTo("id", missionId).findFirst();
        // Builds the submission the way the review screen does: type 0, a random UUID ".jpg" S3
        // key and media source 1.
        Submission submission = new Submission();
        submission.setType(0);
        submission.setMission(mission);
        submission.setTeam(app().getCurrentMember().getTeam());
        MediaSubmission media = new MediaSubmission();
        media.setS3Url(java.util.UUID.randomUUID() + ".jpg");
        media.setMediaSource(1);
        submission.setMediaSubmission(media);
        submission.setNotes("");
        final AtomicReference<Submission> sent = new AtomicReference<>();
        // Only submissionSuccess is overridden. It keeps the stored copy the data layer returns,
        // and later steps change that copy.
        data().submitEvidence(submission, new RecordingSubmissionListener() {
            @Override public void submissionSuccess(Submission stored) { sent.set(stored); }
        });
        waitFor(() -> sent.get() != null);
        Realm realm = Realm.getDefaultInstance();
        // Points both the local file and the thumbnail at the given file. Several tests pass a
        // file that does not exist yet, so that its upload fails. The last test sets processed
        // back to false to keep a video in transcoding.
        realm.beginTransaction();
        sent.get().getMediaSubmission().setLocalFilePath(Uri.fromFile(photo).toString());
        sent.get().getMediaSubmission().setLocalThumbnailFilePath(Uri.fromFile(photo).toString());
        sent.get().getMediaSubmission().setProcessed(true);
        realm.commitTransaction();
        return sent.get();
    }

    /** Runs the main looper with its clock moving on, so the upload queue's delayed retries happen. */
    private static void waitWithClock(AppTestSupport.Condition condition) throws Exception {
        // The 15-second limit is wall-clock time. Each pass moves the main looper's clock on by
        // 250 ms, so retries scheduled seconds ahead run quickly. The 10 ms sleep gives background
        // threads time to work.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.met()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
    }

    /** Failed upload attempts so far, as the app tells its analytics. */
    private static int uploadFailures() throws Exception {
        // The private token is read by reflection to reach the same MixpanelAPI instance the app
        // tracks to; only events named "Upload Failed" are counted.
        java.lang.reflect.Field token = Analytics.class.getDeclaredField("MIXPANEL_TOKEN");
        token.setAccessible(true);
        int count = 0;
        for (MixpanelAPI.TrackedEvent event : MixpanelAPI.getInstance(app(), (String) token.get(null)).getTrackedEvents()) {
            if (event.name.equals("Upload Failed")) count++;
        }
        return count;
    }

    private static MenuItem ownMenu(MissionDetailActivity detail, int itemId) {
        // A new menu is filled by the activity's own onCreateContextMenu for the submission
        // options view, so item visibility shows the submission's current state on every call.
        View options = detail.findViewById(R.id.submissionOptions);
        ContextMenuBuilder menu = new ContextMenuBuilder(detail);
        detail.onCreateContextMenu(menu, options, null);
        return menu.findItem(itemId);
    }

    private static String latestAlertTitle() {
        // Null when no dialog has been shown, which makes the waits that compare titles keep
        // polling.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : shadowOf(dialog).getTitle().toString();
    }

    private static String string(int id) {
        return app().getString(id);
    }

    /**
     * Empty defaults, so each test overrides only the callback it waits on.
     */
    private abstract static class RecordingSubmissionListener implements SubmissionListener {
        @Override public void submissionIncorrect() { }
        @Override public void submissionFailure() { }
        @Override public void submissionFailureAbandon() { }
        @Override public void submissionFailureGameOver() { }
        @Override public void submissionFailureKickedOut() { }
        @Override public void submissionFailureMissionStatusHidden() { }
        @Override public void submissionFailureMissionStatusExpired() { }
        @Override public void submissionFailureTeamPointsMilestoneNotReached() { }
    }

    /** Keeps the progress the upload queue reports. */
    private static class StatusRecorder implements UploadStatusListener {
        /**
         * The progress value of each uploadPercent call, in the order reported; `finished` counts
         * uploadFinished calls.
         */
        final List<Integer> progress = new ArrayList<>();
        int finished;

        @Override public void uploadAdded(HashMap<String, Object> status) { }
        @Override public void uploadStarted(HashMap<String, Object> status) { }
        @Override public void uploadFinished(HashMap<String, Object> status) { finished++; }
        @Override public void uploadCanceled(HashMap<String, Object> status) { }
        @Override public void uploadPercent(HashMap<String, Object> status) { progress.add((Integer) status.get("progress")); }
    }

    // endregion

    // region jobs through the screens

    @Test
    public void textAnswerIsSentFromTheMissionAndJudgedByTheServer() throws Exception {
        enterGame();
        // Mission 4 takes a text answer, so its capture button opens the review screen directly.
        Intent intent = captureFrom("4");
        assertEquals(SubmitEvidenceActivity.class.getName(), intent.getComponent().getClassName());

        SubmitEvidenceActivity activity = start(SubmitEvidenceActivity.class, intent);
        textAnswer(activity).setText("Goose");
        activity.findViewById(R.id.submitEvidence).performClick();

        // On success the screen goes back to the game tabs; mySubmission then reads the stored
        // result.
        assertEquals(GameTabActivity.class.getName(), started(activity).getComponent().getClassName());
        Submission sent = mySubmission("4");
        assertEquals("Goose", sent.getTextSubmission().getAnswer());
        assertTrue(sent.isUploaded());
    }

    @Test
    public void gpsLocationIsAskedForPickedOnTheMapAndSent() throws Exception {
        enterGame();
        // With the location feature on, the capture button of GPS mission 5 opens the location
        // screen.
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        Intent intent = captureFrom("5");
        assertEquals(AcquireLocationActivity.class.getName(), intent.getComponent().getClassName());

        // Without the permission the screen asks for it; granting starts the location updates.
        AcquireLocationActivity acquire = start(AcquireLocationActivity.class, intent);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, shadowOf(acquire).getLastRequestedPermission().requestedPermissions[0]);
        assertFalse(acquire.findViewById(R.id.confirmLocation).isEnabled());
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The grant is delivered by calling the permission callback directly with request code 6.
        acquire.onRequestPermissionsResult(6, new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> true);

        LocationManager locationManager = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6631);
        here.setLongitude(-79.3955);
        here.setTime(System.currentTimeMillis());
        // The confirm button was disabled before any fix; it becomes enabled once this simulated
        // location arrives.
        shadowOf(locationManager).simulateLocation(here);
        waitFor(() -> acquire.findViewById(R.id.confirmLocation).isEnabled());

        acquire.findViewById(R.id.confirmLocation).performClick();
        Intent review = shadowOf(acquire).getNextStartedActivity();
        assertEquals(SubmitEvidenceActivity.class.getName(), review.getComponent().getClassName());

        SubmitEvidenceActivity activity = start(SubmitEvidenceActivity.class, review);
        GCMapView map = ((TextInputFieldWithImage) activity.findViewById(R.id.mediaAnswerInput)).getMapWrapper();
        AtomicReference<GoogleMap> shown = new AtomicReference<>();
        // The map loads asynchronously; the wait ends when it shows one marker, whose latitude
        // must be the picked one.
        map.getMapAsync(shown::set);
        waitFor(() -> shown.get() != null && shown.get().getMarkers().size() == 1);
        LatLng marker = shown.get().getMarkers().get(0).getPosition();
        assertEquals(43.6631, marker.latitude, 1e-6);

        // Only what the submission starts counts here.
        shadowOf(activity).clearNextStartedActivities();
        activity.findViewById(R.id.submitEvidence).performClick();
        assertEquals(GameTabActivity.class.getName(), started(activity).getComponent().getClassName());
        assertEquals(43.6631, mySubmission("5").getGPSSubmission().getLatitude(), 1e-6);
    }

    @Test
    public void photoIsReviewedSentAndUploadedWithProgressInTheActionBar() throws Exception {
        enterGame();
        byte[] bytes = jpeg();
        File photo = file("IMG_review.jpg", bytes);
        StatusRecorder recorder = new StatusRecorder();
        // Registered before the send, so the recorder hears every progress report of this upload.
        SubmissionManager.getInstance(app()).addUploadStatusListener(recorder);

        SubmitEvidenceActivity activity = start(SubmitEvidenceActivity.class, photoReview("3", photo));
        caption(activity).setText("Honk!");
        activity.findViewById(R.id.submitEvidence).performClick();
        Intent tabs = started(activity);
        assertEquals(GameTabActivity.class.getName(), tabs.getComponent().getClassName());
        GameTabActivity gameTab = start(GameTabActivity.class, tabs);

        Submission sent = mySubmission("3");
        assertEquals("Honk!", sent.getNotes());
        // Waits both for the queue to report the finish and for the server to hold the
        // submission's media.
        waitFor(() -> recorder.finished > 0 && StandInServer.isUploaded(sent.getId()));
        assertTrue(sent.isUploaded());
        // The server holds exactly the file's bytes, so this photo went up without being
        // re-encoded.
        assertArrayEquals(bytes, uploadedMedia(sent));
        assertTrue(recorder.progress.contains(100));
        // The save-to-camera-roll setting is on by default: the photo is handed to the media scanner.
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, shadowOf(app()).getBroadcastIntents().get(0).getAction());
        // The queue is empty again: the action bar's progress is hidden.
        assertEquals(View.GONE, gameTab.findViewById(R.id.progressBarContainer).getVisibility());
        // Unregisters the recorder from the SubmissionManager instance it was added to.
        SubmissionManager.getInstance(app()).removeUploadStatusListener(recorder);
    }

    @Test
    public void videoIsReviewedSentComposedAndUploaded() throws Exception {
        enterGame();
        // A short byte string written as the recording; the media framework is told below that it
        // lasts 3000 ms.
        byte[] bytes = "not really a video".getBytes();
        File video = file("VID_review.mp4", bytes);
        File thumbnail = file("IMG_thumb.jpg", jpeg());
        // The device's media framework knows the recording's length (the composition trims it to 2 s).
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(app(), Uri.fromFile(video)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        SubmitEvidenceActivity activity = start(SubmitEvidenceActivity.class, videoReview("2", video, thumbnail));
        activity.findViewById(R.id.submitEvidence).performClick();
        assertEquals(GameTabActivity.class.getName(), started(activity).getComponent().getClassName());

        Submission sent = mySubmission("2");
        // First the server copy, then the local uploaded flag, which can be set after the server
        // has the media.
        waitFor(() -> StandInServer.isUploaded(sent.getId()));
        waitFor(sent::isUploaded);
        // Transcoding was not needed for this input, so the recording itself went up.
        assertArrayEquals(bytes, uploadedMedia(sent));

        // Sharing the uploaded video (storage allowed) downloads it from the media host first.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MissionDetailActivity detail = missionDetail("2");
        detail.onContextItemSelected(ownMenu(detail, R.id.shareSubmission));
        Intent chooser = started(detail);
        // The chooser wraps the actual share intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("video/*", share.getType());
        assertNotNull(share.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void queuedUploadsResumeWhenTheAppStartsAgain() throws Exception {
        enterGame();
        byte[] bytes = jpeg();
        Submission sent = sendPhoto("3", file("IMG_later.jpg", bytes));
        // sendPhoto does not queue the upload, so nothing has gone up yet.
        assertFalse(sent.isUploaded());

        // A new process: the queue is empty until the Application starts it from the stored submissions.
        forgetSubmissionManager();
        // Calling onCreate again makes the Application fill the emptied queue from the stored
        // submissions, and this upload then completes.
        app().onCreate();

        waitFor(() -> StandInServer.isUploaded(sent.getId()));
        waitFor(() -> submission(sent.getId()).isUploaded());
    }

    @Test
    public void failedUploadTrayViewsRetriesAndCancels() throws Exception {
        enterGame();
        // None of the three files exists yet, so every upload attempt fails until a file is
        // written.
        File photo = new File(app().getExternalFilesDir(null), "IMG_missing.jpg");
        Submission first = sendPhoto("1", photo);
        Submission second = sendPhoto("3", new File(app().getExternalFilesDir(null), "IMG_gone.jpg"));
        Submission third = sendPhoto("10", new File(app().getExternalFilesDir(null), "IMG_late.jpg"));
        int failuresBefore = uploadFailures();
        SubmissionManager.getInstance(app()).queueUpload(first);
        SubmissionManager.getInstance(app()).queueUpload(second);
        SubmissionManager.getInstance(app()).queueUpload(third);
        // Each upload is tried three times, then left failed (not deleted) for the tray.
        waitWithClock(() -> first.isUploadFailed() && second.isUploadFailed() && third.isUploadFailed());
        // Six "Upload Failed" events for three uploads: two each.
        assertEquals(failuresBefore + 6, uploadFailures());
        // A failed upload keeps its submission, so the tray can offer retry and cancel.
        assertFalse(first.isDeleted());

        // With three failed uploads, the tray shows two rows and the indicator for more.
        GameTabActivity gameTab = start(GameTabActivity.class, new Intent(app(), GameTabActivity.class));
        View row1 = gameTab.findViewById(R.id.failedUploadRow1);
        View row2 = gameTab.findViewById(R.id.failedUploadRow2);
        View more = gameTab.findViewById(R.id.moreFailedUploads);
        waitFor(() -> row1.getVisibility() == View.VISIBLE && row2.getVisibility() == View.VISIBLE && more.getVisibility() == View.VISIBLE);

        // The mission's own menu offers the retry too.
        file("IMG_late.jpg", jpeg());
        MissionDetailActivity detail = missionDetail("10");
        assertTrue(ownMenu(detail, R.id.retryUpload).isVisible());
        View badge = detail.findViewById(R.id.uploadStatus);
        assertEquals(View.VISIBLE, badge.getVisibility());
        detail.onContextItemSelected(ownMenu(detail, R.id.retryUpload));
        waitFor(() -> StandInServer.isUploaded(third.getId()) && third.isUploaded());
        // The own card hears the upload end: its "Upload failed" badge goes.
        waitFor(() -> badge.getVisibility() == View.GONE);
        // Once the third upload succeeds, two failed uploads remain, which fit in the two rows, so
        // the indicator hides.
        waitFor(() -> more.getVisibility() == View.GONE);

        // Row 1 holds the first submission: tapping its thumbnail opens full-screen media on its
        // local file path.
        row1.findViewById(R.id.thumbnail).performClick();
        Intent fullscreen = shadowOf(gameTab).getNextStartedActivity();
        assertEquals(FullscreenMediaActivity.class.getName(), fullscreen.getComponent().getClassName());
        assertEquals(Uri.fromFile(photo).toString(), fullscreen.getStringExtra("imagePath"));

        // Writes the first submission's missing file before retrying it from the tray row.
        file("IMG_missing.jpg", jpeg());
        row1.findViewById(R.id.retryUpload).performClick();
        waitFor(() -> StandInServer.isUploaded(first.getId()) && first.isUploaded());

        // Only the second submission is still failed; it now fills row 1, and row 2 is hidden.
        waitFor(() -> row1.getVisibility() == View.VISIBLE && row2.getVisibility() == View.GONE);
        row1.findViewById(R.id.cancelUpload).performClick();
        // Confirming the cancel dialog deletes the submission and empties the tray.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> row1.getVisibility() == View.GONE);
        assertTrue(second.isDeleted());
    }

    @Test
    public void ownSubmissionIsEditedSharedSavedAndDeletedFromItsMenu() throws Exception {
        enterGame();
        // Storage permission is granted up front, so sharing and saving below do not stop at a
        // permission request.
        shadowOf(app()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        SubmitEvidenceActivity send = start(SubmitEvidenceActivity.class, captureFrom("4"));
        textAnswer(send).setText("goose");
        send.findViewById(R.id.submitEvidence).performClick();
        started(send);
        String answerId = mySubmission("4").getId();

        // Edit the answer: the review screen opens on the submission and saves through editAnswer.
        MissionDetailActivity detail = missionDetail("4");
        detail.findViewById(R.id.submissionOptions).performClick();
        // A text submission offers answer editing but not caption editing.
        assertTrue(ownMenu(detail, R.id.editAnswer).isVisible());
        assertFalse(ownMenu(detail, R.id.editNotes).isVisible());
        detail.onContextItemSelected(ownMenu(detail, R.id.editAnswer));
        Intent edit = shadowOf(detail).getNextStartedActivity();
        // The edit intent carries only the submission id; the review screen loads the stored
        // answer from it.
        assertEquals(answerId, edit.getStringExtra("submissionId"));
        SubmitEvidenceActivity editor = start(SubmitEvidenceActivity.class, edit);
        assertEquals("goose", textAnswer(editor).getText().toString());
        textAnswer(editor).setText("GOOSE");
        editor.findViewById(R.id.submitEvidence).performClick();
        waitFor(editor::isFinishing);
        assertEquals("GOOSE", submission(answerId).getTextSubmission().getAnswer());

        // Share the answer: a chooser with the mission's text.
        detail.onContextItemSelected(ownMenu(detail, R.id.shareSubmission));
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // Twitter's text ends with the game's hashtag.
        String tweet = chooser.getBundleExtra(Intent.EXTRA_REPLACEMENT_EXTRAS).getBundle("com.twitter.android").getString(Intent.EXTRA_TEXT);
        assertTrue(tweet, tweet.endsWith(" #campusquest"));

        // Alice's uploaded photo (submission 3): edit its caption, save it to the gallery, delete it.
        MissionDetailActivity photoDetail = missionDetail("1");
        photoDetail.onContextItemSelected(ownMenu(photoDetail, R.id.editNotes));
        Intent editCaption = shadowOf(photoDetail).getNextStartedActivity();
        assertEquals(EditCaptionActivity.class.getName(), editCaption.getComponent().getClassName());
        EditCaptionActivity captionEditor = start(EditCaptionActivity.class, editCaption);
        ((TextInputField) captionEditor.findViewById(R.id.editCaptionInput)).getInputView().setText("New caption");
        // The caption is saved through the action bar's proceed item, which closes the editor once
        // the save is done.
        shadowOf(captionEditor).clickMenuItem(R.id.menu_proceed);
        waitFor(captionEditor::isFinishing);
        assertEquals("New caption", submission("3").getNotes());

        photoDetail.onContextItemSelected(ownMenu(photoDetail, R.id.shareSubmission));
        Intent photoShare = started(photoDetail).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/*", photoShare.getType());

        photoDetail.onContextItemSelected(ownMenu(photoDetail, R.id.saveSubmission));
        DownloadManager downloads = (DownloadManager) app().getSystemService(Context.DOWNLOAD_SERVICE);
        // Saving queues exactly one DownloadManager request, whose URI is the submission's remote
        // media path.
        assertEquals(1, shadowOf(downloads).getRequestCount());
        android.database.Cursor request = downloads.query(new DownloadManager.Query());
        assertTrue(request.moveToFirst());
        assertEquals(submission("3").getMediaSubmission().getMediaPath(), request.getString(request.getColumnIndex(DownloadManager.COLUMN_URI)));

        photoDetail.onContextItemSelected(ownMenu(photoDetail, R.id.deleteSubmission));
        // Confirming deletion sends the player back to the game tabs and marks the submission
        // deleted.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(GameTabActivity.class.getName(), started(photoDetail).getComponent().getClassName());
        assertTrue(submission("3").isDeleted());
    }

    @Test
    public void ownPhotoOpenedForEditingShowsItsImage() throws Exception {
        enterGame();
        // Opened with only a submission id, the screen shows the uploaded photo; tapping it passes
        // the remote media path as imagePath.
        SubmitEvidenceActivity editor = start(SubmitEvidenceActivity.class,
                new Intent(app(), SubmitEvidenceActivity.class).putExtra("submissionId", "3"));
        ((TextInputFieldWithImage) editor.findViewById(R.id.mediaAnswerInput)).getImageWrapper().performClick();
        Intent full = shadowOf(editor).getNextStartedActivity();
        assertEquals(submission("3").getMediaSubmission().getMediaPath(), full.getStringExtra("imagePath"));
    }

    @Test
    public void sharingOwnPhotoAsksForStorageFirst() throws Exception {
        enterGame();
        MissionDetailActivity photoDetail = missionDetail("1");
        // No storage permission was granted in this test, so sharing the photo asks for it instead
        // of starting a chooser.
        photoDetail.onContextItemSelected(ownMenu(photoDetail, R.id.shareSubmission));
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(photoDetail).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void leavingTheLocationScreenLetsGoOfItsLocationClient() throws Exception {
        enterGame();
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION, true);
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Left before its client has connected (the main looper has not run).
        ActivityController<AcquireLocationActivity> controller = Robolectric.buildActivity(AcquireLocationActivity.class,
                new Intent(app(), AcquireLocationActivity.class).putExtra("missionId", "5")).create().start().resume();
        View confirm = controller.get().findViewById(R.id.confirmLocation);
        // The screen is destroyed before its client could connect. A location that arrives
        // afterwards must not enable the confirm button, which shows the updates were let go.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();

        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(43.6631);
        here.setLongitude(-79.3955);
        here.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(confirm.isEnabled());
    }

    @Test
    public void fullscreenMediaShowsWhatEachCallerPasses() throws Exception {
        enterGame();
        File photo = file("IMG_full.jpg", jpeg());
        SubmitEvidenceActivity photoReview = start(SubmitEvidenceActivity.class, photoReview("1", photo));
        ((TextInputFieldWithImage) photoReview.findViewById(R.id.mediaAnswerInput)).getImageWrapper().performClick();
        // A photo review's image opens full-screen media with the image view shown and the video
        // view hidden.
        FullscreenMediaActivity photoScreen = start(FullscreenMediaActivity.class, shadowOf(photoReview).getNextStartedActivity());
        assertEquals(View.VISIBLE, photoScreen.findViewById(R.id.fullscreenImage).getVisibility());
        assertEquals(View.GONE, photoScreen.findViewById(R.id.fullscreenVideo).getVisibility());

        SubmitEvidenceActivity videoReview = start(SubmitEvidenceActivity.class,
                videoReview("2", file("VID_full.mp4", new byte[]{1, 2, 3}), file("IMG_fullthumb.jpg", jpeg())));
        ((TextInputFieldWithImage) videoReview.findViewById(R.id.mediaAnswerInput)).getImageWrapper().performClick();
        Intent video = shadowOf(videoReview).getNextStartedActivity();
        // The video composition reaches the full-screen screen unchanged, so the end time is still
        // 2.0.
        assertEquals(2.0, ((VideoComposition) video.getParcelableExtra("composition")).getEndTime(), 1e-9);
        FullscreenMediaActivity videoScreen = start(FullscreenMediaActivity.class, video);
        assertEquals(View.VISIBLE, videoScreen.findViewById(R.id.fullscreenVideo).getVisibility());

        // The hint image of a mission card.
        MissionDetailActivity hint = missionDetail("10");
        hint.findViewById(R.id.attached_image_view).performClick();
        Intent hintIntent = shadowOf(hint).getNextStartedActivity();
        // A mission's hint image opens full-screen media with type 0, which shows the image view.
        assertEquals(0, hintIntent.getIntExtra("type", -1));
        FullscreenMediaActivity hintScreen = start(FullscreenMediaActivity.class, hintIntent);
        assertEquals(View.VISIBLE, hintScreen.findViewById(R.id.fullscreenImage).getVisibility());
    }

    // endregion

    // region branches the sending rests on

    @Test
    public void answerAndCaptionLengthsGateSubmitting() throws Exception {
        enterGame();
        SubmitEvidenceActivity text = start(SubmitEvidenceActivity.class, captureFrom("4"));
        View submit = text.findViewById(R.id.submitEvidence);
        // An empty answer keeps submit disabled; the limit is 300 characters, so 1 and 300 are
        // accepted and 301 is not.
        assertFalse(submit.isEnabled());
        textAnswer(text).setText("g");
        assertTrue(submit.isEnabled());
        // An array of 300 NUL chars with each replaced by 'g' gives a string of exactly 300 'g's.
        textAnswer(text).setText(new String(new char[300]).replace('\0', 'g'));
        assertTrue(submit.isEnabled());
        textAnswer(text).setText(new String(new char[301]).replace('\0', 'g'));
        assertFalse(submit.isEnabled());

        SubmitEvidenceActivity photo = start(SubmitEvidenceActivity.class, photoReview("1", file("IMG_len.jpg", jpeg())));
        View photoSubmit = photo.findViewById(R.id.submitEvidence);
        // A photo may have an empty caption; the caption limit is 140 characters, so 141 disables
        // submit.
        assertTrue(photoSubmit.isEnabled());
        caption(photo).setText(new String(new char[140]).replace('\0', 'c'));
        assertTrue(photoSubmit.isEnabled());
        caption(photo).setText(new String(new char[141]).replace('\0', 'c'));
        assertFalse(photoSubmit.isEnabled());
    }

    @Test
    public void serverRefusalsReachTheirOwnCallbacks() throws Exception {
        enterGame();
        // Wrong answer, wrong place.
        SubmitEvidenceActivity text = start(SubmitEvidenceActivity.class, captureFrom("4"));
        textAnswer(text).setText("duck");
        text.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.toastIncorrectAnswerSubmitted).equals(ShadowToast.getTextOfLatestToast()));
        // After a wrong answer the button stays enabled for another try.
        assertTrue(text.findViewById(R.id.submitEvidence).isEnabled());
        // A wrong answer in an edit comes back to SaveListener as null: the same toast.
        textAnswer(text).setText("goose");
        text.findViewById(R.id.submitEvidence).performClick();
        started(text);
        SubmitEvidenceActivity editor = start(SubmitEvidenceActivity.class,
                new Intent(app(), SubmitEvidenceActivity.class).putExtra("submissionId", mySubmission("4").getId()));
        textAnswer(editor).setText("swan");
        // Clears the earlier toast with the same text, so the wait below can only be met by the
        // edit's refusal.
        ShadowToast.reset();
        editor.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.toastIncorrectAnswerSubmitted).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(editor.isFinishing());
        // The refused edit leaves the stored answer as it was.
        assertEquals("goose", mySubmission("4").getTextSubmission().getAnswer());

        Location far = new Location(LocationManager.GPS_PROVIDER);
        far.setLatitude(43.70);
        far.setLongitude(-79.40);
        SubmitEvidenceActivity gps = start(SubmitEvidenceActivity.class,
                new Intent(app(), SubmitEvidenceActivity.class).putExtra("missionId", "5").putExtra("location", far));
        gps.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.toastIncorrectLocationSubmitted).equals(ShadowToast.getTextOfLatestToast()));

        // The organizer expires, then hides the mission; a photo mission still locked by points.
        StandInServer.setMissionStatus("4", 2);
        text.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.alertTitleMissionExpired).equals(latestAlertTitle()));
        StandInServer.setMissionStatus("4", 0);
        text.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.alertTitleMissionHidden).equals(latestAlertTitle()));
        // Mission 8 is locked behind a points milestone that the team has not reached.
        SubmitEvidenceActivity locked = start(SubmitEvidenceActivity.class, photoReview("8", file("IMG_locked.jpg", jpeg())));
        locked.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.alertTitleUnmetMissionRequirements).equals(latestAlertTitle()));

        // The mission is removed: back to the game with a toast.
        StandInServer.deleteMission("6");
        SubmitEvidenceActivity removed = start(SubmitEvidenceActivity.class,
                new Intent(app(), SubmitEvidenceActivity.class).putExtra("missionId", "6"));
        textAnswer(removed).setText("honk");
        removed.findViewById(R.id.submitEvidence).performClick();
        assertEquals(GameTabActivity.class.getName(), started(removed).getComponent().getClassName());
        assertEquals(string(R.string.toastMissionRemoved), ShadowToast.getTextOfLatestToast());

        // The game ends.
        StandInServer.endGame("1");
        SubmitEvidenceActivity late = start(SubmitEvidenceActivity.class, photoReview("3", file("IMG_late.jpg", jpeg())));
        late.findViewById(R.id.submitEvidence).performClick();
        waitFor(() -> string(R.string.alertTitleTimesUp).equals(latestAlertTitle()));
        // A refusal after the game ends stores no submission for mission 3.
        assertNull(mySubmission("3"));

        // The member was removed from the game: off to My games.
        StandInServer.removeMember("alice", "1");
        // The same screen is used again; now the removal is what the server reports.
        late.findViewById(R.id.submitEvidence).performClick();
        Intent booted = started(late);
        assertEquals(MyGamesActivity.class.getName(), booted.getComponent().getClassName());
        assertTrue(booted.getBooleanExtra("memberRemoved", false));
    }

    @Test
    public void uploadIsRetriedAfterAFailure() throws Exception {
        enterGame();
        File photo = new File(app().getExternalFilesDir(null), "IMG_soon.jpg");
        Submission sent = sendPhoto("1", photo);
        int failuresBefore = uploadFailures();
        SubmissionManager.getInstance(app()).queueUpload(sent);
        // Waits for exactly one failure from the missing file; the retry is scheduled later on the
        // main looper.
        waitFor(() -> uploadFailures() == failuresBefore + 1);

        // The file turns up before the retry two seconds later.
        byte[] bytes = jpeg();
        file("IMG_soon.jpg", bytes);
        // Moving the looper clock on 2000 ms fires the retry, which now finds the file; no second
        // failure is counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        waitFor(() -> StandInServer.isUploaded(sent.getId()) && sent.isUploaded());
        assertEquals(failuresBefore + 1, uploadFailures());
        assertFalse(sent.isUploadFailed());
    }

    @Test
    public void uploadRefusalsAbandonEndOrRemove() throws Exception {
        enterGame();
        // This screen stays open so the test can see the move to My games when the member is
        // removed.
        MissionDetailActivity screen = missionDetail("1");
        SubmissionManager queue = SubmissionManager.getInstance(app());

        // The mission was removed: the submission is dropped.
        Submission abandoned = sendPhoto("1", file("IMG_a.jpg", jpeg()));
        StandInServer.deleteMission("1");
        queue.queueUpload(abandoned);
        // A removed mission deletes the submission and also marks its upload failed.
        waitFor(abandoned::isDeleted);
        assertTrue(abandoned.isUploadFailed());

        // The game is over: kept, but failed.
        Submission over = sendPhoto("3", file("IMG_b.jpg", jpeg()));
        Submission kicked = sendPhoto("10", file("IMG_c.jpg", jpeg()));
        // Both submissions exist before the game ends. The ended game fails the first one but
        // keeps it; the second is queued only after the member is removed.
        StandInServer.endGame("1");
        queue.queueUpload(over);
        waitFor(over::isUploadFailed);
        assertFalse(over.isDeleted());

        // The member was removed: dropped, and the player leaves the game.
        StandInServer.removeMember("alice", "1");
        queue.queueUpload(kicked);
        waitFor(kicked::isDeleted);
        assertEquals(MyGamesActivity.class.getName(), started(screen).getComponent().getClassName());
        // Being removed also clears the current member.
        assertNull(app().getCurrentMember());
    }

    @Test
    public void cameraRollSettingDecidesTheMediaScan() throws Exception {
        enterGame();
        PersistenceController.getInstance().setEnabled("SaveToCameraRollKey", false);
        SubmitEvidenceActivity activity = start(SubmitEvidenceActivity.class, photoReview("1", file("IMG_private.jpg", jpeg())));
        activity.findViewById(R.id.submitEvidence).performClick();
        started(activity);
        // With the camera-roll setting off, sending the photo sends no broadcasts, so the media
        // scanner is never asked.
        assertTrue(shadowOf(app()).getBroadcastIntents().isEmpty());
    }

    @Test
    public void aVideoStillTranscodingAtLogoutIsNotUploadedAfterwards() throws Exception {
        enterGame();
        Submission video = sendPhoto("2", file("VID_late.mp4", "not really a video".getBytes()));
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        // Turns the sent photo into an unprocessed video (type 1), so the queue has to transcode
        // it before any upload.
        video.setType(1);
        video.getMediaSubmission().setProcessed(false);
        realm.commitTransaction();
        SubmissionManager queue = SubmissionManager.getInstance(app());
        queue.queueUpload(video);

        data().logout(null);
        // Logs out while transcoding runs, waits for the manager to log that transcoding finished,
        // then runs the looper 2 s, after which the queue must be empty.
        waitFor(() -> ShadowLog.getLogsForTag("SubmissionManager").stream().anyMatch(log -> log.msg.equals("onTranscodeCompleted")));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(queue.getState().isEmpty());
    }

    // endregion
}
