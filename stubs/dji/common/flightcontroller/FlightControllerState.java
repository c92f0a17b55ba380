/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.FlightControllerState (signatures of
 * dji-sdk-provided 4.16.4): one update of FlightController.setStateCallback. Velocities are in m/s
 * along north (X), east (Y) and down (Z).
 */
package dji.common.flightcontroller;

import dji.common.model.LocationCoordinate2D;

/**
 * Only these twelve values are kept; the SDK class reports more, such as flight time and
 * ultrasonic height.
 */
public class FlightControllerState {
    private float velocityX;
    private float velocityY;
    private float velocityZ;
    private LocationCoordinate2D homeLocation;
    private boolean homeLocationSet;
    private int satelliteCount;
    private LocationCoordinate3D aircraftLocation;
    private Attitude attitude;
    private FlightMode flightMode;
    private boolean flying;
    private boolean motorsOn;
    private GPSSignalLevel gpsSignalLevel;

    public FlightControllerState() {
    }

    public float getVelocityX() {
        return velocityX;
    }

    public void setVelocityX(float velocityX) {
        this.velocityX = velocityX;
    }

    public float getVelocityY() {
        return velocityY;
    }

    public void setVelocityY(float velocityY) {
        this.velocityY = velocityY;
    }

    public float getVelocityZ() {
        return velocityZ;
    }

    public void setVelocityZ(float velocityZ) {
        this.velocityZ = velocityZ;
    }

    public LocationCoordinate2D getHomeLocation() {
        return homeLocation;
    }

    public void setHomeLocation(LocationCoordinate2D homeLocation) {
        this.homeLocation = homeLocation;
    }

    public boolean isHomeLocationSet() {
        return homeLocationSet;
    }

    public void setHomeLocationSet(boolean homeLocationSet) {
        this.homeLocationSet = homeLocationSet;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }

    public void setSatelliteCount(int satelliteCount) {
        this.satelliteCount = satelliteCount;
    }

    public LocationCoordinate3D getAircraftLocation() {
        return aircraftLocation;
    }

    public void setAircraftLocation(LocationCoordinate3D aircraftLocation) {
        this.aircraftLocation = aircraftLocation;
    }

    public Attitude getAttitude() {
        return attitude;
    }

    public void setAttitude(Attitude attitude) {
        this.attitude = attitude;
    }

    public FlightMode getFlightMode() {
        return flightMode;
    }

    public void setFlightMode(FlightMode flightMode) {
        this.flightMode = flightMode;
    }

    public boolean isFlying() {
        return flying;
    }

    public void setFlying(boolean flying) {
        this.flying = flying;
    }

    public boolean areMotorsOn() {
        return motorsOn;
    }

    public void setMotorsOn(boolean motorsOn) {
        this.motorsOn = motorsOn;
    }

    public GPSSignalLevel getGPSSignalLevel() {
        return gpsSignalLevel;
    }

    public void setGPSSignalLevel(GPSSignalLevel gpsSignalLevel) {
        this.gpsSignalLevel = gpsSignalLevel;
    }

    public interface Callback {
        void onUpdate(FlightControllerState state);
    }
}
