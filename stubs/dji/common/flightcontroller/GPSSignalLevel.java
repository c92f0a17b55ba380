/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.GPSSignalLevel (dji-sdk-provided
 * 4.16.4), with the served order (the code compares ordinals): LEVEL_0 is no usable signal,
 * LEVEL_5 a strong one; NONE means no GPS at all.
 */
package dji.common.flightcontroller;

public enum GPSSignalLevel {
    LEVEL_0,
    LEVEL_1,
    LEVEL_2,
    LEVEL_3,
    LEVEL_4,
    LEVEL_5,
    LEVEL_6,
    LEVEL_7,
    LEVEL_8,
    LEVEL_9,
    LEVEL_10,
    NONE
}
