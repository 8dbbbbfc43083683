/*
 * Runs the live wallpaper by handing each engine's surface size, visibility and touch events to a
 * DrawCore that does the drawing. The service creates one DrawEngine per engine request; each
 * engine owns its DrawCore, built for the live wallpaper workspace, and gives it a CanvasGetter
 * that locks and posts canvases on that engine's own surface. The DrawCore is released and cleared
 * when its engine is destroyed.
 */
package com.melviren.livewallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.melviren.livewallpaper.util.DrawCore;

public class LiveWallpaperService extends WallpaperService {

    private static final String TAG = "onSurfaceCreated";

    @Override
    public Engine onCreateEngine() {
        if (Constants.DEBUG) {
            Log.d(TAG, "onCreateEngine");
        }
        // A fresh engine per call; the service itself keeps no drawing state.
        return new DrawEngine(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        if (Constants.DEBUG) {
            Log.d(TAG, "onCreate");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (Constants.DEBUG) {
            Log.d(TAG, "onDestroy");
        }
    }

    class DrawEngine extends Engine  {
        DrawEngine(Context context) {
            // mCanvasGetter is already set here because field initializers run before the
            // constructor body, so DrawCore receives a non-null getter.
            mDrawCore = new DrawCore(context, Constants.NUMBER_LIVEWALLPAPER, mCanvasGetter, false);
        }

        private DrawCore mDrawCore;

        private DrawCore.CanvasGetter mCanvasGetter = new DrawCore.CanvasGetter() {
            @Override
            public Canvas getCanvas() {
                if (Constants.DEBUG) {
                    Log.i(TAG, "getCanvas");
                }
                // Locks the engine's surface for drawing; the platform returns null if the surface
                // cannot be locked, and each locked canvas has to be handed back through
                // unlockCanvasAndPost.
                return getSurfaceHolder().lockCanvas();
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                if (Constants.DEBUG) {
                    Log.i(TAG, "unlockCanvasAndPost");
                }
                getSurfaceHolder().unlockCanvasAndPost(canvas);
            }
        };

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);
            // Without this the engine receives no touch events and onTouchEvent below is never
            // called.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mDrawCore != null) {
                // Releases the drawing core and drops the reference, so the null checks in the
                // later callbacks skip it.
                mDrawCore.onDestroy();
                mDrawCore = null;
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            mDrawCore.onVisibilityChanged(visible);

            if (Constants.DEBUG) {
                Log.i(TAG, "onVisibilityChanged " + visible);
            }
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) {

        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int w, int h) {
            super.onSurfaceChanged(holder, format, w, h);
            if (mDrawCore != null) {
                // Passes the new surface width and height so frames are sized to the surface.
                mDrawCore.initFrameParams(w, h);
            }
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            if (Constants.DEBUG) {
                Log.i(TAG, "onSurfaceCreated");
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            if (Constants.DEBUG) {
                Log.i(TAG, "onSurfaceDestroyed");
            }
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (mDrawCore != null) {
                // Feeds the event to DrawCore's gesture detector before the base engine handles
                // it.
                mDrawCore.mGestureDetector.onTouchEvent(event);
            }
            super.onTouchEvent(event);
        }
    }
}
