/*
 * Lists the current game's failed uploads: the first two go in the two embedded FailedUploadRows,
 * and any beyond that are shown as a count. onResume runs a Realm query for submissions in the
 * current game that failed to upload and are not deleted. It also registers a listener that
 * rebinds the tray on each change to those results. onPause removes that listener, so the two
 * calls must follow the host's lifecycle. Until onResume has run, configForFailedUploads does
 * nothing.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.model.Submission;

import io.realm.Realm;
import io.realm.RealmChangeListener;
import io.realm.RealmResults;

public class FailedUploadTray extends RelativeLayout {
    private FailedUploadRow failedUploadRow1;
    private FailedUploadRow failedUploadRow2;
    private TextView moreFailedUploads;
    private RealmResults<Submission> failedUploads;
    private GooseChaseApplication application;
    public FailedUploadTray(Context context) {
        this(context, null);
    }

    public FailedUploadTray(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public FailedUploadTray(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    public void init() {
        inflate(getContext(), R.layout.wrapper_failed_upload_tray, this);

        failedUploadRow1 = findViewById(R.id.failedUploadRow1);
        failedUploadRow2 = findViewById(R.id.failedUploadRow2);
        moreFailedUploads = findViewById(R.id.moreFailedUploads);

        application = GooseChaseApplication.getInstance();
    }

    public void onResume() {
        Realm realm = Realm.getDefaultInstance();
        // The game id is read at each resume, so a change of game takes effect the next time the
        // tray resumes.
        failedUploads = realm.where(Submission.class)
                .equalTo("mission.game.id", application.getCurrentGameId())
                .equalTo("deleted", false)
                .equalTo("uploadFailed", true)
                .findAll();
        failedUploads.addChangeListener(new RealmChangeListener<RealmResults<Submission>>() {
            @Override
            public void onChange(RealmResults<Submission> elements) {
                configForFailedUploads();
            }
        });
    }

    public void onPause() {
        if(failedUploads!=null) {
            failedUploads.removeAllChangeListeners();
        }
    }

    public void configForFailedUploads() {
        if(failedUploads!=null) {
            int numUploads = failedUploads.size();
            failedUploadRow1.configForFailedUpload(numUploads > 0 ? failedUploads.get(0) : null);
            failedUploadRow2.configForFailedUpload(numUploads > 1 ? failedUploads.get(1) : null);
            if(numUploads > 2) {
                int remainingUploads = (numUploads-2);
                // For example, 5 failed uploads fill both rows and show "+3 more failed uploads";
                // 3 show "+1 more failed upload" with no plural s.
                moreFailedUploads.setText("+" + remainingUploads + " more failed upload" + (remainingUploads==1?"":"s"));
                moreFailedUploads.setVisibility(View.VISIBLE);
            } else {
                moreFailedUploads.setVisibility(View.GONE);
            }
        }
    }
}
