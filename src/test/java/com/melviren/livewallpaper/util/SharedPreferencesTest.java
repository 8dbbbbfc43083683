/*
 * Checks the app's own SharedPreferences class, which getMySharedPreferences returns for a number.
 * Values are written both through its put methods and through the platform editor from
 * getSharedPreferences for the same number, then read back through the app class. A second number
 * holds none of them, so every read there gives its default. A provider subclass records each
 * cursor it returns and forgets it on close, which shows whether any read leaves a cursor open.
 */
package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.CursorWrapper;
import android.net.Uri;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.db.PreferenceProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class SharedPreferencesTest {

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
    }

    @Test
    public void valuesOfAnOrderReadBackThroughTheProviderAndAbsentOnesGiveTheDefault() {
        SharedPreferences first = Constants.getMySharedPreferences(TestHost.app(), 1);
        first.putInt(Constants.PREF_KEY_CURRENT_IMAGE_NUMBER, 7);
        // commit writes at once, so the reads below see these values.
        Constants.getSharedPreferences(TestHost.app(), 1).edit()
                .putString(Constants.PREF_KEY_SORT, "1")
                .putBoolean(Constants.PREF_KEY_SKIP_BURST, false)
                .putStringSet(Constants.PREF_KEY_EXTRA_INFO, Set.of("1", "4")).commit();
        assertEquals(7, first.getInt(Constants.PREF_KEY_CURRENT_IMAGE_NUMBER, 0));
        assertEquals("1", first.getString(Constants.PREF_KEY_SORT, "0"));
        assertFalse(first.getBoolean(Constants.PREF_KEY_SKIP_BURST, true));
        assertEquals(Set.of("1", "4"), first.getStringSet(Constants.PREF_KEY_EXTRA_INFO, null));

        // Another order holds none of them.
        SharedPreferences second = Constants.getMySharedPreferences(TestHost.app(), 2);
        Set<String> none = Collections.emptySet();
        assertEquals(3, second.getInt(Constants.PREF_KEY_CURRENT_IMAGE_NUMBER, 3));
        assertEquals("0", second.getString(Constants.PREF_KEY_SORT, "0"));
        assertTrue(second.getBoolean(Constants.PREF_KEY_SKIP_BURST, true));
        // assertSame requires the default object itself to come back, not just an equal empty set.
        assertSame(none, second.getStringSet(Constants.PREF_KEY_EXTRA_INFO, none));
    }

    /**
     * The app's preference provider, keeping each cursor that it hands out.
     */
    public static class KeepingProvider extends PreferenceProvider {
        /**
         * The cursors handed out and not yet closed.
         */
        final List<Cursor> mOpen = new ArrayList<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            Cursor cursor = super.query(uri, projection, selection, selectionArgs, sortOrder);
            // A null result is passed on and not tracked.
            if (cursor == null) {
                return null;
            }
            // The wrapper is what gets stored and returned, so its close, called by the reader, is
            // the one that takes it off the list.
            Cursor kept = new CursorWrapper(cursor) {
                @Override
                public void close() {
                    mOpen.remove(this);
                }
            };
            mOpen.add(kept);
            return kept;
        }
    }

    @Test
    public void everyReadClosesItsCursor() {
        // Registering under this authority routes the preference reads below through
        // KeepingProvider.
        KeepingProvider provider = Robolectric.setupContentProvider(KeepingProvider.class,
                "com.melviren.livewallpaper.preferenceprovider");
        SharedPreferences preferences = Constants.getMySharedPreferences(TestHost.app(), 1);
        preferences.putInt(Constants.PREF_KEY_CURRENT_IMAGE_NUMBER, 7);
        Constants.getSharedPreferences(TestHost.app(), 1).edit()
                .putString(Constants.PREF_KEY_SORT, "1")
                .putBoolean(Constants.PREF_KEY_SKIP_BURST, false)
                .putStringSet(Constants.PREF_KEY_EXTRA_INFO, Set.of("1")).commit();
        assertEquals(7, preferences.getInt(Constants.PREF_KEY_CURRENT_IMAGE_NUMBER, 0));
        assertEquals("1", preferences.getString(Constants.PREF_KEY_SORT, "0"));
        assertFalse(preferences.getBoolean(Constants.PREF_KEY_SKIP_BURST, true));
        assertEquals(Set.of("1"), preferences.getStringSet(Constants.PREF_KEY_EXTRA_INFO, null));
        // An empty list means each wrapped cursor was closed once its read was done.
        assertEquals(List.of(), provider.mOpen);
    }
}
