package com.fendavo.vpn.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * Apps the app data leaves out of the tunnel, beside the ones the user picks in settings.
 */
public class BlockedAppsUtils {
    public static ArrayList<String> REMOTE_BLOCKED_APPS = new ArrayList<>();

    public static void loadRemoteBlockedApps(JSONObject appData) throws JSONException {
        JSONArray apps = appData.getJSONArray("remote_blocked_apps");
        REMOTE_BLOCKED_APPS = new ArrayList<>();
        for (int i = 0; i < apps.length(); i++) {
            REMOTE_BLOCKED_APPS.add(apps.getString(i));
        }
    }
}
