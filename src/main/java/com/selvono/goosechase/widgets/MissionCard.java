/*
 * Displays one mission as a card. setMission fills the title, points, description, type icon and
 * optional photo and link from a Mission, greys the text when the mission has expired, and takes
 * the user's own Submission from it. configForSubmission turns that submission's upload state into
 * a success, fail or uploading tag, or hides the tag when there is no submission or hideStatusTag
 * is set. onResume and onPause attach and detach a Realm change listener so the tag refreshes
 * while the screen is visible, and both need setMission to have run first. This card handles
 * clicks on both the photo and the link itself.
 */
package com.selvono.goosechase.widgets;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.FullscreenMediaActivity;
import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.model.Submission;
import com.selvono.goosechase.util.MissionUtil;
import com.selvono.goosechase.util.Util;

import io.realm.ObjectChangeSet;
import io.realm.RealmModel;
import io.realm.RealmObjectChangeListener;

public class MissionCard extends LinearLayout implements View.OnClickListener {
    private TextView description;
    private TextView points;
    private TextView missionName;
    private ImageView missionIcon;
    private ImageWrapper attachedPhotoImagePreview;
    private View attachedLinkButton;
    private ImageView statusTag;
    /**
     * Read only inside configForSubmission, so it must be set before setMission, or before the
     * next submission change, to have any effect.
     */
    public boolean hideStatusTag;

    /**
     * Taken from the mission in setMission. When it is null the tag is hidden and onResume and
     * onPause do nothing.
     */
    private Submission submission;
    private Mission mission;

    public MissionCard(Context context) {
        super(context);
        init();
    }

    public MissionCard(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MissionCard(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Inflates the card layout into this view and caches its children. Every constructor calls it,
     * so the fields are set before any setter runs.
     */
    private void init() {
        inflate(getContext(), R.layout.card_mission_details, this);
        missionIcon = findViewById(R.id.type_image);
        statusTag = findViewById(R.id.status_tag);
        missionName = findViewById(R.id.title);
        points = findViewById(R.id.points_label);
        description = findViewById(R.id.description);
        attachedPhotoImagePreview = findViewById(R.id.attached_image_view);
        attachedLinkButton = findViewById(R.id.link_button);
    }

    /**
     * Each call resets visibility, colour and enabled state in both directions, so a reused card
     * keeps nothing from its previous mission.
     */
    public void setMission(Mission mission, boolean showMoreDetails) {
        this.mission = mission;

        configureMissionIcon();
        points.setText(mission.getPoints() + " pts");
        description.setText(mission.getDescription());

        if (mission.shouldNewMissionBadgeBeShown()) {
            // 12sp is converted to pixels for the badge, and the cast truncates the result. At a
            // scaled density of 2.0 this gives 24.
            int textSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12.0f, getResources().getDisplayMetrics());
            Util.addNewBadgeToStartOfString(getContext(), missionName, mission.getName(), textSize);
        } else {
            missionName.setText(mission.getName());
        }

        // A non-empty hint is a photo path that is appended to Constants.hintHost(). A non-empty
        // extra is a link. Either, both or neither may be shown.
        boolean hasAttachedPhoto = mission.getHint().length() > 0;
        boolean hasAttachedLink = mission.getExtra().length() > 0;

        if (hasAttachedPhoto || hasAttachedLink) {
            //Handle Image
            if (hasAttachedPhoto) {
                attachedPhotoImagePreview.init(Constants.hintHost() + mission.getHint(), ImageView.ScaleType.CENTER_CROP);
                attachedPhotoImagePreview.setOnClickListener(this);
                attachedPhotoImagePreview.setVisibility(View.VISIBLE);
            } else {
                attachedPhotoImagePreview.setVisibility(GONE);
            }

            //Handle Link
            if (hasAttachedLink) {
                //Try to open link in browser.
                attachedLinkButton.setOnClickListener(this);
                attachedLinkButton.setVisibility(View.VISIBLE);
            } else {
                attachedLinkButton.setVisibility(GONE);
            }
        } else {
            attachedPhotoImagePreview.setVisibility(GONE);
            attachedLinkButton.setVisibility(GONE);
        }

        if (mission.isExpired()) {
            missionName.setTextColor(getResources().getColor(R.color.mission_expired_grey));
            points.setTextColor(getResources().getColor(R.color.mission_expired_grey));
            description.setTextColor(getResources().getColor(R.color.mission_expired_grey));
            // Only the link button is disabled, so the photo preview stays clickable on an expired
            // mission.
            attachedLinkButton.setEnabled(false);
        } else {
            missionName.setTextColor(getResources().getColor(R.color.core_black));
            points.setTextColor(getResources().getColor(R.color.core_black));
            description.setTextColor(getResources().getColor(R.color.core_black));
            attachedLinkButton.setEnabled(true);
        }

        // The tag is refreshed here once. Later changes reach it only through the listener added
        // in onResume.
        submission = mission.getMySubmission();
        configForSubmission();
    }

    /**
     * Removing all listeners first keeps at most one registered, so repeated onResume calls do not
     * stack refreshes.
     */
    public void onResume() {
        if (submission != null) {
            submission.removeAllChangeListeners();
            submission.addChangeListener(new RealmObjectChangeListener<RealmModel>() {
                @Override
                public void onChange(RealmModel object, ObjectChangeSet changeSet) {
                    configForSubmission();
                }
            });
        }
    }

    /**
     * Pairs with onResume and detaches the listener so submission changes stop reaching this card
     * while it is paused.
     */
    public void onPause() {
        if (submission != null) {
            submission.removeAllChangeListeners();
        }
    }

    private void configForSubmission() {
        if (submission != null && !hideStatusTag) {
            // Uploaded is checked before failed. Any submission that is neither shows the
            // uploading tag.
            if (submission.isUploaded()) {
                statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_success));
                statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusSuccess));
            } else if (submission.isUploadFailed()) {
                statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_fail));
                statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusFailed));
            } else {
                statusTag.setImageDrawable(getContext().getResources().getDrawable(R.drawable.ic_status_tag_uploading));
                statusTag.setContentDescription(getContext().getResources().getString(R.string.contentDescriptionSubmissionStatusUploading));
            }

            statusTag.setVisibility(VISIBLE);
        } else {
            statusTag.setVisibility(GONE);
        }
    }

    @Override
    public void onClick(View view) {
        // Views are told apart by identity, because this card is the click listener for both the
        // photo and the link button.
        if (view == attachedPhotoImagePreview) {
            //Open Image in Fullscreen Viewer
            Intent intent = new Intent(getContext(), FullscreenMediaActivity.class);
            intent.putExtra("type", 0);
            // The fullscreen viewer gets the same full image URL that the preview loaded.
            intent.putExtra("imagePath", Constants.hintHost() + mission.getHint());
            getContext().startActivity(intent);
        } else if (view == attachedLinkButton) {
            Uri uri;

            if (mission.getExtra().trim().toLowerCase().startsWith("http"))
                uri = Uri.parse(mission.getExtra().trim());
            else
                uri = Uri.parse("http://" + mission.getExtra().trim());

            // Starting the view intent can throw, for example when no app can handle the URI. The
            // error is then logged and the user sees an alert instead of a crash.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                getContext().startActivity(intent);
            } catch (Exception e) {
                Util.logCaughtException(e);
                Util.showAlertDialog(getContext(), getContext().getString(R.string.alertTitleSorry), getContext().getString(R.string.alertMessageOpenLinkError));
            }
        }
    }

    /**
     * The icon and its accessibility description both come from MissionUtil, keyed on the mission
     * type.
     */
    private void configureMissionIcon() {
        missionIcon.setImageResource(MissionUtil.getMissionIcon(mission.getType()));
        missionIcon.setContentDescription(MissionUtil.getMissionContentDescription(mission.getType(), getContext()));
    }

}
