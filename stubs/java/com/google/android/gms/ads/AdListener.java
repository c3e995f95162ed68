/*
 * Stand-in for the Google Mobile Ads SDK's AdListener: the callbacks the app's ad code overrides.
 * The stand-in SDK loads no ad, so only onAdFailedToLoad is ever called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLeftApplication() {
    }

    public void onAdLoaded() {
    }

    public void onAdOpened() {
    }
}
