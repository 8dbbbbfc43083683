package com.melviren.livewallpaper.util;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Asks for the permission to read the user's photos.
 */
public class PermissionUtils {
    private static final int REQUEST_READ_PHOTOS = 1;

    private static String getReadPhotosPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? Manifest.permission.READ_MEDIA_IMAGES : Manifest.permission.READ_EXTERNAL_STORAGE;
    }

    /**
     * Asks for the permission when it is not granted; before Android 6 it is granted at install.
     */
    public static void checkPermission(Activity activity) {
        String permission = getReadPhotosPermission();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{permission}, REQUEST_READ_PHOTOS);
        }
    }

    /**
     * True only for the answer to checkPermission's request with the permission granted.
     */
    public static boolean onRequestPermissionsResult(Activity activity, int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_PHOTOS) {
            return false;
        }
        for (int i = 0; i < permissions.length && i < grantResults.length; i++) {
            if (getReadPhotosPermission().equals(permissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }
        return false;
    }
}
