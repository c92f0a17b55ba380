/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.Attitude (signatures of
 * dji-sdk-provided 4.16.4): the aircraft's attitude in degrees; yaw is the heading, clockwise from
 * north, -180 to 180.
 */
package dji.common.flightcontroller;

public class Attitude {
    public final double pitch;
    public final double roll;
    public final double yaw;

    public Attitude(double pitch, double roll, double yaw) {
        this.pitch = pitch;
        this.roll = roll;
        this.yaw = yaw;
    }
}
