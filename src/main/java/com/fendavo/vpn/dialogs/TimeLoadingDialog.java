/*
 * Shows a dialog that can't be cancelled, then after 2000 ms runs the interstitial step and calls
 * the listener once the dialog is closed.
 */
package com.fendavo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;

import com.fendavo.vpn.ads.admob.AdmobInterstitialAds;
import com.google.android.gms.ads.interstitial.InterstitialAd;

/**
 * Shown once per connection: a loading message for a short time, then the interstitial step of
 * its token (type 0 "boost_speed_ads", type 1 "full_add_time_reward"), then the listener.
 */
public class TimeLoadingDialog {

    public interface TimeLoadingListener {
        void onFinish();
    }

    /**
     * Non-cancelable, so it stays until onInterstitialAdShowDone dismisses it.
     */
    public TimeLoadingDialog(Activity activity, int type, TimeLoadingListener listener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage(type == 0 ? "Boosting your connection speed..." : "Adding time to your connection...")
                .setCancelable(false)
                .show();
        // new Handler() binds to the calling thread's looper, so the step runs there after 2000
        // ms; any type but 0 uses "full_add_time_reward".
        new Handler().postDelayed(() -> new AdmobInterstitialAds(activity, activity, type == 0 ? "boost_speed_ads" : "full_add_time_reward", false, new AdmobInterstitialAds.InterstitialAdListener() {
            @Override
            public void onInterstitialAdLoaded(boolean isOnCache, InterstitialAd interstitialAd) {
                // A cached ad is shown and the finish waits for its dismissal; without one the
                // finish happens at once, right after the delay.
                if (isOnCache) {
                    interstitialAd.show(activity);
                } else {
                    onInterstitialAdShowDone();
                }
            }

            @Override
            public void onInterstitialAdShowDone() {
                dialog.dismiss();
                listener.onFinish();
            }
        }), 2000);
    }
}
