/*
 * Stand-in for Google Mobile Ads' InterstitialAd: loads report no fill, so it is never loaded and
 * showing it does nothing.
 */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private final Context context;
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        AdLoader.load(adListener);
    }

    public boolean isLoaded() {
        return false;
    }

    /** There is no loaded ad to show here. */
    public void show() {
    }
}
