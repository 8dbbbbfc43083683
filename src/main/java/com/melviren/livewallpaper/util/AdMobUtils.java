/*
 * Wraps a rewarded video ad for an activity and turns rewards into stored coins. The constructor
 * initialises the ads SDK, registers itself as the ad listener and starts the first load.
 * openADSDlg shows the current coin count and plays the ad if it has loaded. Ad callbacks report
 * LOADED and CLOSED to the caller's listener, load the next ad after each close, and add rewards
 * to the coin preferences. The host must forward onPause, onResume and onDestroy.
 */
package com.melviren.livewallpaper.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.reward.RewardItem;
import com.google.android.gms.ads.reward.RewardedVideoAd;
import com.google.android.gms.ads.reward.RewardedVideoAdListener;
import com.melviren.livewallpaper.Constants;
import com.melviren.livewallpaper.R;

public class AdMobUtils implements RewardedVideoAdListener {

    private static final String TAG = "AdMobUtils";
    /**
     * Status codes passed to OnRewardVideoStatusChangedListener.
     */
    public static final int REWARD_VIDEO_STATUS_LOADED = 0;
    public static final int REWARD_VIDEO_STATUS_CLOSED = 1;

    private Context mContext;

    private RewardedVideoAd mRewardedVideoAd;
    /**
     * Preferences that hold the coin balance; onRewarded writes it and openADSDlg reads it.
     */
    private SharedPreferences mCoinPref;
    private OnRewardVideoStatusChangedListener mOnRewardVideoStatusChangedListener;

    /**
     * The callback listener is stored before loadRewardedVideoAd runs, because
     * onRewardedVideoAdLoaded calls it without a null check.
     */
    public AdMobUtils(Activity context, OnRewardVideoStatusChangedListener onRewardVideoStatusChangedListener) {
        mContext = context;

        // AdMob
        MobileAds.initialize(mContext, mContext.getString(R.string.admob_id));
        // The rewarded ad instance is obtained per context and gets this object as its listener,
        // so every callback below goes through here.
        mRewardedVideoAd = MobileAds.getRewardedVideoAdInstance(mContext);
        mRewardedVideoAd.setRewardedVideoAdListener(this);
        mOnRewardVideoStatusChangedListener = onRewardVideoStatusChangedListener;
        loadRewardedVideoAd();

        mCoinPref = Constants.getSharedPreferences(context, -1);
    }

    /**
     * The dialog message is filled with the coin count read when the dialog is built; pressing OK
     * plays the ad only if it has loaded and otherwise shows a "not ready" toast.
     */
    public void openADSDlg() {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.menu_get_pp_coin_title)
                .setMessage(mContext.getString(R.string.menu_get_pp_coin_message,
                        Constants.getCurrentPPCoins(null, mCoinPref)))
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if(mRewardedVideoAd.isLoaded()) {
                            mRewardedVideoAd.show();
                        } else {
                            Toast.makeText(mContext, mContext.getString(R.string.menu_get_pp_coin_video_not_ready), Toast.LENGTH_SHORT).show();
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null);

        builder.create().show();
    }

    //==================ads====================
    private void loadRewardedVideoAd() {
        // Loads the ad unit from R.string.admob_reward_id; the request also registers one test
        // device.
        String id = mContext.getString(R.string.admob_reward_id);
        AdRequest.Builder adBuilder = new AdRequest.Builder();
        adBuilder.addTestDevice("B71BC751F083C852C908FAA103E75C1A");
        mRewardedVideoAd.loadAd(id, adBuilder.build());
    }

    /**
     * Lifecycle hooks that pass the context to the ad so it can pause, resume or release together
     * with the host.
     */
    public void onPause() {
        mRewardedVideoAd.pause(mContext);
    }

    public void onResume() {
        mRewardedVideoAd.resume(mContext);
    }

    public void onDestroy() {
        mRewardedVideoAd.destroy(mContext);
    }

    public boolean isLoaded() {
        return mRewardedVideoAd.isLoaded();
    }

    @Override
    public void onRewardedVideoAdLoaded() {
        mOnRewardVideoStatusChangedListener.OnRewardVideoStatusChanged(REWARD_VIDEO_STATUS_LOADED);
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoAdLoaded");
        }
    }

    @Override
    public void onRewardedVideoAdOpened() {
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoAdOpened");
        }
    }

    @Override
    public void onRewardedVideoStarted() {
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoStarted");
        }
    }

    @Override
    public void onRewardedVideoAdClosed() {
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoAdClosed");
        }

        //load next ads
        loadRewardedVideoAd();
        //callback
        mOnRewardVideoStatusChangedListener.OnRewardVideoStatusChanged(REWARD_VIDEO_STATUS_CLOSED);
    }

    @Override
    public void onRewarded(RewardItem rewardItem) {
        if(Constants.DEBUG) {
            Toast.makeText(mContext, "onRewarded! currency: " + rewardItem.getType() + "  amount: " +
                    rewardItem.getAmount(), Toast.LENGTH_SHORT).show();
            Log.i(TAG, "onRewarded! currency: " + rewardItem.getType() + "  amount: " +
                    rewardItem.getAmount());
        }
        if(rewardItem != null) {
            if("PP coin".equals(rewardItem.getType())) {
                int ppCoins = Constants.getCurrentPPCoins(null, mCoinPref) + rewardItem.getAmount();
                // apply() saves asynchronously, but the in-memory preferences already hold the new
                // value for later reads.
                mCoinPref.edit().putInt("pref_pp_coin", ppCoins).apply();

                Toast.makeText(mContext, mContext.getString(R.string.menu_get_pp_coin_success,
                        rewardItem.getAmount(), ppCoins), Toast.LENGTH_LONG).show();

            } else {
                Toast.makeText(mContext, mContext.getString(R.string.menu_get_pp_coin_fail,
                        rewardItem.getType(), rewardItem.getAmount()), Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(mContext, "rewardItem is null!", Toast.LENGTH_LONG).show();
        }

    }

    @Override
    public void onRewardedVideoAdLeftApplication() {
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoAdLeftApplication");
        }
    }

    @Override
    public void onRewardedVideoAdFailedToLoad(int errorCode) {
        if(Constants.DEBUG) {
            Log.i(TAG, "onRewardedVideoAdFailedToLoad");
        }
    }

    @Override
    public void onRewardedVideoCompleted() {
    }

    /**
     * Callback for ad status changes; status is REWARD_VIDEO_STATUS_LOADED or
     * REWARD_VIDEO_STATUS_CLOSED.
     */
    public interface OnRewardVideoStatusChangedListener {
        void OnRewardVideoStatusChanged(int status);
    }
}
