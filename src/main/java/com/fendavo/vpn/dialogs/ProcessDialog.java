/*
 * Holds at most one dialog that can't be cancelled; callers pair show with dismiss.
 */
package com.fendavo.vpn.dialogs;

import android.app.Activity;
import android.app.AlertDialog;

/**
 * A progress message that can't be cancelled: type 1 opens the servers list, type 2 disconnects.
 */
public class ProcessDialog {
    private final Activity activity;
    private AlertDialog dialog;

    public ProcessDialog(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any dialog already held is dismissed first, so repeated shows never stack; any type but 1
     * shows the disconnect text.
     */
    public void show(int type) {
        dismiss();
        dialog = new AlertDialog.Builder(activity)
                .setMessage(type == 1 ? "Loading servers list..." : "Disconnecting...")
                .setCancelable(false)
                .show();
    }

    /**
     * A second call, or one before show, does nothing.
     */
    public void dismiss() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }
}
