/*
 * Tests FileSourceMainActivity and FolderChooseActivity: reaching them from the settings or from
 * the wallpaper's double tap, and what choosing folders changes. start checks that an intent names
 * the expected class, builds that activity and keeps its controller, so tearDown closes every
 * activity before destroying the engine. click calls a preference's click listener and returns the
 * next activity start that Robolectric recorded.
 */
package com.melviren.livewallpaper.filesource;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.service.wallpaper.WallpaperService;
import android.widget.ListView;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.SurfaceShadow;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;
import com.melviren.livewallpaper.util.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SurfaceShadow.class)
public class FileSourceMainActivityTest {
    private final ArrayList<ActivityController<?>> mControllers = new ArrayList<>();
    private WallpaperService.Engine mEngine;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : mControllers) {
            controller.pause().stop().destroy();
        }
        if (mEngine != null) {
            mEngine.onDestroy();
        }
    }

    /**
     * A start aimed at the wrong class fails here, before the wrong activity is built.
     */
    private <T extends Activity> T start(Class<T> type, Intent intent) {
        assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        mControllers.add(controller);
        return controller.get();
    }

    /**
     * Clicks the entry and returns the activity that it starts.
     */
    private static Intent click(Activity activity, String key) {
        Preference preference = ((PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content)).findPreference(key);
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
        // getNextStartedActivity takes the recorded start off the queue and gives null if there is
        // none.
        return shadowOf(TestHost.app()).getNextStartedActivity();
    }

    @Test
    public void changedFoldersOfferToSwitchTheSourceToThem() throws Exception {
        android.content.SharedPreferences prefs = Constants.getSharedPreferences(TestHost.app(), 1);
        // Source type "0" for order 1 before the settings start, so choosing folders has something
        // to switch away from.
        prefs.edit().putString(Constants.PREF_KEY_IMAGE_SOURCE_TYPE, "0").commit();
        LiveWallpaperSettings settings = start(LiveWallpaperSettings.class,
                new Intent(TestHost.app(), LiveWallpaperSettings.class).putExtra(Constants.KEY_PREF_ORDER, 1));
        FileSourceMainActivity fileSource = start(FileSourceMainActivity.class, click(settings, "pref_filesource"));
        Intent chooser = click(fileSource, Constants.PREF_KEY_CUSTOMIZED_IMAGE_FOLDERS);
        assertEquals(FolderChooseActivity.class.getName(), chooser.getComponent().getClassName());
        // The chooser must carry order 1 on in its intent.
        assertEquals(1, chooser.getIntExtra(Constants.EXTRA_DRAWCORE_ORDER, -1));
        // Clears earlier dialogs, so the latest dialog is the offer made below.
        ShadowAlertDialog.reset();

        // Storing folders while the source is "0" must bring up the switch offer.
        FileUtils.setCustomizedSourceFoldersToPref(new ArrayList<>(Arrays.asList(TestHost.storageFolder("Pictures"))), fileSource, 1);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(fileSource.getString(R.string.settings_file_source_customize_dlg_message), shadowOf(offer).getMessage().toString());
        TestHost.press(offer, DialogInterface.BUTTON_POSITIVE);
        // Accepting the offer sets the source type to "2".
        assertEquals("2", prefs.getString(Constants.PREF_KEY_IMAGE_SOURCE_TYPE, null));

        // Already on the chosen folders: nothing to offer.
        ShadowAlertDialog.reset();
        FileUtils.setCustomizedSourceFoldersToPref(new ArrayList<>(Arrays.asList(TestHost.storageFolder("Camera"))), fileSource, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void foldersChosenFromTheWallpaperReachIt() throws Exception {
        File pictures = TestHost.storageFolder("Pictures");
        // The photo lies in a storage folder the chooser scans, not in DCIM, so the wallpaper
        // starts with no photo.
        TestHost.photo(pictures, "green_photo.jpg", Color.GREEN, 60, 100);
        // The customised freeze time, 1 s, so that the warning soon gives way.
        Constants.getSharedPreferences(TestHost.app(), 0).edit()
                .putString(Constants.PREF_KEY_FREEZE_TIME, "5")
                .putInt(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE, 1).apply();
        mEngine = TestHost.startWallpaper(120, 200);
        // No photo in DCIM: the warning image, a red square.
        TestHost.waitUntil("the warning image", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), Color.RED));

        // A double tap while the warning shows must open FileSourceMainActivity, the next recorded
        // start.
        TestHost.doubleTap(mEngine, 60, 100);
        FileSourceMainActivity fileSource = start(FileSourceMainActivity.class, shadowOf(TestHost.app()).getNextStartedActivity());
        FolderChooseActivity chooser = start(FolderChooseActivity.class, click(fileSource, Constants.PREF_KEY_CUSTOMIZED_IMAGE_FOLDERS));
        ListView list = chooser.findViewById(R.id.list);
        // The folder list's adapter is set later, so the test waits while the looper runs.
        TestHost.waitUntil("the folder list", 5000, () -> list.getAdapter() != null);
        // Ticks the checkbox of the first listed folder, then confirms through the action bar's
        // custom view; the chooser must finish.
        list.getAdapter().getView(0, null, list).findViewById(R.id.checkbox).performClick();
        chooser.getActionBar().getCustomView().findViewById(R.id.confirm).performClick();
        assertTrue(chooser.isFinishing());

        // The wallpaper must then show the green photo from the chosen folder.
        TestHost.waitUntil("the chosen photo on the wallpaper", 10000, () -> TestHost.near(TestHost.lastFrameCentre(), Color.GREEN));
    }
}
