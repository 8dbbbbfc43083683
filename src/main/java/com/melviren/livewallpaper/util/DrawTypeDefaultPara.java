/*
 * Describes the available drawing modes and builds the preset option tables for each one. Each
 * DrawType carries a stable numeric value, a string resource, a 3D flag and the store items it
 * needs, and fromValue turns a stored number back into a type. DefaultValues takes a DrawType and
 * optional settings and fills fixed-size arrays of image-count ranges, animation, freeze and
 * transition times, and chaos levels. The isNeed...Option checks then report whether the
 * image-count or chaos choices vary at all, which tells whether picking among them makes any
 * difference.
 */
package com.melviren.livewallpaper.util;


import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;
import com.melviren.livewallpaper.store.StoreItem;

import java.util.Locale;

public class DrawTypeDefaultPara {

    /**
     * Values run 0 to 7 in declaration order; basic alone needs no store items (null), and every
     * 3D entry also lists "vip_1" alongside its own item.
     */
    public enum DrawType {
        basic(0, R.string.settings_drawtype_basic, false, null),
        basic_full(1, R.string.settings_drawtype_basic2, false, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_slide_show_full")}),
        collage(2, R.string.settings_drawtype_collage, false, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_photo_collage")}),
        journey(3, R.string.settings_drawtype_Journey, true, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_journey")}),
        journey3d(4, R.string.settings_drawtype_Journey_3d, true, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_journey_3d"), StoreItem.getStoreItemFromID("vip_1")}),
        collage3d(5, R.string.settings_drawtype_collage_3d, true, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_photo_collage_3d"), StoreItem.getStoreItemFromID("vip_1")}),
        longway(6, R.string.settings_drawtype_longway, true, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_longway"), StoreItem.getStoreItemFromID("vip_1")}),
        longway3d(7, R.string.settings_drawtype_longway_3d, true, new StoreItem[]{StoreItem.getStoreItemFromID("drawtype_longway_3d"), StoreItem.getStoreItemFromID("vip_1")});

        private final int mValue;
        private final int mName;
        private final boolean mIs3D;
        /**
         * Null for basic, so callers must check for null before iterating.
         */
        private final StoreItem[] mNecessaryStoreItem;

        DrawType(int value, int name, boolean is3D, StoreItem[] necessaryStoreItem) {
            mValue = value;
            mName = name;
            mIs3D = is3D;
            mNecessaryStoreItem = necessaryStoreItem;
        }

        public int getValue(){
            return mValue;
        }

        public String getValueString(){
            // Locale.US keeps the digits ASCII whatever the device locale, so 3 always becomes
            // "3".
            return String.format(Locale.US, "%d", mValue);
        }

        public int getNameResId(){
            return mName;
        }

        public boolean is3D(){
            return mIs3D;
        }

        public StoreItem[] getNecessaryStoreItem(){
            return mNecessaryStoreItem;
        }

        /**
         * Linear search over all types; an unknown value such as 9 or -1 falls back to basic
         * instead of failing.
         */
        public static DrawType fromValue(int value){

            for (DrawType type: DrawType.values()){
                if (type.getValue() == value){
                    return type;
                }
            }
            return DrawType.basic;
        }
    }

    /**
     * Each array index is one selectable preset, and the array lengths are fixed by the
     * constructor.
     */
    static class DefaultValues {
        int[] mMinImageNumbers;
        int[] mMaxImageNumbers;

        float[] mAnimationTime;
        float[] mFreezeTime;
        float[] mTransactionTime;

        float[] mTransactionInTime;

        float[] mChaos;

        /**
         * True as soon as two neighbouring entries differ; basic_full takes the default branch,
         * keeps every count at 1 and so returns false, while every other type returns true.
         */
        boolean isNeedImageNumberOption(){
            for (int i=0; i<mMinImageNumbers.length -1; i++){
                if (mMinImageNumbers[i] != mMinImageNumbers[i+1]){
                    return true;
                }
            }

            for (int i=0; i<mMaxImageNumbers.length -1; i++){
                if (mMaxImageNumbers[i] != mMaxImageNumbers[i+1]){
                    return true;
                }
            }

            return false;
        }

        /**
         * Any nonzero entry makes chaos worth offering; basic_full keeps all four at 0 and returns
         * false, and the other types get 0.1, 0.2 and 0.5 and return true.
         */
        boolean isNeedChaosOption() {
            for (float chaos : mChaos) {
                if (chaos != 0){
                    return true;
                }
            }

            return false;
        }

        /**
         * settings may be null, in which case the last freeze slot keeps its filled value of 1.
         */
        DefaultValues(DrawType type, SharedPreferences settings){

            mMinImageNumbers = new int[5];
            mMaxImageNumbers = new int[5];

            mAnimationTime = new float[3];
            mFreezeTime = new float[6];
            mTransactionTime = new float[3];

            mTransactionInTime = new float[3];

            mChaos = new float[4];

            // The fill loops give every slot a base value first, so types that the switch does not
            // touch still get complete tables.
            for (int i=0; i < mMinImageNumbers.length; i++){
                mMinImageNumbers[i] = 1;
                mMaxImageNumbers[i] = 1;
            }

            for (int i=0; i< mAnimationTime.length; i++){
                mAnimationTime[i] = 1.f;
            }

            for (int i=0; i< mFreezeTime.length; i++){
                mFreezeTime[i] = 1.f;
            }

            for (int i=0; i< mTransactionTime.length; i++){
                mTransactionTime[i] = 1.f;
            }

            for (int i=0; i< mTransactionInTime.length; i++){
                mTransactionInTime[i] = 1.f;
            }

            for (int i=0; i<mChaos.length; i++){
                mChaos[i] = 0.f;
            }

            mAnimationTime[0] = 1.f;
            mAnimationTime[1] = 3.f;
            mAnimationTime[2] = 5.f;

            mFreezeTime[0] = 5.f;
            mFreezeTime[1] = 15.f;
            mFreezeTime[2] = 60.f;
            // 5 * 60 = 300 and 60 * 60 = 3600, making five presets; index 5 is the sixth slot,
            // reserved for the user's customised freeze time.
            mFreezeTime[3] = 5.f * 60.f;
            mFreezeTime[4] = 60.f * 60.f;
            if (settings != null) {
                // mFreezeTime.length - 1 is 5, the customised slot after the five presets.
                mFreezeTime[mFreezeTime.length - 1] = Constants.getCustomizeFreezeTime(settings);
            }

            mTransactionTime[0] = 0.3f;
            mTransactionTime[1] = 1.f;
            mTransactionTime[2] = 3.f;

            mTransactionInTime[0] = 0.3f;
            mTransactionInTime[1] = 1.f;
            mTransactionInTime[2] = 3.f;

            // Cases fall through in two groups sharing one table each; basic_full is not listed
            // and reaches default, leaving the base values.
            switch (type) {

                    case basic:

                    case collage:

                    case collage3d:

                    // Collage-style ranges: 1, 2–5, 4–9, 7–12 and 12–20 images.
                    mMinImageNumbers[0] = 1;
                    mMaxImageNumbers[0] = 1;

                    mMinImageNumbers[1] = 2;
                    mMaxImageNumbers[1] = 5;

                    mMinImageNumbers[2] = 4;
                    mMaxImageNumbers[2] = 9;

                    mMinImageNumbers[3] = 7;
                    mMaxImageNumbers[3] = 12;

                    mMinImageNumbers[4] = 12;
                    mMaxImageNumbers[4] = 20;

                    // mChaos[0] stays 0 from the fill loop, so the first chaos preset always means
                    // none.
                    mChaos[1] = 0.1f;
                    mChaos[2] = 0.2f;
                    mChaos[3] = 0.5f;

                    // Within this group only collage3d drops its in-transition times to zero.
                    if (type == DrawType.collage3d){
                        for (int i=0; i< mTransactionInTime.length; i++){
                            mTransactionInTime[i] = 0;
                        }
                    }

                    break;

                case journey:

                case longway:

                    case journey3d:

                case longway3d:

                // Journey-style ranges are tighter: 1, 2–4, 3–7, 6–10 and 12–20 images.
                mMinImageNumbers[0] = 1;
                mMaxImageNumbers[0] = 1;

                mMinImageNumbers[1] = 2;
                mMaxImageNumbers[1] = 4;

                mMinImageNumbers[2] = 3;
                mMaxImageNumbers[2] = 7;

                mMinImageNumbers[3] = 6;
                mMaxImageNumbers[3] = 10;

                mMinImageNumbers[4] = 12;
                mMaxImageNumbers[4] = 20;

                mChaos[1] = 0.1f;
                mChaos[2] = 0.2f;
                mChaos[3] = 0.5f;

                // Every journey and longway type, 2D or 3D, gets zero in-transition time.
                for (int i=0; i< mTransactionInTime.length; i++){
                    mTransactionInTime[i] = 0;
                }

                break;

                default:

                break;
            }
        }
    }
}
