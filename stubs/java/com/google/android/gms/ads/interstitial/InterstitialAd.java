package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;

/**
 * Stand-in for the interstitial ad of Google's ads SDK, which is not served here. Like an ad
 * service with nothing to give, every load answers that there is no ad.
 */
public abstract class InterstitialAd {

    public static void load(Context context, String adUnitId, InterstitialAdLoadCallback callback) {
        callback.onAdFailedToLoad("No ad to show for " + adUnitId);
    }

    public abstract void setFullScreenContentCallback(FullScreenContentCallback callback);

    public abstract void show(Activity activity);
}
