/*
 * Stand-in for the drone SDK's dji.common.gimbal.GimbalMode (dji-sdk-provided 4.16.4): YAW_FOLLOW
 * keeps the horizon level and follows the aircraft's heading, FPV also follows its roll.
 */
package dji.common.gimbal;

public enum GimbalMode {
    FPV,
    YAW_FOLLOW
}
