package com.melviren.livewallpaper.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import com.melviren.livewallpaper.Constants;

import java.util.ArrayList;

/**
 * Stand-in for the native renderer this class used to front; that renderer is not part of the
 * project. It is plain Java and draws a cross-fading slideshow for every draw type: a scenario
 * shows the current image for the freeze time, then fades the next one in over the transaction
 * time, and the next image then becomes current. On a 3D draw type with parallax on, it shifts the
 * picture by the compass angles that updateCompass gives, a radian to the view's width and height,
 * and reports moving frames rather than a freeze. Time comes only from the timePassed arguments,
 * in nanoseconds of the animation clock. The draw, buffer and image-loading threads all call it,
 * so its state is guarded by this object's lock.
 */
public class NativeHelper {
    private static final byte PREPARE_DRAW_STATUS_NORMAL = 1;
    private static final byte PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE = 2;

    /**
     * One held image: its own copy of the bitmap, the info text pixels and the path bytes.
     */
    private static class Image {
        final Bitmap mBitmap;
        final Bitmap mExtraInfo;
        final byte[] mPath;
        // Where the image was last drawn, in view coordinates.
        final RectF mRect = new RectF();

        Image(Bitmap bitmap, Bitmap extraInfo, byte[] path) {
            mBitmap = bitmap;
            mExtraInfo = extraInfo;
            mPath = path;
        }

        void recycle() {
            mBitmap.recycle();
            if (mExtraInfo != null) {
                mExtraInfo.recycle();
            }
        }
    }

    private final Context mContext;
    private final DrawCore mDrawCore;
    // Index 0 is the current image, index 1 the next one.
    private final ArrayList<Image> mImages = new ArrayList<>();
    private final Entity.BitmapPack[] mPacks = new Entity.BitmapPack[2];
    // The image last rendered into each pack, so a pack is only rendered again when it changes.
    private final Image[] mPackImages = new Image[2];
    // Values stored by getAndSetValueInt, indexed by action number.
    private final int[] mValues = new int[Constants.ACTION_SET_CAMERA_MOVEMENT + 1];
    private final Paint mPaint = new Paint();
    private int mViewWidth;
    private int mViewHeight;
    private float mFreezeTime = 60f;
    private float mTransactionTime = 0.3f;
    // Start of the current scenario on the animation clock; -1 starts one at the next prepareDraw.
    private long mScenarioStart = -1;
    private long mLastTimePassed = -1;
    private boolean mNeedToPostLoad = false;
    // Whether the last draw showed the incoming image.
    private boolean mFading = false;
    int mDrawType;
    float mCompassX;
    float mCompassY;
    float mResampleRatio = 1f;
    float mVipRatio = 1f;

    public NativeHelper(Context context, DrawCore drawCore) {
        mContext = context;
        mDrawCore = drawCore;
    }

    public synchronized int getAndSetValueInt(int action, int value) {
        switch (action) {
            case Constants.ACTION_CLEAR_ALL_UNUSED_IMAGE:
                mScenarioStart = -1;
                return dropImages(0);
            case Constants.ACTION_GET_CURRENT_IMAGE_NUMBER:
                return mImages.size();
            case Constants.ACTION_GET_CURRENT_IMAGE_SIZE:
                long bytes = 0;
                for (Image image : mImages) {
                    bytes += image.mBitmap.getByteCount();
                }
                return (int) (bytes / 1024);
            case Constants.ACTION_CLEAR_UNUSED_IMAGES:
                // The images on screen stay: the current one, and the incoming one during a fade.
                return dropImages(mFading ? 2 : 1);
            case Constants.ACTION_NEED_TO_POST_LOAD_IMAGE:
                boolean needToPostLoad = mNeedToPostLoad;
                mNeedToPostLoad = false;
                return needToPostLoad ? 1 : 0;
            case Constants.ACTION_READY_TO_NEXT_SCENARIO:
                return mImages.isEmpty() ? 0 : 1;
            case Constants.ACTION_FORCE_BILINEAR:
                mPaint.setFilterBitmap(value != 0);
                clearRenderedPacks();
                break;
        }
        int previous = mValues[action];
        mValues[action] = value;
        return previous;
    }

    /**
     * Drops the held images from index keep on and returns how many were dropped.
     */
    private int dropImages(int keep) {
        int dropped = 0;
        while (mImages.size() > keep) {
            mImages.remove(mImages.size() - 1).recycle();
            dropped++;
        }
        if (keep == 0) {
            mFading = false;
        }
        for (int i = 0; i < mPackImages.length; i++) {
            if (!mImages.contains(mPackImages[i])) {
                mPackImages[i] = null;
            }
        }
        return dropped;
    }

    private void clearRenderedPacks() {
        mPackImages[0] = null;
        mPackImages[1] = null;
    }

    public synchronized void updateCompass(float x, float y) {
        mCompassX = x;
        mCompassY = y;
    }

    public synchronized void setDrawType(int type, boolean forFrameBuffer) {
        mDrawType = type;
        mScenarioStart = -1;
    }

    /**
     * Times are in seconds. The plain slideshow uses the freeze and transaction times only.
     */
    public synchronized void setDrawPara(int minImages, int maxImages, float transactionInTime,
                                         float animaTime, float freezeTime, float transactionTime, float chaos) {
        mFreezeTime = freezeTime;
        mTransactionTime = transactionTime;
    }

    public synchronized void setViewSize(int width, int height) {
        mViewWidth = width;
        mViewHeight = height;
        if (width > 0 && height > 0) {
            for (int i = 0; i < mPacks.length; i++) {
                if (mPacks[i] == null) {
                    mPacks[i] = new Entity.BitmapPack(width, height);
                }
            }
        }
        clearRenderedPacks();
        // With a view to draw on, it asks the image loader for the images that it lacks; a
        // positive message is the decode size.
        int size = isNeedToLoadImage();
        if (width > 0 && height > 0 && size > 0 && mDrawCore.mImageLoadingHandler != null) {
            mDrawCore.mImageLoadingHandler.sendEmptyMessage(size);
        }
    }

    public byte prepareDraw(int index, long timePassed) {
        byte status = PREPARE_DRAW_STATUS_NORMAL;
        boolean started = false;
        float timeUse = 0;
        synchronized (this) {
            if (mLastTimePassed >= 0 && timePassed > mLastTimePassed) {
                timeUse = (timePassed - mLastTimePassed) / Constants.REVERSE_NANO;
            }
            mLastTimePassed = timePassed;
            if (mImages.isEmpty()) {
                status = PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE;
            } else {
                if (mScenarioStart < 0) {
                    mScenarioStart = timePassed;
                    started = true;
                }
                float elapsed = (timePassed - mScenarioStart) / Constants.REVERSE_NANO;
                if (elapsed >= mFreezeTime) {
                    if (mImages.size() < 2) {
                        // Stays on the current image at the end of its freeze, so the fade starts
                        // from the beginning once the next image comes.
                        mScenarioStart = timePassed - (long) (mFreezeTime * Constants.REVERSE_NANO);
                        status = PREPARE_DRAW_STATUS_WAITING_SINGLE_IMAGE;
                    } else if (elapsed >= mFreezeTime + mTransactionTime) {
                        mImages.remove(0).recycle();
                        mScenarioStart = timePassed;
                        started = true;
                    }
                }
                if (started) {
                    mNeedToPostLoad = true;
                }
            }
        }
        if (timeUse > 0) {
            mDrawCore.recordDrawTypeTimePassed(timeUse);
        }
        if (started) {
            mDrawCore.onStartNextScenario();
        }
        return status;
    }

    /**
     * Whether the picture follows the compass: a 3D draw type with parallax on.
     */
    private boolean isParallax() {
        return DrawTypeDefaultPara.DrawType.fromValue(mDrawType).is3D()
                && mDrawCore.mPreferenceTracker != null && mDrawCore.mPreferenceTracker.mParallax > 0;
    }

    /**
     * Layer 0 is the current image, layer 1 the incoming one during a fade. The time to the next
     * frame is in seconds: the rest of the freeze, or 0 during a fade or with parallax.
     */
    public synchronized Entity.BitmapPack draw(int index, long timePassed, boolean doAlways) {
        if (index < 0 || index >= mPacks.length || mPacks[index] == null || mImages.isEmpty() || mScenarioStart < 0) {
            return null;
        }
        float elapsed = (timePassed - mScenarioStart) / Constants.REVERSE_NANO;
        float timeToNextFrame = elapsed < mFreezeTime && !isParallax() ? mFreezeTime - elapsed : 0;
        Entity.BitmapPack pack = mPacks[index];
        if (index == 0) {
            render(0, mImages.get(0), 1f);
            pack.isNeedToDraw(true, timeToNextFrame);
        } else {
            mFading = elapsed >= mFreezeTime && mImages.size() > 1;
            if (mFading) {
                float alpha = mTransactionTime > 0 ? Math.min(1f, (elapsed - mFreezeTime) / mTransactionTime) : 1f;
                render(1, mImages.get(1), alpha);
                pack.isNeedToDraw(true, 0);
            } else {
                pack.isNeedToDraw(false, timeToNextFrame);
            }
        }
        return pack;
    }

    /**
     * Draws the image centred and whole over the view, with its info text in its lower right
     * corner; with parallax the pack is placed shifted by the compass angles.
     */
    private void render(int layer, Image image, float alpha) {
        Entity.BitmapPack pack = mPacks[layer];
        boolean parallax = isParallax();
        pack.setRotResample(1f, mViewWidth, mViewHeight, parallax ? mCompassX * mViewWidth : 0,
                parallax ? mCompassY * mViewHeight : 0, alpha, false);
        if (mPackImages[layer] == image) {
            return;
        }
        Canvas canvas = new Canvas(pack.mBaseBitmap);
        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
        int width = image.mBitmap.getWidth();
        int height = image.mBitmap.getHeight();
        float scale = Math.min((float) mViewWidth / width, (float) mViewHeight / height);
        float left = (mViewWidth - width * scale) / 2;
        float top = (mViewHeight - height * scale) / 2;
        image.mRect.set(left, top, left + width * scale, top + height * scale);
        canvas.drawBitmap(image.mBitmap, null, image.mRect, mPaint);
        if (image.mExtraInfo != null) {
            canvas.drawBitmap(image.mExtraInfo,
                    Math.max(image.mRect.left, image.mRect.right - image.mExtraInfo.getWidth()),
                    Math.max(image.mRect.top, image.mRect.bottom - image.mExtraInfo.getHeight()), null);
        }
        mPackImages[layer] = image;
    }

    public synchronized void adjustResample(float ratio, float vipRatio) {
        mResampleRatio = ratio;
        mVipRatio = vipRatio;
    }

    /**
     * The decode size wanted, the longer side of the view (of the display before the view has a
     * size), while fewer than the current and the next image are held; else 0.
     */
    public synchronized int isNeedToLoadImage() {
        if (mImages.size() >= 2) {
            return 0;
        }
        int size = Math.max(mViewWidth, mViewHeight);
        if (size <= 0) {
            DisplayMetrics dm = mContext.getResources().getDisplayMetrics();
            size = Math.max(dm.widthPixels, dm.heightPixels);
        }
        return size;
    }

    /**
     * Keeps its own copy of the bitmap, as the caller recycles it; extraBits are the
     * extraW x extraH ARGB pixels of the info text, when given.
     */
    public boolean insertImageToNative(int w, int h, byte[] path, Bitmap bitmap, int extraW, int extraH, int[] extraBits) {
        if (bitmap == null || w <= 0 || h <= 0) {
            return false;
        }
        Bitmap copy = bitmap.copy(Bitmap.Config.ARGB_8888, false);
        if (copy == null) {
            return false;
        }
        Bitmap extraInfo = null;
        if (extraBits != null && extraW > 0 && extraH > 0) {
            extraInfo = Bitmap.createBitmap(extraBits, 0, extraW, extraW, extraH, Bitmap.Config.ARGB_8888);
        }
        synchronized (this) {
            mImages.add(new Image(copy, extraInfo, path));
        }
        return true;
    }

    /**
     * The path bytes of the image shown at this point of the view, or null where there is none.
     */
    public synchronized byte[] getImagePath(int x, int y) {
        for (int i = mFading ? 1 : 0; i >= 0; i--) {
            if (i < mImages.size()) {
                Image image = mImages.get(i);
                if (mPackImages[i] == image && image.mRect.contains(x - mPacks[i].mOffsetX, y - mPacks[i].mOffsetY)) {
                    return image.mPath;
                }
            }
        }
        return null;
    }

    public synchronized void release() {
        dropImages(0);
        for (int i = 0; i < mPacks.length; i++) {
            if (mPacks[i] != null) {
                mPacks[i].release();
                mPacks[i] = null;
            }
        }
    }
}
