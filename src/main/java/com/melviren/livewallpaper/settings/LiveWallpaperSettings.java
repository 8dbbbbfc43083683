/*
 * Main settings screen for one draw-core instance, chosen by the "key_pref_order" extra, which
 * also selects the shared preferences file the fragment binds to. A live preview sits behind the
 * dimmed preferences list, and the options menu can toggle it, set the wallpaper or open an ads
 * dialog. The fragment shows the draw, animation and file settings on one page, enables or
 * disables dependent entries by draw type, and broadcasts every changed key with the order so draw
 * cores outside this screen can pick it up. When the screen is opened from the launcher and the
 * wallpaper is not set, the first back press asks whether to set it.
 */
package com.melviren.livewallpaper.settings;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.SettingPreview;
import com.melviren.livewallpaper.debug.FullscreenDebugActivity;
import com.melviren.livewallpaper.store.PurchaseActivity;
import com.melviren.livewallpaper.util.AdMobUtils;
import com.melviren.livewallpaper.util.DrawCore;
import com.melviren.livewallpaper.util.DrawTypeDefaultPara;
import com.melviren.livewallpaper.util.PermissionUtils;
import com.melviren.livewallpaper.util.WallpaperUtils;

import java.util.Locale;

public class LiveWallpaperSettings extends PreferenceActivity {
    private static final String TAG = LiveWallpaperSettings.class.getSimpleName();

    private int mOrder = 0;
    private SettingPreview mSettingPreview = null;
    private AdMobUtils mAdMobUtils = null;
    private PurchaseActivity.PasswordUtil mPasswordUtil;
    /**
     * True only when the activity was started with ACTION_MAIN; it gates the set-wallpaper menu
     * item and the back-press prompt.
     */
    private boolean mIsFromLauncher = false;
    // Records that the prompt dialog was shown, so it is shown only once.
    private boolean mPromptShown = false;

    String mCurrentSharePreferenceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        mOrder = 0;
        if (intent != null) {
            mOrder = intent.getIntExtra("key_pref_order", 0);
            String action = intent.getAction();
            if (Intent.ACTION_MAIN.equals(action)) {
                mIsFromLauncher = true;
            }
        }
        // Must be set before super.onCreate, which restores a saved fragment, and before the
        // fragment is committed; the fragment's onCreate reads it from this activity.
        mCurrentSharePreferenceName = Constants.getSharedPreferencesName(mOrder);
        super.onCreate(savedInstanceState);

        PermissionUtils.checkPermission(this);

        MyPreferenceFragment fragment = new MyPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();

        createPreview();
        mPasswordUtil = new PurchaseActivity.PasswordUtil(this);
        // The status argument is ignored: any ad-status change just rebuilds the menu, so the coin
        // item's visibility follows isLoaded().
        mAdMobUtils = new AdMobUtils(this, status -> invalidateOptionsMenu());
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Every key goes to the password helper first; its result is ignored and normal key
        // handling always follows.
        mPasswordUtil.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        // The first back press in the launcher case with no wallpaper set shows the prompt and
        // sets the flag, and the next back press falls through and leaves. In the dialog, OK
        // starts setting the wallpaper and No finishes the activity.
        if (mIsFromLauncher && !WallpaperUtils.isWallpaperSet(this) && !mPromptShown) {
            showPromptDialog();
            mPromptShown = true;
        } else {
            super.onBackPressed();
        }
    }

    private void showPromptDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.prompt_dialog_title);
        builder.setMessage(R.string.prompt_dialog_message);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                WallpaperUtils.setWallpaper(LiveWallpaperSettings.this);
            }
        });
        builder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                LiveWallpaperSettings.this.finish();
            }
        });
        builder.create().show();
    }

    /**
     * Adds a dim mask and then a new preview, both at index 0 of the content frame, so the final
     * order is preview at the bottom, then the mask, then the preferences list on top. Alpha 130
     * out of 255 darkens the preview by about half. Each call adds a new pair, and mSettingPreview
     * then refers to the newest preview.
     */
    public void createPreview() {
        FrameLayout frameLayout = findViewById(android.R.id.content);
        View mask = new View(this);
        mask.setBackgroundColor(Color.argb(130, 0, 0, 0));
        frameLayout.addView(mask, 0);
        mask.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));

        mSettingPreview = new SettingPreview(this, mOrder);
        frameLayout.addView(mSettingPreview, 0);
    }

    @Override
    protected void onPause() {
        if (mAdMobUtils != null) {
            mAdMobUtils.onPause();
        }
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Rebuilds the menu on every return, so the set-wallpaper item disappears once the
        // wallpaper has been set meanwhile.
        invalidateOptionsMenu();
        if (mAdMobUtils != null) {
            mAdMobUtils.onResume();
        }
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        if (mSettingPreview != null) {
            mSettingPreview.release();
        }

        if (mAdMobUtils != null) {
            mAdMobUtils.onDestroy();
        }

        super.onDestroy();
    }

    /**
     * Sends the changed key and the instance order only to receivers in this app's package,
     * because setPackage restricts delivery. FileSourceMainActivity uses it as well.
     */
    public static void broadcastPrefChanged(Context context, int order, String prefkey) {
        Intent intent = new Intent("com.melviren.wallpaper.setting_changed");
        intent.putExtra("pref_key", prefkey);
        intent.putExtra("extra_drawcore_order", order);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.setting_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (mSettingPreview != null) {
            MenuItem item = menu.findItem(R.id.menu_preview);
            Drawable drawable = null;
            // The icon shows the preview's current state: icon_preview when visible,
            // icon_preview_off when GONE or INVISIBLE.
            if (mSettingPreview.getVisibility() == View.VISIBLE) {
                drawable = getResources().getDrawable(R.drawable.icon_preview);

            } else {
                drawable = getResources().getDrawable(R.drawable.icon_preview_off);
            }
            item.setIcon(drawable);
        }

        MenuItem item = menu.findItem(R.id.menu_set);
        // Shown only while the launcher case holds and no wallpaper is set; this is checked again
        // each time the menu is prepared.
        item.setVisible(mIsFromLauncher && !WallpaperUtils.isWallpaperSet(this));

        item = menu.findItem(R.id.menu_coin);
        item.setVisible(mAdMobUtils != null && mAdMobUtils.isLoaded());

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.menu_set) {
            WallpaperUtils.setWallpaper(this);

        } else if (id == R.id.menu_preview) {
            if (mSettingPreview != null) {
                // Toggles between VISIBLE and GONE, then rebuilds the menu so onPrepareOptionsMenu
                // swaps the icon.
                int visibility = mSettingPreview.getVisibility() == View.VISIBLE ? View.GONE
                        : View.VISIBLE;
                mSettingPreview.setVisibility(visibility);
                invalidateOptionsMenu();
            }

        } else if (id == R.id.menu_coin) {
            if (mAdMobUtils != null) {
                mAdMobUtils.openADSDlg();
            }
        }
        // Every selection also goes to the superclass, whether or not it was handled above.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,
            int[] grantResults) {

        if (PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults)) {
            // Permission was granted, so set the image folders again and restart drawing.
            mSettingPreview.mDrawCore.setImageFolder();
            mSettingPreview.mDrawCore.mNativeHelper.getAndSetValueInt(Constants.ACTION_CLEAR_ALL_UNUSED_IMAGE, 1);
            mSettingPreview.mDrawCore.forceRestartDraw();
        }
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        LiveWallpaperSettings mParent;
        SharedPreferences mSharedPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            // Kept as a field so the click listeners and the change listener can reach the host;
            // it is cleared in onDestroy.
            mParent = (LiveWallpaperSettings) getActivity();

            // Setting the name before getSharedPreferences makes the manager return this
            // instance's file rather than the default one.
            getPreferenceManager().setSharedPreferencesName(mParent.mCurrentSharePreferenceName);
            mSharedPreferences = getPreferenceManager().getSharedPreferences();
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

            Constants.whatsNew(mSharedPreferences, getActivity());

            // The three XML screens are appended into one page, in this order.
            addPreferencesFromResource(R.xml.livewallpaper_settings_draw);
            addPreferencesFromResource(R.xml.livewallpaper_settings_animation);
            addPreferencesFromResource(R.xml.livewallpaper_settings_file);

            // There is no null check here, so "pref_filesource" must exist in one of the three
            // screens or this call throws.
            findPreference("pref_filesource").setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DrawCore.goToFileSourceSelection(mParent, mParent.mOrder);
                            return true;
                        }
                    });

            // Runs before the debug screen is added, so it only touches entries from the three
            // main screens.
            updateContent();

            if (Constants.DEBUG) {
                addPreferencesFromResource(R.xml.livewallpaper_debug);
                // "pref_fullscreen_activity" must be present in livewallpaper_debug, since the
                // result is used unchecked.
                Preference pref = findPreference("pref_fullscreen_activity");
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Intent intent = new Intent();
                        intent.setClassName(mParent, FullscreenDebugActivity.class.getName());
                        // CLEAR_TOP closes any activities above an existing
                        // FullscreenDebugActivity in the task rather than adding a second copy on
                        // top.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("key_pref_order", mParent.mOrder);
                        mParent.startActivity(intent);
                        return true;
                    }
                });
            }
        }

        @Override
        public void onDestroy() {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
            // Nulled so the fragment keeps no reference to the destroyed activity; the broadcast
            // path checks for null.
            mParent = null;
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String prefKey) {
            // Every key is broadcast, not only the draw type. The custom freeze-time input writes
            // two keys, so it sends "pref_freeze_time_customize" and then "pref_freeze_time".
            if ("pref_draw_type".equals(prefKey)) {
                updateContent();
            }

            if (mParent != null) {
                broadcastPrefChanged(mParent, mParent.mOrder, prefKey);
            }
        }

        private void updateContent() {
            String value = mSharedPreferences.getString("pref_draw_type",
                    DrawTypeDefaultPara.DrawType.basic.getValueString());
            int drawType = Integer.valueOf(value);

            Preference pref = findPreference("pref_image_number");
            if (pref != null) {
                boolean enable = DrawCore.PreferenceTracker.isNeedImageNumberOption(drawType);
                pref.setEnabled(enable);
            }

            pref = findPreference("pref_chaos");
            if (pref != null) {
                boolean enable = DrawCore.PreferenceTracker.isNeedChaosOption(drawType);
                pref.setEnabled(enable);
            }

            // Camera movement and parallax apply only to 3D draw types, so both share the is3DType
            // check.
            pref = findPreference("pref_camera_movement");
            if (pref != null) {
                boolean enable = DrawCore.PreferenceTracker.is3DType(drawType);
                pref.setEnabled(enable);
            }

            pref = findPreference("pref_parallax");
            if (pref != null) {
                boolean enable = DrawCore.PreferenceTracker.is3DType(drawType);
                pref.setEnabled(enable);
            }

            pref = findPreference("pref_freeze_time");
            if (pref != null) {
                // Show the current freeze time as summary.
                updateFreezeTimeUI(pref);

                final Preference freezeTimePref =  pref;
                // setOnPreferenceClickListener replaces the previous listener, so running
                // updateContent again on each draw-type change still leaves a single listener.
                pref.setOnPreferenceClickListener(preference -> {

                    // The dialog opens with the stored index checked; the default is "2", so the
                    // third entry is preselected when nothing is saved.
                    int index = Integer.valueOf(mSharedPreferences.getString(
                            "pref_freeze_time",
                            "2"));

                    String[] freezeSets = getResources().getStringArray(R.array.freeze_sets);
                    final String prefKey = "pref_freeze_time_customize";
                    int customizeTime = Constants.getCustomizeFreezeTime(mSharedPreferences);
                    // The last label is rebuilt with the saved custom time so the list shows the
                    // current value.
                    freezeSets[freezeSets.length - 1] = getString(
                            R.string.settings_freeze_time_customize, customizeTime);

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.settings_freeze_time);
                    builder.setSingleChoiceItems(freezeSets, index,
                            (dialog, which) -> {

                                // Position 5 is the custom choice; it lines up with the relabelled
                                // last entry when freeze_sets has six items.
                                if (which == 5) {
                                    // Customize freeze time, pop up dialog for user input.
                                    AlertDialog.Builder inputBuilder = new AlertDialog.Builder(getActivity());
                                    inputBuilder.setTitle(
                                            R.string.settings_freeze_time_customize_dlg_title);

                                    LayoutInflater inflater = LayoutInflater.from(getActivity());
                                    View rootView = inflater.inflate(R.layout.customize_freeze, null);
                                    final EditText inputText = rootView.findViewById(R.id.input);
                                    // Locale.US keeps the digits ASCII, so Integer.parseInt can
                                    // read them back.
                                    inputText.setText(String.format(Locale.US, "%d", customizeTime));

                                    inputBuilder.setPositiveButton(android.R.string.ok, (inputDialog, inputButton) -> {
                                        try {
                                            int inputTime =
                                                    Integer.parseInt(inputText.getText().toString());
                                            // The custom time is saved before the index, so when
                                            // the index change is seen the new time is already
                                            // stored; updateFreezeTimeUI then shows both.
                                            mSharedPreferences
                                                    .edit()
                                                    .putInt(prefKey, inputTime)
                                                    .apply();

                                            mSharedPreferences
                                                    .edit()
                                                    .putString("pref_freeze_time",
                                                            String.format(Locale.US, "%d", which))
                                                    .apply();

                                            updateFreezeTimeUI(freezeTimePref);
                                        } catch (Exception e) {
                                            // Invalid input is ignored.
                                        }
                                    });

                                    inputBuilder.setNegativeButton(android.R.string.cancel, null);
                                    inputBuilder.setView(rootView);
                                    inputBuilder.create().show();
                                } else {
                                    // The index is stored as a decimal string; for example,
                                    // picking the fourth entry stores "3".
                                    mSharedPreferences
                                            .edit()
                                            .putString("pref_freeze_time",
                                                    String.format(Locale.US, "%d", which))
                                            .apply();

                                    updateFreezeTimeUI(freezeTimePref);
                                }
                                // The list closes on any pick, including the custom one, so
                                // cancelling the input dialog leaves the stored choice unchanged.
                                dialog.dismiss();
                            });

                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.create().show();
                    return true;
                });
            }
        }

        /**
         * The summary is the label at the stored index, with the last label replaced by the custom
         * time; with the default "2" it is the third entry. The stored index must lie within the
         * array, or the lookup throws.
         */
        void updateFreezeTimeUI(Preference pref) {
            int index = Integer.valueOf(mSharedPreferences.getString("pref_freeze_time",
                    "2"));

            String[] freezeSets = getResources().getStringArray(R.array.freeze_sets);
            int customizeTime = Constants.getCustomizeFreezeTime(mSharedPreferences);
            freezeSets[freezeSets.length - 1] = getString(
                    R.string.settings_freeze_time_customize, customizeTime);

            pref.setSummary(freezeSets[index]);
        }
    }
}
