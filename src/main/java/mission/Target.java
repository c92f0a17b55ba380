/*
 * Contract for positioned targets with a settable altitude and speed and an active flag.
 */
package mission;

import com.google.android.gms.maps.model.LatLng;

public interface Target {
    void setAltitude(double altitude);

    boolean isActive();

    double getAltitude();

    LatLng getPosition();

    void setSpeed(double speed);

}
