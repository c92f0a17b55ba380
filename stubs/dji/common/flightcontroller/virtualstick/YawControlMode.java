/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.virtualstick.YawControlMode
 * (dji-sdk-provided 4.16.4): how the virtual stick yaw is read; the one value the code uses.
 */
package dji.common.flightcontroller.virtualstick;

public enum YawControlMode {
    ANGULAR_VELOCITY
}
