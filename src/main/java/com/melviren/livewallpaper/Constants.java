/*
 * Holds the app-wide flags, preference keys, action codes and coin numbers, plus static helpers
 * that map a workspace number to its preferences store and read values from it. A workspace number
 * selects the store: NUMBER_PP_COIN (-1) picks the shared coin store, and any other number, such
 * as NUMBER_LIVEWALLPAPER (0), gets its own settings store named from a pattern. The coin and
 * freeze-time helpers come in overloads for the platform SharedPreferences and for the app's own
 * wrapper class, and both read the same keys with the same defaults. DEBUG and sVipRatio are
 * mutable static state shared by all callers, set through setDebug and setIsVIP.
 */
package com.melviren.livewallpaper;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;

public class Constants {
    private static final String TAG = "Constants";
    public static final String PKG_NAME = "com.melviren.livewallpaper";

    /**
     * Off until setDebug is called; the log calls shown here are only made while it is true.
     */
    public static boolean DEBUG;
    public static final boolean IS_COMMERCIAL = false;
    /**
     * Bit flags for the extra-info options, combined with OR: DATE is 1, LOCATION 2, FILEPATH 4
     * and SHOOTPARA 8, so date plus file path gives 5.
     */
    public static final int EXTRAINFO_LOCATION = 0x1 << 1;
    public static final int EXTRAINFO_DATE = 0x1 << 0;
    public static final int EXTRAINFO_FILEPATH = 0x1 << 2;
    public static final int EXTRAINFO_SHOOTPARA = 0x1 << 3;
    public static final String SECRET_PASS = "SECRET_PASS_PLACEHOLDER";
    public static final String EXTERNAL_STORAGE_PATH = "storage";
    /**
     * Workspace number that selects the coin store instead of a settings store; getCurrentPPCoins
     * also returns it when it has nothing to read from.
     */
    public static final int NUMBER_PP_COIN = -1;
    /**
     * Workspace number that the live wallpaper engine passes to its drawing core.
     */
    public static final int NUMBER_LIVEWALLPAPER = 0;
    /**
     * Scaling factor kept by setIsVIP: 1 for VIP and NON_VIP_DOWNGRADE (1.5) otherwise.
     */
    public static float sVipRatio = 1;
    /**
     * Nanoseconds in one second, for turning System.nanoTime differences into seconds.
     */
    public static final float REVERSE_NANO = 1E+9f;
    public static final String ERROR_PATH = "Error!";
    public static final int VERSION_CODE = 15;
    /**
     * Equals 180 divided by pi; multiplying a radian angle by it gives degrees.
     */
    public static final float RADIANS_TO_DEGREE = 57.29578f;

    /**
     * Action codes; each value is distinct so a receiver can tell the requests apart.
     */
    public static final int ACTION_CLEAR_ALL_UNUSED_IMAGE = 1;
    public static final int ACTION_SET_FRAME_SIZE = 2;
    public static final int ACTION_ENABLE_SHADING = 3;
    public static final int ACTION_SET_TRANSACT_IN_TYPE = 4;
    public static final int ACTION_SET_DEBUG_DRAW = 5;
    public static final int ACTION_GET_CURRENT_IMAGE_NUMBER = 6;
    public static final int ACTION_GET_CURRENT_IMAGE_SIZE = 7;
    public static final int ACTION_FORCE_BILINEAR = 8;
    public static final int ACTION_CLEAR_UNUSED_IMAGES = 9;
    public static final int ACTION_NEED_TO_POST_LOAD_IMAGE = 10;
    public static final int ACTION_READY_TO_NEXT_SCENARIO = 11;
    public static final int ACTION_SET_CAMERA_MOVEMENT = 12;

    // Constants below relate to coin and pro version.
    public static final float NON_VIP_DOWNGRADE = 1.5f;
    public static final String PREF_KEY_PURCHASE = "pref_purchase";
    public static final String BROADCAST_ACTION_PURCHASE = "com.melviren.wallpaper.purchase_completed";
    public static final String PAYLOAD = "TESTTESTTESTPAYLOAD";
    /**
     * The key carries VERSION_CODE, so with version 15 it reads pref_key_whats_new_15, and a new
     * version code makes whatsNew show its dialog again.
     */
    public static final String PREF_KEY_WHATS_NEW = "pref_key_whats_new_" + VERSION_CODE;
    /**
     * Coin balance reported while nothing has been stored under PREF_KEY_PP_COIN.
     */
    public static final int INITIAL_PP_COIN_NUMBER = 100;
    public static final int PP_COIN_BUNDLE_SMALL = 2000;
    public static final int PP_COIN_BUNDLE_VIP = 5000;

    public static final String BROADCAST_ACTION_SETTING_CHANGE = "com.melviren.wallpaper.setting_changed";
    public static final String BROAD_EXTRA_PREF_KEY = "pref_key";
    public static final String BROAD_EXTRA_PREF_VALUE = "pref_value";
    public static final String KEY_PREF_ORDER = "key_pref_order";
    public static final String EXTRA_DRAWCORE_ORDER = "extra_drawcore_order";

    public static final String PREF_KEY_PP_COIN = "pref_pp_coin";
    /**
     * Format pattern filled with a workspace number by getSharedPreferencesName, so workspace 0
     * gives livewallpapersettings_0.
     */
    public static final String SHARED_PREFS_NAME = "livewallpapersettings_%d";
    public static final String SHARED_PREFS_NAME_COIN = "pp_coin";
    public static final String PREF_KEY_IMAGE_SOURCE_TYPE = "pref_file_source_selection";
    public static final String PREF_KEY_CUSTOMIZED_IMAGE_FOLDERS = "pref_customize_image_folders";
    public static final String PREF_KEY_IMAGE_NUMBERS = "pref_image_number";
    public static final String PREF_KEY_CURRENT_IMAGE_NUMBER = "pref_current_image_number";
    public static final String PREF_KEY_SORT = "pref_file_sort";
    public static final String PREF_KEY_TRANSACT_TIME = "pref_transaction_time";
    public static final String PREF_KEY_TRANSACT_IN_TIME = "pref_transaction_in_time";
    public static final String PREF_KEY_FREEZE_TIME = "pref_freeze_time";
    public static final String PREF_KEY_FREEZE_TIME_CUSTOMIZE = "pref_freeze_time_customize";
    public static final int DRAWTYPE_BASIC = 0;
    public static final String PREF_KEY_DRAW_TYPE = "pref_draw_type";
    public static final String PREF_KEY_TRANSACT_TYPE = "pref_transaction_in_type";
    public static final String PREF_KEY_FRAME_SIZE = "pref_frame_size";
    public static final String PREF_KEY_CAMERA_MOVEMENT = "pref_camera_movement";
    public static final String PREF_KEY_FULL_RES = "pref_enable_full_res";
    public static final String PREF_KEY_SHADING = "pref_enable_shading";
    public static final String PREF_KEY_EXTRA_INFO = "pref_extra_info";
    public static final String PREF_KEY_EXTRA_INFO_FONT = "pref_extra_info_font";
    public static final String PREF_KEY_DEBUG = "pref_enable_debug";
    public static final String PREF_KEY_ANIMA_TIME = "pref_anima_time";
    public static final String PREF_KEY_FORCE_BILINEAR = "pref_force_bilinear";
    public static final String PREF_KEY_DRAW_QUALITY = "pref_draw_quality";
    public static final String PREF_KEY_DOUBLE_CLICK = "pref_double_click";
    public static final String PREF_KEY_PARALLAX = "pref_parallax";
    public static final String PREF_KEY_SHAKE_TO_NEXT = "pref_shake_to_next";
    public static final String PREF_KEY_SKIP_BURST = "pref_skip_burst";
    public static final String PREF_KEY_CHAOS = "pref_chaos";
    public static final String PREF_KEY_DRAW_BUFFER = "pref_draw_buffer";

    public static void setDebug(boolean enable) {
        DEBUG = enable;
    }

    /**
     * @param isVIP
     * @return true means VIP changed.
     */
    public static boolean setIsVIP(boolean isVIP) {
        // Compares the new ratio with the stored one before overwriting it: from the start value
        // 1, setIsVIP(false) stores 1.5 and returns true, and a second setIsVIP(false) returns
        // false.
        float downGrade = (isVIP ? 1 : NON_VIP_DOWNGRADE);
        boolean res = sVipRatio != downGrade;
        sVipRatio = downGrade;
        return res;
    }

    /**
     * Wraps System.nanoTime, a monotonic clock meant for measuring intervals, not wall time.
     */
    public static long systemNanoTime() {
        return System.nanoTime();
    }

    /**
     * Only -1 returns the fixed coin store name; every other number, negative ones included, goes
     * through the SHARED_PREFS_NAME pattern, so workspace 3 maps to livewallpapersettings_3.
     */
    public static String getSharedPreferencesName(int workspace) {
        if (workspace == NUMBER_PP_COIN) {
            return SHARED_PREFS_NAME_COIN;
        }
        return String.format(SHARED_PREFS_NAME, workspace);
    }


    public static android.content.SharedPreferences getSharedPreferences(Context context, int workspace) {
        // Opens the platform store in private mode, so only this app reads it.
        return context.getSharedPreferences(getSharedPreferencesName(workspace), Context.MODE_PRIVATE);
    }

    public static com.melviren.livewallpaper.util.SharedPreferences getMySharedPreferences(Context context, int workspace) {
        // Builds a new wrapper object on each call rather than reusing one.
        return new com.melviren.livewallpaper.util.SharedPreferences(context, workspace);
    }

    /**
     * Stores the given pass in the coin preferences.
     *
     * @param context
     * @param pw secret key
     */
    public static void setSecretPass(Context context, String pw) {
        // Writes 1 with the given pass as the key, into the coin store through the wrapper class.
        getMySharedPreferences(context, NUMBER_PP_COIN).putInt(pw, 1);
    }

    public static int getCurrentPPCoins(Context context, com.melviren.livewallpaper.util.SharedPreferences sharedPrefsPPCoin) {
        // Prefers the passed wrapper and falls back to opening the coin store from the context; if
        // both are null it returns NUMBER_PP_COIN (-1) instead of a balance, and with no stored
        // balance it returns 100.
        if (sharedPrefsPPCoin == null && context == null) {
            if (DEBUG) {
                Log.e(TAG, "Can't do updateCoinView " + "because all input is null!");
            }
            return NUMBER_PP_COIN;
        }
        return (sharedPrefsPPCoin == null ? getMySharedPreferences(context, NUMBER_PP_COIN) : sharedPrefsPPCoin).
                getInt(PREF_KEY_PP_COIN, INITIAL_PP_COIN_NUMBER);
    }

    public static int getCurrentPPCoins(Context context, android.content.SharedPreferences sharedPrefsPPCoin) {
        // Same rules as the wrapper overload above, but for the platform store type, with the same
        // key and default.
        if (sharedPrefsPPCoin == null && context == null) {
            if (DEBUG) {
                Log.e(TAG, "Can't do updateCoinView " + "because all input is null!");
            }
            return NUMBER_PP_COIN;
        }
        return (sharedPrefsPPCoin == null ? getSharedPreferences(context, NUMBER_PP_COIN) : sharedPrefsPPCoin).
                getInt(PREF_KEY_PP_COIN, INITIAL_PP_COIN_NUMBER);
    }

    public static int getCustomizeFreezeTime(Context context, int workspace) {
        // Opens the workspace's store and defers to the overload below.
        return getCustomizeFreezeTime(getSharedPreferences(context, workspace));
    }

    public static int getCustomizeFreezeTime(android.content.SharedPreferences prefs) {
        // Stored freeze time, 30 when unset; the wrapper overload uses the same key and default.
        return prefs.getInt(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE, 30);
    }

    public static int getCustomizeFreezeTime(com.melviren.livewallpaper.util.SharedPreferences prefs) {
        return prefs.getInt(Constants.PREF_KEY_FREEZE_TIME_CUSTOMIZE, 30);
    }

    public static void whatsNew(Context context, int workspace) {
        whatsNew(getSharedPreferences(context, workspace), context);
    }

    // show something new for first use
    public static void whatsNew(final android.content.SharedPreferences sp, final Context context) {
        // Shows the dialog only while this version's flag is unset.
        if (!sp.getBoolean(PREF_KEY_WHATS_NEW, false)) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(R.string.dlg_whats_new_title);
            // Looks up a string named from the version code, dlg_whats_new_content_15 for version
            // 15; getIdentifier returns 0 when no such resource exists, and then no dialog is
            // shown and the flag stays unset.
            final int contentResId = context.getResources().getIdentifier("dlg_whats_new_content_" + VERSION_CODE, "string", PKG_NAME);
            if (contentResId > 0) {
                builder.setMessage(contentResId);
                builder.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The flag is written only here, when OK is pressed, so the dialog comes
                        // back on every call until the user confirms it.
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putBoolean(PREF_KEY_WHATS_NEW, true);
                        editor.apply();
                    }
                });
                // Back and outside taps are disabled so the OK button is the only way to close the
                // dialog and set the flag.
                builder.setCancelable(false);
                AlertDialog dialog = builder.create();
                dialog.setCanceledOnTouchOutside(false);
                dialog.show();
            }
        }
    }

}
