/*
 * Shows a Yes/No confirmation at construction and calls the listener on Yes.
 */
package com.fendavo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * Asks to confirm the disconnect: yes runs the listener, no only closes.
 */
public class DisconnectDialog {

    public interface DisconnectListener {
        void onDisconnect();
    }

    /**
     * Nothing is kept after show; the "No" button has a null listener, so it only dismisses, and
     * the listener runs at most once per dialog.
     */
    public DisconnectDialog(Activity activity, DisconnectListener listener) {
        new AlertDialog.Builder(activity)
                .setTitle("Disconnect")
                .setMessage("Do you want to disconnect the VPN?")
                .setPositiveButton("Yes", (dialog, which) -> listener.onDisconnect())
                .setNegativeButton("No", null)
                .show();
    }
}
