/*
 * Checks that the orientation listeners of three screens are all unregistered once those screens
 * are destroyed. The screens are the launcher, the game screen and a second launcher opened over
 * the game. The test adds an accelerometer to the shadow SensorManager and starts the launcher. It
 * then waits for the launcher's version view and builds MainActivity with the from extra that the
 * launcher sends.
 */
package com.by122006.jeweltd.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.by122006.jeweltd.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class OrientationSensorTest {
    @Test
    public void eachScreenLetsTheOrientationSensorGoWhenItIsDestroyed() {
        // a device with the accelerometer that the screens' orientation listeners read
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        AppStart.tipsSeen();
        ActivityController<Loading> first = AppStart.launch(true);
        AppStart.idleUntil(() -> first.get().findViewById(R.id.ver) != null);
        ActivityController<MainActivity> game = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("from", "loading")).setup();
        // the launcher opened again over the running game finishes at once
        ActivityController<Loading> again = Robolectric.buildActivity(Loading.class).setup();
        assertTrue(again.get().isFinishing());
        // Three screens are alive here, so at least three listeners are expected before any of
        // them is destroyed. After all three are destroyed, none may remain.
        assertTrue(shadowOf(sensors).getListeners().size() >= 3);

        again.destroy();
        game.destroy();
        first.destroy();
        assertEquals(0, shadowOf(sensors).getListeners().size());
    }
}
