/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.virtualstick.RollPitchControlMode
 * (dji-sdk-provided 4.16.4): how virtual stick pitch and roll are read; the one value the code uses.
 */
package dji.common.flightcontroller.virtualstick;

public enum RollPitchControlMode {
    VELOCITY
}
