/*
 * Upload lifecycle callbacks: integer percentage progress, success, generic failure, and distinct
 * kicked-out, abandon and game-over outcomes.
 */
package com.selvono.goosechase.listeners;

public interface SubmissionUploadListener {

    void submissionUploadSuccess();
    void submissionUploadFailure();
    void submissionUploadKickedOut();
    void submissionUploadAbandon();
    void submissionUploadGameOver();
    void submissionUploadProgress(int percentage);
}
