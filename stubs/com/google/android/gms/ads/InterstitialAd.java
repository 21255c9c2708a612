/**
 * Stand-in for Google Mobile Ads' InterstitialAd: no ad ever loads. loadAd reports
 * onAdFailedToLoad to the listener on the main thread, and isLoaded stays false.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {
    private static final String TAG = "InterstitialAd";
    /** The code passed to onAdFailedToLoad: there was no ad to show. */
    private static final int NO_AD = 3;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Never calls onAdLoaded, unlike the real InterstitialAd, which fetches an ad over the network
     * and reports onAdLoaded when one arrives.
     */
    public void loadAd(AdRequest request) {
        Log.i(TAG, "no ad for " + adUnitId);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (adListener != null) {
                    adListener.onAdFailedToLoad(NO_AD);
                }
            }
        });
    }

    public boolean isLoaded() {
        return false;
    }

    public void show() {
        Log.i(TAG, "show: no ad was loaded");
    }
}
