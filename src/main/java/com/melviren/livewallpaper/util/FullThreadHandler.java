/*
 * Gives a Handler its own dedicated, already started HandlerThread, so every message posted to it
 * runs off the caller's thread. newHandler builds and starts the thread before constructing the
 * handler, because the Handler constructor needs that thread's Looper. release() drops pending
 * work, stops the thread and forgets it, after which isAlive() reports false.
 */
package com.melviren.livewallpaper.util;

import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.melviren.livewallpaper.Constants;

public class FullThreadHandler extends Handler {

    private static final String TAG = "FullThreadHandler";

    private HandlerThread mHandlerThread;

    public static FullThreadHandler newHandler(String handlerName, int priority) {
        return new FullThreadHandler(createThread(handlerName, priority));
    }

    protected static HandlerThread createThread(String handlerName, int priority) {
        HandlerThread handlerThread = new HandlerThread(handlerName);
        handlerThread.setPriority(priority);
        handlerThread.start();
        return handlerThread;
    }

    protected FullThreadHandler(HandlerThread handlerThread) {
        // getLooper() waits for a started thread to prepare its Looper, which createThread's
        // start() call makes possible.
        super(handlerThread.getLooper());
        mHandlerThread = handlerThread;
    }

    public boolean isAlive() {
        return mHandlerThread != null && mHandlerThread.isAlive();
    }

    public void release() {
        // A null token removes every pending callback and message, so nothing queued runs after
        // release.
        removeCallbacksAndMessages(null);
        mHandlerThread.interrupt();
        try {
            mHandlerThread.quit();
        } catch (Exception e) {
            if (Constants.DEBUG) {
                Log.e(TAG, "Something went wrong when quit thread!");
                e.printStackTrace();
            }
        }
        mHandlerThread = null;
    }
}
