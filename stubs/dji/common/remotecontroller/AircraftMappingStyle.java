/*
 * Stand-in for the drone SDK's dji.common.remotecontroller.AircraftMappingStyle
 * (dji-sdk-provided 4.16.4): which stick moves which axis. STYLE_1: left stick pitch and yaw, right
 * stick throttle and roll; STYLE_2: left stick throttle and yaw, right stick pitch and roll;
 * STYLE_3: left stick pitch and roll, right stick throttle and yaw; STYLE_CUSTOM: the custom
 * mapping.
 */
package dji.common.remotecontroller;

public enum AircraftMappingStyle {
    STYLE_1,
    STYLE_2,
    STYLE_3,
    STYLE_CUSTOM
}
