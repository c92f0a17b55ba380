/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.FlightMode (dji-sdk-provided 4.16.4):
 * the flight modes the code names and those the stand-in aircraft reports.
 */
package dji.common.flightcontroller;

public enum FlightMode {
    ATTI,
    GPS_ATTI,
    ASSISTED_TAKEOFF,
    AUTO_TAKEOFF,
    AUTO_LANDING,
    GO_HOME,
    JOYSTICK,
    GPS_SPORT,
    CONFIRM_LANDING,
    TRIPOD
}
