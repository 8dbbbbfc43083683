/*
 * Keeps a queue of pre-rendered wallpaper frames that a background handler thread fills and a
 * consumer drains. Public triggers post messages to that thread, which draws through
 * OnBufferListener into pooled SingleDrawBuffer bitmaps until the queue reaches mBufferSizeLimit.
 * The consumer takes the oldest frame with getNextDraw and hands it back through
 * returnEmptyBuffer, which recycles the frame it held before into the empty pool and asks for more
 * drawing. Size changes, draw type changes and release run on the same thread; callers set
 * mInterruptDraw first so a running fill loop stops at its next check.
 */
package com.melviren.livewallpaper.util;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

import java.util.ArrayList;

public class DrawBufferUtil {
    private static final String TAG = "DrawBufferUtil";

    /**
     * Callbacks run on the drawing thread; draw returns a frame duration in nanoseconds whose sign
     * the fill loop reads: negative means waiting for an image, zero means use the normal frame
     * period, positive means a held freeze frame.
     */
    public interface OnBufferListener {
        void setSize(int sizeX, int sizeY);
        void doSetDrawType(int type, boolean forceDraw);
        long getNanosecondPerFrame();
        long draw(Canvas canvas, long deltaT);
        void invokePostDrawOnView();
        void onFreezeDrawFinished();
        boolean isImageReady();
        void finishRelease();
    }

    /**
     * Target count of queued frames; zero or less disables the queue, since the charge rate then
     * reads as full and the fill loop never runs.
     */
    private int mBufferSizeLimit = 1;
    private int mSizeX = 0;
    private int mSizeY = 0;
    /**
     * Frames drawn and not yet taken, oldest first; where both this and mEmptyBuffer are locked
     * together, this one is locked first.
     */
    private final ArrayList<SingleDrawBuffer> mBuffer = new ArrayList<>();
    /**
     * Pool of bitmaps at the current size, reused before a new one is allocated.
     */
    private final ArrayList<SingleDrawBuffer> mEmptyBuffer = new ArrayList<>();
    private final Object mDrawingFlagLock = new Object();
    private boolean mIsDrawing = false;
    /**
     * Running sum of every queued frame's duration, passed to the listener's draw as its time
     * argument.
     */
    private long mCurrentFrameTime = 0;
    private DrawBufferThreadHandler mHandler;
    private boolean mInterruptDraw = false;
    /**
     * The frame the consumer is holding; it is recycled only when the next frame is returned.
     */
    private SingleDrawBuffer mLastSingleDrawBuffer = null;
    private static final int MSG_START_DRAWING = 1, MSG_SET_DRAWTYPE = 2, MSG_RELEASE = 3, MSG_SET_SIZE = 4, MSG_SET_SIZE_ENFORCE = 5;

    private OnBufferListener mOnBufferListener = null;

    /**
     * Starts the drawing thread right away, so messages can be posted as soon as the object
     * exists.
     */
    DrawBufferUtil(OnBufferListener listener) {
        mOnBufferListener = listener;
        startDrawingThread();
    }

    /**
     * The array needs at least three slots: queued count, limit, pooled count.
     */
    void getBufferNumber(final int[] bufferNumberArray){
        synchronized (mBuffer) {
            synchronized (mEmptyBuffer) {
                bufferNumberArray[0] = mBuffer.size();
                bufferNumberArray[1] = mBufferSizeLimit;
                bufferNumberArray[2] = mEmptyBuffer.size();
            }
        }
    }

    /**
     * Skipped while a fill loop runs, because that loop keeps drawing until the queue is full;
     * removing first keeps this method from stacking draw messages.
     */
    void triggerDraw() {
        if (Constants.DEBUG) Log.d(TAG, "triggerDraw called");
        synchronized (mDrawingFlagLock) {
            if (!mIsDrawing && mHandler.isAlive()) {
                mHandler.removeMessages(MSG_START_DRAWING);
                mHandler.sendEmptyMessage(MSG_START_DRAWING);
                if (Constants.DEBUG) Log.i(TAG, "Post draw message");
            }
        }
    }

    private void setIsDrawing(final boolean isDrawing) {
        synchronized (mDrawingFlagLock) {
            mIsDrawing = isDrawing;
        }
    }

    public void interruptDrawAndSetDrawType(int type, boolean forceSet) {
        // Stops a running fill loop at its next check; the thread clears the flag once the new
        // type is applied.
        mInterruptDraw = true;
        mHandler.removeMessages(MSG_START_DRAWING);
        Message msg = new Message();
        msg.what = MSG_SET_DRAWTYPE;
        msg.arg1 = type;
        // Message arg fields are ints, so the force flag travels as 1 or 0.
        msg.arg2 = forceSet ? 1 : 0;
        if (mHandler.isAlive())
            mHandler.sendMessage(msg);
        if (Constants.DEBUG) Log.i(TAG, "interruptDrawAndSetDrawType called");
    }

    void triggerRelease() {
        mInterruptDraw = true;
        // Clears every pending message, so release is the only one left in the queue.
        mHandler.removeCallbacksAndMessages(null);
        if (mHandler.isAlive())
            mHandler.sendEmptyMessage(MSG_RELEASE);
        if (Constants.DEBUG) Log.i(TAG, "triggerRelease called");
    }

    void triggerSetSize(int width, int height, boolean forceSet){
        // The flag stays set until the resize message is handled, so no fill loop draws at the old
        // size meanwhile.
        mInterruptDraw = true;
        // Drops a pending draw so the resize runs before any queued draw on the old size; a queued
        // draw type change stays and is applied first.
        mHandler.removeMessages(MSG_START_DRAWING);
        Message msg = new Message();
        msg.what = forceSet ? MSG_SET_SIZE_ENFORCE : MSG_SET_SIZE;
        msg.arg1 = width;
        msg.arg2 = height;
        if (mHandler.isAlive())
            mHandler.sendMessage(msg);
        if (Constants.DEBUG) Log.i(TAG, "triggerSetSize called");
    }

    private void startDrawingThread() {
        mHandler = DrawBufferThreadHandler.newHandler(this, "BackgroundDrawingThread", 10);
    }

    public void release() {
        mHandler.release();
        cleanAllBuffer();
        if (Constants.DEBUG) Log.i(TAG, "release called");
    }

    void setDrawBufferSize(int bufferSize) {
        if (mBufferSizeLimit != bufferSize) {
            if (Constants.DEBUG) Log.i(TAG, "setDrawBufferSize called with new buffer size:" + bufferSize);
            mBufferSizeLimit = bufferSize;
            // Frees every bitmap right away when buffering is turned off.
            if (mBufferSizeLimit <= 0)
                cleanAllBuffer();
        }
    }

    void setSize(int newSizeX, int newSizeY, boolean forceSet) {
        if (Constants.DEBUG) Log.i(TAG, "SSSetSize:" + newSizeX + "/" + newSizeY + ",enforce=" + forceSet);
        // Nothing happens on an unchanged size unless forced, and a zero or negative size leaves
        // the old size in place.
        if (newSizeX != mSizeX || newSizeY != mSizeY || forceSet) {
            if (newSizeX <= 0 || newSizeY <= 0)
                return;
            if (Constants.DEBUG) Log.i(TAG, "SetSize:" + newSizeX + "/" + newSizeY);
            mSizeX = newSizeX;
            mSizeY = newSizeY;
            // Each bitmap's size is fixed when it is created, so all old frames are dropped before
            // the listener learns the new size.
            cleanAllBuffer();
            mOnBufferListener.setSize(mSizeX, mSizeY);
        }
    }

    private void cleanAllBuffer() {
        synchronized (mBuffer) {
            if (Constants.DEBUG) Log.i(TAG, "cleanAllBuffer called, DrawBuffer released, mBuffer.size=" + mBuffer.size());
            for (SingleDrawBuffer buffer : mBuffer) {
                if (buffer != null)
                    buffer.release();
            }
            mBuffer.clear();
        }
        synchronized (mEmptyBuffer) {
            if (Constants.DEBUG) Log.i(TAG, "cleanAllBuffer called, DrawBuffer released, mEmptyBuffer.size()=" + mEmptyBuffer.size());
            for (SingleDrawBuffer buffer : mEmptyBuffer) {
                if (buffer != null)
                    buffer.release();
            }
            mEmptyBuffer.clear();
        }
        // The held frame is freed too, so a later returnEmptyBuffer finds it released and only
        // stores the new one.
        if(mLastSingleDrawBuffer != null){
            mLastSingleDrawBuffer.release();
            mLastSingleDrawBuffer = null;
        }
    }

    /**
     * With limit 4 and 2 frames queued this gives 0.5, or 0.75 when adviceGetNext counts one more;
     * a limit of zero or less returns 1 to avoid dividing by zero.
     */
    float getCurrentBufferChargeRate(final boolean adviceGetNext) {
        if (mBufferSizeLimit <= 0)
            return 1.f;
        synchronized (mBuffer) {
            return (float)(mBuffer.size() + (adviceGetNext ? 1 : 0)) / mBufferSizeLimit;
        }
    }

    private void insertDraw(final SingleDrawBuffer newDrawBuffer) {
        synchronized (mBuffer) {
            mBuffer.add(newDrawBuffer);
        }
    }

    /**
     * Returns null when nothing is queued.
     */
    SingleDrawBuffer getNextDraw() {
        synchronized (mBuffer) {
            if (mBuffer.isEmpty())
                return null;
            SingleDrawBuffer buffer = mBuffer.get(0);
            mBuffer.remove(0);
            return buffer;
        }
    }

    /**
     * Allocating may throw OutOfMemoryError from the SingleDrawBuffer constructor.
     */
    private SingleDrawBuffer getEmptyBuffer() {
        synchronized (mEmptyBuffer) {
            if (mEmptyBuffer.isEmpty()) {
                return new SingleDrawBuffer(mSizeX, mSizeY);
            } else {
                SingleDrawBuffer buffer = mEmptyBuffer.get(0);
                mEmptyBuffer.remove(0);
                return buffer;
            }
        }
    }

    public SingleDrawBuffer getLastSingleDrawBuffer() {
        return mLastSingleDrawBuffer;
    }

    /**
     * The passed buffer becomes the held one, and the buffer held before it is the one recycled
     * here.
     */
    void returnEmptyBuffer(final SingleDrawBuffer buffer) {
        final SingleDrawBuffer tempToRelease = mLastSingleDrawBuffer;
        mLastSingleDrawBuffer = buffer;
        // On the first call, or after cleanAllBuffer, there is nothing to recycle, so no draw is
        // requested.
        if (tempToRelease == null || tempToRelease.isReleased()) {
            if (Constants.DEBUG) Log.e(TAG, "returnEmptyBuffer - Can't receive null buffer");
            return;
        }
        // Returning the buffer already held would put a bitmap in the pool that is still being
        // shown.
        if (mLastSingleDrawBuffer == tempToRelease) {
            if (Constants.DEBUG) Log.e(TAG, "returnEmptyBuffer - mLastSingleDrawBuffer == buffer");
            return;
        }
        boolean isFull = false;
        synchronized (mBuffer) {
            synchronized (mEmptyBuffer) {
                // The extra slot covers the frame being drawn: with limit 2, 2 queued plus 1
                // pooled gives 3 >= 3, so the old frame is freed instead of pooled.
                isFull = (mBuffer.size() + mEmptyBuffer.size()) >= (mBufferSizeLimit + 1);
            }
        }
        if (!isFull) {
            // A frame from before a resize no longer fits the pool and is freed.
            if (tempToRelease.getBitmap().getWidth() == mSizeX && tempToRelease.getBitmap().getHeight() == mSizeY) {
                synchronized (mEmptyBuffer) {
                    mEmptyBuffer.add(tempToRelease);
                }
                if (Constants.DEBUG) Log.i(TAG, "returnEmptyBuffer - buffer return successfully");
            } else {
                if (Constants.DEBUG) Log.w(TAG, "returnEmptyBuffer - Inconsistent size, current w/h=" + mSizeX + "/" + mSizeY + ", buffer size w/h=" + tempToRelease.getBitmap().getWidth() + "/" + tempToRelease.getBitmap().getHeight());
                tempToRelease.release();
            }
        }else{
            if (Constants.DEBUG) Log.i(TAG, "returnEmptyBuffer - buffer is full");
            tempToRelease.release();
        }
        // A frame has been used up, so the thread can refill the queue.
        triggerDraw();
    }

    /**
     * ******************************SingleDrawBuffer*************************************
     */
    public static class SingleDrawBuffer {
        private Bitmap mBitmap;
        private Canvas mCanvas;
        /**
         * Nanoseconds this frame stays on screen; set by the fill loop.
         */
        long mTimeToNextFrame;
        boolean mIsFreeze = false;

        /**
         * The error is logged and rethrown, so callers see the allocation fail.
         */
        SingleDrawBuffer(int sizeX, int sizeY)throws OutOfMemoryError {
            try {
                mBitmap = Bitmap.createBitmap(sizeX, sizeY, Bitmap.Config.ARGB_8888);
                mCanvas = new Canvas(mBitmap);
            }catch (OutOfMemoryError error) {
                Log.e(TAG, "Out of memory when trying to instance SingleDrawBuffer with sizeX " + sizeX + " sizeY " + sizeY);
                throw error;
            }
        }

        public Canvas getCanvas() {
            return mCanvas;
        }

        Bitmap getBitmap() { return mBitmap; }

        /**
         * Does nothing once released or with a null canvas.
         */
        public void draw(final Canvas canvas) {
            if (canvas != null && mBitmap != null)
                canvas.drawBitmap(mBitmap, 0, 0, null);
        }

        public boolean isReleased() {
            return (mBitmap == null);
        }

        /**
         * A second call only logs; the bitmap is recycled once.
         */
        void release() {
            if (mBitmap != null) {
                mBitmap.recycle();
                mBitmap = null;
                if (Constants.DEBUG) Log.w(TAG, "DrawBuffer released");
            } else
                if (Constants.DEBUG) Log.e(TAG, "DrawBuffer released called twice");
        }
    }

    private static class DrawBufferThreadHandler extends FullThreadHandler {
        private DrawBufferUtil mDrawBufferUtil = null;
        /**
         * Set when the last fill loop ended on a freeze frame; the next loop then posts to the
         * view once at its end instead of after each frame.
         */
        private boolean mIsAfterFreeze = false;

        public static DrawBufferThreadHandler newHandler(DrawBufferUtil util, final String threadName, final int priority){
            HandlerThread handlerThread = createThread(threadName, priority);
            return new DrawBufferThreadHandler(handlerThread, util);
        }

        protected DrawBufferThreadHandler(HandlerThread thread, DrawBufferUtil util) {
            super(thread);
            mDrawBufferUtil = util;
        }

        @Override
        public void handleMessage(Message msg) {
            if (msg == null)
                return;
            if (Constants.DEBUG) Log.i(TAG, "handleMessage what=" + msg.what);
            if (msg.what == MSG_START_DRAWING) {
                if (Constants.DEBUG) Log.i(TAG, "Handle draw message");
                // No frame can be drawn until a positive size has been set.
                if (mDrawBufferUtil.mSizeX <= 0 || mDrawBufferUtil.mSizeY <= 0)
                    return;
                mDrawBufferUtil.setIsDrawing(true);
                boolean curIsFreeze = false;
                float currentBufferChargeRate;
                // Draws until the queue is full, the listener has no image, or another thread sets
                // mInterruptDraw.
                while ((currentBufferChargeRate = mDrawBufferUtil.getCurrentBufferChargeRate(false)) < 1.f && mDrawBufferUtil.mOnBufferListener.isImageReady() && !mDrawBufferUtil.mInterruptDraw) {
                    long beginTime = Constants.systemNanoTime();
                    if (Constants.DEBUG) {
                        synchronized (mDrawBufferUtil.mBuffer) {
                            Log.i(TAG, "Drawing, bufferRate=" + currentBufferChargeRate + "," + mDrawBufferUtil.mBuffer.size() + "/" + mDrawBufferUtil.mBufferSizeLimit);
                        }
                    }
                    SingleDrawBuffer buffer = mDrawBufferUtil.getEmptyBuffer();
                    buffer.mTimeToNextFrame = mDrawBufferUtil.mOnBufferListener.draw(buffer.getCanvas(), mDrawBufferUtil.mCurrentFrameTime);
                    // A negative result still queues this frame, but the loop stops after it.
                    boolean isWaitingForImage = ( buffer.mTimeToNextFrame < 0 );
                    if (buffer.mTimeToNextFrame <= 0) {
                        buffer.mTimeToNextFrame = mDrawBufferUtil.mOnBufferListener.getNanosecondPerFrame();
                        buffer.mIsFreeze = false;
                        curIsFreeze = false;
                    }else{
                        // A freeze frame is held for the listener's time plus 100,000,000 ns.
                        buffer.mTimeToNextFrame += 100000000L;
                        buffer.mIsFreeze = true;
                        curIsFreeze = true;
                        mDrawBufferUtil.mOnBufferListener.onFreezeDrawFinished();
                    }
                    //已经画了这么久了，下一次得快点
                    long thisDrawTimeCost = Constants.systemNanoTime() - beginTime + 100000000;
                    if( thisDrawTimeCost > buffer.mTimeToNextFrame && currentBufferChargeRate <= 0){
                        buffer.mTimeToNextFrame = thisDrawTimeCost;
                    }
                    mDrawBufferUtil.mCurrentFrameTime += buffer.mTimeToNextFrame;
                    if (Constants.DEBUG) Log.d(TAG, "mTimeToNextFrame=" + buffer.mTimeToNextFrame);
                    mDrawBufferUtil.insertDraw(buffer);
                    if (!mIsAfterFreeze)
                        mDrawBufferUtil.mOnBufferListener.invokePostDrawOnView();
                    if(isWaitingForImage){
                        if (Constants.DEBUG) Log.i(TAG, "Drawing break because wait for image");
                        break;
                    }
                }
                mDrawBufferUtil.setIsDrawing(false);
                if (Constants.DEBUG) Log.i(TAG, "End of draw message");
                // After a freeze, the view is told only once the whole loop has ended.
                if(mIsAfterFreeze){
                    mDrawBufferUtil.mOnBufferListener.invokePostDrawOnView();
                }
                // Uses the last frame drawn in this loop; if none was drawn it becomes false.
                mIsAfterFreeze = curIsFreeze;
            } else if (msg.what == MSG_SET_DRAWTYPE) {
                // Queued frames were drawn with the old type, so they go back to the pool unshown.
                synchronized (mDrawBufferUtil.mBuffer) {
                    synchronized (mDrawBufferUtil.mEmptyBuffer) {
                        if (mDrawBufferUtil.mBuffer.size() > 0) {
                            mDrawBufferUtil.mEmptyBuffer.addAll(mDrawBufferUtil.mBuffer);
                            mDrawBufferUtil.mBuffer.clear();
                        }
                    }
                }
                mDrawBufferUtil.mOnBufferListener.doSetDrawType(msg.arg1, (msg.arg2 != 0));
                // Cleared only after the new type is set, so the draw triggered next uses it.
                mDrawBufferUtil.mInterruptDraw = false;
                mDrawBufferUtil.triggerDraw();
            }else if(msg.what == MSG_RELEASE){
                // Stops the handler and frees all bitmaps before the listener is told release is
                // done.
                mDrawBufferUtil.release();
                mDrawBufferUtil.mOnBufferListener.finishRelease();
            }else if(msg.what == MSG_SET_SIZE || msg.what == MSG_SET_SIZE_ENFORCE){
                // Enforce makes setSize rebuild even when the size is unchanged; no draw is
                // triggered here.
                mDrawBufferUtil.setSize(msg.arg1, msg.arg2, (msg.what == MSG_SET_SIZE_ENFORCE));
                mDrawBufferUtil.mInterruptDraw = false;
            }
            // Every message, handled or not, is passed on to the parent handler.
            super.handleMessage(msg);
        }
    }
}
