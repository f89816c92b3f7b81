/*
 * Shows one mission and the current player's own submission for it. The screen opens either with a
 * mission id or with a member notification id, and in the second case the mission is known only
 * after the notification is fetched. onCreate reads the extras and either loads the mission from
 * Realm at once or starts a fetch through AppDataController. onResume registers this activity as
 * that controller's fetch, mark-as-read and delete listener, and onPause removes it, so callbacks
 * arrive only while the screen is in front. configForMemberNotification resolves the notification
 * to its mission, configForMission fills the mission card, expiry row and capture button, and
 * configForSubmission shows or hides the submission card.
 */
package com.selvono.goosechase.activities;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.selvono.goosechase.R;
import com.selvono.goosechase.analytics.Analytics;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.factories.IntentFactory;
import com.selvono.goosechase.listeners.DeleteListener;
import com.selvono.goosechase.listeners.FetchMemberNotificationListener;
import com.selvono.goosechase.listeners.MarkAsReadMemberNotificationListener;
import com.selvono.goosechase.listeners.SubmissionCardListener;
import com.selvono.goosechase.model.MemberNotification;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.notifications.NotificationController;
import com.selvono.goosechase.notifications.NotificationUtil;
import com.selvono.goosechase.usecases.CheckIfCameraRollUploadsIsEnabledUseCase;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.MissionCard;
import com.selvono.goosechase.widgets.SubmissionCard;

import java.util.Arrays;
import java.util.List;

import pub.devrel.easypermissions.EasyPermissions;

public class MissionDetailActivity extends GooseChaseActivity implements
        DeleteListener, SubmissionCardListener,
        EasyPermissions.PermissionCallbacks, FetchMemberNotificationListener, MarkAsReadMemberNotificationListener {

    /**
     * Set from the missionId extra or, on the notification path, from the notification's
     * submission's mission. It stays null until then, and onResume and onPause check it before
     * touching missionCard.
     */
    private Mission mission;
    /**
     * Filled from mission.getMySubmission() only while still null, so once found it is kept across
     * later configForMission calls.
     */
    private Submission submission;
    private MissionCard missionCard;
    private ActionBar supportActionBar;
    private Button captureEvidence;

    private View submissionSeparator;
    private SubmissionCard submissionCard;
    private View mLoadingView;
    private ProgressDialog progress;
    /**
     * Non-null only for a launch from a member notification; onResume uses it to try configuring
     * again while mission is still null.
     */
    private String memberNotificationId;

    private LinearLayout missionExpiryWrapper;
    private ImageView missionExpiryIcon;
    private TextView missionExpiryText;
    private CheckIfCameraRollUploadsIsEnabledUseCase checkIfCameraRollUploadsIsEnabledUseCase;

    /**
     * Read from the notificationSource extra and passed unchanged to every notification analytics
     * call in this class.
     */
    int notificationSource = 0;

    /**
     * Limits the displayed/read analytics and the markAsRead call to the first successful
     * configForMemberNotification; that method clears it at its end.
     */
    private boolean isFirstAppearance = true;
    /**
     * Both flags come from the fetch callback and say whether the fetch itself already marked the
     * notification displayed or read, so configForMemberNotification reports those instead of
     * marking it again.
     */
    private boolean markedAsDisplayedDuringFetch = false;
    private boolean markedAsReadDuringFetch = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_mission_details);

        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

        supportActionBar = getSupportActionBar();

        if (supportActionBar != null) {
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }

        Bundle extras = getIntent().getExtras();

        // When the notification helper rebuilds the task stack for this launch it returns true,
        // and the rest of setup is skipped.
        if (NotificationUtil.rejigStackIfMemberNotificationLaunch(this, extras)) {
            return;
        }

        // Everything below reads game data, so without a current game the screen closes at once.
        if (application.getCurrentGame() == null) {
            Log.i("MissionDetailActivity", "No Current Game Set, Bail!!!");
            finish();
            return;
        }

        // Without extras the source stays 0.
        notificationSource = extras != null ? extras.getInt("notificationSource") : 0;

        // Created once here and reused by deleteSubmission; deleteSuccessful and deleteFailure
        // dismiss it.
        progress = new ProgressDialog(this);

        missionExpiryWrapper = findViewById(R.id.missionExpiryWrapper);
        missionExpiryIcon = findViewById(R.id.missionExpiryIcon);
        missionExpiryText = findViewById(R.id.missionExpiryText);

        missionCard = findViewById(R.id.missionCard);
        captureEvidence = findViewById(R.id.captureEvidence);

        submissionSeparator = findViewById(R.id.submissionSeparator);
        submissionCard = findViewById(R.id.submissionCard);
        mLoadingView = findViewById(R.id.fetchLoadingSpinner);


        // The views are bound before this check so the lifecycle methods can use them even without
        // extras; mission then stays null and nothing gets configured.
        if (extras == null) {
            return;
        }

        // On a notification launch the title is blanked and the spinner shown until the fetch
        // callback supplies the mission. The local notification with the same id is cleared.
        if (extras.get("memberNotificationId") != null) {
            memberNotificationId = extras.getString("memberNotificationId");

            getSupportActionBar().setTitle("");

            mLoadingView.setVisibility(View.VISIBLE);

            fetchMemberNotification();

            NotificationController.getInstance().clearLocalNotification(memberNotificationId);

        } else {
            getSupportActionBar().setTitle(getResources().getString(R.string.missionDetailsActivity));

            // A missionId with no matching Realm row leaves mission null, so onResume configures
            // nothing.
            String missionId = extras.getString("missionId");
            mission = realm.where(Mission.class).equalTo("id", missionId).findFirst();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.getInstance().startSession(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Analytics.getInstance().endSession(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        Analytics.getInstance().trackCompleteMissionDetailsScreen();

        // These listeners are set on every resume and removed in onPause.
        AppDataController.getInstance(application).setFetchMemberNotificationListener(this);
        AppDataController.getInstance(application).setMarkAsReadMemberNotificationListener(this);
        AppDataController.getInstance(application).setDeleteListener(this);

        if (submissionCard != null) {
            // The card reports username and options taps back through usernameTap and optionsTap.
            submissionCard.setSubmissionCardListener(this);
            submissionCard.resumeView();
        }

        // mission is still null while a notification fetch is outstanding;
        // configForMemberNotification configures the screen once it completes. A fetch result
        // that came while paused reached no listener, so the stored notification is looked up
        // again.
        if (mission != null) {
            configForMission();
            missionCard.onResume();
        } else if (memberNotificationId != null) {
            configForMemberNotification();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        AppDataController.getInstance(application).removeDeleteListener();
        AppDataController.getInstance(application).removeMarkAsReadMemberNotificationListener();
        AppDataController.getInstance(application).removeFetchMemberNotificationListener();

        if (submissionCard != null) {
            submissionCard.setSubmissionCardListener(null);
            submissionCard.pauseView();
        }

        // missionCard was resumed only when mission was set, so it is paused under the same
        // condition.
        if (mission != null) {
            missionCard.onPause();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (submissionCard != null) {
            submissionCard.recycleView();
        }
    }

    // Config Methods

    private void configForMemberNotification() {
        // Reads the notification that the fetch stored in Realm. If it is not there yet, the
        // spinner stays visible and this method runs again from the fetch callback or the next
        // onResume.
        MemberNotification memberNotification = realm.where(MemberNotification.class).equalTo("id", memberNotificationId).findFirst();

        if (memberNotification != null) {
            // Displayed is tracked only if the fetch marked it. For read there are three cases: if
            // the fetch marked it read, it is tracked with true; if it was already read, it is
            // tracked with false; otherwise markAsRead starts, and its success callback,
            // memberNotificationMarkAsReadSuccess, does the tracking and calls this method again.
            if (isFirstAppearance) {
                if (markedAsDisplayedDuringFetch) {
                    Analytics.getInstance().trackNotificationDisplayedWithinApp(memberNotification, notificationSource);
                }

                if (markedAsReadDuringFetch) {
                    Analytics.getInstance().trackNotificationRead(memberNotification, true, notificationSource);
                } else if (memberNotification.isRead()) {
                    Analytics.getInstance().trackNotificationRead(memberNotification, false, notificationSource);
                } else {
                    memberNotification.markAsRead(application, realm);
                }
            }

            // The mission id is reached through the notification, then its submission, then that
            // submission's mission. The mission must already be in Realm; if it is not, the
            // spinner is still hidden and the screen stays unconfigured.
            mission = realm.where(Mission.class)
                    .equalTo("id", memberNotification.getNotification().getSubmission().getMission().getId())
                    .findFirst();

            if (mission != null) {
                configForMission();
            }

            mLoadingView.setVisibility(View.GONE);

            isFirstAppearance = false;
        } else {
            mLoadingView.setVisibility(View.VISIBLE);
        }
    }

    private void configForMission() {
        // Type 3 uses the mission's own name as title, type 4 a GPS title, and every other type a
        // photo/video title. configForSubmission may blank the title again when a submission
        // exists.
        switch (mission.getType()) {
            case 3:
                getSupportActionBar().setTitle(mission.getName());
                break;
            case 4:
                getSupportActionBar().setTitle(getString(R.string.submitEvidenceActivityGPS));
                break;
            default:
                getSupportActionBar().setTitle(getString(R.string.submitEvidenceActivityPhotoVid));
        }

        // The second argument tells the card whether the player already has a submission for this
        // mission.
        missionCard.setMission(mission, mission.getMySubmission() != null);

        // Expired is checked before will-expire. An expired mission shows grey text with the icon
        // hidden, one about to expire shows the red-tinted icon and the time left, and otherwise
        // the whole row is hidden.
        if (mission.isExpired()) {
            missionExpiryWrapper.setVisibility(View.VISIBLE);
            missionExpiryIcon.setVisibility(View.GONE);
            missionExpiryText.setText(R.string.mission_expired);
            missionExpiryText.setTextColor(getResources().getColor(R.color.black_64));
        } else if (mission.willExpire()) {
            missionExpiryWrapper.setVisibility(View.VISIBLE);
            ImageViewCompat.setImageTintList(missionExpiryIcon,
                    ColorStateList.valueOf(ContextCompat.getColor(this, R.color.error)));
            missionExpiryText.setText(mission.getPrettyTimeStringToExpiry());
            missionExpiryText.setTextColor(getResources().getColor(R.color.error));
        } else {
            missionExpiryWrapper.setVisibility(View.GONE);
        }

        // Capturing is allowed only for a released mission that has not expired; the button can be
        // visible yet disabled.
        captureEvidence.setEnabled(mission.isReleased() && !mission.isExpired());

        if (submission == null) {
            submission = mission.getMySubmission();
        }

        configForSubmission();
    }

    private void configForSubmission() {
        // With a submission, the card and separator are shown and the button is relabelled to
        // retake. The button stays visible only for types 0, 1 and 2, the types captureEvidence
        // sends to media capture.
        if (submission != null) {
            if (submission.isDeleted()) {
                finish();
            }

            if (supportActionBar != null) {
                supportActionBar.setTitle("");
            }

            submissionCard.setSubmission(submission, SubmissionCard.SubmissionCardType.MISSION_COMPLETE);
            submissionCard.setVisibility(View.VISIBLE);
            submissionSeparator.setVisibility(View.VISIBLE);

            captureEvidence.setText(R.string.retakeEvidence);

            if (mission.getType() == 0 ||
                    mission.getType() == 1 ||
                    mission.getType() == 2) {
                captureEvidence.setVisibility(View.VISIBLE);
            } else {
                captureEvidence.setVisibility(View.GONE);
            }
        } else {
            // Without a submission the card is hidden, and the button gets the do-mission label
            // when the camera-roll check calls back. The button is made visible right away, before
            // that callback runs.
            submissionCard.setVisibility(View.GONE);

            Context context = getApplicationContext();
            checkIfCameraRollUploadsIsEnabledUseCase = new CheckIfCameraRollUploadsIsEnabledUseCase(context);
            checkIfCameraRollUploadsIsEnabledUseCase.isCameraRollUploadsEnabled(mission,
                    new CheckIfCameraRollUploadsIsEnabledUseCase.Callback() {
                        @Override
                        public void onFinished(boolean isCameraRollUploadsEnabled) {
                            captureEvidence.setText(getString(R.string.doMission));
                        }
                    });
            captureEvidence.setVisibility(View.VISIBLE);
        }
    }

    // Menu Methods

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, view, menuInfo);

        MenuInflater menuInflater = getMenuInflater();

        // Only the submission card's options view gets this menu. Items start at the menu
        // resource's defaults and are then shown according to upload state and submission type.
        if (view == submissionCard.submissionOptions) {
            menuInflater.inflate(R.menu.menu_mission_own, menu);

            // Retry is offered only after a failed upload.
            if (submission.isUploadFailed()) {
                menu.findItem(R.id.retryUpload).setVisible(true);
            }

            // Share and save are offered only for uploaded submissions. Type 0 gets photo labels
            // and type 1 video labels, both with save shown. Type 3 shows edit answer only while
            // the game is live and hides edit notes. Type 4 gets a location share label. For types
            // 3 and 4, save keeps its menu default.
            if (submission.isUploaded()) {
                MenuItem item = menu.findItem(R.id.shareSubmission);
                item.setVisible(true);
                MenuItem saveItem = menu.findItem(R.id.saveSubmission);

                if (submission.getType() == 0) {
                    item.setTitle(getResources().getString(R.string.sharePhoto))
                            .setVisible(true);

                    saveItem.setTitle(getResources().getString(R.string.savePhoto))
                            .setVisible(true);
                } else if (submission.getType() == 1) {
                    item.setTitle(getResources().getString(R.string.shareVideo));

                    saveItem.setTitle(getResources().getString(R.string.saveVideo))
                            .setVisible(true);
                } else if (submission.getType() == 3) {
                    if (mission.getGame().isLive()) {
                        menu.findItem(R.id.editAnswer).setVisible(true);
                    }
                    menu.findItem(R.id.editNotes).setVisible(false);

                    item.setTitle(getResources().getString(R.string.shareAnswer));
                } else if (submission.getType() == 4) {
                    item.setTitle(getResources().getString(R.string.shareLocation));
                }
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.editAnswer:
                editAnswer();
                return true;
            case R.id.editNotes:
                editCaption();
                return true;
            case R.id.shareSubmission:
                shareSubmission();
                return true;
            case R.id.saveSubmission:
                saveSubmission();
                return true;
            case R.id.deleteSubmission:
                deleteSubmission();
                return true;
            case R.id.retryUpload:
                // Retry hands the submission back to the upload queue without any dialog or screen
                // refresh.
                SubmissionManager.getInstance(application).queueUpload(submission);
                return true;
        }
        return super.onContextItemSelected(item);
    }

    // Click Methods

    private void fetchMemberNotification() {
        // The result comes back through fetchMemberNotificationSuccessAndMarkedAsDisplayed or
        // fetchMemberNotificationFailure, but only while this activity is the registered listener,
        // between onResume and onPause.
        AppDataController.getInstance(application).fetchDetailsForMemberNotification(memberNotificationId);
    }

    public void editAnswer() {
        // Passes the submission id, whereas captureEvidence's type 3 path passes missionId to the
        // same activity.
        Intent editAnswerIntent = new Intent(getBaseContext(), SubmitEvidenceActivity.class);
        editAnswerIntent.putExtra("submissionId", submission.getId());
        startActivity(editAnswerIntent);
    }

    public void editCaption() {
        Intent editCaptionIntent = new Intent(getBaseContext(), EditCaptionActivity.class);
        editCaptionIntent.putExtra("submissionId", submission.getId());
        startActivity(editCaptionIntent);
    }

    public void shareSubmission() {
        // Photos and videos need storage permission before sharing; other types are shared directly.
        if (submission.getType() == 0 || submission.getType() == 1) {
            String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
            if (EasyPermissions.hasPermissions(this, perms)) {
                // When the permission is already granted, the grant callback is called directly
                // with request code 10, so both paths share one handler.
                onPermissionsGranted(10, Arrays.asList(perms));
            } else {
                EasyPermissions.requestPermissions(this,
                        getString(R.string.permissionRationalShareSubmission),
                        10, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        } else {
            MissionUtil.shareSubmission(this, submission);
        }
    }

    public void saveSubmission() {
        // Always checks storage permission; request code 9 makes onPermissionsGranted save the
        // media to the gallery. The menu offers save only for types 0 and 1.
        String[] perms = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
        if (EasyPermissions.hasPermissions(this, perms)) {
            onPermissionsGranted(9, Arrays.asList(perms));
        } else {
            EasyPermissions.requestPermissions(this,
                    getString(R.string.permissionRationalSaveSubmission),
                    9, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
    }


    public void deleteSubmission() {
        // Deletion starts only from the dialog's delete button. The progress dialog then stays up
        // until deleteSuccessful or deleteFailure dismisses it.
        Util.showCancelDialog(this,
                getString(R.string.alertTitleDeleteSubmission),
                getString(R.string.alertMessageDeleteSubmissionText),
                getString(R.string.alertButtonDelete),
                getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        progress.setMessage(getString(R.string.progressDeleting));
                        progress.show();

                        AppDataController.getInstance(getApplication()).deleteSubmission(submission);
                    }
                });
    }

    public void captureEvidence(View v) {

        // Click handler that routes by mission type. Types 0 to 2 build a media capture intent
        // asynchronously when a camera exists, type 3 opens the answer form, and type 4 opens
        // location acquisition if the device supports location. Any other type does nothing.
        switch (mission.getType()) {
            case 0:
            case 1:
            case 2:
                if (Util.hasAtLeastOneCamera(this)) {


                    IntentFactory intentFactory = new IntentFactory(this);
                    intentFactory.makeMediaCaptureIntent(mission, new IntentFactory.Callback() {
                        @Override
                        public void onFinished(Intent intent) {
                            startActivity(intent);
                        }
                    });
                } else {
                    Toast.makeText(this,
                            R.string.toastNoCamera,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 3:
                startActivity(
                        new Intent(this, SubmitEvidenceActivity.class)
                                .putExtra("missionId", mission.getId()));
                break;
            case 4:
                if (getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION)) {
                    startActivity(
                            new Intent(this, AcquireLocationActivity.class)
                                    .putExtra("missionId", mission.getId()));
                } else {
                    Toast.makeText(this,
                            R.string.toastNoGPS,
                            Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public void deleteSuccessful() {
        progress.dismiss();

        // CLEAR_TOP returns to a GameTabActivity already in the stack and removes this screen and
        // anything above it.
        startActivity(new Intent(this, GameTabActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
    }

    @Override
    public void deleteFailure() {
        progress.dismiss();
        Util.showNetworkFailureDialog(this);
    }

    @Override
    public void usernameTap(View v) {
        // Uses both submission and mission, passing the submission's team and the mission's game
        // to the profile screen.
        if (submission != null) {
            Intent intent = new Intent(this, ProfileActivity.class);
            intent.putExtra("teamId", submission.getTeam().getId());
            intent.putExtra("gameId", mission.getGame().getId());
            startActivity(intent);
        }
    }

    @Override
    public void optionsTap(View v) {
        // Registering on each tap, before showing the menu, makes onCreateContextMenu run for this
        // view.
        registerForContextMenu(v);
        v.showContextMenu();
    }

    // Permissions Callbacks

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Forwarding lets EasyPermissions call onPermissionsGranted or onPermissionsDenied with
        // the original request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Code 9 saves; any other code shares, and the only other code used here is 10.
        if (requestCode == 9) { // SAVE
            MissionUtil.saveMediaSubmissionToGallery(submission.getMediaSubmission(), true);
        } else { // SHARE
            MissionUtil.shareSubmission(this, submission);
        }
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // The same toast is shown for both request codes.
        Toast.makeText(this, R.string.toastRequiredPermissionDeclined, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void fetchMemberNotificationSuccessAndMarkedAsDisplayed(String id, boolean markedAsDisplayed, boolean markedAsRead) {
        // The flags are stored before configuring because configForMemberNotification reads them
        // on first appearance.
        markedAsDisplayedDuringFetch = markedAsDisplayed;
        markedAsReadDuringFetch = markedAsRead;

        configForMemberNotification();
    }

    @Override
    public void fetchMemberNotificationFailure() {
        // OK retries the same fetch and Cancel closes the screen; the spinner set in onCreate
        // stays visible meanwhile.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageMessageLoadFailure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fetchMemberNotification();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    public void memberNotificationMarkAsReadSuccess(String id, boolean markedAsDisplayed, boolean markedAsRead) {
        // Tracks displayed and read from this callback's own flags and then reconfigures; a
        // notification missing from Realm leaves the screen unchanged.
        MemberNotification notification = realm.where(MemberNotification.class).equalTo("id", id).findFirst();

        if (notification == null) {
            return;
        }

        if (markedAsDisplayed) {
            Analytics.getInstance().trackNotificationDisplayedWithinApp(notification, notificationSource);
        }

        if (markedAsRead) {
            Analytics.getInstance().trackNotificationRead(notification, markedAsRead, notificationSource);
        }

        configForMemberNotification();
    }
}
