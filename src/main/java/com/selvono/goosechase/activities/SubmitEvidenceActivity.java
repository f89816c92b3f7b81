/*
 * Builds and sends one piece of mission evidence (a photo, video, text answer or GPS location) for
 * the current game, either as a new submission or as an edit of a stored one. onCreate assembles
 * the Submission from intent extras or loads it from realm by id, then shows the input widgets for
 * its type. Text watchers on the caption and answer fields keep the submit button and menu item in
 * step with length limits. submitEvidence first runs prepareSubmission, which may copy a video
 * into a local file on a background thread, and then either submits through AppDataController with
 * this activity as SubmissionListener or saves an edit. Edit results arrive through the
 * SaveListener registered in onResume and removed in onPause.
 */
package com.selvono.goosechase.activities;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import com.google.android.gms.maps.model.LatLng;
import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.listeners.SubmissionListener;
import com.selvono.goosechase.model.GPSSubmission;
import com.selvono.goosechase.model.MediaSubmission;
import com.selvono.goosechase.model.MediaSubmissionComposition;
import com.selvono.goosechase.model.MediaSubmissionMetadata;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.TextSubmission;
import com.selvono.goosechase.model.VideoComposition;
import com.selvono.goosechase.persistence.PersistenceController;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.GCMapView;
import com.selvono.goosechase.widgets.ImageWrapper;
import com.selvono.goosechase.widgets.MissionCard;
import com.selvono.goosechase.widgets.TextInputField;
import com.selvono.goosechase.widgets.TextInputFieldWithImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Serves as the callback target for new-submission results, clicks on the media preview, and save
 * results for edits.
 */
public class SubmitEvidenceActivity extends GooseChaseActivity implements SubmissionListener, View.OnClickListener, SaveListener {
    private final static String TAG = "SubmitEvidenceActivity";

    /**
     * The submission being built or edited; created fresh in onCreate for new evidence, or looked
     * up by the submissionId extra for an edit.
     */
    private Submission submission;
    private Mission mission;
    private Button submitEvidenceButton;
    /**
     * Stays null until onCreateOptionsMenu runs, which is why setSubmitEvidenceButtonState checks
     * it before use.
     */
    private MenuItem proceed;
    private EditText captionInput;
    /**
     * One dialog shared by the preparing, submitting and saving steps; whether it is showing also
     * serves as submitEvidence's guard against a second submit.
     */
    private ProgressDialog progress;
    private int defaultCounterColor;

    // MediaSubmission
    private Bitmap photo;
    /**
     * Preview of the photo or video thumbnail; clicks on it open FullscreenMediaActivity through
     * onClick.
     */
    private ImageWrapper imageWrapper;
    private ImageView playIcon;
    private TextInputFieldWithImage mediaAnswerInput;
    /**
     * Map inside the media input widget, shown only for GPS submissions.
     */
    private GCMapView mapView;

    // TextSubmission
    private TextInputField textAnswerInput;

    /**
     * Set only when onCreate creates a new photo or video submission, and null for edits and for
     * the other types; onBackPressed and prepareSubmission rely on that null to skip media
     * handling.
     */
    private MediaSubmission mediaSubmission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_submit_evidence);

        Analytics.getInstance().addContextForNextException("SubmitEvidenceActivity onCreate");
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // With no current game there is nothing to submit to, so the activity closes; the return
        // keeps the rest of onCreate from dereferencing game state.
        if(application.getCurrentGame() == null) {
            finish();
            return;
        }

        progress = new ProgressDialog(this);

        defaultCounterColor = getResources().getColor(R.color.grey_500);

        // setup
        Bundle intentBundle = getIntent().getExtras();
        // make sure to assign mission BEFORE checking submission type
        String submissionId = intentBundle.getString("submissionId");
        // A missing submissionId marks new evidence; otherwise the extras name an existing
        // submission to edit.
        if(submissionId == null) {
            // new submission
            String missionId = intentBundle.getString("missionId");
            mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();

            int submissionType;
            // Mission types other than 2 are used directly as the submission type, while for type
            // 2 the caller picks it through the submissionType extra. For example, a type 3
            // mission gives a text submission, and a type 2 mission launched with submissionType 4
            // gives a GPS submission.
            if(mission.getType() != 2) {
                submissionType = mission.getType();
            } else {
                // constants in intent extra are identical to submission types
                submissionType = intentBundle.getInt("submissionType");
            }
            // A new submission is bound to its mission and to the current member's team before any
            // type-specific data is attached.
            submission = new Submission();
            submission.setType(submissionType);
            submission.setMission(mission);
            submission.setTeam(application.getCurrentMember().getTeam());

        } else {
            // editing previous submission
            submission = realm.where(Submission.class).equalTo("id", submissionId).findFirst();
            // Edits take the mission from the stored submission, so no missionId extra is read on
            // this path.
            mission = submission.getMission();
        }

        // The caption field, image preview and map all live inside the media input widget; the
        // caption also holds the notes for text submissions.
        mediaAnswerInput = findViewById(R.id.mediaAnswerInput);
        imageWrapper = mediaAnswerInput.getImageWrapper();
        playIcon = findViewById(R.id.playIcon);
        mapView = mediaAnswerInput.getMapWrapper();
        captionInput = mediaAnswerInput.getInputView();
        // Each listener revalidates its own field on every change.
        setInputListener(captionInput);

        textAnswerInput = findViewById(R.id.textAnswerInput);
        setInputListener(textAnswerInput.getInputView());

        MissionCard missionCard = findViewById(R.id.missionCard);
        missionCard.hideStatusTag = true;
        missionCard.setMission(mission, true);
        submitEvidenceButton = findViewById(R.id.submitEvidence);

        ActionBar actionBar = getSupportActionBar();
        // Types 0 and 1 are media, 3 is text and 4 is GPS; any other value sets up nothing
        // type-specific.
        switch(submission.getType()){
            case 0: // image
            case 1: // video
                // Only a new media submission reads file URIs from the extras; an edit keeps the
                // media already stored.
                if(submission.isNew()){
                    mediaSubmission = new MediaSubmission();
                    submission.setMediaSubmission(mediaSubmission);
                    mediaAnswerInput.setVisibility(View.VISIBLE);
                    int source = intentBundle.getInt("source");
                    MediaSubmissionMetadata metadata = (MediaSubmissionMetadata) intentBundle.get("metadata");
                    if(submission.getType() == 0) {
                        Uri photoUri = (Uri) intentBundle.get("photoUri");
                        String fileExtension = MimeTypeMap.getFileExtensionFromUrl(photoUri.getPath());
                        // The upload key is a random UUID plus the extension taken from the URI
                        // path, so a photo path ending in .jpg gets a key of the form UUID.jpg.
                        mediaSubmission.setS3Url(UUID.randomUUID().toString() + "."+fileExtension);
                        mediaSubmission.setLocalFilePath(photoUri.toString());
                        mediaSubmission.setMetadata(metadata);
                        mediaSubmission.setMediaSource(source);
                        // The photo URI serves as both file and thumbnail, and the photo is marked
                        // processed at once.
                        mediaSubmission.setLocalThumbnailFilePath(photoUri.toString());
                        mediaSubmission.setProcessed(true);
                    } else if(submission.getType() == 1) {
                        Uri videoUri = (Uri) intentBundle.get("videoUri");
                        mediaSubmission.setLocalFilePath(videoUri.toString());

                        // Records the incoming video location as crash-report context for later
                        // failures.
                        Analytics.getInstance().addContextForNextException("localVideo: " + videoUri);
                        Analytics.getInstance().addContextForNextException("mediaSubmission.getLocalFilePath(): " + mediaSubmission.getLocalFilePath());

                        // Video keys always end in .mp4, whatever extension the source file has.
                        mediaSubmission.setS3Url(UUID.randomUUID().toString() + ".mp4");
                        mediaSubmission.setMetadata(metadata);
                        mediaSubmission.setMediaSource(source);
                        Uri thumbUri = (Uri) intentBundle.get("photoUri");

                        // The thumbnail is optional; without a photoUri extra no thumbnail key is
                        // set and the preview is not initialised here.
                        if (thumbUri != null) {
                            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(thumbUri.getPath());
                            mediaSubmission.setS3UrlThumb(UUID.randomUUID().toString() + "."+fileExtension);
                            mediaSubmission.setLocalThumbnailFilePath(thumbUri.toString());
                            imageWrapper.init(mediaSubmission.getMediaThumbPath());
                        }
                        VideoComposition composition = (VideoComposition) intentBundle.get("composition");
                        if(composition != null) {
                            // The composition passed in the extras is converted into the
                            // MediaSubmissionComposition form before it is stored on the media
                            // submission.
                            MediaSubmissionComposition videoComposition = MediaSubmissionComposition.instanceWith(composition);
                            mediaSubmission.setComposition(videoComposition);
                        }

                        // Unlike photos, the video starts unprocessed; submissionSuccess later
                        // copies this flag onto the stored media.
                        mediaSubmission.setProcessed(false);
                    }
                }
                // mediaSubmission is set only for a new submission; an edit shows the stored one.
                if(submission.getType() == 0) {
                    imageWrapper.init(submission.getMediaSubmission().getMediaPath());
                    imageWrapper.setVisibility(View.VISIBLE);
                } else if(submission.getType() == 1) {
                    // For video this branch only reveals the preview and play icon; the preview
                    // image comes from the thumbnail initialised above, if there was one.
                    imageWrapper.setVisibility(View.VISIBLE);
                    playIcon.setVisibility(View.VISIBLE);
                }
                break;
            case 3: // text
                // Text evidence swaps the media widget for the answer field.
                textAnswerInput.setVisibility(View.VISIBLE);
                mediaAnswerInput.setVisibility(View.GONE);
                if(submission.isNew()){
                    TextSubmission textSubmission = new TextSubmission();
                    submission.setTextSubmission(textSubmission);
                } else {
                    // Editing pre-fills the stored answer and relabels the button as a save.
                    textAnswerInput.setText(submission.getTextSubmission().getAnswer());
                    submitEvidenceButton.setText(R.string.editTextEvidenceSaveButton);
                }
                actionBar.setTitle(mission.getName());
                break;
            case 4: // GPS
                GPSSubmission gpsSubmission;
                // A new GPS submission takes its coordinates from the location extra, while an
                // edit reuses the stored coordinates.
                if(submission.isNew()) {
                    gpsSubmission = new GPSSubmission();
                    Location location = (Location) intentBundle.get("location");
                    gpsSubmission.setLatitude(location.getLatitude());
                    gpsSubmission.setLongitude(location.getLongitude());
                    submission.setGPSSubmission(gpsSubmission);
                } else {
                    gpsSubmission = submission.getGPSSubmission();
                }

                mediaAnswerInput.setVisibility(View.VISIBLE);
                actionBar.setTitle(R.string.submitEvidenceActivityGPS);
                mapView.setVisibility(View.VISIBLE);
                // The map is initialised before coordinates are set on it.
                mapView.init();
                LatLng latLng = new LatLng(gpsSubmission.getLatitude(), gpsSubmission.getLongitude());
                mapView.setCoords(latLng, true);
                break;
        }

        imageWrapper.setOnClickListener(this);

        // Edits restore the stored notes into the caption field.
        if(!submission.isNew()){
            captionInput.setText(submission.getNotes());
        }
        //check if its a resubmit
        if (submission.isResubmit()){
            captionInput.setText(mission.getMySubmission().getNotes());
            captionInput.setSelection(captionInput.getText().length());
        }


    }

    @Override
    protected void onStart(){
        super.onStart();
        // Analytics sessions run from onStart to onStop.
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop(){
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume(){
        super.onResume();
        Analytics.getInstance().addContextForNextException("SubmitEvidenceActivity onResume");
        // Reapplies the button state from the current text whenever the activity comes back to the
        // foreground.
        if(captionInput != null)
            determineValidityOfInputState(captionInput);
        if(textAnswerInput != null)
            determineValidityOfInputState(textAnswerInput.getInputView());
        // Pairs with removeSaveListener in onPause, so save callbacks reach this activity only
        // between onResume and onPause.
        AppDataController.getInstance(getApplication()).setSaveListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AppDataController.getInstance(getApplication()).removeSaveListener();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_proceed, menu);
        // Validation is repeated once the menu item exists, so the proceed item's visibility
        // matches the button's enabled state.
        proceed = menu.findItem(R.id.menu_proceed);
        if(captionInput != null)
            determineValidityOfInputState(captionInput);
        if(textAnswerInput != null)
            determineValidityOfInputState(textAnswerInput.getInputView());
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.menu_proceed:
                // The menu item takes the same path as the button; the view argument is unused.
                submitEvidence(null);
                return true;
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    @Override
    public void onBackPressed(){
        // Backing out of a new media submission deletes its local files. Edits have a null
        // mediaSubmission, so their files are left alone.
        if(mediaSubmission!= null) {
            mediaSubmission.deleteLocalFiles(realm);
        }
        super.onBackPressed();


    }

    /**
     * Disables submitting, hides the keyboard, then runs prepareSubmission with one callback that
     * submits or saves and one that restores the button.
     */
    public void submitEvidence(View view) {
        // guard against double clicks
        if(progress.isShowing()) return;

        // The button stays disabled until a result callback or the failure callback re-enables it.
        setSubmitEvidenceButtonState(false);

        // hide the keyboard
        if(getCurrentFocus() != null) {
            InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        }

        final SubmitEvidenceActivity listener = this;
        prepareSubmission(new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().addContextForNextException("prepareSubmission success");

                // New evidence goes through submitEvidence and the SubmissionListener callbacks;
                // an edit goes through editAnswer and the SaveListener callbacks.
                if(submission.isNew()) {

                    // create a submission object and submit!
                    progress.setMessage(getString(R.string.progressSubmitting));
                    progress.show();

                    // Only text submissions copy the typed answer in; the caption becomes the
                    // notes for every type.
                    if (submission.getType() == 3) {
                        submission.getTextSubmission().setAnswer(textAnswerInput.getText());
                    }
                    submission.setNotes(captionInput.getText().toString());
                    AppDataController.getInstance(application).submitEvidence(submission, listener);
                } else {
                    progress.setMessage(getString(R.string.progressSaving));
                    progress.show();
                    // Edits pass the answer text and caption straight to editAnswer rather than
                    // setting them on the submission here.
                    AppDataController.getInstance(application).editAnswer(submission, textAnswerInput.getText(), captionInput.getText().toString());
                }

            }
        }, new Runnable() {
            @Override
            public void run() {
                Analytics.getInstance().addContextForNextException("prepareSubmission failure");

                // Preparation failed, so the button is re-enabled and a toast reports that the
                // video could not be accessed.
                setSubmitEvidenceButtonState(true);

                Toast.makeText(listener, R.string.toastVideoAccessFailure, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Runs exactly one of the two callbacks: at once on the caller's thread when nothing needs
     * resolving, or on the UI thread after a background copy.
     */
    private void prepareSubmission(final Runnable successCallback, final Runnable failureCallback) {
        Analytics.getInstance().addContextForNextException("prepareSubmission");

        // Do we need to resolve a media submission's contentUri? (gallery video)
        boolean submissionNeedsToBeResolved =
                (mediaSubmission != null && mediaSubmission.getMediaSource() == 2 &&
                (submission.getType() == 1));

        Analytics.getInstance().addContextForNextException("submissionNeedsToBeResolved: " + submissionNeedsToBeResolved);

        if (submissionNeedsToBeResolved) {

            Analytics.getInstance().addContextForNextException("mediaSubmission.getMediaSource(): " + mediaSubmission.getMediaSource());
            Analytics.getInstance().addContextForNextException("submission.getType(): " + submission.getType());

            progress.setMessage(getString(R.string.progressPreparing));
            progress.show();

            final String localFilePath = mediaSubmission.getLocalFilePath();
            Analytics.getInstance().addContextForNextException("localFilePath: " + localFilePath);

            // The copy runs off the UI thread, because reading a whole video stream can take long
            // enough to block the interface.
            AsyncTask.execute(new Runnable() {

                @Override
                public void run() {
                    boolean success = false;
                    File resolvedLocalVideoFile = null;
                    
                    // Any exception during parsing or copying leaves success false, which selects
                    // the failure callback.
                    try {
                        Uri contentUri = Uri.parse(localFilePath);
                        
                        Analytics.getInstance().trackDidStartResolvingContent();

                        resolvedLocalVideoFile = resolveContent(contentUri);
                        
                        Analytics.getInstance().trackDidFinishResolvingContent(resolvedLocalVideoFile);

                        Analytics.getInstance().addContextForNextException("resolvedLocalVideoFile: " + resolvedLocalVideoFile);
                        Analytics.getInstance().addContextForNextException("resolvedLocalVideoFile.length(): " + resolvedLocalVideoFile.length());

                        // Success is set only after the copy and its logging have finished.
                        success = true;
                    } catch (Exception e) {
                        Analytics.getInstance().addContextForNextException("resolveContent Exception");
                        Analytics.getInstance().recordException(e);
                    }

                    // Copied into final locals so the UI-thread runnable can capture them.
                    final File finalResolvedLocalVideoFile = resolvedLocalVideoFile;
                    final boolean finalSuccess = success;
                    // The dialog and both callbacks touch views, so they run back on the UI
                    // thread.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();

                            Analytics.getInstance().addContextForNextException("finalSuccess: " + finalSuccess);
                            

                            if (finalSuccess) {

                                Analytics.getInstance().addContextForNextException("finalResolvedLocalVideoFile: " + finalResolvedLocalVideoFile);

                            // Assign the local media path to the actual file
                            mediaSubmission.setLocalFilePath(finalResolvedLocalVideoFile.getPath());
                            successCallback.run();
                            } else {
                                failureCallback.run();
                            }
                        }
                    });
                }
            });
        } else {
            // success immediately
            successCallback.run();
        }
    }

    /**
     * Only afterTextChanged is used; it revalidates the same field after each edit.
     */
    private void setInputListener(final EditText editText) {
        editText.addTextChangedListener(new TextWatcher() {

            public void afterTextChanged(Editable s) {
                determineValidityOfInputState(editText);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {}
        });
    }

    /**
     * The caption allows 0 to 140 characters; the answer field allows up to 300, with a minimum of
     * 1 for text submissions. For example, an empty text answer (0 < 1) disables submitting, a
     * 140-character caption enables it, and 141 characters disables it. Each call sets the button
     * from this one field alone.
     */
    private void determineValidityOfInputState(EditText editText) {
        Integer minimumCharacterCount = 0;
        Integer maximumCharacterCount;
        if(editText == captionInput){
            maximumCharacterCount = 140;
        } else {
            if(submission.getType() == 3)
                minimumCharacterCount = 1;
            maximumCharacterCount = 300;
        }
        int inputFieldCharacterCount = editText.getText().length();
        if(inputFieldCharacterCount > maximumCharacterCount || inputFieldCharacterCount < minimumCharacterCount) {
            setSubmitEvidenceButtonState(false);
        } else {
            setSubmitEvidenceButtonState(true);
        }
    }

    /**
     * The menu item is hidden rather than disabled, while the button itself is enabled or
     * disabled.
     */
    private void setSubmitEvidenceButtonState(boolean enabled) {
        if(proceed != null)
            proceed.setVisible(enabled);
        submitEvidenceButton.setEnabled(enabled);
    }

    @Override
    public void submissionSuccess(final Submission submission) {
        try {
            progress.dismiss();
        } catch(IllegalArgumentException e){}

        // Copies the local-only media fields (file path, thumbnail, composition, processed flag)
        // from the activity's mediaSubmission onto the returned submission inside a realm
        // transaction. submitEvidence is called only for new submissions, so mediaSubmission is
        // the one built in onCreate.
        if(submission.getType() == 0 || submission.getType() == 1){
            realm.beginTransaction();
            submission.getMediaSubmission().setLocalFilePath(mediaSubmission.getLocalFilePath());
            submission.getMediaSubmission().setLocalThumbnailFilePath(mediaSubmission.getMediaThumbPath());
            submission.getMediaSubmission().setComposition(mediaSubmission.getComposition());
            submission.getMediaSubmission().setProcessed(mediaSubmission.isProcessed());
            realm.commitTransaction();
            realm.close();
            // check user default settings
            if(PersistenceController.getInstance().isEnabled("SaveToCameraRollKey", true)) {
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                Uri contentUri = Uri.parse(submission.getMediaSubmission().getMediaPath());
                mediaScanIntent.setData(contentUri);
                sendBroadcast(mediaScanIntent);
            }
        }

        setSubmitEvidenceButtonState(true);
        Analytics.getInstance().trackUserDidSubmitEvidence(submission);

        // The upload is queued after the local fields are stored on the submission.
        SubmissionManager.getInstance(application).queueUpload(submission);

        // Returns to the game tabs, clearing activities above that screen, without a transition
        // animation.
        Intent intent = new Intent(this, GameTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

    }

    /**
     * Copies the content at sourceUri into a new file from MissionUtil.getOutputMediaFile and
     * returns that file; I/O errors propagate to prepareSubmission's catch.
     */
    private File resolveContent(Uri sourceUri) throws IOException {
        InputStream inputStream = application.getContentResolver().openInputStream(sourceUri);
        File tempFile = MissionUtil.getOutputMediaFile(1, false);

        FileOutputStream outputStream = new FileOutputStream(tempFile);
        MissionUtil.copyStreams(inputStream, outputStream);

        return tempFile;
    }

    @Override
    public void submissionFailure() {
        try {
            progress.dismiss();
        } catch(IllegalArgumentException e){}

        setSubmitEvidenceButtonState(true);

        Toast.makeText(this, R.string.toastSubmissionFailure, Toast.LENGTH_LONG).show();
    }

    @Override
    public void submissionIncorrect() {
        try {
            progress.dismiss();
        } catch(IllegalArgumentException e){}

        setSubmitEvidenceButtonState(true);

        String errorMessage = getString(
                submission.getType() == 3 ?
                R.string.toastIncorrectAnswerSubmitted : R.string.toastIncorrectLocationSubmitted);

        Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
    }

    @Override
    public void submissionFailureAbandon() {
        try {
            progress.dismiss();
        } catch(IllegalArgumentException e){}

        setSubmitEvidenceButtonState(true);

        Intent intent = new Intent(SubmitEvidenceActivity.this, GameTabActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);

        Toast.makeText(application, R.string.toastMissionRemoved, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void submissionFailureGameOver() {
        progress.dismiss();

        setSubmitEvidenceButtonState(true);

        Util.showAlertDialog(this, getString(R.string.alertTitleTimesUp), getString(R.string.alertMessageTimesUp));
    }

    @Override
    public void submissionFailureKickedOut() {
        progress.dismiss();

        setSubmitEvidenceButtonState(true);

        application.getCurrentMember().removeFromGame(this, realm, true, true);
    }

    @Override
    public void submissionFailureMissionStatusHidden() {
        progress.dismiss();

        setSubmitEvidenceButtonState(true);

        Util.showAlertDialog(this, getString(R.string.alertTitleMissionHidden), getString(R.string.alertMessageMissionHidden));
    }

    @Override
    public void submissionFailureMissionStatusExpired() {
        progress.dismiss();

        setSubmitEvidenceButtonState(true);

        Util.showAlertDialog(this, getString(R.string.alertTitleMissionExpired), getString(R.string.alertMessageMissionExpired));

    }

    @Override
    public void submissionFailureTeamPointsMilestoneNotReached() {
        progress.dismiss();

        setSubmitEvidenceButtonState(true);

        String entity = getString(mission.getGame().isTeamsEnabled() ?
                R.string.alertMessageUnmetMissionRequirementsTeam :
                R.string.alertMessageUnmetMissionRequirementsIndividual);
        Util.showAlertDialog(this,
                getString(R.string.alertTitleUnmetMissionRequirements),
                getString(R.string.alertMessageUnmetMissionRequirements, entity));
    }

    @Override
    public void onClick(View view) {
        if(view == imageWrapper){
            Intent intent = new Intent(getBaseContext(), FullscreenMediaActivity.class);
            intent.putExtra("type", submission.getType());
            // The stored media, for a new submission and an edit alike.
            MediaSubmission shown = submission.getMediaSubmission();

            switch(submission.getType()){
                case 0: // image
                    intent.putExtra("imagePath", shown.getMediaPath());
                    break;
                case 1: // video
                    intent.putExtra("videoPath", shown.getMediaPath());
                    intent.putExtra("videoThumbnailPath", shown.getMediaThumbPath());
                    if(shown.getComposition() != null) {
                        // The stored composition is converted back to a VideoComposition for the
                        // intent extras.
                        intent.putExtra("composition", VideoComposition.instanceWith(shown.getComposition()));
                    }                    break;
            }
            startActivity(intent);
        }
    }

    @Override
    public void SaveSuccessful() {
        if(textAnswerInput != null && submission != null){
            Toast.makeText(this, R.string.toastSuccessfulEdit, Toast.LENGTH_SHORT).show();
        }
        if(progress != null) {
            progress.dismiss();
        }
        finish();
    }

    @Override
    public void SaveFailure(String errorMessage) {
        if(errorMessage == null) {
            submissionIncorrect();
        } else {
            if (progress.isShowing()) // protect against IllegalArgumentExceptions
                progress.dismiss();
            setSubmitEvidenceButtonState(true);
            Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT).show();
        }
    }


}
