/*
 * Runs the foreground service for a call: it keeps an ongoing call notification, shows a floating
 * bubble while the app is in the background, and ends the call itself when UI heartbeats stop. A
 * start takes a ticket from beginStart and carries it in the startIntent extras. onStartCommand
 * runs the full start only for the ticket CallStartGate still wants, enters the foreground,
 * reports to the registered StartListener and publishes itself as instance. Static fields are
 * shared between callers and the live service, and start and stop decisions are made under the
 * class lock. A stop that arrives during a start is recorded and applied as soon as onStartCommand
 * completes; finish does nothing once instance no longer points at this service.
 */
package com.ralsatix.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

/**
 * 通话期间的前台服务:常驻通知、悬浮窗显隐、静默心跳兜底。
 *   · 挂断:[requestStop] 让本服务调 [finish] 收尾。
 *   · 静默兜底:UI 活着时心跳约 15s 一次,超过 [HEARTBEAT_TIMEOUT_MS] 没心跳即视为 UI 已死,由服务收尾。
 *   · App 被划掉:onTaskRemoved 收尾并释放音频路由。
 */
public class CallService extends Service {

    private static final String CHANNEL_ID = "ralsatix_call";
    /**
     * Also used as the PendingIntent request code in buildNotification.
     */
    private static final int NOTIFICATION_ID = 4810;

    /**
     * Extra keys written by startIntent and read back in onStartCommand.
     */
    static final String EXTRA_NAME = "name";
    static final String EXTRA_STARTED_AT = "startedAt";
    static final String EXTRA_TICKET = "ticket";

    /** 静默心跳超时 = 120s(期望间隔 15s 的 8 倍)。 */
    static final long HEARTBEAT_TIMEOUT_MS = 120 * 1000L;
    /** JS 侧心跳间隔(15s)。 */
    static final long HEARTBEAT_EXPECTED_MS = 15 * 1000L;
    /**
     * Watchdog poll interval; with a 120s timeout, a dead UI is noticed between about 120s and
     * 135s after its last beat.
     */
    private static final long CHECK_EVERY_MS = 15 * 1000L;
    /** 通知正文。 */
    static final String CALL_NOTIFICATION_TEXT = "AI 通话 · 声音由 AI 合成 · 点按返回";

    /** 当前话务服务;非 null 即服务在跑。 */
    private static volatile CallService instance = null;
    /**
     * elapsedRealtime millis of the last beat; written by heartbeat and on a successful start.
     */
    private static volatile long lastBeat = 0;
    /**
     * Read by updateBubble: the bubble is shown only while this is false.
     */
    private static volatile boolean appVisible = false;

    /** 启动 ticket 栅栏:只有当前未被取代的 ticket 能走完整启动。 */
    private static final CallStartGate gate = new CallStartGate();
    /**
     * Callback for the start in flight; onStartCommand hands it over and clears it under the class
     * lock.
     */
    private static StartListener listener;
    /**
     * True from beginStart until onStartCommand's accepted path or cancelStart clears it.
     */
    private static volatile boolean starting = false;
    /**
     * Carries a stop requested mid-start, with its reason, into the end of onStartCommand.
     */
    private static volatile boolean stopAfterStart = false;
    private static volatile String stopReason = "";

    /**
     * Main-thread handler that runs the watchdog and bubble updates.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private CallBubble bubble;
    private String name = "";
    private long startedAt = 0;
    /**
     * Keeps a repeated bubble.skip from being logged on every tick until the state changes.
     */
    private boolean bubbleSkipLogged = false;
    /** 最近一次被采纳启动的 startId;finish 时按它 stopSelf。 */
    private int lastStartId = 0;

    /**
     * Heartbeat watchdog that re-posts itself every CHECK_EVERY_MS while this service is current.
     */
    private final Runnable check = new Runnable() {
        @Override
        public void run() {
            // 已不是当前服务(或已 finish)→ 心跳链就此断:不重投也不出日志。
            if (instance != CallService.this) return;
            // Example: lastBeat 1,000,000 and now 1,125,000 give silent 125000 > 120000, so the
            // call ends with its audio route kept.
            long silent = SystemClock.elapsedRealtime() - lastBeat;
            if (silent > HEARTBEAT_TIMEOUT_MS) {
                finish("heartbeat-timeout", false, "silentMs", String.valueOf(silent));
                return;
            }
            // Refreshing on each tick also catches a revoked overlay permission or a detached
            // bubble.
            updateBubble();
            handler.postDelayed(this, CHECK_EVERY_MS);
        }
    };

    /**
     * Called once per accepted start; mic is true only when the first attempt, with the microphone
     * type, succeeded, and code holds the failure class names.
     */
    interface StartListener {
        void onResult(boolean started, boolean mic, String code);
    }

    /** beginStart 的结果:新 ticket 与被取代的 listener。 */
    static final class Begun {
        final long ticket;
        final StartListener previous;
        Begun(long ticket, StartListener previous) {
            this.ticket = ticket;
            this.previous = previous;
        }
    }

    /** 递增 ticket、登记 listener、清停止意图;与 onStartCommand 的 accept、requestStop 同锁。 */
    static synchronized Begun beginStart(StartListener listener) {
        StartListener previous = CallService.listener;
        CallService.listener = listener;
        starting = true;
        // Drops a stop recorded for an earlier start, so that stop cannot end this new one.
        stopAfterStart = false;
        // From here on only this ticket is accepted; any older ticket still in flight goes to
        // lateStart.
        return new Begun(gate.begin(), previous);
    }

    /** 取消自己那笔启动:仍是当前 ticket 才清 listener 与启动中状态。 */
    static synchronized void cancelStart(long ticket) {
        // A superseded or already-accepted ticket leaves the listener alone, since it belongs to a
        // newer start or has already been used.
        if (!gate.cancel(ticket)) return;
        listener = null;
        starting = false;
    }

    /** 心跳:记下时间;true = 话务服务在跑。 */
    static boolean heartbeat() {
        // Volatile write with no lock; the watchdog compares against it.
        lastBeat = SystemClock.elapsedRealtime();
        return instance != null;
    }

    /** 停止意图。服务在:主线程 finish;启动中:记下,启动完成后收尾;都不在:作废尚未准入的启动。
     *  返回 true 表示服务在跑或正在启动。 */
    static boolean requestStop(Context context, String reason) {
        CallService current;
        boolean starting;
        synchronized (CallService.class) {
            // 在同一把锁内一次读取 instance 与启动状态。
            current = instance;
            starting = CallService.starting;
            if (current == null && starting) {
                // 启动中:由 onStartCommand 完成启动后按此收尾。
                stopAfterStart = true;
                stopReason = reason;
            } else if (current == null) {
                // 服务没在跑:作废尚未准入的启动 ticket。
                gate.cancelAll();
            }
        }
        if (current != null) {
            // finish 动 handler 与悬浮窗,须在主线程执行。
            new Handler(Looper.getMainLooper()).post(() -> current.finish(reason, false));
            return true;
        }
        // Stop is deferred to onStartCommand through stopAfterStart.
        if (starting) return true;
        // 服务既没在跑也没在启动:记一笔无服务可停。
        Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.stop", "reason", reason, "was", "0"));
        return false;
    }

    /** App 前后台切换时更新悬浮窗显隐。 */
    static void setAppVisible(boolean visible) {
        appVisible = visible;
        CallService s = instance;
        // Bubble work is posted to the service's main-thread handler, so this can be called from
        // any thread.
        if (s != null) s.handler.post(s::updateBubble);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String startName = intent != null && intent.getStringExtra(EXTRA_NAME) != null ? intent.getStringExtra(EXTRA_NAME) : "";
        // Falls back to the current wall-clock time when the extra is missing.
        long startedAt = intent != null ? intent.getLongExtra(EXTRA_STARTED_AT, System.currentTimeMillis()) : System.currentTimeMillis();
        if (intent == null) {
            // 系统重建服务、没有启动意图:先满足前台要求,再立即自停。
            foreground(startName, startedAt);
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // A missing ticket reads as 0, which accept always rejects.
        long ticket = intent.getLongExtra(EXTRA_TICKET, 0);
        boolean accepted;
        synchronized (CallService.class) {
            // accept clears the wanted ticket, so a second delivery of the same ticket goes to
            // lateStart.
            accepted = gate.accept(ticket);
        }
        if (!accepted) {
            // 晚到/被取代/被取消的启动只按自己的 startId 收尾。
            return lateStart(startName, startedAt, ticket, startId);
        }
        // finish calls stopSelf with this id.
        lastStartId = startId;
        name = startName;
        this.startedAt = startedAt;

        // fg[0] = 首次 startForeground 失败的异常名,fg[1] = 降级重试失败的异常名。
        String[] fg = foreground(startName, startedAt);
        // Examples: {null,null} gives started=1, mic=true, no code; {"X",null} gives started=1,
        // mic=false, code "X"; {"X","Y"} gives started=0, code "X/Y".
        String code = fg[0];
        boolean mic = code == null;
        // 首次成功或降级成功都算已进入前台。
        int started = code == null || fg[1] == null ? 1 : 0;
        if (code != null && started == 0)
            code = fg[0] + "/" + fg[1];
        StartListener waiting;
        boolean stopRequested;
        // requestStop takes the same lock, so a stop either sees instance set here or has set
        // stopAfterStart before it is read below.
        synchronized (CallService.class) {
            waiting = listener;
            listener = null;
            starting = false;
            if (started != 0) {
                instance = this;
                // Without this the watchdog could measure against a stale or zero lastBeat and end
                // the call at once.
                lastBeat = SystemClock.elapsedRealtime();
            }
            stopRequested = stopAfterStart;
            stopAfterStart = false;
        }
        Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.start", "started", started != 0 ? "1" : "0", "mic", mic ? "1" : "0",
                "notif", notificationsEnabled() ? "1" : "0", "code", code == null ? "" : code));
        // instance was never set, so finish would be a no-op; stopSelf is called directly.
        if (started == 0) {
            if (waiting != null) waiting.onResult(false, false, code);
            stopSelf(startId);
            return Service.START_NOT_STICKY;
        }
        // The listener is called outside the lock.
        if (waiting != null) waiting.onResult(true, mic, code);
        if (bubble != null) bubble.update(name, this.startedAt);
        // Removing first keeps a repeated start from running two watchdog chains.
        handler.removeCallbacks(check);
        handler.postDelayed(check, CHECK_EVERY_MS);
        // 启动期间已收到停止意图:立即收尾。
        if (stopRequested) {
            // An empty stored reason becomes "stop-while-starting".
            finish(stopReason.isEmpty() ? "stop-while-starting" : stopReason, false);
            return Service.START_NOT_STICKY;
        }
        updateBubble();
        return Service.START_NOT_STICKY;
    }

    /** 启动 ticket 失效时只 best-effort 走一次 Android 生命周期;绝不调用 requestStop/finish。 */
    private int lateStart(String intentName, long intentStartedAt, long ticket, int startId) {
        // A stale or duplicate ticket for a service already running a call keeps the call going
        // under its current name and start time.
        if (instance == this) {
            // finish stops by the newest start id, or this start would keep the service started.
            lastStartId = startId;
            foreground(name, startedAt);
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.start", "late", "1", "ticket", String.valueOf(ticket), "kept", "1"));
            return Service.START_NOT_STICKY;
        }
        // No call is live here, so the service still enters the foreground before it stops.
        String[] fg = foreground(intentName, intentStartedAt);
        String code = fg[0];
        // Both class names are joined only when the retry also failed.
        if (code != null && fg.length > 1 && fg[1] != null)
            code = fg[0] + "/" + fg[1];
        Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.stop", "reason", "late-start", "was", "0", "ticket", String.valueOf(ticket), "route", "kept", "code", code == null ? "" : code));
        stopForegroundCompat();
        stopSelf(startId);
        return Service.START_NOT_STICKY;
    }

    /** 通知是否被允许显示。 */
    boolean notificationsEnabled() {
        try {
            return NotificationManagerCompat.from(this).areNotificationsEnabled();
        } catch (Throwable t) {
            // 系统服务异常不影响启动,按未开启处理。
            return false;
        }
    }

    /** 返回 {首次失败异常名, 降级失败异常名};成功为 {null, null}。 */
    private String[] foreground(String callerName, long callStartedAt) {
        Notification n = buildNotification(callerName, callStartedAt);
        try {
            // API 30+ requests playback plus microphone, API 29 playback only, and older levels
            // use the untyped call.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // 30+ 声明麦克风类型,通话在后台也能收音。
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
            } else {
                startForeground(NOTIFICATION_ID, n);
            }
            return new String[] { null, null };
        } catch (Throwable t) {
            String first = t.getClass().getSimpleName();
            // Below API 30 there is no retry; repeating the name in both entries makes
            // onStartCommand treat the start as failed.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return new String[] { first, first };
            // 带麦克风类型被拒时降级为不含麦克风的类型重试。
            try {
                // A successful retry is reported as started without the microphone.
                startForeground(NOTIFICATION_ID, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
                return new String[] { first, null };
            } catch (Throwable repair) {
                return new String[] { first, repair.getClass().getSimpleName() };
            }
        }
    }

    // ── 通知 ──

    private Notification buildNotification(String callerName, long callStartedAt) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && nm != null) {
            NotificationChannel ch = new NotificationChannel(CHANNEL_ID, "通话中", NotificationManager.IMPORTANCE_LOW);
            ch.setDescription("与 AI 同事通话时常驻,点按返回通话");
            ch.setShowBadge(false);
            ch.setSound(null, null);
            ch.enableVibration(false);
            // Runs on every build, so the channel exists before the builder references CHANNEL_ID.
            nm.createNotificationChannel(ch);
        }
        // 点通知回到 App。
        Intent launch = new Intent(this, MainActivity.class);
        launch.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pi = PendingIntent.getActivity(this, NOTIFICATION_ID, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        // A null or empty name falls back to "同事".
        String who = (callerName == null || callerName.isEmpty()) ? "同事" : callerName;
        b.setContentTitle("与 " + who + " 通话中")
                .setContentText(CALL_NOTIFICATION_TEXT)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_CALL)
                // 计时从通话开始算。
                .setWhen(callStartedAt)
                .setShowWhen(true)
                .setUsesChronometer(true);
        // Before API 26 there are no channels, so low priority and no sound are set on the
        // notification itself.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_LOW).setSound(null);
        return b.build();
    }

    // ── 悬浮窗 ──

    private void updateBubble() {
        // Returns once the service is no longer current, so late posts from setAppVisible or the
        // watchdog do nothing.
        if (instance != this) return;
        if (bubble != null && bubble.isShown()) {
            // 悬浮窗权限被撤回或视图已脱离:当场取消它,不留幽灵计时。
            boolean permitted = CallBubble.permitted(this);
            if (!permitted || bubble.lost()) {
                bubble.hide();
                bubble = null;
                bubbleSkipLogged = false;
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("bubble.hide", "reason", permitted ? "detached" : "no-permission"));
            }
        }
        // The bubble object is kept while the app is visible, so it can be shown again later.
        if (appVisible) {
            if (bubble != null && bubble.isShown()) {
                bubble.hide();
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("bubble.hide", "reason", "foreground"));
            }
            bubbleSkipLogged = false;
            return;
        }
        // Created lazily with the current name and start time; show returns null on success,
        // otherwise a skip code.
        if (bubble == null) bubble = new CallBubble(this, name, startedAt);
        if (!bubble.isShown()) {
            String skipCode = bubble.show();
            if (skipCode == null) {
                bubbleSkipLogged = false;
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("bubble.show"));
            } else if (!bubbleSkipLogged) {
                // 没授权/机型不支持:静默跳过不拦通话;只在状态变化时记一笔。
                bubbleSkipLogged = true;
                Log.i("RalsaTixCall", CallTraceLog.nativeLine("bubble.skip", "code", skipCode));
            }
        }
    }

    // ── 收尾(幂等) ──

    private void finish(String reason, boolean close, String... extra) {
        // 已不是当前服务:迟到的停止请求什么都不做。
        if (instance != this) return;
        // Six fixed fields followed by the extras; heartbeat-timeout logs reason, was=1,
        // route=kept and silentMs.
        String[] fields = new String[6 + extra.length];
        fields[0] = "reason";
        fields[1] = reason;
        fields[2] = "was";
        fields[3] = "1";
        fields[4] = "route";
        fields[5] = close ? "released" : "kept";
        System.arraycopy(extra, 0, fields, 6, extra.length);
        Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.stop", fields));
        // teardown clears instance first, so any repeat finish, watchdog tick or bubble update
        // returns early.
        teardown(close);
        stopForegroundCompat();
        // 用本次启动的 startId,不冲掉之后排队的启动。
        stopSelf(lastStartId);
    }

    /** 拆除心跳检查与悬浮窗;closeStartedAudio 时同时释放音频路由。 */
    private void teardown(boolean closeStartedAudio) {
        // Cleared before anything else, making the service non-current for every guard.
        instance = null;
        handler.removeCallbacks(check);
        if (bubble != null) bubble.hide();
        bubble = null;
        if (closeStartedAudio) CallAudioRouter.release(this);
    }

    /** 退出前台并移除通知。 */
    private void stopForegroundCompat() {
        // API 24+ uses the flag overload; older levels use the boolean overload with true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) stopForeground(STOP_FOREGROUND_REMOVE);
        else {
            @SuppressWarnings("deprecation") boolean removed = true;
            stopForeground(removed);
        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        if (instance == this) {
            // The one path in this service that finishes with close=true and releases the audio
            // route.
            finish("task-removed", true);
        }
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        // Still current at destroy means finish never ran; the service tears down with the route
        // kept.
        if (instance == this) {
            Log.i("RalsaTixCall", CallTraceLog.nativeLine("service.stop", "reason", "destroyed", "was", "1", "route", "kept"));
            teardown(false);
        }
        super.onDestroy();
    }

    /**
     * Builds the start intent; the ticket is expected to come from beginStart.
     */
    static Intent startIntent(Context context, String name, long startedAt, long ticket) {
        Intent intent = new Intent(context, CallService.class);
        intent.putExtra(EXTRA_NAME, name);
        intent.putExtra(EXTRA_STARTED_AT, startedAt);
        intent.putExtra(EXTRA_TICKET, ticket);
        return intent;
    }

    static boolean isRunning() {
        return instance != null;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
