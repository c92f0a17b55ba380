/*
 * Shows a radar of two icons whose rotations combine a bearing from updateTargets with the
 * device's compass heading. The rotation-vector sensor keeps azimuth current. updateTargets stores
 * the angles and the distance and recomputes the icon angles. A 100 ms loop on the main Handler
 * pushes the latest angles to the views. start registers the sensor and begins the loop, and stop
 * undoes both, so each start needs a matching stop.
 */
package mission;

import android.content.Context;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nortevo.maven.R;

public class RadarView implements SensorEventListener {

    private final ImageView droneIcon;
    private final ImageView controllerIcon;
    private final View view;

    private final SensorManager sensorManager;
    private final WindowManager windowManager;

    private final float[] rotationMatrix = new float[9];
    private final float[] orientation = new float[3];
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Reposts itself every 100 ms until stop removes it. The drawing itself is deferred again
     * through view.post.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            postUpdate();
            handler.postDelayed(this, 100);
        }
    };

    /**
     * Radians from getOrientation, forced to 0 while readings are low-accuracy or unreliable.
     */
    private float azimuth;
    private double targetAngle;
    private double referenceAngle;
    private double distance;

    private double droneAngle;
    private double controllerAngle;
    private double angleDelta;
    private final double halfPi = Math.PI / 2;
    private final double fullCircle = 2 * Math.PI;


    public RadarView(Context context, View rootView) {
        this.view = rootView;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        droneIcon = rootView.findViewById(R.id.radarDrone);
        controllerIcon = rootView.findViewById(R.id.radarController);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // SENSOR_STATUS_ACCURACY_LOW and anything below it, including unreliable, reset azimuth to
        // 0 instead of using the reading.
        if (sensorEvent.accuracy <= SensorManager.SENSOR_STATUS_ACCURACY_LOW) {
            azimuth = 0;
            computeAngles();
            return;
        }
        SensorManager.getRotationMatrixFromVector(rotationMatrix, sensorEvent.values);

        SensorManager.getOrientation(rotationMatrix, orientation);
        azimuth = orientation[0];
        // Must run after getOrientation, since it adjusts the azimuth just read.
        applyDisplayRotation();
        computeAngles();
    }

    // Compensates the azimuth for landscape screen orientations
    private void applyDisplayRotation() {
        // ROTATION_0 and ROTATION_180 leave azimuth unchanged; 90 adds a quarter turn and 270
        // subtracts one.
        int rotation = windowManager.getDefaultDisplay().getRotation();

        switch (rotation) {
            case Surface.ROTATION_90: {
                azimuth += halfPi;
                break;
            }
            case Surface.ROTATION_270: {
                azimuth -= halfPi;
                break;
            }
            default:
                break;
        }
    }


    private void computeAngles() {


        // Both angles are measured against referenceAngle and turned half a circle. Example:
        // targetAngle 1.0 and referenceAngle 0.5 give 1.0 - 0.5 - PI ≈ -2.64 rad.
        droneAngle = targetAngle - referenceAngle - Math.PI;
        // azimuth is read only here; both updateTargets and each sensor reading recompute
        // controllerAngle.
        controllerAngle = azimuth - referenceAngle - Math.PI;
        // Absolute angular difference, normalized to [0, PI]
        angleDelta = controllerAngle;
        // A single wrap step, which is enough only when the raw value lies within one turn outside
        // [-PI, PI]. Example: 4.0 becomes 4.0 - 2PI ≈ -2.28, and the sign flip then makes it 2.28.
        if (angleDelta > Math.PI) angleDelta -= fullCircle;
        if (angleDelta < -Math.PI) angleDelta += fullCircle;

        if (angleDelta < 0) angleDelta *= -1;

    }


    private void updateRadar() {
        // At a distance of 20 or less the whole radar is hidden and the icons are not updated.
        if (distance > 20) {
            if (view.getVisibility() != View.VISIBLE) view.setVisibility(View.VISIBLE);
            droneIcon.setRotation((float) (droneAngle * (180 / Math.PI)));
            controllerIcon.setRotation((float) (controllerAngle * (180 / Math.PI)));
            // Alpha grows with angleDelta: 1.0 rad gives (int)(1.0 / 5 * 255) = 51, and PI gives
            // 160, so the red tint never becomes fully opaque.
            view.setBackgroundColor(Color.argb((int) (angleDelta / 5 * 255), 255, 0, 0));

        } else {
            if (view.getVisibility() != View.INVISIBLE) view.setVisibility(View.INVISIBLE);

        }
    }

    public void updateTargets(double droneBearing, double targetAngle, double dist) {
        this.referenceAngle = droneBearing;
        this.targetAngle = targetAngle;
        this.distance = dist;
        computeAngles();
    }

    public void postUpdate() {
        // Posting through the view runs updateRadar on the UI thread.
        view.post(this::updateRadar);
    }

    public void start() {
        Sensor rotationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        // Without a rotation-vector sensor, azimuth stays 0 but the refresh loop still starts.
        if (rotationSensor != null) {
            sensorManager.registerListener(this, rotationSensor, SensorManager.SENSOR_DELAY_NORMAL);
        }
        // Each start posts another self-repeating task, so calling it twice without stop runs two
        // loops. stop removes every pending post of refreshTask.
        handler.post(refreshTask);
    }

    public void stop() {
        sensorManager.unregisterListener(this);
        handler.removeCallbacks(refreshTask);
    }

}
