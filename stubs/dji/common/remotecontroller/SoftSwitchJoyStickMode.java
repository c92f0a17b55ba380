/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.SoftSwitchJoyStickMode
 * (dji-sdk-provided 4.16.4): the flight mode the remote controller's mode switch selects (S sport,
 * P position, T tripod).
 */
package dji.common.remotecontroller;

public enum SoftSwitchJoyStickMode {
    SPORT,
    POSITION,
    TRIPOD,
    UNKNOWN
}
