package com.fendavo.vpn.utils;

import android.content.Context;
import android.util.Log;

import org.json.JSONObject;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import v2rayvpn.anyone.freevpn.proxy.R;

/**
 * App data from res/raw/app_data.json, the user's country and the event log.
 */
public class AppConfigs {
    public static JSONObject APP_DATA = new JSONObject();
    public static String USER_COUNTRY = "";

    // Loaded once, at the start, before the home screen is made. A home screen made again keeps
    // the selected server.
    public static void loadAppData(Context context) throws Exception {
        if (APP_DATA.has("servers")) {
            return;
        }
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.app_data)) {
            APP_DATA = new JSONObject(new String(inputStream.readAllBytes(), StandardCharsets.UTF_8));
        }
        USER_COUNTRY = context.getResources().getConfiguration().getLocales().get(0).getCountry();
        ServersUtils.loadServers(APP_DATA);
        BlockedAppsUtils.loadRemoteBlockedApps(APP_DATA);
    }

    //no analytics service here, events go to the log
    public static void logClickEvent(String event) {
        Log.i("AppEvents", "click " + event);
    }

    public static void logConnectionEvent(String event, String packageName) {
        Log.i("AppEvents", event + " " + packageName);
    }
}
