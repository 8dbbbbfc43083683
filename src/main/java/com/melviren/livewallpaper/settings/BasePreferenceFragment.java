/*
 * A preferences page that loads one of three XML screens, chosen by the "target_fragment"
 * argument, bound to the preferences file named by the hosting LiveWallpaperSettings. The draw and
 * animation screens also ask the host to add a preview behind them. While the fragment lives it
 * listens for changes and, whenever "pref_draw_type" changes, works out again which
 * draw-type-dependent options are enabled.
 */
package com.melviren.livewallpaper.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.util.Log;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.util.DrawCore;
import com.melviren.livewallpaper.util.DrawTypeDefaultPara;

public class BasePreferenceFragment extends PreferenceFragment implements
        SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = BasePreferenceFragment.class.getSimpleName();
    public static final String TARGET_FRAGMENT = "target_fragment";
    public static final String FRAGMENT_DRAW = "draw";
    public static final String FRAGMENT_ANIMATION = "animation";
    public static final String FRAGMENT_FILE = "file";

    protected SharedPreferences mSharedPreferences;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be LiveWallpaperSettings, whose
        // mCurrentSharePreferenceName must already be set.
        LiveWallpaperSettings parent = (LiveWallpaperSettings) getActivity();

        getPreferenceManager().setSharedPreferencesName(parent.mCurrentSharePreferenceName);
        mSharedPreferences = getPreferenceManager().getSharedPreferences();
        mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

        int xmlResource = 0;
        // getArguments() must be non-null, so the fragment has to be created with an arguments
        // bundle.
        String target = getArguments().getString(TARGET_FRAGMENT);
        if (FRAGMENT_DRAW.equals(target)) {
            xmlResource = R.xml.livewallpaper_settings_draw;
            parent.createPreview();
        } else if (FRAGMENT_ANIMATION.equals(target)) {
            xmlResource = R.xml.livewallpaper_settings_animation;
            parent.createPreview();
        } else if (FRAGMENT_FILE.equals(target)) {
            xmlResource = R.xml.livewallpaper_settings_file;
        }
        // An unknown or missing target logs and returns after the listener was registered.
        // onDestroy still unregisters it, and later updateContent calls find no preferences and
        // change nothing.
        if (xmlResource == 0) {
            Log.e(TAG, "Can't find xml resource for fragment : " + target);
            return;
        }
        addPreferencesFromResource(xmlResource);

        updateContent();

        // Release builds drop the three debug-only entries, and each is removed only if the loaded
        // screen contains it.
        if (!Constants.DEBUG) {
            Preference pref = findPreference("pref_transaction_in_time");
            if (pref != null) {
                getPreferenceScreen().removePreference(pref);
            }

            pref = findPreference("pref_transaction_time");
            if (pref != null) {
                getPreferenceScreen().removePreference(pref);
            }

            pref = findPreference("pref_enable_debug");
            if (pref != null) {
                getPreferenceScreen().removePreference(pref);
            }
        }
    }

    @Override
    public void onDestroy() {
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
        super.onDestroy();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {

        if ("pref_draw_type".equals(key)) {
            updateContent();
        }
    }

    private void updateContent() {
        // The draw type is stored as a numeric string, defaulting to the basic type's value;
        // Integer.valueOf throws if the stored text is not a number.
        String value = mSharedPreferences.getString("pref_draw_type",
                DrawTypeDefaultPara.DrawType.basic.getValueString());
        int drawType = Integer.valueOf(value);

        Preference pref = findPreference("pref_image_number");
        if (pref != null) {
            // Image-number and chaos entries stay listed but are greyed out for draw types that do
            // not use them.
            boolean enable = DrawCore.PreferenceTracker.isNeedImageNumberOption(drawType);
            pref.setEnabled(enable);
        }

        pref = findPreference("pref_chaos");
        if (pref != null) {
            boolean enable = DrawCore.PreferenceTracker.isNeedChaosOption(drawType);
            pref.setEnabled(enable);
        }
    }

}
