/*
 * Stand-in for the drone SDK's dji.common.gimbal.GimbalState (signatures of dji-sdk-provided
 * 4.16.4): one update of Gimbal.setStateCallback.
 */
package dji.common.gimbal;

/**
 * Holds only attitude, mode and relative yaw; the SDK class also reports other gimbal state, such
 * as calibration.
 */
public class GimbalState {
    private Attitude attitudeInDegrees;
    private GimbalMode mode;
    private float yawRelativeToAircraftHeading;

    private GimbalState() {
    }

    public Attitude getAttitudeInDegrees() {
        return attitudeInDegrees;
    }

    public GimbalMode getMode() {
        return mode;
    }

    public float getYawRelativeToAircraftHeading() {
        return yawRelativeToAircraftHeading;
    }

    public interface Callback {
        void onUpdate(GimbalState state);
    }

    public static final class Builder {
        private final GimbalState state = new GimbalState();

        public Builder attitudeInDegrees(Attitude attitude) {
            state.attitudeInDegrees = attitude;
            return this;
        }

        public Builder mode(GimbalMode mode) {
            state.mode = mode;
            return this;
        }

        public Builder yawRelativeAicraftHeading(float yaw) {
            state.yawRelativeToAircraftHeading = yaw;
            return this;
        }

        public GimbalState build() {
            return state;
        }
    }
}
