package com.melviren.livewallpaper.util;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.webkit.MimeTypeMap;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.db.ImageData;

import java.io.File;
import java.io.FileNotFoundException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ImageUtils {
    private static final String TAG = "ImageUtils";
    private static final String EXIF_DATE_FORMAT = "yyyy:MM:dd HH:mm:ss";
    private static final String IMAGE_FILE_AUTHORITY = Constants.PKG_NAME + ".imagefileprovider";

    private static java.text.DateFormat sDateFormat = java.text.DateFormat.getDateInstance(java.text.DateFormat.SHORT);
    private static java.text.DateFormat sTimeFormat = java.text.DateFormat.getTimeInstance(java.text.DateFormat.SHORT);

    /**
     * Takes the user's date and time formats, which getTimeString uses from then on.
     */
    public static void getFormat(Context context) {
        sDateFormat = DateFormat.getDateFormat(context);
        sTimeFormat = DateFormat.getTimeFormat(context);
    }

    /**
     * When the photo was taken, in milliseconds, from its EXIF date; the file's last-modified time
     * when there is no EXIF or it holds no readable date.
     */
    public static long getDate(ExifInterface ei, File file) {
        if (ei != null) {
            String date = ei.getAttribute(ExifInterface.TAG_DATETIME_ORIGINAL);
            if (TextUtils.isEmpty(date)) {
                date = ei.getAttribute(ExifInterface.TAG_DATETIME);
            }
            if (!TextUtils.isEmpty(date)) {
                try {
                    return new SimpleDateFormat(EXIF_DATE_FORMAT, Locale.US).parse(date).getTime();
                } catch (ParseException e) {
                    Log.w(TAG, "Can't parse EXIF date " + date);
                }
            }
        }
        return file.lastModified();
    }

    public static String getTimeString(long time) {
        Date date = new Date(time);
        return sDateFormat.format(date) + " " + sTimeFormat.format(date);
    }

    /**
     * One line for each of camera model, exposure time, F-number, ISO and focal length that the
     * photo has, each ending in "\r\n"; "" when it has none.
     */
    public static String getShootingParas(ExifInterface ei) {
        StringBuilder builder = new StringBuilder();
        String model = ei.getAttribute(ExifInterface.TAG_MODEL);
        if (!TextUtils.isEmpty(model)) {
            builder.append(model.trim()).append("\r\n");
        }
        double exposure = ei.getAttributeDouble(ExifInterface.TAG_EXPOSURE_TIME, 0);
        if (exposure > 0) {
            builder.append(exposure < 1 ? String.format(Locale.US, "1/%ds", Math.round(1 / exposure))
                    : String.format(Locale.US, "%.1fs", exposure)).append("\r\n");
        }
        double fNumber = ei.getAttributeDouble(ExifInterface.TAG_F_NUMBER, 0);
        if (fNumber > 0) {
            builder.append(String.format(Locale.US, "f/%.1f", fNumber)).append("\r\n");
        }
        int iso = ei.getAttributeInt(ExifInterface.TAG_ISO_SPEED_RATINGS, 0);
        if (iso > 0) {
            builder.append(String.format(Locale.US, "ISO %d", iso)).append("\r\n");
        }
        double focalLength = ei.getAttributeDouble(ExifInterface.TAG_FOCAL_LENGTH, 0);
        if (focalLength > 0) {
            builder.append(String.format(Locale.US, "%.1fmm", focalLength)).append("\r\n");
        }
        return builder.toString();
    }

    public static String getExtraInfo(ImageData imageData, int flags) {
        return imageData == null ? "" : imageData.getExtraInfo(flags);
    }

    public static Bitmap getNoImageWarningBitmap(Context context) {
        return BitmapFactory.decodeResource(context.getResources(), R.drawable.no_image_warning);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least the
     * requested size. highQuality decodes in ARGB_8888, as the wallpaper does; otherwise in
     * RGB_565, at half the memory, as the thumbnails do. Null for a file that does not decode.
     */
    public static Bitmap decodeSampledBitmapFromFile(String path, int reqWidth, int reqHeight, boolean highQuality) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            return null;
        }
        int sampleSize = 1;
        if (reqWidth > 0 && reqHeight > 0) {
            while (options.outWidth / (sampleSize * 2) >= reqWidth && options.outHeight / (sampleSize * 2) >= reqHeight) {
                sampleSize *= 2;
            }
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        options.inPreferredConfig = highQuality ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(path, options);
    }

    /**
     * Opens the photo in the system's image viewer, through a content URI of ImageFileProvider,
     * since file URIs may not leave the app.
     */
    public static void viewImage(Context context, String path, int intentFlags) {
        Uri uri = new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT).authority(IMAGE_FILE_AUTHORITY)
                .path(path).build();
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "image/*");
        intent.addFlags(intentFlags | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /**
     * Serves the photo files that viewImage hands to the viewer, read only; the viewer reaches a
     * file only through the URI permission granted with the intent.
     */
    public static class ImageFileProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            return ParcelFileDescriptor.open(new File(uri.getPath()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            String path = uri.getPath();
            String extension = path.substring(path.lastIndexOf('.') + 1).toLowerCase(Locale.US);
            return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
