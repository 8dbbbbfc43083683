/*
 * Reads and writes preference values kept by a content provider, with every request scoped to one
 * draw core by appending that core's order number to the provider URI. Writes go through insert
 * with a single ContentValues entry. Each typed read sends a type tag and the key as selection
 * arguments, and takes the answer from the returned cursor's extras under "key" rather than from
 * its rows. Change notifications arrive as broadcasts, and the receiver forwards them to a single
 * registered listener. registerOnSharedPreferenceChangeListener must run before
 * unregisterOnSharedPreferenceChangeListener.
 */
package com.melviren.livewallpaper.util;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.melviren.livewallpaper.db.PreferenceProvider;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class SharedPreferences {
    private static final String TAG = "MelviRenPrefs";

    private Context mContext;
    private OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener;

    private ContentResolver mContentResolver;
    private String mOrder;
    private int mOrderInt;

    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null && intent.hasExtra("pref_key") && intent.hasExtra("extra_drawcore_order")) {
                Log.i(TAG, "onReceive " + intent.getStringExtra("pref_key"));

                // The -2 fallback is kept apart from -1, which has its own meaning below.
                int order = intent.getIntExtra("extra_drawcore_order", -2);
                if (mOnSharedPreferenceChangeListener != null) {
                    // A broadcast for this core's own order passes the changed key through, with a
                    // null targetKey.
                    if (mOrderInt == order) {
                        mOnSharedPreferenceChangeListener.onSharedPreferenceChanged(SharedPreferences.this,
                                 intent.getStringExtra("pref_key"), null);
                    } else if(order==-1){
                        // An order of -1 signals a purchase change affecting all draw cores
                        mOnSharedPreferenceChangeListener.onSharedPreferenceChanged(SharedPreferences.this,
                                "pref_purchase", intent.getStringExtra("pref_key"));
                    }
                }

            }
        }

    };

    public SharedPreferences(Context context, int order) {
        mContext = context;
        // Locale.US keeps the digits ASCII whatever the device locale is, so order 3 always
        // becomes "3" in the URI.
        mOrder = String.format(Locale.US, "%d", order);
        mOrderInt = order;
        mContentResolver = mContext.getContentResolver();
    }

    public void registerOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        mOnSharedPreferenceChangeListener = listener;
        IntentFilter filter = new IntentFilter("com.melviren.wallpaper.setting_changed");
        // From Android 13 a dynamically registered receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED keeps broadcasts from other apps out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mBroadcastReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mBroadcastReceiver, filter);
        }
    }

    /**
     * The receiver is unregistered even when the given listener is not the current one. Calling
     * this without a prior register makes Android throw IllegalArgumentException.
     */
    void unregisterOnSharedPreferenceChangeListener(OnSharedPreferenceChangeListener listener) {
        if (mOnSharedPreferenceChangeListener == listener) {
            mOnSharedPreferenceChangeListener = null;
        }
        mContext.unregisterReceiver(mBroadcastReceiver);
    }

    public void putInt(String key, int value) {
        ContentValues cv = new ContentValues(1);
        // The key/value pair is the whole payload; the provider learns the core from the URI built
        // with mOrder.
        cv.put(key, value);
        mContentResolver.insert(PreferenceProvider.appendWithCoreNumber(mOrder), cv);
    }

    public int getInt(String key, int defValue) {
        // The selection is unused; selectionArgs carry the value type tag first and the key
        // second.
        Cursor c = mContentResolver.query(PreferenceProvider.appendWithCoreNumber(mOrder), null, null,
                new String[] { "type_int", key }, null);
        // The default is used only when there is no cursor or no extras; a missing "key" entry
        // yields 0. The cursor is closed on both paths.
        if (c != null && c.getExtras() != null) {
            Bundle extras = c.getExtras();
            // The extras Bundle is taken before close, so the value stays readable after the
            // cursor is released.
            c.close();
            return extras.getInt("key");
        }
        if (c != null) c.close();
        return defValue;
    }

    String getString(String key, String defValue) {
        Cursor c = mContentResolver.query(PreferenceProvider.appendWithCoreNumber(mOrder), null, null,
                new String[] { "type_string", key }, null);
        if (c != null && c.getExtras() != null) {
            Bundle extras = c.getExtras();
            c.close();
            // A missing "key" entry yields null here, not defValue.
            return extras.getString("key");
        }
        if (c != null) c.close();
        return defValue;
    }

    boolean getBoolean(String key, boolean defValue) {
        Cursor c = mContentResolver.query(PreferenceProvider.appendWithCoreNumber(mOrder), null, null,
                new String[] { "type_bool", key }, null);
        if (c != null && c.getExtras() != null) {
            Bundle extras = c.getExtras();
            c.close();
            // A missing "key" entry yields false here, not defValue.
            return extras.getBoolean("key");
        }
        if (c != null) c.close();
        return defValue;
    }

    Set<String> getStringSet(String key, Set<String> defValue) {
        Cursor c = mContentResolver.query(PreferenceProvider.appendWithCoreNumber(mOrder), null, null,
                new String[] { "type_string_set", key }, null);
        if (c != null && c.getExtras() != null) {
            Bundle extras = c.getExtras();
            c.close();
            // The returned array is copied into a new HashSet, so duplicates collapse;
            // ["a","b","a"] becomes {"a","b"}.
            return new HashSet<String>(Arrays.asList(extras.getStringArray("key")));
        }
        if (c != null) c.close();
        return defValue;
    }

    public static interface OnSharedPreferenceChangeListener {
        /**
         * key is the changed preference, or "pref_purchase" for a purchase broadcast; targetKey is
         * null for a same-core change, and otherwise holds the broadcast's original key.
         */
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key, String targetKey);
    }

}
