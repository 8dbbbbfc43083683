/*
 * Runs the app end to end under Robolectric and writes what it draws as PNG files. Files from the
 * folder named by the photos property are copied into DCIM. The settings activity is then launched
 * as the launcher would launch it, and its window is drawn once. After that the wallpaper engine
 * is started on a 480x800 surface, and for five seconds every frame SurfaceShadow collects is
 * written out. TestHost.runFor lets the main looper and any started services move on between these
 * steps.
 */
package com.melviren.livewallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.view.View;

import com.melviren.livewallpaper.settings.LiveWallpaperSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * The app's start, with Robolectric as its host; it does the system's part and no more (README):
 * mvn -q test -Dtest=RunApp -Dphotos=DIR -Dout=DIR
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class RunApp {
    /**
     * Surface size handed to the engine; SurfaceShadow makes every frame bitmap this size.
     */
    private static final int WIDTH = 480;
    private static final int HEIGHT = 800;
    /**
     * Wall-clock length of the frame loop; with 200 ms slices that is about 25 passes.
     */
    private static final long RUN_MS = 5000;

    @Test
    public void run() throws Exception {
        File photos = new File(System.getProperty("photos", "photos"));
        File out = new File(System.getProperty("out", "target/run"));
        out.mkdirs();
        // listFiles gives null for a missing or unreadable folder, hence the null checks below;
        // the filter skips subfolders.
        File[] files = photos.listFiles(File::isFile);
        if (files != null) {
            for (File file : files) {
                // REPLACE_EXISTING keeps a second run over the same DCIM from failing on names
                // already copied.
                Files.copy(file.toPath(), new File(TestHost.dcim(), file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        System.out.println("photos: " + (files == null ? 0 : files.length) + " copied from " + photos.getAbsolutePath());

        // The launcher starts the settings.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityController<LiveWallpaperSettings> settings = Robolectric.buildActivity(LiveWallpaperSettings.class, launch).setup();
        // Gives delayed messages and any started scan a second to run before the window is drawn.
        TestHost.runFor(1000);
        View window = settings.get().getWindow().getDecorView();
        Bitmap screen = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(screen));
        System.out.println("settings: " + write(screen, new File(out, "settings.png")));
        settings.pause().stop().destroy();

        // The wallpaper host shows the engine a surface.
        WallpaperService.Engine engine = TestHost.startWallpaper(WIDTH, HEIGHT);
        long end = System.currentTimeMillis() + RUN_MS;
        int written = 0;
        // Each pass runs the looper for 200 ms and then writes out whatever frames were posted
        // meanwhile.
        while (System.currentTimeMillis() < end) {
            TestHost.runFor(200);
            // written is the index of the next unwritten frame in FRAMES, which this method never
            // clears, so each frame is written once; the names run frame-000, frame-001 and so on.
            while (written < SurfaceShadow.FRAMES.size()) {
                File frame = new File(out, String.format("frame-%03d.png", written));
                System.out.println("frame " + written + ": " + write(SurfaceShadow.FRAMES.get(written), frame));
                written++;
            }
        }
        engine.onDestroy();
    }

    /**
     * Compresses the bitmap as PNG, where the quality value of 100 has no effect, and returns the
     * path for the log line.
     */
    private static String write(Bitmap bitmap, File file) throws IOException {
        try (FileOutputStream stream = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        }
        return file.getPath();
    }
}
