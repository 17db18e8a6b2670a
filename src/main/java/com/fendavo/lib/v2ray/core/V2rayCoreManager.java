/*
 * Keeps one connection in static fields. startCore stores the service, tunnel and a main-looper
 * handler, starts the core and schedules tick, which reposts itself every 1000 ms until the limit
 * passes or stopCore removes it. stopCore undoes those steps and does nothing when already
 * disconnected, so the limit, a failed start, the app and test teardown can all call it.
 */
package com.fendavo.lib.v2ray.core;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import java.util.Locale;

import libv2ray.V2rayCore;

/**
 * Runs the V2Ray core behind the VPN service. While connecting or connected it broadcasts
 * "AnyOne_CONNECTION_INFO" once a second with the state, speeds and time since connected, and
 * once more after a stop. The connection stops by itself at CONNECTION_LIMITATION_TIME.
 */
public class V2rayCoreManager {

    public enum ConnectionStates {
        V2RAY_CONNECTING,
        V2RAY_CONNECTED,
        V2RAY_DISCONNECTED
    }

    // "HH:MM"
    public static String CONNECTION_LIMITATION_TIME = "01:00";
    public static ConnectionStates connectionState = ConnectionStates.V2RAY_DISCONNECTED;
    private static Service service;
    private static ParcelFileDescriptor tunnel;
    private static V2rayCore v2rayCore;
    private static Handler handler;
    /**
     * connectedTime is an elapsedRealtime stamp in ms, so wall-clock changes don't move the timer;
     * the byte fields hold the totals seen at the previous broadcast.
     */
    private static long connectedTime, lastUploadBytes, lastDownloadBytes;

    private static final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long seconds = (SystemClock.elapsedRealtime() - connectedTime) / 1000;
            // The limit is read on every tick from fixed positions, so it must be two-digit
            // "HH:MM": "01:00" gives 60 minutes, and the first tick with 3600 or more seconds
            // elapsed stops instead of reposting.
            int limitMinutes = Integer.parseInt(CONNECTION_LIMITATION_TIME.substring(0, 2)) * 60 + Integer.parseInt(CONNECTION_LIMITATION_TIME.substring(3, 5));
            if (seconds >= limitMinutes * 60L) {
                stopCore(service);
                return;
            }
            sendConnectionInfo(service);
            handler.postDelayed(this, 1000);
        }
    };

    public static void startCore(Service vpnService, ParcelFileDescriptor vpnInterface, String config) {
        service = vpnService;
        tunnel = vpnInterface;
        handler = new Handler(Looper.getMainLooper());
        connectionState = ConnectionStates.V2RAY_CONNECTING;
        sendConnectionInfo(service);
        // A throw from the constructor or from start goes through stopCore, which runs fully
        // because the state is CONNECTING, and ends with a disconnected broadcast.
        try {
            v2rayCore = new V2rayCore(config);
            v2rayCore.start();
        } catch (Exception e) {
            Log.e("V2rayCoreManager", "core start failed", e);
            stopCore(service);
            return;
        }
        connectionState = ConnectionStates.V2RAY_CONNECTED;
        // The byte fields go back to zero so the first difference isn't taken against the previous
        // connection's last totals.
        connectedTime = SystemClock.elapsedRealtime();
        lastUploadBytes = 0;
        lastDownloadBytes = 0;
        sendConnectionInfo(service);
        handler.postDelayed(tick, 1000);
    }

    public static void stopCore(Context context) {
        // Only startCore leaves the disconnected state, so this guard also keeps the steps below
        // off the fields that are still null before the first start.
        if (connectionState == ConnectionStates.V2RAY_DISCONNECTED) {
            return;
        }
        // Removed first so no pending tick runs against a stopped core.
        handler.removeCallbacks(tick);
        if (v2rayCore != null) {
            v2rayCore.stop();
            v2rayCore = null;
        }
        try {
            tunnel.close();
        } catch (Exception ignored) {
        }
        service.stopSelf();
        connectionState = ConnectionStates.V2RAY_DISCONNECTED;
        // v2rayCore is null by now, so this broadcast carries zero speeds and zero time.
        sendConnectionInfo(context);
    }

    public static long getConnectedServerDelay() {
        // Read once into a local because the delay test calls this from a worker thread while
        // stopCore may clear the field on the main thread.
        V2rayCore core = v2rayCore;
        return core == null ? -1 : core.measureDelay();
    }

    private static void sendConnectionInfo(Context context) {
        // Seconds are split for the extras: 3725 gives HOURS 1, MINUTES 2, SECONDS 5; all are zero
        // unless connected.
        long seconds = connectionState == ConnectionStates.V2RAY_CONNECTED ? (SystemClock.elapsedRealtime() - connectedTime) / 1000 : 0;
        long uploadBytes = v2rayCore == null ? lastUploadBytes : v2rayCore.getUploadBytes();
        long downloadBytes = v2rayCore == null ? lastDownloadBytes : v2rayCore.getDownloadBytes();
        Intent intent = new Intent("AnyOne_CONNECTION_INFO");
        intent.setPackage(context.getPackageName());
        intent.putExtra("STATE", connectionState);
        intent.putExtra("UPLOAD_SPEED", formatSpeed(uploadBytes - lastUploadBytes));
        intent.putExtra("DOWNLOAD_SPEED", formatSpeed(downloadBytes - lastDownloadBytes));
        intent.putExtra("HOURS", seconds / 3600);
        intent.putExtra("MINUTES", seconds / 60 % 60);
        intent.putExtra("SECONDS", seconds % 60);
        lastUploadBytes = uploadBytes;
        lastDownloadBytes = downloadBytes;
        context.sendBroadcast(intent);
    }

    private static String formatSpeed(long bytesPerSecond) {
        // Locale.US keeps a dot as the decimal sign on every device: 1536 bytes give "1.5 KB/s".
        return String.format(Locale.US, "%.1f KB/s", bytesPerSecond / 1024f);
    }
}
