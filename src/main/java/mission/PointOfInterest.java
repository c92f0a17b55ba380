/*
 * Holds one point of interest parsed from a CSV line, along with its map marker, heights, flags
 * and the set of TrackNodes linked to it. The constructor reads latitude, longitude, height,
 * active and name by position. toString writes the same five fields back in that order, so a saved
 * line can be parsed again. setPosition keeps position and its Location copy in step, and altitude
 * starts at -9999 until setAltitude is called.
 */
package mission;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.HashSet;
import java.util.Locale;
import java.util.Objects;
import java.util.Set;

public class PointOfInterest implements Target {
    private LatLng position;
    private Marker marker;
    private float height;
    private float targetHeight;
    private double speed;
    private boolean active;
    private Location location = new Location("");
    private String name;
    private Set<TrackNode> waypoints = new HashSet<>();
    private boolean empty;
    private int index;
    private int sequenceNumber;
    private double altitude;
    private boolean iconOutdated;

    // Parses a CSV line: latitude,longitude,height,active,name
    public PointOfInterest(String linesPoi) {
        // Limit -1 keeps trailing empty fields, so "1.0,2.0,30,false," yields five fields with an
        // empty name instead of four.
        String[] data = linesPoi.split(",", -1);
        // On bad input the catch blocks only print. Fields assigned before the failing one keep
        // their values, and the rest keep defaults; waypoints and location are never null.
        try {
            position = new LatLng(Double.parseDouble(data[0]), Double.parseDouble(data[1]));
            location = new Location("");
            location.setLatitude(position.latitude);
            location.setLongitude(position.longitude);
            height = Float.parseFloat(data[2]);

            // parseBoolean never throws: anything other than "true", ignoring case, becomes false.
            active = Boolean.parseBoolean(data[3]);
            name = data[4];
            // A record is empty only when every field is zero or blank, for example
            // "0,0,0,false,".
            if (position.latitude == 0.0 && position.longitude == 0.0 && height == 0 && name.isEmpty() && !active) {
                empty = true;
            } else {
                empty = false;
            }
            Log.d("POI creato","nome " + name.isEmpty());
            altitude = -9999;
            // targetHeight starts equal to height and afterwards changes only through
            // setTargetHeight.
            targetHeight = height;
            sequenceNumber = 0;
            waypoints = new HashSet<>();
        } catch (NumberFormatException e) {
            System.out.println("Error parsing numbers from CSV: " + e.getMessage());
        } catch (ArrayIndexOutOfBoundsException e) {
            System.out.println("CSV data is incomplete or in an unexpected format: " + e.getMessage());
        }
    }

    @Override
    public void setAltitude(double altitude) {
        this.altitude = altitude;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    @Override
    public double getAltitude() {
        return altitude;
    }

    @Override
    public LatLng getPosition() {
        return position;
    }

    @Override
    public void setSpeed(double speed) {
        this.speed = speed;
    }

    public void addWaypoint(TrackNode waypoint){
        this.waypoints.add(waypoint);
    }

    public float getHeight() {
        return height;
    }

    public float getTargetHeight() {
        return targetHeight;
    }

    public double getSpeed() {
        return speed;
    }

    public int getSequenceNumber() {
        return sequenceNumber;
    }


    public Location getLocation() {
        return location;
    }

    public Marker getMarker() {
        return marker;
    }

    public String getName() {
        // An empty name reads as "No Name", while a null name is returned as null.
        if (Objects.equals(name, "")) return "No Name";
        return name;
    }

    public int getIndex() {
        return index;
    }

    public Set<TrackNode> getWaypoints() {
        return waypoints;
    }

    public boolean isEmpty() {
        return empty;
    }

    public void removeWaypoint(TrackNode waypoint){
        this.waypoints.remove(waypoint);
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public void setTargetHeight(float targetHeight) {
        this.targetHeight = targetHeight;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Locale.US forces a dot as the decimal separator, which the comma-split parser relies on.
        // Seven decimals are kept for coordinates.
        sb.append(position != null ? String.format(Locale.US, "%.7f,%.7f,", position.latitude, position.longitude) : ",,");
        // Active points save targetHeight and inactive ones save height, so on reload the saved
        // value fills both fields. Example: active, height 30, targetHeight 45 gives
        // "...,45.0,true,name,".
        sb.append(active ? String.format(Locale.US, "%.1f,", targetHeight) : String.format(Locale.US, "%.1f,", height));
        sb.append(active).append(",");
        // The trailing comma adds an empty sixth field, which the constructor ignores.
        sb.append(name == null ? "" : name).append(",");
        return sb.toString();
    }

    public void setSequenceNumber(int sequenceNumber) {
        this.sequenceNumber = sequenceNumber;
    }

    public void setPosition(LatLng position) {
        this.position = position;
        // Keeps location matching position so both getters agree.
        this.location.setLatitude(position.latitude);
        this.location.setLongitude(position.longitude);
    }

    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setMarker(Marker marker) {
        this.marker = marker;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean needsIconRefresh() {
        return iconOutdated;
    }
}
