/*
 * Runs submission uploads one at a time from a first-in, first-out list of submission ids.
 * queueUpload adds an id and calls beginNextUpload. When nothing is active, that method either
 * transcodes an unprocessed video through ComposeVideoUseCase or hands the submission straight to
 * AppDataController. The network result comes back through the SubmissionUploadListener callbacks,
 * which retry, cancel or finish the item and then start the next one. Progress lives in the shared
 * uploadState map under count, total and progress, and each change is passed to the registered
 * UploadStatusListeners as that same map.
 */
package com.selvono.goosechase.data;

import android.net.Uri;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

import com.otaliastudios.transcoder.Transcoder;
import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.listeners.SubmissionUploadListener;
import com.selvono.goosechase.listeners.UploadStatusListener;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.MediaSubmissionComposition;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.TeamMember;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.usecases.ComposeVideoUseCase;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;

import io.realm.Realm;
import io.realm.RealmResults;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SubmissionManager implements SubmissionUploadListener {
    private static final String TAG = "SubmissionManager";
    
    private static SubmissionManager instance;
    
    private final GooseChaseApplication application;
    private final Realm realm;
    
    /**
     * Holds the ids that are waiting or in progress, and is the lock for queue changes. The active
     * upload stays at index 0 until it succeeds or is cancelled.
     */
    private final ArrayList<String> queuedUploadIds;
    
    /**
     * Listeners and getState callers get this same map, not a copy. Its keys are count, total and
     * progress.
     */
    private final HashMap<String, Object> uploadState;
    private int currentUploadCounter;
    private int totalUploadCounter;
    
    private final ArrayList<UploadStatusListener> uploadStatusListeners;
    
    /**
     * Id of the submission being transcoded or uploaded, or null when idle. beginNextUpload starts
     * work only when this is null.
     */
    private String activeUploadId;
    
    /**
     * Counts the retries used for the active upload. It is reset to 0 on success and in
     * cancelUpload.
     */
    private int retryAttempt;
    private static final int MAX_RETRY_ATTEMPTS = 2;
    private static final int DEFAULT_RETRY_TIME_MS = 2000;

    /**
     * True when the active upload was transcoded first. Its upload progress is then mapped into
     * the 80 to 100 range instead of 0 to 100.
     */
    private boolean activeSubmissionNeedsProcessing = false;
    /**
     * Transcoding fills the first 80 percent of the reported progress and the upload fills the
     * remaining fifth, so a video moves through one 0 to about 100 scale across both phases.
     */
    private static final float TRANSCODING_PROGRESS_MULTIPLIER = 0.80f;
    private static final float UPLOAD_PROGRESS_MULTIPLIER      = 0.19999999f;
    private final ComposeVideoUseCase composeVideoUseCase;
    
    /**
     * Lazily created singleton, so the application argument only matters on the first call.
     */
    public static SubmissionManager getInstance(GooseChaseApplication application){
        if(instance == null){
            instance = new SubmissionManager(application);
        }
        
        return instance;
    }
    
    private SubmissionManager(GooseChaseApplication application){
        this.composeVideoUseCase = new ComposeVideoUseCase(GooseChaseApplication.getInstance(), 720, 1200 * 1024L);
        
        this.application = application;
        // Kept open for the manager's lifetime. It serves getSubmission's queries and the
        // transactions in the transcoding callback and in cancelUpload.
        this.realm = Realm.getDefaultInstance();
        this.queuedUploadIds = new ArrayList<>();
        this.uploadState = new HashMap<>();
        // The setters also write count and total into uploadState, so the map starts as count 0
        // and total 0.
        this.setCurrentUploadCounter(0);
        this.setTotalUploadCounter(0);
        this.uploadStatusListeners = new ArrayList<>();
        this.retryAttempt = 0;
    }
    
    public void addUploadStatusListener(UploadStatusListener uploadStatusListener){
        uploadStatusListeners.add(uploadStatusListener);
    }
    
    public void removeUploadStatusListener(UploadStatusListener uploadStatusListener){
        uploadStatusListeners.remove(uploadStatusListener);
    }
    
    public HashMap<String, Object> getState(){
        return uploadState;
    }
    
    /**
     * Empties the map, the queue and the active id without touching Realm or notifying listeners.
     * The counter fields keep their values.
     */
    public void logout(){
        uploadState.clear();
        queuedUploadIds.clear();
        activeUploadId = null;
    }
    
    /**
     * Locks both this manager and the map, so readers that synchronize on the map see the three
     * keys written together.
     */
    private synchronized void modifyUploadState(int progress){
        synchronized (uploadState){
            uploadState.put("count", getCurrentUploadCounter());
            uploadState.put("total", getTotalUploadCounter());
            uploadState.put("progress", progress);
        }
    }
    
    private synchronized int getCurrentUploadCounter(){
    	return currentUploadCounter;
    }
    
    private synchronized void setCurrentUploadCounter(int count){
    	currentUploadCounter = count;
        synchronized (uploadState){
            uploadState.put("count", count);
        }
    }
    
    private synchronized int getTotalUploadCounter(){
    	return totalUploadCounter;
    }
    
    private synchronized void setTotalUploadCounter(int count){
    	totalUploadCounter = count;
        synchronized (uploadState){
            uploadState.put("total", count);
        }
    }
    
    public void resumeSavedUploads(){
        // Picks up submissions that were submitted but not yet uploaded, deleted or marked failed.
        // Failed ones stay out until queueUpload is called for them directly.
        RealmResults<Submission> results = realm.where(Submission.class).equalTo("submitted", true).equalTo("uploaded", false).equalTo("deleted", false).equalTo("uploadFailed", false).findAll();
        
        for(Submission submission : results){
            if(!queuedUploadExists(submission.getId()))
                queueUpload(submission);
        }
    }
    
    public void queueUpload(Submission submission){
        // if the upload already exists, don't duplicate it
        if(queuedUploadExists(submission.getId())) {
            return; 
        }
        
        // Clears an earlier failure flag so resumeSavedUploads' query no longer excludes this
        // submission. A short-lived Realm instance is opened and closed just for this write.
        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();
        submission.setUploadFailed(false);
        realm.commitTransaction();
        realm.close();
        
        synchronized (queuedUploadIds){
            this.queuedUploadIds.add(submission.getId());
            // The total grows before uploadAdded, so listeners see the new total. beginNextUpload
            // then starts this id only if nothing else is active.
            setTotalUploadCounter(getTotalUploadCounter()+1);
        
            uploadAdded();
            beginNextUpload();
        }
    }
    
    private void beginNextUpload(){
        Log.d(TAG, "beginNextUpload"); 
        synchronized (queuedUploadIds){
            // Starts the head of the queue only when idle. An empty queue instead resets the
            // counters and reports completion through allUploadsComplete.
            if(activeUploadId == null && queuedUploadIds.size() > 0){
                // The count is the position of the starting upload in this batch. For example,
                // count 2 with total 3 while the second of three runs.
                setCurrentUploadCounter(getCurrentUploadCounter()+1);
                
                String uploadId        = queuedUploadIds.get(0);
                Submission submission  = getSubmission(uploadId);
                MediaSubmission ms     = submission.getMediaSubmission();
                // Only a video (type 1) whose media record exists and is not yet processed goes
                // through transcoding. Photos, other types and processed videos upload directly.
                boolean needsProcessed = ! (submission.getType() != 1 ||
                                            ms == null ||
                                            ms.isProcessed() == true);
                if (needsProcessed) {
                    activeSubmissionNeedsProcessing = true;
                    processVideoSubmission(uploadId);
                } else {
                    activeSubmissionNeedsProcessing = false;
                    uploadSubmission(uploadId);
                }
            }
            else if(queuedUploadIds.size() == 0){
                allUploadsComplete();
            }
        }
    }

    
    private void processVideoSubmission(String submissionId) {
        Log.d(TAG, "processActiveSubmission");        
        // Set before the file check so that the cancel path finds this id as the active one and
        // clears it.
        activeUploadId = submissionId;

        // Add Analytics context incase we crash
        Analytics.getInstance().addContextForNextException("processVideoSubmission");
        Analytics.getInstance().addContextForNextException("submissionId: "+submissionId);
        
        final Submission activeUpload = getSubmission(submissionId);
        Analytics.getInstance().trackDidStartProcessingVideo(activeUpload.getMediaSubmission());
        Analytics.getInstance().addContextForNextException("activeUpload.getMediaSubmission().getMediaSource(): "+activeUpload.getMediaSubmission().getMediaSource());
        
        // Video composition parameters of the submission
        MediaSubmissionComposition comp = activeUpload.getMediaSubmission().getComposition();
        
        /*
         * Original, unprocessed media file.
         */
        String localMediaPath = activeUpload.getMediaSubmission().getLocalFilePath();
        Analytics.getInstance().addContextForNextException("localMediaPath: "+localMediaPath);        
        Uri localMediaUri     = Uri.parse(localMediaPath);
        Analytics.getInstance().addContextForNextException("localMediaUri: "+localMediaUri);
        
        final File localMediaFile = new File(localMediaUri.getPath());
        Analytics.getInstance().addContextForNextException("localMediaFile: "+localMediaFile);
        Analytics.getInstance().addContextForNextException("localMediaFile.exists(): "+localMediaFile.exists());
        // A missing original cannot be transcoded. The submission is cancelled and marked deleted,
        // which also starts the next queued upload.
        if (!localMediaFile.exists()) {
            Analytics.getInstance().trackDidAbortProcessingVideo(activeUpload.getMediaSubmission(), "!localMediaFile.exists()");
            cancelUpload(submissionId, true);
            uploadCanceled();
            return;
        }
                
        /*
         * Transcoding writes to this media file.
         * On success, it replaces the original file, which is deleted,
         * and the submission is uploaded.
         */
        final String transcodedMediaPath = MissionUtil.getOutputMediaFile(
            1, false).getPath();        
        Analytics.getInstance().addContextForNextException("transcodedMediaPath: "+transcodedMediaPath);
        

        // Progress restarts at 0 when transcoding begins. uploadSubmission later leaves it alone
        // because activeSubmissionNeedsProcessing is set.
        modifyUploadState(0);
        
        ComposeVideoUseCase.Listener transcodeListener = new ComposeVideoUseCase.Listener() {
            @Override
            public void onTranscodeProgress(double progress) {
                // Progress is scaled as a 0 to 1 fraction: 0.5 becomes (int)(0.5 * 100 * 0.8) =
                // 40, so transcoding alone tops out at 80.
                modifyUploadState((int) (progress * 100 * TRANSCODING_PROGRESS_MULTIPLIER));
                uploadPercent();
            }
            
            @Override
            public void onTranscodeCompleted(int exitCode) {
                Log.d(TAG, "onTranscodeCompleted");
                // A logout meanwhile dequeued the upload and deleted the submission.
                if (!submissionId.equals(activeUploadId)) return;
                Analytics.getInstance().trackDidFinishTranscodingVideo(activeUpload.getMediaSubmission(), true, "onTranscodeCompleted");
                Analytics.getInstance().addContextForNextException("onTranscodeCompleted");
                
                // When transcoding was not needed nothing was written, so the original is kept and
                // uploaded; else the original is deleted and the reference replaced with the
                // transcoded video.
                boolean transcoded = exitCode != Transcoder.SUCCESS_NOT_NEEDED;
                // The original is deleted only when a new file was written. The path change, the
                // cleared composition and the processed flag are committed in one transaction, so
                // a requeued submission skips transcoding.
                if (transcoded) localMediaFile.delete();
                realm.beginTransaction();
                activeUpload.getMediaSubmission().setLocalFilePath(transcoded ? transcodedMediaPath : localMediaFile.getPath());
                activeUpload.getMediaSubmission().setComposition(null);
                activeUpload.getMediaSubmission().setProcessed(true);
                realm.commitTransaction();
                
                // activeSubmissionNeedsProcessing is still true here, so the upload's progress
                // continues from 80 rather than restarting at 0.
                uploadSubmission(submissionId);
            }

            
            @Override
            public void onTranscodeCanceled() {
                Log.d(TAG, "onTranscodeCanceled");    
                // Cancelled with destroy, so the submission is marked both failed and deleted
                // before the next upload starts.
                cancelUpload(activeUploadId, true);
                Analytics.getInstance().trackDidFinishTranscodingVideo(activeUpload.getMediaSubmission(), false, "onTranscodeCanceled");
                uploadCanceled();                
            }
            
            @Override
            public void onTranscodeFailed(Throwable exception) {
                Log.d(TAG, "onTranscodeFailed: " + exception.getLocalizedMessage());
                Analytics.getInstance().trackDidFinishTranscodingVideo(activeUpload.getMediaSubmission(), false, "onTranscodeFailed");
                Analytics.getInstance().addContextForNextException("onTranscodeFailed");
                Analytics.getInstance().recordException(exception);

                cancelUpload(activeUploadId, true);
                uploadCanceled();
            }
        };
        // One ComposeVideoUseCase is shared and its listener is replaced for each video. This
        // relies on only one submission being processed at a time.
        composeVideoUseCase.setListener(transcodeListener);
        
        VideoComposition userComp = null;
        if (comp != null) {
            userComp = VideoComposition.instanceWith(comp);
        }
        
        // Transcode and compose video
        try {
            Analytics.getInstance().addContextForNextException("try.composeVideoUseCase.transcode");
            Analytics.getInstance().trackDidStartTranscodingVideo(activeUpload.getMediaSubmission());
            composeVideoUseCase.transcode(localMediaUri, userComp, transcodedMediaPath);
        } catch (Exception e) {
            // A throw from transcode is handled like onTranscodeFailed: it is recorded, then the
            // submission is cancelled and deleted.
            Log.d(TAG, "composeVideoUseCase.transcode throws");
            Analytics.getInstance().trackDidFinishTranscodingVideo(activeUpload.getMediaSubmission(), false, "try-catch");
            Analytics.getInstance().addContextForNextException("composeVideoUseCase.transcode throws");
            Analytics.getInstance().recordException(e);
            cancelUpload(activeUploadId, true);
            uploadCanceled();
        }
    }
    
    private void uploadSubmission(String submissionId){
        Log.d(TAG, "uploadActiveSubmission");
        if(submissionId != null){
            activeUploadId = submissionId;
            Submission submission = getSubmission(submissionId);

            // Direct uploads start from 0 here, while a transcoded video keeps the progress it
            // reached while transcoding.
            if (!activeSubmissionNeedsProcessing) {
                modifyUploadState(0);
            }
            
            uploadStarted();
            // Type 0 goes to the photo upload and type 1 to the video upload, and both report back
            // to this manager. Any other type, or a missing row, runs the simulated progress in
            // doFakeUpload.
            if(submission != null && submission.getType() == 0){
                AppDataController.getInstance(application).uploadPhoto(submission.getMediaSubmission(), this);
            }
            else if(submission != null && submission.getType() == 1){
                AppDataController.getInstance(application).uploadVideo(submission.getMediaSubmission(), this);
            }
            else{
                doFakeUpload();
            }
        }
    }
    
    private void doFakeUpload(){
        fakeProgress(0);
    }
    
    private void fakeProgress(final int progress){
        // Advances 10 percent every 100 ms on a Handler bound to the calling thread's Looper.
        // Steps 0 through 90 are sent as percent updates, and reaching 100 calls
        // submissionUploadSuccess after about one second.
        modifyUploadState(progress);
        
        if(progress < 100){
            uploadPercent();
            
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fakeProgress(progress + 10);
                }
            }, 100);
        }
        else{
            submissionUploadSuccess();
        }
    }
    
    public void cancelUpload(String submissionId, boolean destroyUpload){
        // Acts only on ids still queued. The submission is flagged uploadFailed, which keeps
        // resumeSavedUploads from picking it up, and destroyUpload also flags it deleted. The
        // retry count is reset, a toast names the mission trimmed to 25 characters, and the next
        // upload starts. Listeners are not told here; callers follow with uploadCanceled.
        synchronized (queuedUploadIds){
            if(queuedUploadIds.contains(submissionId)){
                if(activeUploadId.equals(submissionId)){
                    activeUploadId = null;
                }
                
                queuedUploadIds.remove(submissionId);
                
                realm.beginTransaction();
                Submission submission = getSubmission(submissionId);
                submission.setUploadFailed(true);
                
                // destroyUpload additionally marks the submission as deleted
                if(destroyUpload){
                    submission.setDeleted(true);
                }
                
                realm.commitTransaction();
                
                retryAttempt = 0;
                
                Toast.makeText(application.getApplicationContext(), "'" + Util.trimString(submission.getMission().getName(), 25, false) + "' Upload Failed", Toast.LENGTH_LONG).show();
                
                beginNextUpload();
            }
        }
    }

    @Override
    public void submissionUploadProgress(int progress) {
        // Progress that arrives after the active upload was cancelled or finished is ignored.
        if(activeUploadId == null)
            return;

        // For a transcoded video, upload progress fills the last fifth: 50 percent uploaded gives
        // 80 + 50 * 0.2, about 90.
        final int uploadProgress = activeSubmissionNeedsProcessing ? (int) (TRANSCODING_PROGRESS_MULTIPLIER * 100 + progress * UPLOAD_PROGRESS_MULTIPLIER) : progress;
        modifyUploadState(uploadProgress);
        uploadPercent();
    }

    @Override
    public void submissionUploadSuccess() {
        if(activeUploadId == null) {
            return;
        }
        
        // The id is removed and the next upload started before listeners hear uploadFinished. When
        // the queue is then empty, allUploadsComplete has already sent its own uploadFinished with
        // progress -1.
        synchronized (queuedUploadIds){
            queuedUploadIds.remove(activeUploadId);
            activeUploadId = null;
            retryAttempt = 0;
            modifyUploadState(100);
            beginNextUpload();
            uploadFinished();
        }
    }

    @Override
    public void submissionUploadFailure() {
        Log.d(TAG, "submissionUploadFailure");
        // With MAX_RETRY_ATTEMPTS at 2, an upload is tried at most three times, each retry 2000 ms
        // after a failure. After that it is cancelled as failed but not deleted.
        if (retryAttempt < MAX_RETRY_ATTEMPTS) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // activeUploadId is read when the retry runs, not when it was scheduled.
                    uploadSubmission(activeUploadId);
                }
            }, DEFAULT_RETRY_TIME_MS);
            retryAttempt++;
            Analytics.getInstance().trackUploadDidFail(activeUploadId, retryAttempt);
        }
        else {
            cancelUpload(activeUploadId, false);
            uploadCanceled();
        }
    }

    @Override
    public void submissionUploadAbandon() {
        // Abandon differs from game over only in destroyUpload: abandon also marks the submission
        // deleted.
        cancelUpload(activeUploadId, true);
        uploadCanceled();
    }

    @Override
    public void submissionUploadGameOver() {
        cancelUpload(activeUploadId, false);
        uploadCanceled();
    }

    @Override
    public void submissionUploadKickedOut() {
        // The member is looked up before cancelUpload clears activeUploadId. Removal from the game
        // happens after the queue has moved on.
        Submission submission = getSubmission(activeUploadId);
        TeamMember member = submission.getTeam().getGame().getMyMember();
        
        cancelUpload(activeUploadId, true);
        uploadCanceled();
        
        member.removeFromGame(application.getCurrentActivity(), realm, true, true);
    }
    
    //Utils
    private void allUploadsComplete(){
    	setCurrentUploadCounter(0);
    	setTotalUploadCounter(0);
        // Progress -1 marks the end of the batch, with both counters back at 0.
        modifyUploadState(-1);
        uploadFinished();
    }
    
    //Status Listeners
    private void uploadAdded(){
        for(UploadStatusListener listener : uploadStatusListeners){
        	listener.uploadAdded(uploadState);
        }
    }
    
    private void uploadStarted(){
        for(UploadStatusListener listener : uploadStatusListeners){
        	listener.uploadStarted(uploadState);
        }
    }
    
    private void uploadFinished(){
        for(UploadStatusListener listener : uploadStatusListeners){
        	listener.uploadFinished(uploadState);
        }
    }
    
    private void uploadCanceled(){
        for(UploadStatusListener listener : uploadStatusListeners){
        	listener.uploadCanceled(uploadState);
        }
    }
    
    private void uploadPercent(){
        for(UploadStatusListener listener : uploadStatusListeners){
        	listener.uploadPercent(uploadState);
        }
    }
    
    //Utils
    private Submission getSubmission(String submissionId){
        // A null id gives null without a query. Otherwise this returns the first row with that id,
        // or null if there is none.
        return submissionId != null ? realm.where(Submission.class).equalTo("id", submissionId).findFirst() : null;
    }
    
    public boolean queuedUploadExists(String submissionId){
    	// The check includes the active upload, since its id stays in the list until it succeeds
    	// or is cancelled.
    	synchronized (queuedUploadIds){
            for(String id : queuedUploadIds){
                if(id.equals(submissionId)){
                    return true;
                }
            }
            
            return false;
    	}
    }
}
