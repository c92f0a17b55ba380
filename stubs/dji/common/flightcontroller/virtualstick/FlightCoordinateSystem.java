/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.virtualstick.FlightCoordinateSystem
 * (dji-sdk-provided 4.16.4): the frame virtual stick velocities are given in; the one value the code uses.
 */
package dji.common.flightcontroller.virtualstick;

public enum FlightCoordinateSystem {
    GROUND
}
