/*
 * A placeholder Target that stores only a position and a TrackNode. It always reports inactive and
 * zero altitude, and it silently ignores altitude and speed writes.
 */
package mission;

import com.google.android.gms.maps.model.LatLng;

public class TargetStub implements Target {

    private TrackNode waypoint;


    /**
     * Null until setPosition is called, so getPosition may return null.
     */
    private LatLng position;

    @Override
    public void setAltitude(double altitude) {
    }

    @Override
    public boolean isActive() {
        return false;
    }

    public TrackNode getWaypoint() {
        return waypoint;
    }

    public void setPosition(LatLng position) {
        this.position = position;
    }

    public void setWaypoint(TrackNode waypoint) {
        this.waypoint = waypoint;
    }

    @Override
    public double getAltitude() {
        return 0;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public void setSpeed(double speed) {
    }


}
