/*
 * Tests NativeHelper on its own, with no wallpaper around it: each test builds a DrawCore, a
 * second NativeHelper over it with a 60x100 view, and 1 s freeze and 0.5 s fade timings.
 * Solid-colored 30x50 bitmaps are fed in through insertImageToNative, and frame times are stepped
 * through prepareDraw and then draw. Reading one pixel of each layer shows which image is drawn.
 * The first test follows one image change, from waiting to freezing, holding and fading; the
 * second checks the image counts left after each clear action.
 */
package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.TestHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The rules of the renderer stand-in that DrawCore's drawing rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {
    /**
     * Frame times are handed over as nanoseconds, so 3 * SECOND is a frame at 3 s.
     */
    private static final long SECOND = 1_000_000_000L;
    private DrawCore mDrawCore;
    private NativeHelper mNativeHelper;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mDrawCore = new DrawCore(TestHost.app(), 0, null, false);
        // Its own renderer, which DrawCore's image loader does not fill.
        mNativeHelper = new NativeHelper(TestHost.app(), mDrawCore);
        mNativeHelper.setViewSize(60, 100);
        // Freeze 1 s, fade 0.5 s.
        mNativeHelper.setDrawPara(1, 1, 0.3f, 3f, 1f, 0.5f, 0f);
    }

    @After
    public void tearDown() {
        mDrawCore.onDestroy();
    }

    private void insert(String path, int color) {
        Bitmap bitmap = Bitmap.createBitmap(30, 50, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        // The path goes in as bytes and comes back the same way from getImagePath; the insert must
        // be accepted for the test to go on.
        assertTrue(mNativeHelper.insertImageToNative(30, 50, path.getBytes(), bitmap, 0, 0, null));
        // The later color checks rely on the helper not reading this bitmap after
        // insertImageToNative returns.
        bitmap.recycle();
    }

    private int layerColor(int index, long time) {
        Entity.BitmapPack pack = mNativeHelper.draw(index, time, false);
        assertTrue(pack.mIsNeedToDraw);
        // Pixel (30, 50) is the middle of the 60x100 view set in setUp, so a solid image shows its
        // own color there.
        return pack.mBaseBitmap.getPixel(30, 50);
    }

    @Test
    public void waitsOnTheCurrentImageForTheNextOneThenFadesFromTheStart() {
        // With no image yet the test expects 2 and a pending load; once a frame can be drawn it
        // expects 1.
        assertEquals(2, mNativeHelper.prepareDraw(-1, 0));
        assertTrue(mNativeHelper.isNeedToLoadImage() > 0);
        insert("/green.jpg", Color.GREEN);

        assertEquals(1, mNativeHelper.prepareDraw(-1, SECOND));
        assertEquals(Color.GREEN, layerColor(0, SECOND));
        // The scenario began at this very frame, so the whole 1 s freeze is left before the next
        // frame is due.
        assertEquals(1f, mNativeHelper.draw(0, SECOND, false).mTimeToNextFrame, 1e-3);
        // A scenario has started: DrawCore is to have the next image loaded during the freeze.
        assertEquals(1, mNativeHelper.getAndSetValueInt(Constants.ACTION_NEED_TO_POST_LOAD_IMAGE, 0));
        // getAndSetValueInt hands back the old value and stores the new one, so the flag reads 1
        // once and then 0.
        assertEquals(0, mNativeHelper.getAndSetValueInt(Constants.ACTION_NEED_TO_POST_LOAD_IMAGE, 0));

        // The freeze is over and the next image has not come: it stays on the current one.
        assertEquals(2, mNativeHelper.prepareDraw(-1, 3 * SECOND));
        assertEquals(Color.GREEN, layerColor(0, 3 * SECOND));
        // While waiting, layer 1 has nothing to draw.
        assertFalse(mNativeHelper.draw(1, 3 * SECOND, false).mIsNeedToDraw);

        insert("/blue.jpg", Color.BLUE);
        assertEquals(0, mNativeHelper.isNeedToLoadImage());
        // The fade counts from the 3 s frame where the wait began, not from the insert: at 3.25 s,
        // 0.25 / 0.5 gives the blue layer alpha 0.5.
        long halfFade = 3 * SECOND + SECOND / 4;
        assertEquals(1, mNativeHelper.prepareDraw(-1, halfFade));
        assertEquals(Color.GREEN, layerColor(0, halfFade));
        assertEquals(Color.BLUE, layerColor(1, halfFade));
        assertEquals(0.5f, mNativeHelper.draw(1, halfFade, false).mAlpha, 1e-3);

        // At 4 s the 0.5 s fade is long over, so blue is now the base layer and a further image is
        // asked for.
        assertEquals(1, mNativeHelper.prepareDraw(-1, 4 * SECOND));
        assertEquals(Color.BLUE, layerColor(0, 4 * SECOND));
        assertTrue(mNativeHelper.isNeedToLoadImage() > 0);
    }

    @Test
    public void clearActionsDropTheImagesOffScreenOrAll() {
        insert("/green.jpg", Color.GREEN);
        insert("/blue.jpg", Color.BLUE);
        mNativeHelper.prepareDraw(-1, 0);
        layerColor(0, 0);
        mNativeHelper.draw(1, 0, false);

        // After a re-query only the image on screen stays; the next comes from the new list.
        mNativeHelper.getAndSetValueInt(Constants.ACTION_CLEAR_UNUSED_IMAGES, 0);
        // The frame at 0 showed only green, so the clear drops blue and keeps one image.
        assertEquals(1, mNativeHelper.getAndSetValueInt(Constants.ACTION_GET_CURRENT_IMAGE_NUMBER, 0));
        assertEquals("/green.jpg", new String(mNativeHelper.getImagePath(30, 50)));
        assertTrue(mNativeHelper.isNeedToLoadImage() > 0);

        // During a fade both images are on screen.
        insert("/red.jpg", Color.RED);
        mNativeHelper.prepareDraw(-1, SECOND + SECOND / 4);
        layerColor(0, SECOND + SECOND / 4);
        assertEquals(Color.RED, layerColor(1, SECOND + SECOND / 4));
        mNativeHelper.getAndSetValueInt(Constants.ACTION_CLEAR_UNUSED_IMAGES, 0);
        // At 1.25 s green fades into red, so both stay after the clear.
        assertEquals(2, mNativeHelper.getAndSetValueInt(Constants.ACTION_GET_CURRENT_IMAGE_NUMBER, 0));

        mNativeHelper.getAndSetValueInt(Constants.ACTION_CLEAR_ALL_UNUSED_IMAGE, 1);
        // With argument 1 the clear drops everything, even the images on screen.
        assertEquals(0, mNativeHelper.getAndSetValueInt(Constants.ACTION_GET_CURRENT_IMAGE_NUMBER, 0));
        assertEquals(0, mNativeHelper.getAndSetValueInt(Constants.ACTION_READY_TO_NEXT_SCENARIO, 0));
        assertNull(mNativeHelper.getImagePath(30, 50));
        // With no images left, drawing falls back to waiting.
        assertEquals(2, mNativeHelper.prepareDraw(-1, 2 * SECOND));
    }
}
