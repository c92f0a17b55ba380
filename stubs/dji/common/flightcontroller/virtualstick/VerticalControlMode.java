/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.virtualstick.VerticalControlMode
 * (dji-sdk-provided 4.16.4): how the virtual stick throttle is read; the one value the code uses.
 */
package dji.common.flightcontroller.virtualstick;

public enum VerticalControlMode {
    VELOCITY
}
