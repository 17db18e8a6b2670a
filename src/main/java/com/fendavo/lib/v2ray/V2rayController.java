package com.fendavo.lib.v2ray;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.fendavo.lib.v2ray.core.V2rayCoreManager;
import com.fendavo.lib.v2ray.services.V2rayVPNService;

import java.util.ArrayList;

/**
 * What the app calls of the V2Ray library: start and stop, the connection state and the delay
 * test of the connected server.
 */
public class V2rayController {

    public interface LatencyDelayListener {
        void OnResultReady(String delay);
    }

    public static V2rayCoreManager.ConnectionStates getConnectionState() {
        return V2rayCoreManager.connectionState;
    }

    public static void StartV2ray(Context context, String remark, String config, ArrayList<String> blockedApps) {
        Intent intent = new Intent(context, V2rayVPNService.class);
        intent.putExtra("REMARK", remark);
        intent.putExtra("CONFIG", config);
        intent.putStringArrayListExtra("BLOCKED_APPS", blockedApps);
        context.startService(intent);
    }

    public static void StopV2ray(Context context) {
        V2rayCoreManager.stopCore(context);
    }

    // The delay is measured off the main thread and handed to the listener on the main thread,
    // in ms, or "-1" when the server can't be reached.
    public static void getConnectedV2rayServerDelay(Context context, LatencyDelayListener listener) {
        Handler mainHandler = new Handler(context.getMainLooper());
        new Thread(() -> {
            String delay = String.valueOf(V2rayCoreManager.getConnectedServerDelay());
            mainHandler.post(() -> listener.OnResultReady(delay));
        }).start();
    }
}
