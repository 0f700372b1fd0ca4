/*
 * Handles an alarm broadcast by restarting background relay work: when RelayBackgroundConnection
 * reports a saved config it starts KeepAliveService (as a foreground service on Android 8.0+),
 * then hands the alarm to the connection's kickFromAlarm.
 */
package com.ralsatix.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ReconnectAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            Log.i("KelvinBg", "alarm fired -> check connection");
            // When a relay config is saved, start the keep-alive foreground
            // service.
            if (RelayBackgroundConnection.get(context).hasConfig()) {
                // The inner catch keeps a failed service start from skipping kickFromAlarm below;
                // only a failure in get or hasConfig reaches the outer catch and stops it.
                try {
                    Intent svc = new Intent(context, KeepAliveService.class);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) context.startForegroundService(svc);
                    else context.startService(svc);
                } catch (Throwable e) { Log.w("KelvinBg", "service kick failed: " + e); }
            }
            // Let the background connection handle the alarm.
            RelayBackgroundConnection.get(context).kickFromAlarm();
        } catch (Throwable e) {
            Log.w("KelvinBg", "alarm kick failed: " + e);
        }
    }
}
