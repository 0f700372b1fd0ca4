/*
 * Restarts KeepAliveService when a broadcast arrives, but only when RelayBackgroundConnection has
 * a saved config; otherwise it logs the skip and returns.
 */
package com.ralsatix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class RelaunchReceiver extends BroadcastReceiver {
    private static final String TAG = "RalsaTixBg";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent logs as an empty action, while a null action on a non-null intent logs as
        // the text "null" through String.valueOf.
        String action = intent == null ? "" : String.valueOf(intent.getAction());
        try {
            if (!RelayBackgroundConnection.get(context).hasConfig()) {
                Log.i(TAG, "relaunch skipped (no saved config) action=" + action);
                return;
            }

            Intent serviceIntent = new Intent(context, KeepAliveService.class);
            // Android 8.0 (API 26) and later need startForegroundService here; older versions use
            // startService.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(serviceIntent);
            } else {
                context.startService(serviceIntent);
            }
            Log.i(TAG, "relaunch started action=" + action);
        } catch (Exception error) {
            Log.i(TAG, "relaunch failed action=" + action + " err=" + error.getMessage());
        }
    }
}
