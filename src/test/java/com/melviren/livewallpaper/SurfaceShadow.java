package com.melviren.livewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Does the system's part for the wallpaper's surface, whose holder gives no canvas under
 * Robolectric: each lock gives a canvas over a new bitmap of the set size, and each post keeps it.
 */
@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class SurfaceShadow {
    public static int sWidth = 120;
    public static int sHeight = 200;
    public static final List<Bitmap> FRAMES = Collections.synchronizedList(new ArrayList<>());
    private Bitmap mBitmap;

    @Implementation
    protected Canvas lockCanvas() {
        mBitmap = Bitmap.createBitmap(sWidth, sHeight, Bitmap.Config.ARGB_8888);
        return new Canvas(mBitmap);
    }

    @Implementation
    protected void unlockCanvasAndPost(Canvas canvas) {
        FRAMES.add(mBitmap);
    }
}
