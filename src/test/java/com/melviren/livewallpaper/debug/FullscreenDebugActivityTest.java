/*
 * One test follows the debug entry of the order-1 settings to FullscreenDebugActivity. With
 * Constants.DEBUG on, calling the pref_fullscreen_activity click listener starts that activity,
 * which is then built from the recorded intent. Its SettingPreview must draw with order 1's
 * preferences, its window must keep the screen on, and closing it must clear the preview's
 * DrawCore.
 */
package com.melviren.livewallpaper.debug;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.ViewGroup;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.SettingPreview;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class FullscreenDebugActivityTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void debugEntryOpensThePreviewOfTheOrderFullScreenUntilClosed() {
        Constants.DEBUG = true;
        // Order 1 draws without shading.
        Constants.getSharedPreferences(TestHost.app(), 1).edit().putBoolean(Constants.PREF_KEY_SHADING, false).commit();
        ActivityController<LiveWallpaperSettings> settings = Robolectric.buildActivity(LiveWallpaperSettings.class,
                new Intent(TestHost.app(), LiveWallpaperSettings.class).putExtra(Constants.KEY_PREF_ORDER, 1)).setup();
        Preference entry = ((PreferenceFragment) settings.get().getFragmentManager().findFragmentById(android.R.id.content))
                .findPreference("pref_fullscreen_activity");
        // The click listener is called directly; Robolectric records the activity start it makes.
        entry.getOnPreferenceClickListener().onPreferenceClick(entry);
        Intent intent = shadowOf(TestHost.app()).getNextStartedActivity();
        assertEquals(FullscreenDebugActivity.class.getName(), intent.getComponent().getClassName());

        ActivityController<FullscreenDebugActivity> debug = Robolectric.buildActivity(FullscreenDebugActivity.class, intent).setup();
        ViewGroup content = debug.get().findViewById(android.R.id.content);
        SettingPreview preview = (SettingPreview) content.getChildAt(0);
        // The native helper's shading value must be 0, matching the false stored for order 1.
        assertEquals(0, preview.mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_ENABLE_SHADING, 0));
        assertTrue(shadowOf(debug.get().getWindow()).getFlag(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));

        debug.pause().stop().destroy();
        // Destroying the debug activity leaves the preview without a DrawCore.
        assertNull(preview.mDrawCore);
        settings.pause().stop().destroy();
    }
}
