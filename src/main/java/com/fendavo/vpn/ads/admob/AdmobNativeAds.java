/*
 * Starts the native ad load when the app data has a "native" token and fills a text holder from a
 * loaded ad.
 */
package com.fendavo.vpn.ads.admob;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.fendavo.vpn.ads.AdsServicesWrapper;
import com.google.android.gms.ads.nativead.NativeAd;

import org.json.JSONObject;

/**
 * Loads the native ad into AdmobWrapper.nativeAds and shows it in a holder.
 */
public class AdmobNativeAds {

    public AdmobNativeAds(Context context) {
        JSONObject token = AdsServicesWrapper.getToken("native", false);
        if (token != null) {
            // With no token nothing loads and AdmobWrapper.nativeAds stays as it was.
            NativeAd.load(context, token.optString("ad_unit_id"), nativeAd -> AdmobWrapper.nativeAds = nativeAd);
        }
    }

    /**
     * Only the headline is used; the holder is made visible only here.
     */
    public static void populateUnifiedNativeAdView(Activity activity, NativeAd nativeAd, TextView holder) {
        holder.setText(nativeAd.getHeadline());
        holder.setVisibility(View.VISIBLE);
    }
}
