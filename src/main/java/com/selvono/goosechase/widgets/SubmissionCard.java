/*
 * Shows one Submission as a card: the constructors inflate the card layout and cache its child
 * views, and setSubmission fills them. setSubmission builds the team name, timestamp, avatar,
 * mission explainer and notes, adding tappable spans that call the SubmissionCardListener or open
 * the mission detail screen. It hides every content wrapper and then shows the one that matches
 * the submission's type code, and the card type decides which header views are visible.
 * MISSION_COMPLETE cards also show upload status and keep it current through a Realm change
 * listener, which pauseView removes and resumeView adds back. recycleView frees the map and video
 * resources.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cc.soham.toggle.CheckResponse;
import cc.soham.toggle.Toggle;
import cc.soham.toggle.callbacks.Callback;

import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.MissionDetailActivity;
import com.selvono.goosechase.listeners.FetchMissionListener;
import com.selvono.goosechase.listeners.SubmissionCardListener;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.util.DateUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;

/**
 * Submission Card Widget
 * <p>
 * The submission card is a widget that shows the information for a specific
 * {@link Submission}.
 */
public class SubmissionCard extends LinearLayout {

    ImageView userIcon;
    TextView username;
    public RelativeLayout submissionOptions;
    TextView explainer;
    TextView timestampCorner;
    TextView timestampInline;
    TextView comments;

    ReactionWidget reactionWidget;

    ImageWrapper imageWrapper;
    VideoWrapper videoWrapper;
    AnswerWrapper answerWrapper;
    MapWrapper mapWrapper;
    HiddenPhotoVideoSubmissionWrapper hiddenPhotoVideoSubmissionWrapper;

    /**
     * May be null; each tap handler checks it when the tap happens, so it can be set before or
     * after setSubmission.
     */
    SubmissionCardListener mListener;
    /**
     * Read only inside setSubmission, and only when the mission name is empty, so it must be set
     * before binding to have any effect.
     */
    FetchMissionListener fetchMissionListener;

    /**
     * The submission bound last; the upload indicators and the change listener read it.
     */
    Submission submission;

    BonusList bonusList;

    // upload status stuff
    RelativeLayout uploadSpinner;
    TextView uploadFailedBadge; // Failed Badge

    /**
     * Guards against adding a second change listener to the same submission; pauseView clears it
     * so resumeView can add one again.
     */
    boolean submissionChangeListenerSet;

    /**
     * The card type chooses whether the name is tappable, which header views show, and whether
     * upload status is tracked. SUBMISSION_DELETED matches no case in the header layout switch, so
     * its timestamp, options and explainer visibility stay as the layout or an earlier binding
     * left them.
     */
    public enum SubmissionCardType {
        MISSION_COMPLETE,
        SUBMISSION_DELETED,
        FEED,
        PROFILE
    }

    /**
     * Each constructor ends in init, so the child view references exist however the view is
     * created.
     */
    public SubmissionCard(Context context) {
        super(context);
        init();
    }

    public SubmissionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SubmissionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Adds the card_submission layout as children of this view and caches the views; setSubmission
     * dereferences every one of them without null checks.
     */
    private void init() {

        inflate(getContext(), R.layout.card_submission, this);

        hiddenPhotoVideoSubmissionWrapper = findViewById(R.id.hiddenPhotoVideoSubmissionWrapper);
        imageWrapper = findViewById(R.id.imageWrapper);
        videoWrapper = findViewById(R.id.videoWrapper);
        mapWrapper = findViewById(R.id.mapWrapper);
        answerWrapper = findViewById(R.id.answerWrapper);

        userIcon = findViewById(R.id.userIcon);
        username = findViewById(R.id.username);
        submissionOptions = findViewById(R.id.submissionOptions);
        explainer = findViewById(R.id.explainer);
        timestampCorner = findViewById(R.id.timestampCorner);
        timestampInline = findViewById(R.id.timestampInline);
        comments = findViewById(R.id.comments);

        reactionWidget = findViewById(R.id.reactionWidget);

        bonusList = findViewById(R.id.bonusList);

        uploadSpinner = findViewById(R.id.uploadSpinner);
        uploadFailedBadge = findViewById(R.id.uploadStatus);

    }

    /**
     * Expects a non-null team, mission, notes and display picture string, because their lengths or
     * names are read directly. Rebinding a recycled card overwrites text and visibility but keeps
     * the old submission's change listener unless pauseView ran first.
     */
    public void setSubmission(final Submission submission, SubmissionCardType cardType) {
        this.submission = submission;

        Team team = submission.getTeam();
        final Mission mission = submission.getMission();

        // set username
        if (cardType == SubmissionCardType.FEED || cardType == SubmissionCardType.MISSION_COMPLETE || cardType == SubmissionCardType.SUBMISSION_DELETED) {
            // clickable username for these cards
            final String completedByString = team.getName();
            // The span covers the whole team name, from 0 to its length, so a tap anywhere on the
            // name reaches usernameTap.
            Spannable completedByTeamSpannable = new SpannableStringBuilder(completedByString);
            completedByTeamSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    if (mListener != null) {
                        mListener.usernameTap(view);
                    }
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            }, 0, completedByString.length(), 0);
            completedByTeamSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.clickableTextViewLink), 0, completedByString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            // Without LinkMovementMethod the TextView does not pass taps to ClickableSpan.
            username.setMovementMethod(LinkMovementMethod.getInstance());
            username.setText(completedByTeamSpannable, TextView.BufferType.SPANNABLE);
        } else {
            // default to text ONLY (for profile cards)
            username.setText(team.getName());
        }

        // get timestamp
        if (submission.getTimestamp() != null) {
            // Both timestamp views get the same text; the card type switch below decides which one
            // is visible.
            timestampInline.setText(DateUtil.getPrettyTimestamp(submission.getTimestamp(), true));
            timestampCorner.setText(DateUtil.getPrettyTimestamp(submission.getTimestamp(), true));
        } else {
            timestampInline.setText("Now");
            timestampCorner.setText("Now");
        }

        // get user icon
        boolean isTeamGame = (mission.getGame() != null && mission.getGame().isTeamsEnabled());
        // An empty picture string selects a bundled default avatar instead of loading an image.
        if (team.getDisplayPicture().length() == 0) {
            userIcon.setImageResource(isTeamGame ? R.drawable.ic_team_default_avatar : R.drawable.ic_individual_default_avatar);
        } else {
            ImageLoader.getInstance().displayImage(team.getDisplayPicture(), userIcon);
        }


        // get explainer
        if (mission.getName().length() > 0) {
            // For a mission named "Duck Pond" worth 1 point this gives "Duck Pond • 1 point"; with
            // 5 points it gives "Duck Pond • 5 points".
            final String completedMissionString = mission.getName() + " • " + mission.getPoints() + " point" + (mission.getPoints() == 1 ? "" : "s");
            Spannable missionNameSpannable = new SpannableStringBuilder(completedMissionString);
            // The name starts the string, so this is 0, and the styled range covers only the name
            // and not the points suffix.
            int missionNameStartIndex = completedMissionString.indexOf(mission.getName(), 0);
            missionNameSpannable.setSpan(new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    Intent missionDetailIntent = new Intent(getContext(), MissionDetailActivity.class);
                    // The detail screen gets the mission by the "missionId" extra, not a mission
                    // object.
                    missionDetailIntent.putExtra("missionId", mission.getId());
                    getContext().startActivity(missionDetailIntent);
                }

                @Override
                public void updateDrawState(TextPaint ds) {// override updateDrawState
                    ds.setUnderlineText(false); // set to false to remove underline
                }
            }, missionNameStartIndex, missionNameStartIndex + mission.getName().length(), 0);
            missionNameSpannable.setSpan(new TextAppearanceSpan(getContext(), R.style.spannableHighlight), missionNameStartIndex, missionNameStartIndex + mission.getName().length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            explainer.setMovementMethod(LinkMovementMethod.getInstance());
            explainer.setText(missionNameSpannable, TextView.BufferType.SPANNABLE);
        } else {
            // fetch mission details and set explainer again
            explainer.setText("Loading...");
            // With no fetch listener set, the explainer stays at "Loading...".
            if (fetchMissionListener != null) {
                fetchMissionListener.fetchMissionDetail(mission.getId());
            }
        }

        // get comments
        final String notes = submission.getNotes();
        // Empty notes hide the comments view. With team "Geese" and notes "found it", the text is
        // "Geese found it" and the name spans cover 0 to 5.
        if (notes.length() > 0) {
            String nameString = submission.getTeam().getName();
            String submissionString = nameString + " " + notes;
            Spannable spannable = new SpannableStringBuilder(submissionString);
            // Unlike the header name, the commenter name is not tappable on SUBMISSION_DELETED
            // cards, but it gets the name style on every card type.
            if (cardType == SubmissionCardType.FEED || cardType == SubmissionCardType.MISSION_COMPLETE) {
                // clickable name only for these cards
                spannable.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View view) {
                        if (mListener != null) {
                            mListener.usernameTap(view);
                        }
                    }

                    @Override
                    public void updateDrawState(TextPaint ds) {// override updateDrawState
                        ds.setUnderlineText(false); // set to false to remove underline
                    }
                }, 0, nameString.length(), 0);
            }
            spannable.setSpan(new TextAppearanceSpan(getContext(), R.style.submissionCardCommentorName), 0, nameString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            comments.setMovementMethod(LinkMovementMethod.getInstance());
            comments.setText(spannable, TextView.BufferType.SPANNABLE);
            comments.setVisibility(VISIBLE);
        } else {
            comments.setVisibility(GONE);
        }

        // set bonuses
        bonusList.setBonuses(submission.getBonuses());

        // Configured on every bind, even when the toggle check below later hides the widget.
        reactionWidget.configForSubmission(submission);

        // content
        // A recycled card may still show the wrapper of another type, so all start hidden.
        hiddenPhotoVideoSubmissionWrapper.setVisibility(View.GONE);
        imageWrapper.setVisibility(View.GONE);
        videoWrapper.setVisibility(View.GONE);
        answerWrapper.setVisibility(View.GONE);
        mapWrapper.setVisibility(View.GONE);
        // Type codes: 0 photo, 1 video, 3 text answer, 4 location. Any other value, such as 2,
        // leaves every content wrapper hidden.
        switch (submission.getType()) {
            case 0:
                // photo
                if (submission.shouldBeVisible()) {
                    hiddenPhotoVideoSubmissionWrapper.setVisibility(View.GONE);
                    imageWrapper.init(submission.getMediaSubmission().getMediaPath(), ImageView.ScaleType.CENTER_CROP);
                    imageWrapper.setVisibility(View.VISIBLE);
                } else {
                    hiddenPhotoVideoSubmissionWrapper.setImage(submission.getMediaSubmission().getMediaPath());
                    hiddenPhotoVideoSubmissionWrapper.setVisibility(View.VISIBLE);
                    imageWrapper.setVisibility(View.GONE);
                }
                break;
            case 1:
                // video
                if (submission.shouldBeVisible()) {
                    hiddenPhotoVideoSubmissionWrapper.setVisibility(View.GONE);
                    // No COMPOSITION entry is added, so VideoWrapper starts at position 0 and runs
                    // no trim loop.
                    Bundle mediaBundle = new Bundle();
                    mediaBundle.putString(VideoWrapper.CONTENT_URI, submission.getMediaSubmission().getMediaPath());
                    mediaBundle.putString(VideoWrapper.THUMBNAIL_URI, submission.getMediaSubmission().getMediaThumbPath());
                    videoWrapper.init(mediaBundle);
                    videoWrapper.setVisibility(View.VISIBLE);
                } else {
                    // Hidden videos use the thumbnail path, not the video path, as their image.
                    hiddenPhotoVideoSubmissionWrapper.setImage(submission.getMediaSubmission().getMediaThumbPath());
                    hiddenPhotoVideoSubmissionWrapper.setVisibility(View.VISIBLE);
                    videoWrapper.setVisibility(View.GONE);
                }
                break;
            case 3:
                // text/quiz
                answerWrapper.setAnswer(submission.getTextSubmission().getAnswer(), submission.shouldBeVisible());
                answerWrapper.setVisibility(View.VISIBLE);
                break;
            case 4:
                // Location Selection
                mapWrapper.setSubmission(submission, submission.shouldBeVisible());
                mapWrapper.setVisibility(View.VISIBLE);
                break;
        }

        // set the click listener for users to access context menu
        submissionOptions.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.optionsTap(v);
                }
            }
        });

        // set layout based on card type
        switch (cardType) {
            case MISSION_COMPLETE:
                // show inline timestamp and options
                timestampInline.setVisibility(VISIBLE);
                submissionOptions.setVisibility(VISIBLE);
                timestampCorner.setVisibility(GONE);
                explainer.setVisibility(GONE);
                break;
            case FEED:
            case PROFILE:
                // show explainer in header
                timestampInline.setVisibility(GONE);
                submissionOptions.setVisibility(GONE);
                timestampCorner.setVisibility(VISIBLE);
                explainer.setVisibility(VISIBLE);
                break;
        }

        // Only MISSION_COMPLETE cards show upload status; other card types leave the spinner and
        // badge as they were.
        if (cardType == SubmissionCardType.MISSION_COMPLETE) {
            // show upload status and keep it updated
            configUploadStatusIndicators();
            setSubmissionChangeListener();
        }

        // only show the reaction widget if it's enabled for the game
        boolean reactionsEnabled = mission.getGame() != null && mission.getGame().isReactionsEnabled();
        // When reactions are disabled for the game, nothing here changes the widget's visibility.
        // When they are enabled, the remote "reactions" toggle decides, asynchronously, in the
        // callback.
        if (reactionsEnabled) {
            Toggle.with(getContext())
                    .check("reactions")
                    .defaultState("disabled") // reactions toggle is off by default
                    .start(new Callback() {
                        @Override
                        public void onStatusChecked(CheckResponse checkResponse) {
                            // Only the exact state "enabled" shows the widget; any other state,
                            // including the "disabled" default, hides it.
                            int visibility = checkResponse.state.equals("enabled") ? VISIBLE : GONE;
                            reactionWidget.setVisibility(visibility);
                        }
                    });
        }
    }

    /**
     * Three outcomes: still uploading (not uploaded and not failed) shows only the spinner, failed
     * shows only the badge, and uploaded shows neither. Failed wins over uploaded when both flags
     * are set.
     */
    private void configUploadStatusIndicators() {

        // show spinner while the upload is in progress
        this.uploadSpinner.setVisibility(!submission.isUploaded() && !submission.isUploadFailed() ? VISIBLE : GONE);

        // configure badge for upload fail
        this.uploadFailedBadge.setVisibility(submission.isUploadFailed() ? VISIBLE : GONE);
    }

    /**
     * Registers at most one listener per binding; the listener refreshes the spinner and badge
     * whenever the submission object changes.
     */
    private void setSubmissionChangeListener() {
        if (submission != null && !this.submissionChangeListenerSet) {
            submission.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
                @Override
                public void onChange(RealmModel object, ObjectChangeSet changeSet) {

                    // config upload status indicators, showing/hiding spinny or badge as required
                    configUploadStatusIndicators();

                }
            });
            this.submissionChangeListenerSet = true;
        }
    }

    public void setSubmissionCardListener(SubmissionCardListener listener) {
        this.mListener = listener;
    }

    public void setFetchMissionListener(FetchMissionListener fetchMissionListener) {
        this.fetchMissionListener = fetchMissionListener;
    }

    /**
     * Frees the map and stops and releases the video player; the video wrapper creates a new
     * player when its surface is available again.
     */
    public void recycleView() {
        mapWrapper.recycleView();

        if (videoWrapper != null) {
            videoWrapper.pauseVideo();
            videoWrapper.releasePlayer();
        }
    }

    /**
     * Adds a listener only if pauseView cleared the flag, so calling it twice registers only one.
     */
    public void resumeView() {
        // listen for upload status changes again when the view returns to the screen
        if (submission != null) {
            setSubmissionChangeListener();
        }
    }

    public void pauseView() {
        if (submission != null) {
            // The flag is cleared first so resumeView registers again; removeAllChangeListeners
            // drops every listener on this submission object, not only this card's.
            submissionChangeListenerSet = false;
            submission.removeAllChangeListeners();
        }

        if (videoWrapper != null) {
            videoWrapper.pauseVideo();
        }
    }
}
