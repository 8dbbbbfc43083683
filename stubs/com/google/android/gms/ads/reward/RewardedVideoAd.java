// Stand-in for Google Mobile Ads' RewardedVideoAd (not the real library).
// No ad network is contacted: loadAd always succeeds and show() grants a fixed reward.
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    // Stands in for the reward amount set for the ad unit on the ad server.
    public static final int REWARD_AMOUNT = 50;
    private static final String REWARD_TYPE = "PP coin";

    private RewardedVideoAdListener mListener;
    private boolean mLoaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        mListener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        mLoaded = true;
        // A real ad network answers later, so the callback is posted rather than called directly.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                RewardedVideoAdListener listener = mListener;
                if (listener != null) {
                    listener.onRewardedVideoAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return mLoaded;
    }

    public void show() {
        if (!mLoaded) {
            return;
        }
        mLoaded = false;
        RewardedVideoAdListener listener = mListener;
        if (listener == null) {
            return;
        }
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
        listener.onRewardedVideoCompleted();
        listener.onRewarded(new RewardItem() {
            @Override
            public String getType() {
                return REWARD_TYPE;
            }

            @Override
            public int getAmount() {
                return REWARD_AMOUNT;
            }
        });
        listener.onRewardedVideoAdClosed();
    }

    public void pause(Context context) {
    }

    public void resume(Context context) {
    }

    public void destroy(Context context) {
        mListener = null;
        mLoaded = false;
    }
}
