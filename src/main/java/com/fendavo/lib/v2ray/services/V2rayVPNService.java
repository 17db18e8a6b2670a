package com.fendavo.lib.v2ray.services;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;

import com.fendavo.lib.v2ray.core.V2rayCoreManager;

/**
 * Builds the tunnel, leaving the blocked apps out of it, and hands it to V2rayCoreManager with
 * the server config.
 */
public class V2rayVPNService extends VpnService {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Builder builder = new Builder();
        builder.setSession(intent.getStringExtra("REMARK"));
        builder.setMtu(1500);
        builder.addAddress("10.10.10.1", 32);
        builder.addRoute("0.0.0.0", 0);
        for (String packageName : intent.getStringArrayListExtra("BLOCKED_APPS")) {
            try {
                builder.addDisallowedApplication(packageName);
            } catch (PackageManager.NameNotFoundException ignored) {
                //not installed
            }
        }
        V2rayCoreManager.startCore(this, builder.establish(), intent.getStringExtra("CONFIG"));
        return START_NOT_STICKY;
    }
}
