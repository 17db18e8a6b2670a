/*
 * Checks for an active network and reports errors with a toast and a log line.
 */
package com.fendavo.vpn.network;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.widget.Toast;

public class NetworkUtils {

    public static boolean isNetworkConnected(Context context) {
        NetworkInfo networkInfo = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // A null active network, as with no connection at all, gives false.
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * The toast shows the short message; the error text goes only to the log under "NetworkUtils".
     */
    public static void showToastError(Activity activity, String message, String error) {
        Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
        Log.e("NetworkUtils", error);
    }
}
