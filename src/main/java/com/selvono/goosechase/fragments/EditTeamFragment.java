/*
 * Screen for creating or editing a team, or a single-player profile when the game has teams
 * disabled. configForTeam fills the views bound in onCreateView, so it must run after the view
 * exists, and it chooses edit or create from whether the inherited team is already set. Tapping
 * the photo runs a runtime permission check and then opens an image chooser, whose result is
 * squared into teamPhotoBitmap. Tapping save checks the name, then either sends an edit through
 * AppDataController or fills the new Team and calls createTeam. Save results return through the
 * SaveListener callbacks, which are registered only between onResume and onPause.
 */
package com.selvono.goosechase.fragments;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;

import com.selvono.goosechase.GooseChaseApplication;
import com.selvono.goosechase.R;
import com.selvono.goosechase.activities.EditTeamActivity;
import com.selvono.goosechase.constants.Constants;
import com.selvono.goosechase.data.AppDataController;
import com.selvono.goosechase.listeners.SaveListener;
import com.selvono.goosechase.model.Team;
import com.selvono.goosechase.util.Util;
import com.selvono.goosechase.widgets.TextInputField;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.EasyPermissions;

public class EditTeamFragment extends GameManagementFragment implements EasyPermissions.PermissionCallbacks, SaveListener {

    private ImageView teamIcon;
    private TextInputField teamNameField;
    private TextView headerText;
    private TextView descriptionText;
    private TextView photoLabel;
    private TextInputField teamAccessCodeField;
    private Button saveButton;
    private TextView selectExistingProfileTextView;

    /**
     * Null until the user picks or takes a picture; whatever it holds is sent with both the edit
     * and the create request.
     */
    private Bitmap teamPhotoBitmap;
    /**
     * Temporary file the camera writes into, read back in onActivityResult when the camera returns
     * no data URI.
     */
    private Uri outputFileUri;
    /**
     * Set in configForTeam and used by postAction to pick between editing and creating.
     */
    private boolean isEdit;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_edit_team, container, false);

        teamIcon = view.findViewById(R.id.teamPhoto);
        teamNameField = view.findViewById(R.id.teamNameInput);
        headerText = view.findViewById(R.id.headerText);
        descriptionText = view.findViewById(R.id.descriptionText);
        photoLabel = view.findViewById(R.id.photoLabel);
        teamAccessCodeField = view.findViewById(R.id.accessCodeInput);
        saveButton = view.findViewById(R.id.save);
        selectExistingProfileTextView = view.findViewById(R.id.selectExistingProfileTextView);

        teamIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectDisplayPicture();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                postAction();
            }
        });

        return view;
    }

    public void onResume() {
        super.onResume();
        // Registered only while resumed, so save callbacks reach this fragment only when it is in
        // the foreground; onPause removes it again.
        AppDataController.getInstance(application).setSaveListener(this);
    }

    public void onPause() {
        super.onPause();
        AppDataController.getInstance(application).removeSaveListener();
    }

    public void configForGame(String gameId) {
        super.configForGame(gameId);
    }

    public void configForTeam(String teamId) {
        super.configForTeam(teamId);

        // Decided after super.configForTeam has had the chance to load the team for the given id.
        isEdit = (team != null);

        // A new team starts from the current game and the signed-in user, and is only sent to the
        // server in postAction.
        this.team = isEdit ? this.team : new Team(game, GooseChaseApplication.getInstance().getCurrentUser());

        // hide the title in the action bar
        try {
            ActionBar actionBar = ((EditTeamActivity) getActivity()).getSupportActionBar();
            if (actionBar != null) {
                actionBar.setTitle(null);
            }
        } catch (Exception e) { }

        // With teams disabled the same form is relabelled as an individual player profile.
        if (game.isTeamsEnabled()) {
            headerText.setText(isEdit ? R.string.heading_edit_team : R.string.heading_create_team);
        }
        else {
            headerText.setText(isEdit ? R.string.heading_edit_profile : R.string.heading_create_profile);
            teamNameField.getInputView().setHint(R.string.create_profile_name_hint);
            teamNameField.getLabelView().setText(R.string.create_profile_name_label);
            teamIcon.setImageResource(R.drawable.ic_individual_placeholder);
            descriptionText.setText(R.string.description_create_profile);
            photoLabel.setText(R.string.create_profile_photo_label);
        }

        // A new individual profile hides the access code field; the restore-profile link is shown
        // only when the game has no precreated teams.
        if (!game.isTeamsEnabled() && !isEdit) {
            teamAccessCodeField.setVisibility(View.GONE);

            if (!game.areAnyTeamsPrecreated()) {
                configRestoreProfileTextView();
            }
        }

        // An empty picture string keeps the placeholder set above.
        if (team.getDisplayPicture().length() != 0) {
            ImageLoader.getInstance().displayImage(team.getDisplayPicture(), teamIcon);
        }

        teamNameField.setText(team.getName());
        teamAccessCodeField.setText(team.getPassword() != null ? team.getPassword() : "");

        // set focus on the team name edit box and place cursor at end of text
        teamNameField.requestFocus();
        teamNameField.getInputView().setSelection(teamNameField.getText().length());
    }

    /**
     * Asks for camera and storage together. When either is missing it requests them with code 7,
     * asking only for storage on devices without a camera, and shows a message that matches the
     * case.
     */
    public void selectDisplayPicture() {
        String[] requiredPermissions = { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };

        if (EasyPermissions.hasPermissions(getActivity(), requiredPermissions)) {
            // all permissions already granted
            requiredImagePermissionsGranted();
        } else {
            String permissionAlertMessage;

            if (Util.hasAtLeastOneCamera(getContext())) {
                permissionAlertMessage = getString(game.isTeamsEnabled() ? R.string.alertMessageEditTeamProfileCameraAndStoragePermissions :
                                                                            R.string.alertMessageEditPlayerProfileCameraAndStoragePermissions);
                requiredPermissions = new String[] { Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE };
            } else {
                permissionAlertMessage = getString(game.isTeamsEnabled() ? R.string.alertMessageEditTeamProfileStoragePermissions :
                                                                            R.string.alertMessageEditPlayerProfileStoragePermissions);
                requiredPermissions = new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE };
            }
            // request any permissions that have not already been granted
            EasyPermissions.requestPermissions(this, permissionAlertMessage, 7, requiredPermissions);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Passes the result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied and runs the method annotated with the same request code.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    /**
     * Code 7 matches the request in selectDisplayPicture, so this runs again once the requested
     * permissions are granted.
     */
    @AfterPermissionGranted(7)
    private void requiredImagePermissionsGranted() {
        outputFileUri = Uri.fromFile(Constants.TEMP_IMAGE_FILE);
        Intent chooserIntent;

        Intent		galleryIntent = new Intent();
        galleryIntent.setType("image/*");
        galleryIntent.setAction(Intent.ACTION_GET_CONTENT);

        // The gallery picker is the base of the chooser; camera apps are added beside it below.
        chooserIntent = Intent.createChooser(galleryIntent, getString(R.string.intentTitleSelectSource));

        if (Util.hasAtLeastOneCamera(getContext())) {
            // add any extra camera intents
            List<Intent> cameraIntents = new ArrayList<Intent>();
            Intent captureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            // Adds one capture intent per activity that handles image capture, pinned to that
            // component and told through EXTRA_OUTPUT to write the full image to outputFileUri.
            List<ResolveInfo> listCam = getActivity().getPackageManager().queryIntentActivities(captureIntent, 0);
            for (ResolveInfo res : listCam) {
                final String packageName = res.activityInfo.packageName;
                final Intent intent = new Intent(captureIntent);
                intent.setComponent(new ComponentName(res.activityInfo.packageName, res.activityInfo.name));
                intent.setPackage(packageName);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, outputFileUri);
                cameraIntents.add(intent);
            }

            chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, cameraIntents.toArray(new Parcelable[cameraIntents.size()]));
        }
        // Request code 4 is the case handled in onActivityResult.
        startActivityForResult(chooserIntent, 4);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        Toast.makeText(getActivity(), R.string.toastRequiredPermissionDeclined, Toast.LENGTH_SHORT).show();
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == getActivity().RESULT_OK) {
            switch (requestCode) {
                case 4:
                    // A result with no data URI is taken to be from the camera, so the image is
                    // read from the temp file instead.
                    boolean fromCamera = (data == null || data.getData() == null);
                    Uri uri = fromCamera ? outputFileUri : data.getData();
                    // The squared bitmap is both shown and kept for the next save.
                    teamPhotoBitmap = Util.convertImageUriToSquareBitmap(getActivity(), uri, fromCamera);

                    teamIcon.setImageBitmap(teamPhotoBitmap);
                    break;
            }
        } else if (resultCode != getActivity().RESULT_CANCELED) {
            Toast.makeText(getContext(), R.string.toastImageLoadFailed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * On edit, it shows progress and calls editTeam with the id, name, access code or an empty
     * string, and any new photo; the outcome arrives in SaveSuccessful or SaveFailure. On create,
     * it copies the fields into the new Team before calling createTeam.
     */
    public void postAction() {
        if (allRequiredFieldsComplete()) {
            // first check to see if we are editing an existing object, or creating a new one...
            if (isEdit) {
                progressDialog.setMessage(getString(R.string.progressSaving));
                progressDialog.show();

                AppDataController.getInstance(application).editTeam(team.getId(), teamNameField.getText(),
                                                                        teamAccessCodeField.getText().length() > 0 ? teamAccessCodeField.getText() : "", teamPhotoBitmap);
            }
            else {
                this.team.setName(teamNameField.getText().toString());
                this.team.setPassword(teamAccessCodeField.getText().length() > 0 ? teamAccessCodeField.getText() : "");
                this.createTeam(teamPhotoBitmap);
            }
        } else {
            Toast.makeText(getActivity(), R.string.toastProfileRequiredFields, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Only the name is required; an empty access code is sent as an empty string.
     */
    private boolean allRequiredFieldsComplete() {
        if (teamNameField.getText().length() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Builds the restore-profile prompt as one string and makes only its second part clickable,
     * opening the team lobby through proceedToTeamLobby(true).
     */
    private void configRestoreProfileTextView() {
        String profileExistsText = getString(R.string.editTeamProfileExists);
        String viewProfilesText = getString(R.string.editTeamViewProfiles);

        String totalText = profileExistsText + viewProfilesText + " ";

        SpannableStringBuilder ssb = new SpannableStringBuilder(totalText);

        // set the view profiles text as clickable text and style
        int start = totalText.indexOf(viewProfilesText, profileExistsText.length());
        ssb.setSpan(new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                proceedToTeamLobby(true);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // Keeps the link text without an underline; its look comes from the
                // TextAppearanceSpan below.
                ds.setUnderlineText(false);
            }
        }, start, start + viewProfilesText.length(), 0);

        ssb.setSpan(new TextAppearanceSpan(getContext(), R.style.clickableBoldTextViewLink), start, start + viewProfilesText.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);

        // Without LinkMovementMethod the ClickableSpan would not receive taps.
        selectExistingProfileTextView.setMovementMethod(LinkMovementMethod.getInstance());
        selectExistingProfileTextView.setText(ssb, TextView.BufferType.SPANNABLE);
        selectExistingProfileTextView.setVisibility(View.VISIBLE);
    }

    public void SaveSuccessful() {
        // Hides the keyboard before the activity closes.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

        progressDialog.dismiss();
        Toast.makeText(getActivity(), game.isTeamsEnabled() ? R.string.toastTeamUpdateSuccessful : R.string.toastPlayerUpdateSuccessful,
                                                Toast.LENGTH_SHORT).show();

        getActivity().finish();
    }

    public void SaveFailure(String message) {
        progressDialog.dismiss();

        // An empty message is treated as a network failure and gets the generic dialog; any other
        // message is shown to the user as it is.
        if (message.equals("")) {
            Util.showNetworkFailureDialog(getActivity());
        }
        else {
            Util.showAlertDialog(getActivity(), message);
        }
    }

    public void RegistrationSuccessful() {
        // Once registration succeeds, creation goes ahead with the photo chosen earlier.
        createTeam(teamPhotoBitmap);
    }
}
