/*
 * Robolectric tests of the compass feed. The activity listens to the rotation vector sensor when
 * there is one, or else to the accelerometer with the magnetometer. It pushes each heading to the
 * page as a custom window event, at most one per 50 ms and only while resumed. Sensors are faked
 * through the shadow sensor manager, and results are read from the WebView's last evaluated
 * script.
 */
package ua.jalnedex.land.caves;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ua.jalnedex.land.caves.stubs.Host.web;

import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.WebView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystemClock;

@RunWith(RobolectricTestRunner.class)
public class AndroidCompassTest {
    /**
     * The two placeholders take alpha and beta as the activity formats them; gamma is null in
     * every expected event.
     */
    private static final String EVENT =
            "window.dispatchEvent(new CustomEvent('cavesorientation',{detail:{absolute:true,alpha:%s,beta:%s,gamma:null}}));";
    private final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class);
    /**
     * The shadow comes from the activity before it is created, so sensors can be added before
     * setup() registers the compass.
     */
    private final ShadowSensorManager sensors = shadowOf(controller.get().getSystemService(SensorManager.class));

    @Test public void sendsRotationVectorHeadingsWhileResumedAtMostEvery50Ms() {
        Sensor rotation = add(Sensor.TYPE_ROTATION_VECTOR);
        add(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        WebView web = web(controller.setup().get());
        // The compass is taken as the first registered listener. It must listen to the rotation
        // vector and not the accelerometer.
        SensorEventListener compass = sensors.getListeners().get(0);
        assertTrue(sensors.hasListener(compass, rotation));
        assertFalse(sensors.hasListener(compass, accelerometer));
        // Values (0, 0, 1) are a rotation vector for a half turn about the vertical axis, which
        // the test expects as alpha -180.0 and beta 0.0.
        send(rotation, 0, 0, 1);
        String heading = String.format(EVENT, "-180.0", "0.0");
        assertEquals(heading, shadowOf(web).getLastEvaluatedJavascript());
        web.evaluateJavascript("other", null);
        // With no time elapsed this event is dropped, so the marker script stays last. After 50 ms
        // the same event goes through again.
        send(rotation, 0, 0, 1);
        assertEquals("other", shadowOf(web).getLastEvaluatedJavascript());
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        send(rotation, 0, 0, 1);
        assertEquals(heading, shadowOf(web).getLastEvaluatedJavascript());

        web.evaluateJavascript("other", null);
        // A finished page load resends the last heading with no new sensor event.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://appassets.androidplatform.net/assets/index.html");
        assertEquals(heading, shadowOf(web).getLastEvaluatedJavascript());

        controller.pause();
        assertTrue(sensors.getListeners().isEmpty());
        ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        // After pause no listener remains, so the event reaches nobody and the last script is the
        // pause's freeze event.
        send(rotation, 0, 0, 1);
        assertEquals("document.dispatchEvent(new Event('freeze'));", shadowOf(web).getLastEvaluatedJavascript());
    }

    @Test public void usesAccelerometerAndMagnetometerWithoutRotationVector() {
        Sensor magnetometer = add(Sensor.TYPE_MAGNETIC_FIELD);
        Sensor accelerometer = add(Sensor.TYPE_ACCELEROMETER);
        WebView web = web(controller.setup().get());
        assertTrue(sensors.hasListener(sensors.getListeners().get(0), magnetometer));
        // Gravity along +z with the field's horizontal part along -x is expected as alpha -90.0.
        send(accelerometer, 0, 0, 9.81f);
        send(magnetometer, -20, 0, -40);
        assertEquals(String.format(EVENT, "-90.0", "0.0"), shadowOf(web).getLastEvaluatedJavascript());
    }

    private Sensor add(int type) {
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private void send(Sensor sensor, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).build());
    }
}
