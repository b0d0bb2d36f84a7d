/*
 * Turns device orientation sensors into a heading payload string for a Listener. start prefers a
 * rotation-vector sensor and falls back to separate accelerometer and magnetometer readings.
 * onSensorChanged builds a rotation matrix from whichever source fired, sends at most one payload
 * per 50 ms and caches it so resend can replay it. stop unregisters and clears the cached state so
 * a later start begins fresh.
 */
package ua.jalnedex.land.caves;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

final class AndroidCompass implements SensorEventListener {
    interface Listener {
        void onHeading(String payload);
    }

    private final SensorManager sensors;
    private final Sensor rotation;
    private final Sensor magnetometer;
    private final Sensor accelerometer;
    private final Listener listener;
    private final float[] matrix = new float[9];
    private float[] gravity;
    private float[] magneticField;
    private long lastSample;
    private String latest;

    AndroidCompass(Context context, Listener listener) {
        sensors = context.getSystemService(SensorManager.class);
        magnetometer = sensors.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor fused = sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        rotation = fused != null ? fused : sensors.getDefaultSensor(Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR);
        accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        this.listener = listener;
    }

    void start() {
        // Without a magnetometer nothing is registered, even when a rotation-vector sensor exists.
        if (magnetometer == null) return;
        // 50_000 is the sampling period in microseconds (50 ms), matching the throttle below; the
        // accelerometer and magnetometer pair is registered only when the rotation sensor is
        // absent or its registration fails.
        if (rotation == null || !sensors.registerListener(this, rotation, 50_000)) {
            if (accelerometer != null) {
                sensors.registerListener(this, accelerometer, 50_000);
                sensors.registerListener(this, magnetometer, 50_000);
            }
        }
    }

    void stop() {
        sensors.unregisterListener(this);
        gravity = null;
        magneticField = null;
        latest = null;
        lastSample = 0;
    }

    void resend() {
        if (latest != null) listener.onHeading(latest);
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Readings are stored before the throttle check, so a throttled event still refreshes the
        // pair used by the next computation.
        if (event.sensor == accelerometer) gravity = event.values.clone();
        if (event.sensor == magnetometer) magneticField = event.values.clone();

        long now = SystemClock.elapsedRealtime();
        if (now - lastSample < 50) return;

        if (event.sensor == rotation) {
            SensorManager.getRotationMatrixFromVector(matrix, event.values);
        } else {
            if (gravity == null || magneticField == null) return;
            if (!SensorManager.getRotationMatrix(matrix, null, gravity, magneticField)) return;
        }
        // Heading is the negated azimuth in degrees, -180 to 180: matrix[1]=1 and matrix[4]=0 give
        // atan2 of 90, so heading -90. Beta is pitch, and matrix[7] is clamped so float error past
        // ±1 cannot make asin return NaN.
        double heading = -Math.toDegrees(Math.atan2(matrix[1], matrix[4]));
        double beta = Math.toDegrees(Math.asin(Math.max(-1, Math.min(1, matrix[7]))));
        if (Double.isNaN(heading) || Double.isNaN(beta)) return;

        latest = "{absolute:true,alpha:" + heading + ",beta:" + beta + ",gamma:null}";
        lastSample = now;
        listener.onHeading(latest);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
