package com.melviren.livewallpaper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Looper;
import android.service.wallpaper.WallpaperService;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.SurfaceShadow;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;
import com.melviren.livewallpaper.util.DrawCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class FileIntentserviceTest {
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

    private static void scan() {
        FileIntentservice.triggerRescan(TestHost.app(), 0);
        TestHost.runStartedServices();
    }

    private static List<String> indexedPaths() {
        List<String> paths = new ArrayList<>();
        try (Cursor cursor = TestHost.app().getContentResolver().query(PhotoProvider.CONTENT_URI_PHOTO,
                new String[]{PhotoProvider.KEY_FILE_PATH}, PhotoProvider.KEY_ORDER + "=?", new String[]{"0"}, null)) {
            while (cursor.moveToNext()) {
                paths.add(cursor.getString(0));
            }
        }
        return paths;
    }

    private static int completions() {
        int count = 0;
        for (Intent intent : shadowOf(TestHost.app()).getBroadcastIntents()) {
            if (FileIntentservice.ACTION_SCAN_IMAGE_FILES_COMPLETE.equals(intent.getAction())) {
                assertEquals(0, intent.getIntExtra(Constants.EXTRA_DRAWCORE_ORDER, -1));
                count++;
            }
        }
        shadowOf(TestHost.app()).clearBroadcastIntents();
        return count;
    }

    @Test
    public void scanIndexesNewPhotosDropsGoneOnesAndReportsChanges() throws Exception {
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        File blue = TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        scan();
        assertEquals(2, indexedPaths().size());
        assertTrue(indexedPaths().contains(green.getAbsolutePath()));
        assertEquals(1, completions());

        scan();
        assertEquals(2, indexedPaths().size());
        assertEquals(0, completions());

        assertTrue(green.delete());
        scan();
        assertEquals(List.of(blue.getAbsolutePath()), indexedPaths());
        assertEquals(1, completions());
    }

    @Test
    public void drawCoreShowsTheIndexedPhotosInTheChosenOrder() throws Exception {
        TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        scan();
        // Indexed after the blue photo, but taken a day before it.
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        assertTrue(green.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L));
        scan();
        // Oldest first.
        Constants.getSharedPreferences(TestHost.app(), 0).edit().putString(Constants.PREF_KEY_SORT, "1").apply();

        mEngine = TestHost.startWallpaper(120, 200);
        TestHost.waitUntil("a photo", 10000,
                () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN) || TestHost.near(TestHost.lastFrameCentre(), Color.BLUE));
        assertTrue(TestHost.near(TestHost.lastFrameCentre(), Color.GREEN));
    }

    @Test
    public void aSortChangeBeforeTheFirstScanKeepsTheDcimPhotos() throws Exception {
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        DrawCore drawCore = new DrawCore(TestHost.app(), 0, null, false);
        try {
            // The first start of the settings stores and broadcasts the sort default while the
            // started scan has not filled the index.
            shadowOf(TestHost.app()).clearStartedServices();
            LiveWallpaperSettings.broadcastPrefChanged(TestHost.app(), 0, Constants.PREF_KEY_SORT);
            shadowOf(Looper.getMainLooper()).idle();
            drawCore.initFrameParams(120, 200);
            drawCore.onVisibilityChanged(true);

            TestHost.waitUntil("a picture", 10000, () -> drawCore.mNativeHelper.getImagePath(60, 100) != null);
            assertEquals(green.getAbsolutePath(), new String(drawCore.mNativeHelper.getImagePath(60, 100)));
        } finally {
            drawCore.onDestroy();
        }
    }
}
