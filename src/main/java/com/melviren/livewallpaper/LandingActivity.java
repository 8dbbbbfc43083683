/*
 * Activity with no behaviour of its own beyond the platform base class.
 */
package com.melviren.livewallpaper;

import android.app.Activity;

public class LandingActivity extends Activity {
}
