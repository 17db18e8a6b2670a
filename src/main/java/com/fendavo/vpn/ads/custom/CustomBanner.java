package com.fendavo.vpn.ads.custom;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.fendavo.vpn.utils.AppConfigs;

import org.json.JSONObject;

/**
 * The app's own banner from the app data: its image in the holder, and a tap opens its link.
 * The holder is hidden when the data has none.
 */
public class CustomBanner {

    public CustomBanner(Activity activity, ImageView holder) {
        JSONObject banner = AppConfigs.APP_DATA.optJSONObject("custom_banner");
        if (banner == null) {
            holder.setVisibility(View.GONE);
            return;
        }
        Glide.with(activity).load(banner.optString("image")).into(holder);
        holder.setOnClickListener(v -> activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(banner.optString("link")))));
    }
}
