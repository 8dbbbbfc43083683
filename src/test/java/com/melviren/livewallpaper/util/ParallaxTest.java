package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.SurfaceShadow;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.db.FileIntentservice;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class ParallaxTest {
    private WallpaperService.Engine mEngine;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        if (mEngine != null) {
            mEngine.onDestroy();
        }
    }

    @Test
    public void tiltingTheDeviceMovesThePictureOnA3DTypeWhileParallaxIsOn() throws Exception {
        SensorManager sensorManager = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor rotation = ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR);
        shadowOf(sensorManager).addSensor(rotation);
        // A narrow photo: on the 120x200 surface it stands from x = 30 to 90.
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 200);
        // Indexed first, so that no later scan starts a new scenario, which puts the camera back.
        FileIntentservice.triggerRescan(TestHost.app(), 0);
        TestHost.runStartedServices();
        // Journey, a 3D draw type, with the high parallax (1.2).
        Constants.getSharedPreferences(TestHost.app(), 0).edit()
                .putString(Constants.PREF_KEY_DRAW_TYPE, "3").putString(Constants.PREF_KEY_PARALLAX, "2").apply();

        mEngine = TestHost.startWallpaper(120, 200);
        TestHost.waitUntil("the photo", 10000, () -> photoLeft() == 30);
        TestHost.runFor(500);

        // The device turns by 0.3 rad about its x axis, in steps small enough to count.
        for (int step = 0; step <= 6; step++) {
            tilt(sensorManager, rotation, step * 0.05);
        }
        // CompassUtils limits the angle, (degrees + 1)^0.7 - 1; the camera gets it times the
        // parallax, and a radian moves the picture by the view's width.
        int shift = (int) Math.round(Math.toRadians(Math.pow(Math.toDegrees(0.3) + 1, 0.7) - 1) * 1.2 * 120);
        TestHost.waitUntil("the photo moved by " + shift, 5000, () -> Math.abs(photoLeft() - 30 - shift) <= 1);

        Constants.getSharedPreferences(TestHost.app(), 0).edit().putString(Constants.PREF_KEY_PARALLAX, "0").apply();
        LiveWallpaperSettings.broadcastPrefChanged(TestHost.app(), 0, Constants.PREF_KEY_PARALLAX);
        TestHost.waitUntil("the photo back in place", 5000, () -> photoLeft() == 30);
        tilt(sensorManager, rotation, 0.35);
        TestHost.runFor(500);
        assertEquals(30, photoLeft());
    }

    /**
     * The first column of the last posted frame's middle row that shows the photo, or -1.
     */
    private static int photoLeft() {
        synchronized (SurfaceShadow.FRAMES) {
            if (!SurfaceShadow.FRAMES.isEmpty()) {
                Bitmap frame = SurfaceShadow.FRAMES.get(SurfaceShadow.FRAMES.size() - 1);
                for (int x = 0; x < frame.getWidth(); x++) {
                    if (TestHost.near(frame.getPixel(x, frame.getHeight() / 2), Color.GREEN)) {
                        return x;
                    }
                }
            }
        }
        return -1;
    }

    private static void tilt(SensorManager sensorManager, Sensor rotation, double angle) {
        float[] quaternion = {(float) Math.sin(angle / 2), 0, 0, (float) Math.cos(angle / 2)};
        shadowOf(sensorManager).sendSensorEventToListeners(
                SensorEventBuilder.newBuilder().setSensor(rotation).setValues(quaternion).build(), rotation);
    }
}
