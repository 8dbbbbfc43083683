package com.melviren.livewallpaper.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.TestHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;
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
        assertSame(none, second.getStringSet(Constants.PREF_KEY_EXTRA_INFO, none));
    }
}
