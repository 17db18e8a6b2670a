package com.google.android.gms.ads.nativead;

import android.content.Context;

/**
 * Stand-in for the native ad of Google's ads SDK, which is not served here. Like an ad service
 * with nothing to give, no load ever brings an ad.
 */
public abstract class NativeAd {

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static void load(Context context, String adUnitId, OnNativeAdLoadedListener listener) {
    }

    public abstract String getHeadline();
}
