/*
 * Exercises PurchaseActivity's store list under Robolectric. Coins and bought items are kept in
 * the preference set numbered NUMBER_PP_COIN, which tests seed or read directly. A tap either
 * spends coins and stores the item as 1, or shows a toast and changes nothing. One test keeps a
 * live DrawCore to watch a purchase reach it, and tearDown destroys that core.
 */
package com.melviren.livewallpaper.store;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.ListView;

import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.TestHost;
import com.melviren.livewallpaper.util.DrawCore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class PurchaseActivityTest {
    private SharedPreferences mCoinPref;
    /**
     * Set only by the test that needs a live draw core; it stays null otherwise, which tearDown
     * checks.
     */
    private DrawCore mDrawCore;

    @Before
    public void setUp() throws Exception {
        TestHost.reset();
        mCoinPref = Constants.getSharedPreferences(TestHost.app(), Constants.NUMBER_PP_COIN);
    }

    @After
    public void tearDown() {
        if (mDrawCore != null) {
            mDrawCore.onDestroy();
        }
    }

    /**
     * Taps the item with this id in the store's list, below the balance.
     */
    private static void tap(ListView list, String itemId) {
        // The row index is the item's place in getAllAvailableItems plus the number of header
        // views. An unknown id makes indexOf return -1, which lands on the last header instead.
        int index = Arrays.asList(StoreItem.getAllAvailableItems()).stream().map(item -> item.mItemID).toList().indexOf(itemId);
        list.performItemClick(null, list.getHeaderViewsCount() + index, 0);
    }

    private static ListView openStore() {
        PurchaseActivity activity = Robolectric.buildActivity(PurchaseActivity.class).setup().get();
        // The store's list is the first child of the content view.
        return (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void buyingWithEnoughCoinsMarksTheItemAndReloadsTheDrawCores() throws Exception {
        mDrawCore = new DrawCore(TestHost.app(), 0, null, false);
        // Turned off without telling the draw core; it reads the setting again when it reloads
        // its purchases.
        Constants.getSharedPreferences(TestHost.app(), 0).edit().putBoolean(Constants.PREF_KEY_FULL_RES, false).apply();
        ListView list = openStore();

        tap(list, StoreItem.ID_DRAWTYPE_SLIDESHOW_FULL);

        // This purchase costs 100 coins: the balance drops from the initial amount by 100, and the
        // item is stored as 1.
        assertEquals(Constants.INITIAL_PP_COIN_NUMBER - 100, Constants.getCurrentPPCoins(null, mCoinPref));
        assertEquals(1, mCoinPref.getInt(StoreItem.ID_DRAWTYPE_SLIDESHOW_FULL, 0));
        // The reload happens off the test thread and ends with sVipRatio set to NON_VIP_DOWNGRADE,
        // so the test waits for it.
        TestHost.waitUntil("the draw core reloading", 5000, () -> Constants.sVipRatio == Constants.NON_VIP_DOWNGRADE);
    }

    @Test
    public void shortBalanceBoughtItemOrNoCoinPriceChangeNothing() {
        // Starts with 500 coins, too few for photo collage, and with the slideshow item already
        // marked as bought.
        mCoinPref.edit().putInt(Constants.PREF_KEY_PP_COIN, 500).putInt(StoreItem.ID_DRAWTYPE_SLIDESHOW_FULL, 1).apply();
        ListView list = openStore();

        tap(list, StoreItem.ID_DRAWTYPE_PHOTO_COLLAGE);
        assertEquals(TestHost.app().getString(R.string.purchase_not_enough_coins), ShadowToast.getTextOfLatestToast());
        tap(list, StoreItem.ID_DRAWTYPE_SLIDESHOW_FULL);
        assertEquals(TestHost.app().getString(R.string.purchase_already_bought), ShadowToast.getTextOfLatestToast());
        tap(list, StoreItem.ID_VIP);
        // Tapping VIP adds no third toast to the two already shown.
        assertEquals(2, ShadowToast.shownToastCount());

        // All three taps leave the balance at 500 and mark nothing new.
        assertEquals(500, Constants.getCurrentPPCoins(null, mCoinPref));
        assertEquals(0, mCoinPref.getInt(StoreItem.ID_DRAWTYPE_PHOTO_COLLAGE, 0));
        assertEquals(0, mCoinPref.getInt(StoreItem.ID_VIP, 0));
    }
}
