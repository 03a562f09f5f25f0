/*
 * Stand-in for Google Mobile Ads' AdListener (the ads SDK is not served here and no ad network is
 * reachable). The app overrides these callbacks; the stand-in only ever calls onAdFailedToLoad.
 */
package com.google.android.gms.ads;

public class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }

    public void onAdClosed() {
    }
}
