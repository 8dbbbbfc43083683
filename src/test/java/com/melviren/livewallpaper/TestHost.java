package com.melviren.livewallpaper;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;

import com.melviren.livewallpaper.db.FileIntentservice;
import com.melviren.livewallpaper.db.PhotoProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * What the system does for the app under Robolectric: photos in DCIM, the started FileIntentservice,
 * the wallpaper host; and the app's static state put back between tests.
 */
public class TestHost {

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void reset() throws Exception {
        Constants.DEBUG = false;
        Constants.sVipRatio = 1;
        SurfaceShadow.FRAMES.clear();
        // The database helper is kept per process; each test has a new application.
        Field helper = PhotoProvider.PhotoDBHelper.class.getDeclaredField("mHelper");
        helper.setAccessible(true);
        helper.set(null, null);
    }

    public static File dcim() {
        File dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dcim.mkdirs();
        return dcim;
    }

    /**
     * A solid-colour JPEG photo in DCIM.
     */
    public static File photo(String name, int color, int width, int height) throws IOException {
        return photo(dcim(), name, color, width, height);
    }

    /**
     * A folder on the storage that the folder chooser scans; under Robolectric the public DCIM
     * folder lies outside it.
     */
    public static File storageFolder(String name) {
        File folder = new File(Environment.getExternalStorageDirectory(), name);
        folder.mkdirs();
        return folder;
    }

    public static File photo(File folder, String name, int color, int width, int height) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(folder, name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        return file;
    }

    /**
     * Runs FileIntentservice for each start that the app asked for.
     */
    public static void runStartedServices() {
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            if (FileIntentservice.class.getName().equals(intent.getComponent().getClassName())) {
                Robolectric.buildIntentService(FileIntentservice.class, intent).create().handleIntent().destroy();
            }
        }
    }

    /**
     * Lets the app's threads and main looper run, with the services it starts, until the condition
     * holds.
     */
    public static void waitUntil(String what, long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        assertTrue("timed out waiting for " + what, run(timeoutMs, condition));
    }

    public static void runFor(long ms) throws InterruptedException {
        run(ms, () -> false);
    }

    private static boolean run(long timeoutMs, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        long last = System.nanoTime();
        while (System.currentTimeMillis() < end) {
            // The looper clock is Robolectric's own: it passes here as the real time does, so that
            // the app's delayed messages come due.
            long now = System.nanoTime();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofNanos(now - last));
            last = now;
            runStartedServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    /**
     * Plays the wallpaper host: creates the service and its engine, and gives the engine a visible
     * surface of the given size.
     */
    public static WallpaperService.Engine startWallpaper(int width, int height) {
        SurfaceShadow.sWidth = width;
        SurfaceShadow.sHeight = height;
        LiveWallpaperService service = Robolectric.setupService(LiveWallpaperService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
        engine.onVisibilityChanged(true);
        return engine;
    }

    /**
     * Presses a dialog's button; the dialog hands the press on through the main looper.
     */
    public static void press(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void doubleTap(WallpaperService.Engine engine, float x, float y) {
        long time = SystemClock.uptimeMillis();
        engine.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(time, time + 50, MotionEvent.ACTION_UP, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(time + 150, time + 150, MotionEvent.ACTION_DOWN, x, y, 0));
        engine.onTouchEvent(MotionEvent.obtain(time + 150, time + 200, MotionEvent.ACTION_UP, x, y, 0));
    }

    /**
     * The colour at the centre of the last frame posted, or 0 before any.
     */
    public static int lastFrameCentre() {
        synchronized (SurfaceShadow.FRAMES) {
            if (SurfaceShadow.FRAMES.isEmpty()) {
                return 0;
            }
            Bitmap frame = SurfaceShadow.FRAMES.get(SurfaceShadow.FRAMES.size() - 1);
            return frame.getPixel(frame.getWidth() / 2, frame.getHeight() / 2);
        }
    }

    public static boolean near(int color, int expected) {
        return Math.abs(((color >> 16) & 0xff) - ((expected >> 16) & 0xff)) < 40
                && Math.abs(((color >> 8) & 0xff) - ((expected >> 8) & 0xff)) < 40
                && Math.abs((color & 0xff) - (expected & 0xff)) < 40;
    }
}
