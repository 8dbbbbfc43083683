/*
 * Tests of FileIntentservice's scan into PhotoProvider's index, and of DrawCore showing what that
 * index holds. scan() goes through triggerRescan and the recorded service start, while scan(order,
 * forceDelete) builds the intent itself. indexedPaths reads only the order-0 rows. completions
 * counts the completion broadcasts and then clears them, so each call reports only those sent
 * since the last call. setUp's reset drops the process-wide database helper, so each test's new
 * application gets its own database.
 */
package com.melviren.livewallpaper.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.media.ExifInterface;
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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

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

    /**
     * triggerRescan only records a service start; runStartedServices runs it to the end on this
     * thread.
     */
    private static void scan() {
        FileIntentservice.triggerRescan(TestHost.app(), 0);
        TestHost.runStartedServices();
    }

    private static void scan(int order, boolean forceDelete) {
        Intent intent = new Intent(FileIntentservice.ACTION_SCAN_IMAGE_FILES)
                .putExtra(Constants.EXTRA_DRAWCORE_ORDER, order)
                .putExtra(FileIntentservice.EXTRA_FORCE_DELETE, forceDelete);
        // Runs the scan at once with the given order and force flag, without going through
        // triggerRescan.
        Robolectric.buildIntentService(FileIntentservice.class, intent).create().handleIntent().destroy();
    }

    private static List<String> indexedPaths() {
        List<String> paths = new ArrayList<>();
        // Only rows of order 0 are read, so photos indexed for another order are not counted here.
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
        // Each completion must name order 0; the list is cleared afterwards so the next call
        // starts from zero.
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
        // A first scan that finds two new photos reports one completion.
        assertEquals(1, completions());

        scan();
        assertEquals(2, indexedPaths().size());
        // With nothing changed, the scan sends no completion.
        assertEquals(0, completions());

        assertTrue(green.delete());
        scan();
        // The deleted photo's row is gone and only the blue photo is left.
        assertEquals(List.of(blue.getAbsolutePath()), indexedPaths());
        assertEquals(1, completions());
    }

    @Test
    public void aScanUnderALocaleWithOtherDigitsStillDropsGonePhotos() throws Exception {
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        File blue = TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        scan();
        assertTrue(green.delete());
        Locale locale = Locale.getDefault();
        // Arabic formats numbers with Arabic-Indic digits.
        Locale.setDefault(new Locale("ar"));
        try {
            scan();
        } finally {
            Locale.setDefault(locale);
        }
        assertEquals(List.of(blue.getAbsolutePath()), indexedPaths());
    }

    @Test
    public void aForcedScanOfOneOrderKeepsTheOtherOrdersPhotos() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        // An order-1 scan indexes the photo for order 1; the forced order-0 scan after it must
        // leave that row in place.
        scan(1, false);
        scan(0, true);
        assertEquals(1, indexedPaths().size());
        assertEquals(1, PhotoProvider.getCount(TestHost.app(), PhotoProvider.CONTENT_URI_PHOTO,
                PhotoProvider.KEY_ORDER + "=?", new String[]{"1"}));
    }

    @Test
    public void scanStoresThePhotosGpsPositionInSignedDegrees() throws Exception {
        File photo = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        // 51° 30' 0" N is 51 + 30/60 = 51.5; 0° 7' 30" W is 7/60 + 30/3600 = 0.125, negated for
        // west to -0.125.
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "51/1,30/1,0/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "0/1,7/1,30/1");
        exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
        exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, "35/1");
        exif.saveAttributes();
        scan();
        try (Cursor cursor = TestHost.app().getContentResolver().query(PhotoProvider.CONTENT_URI_PHOTO,
                new String[]{PhotoProvider.KEY_GPS_VALID, PhotoProvider.KEY_GPS_ALTITUDE, PhotoProvider.KEY_GPS_LONGITUDE},
                null, null, null)) {
            assertTrue(cursor.moveToFirst());
            // The GPS-valid flag is set for a photo with position data.
            assertEquals(1, cursor.getInt(0));
            // The latitude stands in the altitude column.
            assertEquals(51.5, cursor.getDouble(1), 1e-4);
            assertEquals(-0.125, cursor.getDouble(2), 1e-4);
        }
    }

    @Test
    public void drawCoreShowsTheIndexedPhotosInTheChosenOrder() throws Exception {
        TestHost.photo("blue_photo.jpg", Color.BLUE, 60, 100);
        scan();
        // Indexed after the blue photo, but taken a day before it.
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        // The green photo's file time is set a day back, although it is indexed after the blue
        // one.
        assertTrue(green.setLastModified(System.currentTimeMillis() - 24 * 3600 * 1000L));
        scan();
        // Oldest first.
        Constants.getSharedPreferences(TestHost.app(), 0).edit().putString(Constants.PREF_KEY_SORT, "1").apply();

        mEngine = TestHost.startWallpaper(120, 200);
        TestHost.waitUntil("a photo", 10000,
                () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN) || TestHost.near(TestHost.lastFrameCentre(), Color.BLUE));
        // With oldest first, green must be the first photo shown, so the order follows the file
        // time and not the order of indexing.
        assertTrue(TestHost.near(TestHost.lastFrameCentre(), Color.GREEN));
    }

    @Test
    public void aSortChangeBeforeTheFirstScanKeepsTheDcimPhotos() throws Exception {
        File green = TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        // A DrawCore built directly, with no wallpaper engine around it.
        DrawCore drawCore = new DrawCore(TestHost.app(), 0, null, false);
        try {
            // The first start of the settings stores and broadcasts the sort default while the
            // started scan has not filled the index.
            shadowOf(TestHost.app()).clearStartedServices();
            LiveWallpaperSettings.broadcastPrefChanged(TestHost.app(), 0, Constants.PREF_KEY_SORT);
            // Delivers the broadcast on the main looper.
            shadowOf(Looper.getMainLooper()).idle();
            drawCore.initFrameParams(120, 200);
            drawCore.onVisibilityChanged(true);

            // waitUntil also runs any scan started from here on; getImagePath gives null until a
            // picture is found.
            TestHost.waitUntil("a picture", 10000, () -> drawCore.mNativeHelper.getImagePath(60, 100) != null);
            assertEquals(green.getAbsolutePath(), new String(drawCore.mNativeHelper.getImagePath(60, 100)));
        } finally {
            // Destroys the DrawCore even when an assertion fails.
            drawCore.onDestroy();
        }
    }
}
