package com.melviren.livewallpaper.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.SettingPreview;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.db.FileIntentservice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperSettingsTest {
    private ActivityController<LiveWallpaperSettings> mController;
    private LiveWallpaperSettings mActivity;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        mController.pause().stop().destroy();
    }

    private void open() {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mController = Robolectric.buildActivity(LiveWallpaperSettings.class, intent).setup();
        mActivity = mController.get();
    }

    private SettingPreview preview() {
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof SettingPreview) {
                return (SettingPreview) child;
            }
        }
        return null;
    }

    private static void drainStartedServices() {
        while (shadowOf(TestHost.app()).getNextStartedService() != null) {
        }
    }

    @Test
    public void asksForThePhotosAndScansThemOnceGranted() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        open();
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        drainStartedServices();

        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(TestHost.app()).peekNextStartedService();
        assertEquals(FileIntentservice.class.getName(), scan.getComponent().getClassName());
        assertEquals(0, scan.getIntExtra(Constants.EXTRA_DRAWCORE_ORDER, -1));
        SettingPreview preview = preview();
        TestHost.waitUntil("the preview drawing the photo", 10000,
                () -> preview.mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_READY_TO_NEXT_SCENARIO, 0) != 0);
    }

    @Test
    public void coinItemPlaysTheAdAndCreditsTheReward() throws Exception {
        open();
        TestHost.runFor(100);
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_coin).isVisible());

        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_coin));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(TestHost.app().getString(R.string.menu_get_pp_coin_message, Constants.INITIAL_PP_COIN_NUMBER),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestHost.runFor(100);

        int coins = Constants.INITIAL_PP_COIN_NUMBER + RewardedVideoAd.REWARD_AMOUNT;
        assertEquals(coins, Constants.getCurrentPPCoins(TestHost.app(), (android.content.SharedPreferences) null));
        assertEquals(TestHost.app().getString(R.string.menu_get_pp_coin_success, RewardedVideoAd.REWARD_AMOUNT, coins),
                ShadowToast.getTextOfLatestToast());
        // The next ad is loaded for the next time.
        menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.menu_coin).isVisible());
    }

    @Test
    public void typingThePassTurnsDebugDrawingOn() throws Exception {
        open();
        assertFalse(Constants.DEBUG);
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(Constants.SECRET_PASS.toCharArray())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mActivity.onKeyDown(event.getKeyCode(), event);
            }
        }
        TestHost.waitUntil("debug drawing", 5000, () -> Constants.DEBUG);
    }
}
