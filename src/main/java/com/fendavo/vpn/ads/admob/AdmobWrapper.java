/*
 * MainActivity.onCreate calls loadAds, which starts both loads; the static fields are filled later
 * by the load callbacks, so readers must expect null until then.
 */
package com.fendavo.vpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.NativeAd;

/**
 * Ads loaded at the start: the before-connect interstitial and the native ad.
 */
public class AdmobWrapper {
    /**
     * Null until a load succeeds and again from the dismissal of the shown ad until the next load
     * succeeds.
     */
    public static InterstitialAd interstitialAdBFC;
    public static AdmobNativeAds admobNativeAds;
    public static NativeAd nativeAds;

    public static void loadAds(Activity activity) {
        // The application context is passed because the dismissal callback keeps it to reload
        // later, beyond the activity's life.
        loadBeforeConnectAds(activity.getApplicationContext());
        admobNativeAds = new AdmobNativeAds(activity);
    }

    // Cleared once shown, so the next tap connects, then loaded again.
    private static void loadBeforeConnectAds(Context context) {
        // No token means no load, and interstitialAdBFC stays null.
        AdmobInterstitialAds.load(context, "main_before_connect", new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The callback is attached before the ad is published, so any caller that shows it
                // triggers the clear and the reload.
                interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        interstitialAdBFC = null;
                        loadBeforeConnectAds(context);
                    }
                });
                interstitialAdBFC = interstitialAd;
            }
        });
    }
}
