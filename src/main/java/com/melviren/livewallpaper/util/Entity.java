/*
 * Plain holders for image data shared between loading and drawing. ImagePack pairs an int pixel
 * array with its size. BitmapPack owns one reusable ARGB_8888 bitmap together with the matrix,
 * alpha, offsets, redraw timing and a list of FrameParas rectangles. setRotResample resizes the
 * bitmap to the requested size, if it can, before rebuilding the matrix from scratch. addBoundary
 * either appends a rectangle or clears the list.
 */
package com.melviren.livewallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Build;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

import java.util.ArrayList;

public class Entity {
    private static final String TAG = "Entity";

    public static class ImagePack {
        public int mSizeX;
        public int mSizeY;
        public int[] mBits;

        /**
         * Stores the given array reference as is, so later changes to the caller's array show
         * through.
         */
        public ImagePack(int sX, int sY, int[] bits){
            mSizeX = sX;
            mSizeY = sY;
            mBits = bits;
        }
    }

    public static class BitmapPack {
        public boolean mIsNeedToDraw;
        public float mTimeToNextFrame;
        public Bitmap mBaseBitmap;

        public boolean mIsDirty;
        public int mSizeX;
        public int mSizeY;
        public float mResampleLevel;
        public float mAlpha;

        public float mOffsetX;
        public float mOffsetY;

        public Matrix mMatrix;

        public ArrayList<FrameParas> mFrameParasList;

        /**
         * Allocates the bitmap immediately; Bitmap.createBitmap throws for a width or height of
         * zero or less, so both sizes must be positive here.
         */
        public BitmapPack(int sX, int sY){
            mBaseBitmap = null;
            mMatrix = new Matrix();
            mFrameParasList = new ArrayList<>();

            mSizeX = sX;
            mSizeY = sY;

            mBaseBitmap = Bitmap.createBitmap(mSizeX, mSizeY, Bitmap.Config.ARGB_8888);
        }

        /**
         * After this the bitmap is recycled but still returned by getBitmap, so it must not be
         * drawn again.
         */
        public void release(){
            mBaseBitmap.recycle();
        }

        /**
         * The matrix is reset before use so transforms from earlier calls never pile up; mIsDirty
         * is set so the new settings are picked up.
         */
        public void setRotResample(float rotResample, int sizeX, int sizeY, float coordinateX, float coordinateY, float alpha, boolean isVip){
            mResampleLevel = rotResample;
            mSizeX = sizeX;
            mSizeY = sizeY;

            resizeBitmap();

            mAlpha = alpha;

            mOffsetX = coordinateX;
            mOffsetY = coordinateY;

            mIsDirty = true;

            mMatrix.reset();
            // The VIP path only translates, scaling the offsets by sVipRatio; the other path
            // pre-concatenates scale and then translate, so a point p maps to (p + offset) *
            // scale, for example offset 10 with scale 0.5 moves 0 to 5.
            if (isVip) {
                mMatrix.preTranslate(mOffsetX * Constants.sVipRatio, mOffsetY * Constants.sVipRatio);
            } else {
                mMatrix.preScale(mResampleLevel * Constants.sVipRatio, mResampleLevel * Constants.sVipRatio);
                mMatrix.preTranslate(mOffsetX, mOffsetY);
            }
        }

        public Bitmap getBitmap(){
            return mBaseBitmap;
        }

        /**
         * A size of zero or less leaves the current bitmap untouched, even though mSizeX and
         * mSizeY already hold the new values.
         */
        private void resizeBitmap(){
            if (mSizeX <= 0 || mSizeY <= 0) {
                return;
            }

            if (mSizeX != mBaseBitmap.getWidth() || mSizeY != mBaseBitmap.getHeight()) {
                if (Constants.DEBUG) {
                    Log.i(TAG,"resizeBitmap");
                }
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // Reuse the existing allocation when it is large enough
                    if (mBaseBitmap != null && mBaseBitmap.getAllocationByteCount() >= mSizeX * mSizeY * 4) {
                        if (mBaseBitmap.getWidth() != mSizeX || mBaseBitmap.getHeight() != mSizeY) {
                            mBaseBitmap.reconfigure(mSizeX, mSizeY, Bitmap.Config.ARGB_8888);
                        }
                    } else {
                        if (Constants.DEBUG){
                            if (mBaseBitmap == null){
                                Log.w(TAG, "Create Bitmap baseBitmap == null");
                            } else {
                                Log.w(TAG, "Create Bitmap baseBitmap.getAllocationByteCount()=" + mBaseBitmap.getAllocationByteCount() + ", new size = " + mSizeX * mSizeY * 4 + ", X=" + mSizeX + " Y=" + mSizeY);
                            }
                        }
                        if (mBaseBitmap != null) {
                            mBaseBitmap.recycle();
                        }
                        mBaseBitmap = Bitmap.createBitmap(mSizeX, mSizeY, Bitmap.Config.ARGB_8888);
                    }
                }else{
                    // Before KitKat reconfigure is unavailable, so any size change recycles the
                    // old bitmap and allocates a new one.
                    if (mBaseBitmap == null || (mBaseBitmap.getWidth() != mSizeX || mBaseBitmap.getHeight() != mSizeY)){
                        if (mBaseBitmap != null) {
                            mBaseBitmap.recycle();
                        }
                        mBaseBitmap = Bitmap.createBitmap(mSizeX, mSizeY, Bitmap.Config.ARGB_8888);
                    }
                }
            }
        }

        /**
         * Unlike setRotResample, this clears mIsDirty.
         */
        public void setAlpha(float alpha){
            mAlpha = alpha;
            mIsDirty = false;
        }

        /**
         * Despite the name this only stores the draw flag and the delay until the next frame.
         */
        public void isNeedToDraw(boolean needToDraw, float timeToNextFrame){

            mIsNeedToDraw = needToDraw;
            mTimeToNextFrame = timeToNextFrame;
        }

        public void addBoundary(float CoorX, float CoorY, float width, float height, float angle){
            // An X coordinate below -10000 means the frame list should be cleared
            if (CoorX < -10000){
                mFrameParasList.clear();
            }else {
                FrameParas frameParas = new FrameParas(CoorX, CoorY, width, height, angle);
                mFrameParasList.add(frameParas);
            }
        }
    }

    public static class FrameParas {
        public float mCoorX;
        public float mCoorY;
        public float mWidth;
        public float mHeight;
        public float mAngle;

        public FrameParas(float CoorX, float CoorY, float width, float height, float angle){
            mCoorX = CoorX;
            mCoorY = CoorY;
            mWidth = width;
            mHeight = height;
            mAngle = angle;
        }
    }
}
