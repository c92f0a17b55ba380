/*
 * Stand-in for the drone SDK's dji.common.gimbal.Rotation (signatures of dji-sdk-provided 4.16.4):
 * one Gimbal.rotate command, built with Rotation.Builder; angles in degrees, time in seconds. The
 * stand-in gimbal turns in pitch only: roll and yaw follow the aircraft.
 */
package dji.common.gimbal;

public class Rotation {
    private RotationMode mode = RotationMode.ABSOLUTE_ANGLE;
    private float pitch;
    private float roll;
    private float yaw;
    private double time;

    private Rotation() {
    }

    public RotationMode getMode() {
        return mode;
    }

    public float getPitch() {
        return pitch;
    }

    public double getTime() {
        return time;
    }

    public static final class Builder {
        private final Rotation rotation = new Rotation();

        public Builder() {
        }

        public Builder mode(RotationMode mode) {
            rotation.mode = mode;
            return this;
        }

        public Builder pitch(float pitch) {
            rotation.pitch = pitch;
            return this;
        }

        public Builder roll(float roll) {
            rotation.roll = roll;
            return this;
        }

        public Builder yaw(float yaw) {
            rotation.yaw = yaw;
            return this;
        }

        public Builder time(double time) {
            rotation.time = time;
            return this;
        }

        public Rotation build() {
            return rotation;
        }
    }
}
