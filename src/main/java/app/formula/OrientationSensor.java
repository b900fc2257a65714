/*
 * Turns accelerometer and magnetometer readings into a compass bearing in degrees and notifies
 * registered listeners. start obtains the SensorManager and registers this single shared instance
 * for both sensors. Each event, when the compass-heading setting is on, stores the latest reading
 * of its sensor, and once both exist derives the azimuth, smooths it and writes the static
 * bearing. removeListener unregisters from the sensors when the last listener leaves.
 */
package app.formula;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import app.config.Config;

import java.util.ArrayList;

public class OrientationSensor implements SensorEventListener {

    /**
     * Static and written by onSensorChanged, so every reader sees the latest bearing, kept in [0,
     * 360).
     */
    public static float bearing = 0.0f;
    /**
     * NaN marks that nothing has been smoothed yet, so the first reading is taken as is.
     */
    public float smoothedAzimuth = Float.NaN;
    public static OrientationSensor instance = new OrientationSensor();
    public boolean hasAccelerometer;
    public Sensor accelerometer;
    public SensorManager sensorManager;
    public boolean hasMagnetometer;
    public Sensor magnetometer;
    public float[] accelValues;
    public float[] magneticValues;
    public ArrayList<OrientationListener> listeners = new ArrayList<>();

    public static OrientationSensor getInstance() {
        return instance;
    }

    public void addListener(OrientationListener listener) {
        listeners.add(listener);
    }

    public float getBearing() {
        return bearing;
    }

    public boolean isAccelerometerAvailable() {
        return hasAccelerometer;
    }

    public boolean isMagnetometerAvailable() {
        return hasMagnetometer;
    }

    /**
     * Exponential smoothing in radians with factor 0.075: prev 1.0 and x 1.4 give 1.0 + 0.075 *
     * 0.4 = 1.03. A jump larger than pi, as when azimuth crosses from about 3.1 to -3.1, snaps to
     * x instead of sweeping through the average.
     */
    public float smooth(float x, float prev) {
        float result = x;
        if (!Float.isNaN(prev)) {
            if (Math.abs(x - prev) > 3.1415927f) {
                result = x;
            } else {
                result = prev + 0.075f * (x - prev);
            }
        }
        return result;
    }

    public void removeListener(OrientationListener listener) {
        listeners.remove(listener);

        // unregister once no listeners remain
        if (listeners.isEmpty() && sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    public void start(Context context) {

        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            magnetometer = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
            sensorManager.registerListener(this, accelerometer,
                    SensorManager.SENSOR_DELAY_UI);
            sensorManager.registerListener(this, magnetometer,
                    SensorManager.SENSOR_DELAY_UI);
            // Availability is recorded after registering, so registration is attempted even for a
            // sensor the device lacks.
            hasAccelerometer = (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null);
            hasMagnetometer = (sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        // With the setting off, events are dropped before any reading is stored or any listener is
        // told.
        if (!Config.useCompassHeading.getBoolean()) {
            return;
        }

        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copied because the platform may reuse the event's values array for later events.
            accelValues = event.values.clone();
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            magneticValues = event.values.clone();
        }

        if (accelValues != null && magneticValues != null) {

            float R[] = new float[9];
            boolean ok = SensorManager.getRotationMatrix(R, null,
                    accelValues, magneticValues);

            if (ok) {
                float orientationValues[] = new float[3];
                SensorManager.getOrientation(R, orientationValues);
                smoothedAzimuth = smooth(orientationValues[0], smoothedAzimuth);
                // Converts radians to degrees (6.2831855 is 2 pi as a float); an azimuth of -pi/2
                // gives -90, which the loop lifts to 270.
                bearing = smoothedAzimuth * 360 / 6.2831855f;

                while (bearing < 0) {
                    bearing = bearing + 360;
                }
                bearing = bearing % 360;

            }

        }

        // Listeners are called for each event that passes the setting check, even when no new
        // bearing was computed.
        for (OrientationListener listener : listeners) {
            listener.onOrientationChanged();
        }
    }

    public interface OrientationListener {
        void onOrientationChanged();
    }
}
