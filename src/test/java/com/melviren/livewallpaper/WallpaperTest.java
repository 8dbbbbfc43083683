/*
 * Robolectric tests that drive LiveWallpaperService's engine through TestHost and judge it by the
 * frames SurfaceShadow captures, mostly by the colour at the centre of the last frame. Each test
 * puts solid-colour JPEGs or a broken file in DCIM, sets preferences, starts the engine on a
 * 120x200 surface and waits, with a timeout, for a colour to appear. setUp resets the shared
 * static state and tearDown destroys the engine.
 */
package com.melviren.livewallpaper;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;

import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class WallpaperTest {
    private WallpaperService.Engine mEngine;

    @Before
    public void setUp() throws Exception {
        // Clears FRAMES among other state; otherwise frames left by an earlier test could satisfy
        // lastFrameCentre at once.
        TestHost.reset();
    }

    @After
    public void tearDown() {
        // mEngine is still null only when a test failed before startWallpaper returned.
        if (mEngine != null) {
            mEngine.onDestroy();
        }
    }

    @Test
    public void showsThePhotosOneAfterAnother() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        // The customised freeze time, 1 s.
        Constants.getSharedPreferences(TestHost.app(), 0).edit()
                .putString(Constants.PREF_KEY_FREEZE_TIME, "5")
                .putInt(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE, 1).apply();

        mEngine = TestHost.startWallpaper(120, 200);

        // The test does not fix which photo comes first, so it waits for either colour.
        TestHost.waitUntil("a photo on the surface", 10000,
                () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN) || TestHost.near(TestHost.lastFrameCentre(), Color.BLUE));
        int first = TestHost.lastFrameCentre();
        // The other photo's colour: if the first frame is near green, the test waits for blue, and
        // the reverse.
        int second = TestHost.near(first, Color.GREEN) ? Color.BLUE : Color.GREEN;
        TestHost.waitUntil("the other photo", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), second));
        // Seeing the first photo again shows that the slideshow wraps round after the last photo.
        TestHost.waitUntil("the first photo again", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), first));
    }

    @Test
    public void showsTheChosenExtraInfoInTheCornerOfThePhoto() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        // Date and file path.
        Constants.getSharedPreferences(TestHost.app(), 0).edit()
                .putStringSet(Constants.PREF_KEY_EXTRA_INFO, new HashSet<>(Arrays.asList("1", "4"))).apply();

        mEngine = TestHost.startWallpaper(120, 200);

        TestHost.waitUntil("the photo", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN));
        // The last frame, the one whose centre the wait just found green.
        Bitmap frame = SurfaceShadow.FRAMES.get(SurfaceShadow.FRAMES.size() - 1);
        int textPixels = 0;
        // Every pixel that is not near green is counted as text and must lie below half the
        // height; for this 200 px frame, that means y > 100.
        for (int x = 0; x < frame.getWidth(); x++) {
            for (int y = 0; y < frame.getHeight(); y++) {
                if (!TestHost.near(frame.getPixel(x, y), Color.GREEN)) {
                    // The info text stands in the lower part of the photo only.
                    assertTrue("text at " + x + "," + y, y > frame.getHeight() / 2);
                    textPixels++;
                }
            }
        }
        // At least one text pixel, so some info was drawn.
        assertTrue(textPixels > 0);
    }

    @Test
    public void doubleTapOpensThePhotoShownInTheViewer() throws Exception {
        File photo = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        mEngine = TestHost.startWallpaper(120, 200);
        TestHost.waitUntil("the photo", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN));

        // The centre of the 120x200 surface.
        TestHost.doubleTap(mEngine, 60, 100);

        // Robolectric records the viewer start rather than launching anything.
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals(photo.getAbsolutePath(), intent.getData().getPath());
        // NEW_TASK is required when an activity is started from a non-activity context such as
        // this service.
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // The viewer can read the photo through the URI.
        try (InputStream in = TestHost.app().getContentResolver().openInputStream(intent.getData())) {
            assertArrayEquals(Files.readAllBytes(photo.toPath()), in.readAllBytes());
        }
    }

    @Test
    public void warningImageWhenNoPhotoLoads() throws Exception {
        // A .jpg name over plain text bytes, so decoding the photo fails.
        try (FileOutputStream out = new FileOutputStream(new File(TestHost.dcim(), "broken_photo.jpg"))) {
            out.write("not a picture".getBytes());
        }
        mEngine = TestHost.startWallpaper(120, 200);
        // no_image_warning is a red square.
        TestHost.waitUntil("the warning image", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), Color.RED));
    }

    @Test
    public void shakingDuringTheFreezeGoesToTheNextPhoto() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        // Four shakes; the freeze is the default minute.
        Constants.getSharedPreferences(TestHost.app(), 0).edit().putString(Constants.PREF_KEY_SHAKE_TO_NEXT, "1").apply();
        SensorManager sensorManager = (SensorManager) TestHost.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensorManager).addSensor(accelerometer);

        mEngine = TestHost.startWallpaper(120, 200);
        TestHost.waitUntil("a photo", 10000,
                () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN) || TestHost.near(TestHost.lastFrameCentre(), Color.BLUE));
        int first = TestHost.lastFrameCentre();
        int second = TestHost.near(first, Color.GREEN) ? Color.BLUE : Color.GREEN;
        // Half a second of running before the shake events are sent.
        TestHost.runFor(500);

        // Three shakes starting at sensor time 0, one fewer than the setting asks for, so the
        // photo must not change.
        shake(sensorManager, accelerometer, 3, 0);
        TestHost.runFor(1500);
        assertTrue(TestHost.near(TestHost.lastFrameCentre(), first));

        // Four shakes, starting at 10 s of sensor time, so the earlier events lie 10 s back.
        shake(sensorManager, accelerometer, 4, 10_000_000_000L);
        TestHost.waitUntil("the next photo", 5000, () -> TestHost.near(TestHost.lastFrameCentre(), second));
    }

    /**
     * Each shake is two events 100 ms apart: 15 m/s² along x with gravity on z, then x back to 0.
     * Shakes start 200 ms apart, so times=3 with start=0 gives timestamps of 0, 100, 200, 300, 400
     * and 500 ms, in nanoseconds.
     */
    private static void shake(SensorManager sensorManager, Sensor accelerometer, int times, long start) {
        for (int i = 0; i < times; i++) {
            // 200_000_000L makes the product long, so large counts cannot overflow int.
            long time = start + i * 200_000_000L;
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{15f, 0f, SensorManager.GRAVITY_EARTH}).setTimestamp(time).build(), accelerometer);
            shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setValues(new float[]{0f, 0f, SensorManager.GRAVITY_EARTH}).setTimestamp(time + 100_000_000L).build(), accelerometer);
        }
    }
}
