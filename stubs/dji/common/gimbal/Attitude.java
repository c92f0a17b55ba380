/*
 * Stand-in for the drone SDK's dji.common.gimbal.Attitude (signatures of dji-sdk-provided 4.16.4):
 * the gimbal's attitude in degrees.
 */
package dji.common.gimbal;

public class Attitude {
    private final float pitch;
    private final float roll;
    private final float yaw;

    public Attitude(float pitch, float roll, float yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }

    public float getPitch() {
        return pitch;
    }
}
