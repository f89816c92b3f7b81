/*
 * Mirrors upload status callbacks onto a progress bar and label found in the enclosing activity's
 * layout. Every listener callback funnels into handleState, which reads the count, total and
 * progress entries of the status map and sets the progress container's visibility. The hide and
 * show methods toggle only the bar and the label, and leave the container's visibility to
 * handleState.
 */
package com.selvono.goosechase.util;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.listeners.UploadStatusListener;

import java.util.HashMap;

public class ActionBarUploadHelper implements UploadStatusListener {
    private final Activity parentActivity;
    private final LinearLayout uploadProgressContainer;
    private final ProgressBar uploadProgress;
    private final TextView uploadText;

    public ActionBarUploadHelper(Activity enclosingActivity) {
        parentActivity = enclosingActivity;
        uploadProgressContainer = parentActivity.findViewById(R.id.progressBarContainer);
        uploadProgress = parentActivity.findViewById(R.id.uploadProgress);
        uploadText = parentActivity.findViewById(R.id.uploadText);
    }

    @Override
    public void uploadAdded(HashMap<String, Object> uploadStatus) {
        handleState(uploadStatus);
    }

    @Override
    public void uploadStarted(HashMap<String, Object> uploadStatus) {
        handleState(uploadStatus);
    }

    @Override
    public void uploadFinished(HashMap<String, Object> uploadStatus) {
        handleState(uploadStatus);
    }

    @Override
    public void uploadCanceled(HashMap<String, Object> uploadStatus) {
        handleState(uploadStatus);
    }

    @Override
    public void uploadPercent(HashMap<String, Object> uploadStatus) {
        handleState(uploadStatus);
    }

    public void handleState(HashMap<String, Object> uploadStatus) {
        // The views are resolved once in the constructor; if the layout has no upload label, every
        // update is ignored.
        if (uploadText == null)
            return;

        if (uploadStatus == null || uploadStatus.isEmpty()) {
            uploadProgressContainer.setVisibility(View.GONE);
        } else {
            // A non-empty map must carry Integer count and total entries, because the casts unbox
            // them directly.
            int uploadCount = (Integer) uploadStatus.get("count");
            int uploadTotal = (Integer) uploadStatus.get("total");
            // Progress wins when it is present and non-negative with a nonzero total; otherwise
            // the container stays up only while uploads remain, e.g. count 2 of total 3 keeps it
            // visible while 3 of 3 hides it.
            if (uploadStatus.get("progress") != null && (Integer) uploadStatus.get("progress") >= 0 && uploadTotal != 0) {
                uploadProgress.setProgress((Integer) uploadStatus.get("progress"));
                uploadProgressContainer.setVisibility(View.VISIBLE);
            } else {
                uploadProgress.setProgress(0);
                if (uploadCount == uploadTotal) {
                    uploadProgressContainer.setVisibility(View.GONE);
                } else {
                    uploadProgressContainer.setVisibility(View.VISIBLE);
                }
            }
            uploadText.setText("Uploading " + uploadCount + " of " + uploadTotal);
        }
    }

    public void hideProgressBarElements () {
        uploadProgress.setVisibility(View.GONE);
        uploadText.setVisibility(View.GONE);
    }

    public void showProgressBarElements () {
        uploadProgress.setVisibility(View.VISIBLE);
        uploadText.setVisibility(View.VISIBLE);
    }
}
