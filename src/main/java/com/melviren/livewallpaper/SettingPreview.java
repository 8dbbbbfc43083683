/*
 * A SurfaceView that lends its own surface to a DrawCore. The core gets a CanvasGetter that locks
 * this view's holder canvas and later unlocks and posts it. Visibility and size changes are passed
 * on to the core. release() destroys the core and clears the field, which is why each callback
 * checks for null first.
 */
package com.melviren.livewallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import com.melviren.livewallpaper.util.DrawCore;

public class SettingPreview extends SurfaceView {
    private static final String TAG = SettingPreview.class.getSimpleName();
    public DrawCore mDrawCore;
    public SettingPreview(Context context, int drawCoreOrder) {
        super(context);
        // mCanvasGetter is declared further down, but instance field initializers run right after
        // super(context), so it is already set when it is passed here.
        mDrawCore = new DrawCore(context, drawCoreOrder, mCanvasGetter,true);
    }

    @Override
    protected void onVisibilityChanged(@NonNull View changedView, int visibility) {
        // Counts as visible only when both this view and the view whose visibility changed are
        // VISIBLE, so a hidden parent reports false even while this view itself is VISIBLE.
        boolean isVisible = (getVisibility() == View.VISIBLE && changedView.getVisibility() == View.VISIBLE);
        if (mDrawCore != null) {
            mDrawCore.onVisibilityChanged(isVisible);
        }
        if (Constants.DEBUG) {
            Log.i(TAG, "onVisibilityChanged " + isVisible);
        }
        super.onVisibilityChanged(changedView, visibility);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        if (mDrawCore != null) {
            // The core receives the new pixel size each time the view is resized.
            mDrawCore.initFrameParams(w, h);
        }
        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (Constants.DEBUG) {
            Log.i(TAG, "onDraw called ");
        }
        super.onDraw(canvas);
    }

    public void release(){
        if(mDrawCore!=null){
            mDrawCore.onDestroy();
            // Once cleared, the visibility and size callbacks above do nothing for this view.
            mDrawCore=null;
        }
    }
    private DrawCore.CanvasGetter mCanvasGetter = new DrawCore.CanvasGetter() {
        @Override
        public Canvas getCanvas() {
            SurfaceHolder surfaceHolder = getHolder();
            if (Constants.DEBUG) {
                Log.i(TAG, "getCanvas called ");
            }
            // Each canvas locked here must be handed back through unlockCanvasAndPost below before
            // the surface can be locked again.
            return surfaceHolder.lockCanvas();
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            getHolder().unlockCanvasAndPost(canvas);
            if (Constants.DEBUG) {
                Log.i(TAG, "unlockCanvasAndPost called ");
            }
        }
    };
}
