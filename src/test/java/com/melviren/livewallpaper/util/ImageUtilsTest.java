/*
 * Checks ImageUtils on photos made by TestHost.photo, with EXIF tags written through ExifInterface
 * and saved back to the file before each read. Dates are compared with the file's modified time
 * and with SimpleDateFormat parses of the same EXIF strings in the default time zone. Text output
 * is compared line by line with CRLF endings. Decoding is checked for the sample size it picks and
 * for a null result on a file that is not an image.
 */
package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.ExifInterface;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.db.ImageData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void dateComesFromExifElseFromTheFile() throws Exception {
        File photo = TestHost.photo("exif_photo.jpg", Color.GREEN, 40, 30);
        photo.setLastModified(1_500_000_000_000L);
        // With no date tag, getDate falls back to the file's modified time, whether it is given an
        // ExifInterface or null.
        assertEquals(1_500_000_000_000L, ImageUtils.getDate(new ExifInterface(photo.getAbsolutePath()), photo));
        assertEquals(1_500_000_000_000L, ImageUtils.getDate(null, photo));

        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, "2019:01:02 03:04:05");
        exif.saveAttributes();
        // saveAttributes rewrites the file, so its modified time is set again to show that
        // TAG_DATETIME now wins over it.
        photo.setLastModified(1_500_000_000_000L);
        // The expected millis come from the same pattern parsed in the default time zone.
        long dateTime = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2019:01:02 03:04:05").getTime();
        assertEquals(dateTime, ImageUtils.getDate(new ExifInterface(photo.getAbsolutePath()), photo));

        // The time the photo was taken wins over the time it was written.
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:17 10:30:00");
        exif.saveAttributes();
        long taken = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse("2020:05:17 10:30:00").getTime();
        assertEquals(taken, ImageUtils.getDate(new ExifInterface(photo.getAbsolutePath()), photo));
    }

    @Test
    public void extraInfoHasTheChosenLines() throws Exception {
        File photo = TestHost.photo("exif_photo.jpg", Color.GREEN, 40, 30);
        ExifInterface exif = new ExifInterface(photo.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME_ORIGINAL, "2020:05:17 10:30:00");
        exif.setAttribute(ExifInterface.TAG_MODEL, "Camera X");
        exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.008");
        exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
        exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, "100");
        // Focal length 42/10 is 4.2 mm, and an exposure of 0.008 s is shown as 1/125s because
        // 1/0.008 = 125.
        exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, "42/10");
        exif.saveAttributes();
        ImageData imageData = ImageData.getImageData(photo);
        // Each shooting value is its own CRLF-ended line, in the order model, exposure, aperture,
        // ISO, focal length.
        String paras = "Camera X\r\n1/125s\r\nf/2.8\r\nISO 100\r\n4.2mm\r\n";

        assertEquals(paras, ImageUtils.getShootingParas(new ExifInterface(photo.getAbsolutePath())));
        // With all three flags set, the extra info is the date, then the path, then the shooting
        // lines, each line ending in CRLF.
        assertEquals(ImageUtils.getTimeString(imageData.getDate()) + "\r\n" + photo.getAbsolutePath() + "\r\n" + paras,
                ImageUtils.getExtraInfo(imageData, Constants.EXTRAINFO_DATE | Constants.EXTRAINFO_FILEPATH | Constants.EXTRAINFO_SHOOTPARA));
        // A photo without these tags gives an empty string, and so does null image data.
        assertEquals("", ImageUtils.getShootingParas(new ExifInterface(TestHost.photo("plain_photo.jpg", Color.BLUE, 40, 30).getAbsolutePath())));
        assertEquals("", ImageUtils.getExtraInfo(null, Constants.EXTRAINFO_DATE));
    }

    @Test
    public void decodesWithTheLargestSampleKeepingTheRequestedSize() throws Exception {
        File photo = TestHost.photo("large_photo.jpg", Color.GREEN, 400, 300);
        // The request is 100 by 100 from a 400 by 300 photo, and a sample of 2 gives 200 by 150,
        // keeping both sides at 100 or more.
        Bitmap bitmap = ImageUtils.decodeSampledBitmapFromFile(photo.getAbsolutePath(), 100, 100, true);
        // A sample of 4 would make the height 75, under 100.
        assertEquals(200, bitmap.getWidth());
        assertEquals(150, bitmap.getHeight());
        assertEquals(Bitmap.Config.ARGB_8888, bitmap.getConfig());

        // A file holding text instead of image data decodes to null rather than throwing.
        File broken = new File(TestHost.dcim(), "broken_photo.jpg");
        try (FileOutputStream out = new FileOutputStream(broken)) {
            out.write("not a picture".getBytes());
        }
        assertNull(ImageUtils.decodeSampledBitmapFromFile(broken.getAbsolutePath(), 100, 100, true));
    }
}
