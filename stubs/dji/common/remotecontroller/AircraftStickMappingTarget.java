/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.AircraftStickMappingTarget
 * (dji-sdk-provided 4.16.4): the aircraft axis a stick channel moves.
 */
package dji.common.remotecontroller;

public enum AircraftStickMappingTarget {
    THROTTLE,
    PITCH,
    ROLL,
    YAW
}
