package com.google.android.gms.ads.interstitial;

/**
 * Stand-in for the ads SDK's load callback of an interstitial ad.
 */
public abstract class InterstitialAdLoadCallback {

    public void onAdLoaded(InterstitialAd interstitialAd) {
    }

    public void onAdFailedToLoad(String error) {
    }
}
