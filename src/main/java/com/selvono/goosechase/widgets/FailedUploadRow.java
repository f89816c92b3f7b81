/*
 * Shows one failed submission as a row with its thumbnail and mission name, and offers retry,
 * delete and a fullscreen preview. configForFailedUpload binds a Submission, or hides the row when
 * given null. onClick tells the three click targets apart by comparing the clicked view with the
 * stored children. Retry hands the submission to SubmissionManager's upload queue. Delete only
 * marks it deleted in Realm, so FailedUploadTray's query, which keeps only non-deleted failed
 * uploads, drops it on the next change and the tray rebinds its rows.
 */
package com.selvono.goosechase.widgets;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.FullscreenMediaActivity;
import com.selvono.goosechase.data.SubmissionManager;
import com.selvono.goosechase.model.Submission;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.Realm;

public class FailedUploadRow extends RelativeLayout implements View.OnClickListener{
    private ImageView thumbnail;
    private RelativeLayout retryButton;
    private RelativeLayout cancelButton;
    private TextView missionName;
    private Submission submission;
    private GooseChaseApplication application;

    public FailedUploadRow(Context context) {
        this(context, null);
    }

    public FailedUploadRow(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FailedUploadRow(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        // The layout is inflated with this view as its parent, so the findViewById calls below
        // search the inflated children.
        inflate(getContext(), R.layout.wrapper_failed_upload_row, this);

        thumbnail = findViewById(R.id.thumbnail);
        retryButton = findViewById(R.id.retryUpload);
        cancelButton = findViewById(R.id.cancelUpload);
        missionName = findViewById(R.id.missionName);

        thumbnail.setOnClickListener(this);
        retryButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        application = GooseChaseApplication.getInstance();
    }

    public void configForFailedUpload(Submission submission) {
        this.submission = submission;
        // Null is how FailedUploadTray clears a slot it has no upload for: the row is removed from
        // the layout rather than left blank.
        if(submission != null) {
            ImageLoader.getInstance().displayImage(submission.getMediaSubmission().getMediaThumbPath(), thumbnail);
            missionName.setText(submission.getMission().getName());
            this.setVisibility(VISIBLE);
        } else {
            this.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View v) {
        if(v == retryButton) {
            // getInstance is given the application object, not this view's Context.
            SubmissionManager submissionManager = SubmissionManager.getInstance(application);
            submissionManager.queueUpload(submission);
        } else if(v == cancelButton) {
            new AlertDialog.Builder(getContext())
                    .setTitle(R.string.alertTitleDeleteSubmission)
                    .setMessage(getContext().getString(R.string.alertMessageDeleteSubmission, submission.getMission().getName()))
                    .setPositiveButton(R.string.alertButtonDelete, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Writes to a Realm-managed object must sit inside a transaction, and
                            // the instance from getDefaultInstance is closed after the commit to
                            // release it. The row is not hidden here; it changes only when the
                            // tray's change listener rebinds it from the updated query.
                            Realm realm = Realm.getDefaultInstance();
                            realm.beginTransaction();
                            submission.setDeleted(true);
                            realm.commitTransaction();
                            realm.close();
                        }
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else if(v == thumbnail) {
            Intent intent = new Intent(getContext(), FullscreenMediaActivity.class);
            intent.putExtra("type", submission.getType());
            // 0 = photo, 1 = video
            switch(submission.getType()) {
                case 0:
                    intent.putExtra("imagePath", submission.getMediaSubmission().getMediaPath());
                    break;
                case 1:
                    intent.putExtra("videoPath", submission.getMediaSubmission().getMediaPath());
                    intent.putExtra("videoThumbnailPath", submission.getMediaSubmission().getMediaThumbPath());
                    break;
            }
            // Any type other than 0 or 1 arrives here with only the type extra set.
            getContext().startActivity(intent);
        }
    }
}
