/*
 * Shows a member notification saying a submission was deleted: the mission card, the submission
 * card in its deleted style, the notification's icon, explainer text and timestamp, and the delete
 * reason. It builds on MemberNotificationDetailActivity by choosing the layout before the parent's
 * onCreate and filling the views in configForValidMemberNotification. The submission card's tap
 * listener is attached only between onResume and onPause. When loading fails, a dialog offers to
 * retry or close.
 */
package com.selvono.goosechase.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.selvono.goosechase.R;
import com.selvono.goosechase.listeners.SubmissionCardListener;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Notification;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.DateUtil;
import com.selvono.goosechase.widgets.MissionCard;
import com.selvono.goosechase.widgets.SubmissionCard;

public class DeletedSubmissionActivity extends MemberNotificationDetailActivity implements SubmissionCardListener {
    private SubmissionCard submissionCard;
    private Submission submission;
    private Mission mission;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned ahead of super.onCreate so the value is already in place while the parent sets
        // up.
        layoutIntCode = R.layout.layout_deleted_submission;
        super.onCreate(savedInstanceState);
        // Looked up here unless configForValidMemberNotification already assigned it; both look up
        // the same view.
        if (submissionCard == null) {
            submissionCard = findViewById(R.id.submissionCard);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (submissionCard != null) {
            // Attached while resumed and cleared in onPause, so card taps reach this activity only
            // while it is in the foreground.
            submissionCard.setSubmissionCardListener(this);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (submissionCard != null) {
            submissionCard.setSubmissionCardListener(null);
        }
    }

    @Override
    protected void configForValidMemberNotification() {
        Notification notification = memberNotification.getNotification();
        // Null-safe chain. If the submission or its mission is missing, no view is filled and the
        // loading view stays visible.
        submission = notification != null ? notification.getSubmission() : null;
        mission = submission != null ? submission.getMission() : null;
        if (submission != null && mission != null) {
            MissionCard missionCard = findViewById(R.id.missionCard);
            if (submissionCard == null) {
                submissionCard = findViewById(R.id.submissionCard);
            }
            ImageView imageView = findViewById(R.id.icon);
            TextView explainer = findViewById(R.id.explainer);
            TextView timestamp = findViewById(R.id.timestamp);
            TextView deleteReason = findViewById(R.id.body);

            missionCard.setMission(mission, true);
            submissionCard.setSubmission(submission, SubmissionCard.SubmissionCardType.SUBMISSION_DELETED);
            imageView.setImageResource(notification.getNotificationIcon());
            explainer.setText(notification.getNotificationExplainerText(true));
            timestamp.setText(DateUtil.getPrettyTimestamp(memberNotification.getNotification().getTimestamp(), false));
            deleteReason.setText(submission.getDeleteReason());
            // setText with a null reason also leaves empty text, so a missing reason hides the
            // field just as an empty one does.
            if (deleteReason.getText().length() == 0) {
                deleteReason.setVisibility(View.GONE);
            }
            // The loading view is hidden only after every view has been filled.
            mLoadingView.setVisibility(View.GONE);
        }
    }

    /**
     * Taps on the options control of a deleted submission are ignored.
     */
    @Override
    public void optionsTap(View view) {

    }

    @Override
    public void usernameTap(View view) {
        Intent profileIntent = new Intent(DeletedSubmissionActivity.this, ProfileActivity.class);
        // Opens the profile of the submission's team, not of a single member.
        profileIntent.putExtra("teamId", submission.getTeam().getId());
        startActivity(profileIntent);
    }

    @Override
    public void fetchMemberNotificationFailure() {
        // OK retries through fetchMemberNotification and Cancel closes the screen, so the user
        // either tries again or leaves.
        new AlertDialog.Builder(this)
                .setTitle(R.string.alertTitleUnableToLoadFailure)
                .setMessage(R.string.alertMessageSubmissionLoadFailure)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        fetchMemberNotification();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .show();
    }
}
