/*
 * loadServers replaces the list from the app data and selects the first entry;
 * ChangeSelectedServer then steps through in list order.
 */
package com.fendavo.vpn.utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;

/**
 * The servers of the app data and the selected one.
 */
public class ServersUtils {
    public static ArrayList<JSONObject> SERVERS = new ArrayList<>();
    public static JSONObject SELECTED_SERVER;
    public static boolean AUTO_SELECT_SERVER_ON_TIMEOUT = false;
    // "HH:MM"
    public static String NORMAL_CONNECTION_TIME_LIMIT = "01:00";

    public static void loadServers(JSONObject appData) throws JSONException {
        JSONArray servers = appData.getJSONArray("servers");
        SERVERS = new ArrayList<>();
        for (int i = 0; i < servers.length(); i++) {
            SERVERS.add(servers.getJSONObject(i));
        }
        // An empty "servers" array throws here; a missing key throws from getBoolean or getString,
        // aborting the load.
        SELECTED_SERVER = SERVERS.get(0);
        AUTO_SELECT_SERVER_ON_TIMEOUT = appData.getBoolean("auto_select_server_on_timeout");
        NORMAL_CONNECTION_TIME_LIMIT = appData.getString("normal_connection_time_limit");
    }

    //the next server, the first after the last
    public static void ChangeSelectedServer() {
        // indexOf on JSONObject matches the same object; with 3 servers, index 2 gives (2+1)%3 =
        // 0, and an unlisted selection gives -1+1 = 0.
        SELECTED_SERVER = SERVERS.get((SERVERS.indexOf(SELECTED_SERVER) + 1) % SERVERS.size());
    }
}
