/*
 * Stand-in for the drone SDK's dji.common.flightcontroller.simulator.InitializationData
 * (signatures of dji-sdk-provided 4.16.4): where Simulator.start puts the aircraft and how many
 * satellites it gives it. The update frequency is taken and not used: the stand-in aircraft always
 * updates at 10 Hz.
 */
package dji.common.flightcontroller.simulator;

import dji.common.model.LocationCoordinate2D;

public final class InitializationData {
    private final LocationCoordinate2D location;
    private final int satelliteCount;

    private InitializationData(LocationCoordinate2D location, int satelliteCount) {
        this.location = location;
        this.satelliteCount = satelliteCount;
    }

    public static InitializationData createInstance(LocationCoordinate2D location, int updateFrequency, int satelliteCount) {
        return new InitializationData(location, satelliteCount);
    }

    public LocationCoordinate2D getLocation() {
        return location;
    }

    public int getSatelliteCount() {
        return satelliteCount;
    }
}
