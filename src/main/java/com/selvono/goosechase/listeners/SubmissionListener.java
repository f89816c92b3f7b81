/*
 * Submission outcomes: success passes the Submission, while incorrect answers and each distinct
 * failure cause, such as game over or an expired mission, get separate methods.
 */
package com.selvono.goosechase.listeners;

import com.selvono.goosechase.model.Submission;

public interface SubmissionListener {

    void submissionSuccess(Submission submission);
    void submissionIncorrect();
    void submissionFailure();
    void submissionFailureKickedOut();
    void submissionFailureGameOver();
    void submissionFailureMissionStatusExpired();
    void submissionFailureTeamPointsMilestoneNotReached();
    void submissionFailureAbandon();

    void submissionFailureMissionStatusHidden();
}
