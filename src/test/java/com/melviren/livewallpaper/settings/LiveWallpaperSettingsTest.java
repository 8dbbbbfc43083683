/*
 * Drives LiveWallpaperSettings under Robolectric, launched as the launcher would launch it, and
 * checks its preference fragment, options menu, dialogs and live preview. The preview is a
 * SettingPreview placed in the content view beside the fragment. Tests reach its draw core's
 * NativeHelper to see which values the settings pushed down. Menus are built by hand through the
 * create and prepare callbacks, so each call to menu reflects the state at that moment. Dialogs
 * are read from ShadowAlertDialog's latest dialog. tearDown destroys the controller from the last
 * open, so every test opens the activity.
 */
package com.melviren.livewallpaper.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.LiveWallpaperService;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.SettingPreview;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.db.FileIntentservice;
import com.melviren.livewallpaper.util.DrawTypeDefaultPara;
import com.melviren.livewallpaper.util.NativeHelper;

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
        // Uses the main action with the launcher category, the same intent a launcher icon sends.
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        mController = Robolectric.buildActivity(LiveWallpaperSettings.class, intent).setup();
        mActivity = mController.get();
    }

    private SettingPreview preview() {
        // Scans the content view's children instead of taking a fixed index, and returns null when
        // no preview is attached.
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            View child = content.getChildAt(i);
            if (child instanceof SettingPreview) {
                return (SettingPreview) child;
            }
        }
        return null;
    }

    private PreferenceFragment fragment() {
        // The preference fragment lives in android.R.id.content, the same container that holds the
        // preview.
        return (PreferenceFragment) mActivity.getFragmentManager().findFragmentById(android.R.id.content);
    }

    private static void click(Preference preference) {
        // Calls the preference's click listener directly, so the preference must have a listener
        // set; a null listener throws NullPointerException here.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    private Menu menu() {
        // onPrepareOptionsMenu runs after onCreateOptionsMenu so that visibility and icons reflect
        // the current state. A fresh menu is built on each call, which is why tests call menu()
        // again to read an icon that has changed.
        Menu menu = new RoboMenu(mActivity);
        mActivity.onCreateOptionsMenu(menu);
        mActivity.onPrepareOptionsMenu(menu);
        return menu;
    }

    private static void assertOpensThePicker(Intent intent) {
        // The picker intent must name this app's LiveWallpaperService as the live wallpaper
        // component.
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
        assertEquals(new ComponentName(TestHost.app(), LiveWallpaperService.class),
                intent.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
    }

    private static void drainStartedServices() {
        // getNextStartedService both returns and removes the next queued service, so the empty
        // loop clears them all. Later checks then see only services started after this point.
        while (shadowOf(TestHost.app()).getNextStartedService() != null) {
        }
    }

    @Test
    public void showsTheSectionsOverThePreviewWithTheOptionsOfTheDrawType() {
        open();
        ViewGroup content = mActivity.findViewById(android.R.id.content);
        // The preview is child 0 of the content view, so the fragment is laid over it.
        assertTrue(content.getChildAt(0) instanceof SettingPreview);
        assertNotNull(fragment().findPreference(Constants.PREF_KEY_DRAW_TYPE));
        assertNotNull(fragment().findPreference(Constants.PREF_KEY_ANIMA_TIME));
        assertNotNull(fragment().findPreference(Constants.PREF_KEY_SORT));
        // No debug section unless debugging.
        assertNull(fragment().findPreference("pref_fullscreen_activity"));

        // Camera movement starts disabled and becomes enabled once the draw type is set to
        // journey3d, so its enabled state follows the draw type preference.
        Preference cameraMovement = fragment().findPreference(Constants.PREF_KEY_CAMERA_MOVEMENT);
        assertFalse(cameraMovement.isEnabled());
        ((ListPreference) fragment().findPreference(Constants.PREF_KEY_DRAW_TYPE))
                .setValue(DrawTypeDefaultPara.DrawType.journey3d.getValueString());
        assertTrue(cameraMovement.isEnabled());
    }

    @Test
    public void whatsNewShowsUntilOkIsPressed() {
        open();
        // On a fresh start, the first dialog is the what's-new message. Pressing its negative
        // button records it, so the second launch shows no dialog.
        AlertDialog whatsNew = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.dlg_whats_new_content_15), shadowOf(whatsNew).getMessage().toString());
        TestHost.press(whatsNew, DialogInterface.BUTTON_NEGATIVE);
        mController.pause().stop().destroy();

        // Clears the shadow's dialog record so the null check sees only dialogs from the second
        // launch.
        ShadowAlertDialog.reset();
        open();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void changedSettingReachesThePreviewsDrawCore() throws Exception {
        open();
        NativeHelper nativeHelper = preview().mDrawCore.mNativeHelper;
        // With shading on, the first read returns 1. The same call later returns 0, which shows
        // the unchecked preference reached the native side.
        assertEquals(1, nativeHelper.getAndSetValueInt(Constants.ACTION_ENABLE_SHADING, 1));

        ((CheckBoxPreference) fragment().findPreference(Constants.PREF_KEY_SHADING)).setChecked(false);
        // Runs the work that the change posted on the main looper before reading the value back.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, nativeHelper.getAndSetValueInt(Constants.ACTION_ENABLE_SHADING, 1));
    }

    @Test
    public void freezeTimeStoresThePickedEntryOrACustomNumberOfSeconds() {
        open();
        android.content.SharedPreferences prefs = Constants.getSharedPreferences(TestHost.app(), 0);
        Preference freezeTime = fragment().findPreference(Constants.PREF_KEY_FREEZE_TIME);
        click(freezeTime);
        // Item 3 of the freeze list is stored as the string "3", and the summary becomes entry 3
        // of freeze_sets.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("3", prefs.getString(Constants.PREF_KEY_FREEZE_TIME, null));
        assertEquals(mActivity.getResources().getStringArray(R.array.freeze_sets)[3], freezeTime.getSummary());

        click(freezeTime);
        // Item 5 opens a second dialog with a number field prefilled with 30. Entering 90 stores
        // the index "5" and the int 90 under the customize key, and the summary then shows 90.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText seconds = dialog.findViewById(R.id.input);
        assertEquals("30", seconds.getText().toString());
        seconds.setText("90");
        TestHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertEquals("5", prefs.getString(Constants.PREF_KEY_FREEZE_TIME, null));
        assertEquals(90, prefs.getInt(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE, 0));
        assertEquals(mActivity.getString(R.string.settings_freeze_time_customize, 90), freezeTime.getSummary());
    }

    @Test
    public void customFreezeTimeIgnoresANonNumber() {
        open();
        android.content.SharedPreferences prefs = Constants.getSharedPreferences(TestHost.app(), 0);
        click(fragment().findPreference(Constants.PREF_KEY_FREEZE_TIME));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(5);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.input)).setText("ten");
        // A non-number such as "ten" is dropped, so neither the index nor the custom seconds are
        // written.
        TestHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        assertNull(prefs.getString(Constants.PREF_KEY_FREEZE_TIME, null));
        assertFalse(prefs.contains(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE));
    }

    @Test
    public void backAsksOnceToSetTheWallpaperAndTheMenuOffersIt() {
        open();
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_set).isVisible());
        // The set item opens the live wallpaper picker directly.
        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_set));
        assertOpensThePicker(shadowOf(mActivity).getNextStartedActivity());

        // The first back shows the set-wallpaper prompt instead of finishing, and its positive
        // button opens the picker while keeping the activity open. The second back finishes, so
        // the prompt is shown only once.
        mActivity.onBackPressed();
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mActivity.getString(R.string.prompt_dialog_message), shadowOf(prompt).getMessage().toString());
        TestHost.press(prompt, DialogInterface.BUTTON_POSITIVE);
        assertOpensThePicker(shadowOf(mActivity).getNextStartedActivity());
        assertFalse(mActivity.isFinishing());
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void previewItemHidesAndShowsThePreview() {
        open();
        Menu menu = menu();
        // Each press toggles the preview between GONE and VISIBLE and swaps the menu icon between
        // icon_preview_off and icon_preview.
        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_preview));
        assertEquals(View.GONE, preview().getVisibility());
        assertEquals(R.drawable.icon_preview_off, shadowOf(menu().findItem(R.id.menu_preview).getIcon()).getCreatedFromResId());
        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_preview));
        assertEquals(View.VISIBLE, preview().getVisibility());
        assertEquals(R.drawable.icon_preview, shadowOf(menu().findItem(R.id.menu_preview).getIcon()).getCreatedFromResId());
    }

    @Test
    public void asksForThePhotosAndScansThemOnceGranted() throws Exception {
        TestHost.photo("green_photo.jpg", Color.GREEN, 60, 100);
        open();
        // Opening requests READ_MEDIA_IMAGES. Services started during open are drained so the
        // checks below see only what the permission result starts.
        ShadowActivity.PermissionsRequest request = shadowOf(mActivity).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_MEDIA_IMAGES, request.requestedPermissions[0]);
        drainStartedServices();

        // A denied result starts no service.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertNull(shadowOf(TestHost.app()).getNextStartedService());

        shadowOf(TestHost.app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
        // The permission is granted in the shadow app as well as reported as granted. The started
        // scan is FileIntentservice for draw core order 0, the same order whose preferences these
        // tests read.
        mActivity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        Intent scan = shadowOf(TestHost.app()).peekNextStartedService();
        assertEquals(FileIntentservice.class.getName(), scan.getComponent().getClassName());
        assertEquals(0, scan.getIntExtra(Constants.EXTRA_DRAWCORE_ORDER, -1));
        SettingPreview preview = preview();
        // Polls the preview's ready-for-next-scenario value for up to 10000 until it reads
        // nonzero, which shows the scan led to a drawn photo.
        TestHost.waitUntil("the preview drawing the photo", 10000,
                () -> preview.mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_READY_TO_NEXT_SCENARIO, 0) != 0);
    }

    @Test
    public void coinItemPlaysTheAdAndCreditsTheReward() throws Exception {
        open();
        // Lets queued work run so the rewarded ad can load; the coin item is checked as visible
        // only after that.
        TestHost.runFor(100);
        Menu menu = menu();
        assertTrue(menu.findItem(R.id.menu_coin).isVisible());

        mActivity.onOptionsItemSelected(menu.findItem(R.id.menu_coin));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The prompt quotes the starting coin count, INITIAL_PP_COIN_NUMBER.
        assertEquals(TestHost.app().getString(R.string.menu_get_pp_coin_message, Constants.INITIAL_PP_COIN_NUMBER),
                shadowOf(dialog).getMessage().toString());
        TestHost.press(dialog, DialogInterface.BUTTON_POSITIVE);
        TestHost.runFor(100);

        // The expected balance is the starting count plus one reward, INITIAL_PP_COIN_NUMBER +
        // REWARD_AMOUNT. The toast names both the reward and this new total.
        int coins = Constants.INITIAL_PP_COIN_NUMBER + RewardedVideoAd.REWARD_AMOUNT;
        // The null is cast to SharedPreferences to choose that overload of getCurrentPPCoins.
        assertEquals(coins, Constants.getCurrentPPCoins(TestHost.app(), (android.content.SharedPreferences) null));
        assertEquals(TestHost.app().getString(R.string.menu_get_pp_coin_success, RewardedVideoAd.REWARD_AMOUNT, coins),
                ShadowToast.getTextOfLatestToast());
        // The next ad is loaded for the next time.
        assertTrue(menu().findItem(R.id.menu_coin).isVisible());
    }

    @Test
    public void typingThePassTurnsDebugDrawingOn() throws Exception {
        open();
        assertFalse(Constants.DEBUG);
        // Converts each character of the pass into virtual-keyboard key events and feeds only the
        // key-down events to onKeyDown, as typing would.
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(Constants.SECRET_PASS.toCharArray())) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                mActivity.onKeyDown(event.getKeyCode(), event);
            }
        }
        // Debug mode is switched on off the test thread, so the test waits instead of asserting at
        // once.
        TestHost.waitUntil("debug drawing", 5000, () -> Constants.DEBUG);
    }
}
