/*
 * Stand-in for the drone SDK's dji.common.gimbal.RotationMode (dji-sdk-provided 4.16.4):
 * ABSOLUTE_ANGLE turns to the given angle in the given time, SPEED turns at the given speed
 * (degrees/s) for the given time.
 */
package dji.common.gimbal;

public enum RotationMode {
    ABSOLUTE_ANGLE,
    SPEED
}
