/*
 * Stand-in for the drone SDK's dji.sdk.camera.Camera (signatures of dji-sdk-provided 4.16.4): the
 * simulated aircraft's camera (standin.SimulatedAircraft runs it). It switches between photo and
 * video mode, shoots single photos, shoots interval photos until stopped, records video, and
 * reports its state every 100 ms. Photos and videos are counted, not stored.
 */
package dji.sdk.camera;

import dji.common.camera.ResolutionAndFrameRate;
import dji.common.camera.SettingsDefinitions;
import dji.common.camera.SystemState;
import dji.common.util.CommonCallbacks;
import standin.SimulatedAircraft;

public class Camera {
    private final SimulatedAircraft aircraft;

    public Camera(SimulatedAircraft aircraft) {
        this.aircraft = aircraft;
    }

    public void setSystemStateCallback(SystemState.Callback callback) {
        aircraft.cameraStateCallback = callback;
    }

    public void setMode(SettingsDefinitions.CameraMode mode, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setCameraMode(mode));
    }

    public void getMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.CameraMode> callback) {
        aircraft.answer(callback, () -> aircraft.cameraMode);
    }

    /** The simulated camera takes flat modes. */
    public boolean isFlatCameraModeSupported() {
        // The value is fixed at true here, whereas the SDK's answer depends on the camera model
        // that is connected.
        return true;
    }

    public void setFlatMode(SettingsDefinitions.FlatCameraMode mode, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setFlatCameraMode(mode));
    }

    public void getFlatMode(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.FlatCameraMode> callback) {
        aircraft.answer(callback, aircraft::flatCameraMode);
    }

    public void setShootPhotoMode(SettingsDefinitions.ShootPhotoMode mode, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> {
            aircraft.shootPhotoMode = mode;
            return null;
        });
    }

    public void setPhotoTimeIntervalSettings(SettingsDefinitions.PhotoTimeIntervalSettings settings, CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, () -> aircraft.setPhotoTimeIntervalSettings(settings));
    }

    public void getPhotoAspectRatio(CommonCallbacks.CompletionCallbackWith<SettingsDefinitions.PhotoAspectRatio> callback) {
        aircraft.answer(callback, () -> aircraft.photoAspectRatio);
    }

    public void getVideoResolutionAndFrameRate(CommonCallbacks.CompletionCallbackWith<ResolutionAndFrameRate> callback) {
        aircraft.answer(callback, () -> aircraft.videoResolutionAndFrameRate);
    }

    public void startShootPhoto(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::startShootPhoto);
    }

    public void stopShootPhoto(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::stopShootPhoto);
    }

    public void startRecordVideo(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::startRecordVideo);
    }

    public void stopRecordVideo(CommonCallbacks.CompletionCallback callback) {
        aircraft.perform(callback, aircraft::stopRecordVideo);
    }
}
