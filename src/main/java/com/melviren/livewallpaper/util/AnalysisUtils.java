/*
 * Sends app events to Firebase Analytics. Each public or package method fills a Bundle with item
 * fields and hands it to the private logEvent(String, Bundle). For most calls the event name is
 * built as className + "_" + type. When no FirebaseAnalytics instance exists, that final step does
 * nothing, and exceptions thrown while logging are printed rather than passed on.
 */
package com.melviren.livewallpaper.util;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.melviren.livewallpaper.Constants;

public class AnalysisUtils{
    private static final String TAG = "AnalysisUtils";

    public static final String EVENT_PICK_FOLDER = "Pick folders";
    static final String EVENT_RESCAN_IMAGE_FROM_PROVIDER = "Rescan event from provider";

    private FirebaseAnalytics mFirebaseAnalytics = null;

    /**
     * The field is always null at this point, so the check depends only on context. A null context
     * leaves logging off for this instance's whole life; otherwise an "onCreate" event named after
     * the context's class is sent right away.
     */
    public AnalysisUtils(Context context, int type) {
        if(mFirebaseAnalytics == null && context != null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(context);
            logCreate(context.getClass().getSimpleName(), type);
        }
    }
    /**
     * With type "journey", count 5 and event "Rescan event from provider", this sends event
     * "Rescan_event_from_provider" with ITEM_NAME "journey_5". A null or empty event is passed on
     * unchanged.
     */
    void logDrawTypeCount(String type, int count, String event) {

        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "DrawType_count_min");
        //divide into mins, count
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, type + "_" + count);
        if(!TextUtils.isEmpty(event) && event.contains(" ")) {
            event = event.replace(" ", "_");
        }
        logEvent(event, bundle);
        if(Constants.DEBUG) {
            Log.d(TAG, "logDrawTypeCount, type:" + event + "," + type + "_" + count);
        }
    }
    private void logCreate(String className, int type) {
        logEvent(className, type, "onCreate", 0);
    }
    /**
     * newType goes in ITEM_VARIANT and the changed key goes in ITEM_NAME, under the event
     * className_type.
     */
    void logSPChangeEvent(String className, int type, String key, int newType) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "SharedPreferences change");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, key);
        bundle.putInt(FirebaseAnalytics.Param.ITEM_VARIANT, newType);
        logEvent(className, type, bundle);
    }
    public void logPurchaseEvent(String className, int type, String item) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, "Purchase item");
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        logEvent(className, type, bundle);
    }
    /**
     * For example, className "SettingsActivity" and type 2 give the event name
     * "SettingsActivity_2".
     */
    public void logEvent(String className, int type, String item, int variation) {
        Bundle bundle = new Bundle();
        bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, item);
        bundle.putInt(FirebaseAnalytics.Param.ITEM_VARIANT, variation);
        logEvent(className + "_" + type, bundle);
    }
    private void logEvent(String className, int type, Bundle bundle) {
        logEvent(className + "_" + type, bundle);
    }

    /**
     * Every overload ends here; the try/catch keeps analytics errors from reaching the caller.
     */
    private void logEvent(String event, Bundle bundle) {
        if(mFirebaseAnalytics != null) {
            try {
                mFirebaseAnalytics.logEvent(event, bundle);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
