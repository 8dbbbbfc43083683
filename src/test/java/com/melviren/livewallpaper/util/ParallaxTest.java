package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
public class ParallaxTest {
    private DrawCore mDrawCore;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        if (mDrawCore != null) {
            mDrawCore.onDestroy();
        }
    }

    @Test
    public void tiltingTheDeviceMovesTheCameraWhileParallaxIsOn() throws Exception {
        SensorManager sensorManager = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        // A 3D draw type with the low parallax (0.6).
        Constants.getSharedPreferences(TestHost.app(), 0).edit()
                .putString(Constants.PREF_KEY_DRAW_TYPE, "4").putString(Constants.PREF_KEY_PARALLAX, "1").apply();
        mDrawCore = new DrawCore(TestHost.app(), 0, null, false);
        // No view size yet: nothing is drawn, so no freeze pauses the compass.
        mDrawCore.initFrameParams(0, 0);
        mDrawCore.onVisibilityChanged(true);
        TestHost.waitUntil("the 3D draw type", 5000, () -> mDrawCore.mNativeHelper.mDrawType == 4);

        // The device turns by 0.05 rad about its x axis.
        tilt(sensorManager, rotation, 0);
        tilt(sensorManager, rotation, 0.05);

        // CompassUtils limits the angle, (degrees + 1)^0.7 - 1; the camera gets it times the parallax.
        double limited = Math.toRadians(Math.pow(Math.toDegrees(0.05) + 1, 0.7) - 1);
        assertEquals(limited * 0.6, mDrawCore.mNativeHelper.mCompassX, 1e-4);
        assertEquals(0, mDrawCore.mNativeHelper.mCompassY, 1e-4);

        Constants.getSharedPreferences(TestHost.app(), 0).edit().putString(Constants.PREF_KEY_PARALLAX, "0").apply();
        LiveWallpaperSettings.broadcastPrefChanged(TestHost.app(), 0, Constants.PREF_KEY_PARALLAX);
        TestHost.waitUntil("the camera back in place", 5000, () -> mDrawCore.mNativeHelper.mCompassX == 0);
        assertEquals(0, mDrawCore.mNativeHelper.mCompassY, 0);
        tilt(sensorManager, rotation, 0.1);
        assertEquals(0, mDrawCore.mNativeHelper.mCompassX, 0);
    }

    private static void tilt(SensorManager sensorManager, Sensor rotation, double angle) {
        float[] quaternion = {(float) Math.sin(angle / 2), 0, 0, (float) Math.cos(angle / 2)};
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(quaternion).build(), rotation);
    }
}
