/*
 * Describes the store's purchasable items and builds them from string IDs. getStoreItemFromID maps
 * an ID to a new StoreItem holding resource IDs for its name and description and a coin price, and
 * getAllAvailableItems fills a fixed list through that same factory. The getters turn resource IDs
 * into text on first use and keep the result on the instance. A price string set through
 * updatePriceString takes precedence over the one built from mPrice.
 */
package com.melviren.livewallpaper.store;

import android.content.Context;
import android.text.TextUtils;

import com.melviren.livewallpaper.R;

public class StoreItem {
    /**
     * These IDs are the switch keys in getStoreItemFromID, so changing a value changes which case
     * matches it.
     */
    public static final String ID_DRAWTYPE_SLIDESHOW_FULL = "drawtype_slide_show_full";
    public static final String ID_DRAWTYPE_PHOTO_COLLAGE = "drawtype_photo_collage";
    public static final String ID_DRAWTYPE_JOURNEY = "drawtype_journey";
    public static final String ID_DRAWTYPE_JOURNEY_3D = "drawtype_journey_3d";
    public static final String ID_DRAWTYPE_PHOTO_COLLAGE_3D = "drawtype_photo_collage_3d";
    public static final String ID_DRAWTYPE_LONGWAY = "drawtype_longway";
    public static final String ID_DRAWTYPE_LONGWAY_3D = "drawtype_longway_3d";
    public static final String ID_VIP = "vip_1";
    public static final String ID_PPCOIN_SMALL = "pp_coin_small";
    public static final String ID_DRAWTYPE_SLIDESHOW = "drawtype_slide_show";

    /**
     * String resource IDs for item names; getStoreItemFromID stores them in mItemNameResId.
     */
    public static final int VIP_NAME = R.string.vip;
    public static final int PPCOIN_SMALL_NAME = R.string.ppcoin_small;
    public static final int DRAWTYPE_NAME_LONGWAY = R.string.settings_drawtype_longway;
    public static final int DRAWTYPE_NAME_JOURNEY = R.string.settings_drawtype_Journey;
    public static final int DRAWTYPE_NAME_LONGWAY_3D = R.string.settings_drawtype_longway_3d;
    public static final int DRAWTYPE_NAME_JOURNEY_3D = R.string.settings_drawtype_Journey_3d;
    public static final int DRAWTYPE_NAME_COLLAGE = R.string.settings_drawtype_collage;
    public static final int DRAWTYPE_NAME_COLLAGE_3D = R.string.settings_drawtype_collage_3d;
    public static final int DRAWTYPE_NAME_SLIDESHOW_FULL = R.string.settings_drawtype_basic2;
    public static final int DRAWTYPE_NAME_SLIDESHOW = R.string.settings_drawtype_basic;

    /**
     * The fields are public and mutable; the getters below treat an empty or null string field as
     * "not resolved yet".
     */
    public String mItemID;
    public int mItemNameResId;
    public String mNameString;
    public int mContentResId;
    public String mContentString;
    public String mPriceString;
    /**
     * Only a positive value counts as a price in getPriceString, so 0 is also shown as unknown.
     */
    public int mPrice;//-1 means unknown price

    /**
     * Private, so instances come only from getStoreItemFromID; the string fields start null and
     * are filled lazily.
     */
    private StoreItem(String itemID, int name, int content, int price) {
        mItemID = itemID;
        mItemNameResId = name;
        mContentResId = content;
        mPrice = price;
    }

    /**
     * A non-empty value stored here makes getPriceString return it as is, without consulting
     * mPrice.
     */
    public void updatePriceString(String priceString) {
        mPriceString = priceString;
    }

    /**
     * Resolves once per instance: with mPrice 600 (journey) it formats item_price_ppcoin with 600,
     * and with -1 it uses item_price_unknown; later calls return the cached text.
     */
    public String getPriceString(Context context) {
        if(TextUtils.isEmpty(mPriceString)) {
            if(mPrice > 0) {
                mPriceString = context.getString(R.string.item_price_ppcoin, mPrice);
            } else {
                mPriceString = context.getString(R.string.item_price_unknown);
            }
        }
        return mPriceString;
    }

    /**
     * Looks up mItemNameResId on the first call and reuses the cached text afterwards.
     */
    public String getName(Context context) {
        if(TextUtils.isEmpty(mNameString)) {
            mNameString = context.getString(mItemNameResId);
        }
        return mNameString;
    }
    /**
     * Same lazy lookup as getName, using mContentResId.
     */
    public String getContent(Context context) {
        if(TextUtils.isEmpty(mContentString)) {
            mContentString = context.getString(mContentResId);
        }
        return mContentString;
    }

    /**
     * Every call builds fresh instances in a fixed order with VIP first, so cached strings and
     * price overrides are not shared between calls.
     */
    public static StoreItem[] getAllAvailableItems() {
        return new StoreItem[]{
                getStoreItemFromID(ID_VIP),
                getStoreItemFromID(ID_PPCOIN_SMALL),
                getStoreItemFromID(ID_DRAWTYPE_SLIDESHOW_FULL),
                getStoreItemFromID(ID_DRAWTYPE_JOURNEY),
                getStoreItemFromID(ID_DRAWTYPE_PHOTO_COLLAGE),
                getStoreItemFromID(ID_DRAWTYPE_JOURNEY_3D),
                getStoreItemFromID(ID_DRAWTYPE_PHOTO_COLLAGE_3D),
                getStoreItemFromID(ID_DRAWTYPE_LONGWAY),
                getStoreItemFromID(ID_DRAWTYPE_LONGWAY_3D),
        };
    }

    /**
     * Each call returns a new object; null, empty or unmatched IDs return null, so callers must
     * check the result.
     */
    public static StoreItem getStoreItemFromID(String id) {
        if(TextUtils.isEmpty(id)) return null;
        switch (id) {
            case ID_DRAWTYPE_SLIDESHOW_FULL:
                return new StoreItem(ID_DRAWTYPE_SLIDESHOW_FULL, DRAWTYPE_NAME_SLIDESHOW_FULL, R.string.item_content_drawtype_slideshow_full, 100);
            case ID_DRAWTYPE_PHOTO_COLLAGE:
                return new StoreItem(ID_DRAWTYPE_PHOTO_COLLAGE, DRAWTYPE_NAME_COLLAGE, R.string.item_content_drawtype_collage, 1000);
            case ID_DRAWTYPE_JOURNEY:
                return new StoreItem(ID_DRAWTYPE_JOURNEY, DRAWTYPE_NAME_JOURNEY, R.string.item_content_drawtype_journey, 600);
            case ID_DRAWTYPE_JOURNEY_3D:
                // -1 marks the price as unknown, which getPriceString shows as item_price_unknown
                // unless a price string was set.
                return new StoreItem(ID_DRAWTYPE_JOURNEY_3D, DRAWTYPE_NAME_JOURNEY_3D, R.string.item_content_drawtype_journey3d, -1);
            case ID_DRAWTYPE_PHOTO_COLLAGE_3D:
                return new StoreItem(ID_DRAWTYPE_PHOTO_COLLAGE_3D, DRAWTYPE_NAME_COLLAGE_3D, R.string.item_content_drawtype_collage3d, -1);
            case ID_DRAWTYPE_LONGWAY:
                return new StoreItem(ID_DRAWTYPE_LONGWAY, DRAWTYPE_NAME_LONGWAY, R.string.item_content_vip, -1);
            case ID_DRAWTYPE_LONGWAY_3D:
                return new StoreItem(ID_DRAWTYPE_LONGWAY_3D, DRAWTYPE_NAME_LONGWAY_3D, R.string.item_content_vip, -1);
            case ID_PPCOIN_SMALL:
                return new StoreItem(ID_PPCOIN_SMALL, PPCOIN_SMALL_NAME, R.string.item_content_ppcoin_small, -1);
            case ID_VIP:
                return new StoreItem(ID_VIP, VIP_NAME, R.string.item_content_vip, -1);
            default:
                return null;
        }
    }
}
