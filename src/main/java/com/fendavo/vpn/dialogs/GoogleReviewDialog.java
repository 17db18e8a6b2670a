/*
 * Shows a rating prompt unless the "answered" flag is set in the "googleReview" preferences.
 */
package com.fendavo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

/**
 * Asks once per install for a rating on Google Play; once answered it is not shown again.
 */
public class GoogleReviewDialog {

    public GoogleReviewDialog(Context context, Activity activity) {
        SharedPreferences preferences = context.getSharedPreferences("googleReview", Context.MODE_PRIVATE);
        // Returns before anything is built, so once the flag is set no dialog appears at all.
        if (preferences.getBoolean("answered", false)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Rate us")
                .setMessage("Do you enjoy the app? Please rate it on Google Play.")
                .setPositiveButton("Rate", (dialog, which) -> {
                    // apply writes in the background; both buttons set the flag, while closing the
                    // dialog another way, such as Back, leaves it unset and the prompt returns
                    // next time.
                    preferences.edit().putBoolean("answered", true).apply();
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=v2rayvpn.anyone.freevpn.proxy")));
                })
                .setNegativeButton("Later", (dialog, which) -> preferences.edit().putBoolean("answered", true).apply())
                .show();
    }
}
