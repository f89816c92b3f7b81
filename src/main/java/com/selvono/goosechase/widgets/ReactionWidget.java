/*
 * Shows a like button and like count for one submission and keeps them in step with Realm and the
 * server. configForSubmission must run first: it stores the submission and its current reaction,
 * and configForReaction then draws the selected state and the count from them. A tap changes the
 * Reaction's deleted flag and the ReactionCount inside a Realm transaction, then hands the
 * reaction to AppDataController. The result comes back through the ReactionListener callbacks,
 * which settle the local state and redraw. isSendingToServer is shared by these paths, and the
 * widget registers for its submission's id while it is visible, focused or attached.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.ReactionListener;
import com.selvono.goosechase.model.Reaction;
import com.selvono.goosechase.model.ReactionCount;
import com.selvono.goosechase.model.Submission;

import io.realm.Realm;

import java.util.UUID;

public class ReactionWidget extends RelativeLayout implements ReactionListener {

    private LinearLayout reactionButtonWrapper;
    private ImageView reactionButtonIcon;
    private TextView reactionButtonText;
    private TextView reactionCount;
    private Submission submission;
    /**
     * The current user's reaction to this submission; null or flagged deleted means not liked, and
     * a null id means the server has not stored it yet.
     */
    private Reaction reaction;
    /**
     * Set when a create or remove request is handed to AppDataController and cleared by
     * reactionWriteSuccess or reactionWriteFailure; while set, taps are ignored.
     */
    private boolean isSendingToServer;

    public ReactionWidget(Context context) {
        this(context, null);
    }

    public ReactionWidget(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ReactionWidget(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor chains to the three-argument one, so inflation and the tap wiring happen
     * exactly once per instance.
     */
    public void init() {
        inflate(getContext(), R.layout.wrapper_reaction_widget, this);
        isSendingToServer = false;

        reactionButtonWrapper = findViewById(R.id.reactionButtonWrapper);
        reactionButtonIcon = findViewById(R.id.reactionButtonIcon);
        reactionButtonText = findViewById(R.id.reactionButtonText);
        reactionCount = findViewById(R.id.reactionCount);

        reactionButtonWrapper.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                handleReactionButtonTapped();
            }
        });
    }

    /**
     * Must run before the widget is tapped, since the tap paths read submission without a null
     * check.
     */
    public void configForSubmission(Submission submission) {
        this.submission = submission;
        reaction = submission.getMyReaction();

        configForReaction();
    }

    private void configForReaction() {
        // Selected means an active like: a reaction exists and is not flagged deleted.
        reactionButtonWrapper.setSelected(reaction != null && !reaction.isDeleted());
        ReactionCount reactionCountObject = submission.getReactionLikeCount();

        // A count of 1 uses the singular string reactionLike, 2 or more uses reactionLikes, and a
        // missing count object or a count of 0 or below hides the label.
        if (reactionCountObject != null && reactionCountObject.getCount() > 0) {
            String countStr;
            if (reactionCountObject.getCount() == 1) {
                countStr = getContext().getString(R.string.reactionLike, String.valueOf(reactionCountObject.getCount()));
            } else {
                countStr = getContext().getString(R.string.reactionLikes, String.valueOf(reactionCountObject.getCount()));
            }
            reactionCount.setText(countStr);
            reactionCount.setVisibility(VISIBLE);
        } else {
            reactionCount.setVisibility(GONE);
        }
    }

    private void handleReactionButtonTapped() {
        // A second toggle cannot start before the first request has been settled.
        if (isSendingToServer) { return; }

        // The selected state flips at once so the button responds before the server does;
        // configForReaction later redraws it from the reaction itself.
        if (reactionButtonWrapper.isSelected()) {
            reactionButtonWrapper.setSelected(false);
            reactionRemoved();
        } else {
            reactionButtonWrapper.setSelected(true);
            // 1 is the "like" reaction type
            reactionSet(1);
        }
    }

    /**
     * Removal only flags the reaction deleted, so reactionWriteFailure can restore it; e.g. a
     * count of 3 drops to 2 here and a failed removal brings it back to 3.
     */
    private void reactionRemoved() {
        ReactionCount reactionCountObject = submission.getReactionLikeCount();

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        reaction.setDeleted(true);
        if (reactionCountObject != null) {
            reactionCountObject.setCount(reactionCountObject.getCount() - 1);
        }

        realm.commitTransaction();

        // Reactions that have never been committed to the server
        // still have a null ID at this point
        if (reaction.getId() != null) {
            // The flag is raised only when a request actually goes out, because a reaction the
            // server never stored has no callback to wait for.
            isSendingToServer = true;
            AppDataController.getInstance(GooseChaseApplication.getInstance()).removeReaction(reaction);
        }

        configForReaction();
    }

    private void reactionSet(int reactionType) {
        // With an active reaction already present nothing happens, so the same like is never
        // counted twice.
        if (reaction != null && !reaction.isDeleted()) { return; }

        // The new reaction has no id, which is how reactionWriteFailure later tells that the
        // failed request was a create.
        reaction = new Reaction();
        reaction.setReactionType(reactionType);
        reaction.setDeleted(false);
        reaction.setSubmission(submission);
        reaction.setUser(GooseChaseApplication.getInstance().getCurrentUser());

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        ReactionCount reactionCountObject = submission.getReactionLikeCount();
        if (reactionCountObject != null) {
            reactionCountObject.setCount(reactionCountObject.getCount() + 1);
        } else {
            // With no count object yet, one is created under a random UUID key, starting at 1 for
            // this reaction type.
            ReactionCount countObject = realm.createObject(ReactionCount.class, UUID.randomUUID().toString());
            countObject.setCount(1);
            countObject.setSubmission(submission);
            countObject.setReactionType(reactionType);
        }

        realm.commitTransaction();

        isSendingToServer = true;
        AppDataController.getInstance(GooseChaseApplication.getInstance()).createReaction(reaction);

        configForReaction();
    }

    @Override
    public void reactionWriteSuccess(String reactionId) {
        Realm realm = Realm.getDefaultInstance();
        // Refreshing makes writes committed elsewhere visible before the lookup by id.
        realm.refresh();

        if (reactionId != null) {
            // Swaps in the stored copy that carries the server id; with a null id the current
            // reaction is kept.
            reaction = realm.where(Reaction.class).equalTo("id", reactionId).findFirst();
        }
        // A deleted reaction is cleared so the button shows unselected and the next tap builds a
        // new one.
        if (reaction != null && reaction.isDeleted()) {
            reaction = null;
        }
        isSendingToServer = false;
        configForReaction();
    }

    @Override
    public void reactionWriteFailure() {
        // A null id means the failed request was a create from reactionSet; otherwise it was a
        // removal.
        boolean setToAdd = reaction.getId() == null;

        Realm realm = Realm.getDefaultInstance();
        realm.beginTransaction();

        if (setToAdd) {
            reaction.setDeleted(true);
            Toast.makeText(getContext(), R.string.toastReactionFailed, Toast.LENGTH_SHORT).show();
        } else {
            reaction.setDeleted(false);
            Toast.makeText(getContext(), R.string.toastReactionRemovalFailed, Toast.LENGTH_SHORT).show();
        }

        ReactionCount reactionCountObject = submission.getReactionLikeCount();
        if (reactionCountObject != null) {
            // Undoes the tap's change: a failed create takes 1 back off, a failed removal adds 1
            // back.
            int countDiff = setToAdd ? -1 : 1;
            reactionCountObject.setCount(reactionCountObject.getCount() + countDiff);
        }

        realm.commitTransaction();

        if (reaction != null && reaction.isDeleted()) {
            reaction = null;
        }

        isSendingToServer = false;
        configForReaction();
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Before configForSubmission there is no id to register under, so nothing happens.
        if (submission != null) {
            if (visibility == VISIBLE) {
                AppDataController.getInstance(GooseChaseApplication.getInstance()).addReactionListener(submission.getId(), this);
            } else {
                AppDataController.getInstance(GooseChaseApplication.getInstance()).removeReactionListener(submission.getId(), this);
            }
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        // Registration also follows window focus, using the same submission id.
        if (submission != null) {
            if (hasWindowFocus) {
                AppDataController.getInstance(GooseChaseApplication.getInstance()).addReactionListener(submission.getId(), this);
            } else {
                AppDataController.getInstance(GooseChaseApplication.getInstance()).removeReactionListener(submission.getId(), this);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (submission != null) {
            // Unregisters on detach so the controller stops calling back into this view.
            AppDataController.getInstance(GooseChaseApplication.getInstance()).removeReactionListener(submission.getId(), this);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registers again on reattach if a submission is already set.
        if (submission != null) {
            AppDataController.getInstance(GooseChaseApplication.getInstance()).addReactionListener(submission.getId(), this);
        }
    }
}
