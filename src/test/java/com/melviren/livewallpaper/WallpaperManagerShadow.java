package com.melviren.livewallpaper;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The system's wallpaper state, with no live wallpaper set. It takes the place of Robolectric's own
 * WallpaperManager shadow, which names a class that SDK 35 does not have.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
    @Implementation
    protected WallpaperInfo getWallpaperInfo() {
        return null;
    }
}
