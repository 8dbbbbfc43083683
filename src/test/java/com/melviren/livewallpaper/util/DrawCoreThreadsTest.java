/*
 * Checks two orderings on DrawCore's worker threads using real threads and latches. The first test
 * holds the buffer thread inside a resize through a stub listener, so a draw-type change and a
 * second resize queue up behind it. The second test hands the image loader a rescan message after
 * its draw core has been destroyed. Every wait goes through await, which caps it at five seconds
 * and fails the test instead of hanging.
 */
package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Canvas;
import android.os.Message;

import com.melviren.livewallpaper.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The messages that DrawCore's buffer and image-loading threads take.
 */
@RunWith(RobolectricTestRunner.class)
public class DrawCoreThreadsTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    /**
     * Turns a timeout into a failed assertion and an interrupt into an AssertionError, so a
     * listener callback can block on a latch without declaring checked exceptions.
     */
    private static void await(CountDownLatch latch) {
        try {
            assertTrue(latch.await(5, TimeUnit.SECONDS));
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aResizeKeepsTheDrawTypeChangeQueuedBeforeIt() {
        CountDownLatch resizing = new CountDownLatch(1);
        CountDownLatch goOn = new CountDownLatch(1);
        CountDownLatch resizedAgain = new CountDownLatch(1);
        List<Integer> drawTypes = new CopyOnWriteArrayList<>();
        // Only setSize and doSetDrawType record anything; the other callbacks return fixed values
        // and do nothing.
        DrawBufferUtil buffers = new DrawBufferUtil(new DrawBufferUtil.OnBufferListener() {
            public void setSize(int sizeX, int sizeY) {
                // The first resize, 10 wide, signals that it has started and then blocks the
                // buffer thread until goOn. Any other width counts as the second resize.
                if (sizeX == 10) {
                    resizing.countDown();
                    await(goOn);
                } else {
                    resizedAgain.countDown();
                }
            }
            public void doSetDrawType(int type, boolean forceDraw) {
                drawTypes.add(type);
            }
            public long getNanosecondPerFrame() {
                return 0;
            }
            public long draw(Canvas canvas, long deltaT) {
                return -1;
            }
            public void invokePostDrawOnView() {
            }
            public void onFreezeDrawFinished() {
            }
            public boolean isImageReady() {
                return false;
            }
            public void finishRelease() {
            }
        });
        buffers.triggerSetSize(10, 10, false);
        await(resizing);
        // While the buffer thread is busy, the draw type changes and then the view is resized.
        buffers.interruptDrawAndSetDrawType(3, false);
        buffers.triggerSetSize(20, 20, false);
        // Releasing the first resize lets the queued draw-type change and the second resize run.
        goOn.countDown();
        await(resizedAgain);
        // Exactly one draw-type call, with type 3, shows the later resize neither dropped the
        // change nor repeated it.
        assertEquals(List.of(3), drawTypes);
        buffers.release();
    }

    @Test
    public void aProviderRescanTakenJustBeforeTheReleaseIsDropped() {
        DrawCore drawCore = new DrawCore(TestHost.app(), 0, null, false);
        // The handler is kept before onDestroy so it can still be called after the release.
        ImageProcessHandler loader = drawCore.mImageLoadingHandler;
        drawCore.onDestroy();
        // The loading thread had taken the message when the release cleared its draw core; it
        // must end without throwing.
        loader.handleMessage(Message.obtain(loader, ImageProcessHandler.MSG_RESCAN_IMAGE_FROM_PROVIDER));
    }
}
