package com.melviren.livewallpaper;

import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.service.wallpaper.WallpaperService;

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
        TestHost.reset();
    }

    @After
    public void tearDown() {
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

        TestHost.waitUntil("a photo on the surface", 10000,
                () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN) || TestHost.near(TestHost.lastFrameCentre(), Color.BLUE));
        int first = TestHost.lastFrameCentre();
        int second = TestHost.near(first, Color.GREEN) ? Color.BLUE : Color.GREEN;
        TestHost.waitUntil("the other photo", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), second));
        TestHost.waitUntil("the first photo again", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), first));
    }
}
