package com.melviren.livewallpaper.filesource;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.widget.GridView;
import android.widget.ImageView;

import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FolderChooseActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void gridShowsTheFolderThumbnails() throws Exception {
        // Under Robolectric the public DCIM folder lies outside the storage that the chooser scans.
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        Files.move(TestHost.photo("green_photo.jpg", Color.GREEN, 400, 300).toPath(), new File(pictures, "green_photo.jpg").toPath());
        ActivityController<FolderChooseActivity> controller = Robolectric.buildActivity(FolderChooseActivity.class).setup();
        FolderChooseActivity activity = controller.get();
        assertFalse(activity.isFinishing());

        TestHost.waitUntil("the folder's photos", 5000, () -> {
            GridView grid = activity.findViewById(R.id.grid);
            return grid.getAdapter() != null && grid.getAdapter().getCount() == 1;
        });
        GridView grid = activity.findViewById(R.id.grid);
        ImageView cell = (ImageView) grid.getAdapter().getView(0, null, grid);
        TestHost.waitUntil("the thumbnail", 5000, () -> cell.getDrawable() instanceof BitmapDrawable);
        Bitmap thumbnail = ((BitmapDrawable) cell.getDrawable()).getBitmap();
        assertTrue(TestHost.near(thumbnail.getPixel(thumbnail.getWidth() / 2, thumbnail.getHeight() / 2), Color.GREEN));
        // Sampled down towards the cell size, not the whole photo.
        assertTrue(thumbnail.getWidth() < 400);
        controller.pause().stop().destroy();
    }
}
