/*
 * Sends app events to three analytics services: Mixpanel for most named events with JSON
 * properties, Flurry for sessions, timed tab events and a few plain events, and Firebase
 * Crashlytics for the user id, breadcrumb logs and recorded exceptions. Callers get one lazily
 * created instance through getInstance. Each Mixpanel method looks up the application Context and
 * the Mixpanel instance for the fixed token on every call instead of keeping them in fields. Most
 * methods wrap their work in try/catch and only log failures, so a null model or a failing put
 * drops that one event instead of crashing the caller. Call order matters: trackUserDidLogin must
 * run before events can be tied to a user, handleLogout clears that identity, and each Flurry
 * timed event needs a start before its matching end.
 */
package com.selvono.goosechase.analytics;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.flurry.android.FlurryAgent;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.factories.MediaSubmissionMetadataFactory;
import com.selvono.goosechase.model.Game;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.User;
import com.selvono.goosechase.model.UserRole;
import com.selvono.goosechase.network.ResourceRequest;
import com.selvono.goosechase.notifications.RemoteNotification;
import com.selvono.goosechase.usecases.MEDIA_TYPE;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import timber.log.Timber;

/**
 * Holds no state apart from the singleton reference, so the same instance can be shared across
 * screens and threads; the services it calls are reached through their own static accessors.
 */
public class Analytics {





    /**
     * Logcat tag used by the Log.d calls in the catch blocks; trackAccountDeletionRequest logs
     * through Timber instead.
     */
    private static final String TAG = "Analytics";
    /**
     * Every Mixpanel call passes this token to MixpanelAPI.getInstance, so all events, aliases and
     * identities sent here go to the project keyed by this one value.
     */
    private static final String MIXPANEL_TOKEN = "YOUR_MIXPANEL_TOKEN";


    /**
     * Set once by getInstance and never cleared, so it lives as long as the process.
     */
    private static Analytics instance;

    /**
     * Synchronized so two threads making the first call at the same moment can't each create an
     * instance; every later call also takes the class lock, but only to return the stored
     * reference.
     */
    public static synchronized Analytics getInstance() {
        if(instance == null) {
            instance = new Analytics();
        }

        return instance;
    }

    /**
     * Private so getInstance is the only way to get an instance.
     */
    private Analytics() {}

    /**
     * A null videoEngine leaves the key out of the event rather than sending a null value.
     */
    public void trackDidStartRecordingVideo(String videoEngine) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("video_recording_engine", videoEngine);
            mixpanelAPI.track("Did Start Recording Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidStartRecordingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Success is judged only by error being null, and the file check is separate, so a recording
     * that reports no error but leaves no file shows up as success true with file_exists false; a
     * null file counts as not existing instead of throwing.
     */
    public void trackDidFinishRecordingVideo(String videoEngine, Exception error, File file) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("video_recording_success", error == null);
            props.put("video_recording_file_exists", file != null && file.exists());
            props.put("video_recording_engine", videoEngine);
            mixpanelAPI.track("Did Finish Recording Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidFinishRecordingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Whether the rename worked is judged only by the resulting file existing on disk; a null file
     * is sent as false rather than raising an exception.
     */
    public void trackDidFinishRenamingFile(File file) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("file_rename_success", file != null && file.exists());
            mixpanelAPI.track("Did Finish Renaming File", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidFinishRenamingFile");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The media source int is sent exactly as given, so the meaning of each value is defined by
     * the caller.
     */
    public void trackDidGenerateVideoThumbnail(boolean success, int mediaSource) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("video_thumbnail_generation_success", success);
            props.put("video_thumbnail_generation_media_source", mediaSource);
            mixpanelAPI.track("Did Finish Generating Video Thumbnail", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidFinishRenamingFile");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * mediaSubmission must be non-null; otherwise getMediaSource throws, the catch logs it, and no
     * event is sent.
     */
    public void trackDidStartProcessingVideo(MediaSubmission mediaSubmission) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("processing_media_source", mediaSubmission.getMediaSource());
            mixpanelAPI.track("Did Start Processing Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidStartProcessingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Uses the same processing_media_source key as the start event, so the start and abort counts
     * for each source can be compared; a null reason leaves out processing_abort_reason.
     */
    public void trackDidAbortProcessingVideo(MediaSubmission mediaSubmission, String reason) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("processing_media_source", mediaSubmission.getMediaSource());
            props.put("processing_abort_reason", reason);
            mixpanelAPI.track("Did Abort Processing Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidAbortProcessingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Pairs with trackDidFinishTranscodingVideo through the shared transcoding_media_source key.
     */
    public void trackDidStartTranscodingVideo(MediaSubmission mediaSubmission) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("transcoding_media_source", mediaSubmission.getMediaSource());
            mixpanelAPI.track("Did Start Transcoding Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidStartTranscodingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * transcodingContext is a string label, not an Android Context. A null success or label
     * leaves that key out, because JSONObject.put with a null value removes the mapping.
     */
    public void trackDidFinishTranscodingVideo(MediaSubmission mediaSubmission, Boolean success, String transcodingContext) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("transcoding_success", success);
            props.put("transcoding_media_source", mediaSubmission.getMediaSource());
            props.put("transcoding_context", transcodingContext);
            mixpanelAPI.track("Did Finish Transcoding Video", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidFinishTranscodingVideo");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Sends an empty property object, so the event carries only the properties Mixpanel adds on
     * its own.
     */
    public void trackDidStartResolvingContent() {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            mixpanelAPI.track("Did Start Resolving Content", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidStartResolvingContent");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * File.length returns 0 for a missing file, so a missing file is reported as size 0 with
     * exists false; a null file throws, is caught, and the event is dropped.
     */
    public void trackDidFinishResolvingContent(File file) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("resolve_content_file_size", file.length());
            props.put("resolve_content_file_exists", file.exists());
            mixpanelAPI.track("Did Finish Resolving Content", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackDidFinishResolvingContent");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Unlike the video events, these keys are camelCase; retryAttempt is sent as given, with no
     * check on its range.
     */
    public void trackUploadDidFail(String submissionId, int retryAttempt) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("submissionId", submissionId);
            props.put("retryAttempt", retryAttempt);
            mixpanelAPI.track("Upload Failed", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUploadDidFail");
            Log.d(TAG, e.toString());
        }
    }


    /**
     * Has no outer try/catch, so a null user or a failing SDK call reaches the caller. Flurry and
     * Crashlytics get the user id first, then Mixpanel aliases the new id for the two registration
     * types, identifies the user for both events and the People profile, and finally tracks
     * Registration with its type, or Login for any other loginType.
     */
    public void trackUserDidLogin(int loginType, User user) {
        FlurryAgent.setUserId(user.getId());
        FirebaseCrashlytics.getInstance().setUserId(user.getId());

        Context context = GooseChaseApplication.getInstance();
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);


        // 11: new account registration, 51: guest registration
        if(loginType == 11
                || loginType == 51) {

            // create an alias (link anonymous events to user id)
            mixpanelAPI.alias(user.getId(), null);

        }

        // Must follow the alias call so events recorded from now on carry the same id the alias
        // was linked to.
        mixpanelAPI.identify(user.getId());
        MixpanelAPI.People people = mixpanelAPI.getPeople();
        // People profiles are identified separately from events, so both calls are needed for
        // profile updates to reach this user.
        people.identify(user.getId());


        // If the put fails, the catch only logs and Registration is still tracked, possibly
        // without its type.
        if(loginType == 11) {
            JSONObject props = new JSONObject();
            try {
                props.put("type", "account");
            }
            catch(Exception e) {
                Log.d(TAG, "trackUserDidLogin");
                Log.d(TAG, e.toString());
            }
            mixpanelAPI.track("Registration", props);
        }
        else if(loginType == 51) {
            JSONObject props = new JSONObject();
            try {
                props.put("type", "guest");
            }
            catch(Exception e) {
                Log.d(TAG, "trackUserDidLogin");
                Log.d(TAG, e.toString());
            }
            mixpanelAPI.track("Registration", props);
        }
        else {
            // Every loginType other than 11 and 51 lands here and is sent as a Login with no
            // properties.
            mixpanelAPI.track("Login");
        }
    }
    
    /**
     * Pass the same Context to endSession so Flurry can close the session this call opened.
     */
    public void startSession(Context context) {
        FlurryAgent.onStartSession(context);
    }

    public void endSession(Context context) {
        FlurryAgent.onEndSession(context);
    }
    
    /**
     * Passing true starts a Flurry timed event; its length is measured up to endTimedEvent with
     * exactly the same name, so each start/end pair must keep its strings identical.
     */
    public void startTimingNotificationsTab() {
        FlurryAgent.logEvent("NOTIFICATION_TAB", true);
    }

    public void endTimingNotificationsTab() {
        FlurryAgent.endTimedEvent("NOTIFICATION_TAB");

    }

    public void startTimingFeedTab() {
        FlurryAgent.logEvent("FEED_TAB", true);
    }

    public void endTimingFeedTab() {
        FlurryAgent.endTimedEvent("FEED_TAB");

    }

    public void startTimingRankingTab() {
        FlurryAgent.logEvent("RANKING_TAB", true);

    }

    public void endTimingRankingTab() {
        FlurryAgent.endTimedEvent("RANKING_TAB");
    }

    /**
     * The profile tab is timed under PHOTOS_TAB, and endTimingProfileTab ends that same name, so
     * the pair stays matched.
     */
    public void startTimingProfileTab() {
        FlurryAgent.logEvent("PHOTOS_TAB", true);

    }

    public void endTimingProfileTab() {
        FlurryAgent.endTimedEvent("PHOTOS_TAB");

    }

    public void startTimingMissionsTab() {
        FlurryAgent.logEvent("MISSIONS_TAB", true);

    }

    public void endTimingMissionsTab() {
        FlurryAgent.endTimedEvent("MISSIONS_TAB");
    }


    /**
     * A null searchType returns before anything is sent, so only selections that come with a
     * search method are recorded; a null game is caught inside the try and drops the event.
     */
    public void trackUserDidSelectGame(Game game, String searchType) {
        if(searchType == null) return;

        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("id", game.getId());
            props.put("searchMethod", searchType);
            mixpanelAPI.track("Game Found", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidSelectGame");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The submission's mission, team and the team's game must all be non-null, or the
     * NullPointerException is caught and the whole event is dropped. mediaSource is added only
     * when a media submission exists, and videoDuration only for video submissions that have a
     * local path.
     */
    public void trackUserDidSubmitEvidence(Submission submission) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("id", submission.getId());
            props.put("missionId", submission.getMission().getId());
            props.put("type", submission.getType());
            props.put("teamId", submission.getTeam().getId());
            props.put("gameId", submission.getTeam().getGame().getId());
            props.put("cameraRollEnabled", submission.getMission().isCameraRollUploadsEnabled());

            MediaSubmission mediaSubmission = submission.getMediaSubmission();
            if(mediaSubmission != null) {
                props.put("mediaSource", mediaSubmission.getMediaSource());
                // type 1: video submission
                if(submission.getType() == 1 &&
                        mediaSubmission.getLocalFilePath() != null) {
                    // A new factory is built with the application context on each call; reading
                    // the duration here delays tracking by the time the metadata lookup takes.
                    MediaSubmissionMetadataFactory mediaSubmissionMetadataFactory = new MediaSubmissionMetadataFactory(GooseChaseApplication.getInstance());
                    // The stored local path string is parsed as a Uri for the factory; if
                    // getDuration throws, the catch drops the whole event, not just the duration.
                    Uri uri = Uri.parse(mediaSubmission.getLocalFilePath());
                    long videoDuration = mediaSubmissionMetadataFactory.getDuration(uri);
                    props.put("videoDuration", videoDuration);
                }
            }
            mixpanelAPI.track("Submission Sent", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidSubmitEvidence");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Flurry is logged first, so if the teamMember chain is null the Flurry event is already
     * recorded while the Mixpanel one is dropped. The Flurry Game ID comes from the game argument,
     * while the Mixpanel gameId comes from the team member's team.
     */
    public void trackUserDidJoinGame(Game game, TeamMember teamMember) {
        try {
            Map<String, String> eventMap = new HashMap<>();
            eventMap.put("Game ID", game.getId());
            FlurryAgent.logEvent("GAME_ENTERED", eventMap);

            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("gameId", teamMember.getTeam().getGame().getId());
            props.put("teamId", teamMember.getTeam().getId());
            props.put("memberId", teamMember.getId());
            mixpanelAPI.track("Participant Joined", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidJoinGame");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * gameId comes from the mission's game here, while trackUserDidSubmitEvidence takes it from
     * the team's game; network is always sent as the fixed value unknown.
     */
    public void trackUserDidShareSubmission(Submission submission) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("id", submission.getId());
            props.put("type", submission.getType());
            props.put("teamId", submission.getTeam().getId());
            props.put("missionId", submission.getMission().getId());
            props.put("gameId", submission.getMission().getGame().getId());
            props.put("network", "unknown");
            mixpanelAPI.track("Submission Shared", props);

        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidShareSubmission");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Shares its event name with trackUserDidCancelReviewPrompt; only the action property tells
     * the two answers apart.
     */
    public void trackUserDidAgreeReviewPrompt(Game game, String source) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("gameId", game.getId());
            props.put("source", source);
            props.put("action", "Rate Now");
            mixpanelAPI.track("Prompted for Review", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidAgreeReviewPrompt");
            Log.d(TAG, e.toString());
        }
    }

    public void trackUserDidCancelReviewPrompt(Game game, String source) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("gameId", game.getId());
            props.put("source", source);
            props.put("action", "No, Thanks");
            mixpanelAPI.track("Prompted for Review", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackUserDidCancelReviewPrompt");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * gameId is optional and is added only when present, so the event can be sent from places that
     * have no game; a null source leaves that key out.
     */
    public void trackRedirectToAppStoreReview(String gameId, String source) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            if(gameId != null) {
                props.put("gameId", gameId);
            }
            props.put("source", source);
            mixpanelAPI.track("Review App Link Clicked", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackRedirectToAppStoreReview");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Has no try/catch. reset clears the Mixpanel identity set by trackUserDidLogin, so later
     * events are not tied to the logged-out user; the Flurry and Crashlytics user ids are not
     * cleared here.
     */
    public void handleLogout() {
        Context context = GooseChaseApplication.getInstance();
        MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
        mixpanelAPI.reset();
    }

    public void trackCompleteMissionDetailsScreen() {
        FlurryAgent.logEvent("COMPLETE_MISSION_DETAILS");
    }

    /**
     * Updates only Flurry and Crashlytics; Mixpanel identity changes only through
     * trackUserDidLogin and handleLogout.
     */
    public void updateUserId(String userId) {
        FlurryAgent.setUserId(userId);
        FirebaseCrashlytics.getInstance().setUserId(userId);
    }

    /**
     * Goes to Flurry only; the Mixpanel Registration event is sent by trackUserDidLogin.
     */
    public void trackUserDidCompleteRegistration(String registerType) {
        Map<String, String> eventMap = new HashMap<>();
        eventMap.put("Register Type", registerType);
        FlurryAgent.logEvent("USER_REGISTERED", eventMap);
    }

    /**
     * Logs the params to Flurry as an event and does not report anything to Crashlytics; use
     * recordException for that.
     */
    public void logException(Map<String, String> params) {
        FlurryAgent.logEvent("CAUGHT_EXCEPTION", params);
    }

    /**
     * Crashlytics keeps these log lines and attaches them to the next crash or recorded exception,
     * so calls made before a failure show the steps that led up to it.
     */
    public void addContextForNextException(String contextString) {
        FirebaseCrashlytics.getInstance().log(contextString);
    }

    public void recordException(Throwable throwable) {
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /**
     * Any exception, such as from a null request, is swallowed, so adding a breadcrumb can never
     * break request handling.
     */
    public void addContextForResourceRequestSuccess(ResourceRequest request) {
        try {
            addContextForNextException("Resource request success with type: " + request.getResultCode());
        }
        catch(Exception ignore) {}
    }

    public void addContextForResourceRequestFailure(ResourceRequest request) {
        try {
            addContextForNextException("Resource request failure with type: " + request.getResultCode());
        }
        catch(Exception ignore) {}

    }

    /**
     * A null success leaves that key out; uri and mediaType are added only when present, and
     * resultCode is always sent.
     */
    public void trackPickMediaFromCameraRollUseCaseHandleResult(int resultCode, Boolean success, Uri uri, MEDIA_TYPE mediaType) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("resultCode", resultCode);
            props.put("success", success);
            if(uri != null) {
                props.put("uri", uri);
            }
            if(mediaType != null) {
                props.put("mediaType", mediaType);
            }
            mixpanelAPI.track("PickMediaFromCameraRollUseCase handleResult", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackPickMediaFromCameraRollUseCaseHandleResult");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Same properties as the handleResult event minus resultCode, so the two events can be matched
     * up for one pick.
     */
    public void trackPickMediaFromCameraRollUseCaseCallback(Boolean success, Uri uri, MEDIA_TYPE mediaType) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("success", success);
            if(uri != null) {
                props.put("uri", uri);
            }
            if(mediaType != null) {
                props.put("mediaType", mediaType);
            }
            mixpanelAPI.track("PickMediaFromCameraRollUseCase callback", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackPickMediaFromCameraRollUseCaseCallback");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Each getter's value is sent as returned; a null value leaves its key out, and a null
     * notification drops the event.
     */
    public void trackNotificationDisplayedSystemLevel(RemoteNotification notification) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("member_notification_id", notification.getMemberNotificationId());
            props.put("notification_type", notification.getNotificationType());
            props.put("game_id", notification.getGameId());

            mixpanelAPI.track("Notification Displayed (System)", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackNotificationDisplayedSystemLevel");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Optional fields are checked level by level, so a notification with no game or submission
     * still produces an event with whatever ids exist.
     */
    public void trackNotificationDisplayedWithinApp(MemberNotification memberNotification,
                                                    int notificationSource) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("member_notification_id", memberNotification.getId());
            props.put("notification_source", notificationSource);

            Notification notification = memberNotification.getNotification();
            if(notification != null) {
                props.put("notification_type", notification.getType());

                Game game = notification.getGame();
                if(game != null) {
                    props.put("game_id", game.getId());
                }

                Submission submission = notification.getSubmission();
                if(submission != null) {
                    props.put("submission_id", submission.getId());
                    props.put("submission_type", submission.getType());
                }
            }

            mixpanelAPI.track("Notification Displayed (In-App)", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackNotificationDisplayedWithinApp");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * already_read is the inverse of isUnread: a notification that was still unread when opened is
     * sent as already_read false.
     */
    public void trackNotificationRead(MemberNotification memberNotification, boolean isUnread, int notificationSource) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();
            props.put("member_notification_id", memberNotification.getId());
            props.put("already_read", !isUnread);
            props.put("notification_source", notificationSource);

            Notification notification = memberNotification.getNotification();
            if(notification != null) {
                props.put("notification_type", notification.getType());

                Game game = notification.getGame();
                if(game != null) {
                    props.put("game_id", game.getId());
                }

                Submission submission = notification.getSubmission();
                if(submission != null) {
                    props.put("submission_id", submission.getId());
                    props.put("submission_type", submission.getType());
                }
            }

            mixpanelAPI.track("Notification Read", props);
        }
        catch(Exception e) {
            Log.d(TAG, "trackNotificationRead");
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Maps the role to the label Mixpanel uses; a null role makes the switch throw, and this
     * catch, unlike the others, also records the exception in Crashlytics.
     */
    public void trackAccountDeletionRequest(UserRole role) {
        try {
            Context context = GooseChaseApplication.getInstance();
            MixpanelAPI mixpanelAPI = MixpanelAPI.getInstance(context, MIXPANEL_TOKEN);
            JSONObject props = new JSONObject();

            // Stays empty for any role other than the three mapped below, so the event is still
            // sent with an empty user_type.
            String userType = "";
            switch (role) {
                case PLAYER: {
                    userType = "participant";
                    break;
                }
                case ORGANIZER: {
                    userType = "creator";
                    break;
                }
                case ORG_OWNER: {
                    userType = "org_owner";
                    break;
                }
                default: {
                    break;
                }
            }

            props.put("user_type", userType);
            mixpanelAPI.track("Account deletion - Request initiated", props);
        } catch (Exception e) {
            // Logs through Timber rather than Log.d and then records the exception in Crashlytics,
            // so failures in this event show up in crash reports as well as in the log.
            Timber.d("Analytics.trackAccountDeletionRequest()");
            Timber.d(e);
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }
}
