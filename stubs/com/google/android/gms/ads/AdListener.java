/** Stand-in for Google Mobile Ads' AdListener: ad callbacks that do nothing unless overridden. */
package com.google.android.gms.ads;

/**
 * Has three callbacks here; the real AdListener also has onAdOpened and onAdLeftApplication.
 */
public abstract class AdListener {

    public void onAdClosed() {
    }

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }
}
