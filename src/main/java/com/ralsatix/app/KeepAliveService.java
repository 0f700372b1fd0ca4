/*
 * onStartCommand can run on every start request, so each step tolerates repeats: the channel is
 * registered again, the notification is reposted under one id, and the wake lock is taken only
 * when not already held. onTaskRemoved schedules a restart by alarm, and onDestroy releases the
 * wake lock and stops any existing relay connection.
 */
package com.ralsatix.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

/**
 * 前台服务：常驻通知并持有 WakeLock，保持进程存活，同时启动后台中继连接。
 */
public class KeepAliveService extends Service {

    private static final String CHANNEL_ID = "ralsatix_keepalive";
    private static final int NOTIFICATION_ID = 4801;
    private PowerManager.WakeLock wakeLock;

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not supported.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Channels exist only from Android 8.0; registering the same id again does not create a
        // second channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel ch = new NotificationChannel(
                CHANNEL_ID,
                "保持连接",
                NotificationManager.IMPORTANCE_MIN
            );
            ch.setDescription("与电脑保持实时连接");
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);
        }

        // Android 12 and later require PendingIntents to state their mutability;
        // FLAG_UPDATE_CURRENT refreshes an existing one.
        final PendingIntent openApp = PendingIntent.getActivity(
            this,
            0,
            new Intent(this, MainActivity.class),
            PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
        );

        // The channel-aware builder exists from Android 8.0; older versions use the plain one.
        final Notification.Builder nb = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? new Notification.Builder(this, CHANNEL_ID)
            : new Notification.Builder(this);

        final Notification notification = nb
            .setContentTitle("RalsaTix 在线")
            .setContentText("与电脑保持实时连接")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setContentIntent(openApp)
            .setOngoing(true)
            .build();

        // Android 10 added foreground service types; this service declares data sync.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(
                NOTIFICATION_ID,
                notification,
                ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC
            );
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }

        acquireWakeLock();
        RelayBackgroundConnection.get(this).start();
        // START_STICKY：被系统杀死后尽量重启
        return START_STICKY;
    }

    /** 持有部分 WakeLock，避免 CPU 休眠。 */
    private void acquireWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) return;
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm == null) return;
        wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "ralsatix:keepalive");
        // Not reference counted, so the single release in onDestroy frees it however often acquire
        // ran.
        wakeLock.setReferenceCounted(false);
        try {
            // Acquired without a timeout, so it is held until onDestroy.
            wakeLock.acquire();
        } catch (Exception ignored) {
            // 获取失败时忽略，服务照常运行。
        }
    }

    /**
     * 用户在最近任务中划走 APP 后，通过闹钟约 1 秒后重新拉起本服务。
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        try {
            final Intent restart = new Intent(getApplicationContext(), KeepAliveService.class);
            // One-shot so the alarm starts the service once; FLAG_IMMUTABLE exists only from
            // Android 6.0.
            int flags = PendingIntent.FLAG_ONE_SHOT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // From Android 8.0 a service started from the background must be started as a
            // foreground service and call startForeground promptly, which onStartCommand does.
            final PendingIntent pi = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? PendingIntent.getForegroundService(this, 4802, restart, flags)
                : PendingIntent.getService(this, 4802, restart, flags);
            final AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                // RTC_WAKEUP fires on wall-clock time and wakes the device if it sleeps.
                am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 1000, pi);
            }
        } catch (Throwable ignored) {}
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        if (wakeLock != null && wakeLock.isHeld()) {
            try {
                wakeLock.release();
            } catch (Exception ignored) {
            }
        }
        wakeLock = null;
        // peek may return null when no connection exists, and then nothing is stopped.
        RelayBackgroundConnection connection = RelayBackgroundConnection.peek();
        if (connection != null) connection.stop();
        super.onDestroy();
    }
}
