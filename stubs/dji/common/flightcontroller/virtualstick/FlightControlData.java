/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.virtualstick.FlightControlData
 * (signatures of dji-sdk-provided 4.16.4): one virtual stick command. With velocity control in the
 * ground coordinate system, pitch is the velocity east and roll the velocity north (m/s), yaw the
 * turn rate (degrees/s, clockwise) and verticalThrottle the climb rate (m/s, up).
 */
package dji.common.flightcontroller.virtualstick;

public class FlightControlData {
    private float pitch;
    private float roll;
    private float yaw;
    private float verticalThrottle;

    public FlightControlData(float pitch, float roll, float yaw, float verticalThrottle) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
        this.verticalThrottle = verticalThrottle;
    }

    public float getPitch() {
        return pitch;
    }

    public float getRoll() {
        return roll;
    }

    public float getYaw() {
        return yaw;
    }

    public float getVerticalThrottle() {
        return verticalThrottle;
    }
}
