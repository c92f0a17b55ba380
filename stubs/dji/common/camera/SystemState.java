/*
 * Stand-in for the drone SDK's dji.common.camera.SystemState (signatures of dji-sdk-provided
 * 4.16.4): the camera's state, as Camera.setSystemStateCallback reports it.
 */
package dji.common.camera;

/**
 * Holds only the mode, interval shooting and recording; the SDK class reports more, such as
 * single-photo shooting and photo storing.
 */
public class SystemState {
    private SettingsDefinitions.CameraMode mode;
    private boolean shootingIntervalPhoto;
    private boolean recording;

    private SystemState() {
    }

    public SettingsDefinitions.CameraMode getMode() {
        return mode;
    }

    public boolean isShootingIntervalPhoto() {
        return shootingIntervalPhoto;
    }

    public boolean isRecording() {
        return recording;
    }

    public interface Callback {
        void onUpdate(SystemState state);
    }

    public static final class Builder {
        private final SystemState state = new SystemState();

        public Builder mode(SettingsDefinitions.CameraMode mode) {
            state.mode = mode;
            return this;
        }

        public Builder isShootingIntervalPhoto(boolean shooting) {
            state.shootingIntervalPhoto = shooting;
            return this;
        }

        public Builder isRecording(boolean recording) {
            state.recording = recording;
            return this;
        }

        public SystemState build() {
            return state;
        }
    }
}
