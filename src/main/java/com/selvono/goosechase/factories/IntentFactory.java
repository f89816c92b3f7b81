package com.selvono.goosechase.factories;

import android.content.Context;
import android.content.Intent;

import com.selvono.goosechase.activities.MediaCaptureActivityV2;
import com.selvono.goosechase.model.Mission;
import com.selvono.goosechase.usecases.CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase;

/**
 * Builds the intents that need an asynchronous answer first. The capture screen is
 * MediaCaptureActivityV2 (MediaCaptureActivity is deprecated); whether it manages the camera view
 * lifecycle on its own comes from the "camera_view_automatic_lifecycle_management" toggle.
 */
public class IntentFactory {

    public interface Callback {
        void onFinished(Intent intent);
    }

    private final Context context;

    public IntentFactory(Context context) {
        this.context = context;
    }

    public void makeMediaCaptureIntent(Mission mission, final Callback callback) {
        // The id is read now, because the toggle may answer on another thread.
        final String missionId = mission.getId();

        CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase useCase = new CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase(context);
        useCase.isAutomaticCameraViewLifecycleManagementEnabled(new CheckIfAutomaticCameraViewLifecycleManagementIsEnabledUseCase.Callback() {
            @Override
            public void onFinished(boolean automaticCameraViewLifecycleManagementEnabled) {
                Intent intent = new Intent(context, MediaCaptureActivityV2.class)
                        .putExtra("missionId", missionId)
                        .putExtra(MediaCaptureActivityV2.AUTOMATIC_CAMERA_VIEW_LIFECYCLE_MANAGEMENT_ENABLED_KEY, automaticCameraViewLifecycleManagementEnabled);
                callback.onFinished(intent);
            }
        });
    }
}
