/*
 * Hosts the file-source settings of one draw-core instance: the "key_pref_order" extra picks the
 * shared preferences file, and the activity stores that file's name before committing the fragment
 * that reads it. The fragment binds to that file, listens for changes while it lives, and
 * broadcasts every changed key together with the order. Tapping the image-folders entry opens
 * FolderChooseActivity for the same order. A change to that entry offers to switch the file source
 * to the customized folders.
 */
package com.melviren.livewallpaper.filesource;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.settings.LiveWallpaperSettings;
import com.melviren.livewallpaper.util.AnalysisUtils;
import com.melviren.livewallpaper.util.PermissionUtils;

public class FileSourceMainActivity extends PreferenceActivity {

    private int mOrder = 0;
    private AnalysisUtils mAnalysisUtils = null;
    String mCurrentSharePreferenceName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A permission request's result is forwarded to PermissionUtils by
        // onRequestPermissionsResult below.
        PermissionUtils.checkPermission(this);

        Intent intent = getIntent();
        mOrder = 0;
        if (intent != null) {
            mOrder = intent.getIntExtra("key_pref_order", 0);
        }
        mAnalysisUtils = new AnalysisUtils(this, mOrder);

        // Set before the fragment is committed, since the fragment's onCreate reads it through
        // getActivity().
        mCurrentSharePreferenceName = Constants.getSharedPreferencesName(mOrder);
        MyPreferenceFragment fragment = new MyPreferenceFragment();
        getFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    public static class MyPreferenceFragment extends PreferenceFragment implements
            SharedPreferences.OnSharedPreferenceChangeListener {

        SharedPreferences mSharedPreferences;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The cast means this fragment works only when hosted by FileSourceMainActivity.
            final FileSourceMainActivity parent = (FileSourceMainActivity) getActivity();

            // The name must be set before getSharedPreferences, or the manager returns the default
            // file and the listener is attached to the wrong one.
            getPreferenceManager().setSharedPreferencesName(parent.mCurrentSharePreferenceName);
            mSharedPreferences = getPreferenceManager().getSharedPreferences();
            // Registered here and removed in onDestroy, so the listener lives exactly as long as
            // the fragment.
            mSharedPreferences.registerOnSharedPreferenceChangeListener(this);

            addPreferencesFromResource(R.xml.livewallpaper_settings_filesource);

            Preference pref = findPreference("pref_customize_image_folders");

            if (pref != null) {
                pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference clickpreference) {

                        Intent activity = new Intent();
                        activity.setClassName(getActivity(), FolderChooseActivity.class.getName());
                        // The order goes under "extra_drawcore_order", a different key from the
                        // "key_pref_order" this activity reads.
                        activity.putExtra("extra_drawcore_order", parent.mOrder);
                        getActivity().startActivity(activity);

                        return true;
                    }
                });
            }
        }

        @Override
        public void onDestroy() {
            mSharedPreferences.unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Choosing OK in the dialog below changes "pref_file_source_selection", which also
            // arrives here but does not match this key, so it is only broadcast and the dialog
            // does not reopen.
            if ("pref_customize_image_folders".equals(key)) {
                updateContent();
            }
            // The draw cores hear of every change, also when no settings screen is open to tell
            // them.
            LiveWallpaperSettings.broadcastPrefChanged(getActivity(),
                    ((FileSourceMainActivity) getActivity()).mOrder, key);
        }

        private void updateContent() {
            // The selection is stored as a numeric string. "2" is both the default and the value
            // the dialog writes, so with nothing saved no dialog appears; Integer.valueOf throws
            // on non-numeric text.
            String source = mSharedPreferences.getString("pref_file_source_selection", "2");
            int sourceID = Integer.valueOf(source);
            // Offer to switch the file source to the customized folders
            if (sourceID != 2) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.settings_file_source_customize_dlg_title);
                builder.setMessage(R.string.settings_file_source_customize_dlg_message);

                builder.setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // apply() writes to disk later but updates the in-memory value at
                                // once and notifies listeners, so onSharedPreferenceChanged
                                // broadcasts the new selection.
                                if (mSharedPreferences != null) {
                                    mSharedPreferences
                                            .edit()
                                            .putString(
                                                    "pref_file_source_selection",
                                                    "2")
                                            .apply();

                                }
                            }
                        });

                // Cancel leaves the file-source selection as it was.
                builder.setNegativeButton(android.R.string.cancel, null);
                AlertDialog dlg = builder.create();
                dlg.show();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        PermissionUtils.onRequestPermissionsResult(this, requestCode, permissions, grantResults);
    }

}
