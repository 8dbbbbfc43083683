/*
 * Shows the settings preview full screen on its own for one draw-core instance, picked by the
 * "key_pref_order" extra (0 when the extra or the intent is missing). It keeps the screen on and
 * releases the preview when the activity is destroyed.
 */
package com.melviren.livewallpaper.debug;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.melviren.livewallpaper.SettingPreview;

public class FullscreenDebugActivity extends Activity {
    private SettingPreview mSettingPreview = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        int order = 0;
        if (intent != null) {
            order = intent.getIntExtra("key_pref_order", 0);
        }
        mSettingPreview = new SettingPreview(this, order);

        setContentView(mSettingPreview);
        // Keep screen on at any time
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Override
    protected void onDestroy() {
        if (mSettingPreview != null) {
            mSettingPreview.release();
        }

        super.onDestroy();
    }
}
