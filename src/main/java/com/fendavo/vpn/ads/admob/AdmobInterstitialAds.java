package com.fendavo.vpn.ads.admob;

import android.app.Activity;
import android.content.Context;

import com.fendavo.vpn.ads.AdsServicesWrapper;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * The interstitial step of a placement. With an ad of that placement cached, the listener gets it
 * and later onInterstitialAdShowDone, once the shown ad closes. Otherwise the listener hears
 * "not on cache" at once and an ad is loaded into the cache for next time.
 */
public class AdmobInterstitialAds {
    private static final HashMap<String, InterstitialAd> CACHED_ADS = new HashMap<>();

    public interface InterstitialAdListener {
        void onInterstitialAdLoaded(boolean isOnCache, InterstitialAd interstitialAd);

        void onInterstitialAdShowDone();
    }

    // isRewarded is false at every call and not read.
    public AdmobInterstitialAds(Context context, Activity activity, String name, boolean isRewarded, InterstitialAdListener listener) {
        InterstitialAd interstitialAd = CACHED_ADS.remove(name);
        if (interstitialAd != null) {
            interstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                @Override
                public void onAdDismissedFullScreenContent() {
                    listener.onInterstitialAdShowDone();
                }
            });
            listener.onInterstitialAdLoaded(true, interstitialAd);
        } else {
            listener.onInterstitialAdLoaded(false, null);
            load(context, name, new InterstitialAdLoadCallback() {
                @Override
                public void onAdLoaded(InterstitialAd ad) {
                    CACHED_ADS.put(name, ad);
                }
            });
        }
    }

    static void load(Context context, String name, InterstitialAdLoadCallback callback) {
        JSONObject token = AdsServicesWrapper.getToken(name, false);
        if (token != null) {
            InterstitialAd.load(context, token.optString("ad_unit_id"), callback);
        }
    }
}
