/*
 * Holds one process-wide WebSocket to a relay and turns its frames, plus follow-up HTTP pages,
 * into Android notifications for IM messages, friend requests, attention items, attendance notices
 * and run completions. Config arrives through configure() or is reloaded from SharedPreferences,
 * and start() must run before open() creates any socket. onMessage dispatches each frame by its
 * "t" and "event" fields, while onFailure and onClosed feed an exponential backoff backed by an
 * AlarmManager wake that calls kickFromAlarm. Per-account cursors in SharedPreferences, keyed by
 * relay origin and server account, record what has been handled, so live frames and catch-up pages
 * are not posted twice. A generation counter is bumped on stop, account switch and config change,
 * and every socket callback and HTTP response compares against it to discard work from an older
 * socket or account.
 */
package com.ralsatix.app;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Keeps a WebSocket to the relay alive in the background and posts Android notifications for
 * IM messages, friend requests, attention items, attendance notices and run completions.
 */
final class RelayBackgroundConnection extends WebSocketListener {
  private static final String TAG = "RalsaTixBg";
  /**
   * SharedPreferences file written by persist() and read by restore(); it holds the relay config
   * and the muted, label and name tables as JSON strings.
   */
  private static final String CFG = "ralsatix_bg_cfg";
  /**
   * Recovery key for fetching the conversation list rather than one conversation; startImRecovery
   * tells the two apart by comparing attempt.key with this value.
   */
  private static final String IM_LIST = "list";
  /**
   * OkHttp ping interval for the socket; a missed pong fails the socket, which reaches onFailure
   * and so the reconnect backoff.
   */
  private static final long PING_SECONDS = 25;
  /** OS-scheduled alarm cadence while the connection is running. */
  private static final long HEARTBEAT_MS = 5 * 60_000L;
  /**
   * Cap on the reconnect delay: 1000 * 2^5 = 32000 ms is the largest uncapped value, so from the
   * sixth failure on the delay becomes 30000 ms.
   */
  private static final long MAX_BACKOFF_MS = 30_000L;

  /**
   * Created lazily by get() under the class lock; peek() reads it without creating one.
   */
  private static RelayBackgroundConnection instance;

  // Persisted relay config
  private volatile String url, api, token;
  /**
   * Passed to ImNoticeGate.shouldNotify with each message and folded into the configuration
   * identity, so changing it resets the async state.
   */
  private volatile String selfUsername = "";
  /**
   * Conversation ids whose messages are passed as muted to the notice gate; each update swaps in a
   * whole new set, so readers outside the lock see either the old or the new set.
   */
  private volatile Set<String> muted = Collections.emptySet();
  /**
   * Conversation id to label, used to build notification titles; replaced wholesale like muted.
   */
  private volatile Map<String, String> labels = Collections.emptyMap();
  /**
   * Username to display name, read by displayNameOf; replaced wholesale on configure or restore.
   */
  private volatile Map<String, String> names = Collections.emptyMap();
  /**
   * Compared with a completion's suppressController value so run completions started from this
   * controller do not notify it.
   */
  private volatile String controllerDevice = ""; // device id from the pair URL, sans "-bg"
  /**
   * Written without the lock by setForeground; when true, the notification paths return before
   * posting, though IM and run cursors still advance.
   */
  private volatile boolean appForeground = false;

  // Internal state
  private final Context context;
  /**
   * Coordinates per-target IM backfill; its scheduler runs tasks on imHandler under this object's
   * monitor, and startImRecovery is the callback it uses to start a fetch.
   */
  private final ImNotificationRecovery imRecovery;
  /**
   * Carries reconnect timers and the run-completion and attention retries; scheduleReconnect,
   * reconnectNow, kickFromAlarm and stop clear all its callbacks, which also drops any queued
   * retry.
   */
  private final Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Kept apart from handler, so clearing reconnect timers leaves queued IM recovery tasks alone;
   * only resetImRecoveryLocked clears it.
   */
  private final Handler imHandler = new Handler(Looper.getMainLooper());
  /**
   * Built once in open() with a zero read timeout, so reads on the long-lived socket never time
   * out; pings detect a dead link instead.
   */
  private OkHttpClient client;
  /**
   * Derived from client with 20-second read and call timeouts for the IM, friend and
   * run-completion pages; it stays null until the first open(), which several catch-up paths check
   * before fetching.
   */
  private OkHttpClient imHttpClient;
  /**
   * In-flight recovery calls keyed by attempt, so resetImRecoveryLocked can cancel them; each
   * callback removes its own entry.
   */
  private final Map<ImNotificationRecovery.Attempt, Call> imCalls = new HashMap<>();
  /**
   * Insertion-ordered set of "conv\nseq" keys, capped at 256, recording that a deferred live frame
   * mentioned the user, so the replayed frame in applyImPage can still carry the mention flag.
   */
  private final LinkedHashMap<String, Boolean> imMentionHints = new LinkedHashMap<>();
  private WebSocket socket;
  /**
   * Generation at which the current socket was opened; isCurrent requires it to equal generation.
   */
  private long socketGeneration = 0;
  private ConnectivityManager.NetworkCallback netCallback;
  /**
   * Built once and reused; because the same PendingIntent is passed each time, every scheduleAlarm
   * call replaces the earlier alarm rather than adding another.
   */
  private PendingIntent alarmIntent;
  /**
   * Account named by the server's ready frame; empty until then, which blocks IM, friend,
   * attention and attendance handling and makes accountKeyLocked use its pending placeholder.
   */
  private volatile String serverAccount = "";
  /**
   * Bumped by stop, an account switch and a config change; async callbacks capture it at request
   * time and drop their results when it has moved on.
   */
  private long generation = 1;
  /**
   * Relay origin, token subject and self username joined by "|"; configure compares the new
   * identity with this one to decide whether to reset.
   */
  private String configurationIdentity = "";
  /**
   * Built lazily per account by receiveAttendanceNoticeLocked and nulled on account or config
   * change, so the next notice binds to the new account's store.
   */
  private AttendanceNoticeGate attendanceGate;
  /**
   * Starts true, so nothing connects until start() clears it.
   */
  private boolean stopped = true;
  /**
   * Consecutive failed connects; scheduleReconnect uses it as the backoff exponent, and a
   * successful open or a manual reconnect resets it to 0.
   */
  private int attempts = 0;
  /**
   * Volatile because the socket callbacks and configure read it outside the lock.
   */
  private volatile boolean connected = false;
  /**
   * Last post time per conversation for throttling, guarded by its own monitor rather than this
   * object's.
   */
  private final Map<String, Long> lastNoticeAt = new HashMap<>();
  /**
   * Time of the last conversation-list sync triggered by a "conv" event; 0 lets the next event
   * sync at once.
   */
  private long lastConvSync = 0;
  /**
   * Completions waiting to be shown, sorted by seq so the drain can take cursor + 1 and drop
   * everything at or below the cursor.
   */
  private final TreeMap<Long, JSONObject> pendingRunCompletions = new TreeMap<>();
  /**
   * Single-flight flag for the run-completion page request; any response for the current account
   * clears it.
   */
  private boolean runCompletionSyncing = false;
  /**
   * Wall-clock time before which page fetches wait; 0 means no retry is pending.
   */
  private long runCompletionRetryAt = 0L;
  /**
   * Posted on handler by armRunCompletionRetryLocked; it clears the retry time before fetching so
   * pageFetchAllowed does not defer it again.
   */
  private final Runnable runCompletionRetry = () -> {
    synchronized (this) {
      if (stopped) return;
      runCompletionRetryAt = 0L;
      requestRunCompletionPageLocked();
    }
  };

  /**
   * Private; callers go through get(), which keeps only the application context.
   */
  private RelayBackgroundConnection(Context ctx) {
    this.context = ctx.getApplicationContext();
    this.imRecovery = new ImNotificationRecovery(new ImNotificationRecovery.Scheduler() {
      @Override public Runnable later(Runnable task, long afterMs) {
        // Wraps each recovery task so it runs under the same monitor as the rest of this class;
        // the wrapper is returned because cancel must remove that exact Runnable.
        Runnable serialized = () -> { synchronized (RelayBackgroundConnection.this) { task.run(); } };
        imHandler.postDelayed(serialized, afterMs);
        return serialized;
      }
      @Override public void cancel(Runnable queued) { imHandler.removeCallbacks(queued); }
    }, this::startImRecovery);
    restore(); // load muted/labels/config from last session before any connect attempt
  }

  /** Persist the relay config so it survives process death. */
  private void persist() {
    // Writes asynchronously with apply(); any exception is swallowed, so an error thrown before
    // apply() leaves the previously stored values in place.
    try {
      SharedPreferences p = context.getSharedPreferences(CFG, Context.MODE_PRIVATE);
      p.edit()
       .putString("url", url != null ? url : "")
       .putString("api", api != null ? api : "")
       .putString("token", token != null ? token : "")
       .putString("self", selfUsername != null ? selfUsername : "")
       .putString("account", serverAccount != null ? serverAccount : "")
       .putString("muted", new JSONArray(muted).toString())
       .putString("labels", new JSONObject(labels).toString())
       .putString("names", new JSONObject(names).toString())
       .apply();
    } catch (Exception ignored) {}
  }

  /** Restore the relay config from the last session (in-process + post-death). */
  private void restore() {
    // Returns early when no URL is stored, leaving the fields as they are; otherwise it also
    // recomputes configurationIdentity and controllerDevice so they match the loaded URL, token
    // and self name.
    try {
      SharedPreferences p = context.getSharedPreferences(CFG, Context.MODE_PRIVATE);
      String u = p.getString("url", "");
      if (u == null || u.isEmpty()) return;
      url = u;
      api = p.getString("api", "");
      token = p.getString("token", "");
      selfUsername = p.getString("self", "");
      serverAccount = p.getString("account", "");
      configurationIdentity = configurationIdentity(url, token, selfUsername);

      // Missing entries read as the empty string through optString, so a malformed array yields an
      // empty id rather than skipping the element.
      JSONArray storedMuted = new JSONArray(p.getString("muted", "[]"));
      Set<String> s = new HashSet<>();
      for (int i = 0; i < storedMuted.length(); i++) s.add(storedMuted.optString(i, ""));
      muted = s;

      JSONObject storedLabels = new JSONObject(p.getString("labels", "{}"));
      Map<String, String> lab = new HashMap<>();
      Iterator<String> k = storedLabels.keys();
      while (k.hasNext()) { String key = k.next(); lab.put(key, storedLabels.optString(key, "")); }
      labels = lab;

      JSONObject storedNames = new JSONObject(p.getString("names", "{}"));
      Map<String, String> nm = new HashMap<>();
      k = storedNames.keys();
      while (k.hasNext()) { String key = k.next(); nm.put(key, storedNames.optString(key, "")); }
      names = nm;

      controllerDevice = controllerDeviceOf(url);
      Log.i(TAG, "restore hasUrl=" + true + " muted=" + muted.size());
    } catch (Exception ignored) {}
  }

  /**
   * Falls back to the username when no name or an empty name is stored, e.g. names {"u1": ""}
   * gives "u1".
   */
  private String displayNameOf(String username) {
    String nm = names.get(username);
    return (nm != null && !nm.isEmpty()) ? nm : username;
  }

  /** True if enough config is persisted to reconnect after the process/WebView died. */
  boolean hasConfig() {
    // The API base is not required here; kickFromAlarm relies on this check to decide whether a
    // dead process can be revived.
    return url != null && !url.isEmpty() && token != null && !token.isEmpty();
  }

  /**
   * Class-level lock, so two callers racing on first use still share one instance.
   */
  static synchronized RelayBackgroundConnection get(Context ctx) {
    if (instance == null) instance = new RelayBackgroundConnection(ctx);
    return instance;
  }

  /** Non-creating accessor for callers that must not resurrect a stopped connection. */
  static synchronized RelayBackgroundConnection peek() { return instance; }

  /** Push fresh config; null or empty values keep the current ones. */
  synchronized void configure(String newUrl, String newApi, String newToken, String newSelfUsername,
                              JSONArray newMuted, JSONObject newLabels, JSONObject newNames) {
    // Null or empty URL, API and token keep the current values, but the self username keeps its
    // value only on null, so an empty string clears it.
    if (newUrl == null || newUrl.isEmpty()) newUrl = url;
    if (newApi == null || newApi.isEmpty()) newApi = api;
    if (newToken == null || newToken.isEmpty()) newToken = token;
    if (newSelfUsername == null) newSelfUsername = selfUsername;
    boolean urlChanged = newUrl != null && !newUrl.equals(url);
    // The identity uses the merged values, so passing only new labels never counts as a
    // configuration change.
    String newConfigurationIdentity = configurationIdentity(newUrl, newToken, newSelfUsername);
    boolean configurationChanged = !newConfigurationIdentity.equals(configurationIdentity);
    // Resets run before the fields are overwritten, so cancelling attention notices and friend
    // notices still reads the old account key from the old api, url and serverAccount.
    if (configurationChanged) resetAsyncStateLocked(newConfigurationIdentity);
    url = newUrl;
    api = newApi;
    token = newToken;
    selfUsername = newSelfUsername;
    controllerDevice = controllerDeviceOf(url);
    // A null array keeps the current set, while an empty array clears it; the same holds for
    // labels and names below.
    if (newMuted != null) {
      Set<String> s = new HashSet<>();
      for (int i = 0; i < newMuted.length(); i++) s.add(newMuted.optString(i, ""));
      muted = s;
    }
    if (newLabels != null) {
      Map<String, String> lab = new HashMap<>();
      Iterator<String> k = newLabels.keys();
      while (k.hasNext()) { String key = k.next(); lab.put(key, newLabels.optString(key, "")); }
      labels = lab;
    }
    if (newNames != null) {
      Map<String, String> nm = new HashMap<>();
      Iterator<String> k = newNames.keys();
      while (k.hasNext()) { String key = k.next(); nm.put(key, newNames.optString(key, "")); }
      names = nm;
    }
    persist(); // survive process death between launches
    Log.i(TAG, "configure hasUrl=" + (url != null && !url.isEmpty())
        + " changed=" + urlChanged + " muted=" + muted.size()
        + " connected=" + connected + " stopped=" + stopped);
    // While stopped the config is only saved; the next start() or alarm kick uses it.
    if (stopped) return;
    if (urlChanged || configurationChanged) reconnectNow();
    else if (!connected) reconnectNow(); // make a dead loop heal on the next configure
  }

  /**
   * The field is written outside the lock; only the background transition takes the lock to post
   * pending attention notices and request an IM list catch-up.
   */
  void setForeground(boolean value) {
    appForeground = value;
    // When the app goes to background, post pending attention notices and backfill IM.
    if (!value) synchronized (this) {
      reconcileAttentionNotificationsLocked();
      catchUpIm();
    }
  }

  synchronized void start() {
    Log.i(TAG, "start stopped=" + stopped);
    // Repeated start() calls are ignored, so the network callback is registered once per run.
    if (!stopped) return;
    stopped = false;
    attempts = 0;
    registerNetworkCallback();
    open();
  }

  synchronized void stop() {
    Log.i(TAG, "stop");
    stopped = true;
    // Bumping the generation and aligning socketGeneration with it, then nulling socket, makes the
    // closing socket's onClosed fail isCurrent, so it cannot schedule a reconnect.
    generation += 1;
    socketGeneration = generation;
    resetFriendRequestStateLocked();
    resetImRecoveryLocked();
    // Drops pending reconnects and any queued run-completion or attention retries along with them.
    handler.removeCallbacksAndMessages(null);
    unregisterNetworkCallback();
    if (socket != null) {
      try { socket.close(1000, "stopped"); } catch (Exception ignored) {}
      socket = null;
    }
  }

  /**
   * Does nothing while stopped or without a URL; otherwise it replaces any existing socket with a
   * new one bound to the current generation.
   */
  private synchronized void open() {
    if (stopped || url == null || url.isEmpty()) {
      Log.i(TAG, "open skipped stopped=" + stopped + " hasUrl=" + (url != null && !url.isEmpty()));
      return;
    }
    Log.i(TAG, "open attempt=" + attempts);
    if (client == null) {
      client = new OkHttpClient.Builder()
          .pingInterval(PING_SECONDS, TimeUnit.SECONDS)
          .connectTimeout(20, TimeUnit.SECONDS)
          .readTimeout(0, TimeUnit.MILLISECONDS)
          .build();
      // Shares the connection pool of client but bounds each HTTP page, because the socket
      // client's read timeout is zero.
      imHttpClient = client.newBuilder().readTimeout(20, TimeUnit.SECONDS).callTimeout(20, TimeUnit.SECONDS).build();
    }
    if (socket != null) {
      WebSocket previous = socket;
      // socket is nulled before cancel(), so the old socket's failure callback fails isCurrent and
      // does not trigger another reconnect.
      socket = null;
      try { previous.cancel(); } catch (Exception ignored) {}
    }
    try {
      socketGeneration = generation;
      socket = client.newWebSocket(new Request.Builder().url(url).build(), this);
    } catch (Exception e) {
      // A synchronous failure, such as an unusable URL, enters the same backoff as a socket
      // failure.
      scheduleReconnect();
    }
  }

  private synchronized void scheduleReconnect() {
    if (stopped) return;
    // Delay is 1000 * 2^min(attempts, 5) capped at 30000: attempts 0, 1, 2, 3, 4 give 1, 2, 4, 8,
    // 16 seconds, and 5 or more give 30 seconds.
    long delay = Math.min((long) (1000 * Math.pow(2, Math.min(attempts, 5))), MAX_BACKOFF_MS);
    attempts += 1;
    // Clearing first leaves only one pending open().
    handler.removeCallbacksAndMessages(null);
    Log.i(TAG, "reconnect in " + delay + "ms (attempt " + attempts + ")");
    handler.postDelayed(this::open, delay);
    scheduleAlarm(delay); // plus an OS-scheduled backstop beyond the in-process handler
  }

  /** OS-scheduled wake that fires even when the process in-memory timers were killed. */
  private void scheduleAlarm(long delayMs) {
    try {
      AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      if (alarmIntent == null) {
        Intent intent = new Intent(context, ReconnectAlarmReceiver.class);
        int flags = PendingIntent.FLAG_UPDATE_CURRENT
            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        alarmIntent = PendingIntent.getBroadcast(context, 4803, intent, flags);
      }
      long at = System.currentTimeMillis() + Math.max(1000, delayMs);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, at, alarmIntent);
      } else {
        am.set(AlarmManager.RTC_WAKEUP, at, alarmIntent);
      }
    } catch (Throwable t) {
      // Any failure only logs, so the in-process handler remains the sole retry path.
      Log.w(TAG, "scheduleAlarm failed: " + t);
    }
  }

  /** Wake source: an AlarmManager tick. Ensures a live socket and (re)arms the heartbeat. */
  synchronized void kickFromAlarm() {
    if (stopped) {
      // The process may have been restarted; rebuild from the persisted config.
      if (hasConfig()) {
        // Reloads persisted config before start(), since a fresh process begins with stopped true
        // and only what the constructor restored.
        restore();
        start();
      }
      return;
    }
    Log.i(TAG, "alarm kick connected=" + connected);
    // open() is posted rather than called, so connected is still false when it is checked just
    // below, and attention catch-up waits for the socket's own onOpen and ready frame.
    if (!connected) {
      attempts = 0;
      handler.removeCallbacksAndMessages(null);
      handler.post(this::open);
    }
    if (connected) catchUpAttentions();
    imRecovery.wake();
    catchUpIm();
    scheduleAlarm(HEARTBEAT_MS);
  }

  /**
   * Resets the backoff and posts open(), which cancels any socket that is still working and opens
   * a new one.
   */
  private synchronized void reconnectNow() {
    Log.i(TAG, "reconnectNow stopped=" + stopped);
    if (stopped) return;
    attempts = 0;
    handler.removeCallbacksAndMessages(null);
    handler.post(this::open);
  }

  private void registerNetworkCallback() {
    // Requires Android N; older devices rely on the backoff and alarms alone.
    if (netCallback != null || Build.VERSION.SDK_INT < Build.VERSION_CODES.N) return;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm == null) return;
    netCallback = new ConnectivityManager.NetworkCallback() {
      // Runs on a ConnectivityManager thread; each newly available network, even while connected,
      // makes reconnectNow replace the current socket.
      @Override public void onAvailable(Network network) {
        Log.i(TAG, "network available");
        reconnectNow();
      }
    };
    try {
      cm.registerNetworkCallback(
          new NetworkRequest.Builder()
              .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
              .build(),
          netCallback);
    } catch (Exception e) { netCallback = null; }
  }

  private void unregisterNetworkCallback() {
    if (netCallback == null) return;
    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    if (cm != null) {
      try { cm.unregisterNetworkCallback(netCallback); } catch (Exception ignored) {}
    }
    // Cleared even when the unregister call fails, so a later start() registers a fresh callback.
    netCallback = null;
  }

  // ── WebSocketListener ─────────────────────────────────────────────────────

  @Override
  public void onOpen(WebSocket webSocket, Response response) {
    // Sockets replaced by open() or left over from stop() are ignored here and in the other
    // listener methods.
    if (!isCurrent(webSocket)) { Log.i(TAG, "stale socket open ignored"); return; }
    Log.i(TAG, "socket open");
    connected = true;
    // Pushes the alarm out while connected; it only fires if nothing else kicks it first.
    scheduleAlarm(HEARTBEAT_MS); // push the OS-scheduled backstop out while connected
    synchronized (this) {
      attempts = 0;
      imRecovery.wake();
      // Catch-up runs here only when the account is already known; after a config change
      // serverAccount is empty, and acceptReadyAccount starts catch-up once the ready frame names
      // the account.
      if (serverAccount != null && !serverAccount.isEmpty()) catchUp();
    }
  }

  @Override
  public void onMessage(WebSocket webSocket, String text) {
    // Parsing comes first, so a frame that is not JSON is dropped by the catch before any state is
    // touched.
    try {
      JSONObject frame = new JSONObject(text);
      if (!isCurrent(webSocket)) return;
      if ("ready".equals(frame.optString("t"))) {
        synchronized (this) {
          JSONObject capabilities = frame.optJSONObject("capabilities");
          // Attention catch-up is enabled only when the ready frame's capabilities report
          // attention as 1; a missing object turns it off.
          attentionSupported = capabilities != null && capabilities.optInt("attention", 0) == 1;
        }
        acceptReadyAccount(frame.optString("account", ""));
        return;
      }
      // An attention frame only triggers a page fetch; the records themselves come from the
      // attention API.
      if ("attention".equals(frame.optString("t"))) { catchUpAttentions(); return; }
      if (isRunCompletionFrame(frame)) {
        // Run completions are accepted before the account is known; enqueueRunCompletion holds
        // them until ready arrives.
        enqueueRunCompletion(frame, true);
        return;
      }
      // IM and attendance frames need the account namespace for their cursors and stores, so they
      // are dropped before ready.
      if (serverAccount == null || serverAccount.isEmpty()) return;
      if ("oa".equals(frame.optString("t")) && "att-notice".equals(frame.optString("event"))) {
        receiveAttendanceNoticeLocked(webSocket, frame);
        return;
      }
      if (!"im".equals(frame.optString("t"))) return;
      String ev = frame.optString("event");
      if ("conv".equals(ev)) {
        long now = System.currentTimeMillis();
        synchronized (this) {
          // Conversation events within 3 seconds of the last accepted sync are dropped, e.g.
          // events at 0 ms and 2500 ms sync once, while one at 3000 ms syncs again.
          if (now - lastConvSync < 3000) return;
          lastConvSync = now;
        }
        catchUp();
        return;
      }
      if ("friend".equals(ev)) {
        // The live notice is gated, but the request list is re-read for every friend event.
        if (ImNoticeGate.shouldNotifyFriendRequest(ev, frame.optBoolean("request", false),
            frame.optString("from", ""), appForeground)) handleFriendRequestFrame(frame);
        reconcileFriendRequests(); // re-read the request list so stale notices get cancelled
        return;
      }
      if (!"message".equals(ev)) return;
      synchronized (this) {
        // Claim only while the socket generation is still current so an obsolete account
        // cannot create cursors.
        if (isCurrent(webSocket)) enqueueImMessageLocked(frame);
      }
    } catch (Exception ignored) {}
  }

  /**
   * The attendance store is a per-account SharedPreferences file named from the gate's tag of the
   * account key; its writes use commit(), so the gate gets the real write result.
   */
  private synchronized void receiveAttendanceNoticeLocked(WebSocket source, JSONObject frame) {
    if (stopped || !isCurrent(source) || serverAccount == null || serverAccount.trim().isEmpty()) return;
    if (attendanceGate == null) {
      String account = AttendanceNoticeGate.tag(accountKeyLocked(), "store", "", "");
      SharedPreferences preferences = context.getSharedPreferences(
          "ralsatix_bg_att_" + account, Context.MODE_PRIVATE);
      attendanceGate = new AttendanceNoticeGate(new AttendanceNoticeGate.Store() {
        @Override
        public Map<String, Long> entries() {
          Map<String, Long> values = new HashMap<>();
          for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
            // Values stored as any type other than Long are read as 0.
            values.put(entry.getKey(), entry.getValue() instanceof Long ? (Long) entry.getValue() : 0L);
          }
          return values;
        }
        @Override public boolean contains(String key) { return preferences.contains(key); }
        @Override public boolean put(String key, long posted) {
          return preferences.edit().putLong(key, posted).commit();
        }
        @Override public boolean remove(String key) { return preferences.edit().remove(key).commit(); }
      });
    }
    attendanceGate.receive(serverAccount, attString(frame, "org"), attString(frame, "day"),
        attString(frame, "kind"), attString(frame, "title"), attString(frame, "body"), attString(frame, "route"),
        appForeground, System.currentTimeMillis(), (title, body, tag, route) ->
        !Alerts.blocked(context) && Alerts.post(context, title, body, tag, route));
  }

  /**
   * Numbers, booleans and JSON null become null rather than their text form.
   */
  private static String attString(JSONObject frame, String name) {
    Object value = frame.opt(name);
    return value instanceof String ? (String) value : null;
  }

  /**
   * Requires both the same socket object and an unchanged generation, so a config reset that bumps
   * the generation without reopening makes the current socket stale until open() replaces it.
   */
  private synchronized boolean isCurrent(WebSocket candidate) {
    return socket != null && socket == candidate && socketGeneration == generation;
  }

  @Override
  public void onFailure(WebSocket webSocket, Throwable t, Response response) {
    if (!isCurrent(webSocket)) { Log.i(TAG, "stale socket failure ignored: " + t); return; }
    Log.i(TAG, "socket failure: " + t);
    connected = false;
    // Connection loss feeds the same backoff as a failed open.
    scheduleReconnect();
  }

  @Override
  public void onClosed(WebSocket webSocket, int code, String reason) {
    if (!isCurrent(webSocket)) { Log.i(TAG, "stale socket closed ignored " + code); return; }
    Log.i(TAG, "socket closed " + code + " " + reason);
    connected = false;
    scheduleReconnect();
  }

  // ── IM catch-up ───────────────────────────────────────────────────────────

  private void catchUp() {
    catchUpRunCompletions();
    catchUpAttentions();
    catchUpIm();
    reconcileFriendRequests();
  }

  private synchronized void catchUpIm() {
    if (stopped || imHttpClient == null || serverAccount == null || serverAccount.isEmpty()) return;
    // Requests the conversation list with zero cursors; applyCatchUp then queues per-conversation
    // recovery where needed.
    imRecovery.request(IM_LIST, 0, 0);
  }

  private void resetImRecoveryLocked() {
    imRecovery.reset();
    imHandler.removeCallbacksAndMessages(null);
    // Iterates over a copy because call callbacks remove their entries from imCalls.
    for (Call request : new ArrayList<>(imCalls.values())) request.cancel();
    imCalls.clear();
    imMentionHints.clear();
  }

  private void rememberImMention(String conv, int seq) {
    // Re-putting an existing key keeps its original insertion position, so eviction still removes
    // the oldest first recorded.
    imMentionHints.put(conv + "\n" + seq, Boolean.TRUE);
    while (imMentionHints.size() > 256) {
      // Drops the oldest hint once the map passes 256, e.g. the 257th distinct hint evicts the
      // first one recorded.
      imMentionHints.remove(imMentionHints.keySet().iterator().next());
    }
  }

  /**
   * Before the first list page seeds cursors, and for anything at or below the cursor, the frame
   * goes straight to handleMessageFrame, which drops duplicates; otherwise live delivery needs
   * imRecovery's approval for that conversation.
   */
  private void enqueueImMessageLocked(JSONObject frame) {
    if (stopped) return;
    String conv = frame.optString("conv", "");
    int seq = frame.optInt("seq", 0);
    if (conv.isEmpty() || seq <= 0) return;
    int cursor = imCursorLocked(conv);
    boolean seeded =
        context.getSharedPreferences("ralsatix_bg_unread", Context.MODE_PRIVATE)
            .getBoolean(accountKeyLocked() + ":__seeded_seq__", false);
    if (!seeded || seq <= cursor || imRecovery.canDeliverLive("conv:" + conv, cursor, seq)) {
      handleMessageFrame(frame);
    } else {
      // Keep the mention hint until recovery replays this target.
      if (frame.optBoolean("mentioned", false)) rememberImMention(conv, seq);
      // Defers the frame to recovery, e.g. cursor 10 and seq 14 request "conv:<id>" with 10 and 14
      // so the page fetch can post the missing messages in order.
      imRecovery.request("conv:" + conv, cursor, seq);
    }
  }

  private void startImRecovery(ImNotificationRecovery.Attempt attempt) {
    String api = this.api;
    String token = this.token;
    String accountKey = accountKeyLocked();
    // Account key and generation are captured now, so a response that lands after a switch or
    // reset is discarded by isCurrentRequest.
    long requestGeneration = generation;
    if (stopped || api == null || api.isEmpty() || token == null || token.isEmpty()
        || imHttpClient == null || serverAccount == null || serverAccount.isEmpty()) {
      // Reports failure with the unchanged cursor, so no progress is recorded.
      imRecovery.complete(attempt, false, attempt.after);
      return;
    }
    boolean list = IM_LIST.equals(attempt.key);
    // Keys other than the list key carry the "conv:" prefix followed by the conversation id.
    String conv = list ? "" : attempt.key.substring("conv:".length());
    try {
      HttpUrl base = HttpUrl.parse(api + (list ? "/app/im/conversations?private=1" : "/app/im/pull"));
      if (base == null) { imRecovery.complete(attempt, false, attempt.after); return; }
      // A conversation pull asks for up to 200 messages after the attempt's cursor.
      if (!list) base = base.newBuilder()
          .addQueryParameter("conv", conv)
          .addQueryParameter("since", Integer.toString(attempt.after))
          .addQueryParameter("limit", "200").build();
      Call call = imHttpClient.newCall(new Request.Builder().url(base)
          .header("authorization", "Bearer " + token).build());
      imCalls.put(attempt, call);
      call.enqueue(new Callback() {
        @Override public void onFailure(Call request, IOException failure) {
          synchronized (RelayBackgroundConnection.this) {
            imCalls.remove(attempt);
            if (stopped || !isCurrentRequest(requestGeneration, accountKey) || !imRecovery.current(attempt)) return;
            Log.i(TAG, "IM recovery transport failed; retry scheduled");
            imRecovery.complete(attempt, false, attempt.after);
          }
        }
        @Override public void onResponse(Call request, Response response) {
          JSONObject page = null;
          try (Response http = response) {
            // The body is read outside the lock so a slow read does not block the socket
            // callbacks.
            if (http.isSuccessful() && http.body() != null) page = new JSONObject(http.body().string());
          } catch (Exception ignored) {}
          synchronized (RelayBackgroundConnection.this) {
            imCalls.remove(attempt);
            // Stale generations, a switched account or a superseded attempt leave recovery
            // untouched; resets already cleared its state.
            if (stopped || !isCurrentRequest(requestGeneration, accountKey) || !imRecovery.current(attempt)) return;
            boolean delivered = false;
            try {
              if (page != null) delivered = list
                  ? applyCatchUp(page.optJSONArray("conversations"), requestGeneration, accountKey)
                  : applyImPage(conv, page.optJSONArray("messages"), attempt);
            } catch (Exception ignored) {}
            // Reports the new per-conversation cursor so recovery can tell how far the page got;
            // the list attempt has no cursor and reports 0.
            imRecovery.complete(attempt, delivered, list ? 0 : imCursorLocked(conv));
          }
        }
      });
    } catch (Exception ignored) {
      imCalls.remove(attempt);
      imRecovery.complete(attempt, false, attempt.after);
    }
  }

  /**
   * On the first page for an account, cursors jump to each lastSeq without notifying, so existing
   * history does not flood notifications. Afterwards, e.g. with cursor 5 and lastSeq 9, unread 0
   * silently moves the cursor to 9, while unread 2 queues recovery from 5 to 9.
   */
  private boolean applyCatchUp(JSONArray conversations, long requestGeneration, String accountKey) {
    if (conversations == null || !isCurrentRequest(requestGeneration, accountKey)) return false;
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_unread", Context.MODE_PRIVATE);
    String keyPrefix = accountKey + ":";
    boolean seeded = prefs.getBoolean(keyPrefix + "__seeded_seq__", false);
    SharedPreferences.Editor editor = prefs.edit();
    Set<String> nextMuted = new HashSet<>();
    for (int i = 0; i < conversations.length(); i++) {
      JSONObject item = conversations.optJSONObject(i);
      if (item != null && item.optBoolean("muted", false)) nextMuted.add(item.optString("id", ""));
    }
    // Only a non-empty page replaces the muted set.
    if (conversations.length() > 0) {
      muted = nextMuted;
      persist();
    }
    for (int i = 0; i < conversations.length(); i++) {
      JSONObject item = conversations.optJSONObject(i);
      if (item == null) continue;
      String conv = item.optString("id", "");
      if (conv.isEmpty()) continue;
      int lastSeq = item.optInt("lastSeq", 0);
      int cursor = imCursorLocked(conv);
      if (!seeded && lastSeq > cursor) editor.putInt(keyPrefix + "s:" + conv, lastSeq);
      if (seeded && lastSeq > cursor) {
        if (item.optInt("unread", 0) <= 0) {
          editor.putInt(keyPrefix + "s:" + conv, lastSeq);
        } else {
          // The atMe flag is kept as a hint on the latest seq so the replayed frame is posted as a
          // mention.
          if (item.optBoolean("atMe", false)) rememberImMention(conv, lastSeq);
          imRecovery.request("conv:" + conv, cursor, lastSeq);
        }
      }
    }
    // Marks the account seeded even for an empty list and returns whether the write committed.
    return editor.putBoolean(keyPrefix + "__seeded_seq__", true).commit();
  }

  /**
   * The first pass rejects the whole page unless seqs strictly increase above the attempt's
   * cursor, e.g. after 5 with seqs 6, 8, 7 fails at 7, so nothing from a disordered page is
   * posted.
   */
  private boolean applyImPage(String conv, JSONArray messages, ImNotificationRecovery.Attempt attempt) throws Exception {
    if (messages == null) return false;
    int expected = attempt.after;
    for (int i = 0; i < messages.length(); i++) {
      JSONObject item = messages.optJSONObject(i);
      if (item == null || item.optInt("seq", 0) <= expected) return false;
      expected = item.optInt("seq", 0);
    }
    for (int i = 0; i < messages.length(); i++) {
      JSONObject item = messages.getJSONObject(i);
      int seq = item.getInt("seq");
      // Messages past the attempt's target are left for later live frames or attempts.
      if (seq > attempt.target) break;
      JSONObject frame = new JSONObject();
      frame.put("t", "im");
      frame.put("event", "message");
      frame.put("conv", conv);
      frame.put("seq", seq);
      frame.put("from", item.optString("sender", ""));
      String type = item.optString("type", "");
      // System and revoke types are flagged sys, which the notice gate treats as system frames.
      if ("system".equals(type) || "revoke".equals(type) || "revoked".equals(type)) frame.put("sys", true);
      if (item.optBoolean("blocked", false)) frame.put("blocked", true);
      // Consumes the mention hint stored when the live frame was deferred.
      if (imMentionHints.remove(conv + "\n" + seq) != null) frame.put("mentioned", true);
      JSONObject completion = item.optJSONObject("completion");
      if (completion != null) {
        frame.put("completion", completion);
      }
      handleMessageFrame(frame);
      // Returns false when handleMessageFrame did not advance the cursor to this seq, so recovery
      // does not treat the page as delivered.
      if (imCursorLocked(conv) < seq) return false;
    }
    return true;
  }

  private static String friendTag(String from) {
    return "im-friend-request-" + from;
  }

  /**
   * Posts at most one notice per sender while it stays in friendNotified, and nothing while the
   * app is in the foreground.
   */
  private synchronized void handleFriendRequestFrame(JSONObject frame) {
    String from = frame.optString("from", "");
    if (from.isEmpty() || appForeground || friendNotified.contains(from)) return;
    friendNotified.add(from);
    String title = displayNameOf(from);
    Alerts.post(context, title, "对方申请加你为好友 —— 去通讯录处理", friendTag(from), "im:contacts");
    Log.i(TAG, "notify friend request from=" + from);
  }

  private void resetFriendRequestStateLocked() {
    // Clears the per-sender notices and the shared tag, and nulls the snapshot, so the next
    // successful read is only a baseline and posts nothing.
    Alerts.reconcileFriendRequests(context, null);
    for (String from : friendNotified) Alerts.cancel(context, friendTag(from));
    Alerts.cancel(context, "im-friend-request");
    friendNotified.clear();
    friendIncoming = null;
    friendSyncing = false;
    friendSyncAgain = false;
  }

  /**
   * Single-flight: a call during a fetch sets friendSyncAgain, and the finishing callback runs one
   * more pass.
   */
  private synchronized void reconcileFriendRequests() {
    if (stopped) return;
    if (friendSyncing) { friendSyncAgain = true; return; }
    String api = this.api, token = this.token;
    if (api == null || api.isEmpty() || token == null || token.isEmpty()
        || imHttpClient == null || serverAccount == null || serverAccount.isEmpty()) return;
    long requestGeneration = generation;
    String accountKey = accountKeyLocked();
    friendSyncing = true;
    friendSyncAgain = false;
    HttpUrl url = HttpUrl.parse(api + "/app/im/friends");
    if (url == null) { friendSyncing = false; return; }
    imHttpClient.newCall(new Request.Builder().url(url).header("authorization", "Bearer " + token).build())
        .enqueue(new Callback() {
          @Override public void onFailure(Call call, IOException e) {
            synchronized (RelayBackgroundConnection.this) {
              // Stale responses leave the flags alone because the reset that made them stale
              // already cleared them.
              if (!isCurrentRequest(requestGeneration, accountKey)) return;
              friendSyncing = false;
              if (friendSyncAgain) reconcileFriendRequests();
            }
          }
          @Override public void onResponse(Call call, Response response) {
            String body = null;
            try (Response http = response) {
              if (http.isSuccessful() && http.body() != null) body = http.body().string();
            } catch (Exception ignored) {}
            synchronized (RelayBackgroundConnection.this) {
              if (!isCurrentRequest(requestGeneration, accountKey)) return;
              if (body == null) {
                friendSyncing = false;
                if (friendSyncAgain) reconcileFriendRequests();
                return;
              }
              try {
                JSONArray incoming = new JSONObject(body).optJSONArray("incoming");
                // A missing list must not erase the last trusted request state.
                if (incoming == null) return;
                Map<String, Long> current = new HashMap<>();
                for (int i = 0; i < incoming.length(); i++) {
                  JSONObject item = incoming.optJSONObject(i);
                  if (item == null) continue;
                  String from = item.optString("username", "");
                  if (!from.isEmpty()) current.put(from, item.optLong("at", 0));
                }
                // With no earlier snapshot the current list only becomes the baseline;
                // ImNoticeGate decides which entries count as new against a known snapshot.
                Map<String, Long> previous = friendIncoming;
                if (previous != null) {
                  for (Map.Entry<String, Long> e : current.entrySet()) {
                    if (ImNoticeGate.shouldNotifyRecoveredFriendRequest(previous, e.getKey(), e.getValue())) {
                      JSONObject frame = new JSONObject();
                      frame.put("from", e.getKey());
                      handleFriendRequestFrame(frame);
                    }
                  }
                }
                // Cancels notices for senders no longer pending, whether they were posted live or
                // known from the previous snapshot.
                for (String from : friendNotified) {
                  if (!current.containsKey(from)) Alerts.cancel(context, friendTag(from));
                }
                for (String from : previous == null ? Collections.<String>emptySet() : previous.keySet()) {
                  if (!current.containsKey(from)) Alerts.cancel(context, friendTag(from));
                }
                Alerts.reconcileFriendRequests(context, current.keySet());
                friendNotified.retainAll(current.keySet());
                if (current.isEmpty()) Alerts.cancel(context, "im-friend-request");
                friendIncoming = current;
              } catch (Exception failure) {
                // A malformed response is an unknown read, not proof that every request is gone.
                Log.i(TAG, "friend reconciliation failed: " + failure);
              } finally {
                // Runs even on the early return for a missing list, so the sync flag is always
                // released after a successful read.
                friendSyncing = false;
                if (friendSyncAgain) reconcileFriendRequests();
              }
            }
          }
        });
  }

  /**
   * Agent completions and ordinary messages share the per-conversation cursor, but only ordinary
   * messages are dropped by it; an agent completion is deduplicated by its task id instead.
   */
  private void handleMessageFrame(JSONObject frame) {
    String conv = frame.optString("conv", "");
    if (conv.isEmpty()) return;
    int seq = frame.optInt("seq", 0);
    JSONObject completion = frame.optJSONObject("completion");
    if (completion != null && "im-agent".equals(completion.optString("kind"))) {
      // IM Agent completions are a one-shot local summary, not unread message state. Claim their
      // independent idempotency key before the ordinary unread gate so they cannot be confused
      // with a human message at the same conversation seq.
      boolean firstClaim = claimAgentCompletion(completion);
      synchronized (this) {
        // The cursor advances even when the claim fails, so a replayed completion still moves
        // recovery forward.
        if (seq > 0) advanceImCursorLocked(conv, seq);
      }
      if (!firstClaim) return;
      if (appForeground) { Log.i(TAG, "agent completion skipped: foreground"); return; }
      String name = completion.optString("actorName", "");
      if (name.isEmpty()) name = displayNameOf(frame.optString("from", ""));
      if (name.isEmpty()) name = "AI同事";
      long now = System.currentTimeMillis();
      // Records the post time so an ordinary message in the same conversation within 4 seconds is
      // throttled behind it.
      synchronized (lastNoticeAt) { lastNoticeAt.put(conv, now); }
      Alerts.post(context, name + "完成了任务", "点开查看回复", "im-" + conv, "im:" + conv);
      Log.i(TAG, "notify agent completion conv=" + conv + " actor=" + name);
      return;
    }
    synchronized (this) {
      // The duplicate check and cursor advance happen together under the lock, so two deliveries
      // of the same seq cannot both pass; posting happens outside the lock.
      if (seq > 0 && seq <= imCursorLocked(conv)) return;
      if (seq > 0) advanceImCursorLocked(conv, seq);
    }
    if (appForeground) { Log.i(TAG, "frame skipped: foreground"); return; }
    boolean mentioned = frame.optBoolean("mentioned", false);
    String from = frame.optString("from", "");
    boolean shouldNotify = ImNoticeGate.shouldNotify(
        frame.optBoolean("sys", false) && !frame.optBoolean("privateMessage", false),
        frame.optBoolean("blocked", false), from, selfUsername, mentioned, muted.contains(conv));
    if (!shouldNotify) {
      if (frame.optBoolean("blocked", false)) {
        Log.i(TAG, "frame skipped: sender blocked conv=" + conv);
      }
      return;
    }

    long now = System.currentTimeMillis();
    synchronized (lastNoticeAt) {
      // 按会话节流，避免会话 B 的通知吞掉会话 A 的；@我 不受节流限制。
      Long last = lastNoticeAt.get(conv);
      // For example, a second unmentioned message 3000 ms after the last post in the same
      // conversation is dropped, while one at 4000 ms is posted.
      if (!mentioned && last != null && now - last < 4000) return;
      lastNoticeAt.put(conv, now);
    }

    String label = labels.containsKey(conv) ? labels.get(conv) : "";
    // A message without a sender uses a fixed fallback name, and the title gains the label
    // whenever one exists.
    String sender = !from.isEmpty() ? displayNameOf(from) : "AI同事";
    String title, text;
    if (mentioned) {
      // Mentions use their own title and text and name the conversation label when one is known.
      title = "有人@你" + (label.isEmpty() ? "" : " · " + label);
      text = sender + "在群里@了你,点开查看";
    } else {
      String base = sender;
      if (!from.isEmpty()) {
        // For a known sender the label is appended only when it differs from the display name, so
        // a direct chat labeled with the sender's name is not titled twice.
        if (!label.isEmpty() && !label.equals(sender)) base = sender + " · " + label;
      } else if (!label.isEmpty()) {
        base = sender + " · " + label;
      }
      title = base;
      text = !from.isEmpty() ? "发来新消息,点开查看" : "在群里回帖了,点开查看";
    }
    Log.i(TAG, "notify conv=" + conv + " from=" + from + " atMe=" + mentioned);
    Alerts.post(context, title, text, "im-" + conv, "im:" + conv);
  }

  /** 本地未读:某会话当前的消息游标(0=未见过)。 */
  private synchronized int imCursorLocked(String conv) {
    // Cursors are namespaced by account key, so switching relay or account starts from 0 for each
    // conversation.
    String acctKey = accountKeyLocked() + ":s:" + conv;
    return context.getSharedPreferences("ralsatix_bg_unread", Context.MODE_PRIVATE).getInt(acctKey, 0);
  }

  private void advanceImCursorLocked(String conv, int seq) {
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_unread", Context.MODE_PRIVATE);
    String acctKey = accountKeyLocked() + ":s:" + conv;
    // Only moves forward, and commits synchronously so the next read under the lock sees the new
    // value.
    if (seq > prefs.getInt(acctKey, 0)) prefs.edit().putInt(acctKey, seq).commit();
  }

  /** Device id of the controller that paired this URL ("…-bg" → strip the suffix). */
  private static String controllerDeviceOf(String wsUrl) {
    if (wsUrl == null || wsUrl.isEmpty()) return "";
    try {
      String dv = HttpUrl.parse(wsUrl) == null ? null : HttpUrl.parse(wsUrl).queryParameter("device");
      if (dv == null) return "";
      return dv.endsWith("-bg") ? dv.substring(0, dv.length() - 3) : dv;
    } catch (Exception e) { return ""; }
  }

  // ── Run completion notices ───────────────────────────────────────────────

  private static boolean isRunCompletionFrame(JSONObject frame) {
    return "run-complete".equals(frame.optString("t", ""));
  }

  private void catchUpRunCompletions() {
    synchronized (this) {
      requestRunCompletionPageLocked();
    }
  }

  /**
   * Needs a positive seq and ignores one already queued; without an account it is held unchecked,
   * and with one it is dropped when the cursor already covers it.
   */
  private synchronized void enqueueRunCompletion(JSONObject frame, boolean live) {
    long seq = frame.optLong("seq", 0);
    if (seq <= 0) {
      Log.i(TAG, "run completion dropped: no seq live=" + live);
      return;
    }
    if (pendingRunCompletions.containsKey(seq)) {
      Log.i(TAG, "run completion already queued seq=" + seq);
      return;
    }
    if (serverAccount == null || serverAccount.isEmpty()) {
      // Without an account there is no cursor namespace yet; hold the frame until
      // ready.account arrives.
      pendingRunCompletions.put(seq, frame);
      Log.i(TAG, "run completion held until ready.account seq=" + seq);
      return;
    }
    long cursor = runCompletionCursorLocked();
    if (seq <= cursor) {
      Log.i(TAG, "run completion already handled seq=" + seq + " cursor=" + cursor);
      return;
    }
    pendingRunCompletions.put(seq, frame);
    drainRunCompletionsLocked(live);
  }

  private long runCompletionCursorLocked() {
    return context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE)
        .getLong("cursor:" + accountKeyLocked(), 0);
  }

  private boolean runCompletionSeededLocked() {
    return context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE)
        .getBoolean("seeded:" + accountKeyLocked(), false);
  }

  /**
   * For example, with cursor 7 and pending seqs 8, 9 and 11, it shows 8 and 9 and moves the cursor
   * to 9; then seq 10 is missing, so it fetches a page instead of showing 11.
   */
  private void drainRunCompletionsLocked(boolean live) {
    // Until the account's first page sets a baseline, nothing is shown and the seeding page is
    // requested.
    if (!runCompletionSeededLocked()) {
      Log.i(TAG, "run completion waits for the first cursor page pending=" + pendingRunCompletions.size());
      requestRunCompletionPageLocked();
      return;
    }
    long cursor = runCompletionCursorLocked();
    while (true) {
      JSONObject frame = pendingRunCompletions.remove(cursor + 1);
      // Records at or below the cursor are already handled; left queued they would hide a gap.
      pendingRunCompletions.headMap(cursor + 1).clear();
      if (frame == null) {
        // A gap below a newer pending frame means the backlog is incomplete; keep the frame
        // buffered and fetch the page instead of discarding older completions.
        Map.Entry<Long, JSONObject> first = pendingRunCompletions.firstEntry();
        if (first != null && first.getKey() > cursor + 1) requestRunCompletionPageLocked();
        break;
      }
      processRunCompletion(frame, live);
      cursor = runCompletionCursorLocked();
    }
  }

  /**
   * One page request at a time; client and imHttpClient are built together in open(), so the
   * client check also covers the HTTP client used below.
   */
  private void requestRunCompletionPageLocked() {
    if (runCompletionSyncing) return;
    String api = this.api;
    String token = this.token;
    if (api == null || api.isEmpty() || token == null || token.isEmpty() || client == null) {
      Log.i(TAG, "run catchUp skipped: hasApi=" + (api != null && !api.isEmpty())
          + " hasToken=" + (token != null && !token.isEmpty())
          + " hasClient=" + (client != null) + " pending=" + pendingRunCompletions.size());
      return;
    }
    long now = System.currentTimeMillis();
    // Inside the retry window the fetch is deferred to the retry runnable rather than dropped.
    if (!RunCompletionNotice.pageFetchAllowed(now, runCompletionRetryAt)) {
      armRunCompletionRetryLocked();
      return;
    }
    boolean seeded = runCompletionSeededLocked();
    long cursor = runCompletionCursorLocked();
    String accountKey = accountKeyLocked();
    long requestGeneration = generation;
    HttpUrl base = HttpUrl.parse(api + "/app/run-completions");
    if (base == null) {
      Log.i(TAG, "run catchUp skipped: unparsable api");
      return;
    }
    // First contact with a server account fetches only the newest sequence and stores it as the
    // baseline, so an account with existing history does not produce a backlog flood.
    HttpUrl url = base.newBuilder()
        .addQueryParameter("after", seeded ? Long.toString(cursor) : "0")
        .addQueryParameter("limit", seeded ? "100" : "1")
        .build();
    // Set only after every early return, so an unparsable api does not leave the flag stuck.
    runCompletionSyncing = true;
    Request request = new Request.Builder().url(url)
        .header("authorization", "Bearer " + token).build();
    imHttpClient.newCall(request).enqueue(new Callback() {
      @Override
      public void onFailure(Call call, IOException failure) {
        synchronized (RelayBackgroundConnection.this) {
          // Stale responses leave the flag alone; the reset that made them stale cleared it.
          if (requestGeneration != generation || !accountKey.equals(accountKeyLocked())) return;
          runCompletionSyncing = false;
          scheduleRunCompletionRetryLocked();
        }
        Log.i(TAG, "run catchUp failed: " + failure + " pending=" + pendingRunCompletions.size() + "; retry in 30s");
      }
      @Override
      public void onResponse(Call call, Response response) {
        JSONArray records = null;
        boolean hasMore = false;
        boolean applied = false;
        try (Response http = response) {
          synchronized (RelayBackgroundConnection.this) {
            if (requestGeneration != generation || !accountKey.equals(accountKeyLocked())) return;
            if (!http.isSuccessful() || http.body() == null) {
              Log.i(TAG, "run catchUp failed: HTTP " + http.code()
                  + " pending=" + pendingRunCompletions.size() + "; retry in 30s");
              return;
            }
            JSONObject page = new JSONObject(http.body().string());
            records = page.optJSONArray("records");
            hasMore = page.optBoolean("hasMore", false);
            if (seeded) {
              long currentCursor = runCompletionCursorLocked();
              long oldest = page.optLong("oldest", 0);
              // The page may begin after a missed sequence; advance to its floor so the gap
              // is not requested again.
              if (oldest > currentCursor + 1) persistRunCursorLocked(oldest - 1);
              if (records != null) {
                for (int i = 0; i < records.length(); i++) {
                  JSONObject frame = records.optJSONObject(i);
                  // Records are queued rather than shown here; the finally block drains them in
                  // seq order.
                  if (frame != null) pendingRunCompletions.put(frame.optLong("seq", 0), frame);
                }
              }
              applied = true;
            } else {
              // Stores the newest seq as the baseline without showing it; seedRunCursorLocked does
              // nothing if the account was already seeded.
              seedRunCursorLocked(page.optLong("latest", 0));
              applied = true;
              // The seeding page only sets the baseline; drop anything queued at or below it.
              pendingRunCompletions.headMap(runCompletionCursorLocked() + 1).clear();
              Log.i(TAG, "run catchUp seeded latest=" + runCompletionCursorLocked());
            }
          }
        } catch (Exception failure) {
          // A transport body failure must enter the same timed recovery state as an IOException.
          Log.i(TAG, "run catchUp failed: unreadable page " + failure + "; retry in 30s");
        } finally {
          // An applied page clears the retry time, drains and fetches the next page when more
          // remain; any other outcome arms the 30-second retry yet still drains what is queued.
          synchronized (RelayBackgroundConnection.this) {
            if (requestGeneration == generation && accountKey.equals(accountKeyLocked())) {
              runCompletionSyncing = false;
              if (applied) {
                runCompletionRetryAt = 0L;
                drainRunCompletionsLocked(false);
                if (hasMore) requestRunCompletionPageLocked();
              } else {
                scheduleRunCompletionRetryLocked();
                drainRunCompletionsLocked(false);
              }
            }
          }
        }
      }
    });
  }

  private void scheduleRunCompletionRetryLocked() {
    // Sets the earliest time for the next fetch, then arms a timer for that moment.
    runCompletionRetryAt = System.currentTimeMillis() + RunCompletionNotice.PAGE_RETRY_MS;
    armRunCompletionRetryLocked();
  }

  private void armRunCompletionRetryLocked() {
    // Removing first keeps at most one retry pending.
    handler.removeCallbacks(runCompletionRetry);
    handler.postDelayed(runCompletionRetry,
        Math.max(0, runCompletionRetryAt - System.currentTimeMillis()));
  }

  private void seedRunCursorLocked(long latest) {
    // Never lowers an existing baseline; the first seed wins.
    if (runCompletionSeededLocked()) return;
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE);
    String accountKey = accountKeyLocked();
    prefs.edit()
        .putLong("cursor:" + accountKey, Math.max(0, latest))
        .putBoolean("seeded:" + accountKey, true)
        .commit();
  }

  /**
   * Also marks the account seeded, so a cursor written by processing or by the oldest floor counts
   * as a baseline.
   */
  private void persistRunCursorLocked(long cursor) {
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE);
    String accountKey = accountKeyLocked();
    prefs.edit()
        .putLong("cursor:" + accountKey, cursor)
        .putBoolean("seeded:" + accountKey, true)
        .commit();
  }

  /**
   * Scheme, host and port of api, or of url when api is empty, joined by "|" to the trimmed
   * account, or "__pending__" before ready; every cursor, state and claim key is built from it.
   */
  private String accountKeyLocked() {
    String name = serverAccount == null ? "" : serverAccount.trim();
    String relay = relayOrigin(api != null && !api.isEmpty() ? api : url);
    return relay + "|" + (name.isEmpty() ? "__pending__" : name);
  }

  /**
   * The first account is adopted without a reset; a switch first tears down the old account's
   * notices, recovery and queues, because those steps read accountKeyLocked, which still names the
   * old account. Every ready frame then runs catch-up, even for the same account.
   */
  private synchronized void acceptReadyAccount(String account) {
    String next = account == null ? "" : account.trim();
    if (next.isEmpty()) return;
    if (!next.equals(serverAccount)) {
      if (serverAccount != null && !serverAccount.isEmpty()) {
        resetFriendRequestStateLocked();
        cancelAttentionNotificationsLocked();
        resetImRecoveryLocked();
        generation += 1;
        // socketGeneration follows the bump, so the live socket stays current while pending HTTP
        // responses for the old account become stale.
        socketGeneration = generation;
        pendingRunCompletions.clear();
        runCompletionSyncing = false;
        attentionSyncing = false;
        attentionSyncAgain = false;
      }
      attendanceGate = null;
      serverAccount = next;
      persist();
    }
    catchUp();
  }

  /**
   * Compares both the generation and the account key captured when the request was made.
   */
  private synchronized boolean isCurrentRequest(long requestGeneration, String accountKey) {
    return requestGeneration == generation && accountKey.equals(accountKeyLocked());
  }

  /**
   * Leaves socketGeneration behind the new generation, so the current socket is stale until
   * reopened; configure then calls reconnectNow when not stopped.
   */
  private void resetAsyncStateLocked(String nextIdentity) {
    resetFriendRequestStateLocked();
    cancelAttentionNotificationsLocked();
    resetImRecoveryLocked();
    generation += 1;
    configurationIdentity = nextIdentity;
    serverAccount = "";
    attendanceGate = null;
    pendingRunCompletions.clear();
    runCompletionSyncing = false;
    // Wait for the new socket's ready capabilities before attention catch-up resumes.
    attentionSupported = false;
    attentionSyncing = false;
    attentionSyncAgain = false;
    lastConvSync = 0; // let the first conv event of the new configuration sync immediately
  }

  /** Attention catch-up over the relay's attention API, enabled by the ready capabilities. */
  private boolean attentionSupported = false;
  /**
   * Single-flight pair for attention pages: a request during a fetch sets the second flag and the
   * fetch runs again when done.
   */
  private boolean attentionSyncing = false;
  private boolean attentionSyncAgain = false;

  // Friend request recovery: the server's incoming list is re-read so notices for requests
  // that are no longer pending get cancelled and missed requests get posted.
  private boolean friendSyncing = false;
  private boolean friendSyncAgain = false;
  /** Latest trusted incoming-request snapshot, null until the first complete server read. */
  private Map<String, Long> friendIncoming = null;
  /**
   * Senders with a posted friend-request notice; trimmed to the current server list after each
   * reconcile.
   */
  private final Set<String> friendNotified = new HashSet<>();

  /**
   * Requires the ready capability, a known account and credentials; calling attentionStatesLocked
   * before reading the cursor means corrupt stored states reset the cursor to 0 first, so the
   * fetch rebuilds them from scratch.
   */
  private synchronized void catchUpAttentions() {
    if (!attentionSupported || stopped || serverAccount == null || serverAccount.isEmpty()) return;
    if (attentionSyncing) { attentionSyncAgain = true; return; }
    String api = this.api, token = this.token;
    if (api == null || api.isEmpty() || token == null || token.isEmpty() || client == null) return;
    long requestGeneration = generation;
    String accountKey = accountKeyLocked();
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_attention", Context.MODE_PRIVATE);
    attentionStatesLocked();
    long after = prefs.getLong("cursor:" + accountKey, 0);
    HttpUrl base = HttpUrl.parse(api + "/app/attentions");
    if (base == null) return;
    attentionSyncing = true;
    attentionSyncAgain = false;
    Request request = new Request.Builder()
        .url(base.newBuilder().addQueryParameter("after", Long.toString(after))
            .addQueryParameter("limit", "100").build())
        .header("authorization", "Bearer " + token).build();
    Call call = client.newCall(request);
    // The socket client has no read timeout, so this call gets its own 20-second limit.
    call.timeout().timeout(20, TimeUnit.SECONDS);
    call.enqueue(new Callback() {
      @Override public void onFailure(Call call, IOException failure) {
        synchronized (RelayBackgroundConnection.this) {
          if (!isCurrentRequest(requestGeneration, accountKey)) return;
          attentionSyncing = false;
          retryAttentionSync(requestGeneration, accountKey);
        }
      }

      @Override public void onResponse(Call call, Response response) {
        boolean complete = false;
        boolean hasMore = false;
        try (Response http = response) {
          synchronized (RelayBackgroundConnection.this) {
            if (!isCurrentRequest(requestGeneration, accountKey)) return;
            if (http.code() == 404 || http.code() == 503) {
              // A 404 or 503 turns attention catch-up off until the next ready frame reports the
              // capability again.
              attentionSupported = false;
              return;
            }
            if (!http.isSuccessful() || http.body() == null) return;
            JSONObject page = new JSONObject(http.body().string());
            JSONArray records = page.optJSONArray("records");
            // A page missing records, nextAfter or hasMore is treated as incomplete and retried.
            if (records == null || !page.has("nextAfter") || !page.has("hasMore")) return;
            long seen = after;
            for (int i = 0; i < records.length(); i++) {
              JSONObject record = records.optJSONObject(i);
              // Each record must have a seq above the last one and must be stored; any failure
              // abandons the page before the cursor moves.
              if (record == null || record.optLong("seq", 0) <= seen
                  || !applyAttentionLocked(record)) return;
              seen = record.optLong("seq", 0);
            }
            long nextAfter = page.optLong("nextAfter", -1);
            // nextAfter must equal the last applied seq, or the old cursor for an empty page, so
            // the stored cursor never skips records.
            if (nextAfter != seen) return;
            hasMore = page.optBoolean("hasMore", false);
            // Acknowledge only the contiguous server frontier the page reports.
            if (!hasMore || nextAfter > after) {
              if (!prefs.edit().putLong("cursor:" + accountKey, nextAfter).commit()) return;
              complete = true;
              reconcileAttentionNotificationsLocked();
            }
          }
        } catch (Exception ignored) {
          // Treated as an incomplete page and retried below.
        } finally {
          synchronized (RelayBackgroundConnection.this) {
            if (isCurrentRequest(requestGeneration, accountKey)) {
              attentionSyncing = false;
              // A complete page continues when more remain or a request arrived meanwhile; an
              // incomplete one retries later unless attention was turned off.
              if (complete && (hasMore || attentionSyncAgain)) catchUpAttentions();
              else if (!complete && attentionSupported) retryAttentionSync(requestGeneration, accountKey);
            }
          }
        }
      }
    });
  }

  private void retryAttentionSync(long requestGeneration, String accountKey) {
    // Retries after 30 seconds; the check drops it if the account or generation changed meanwhile.
    handler.postDelayed(() -> {
      synchronized (RelayBackgroundConnection.this) {
        if (isCurrentRequest(requestGeneration, accountKey)) catchUpAttentions();
      }
    }, 30_000L);
  }

  private JSONObject attentionStatesLocked() {
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_attention", Context.MODE_PRIVATE);
    try {
      return new JSONObject(prefs.getString("states:" + accountKeyLocked(), "{}"));
    } catch (Exception failure) {
      // Unparsable stored states clear themselves and reset the cursor to 0, so the next fetch
      // replays every record.
      prefs.edit().putLong("cursor:" + accountKeyLocked(), 0)
          .remove("states:" + accountKeyLocked()).commit();
      return new JSONObject();
    }
  }

  /**
   * Returns true for a record that may not replace the stored state, so the page continues; only
   * bad metadata, a wrong type or a failed write stop it.
   */
  private boolean applyAttentionLocked(JSONObject record) throws Exception {
    JSONObject next = AttentionNotification.metadata(record.optJSONObject("attention"));
    if (next == null || !"attention".equals(record.optString("t"))) return false;
    JSONObject states = attentionStatesLocked();
    String key = AttentionNotification.key(next);
    JSONObject current = states.optJSONObject(key);
    if (current != null && !AttentionNotification.canReplace(current, next)) return true;
    states.put(key, next);
    return context.getSharedPreferences("ralsatix_bg_attention", Context.MODE_PRIVATE)
        .edit().putString("states:" + accountKeyLocked(), states.toString()).commit();
  }

  /**
   * Cancels notices for non-pending states and posts a pending one only when its revision is newer
   * than the last posted, e.g. posted 3 and revision 4 posts and stores 4; nothing is posted while
   * stopped or in the foreground.
   */
  private void reconcileAttentionNotificationsLocked() {
    if (serverAccount == null || serverAccount.isEmpty()) return;
    JSONObject states = attentionStatesLocked();
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_attention", Context.MODE_PRIVATE);
    Iterator<String> keys = states.keys();
    while (keys.hasNext()) {
      String key = keys.next();
      JSONObject state = states.optJSONObject(key);
      if (state == null) continue;
      String tag = AttentionNotification.tag(state);
      if (!"pending".equals(state.optString("state"))) { Alerts.cancel(context, tag); continue; }
      String postedKey = "posted:" + accountKeyLocked() + ":" + key;
      long revision = state.optLong("revision", 0);
      if (!stopped && !appForeground && prefs.getLong(postedKey, 0) < revision) {
        boolean blocked = Alerts.blocked(context);
        if (!blocked && Alerts.post(context, "任务需要你处理", "点开查看等待步骤并继续任务",
            tag, AttentionNotification.route(state))) prefs.edit().putLong(postedKey, revision).commit();
      }
    }
  }

  /**
   * Cancels every stored attention notice for the current account; the account-switch and reset
   * paths call it before the account changes.
   */
  private void cancelAttentionNotificationsLocked() {
    if (serverAccount == null || serverAccount.isEmpty()) return;
    JSONObject states = attentionStatesLocked();
    for (Iterator<String> keys = states.keys(); keys.hasNext();) {
      JSONObject state = states.optJSONObject(keys.next());
      if (state != null) Alerts.cancel(context, AttentionNotification.tag(state));
    }
  }

  /**
   * Claims a task id, from "id" or else "taskId", at most once per seven days per account; stale
   * entries are pruned and at most 500 are kept by evicting the oldest. For example, an id claimed
   * two days ago returns false. A failed write also returns false, so nothing is posted without a
   * stored claim.
   */
  private synchronized boolean claimAgentCompletion(JSONObject completion) {
    String taskId = completion.optString("id", completion.optString("taskId", "")).trim();
    if (taskId.isEmpty()) return false;
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE);
    String agentKey = "im-agent:" + accountKeyLocked();
    long now = System.currentTimeMillis();
    long expiry = now - 7L * 24L * 60L * 60L * 1000L;
    JSONObject seen;
    try { seen = new JSONObject(prefs.getString(agentKey, "{}")); } catch (Exception ignored) {
      seen = new JSONObject();
    }
    if (seen.optLong(taskId, 0) >= expiry) return false;
    try {
      ArrayList<String> stale = new ArrayList<>();
      for (Iterator<String> key = seen.keys(); key.hasNext();) {
        String recorded = key.next();
        if (seen.optLong(recorded, 0) < expiry) stale.add(recorded);
      }
      for (String key : stale) seen.remove(key);
      seen.put(taskId, now);
      while (seen.length() > 500) {
        String oldest = null; long oldestAt = Long.MAX_VALUE;
        for (Iterator<String> key = seen.keys(); key.hasNext();) {
          String recorded = key.next(); long recordedAt = seen.optLong(recorded, 0);
          if (recordedAt < oldestAt) { oldest = recorded; oldestAt = recordedAt; }
        }
        if (oldest == null) break;
        seen.remove(oldest);
      }
      return prefs.edit().putString(agentKey, seen.toString()).commit();
    } catch (Exception ignored) { return false; }
  }

  /**
   * Token subject rather than the raw token, so a refreshed token for the same subject keeps the
   * identity and avoids a reset.
   */
  private static String configurationIdentity(String wsUrl, String credential, String self) {
    return relayOrigin(wsUrl) + "|" + tokenSubject(credential) + "|" + (self == null ? "" : self.trim());
  }

  /**
   * A dotted token has its second part decoded as JSON and the first non-empty of sub, account,
   * accountId or userId used; otherwise the first 12 bytes of its SHA-256 give 24 hex characters.
   * A payload that fails to decode or parse throws, so it falls back to the hex string hash.
   */
  private static String tokenSubject(String token) {
    String value = token == null ? "" : token;
    try {
      String[] parts = value.split("\\.");
      if (parts.length >= 2) {
        JSONObject claims = new JSONObject(new String(
            Base64.decode(parts[1], Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING),
            StandardCharsets.UTF_8));
        for (String field : new String[] {"sub", "account", "accountId", "userId"}) {
          String subject = claims.optString(field, "").trim();
          if (!subject.isEmpty()) return subject;
        }
      }
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest(value.getBytes(StandardCharsets.UTF_8));
      StringBuilder builder = new StringBuilder();
      for (int i = 0; i < Math.min(12, digest.length); i++) {
        builder.append(String.format(Locale.ROOT, "%02x", digest[i] & 0xff));
      }
      return builder.toString();
    } catch (Exception ignored) { return Integer.toHexString(value.hashCode()); }
  }

  private static String relayOrigin(String wsUrl) {
    try {
      HttpUrl parsed = HttpUrl.parse(wsUrl == null ? "" : wsUrl);
      // Inputs that do not parse share the "__relay__" placeholder, so their keys collide on relay
      // origin.
      if (parsed == null) return "__relay__";
      return parsed.scheme() + "://" + parsed.host() + ":" + parsed.port();
    } catch (Exception ignored) { return "__relay__"; }
  }

  /**
   * The cursor is stored before validation and posting, so a skipped, foreground or refused
   * completion still counts as handled and is not retried; drainRunCompletionsLocked rereads the
   * cursor after each call to advance.
   */
  private synchronized void processRunCompletion(JSONObject frame, boolean live) {
    long seq = frame.optLong("seq", 0);
    if (seq <= 0) return;
    SharedPreferences prefs = context.getSharedPreferences("ralsatix_bg_completion", Context.MODE_PRIVATE);
    long cursor = prefs.getLong("cursor:" + accountKeyLocked(), 0);
    if (seq <= cursor) {
      Log.i(TAG, "run completion already handled seq=" + seq + " cursor=" + cursor);
      return;
    }
    persistRunCursorLocked(seq);
    JSONObject completion = frame.optJSONObject("completion");
    String host = completion == null ? "" : completion.optString("host", "");
    String sessionId = completion == null ? "" : completion.optString("sessionId", "");
    String world = completion == null ? "" : completion.optString("world", "");
    String outcome = completion == null ? "" : completion.optString("outcome", "");
    String reason = RunCompletionNotice.invalidReason(
        completion != null, completion == null ? 0 : completion.optInt("v", 0),
        completion == null ? "" : completion.optString("kind"), host, sessionId, world, outcome);
    if (reason != null) {
      Log.i(TAG, "run completion skipped: " + reason + " seq=" + seq);
      return;
    }
    if (appForeground) {
      Log.i(TAG, "run completion skipped: foreground seq=" + seq);
      return;
    }
    if (suppressesThisController(completion.opt("suppressController"))) {
      Log.i(TAG, "run completion skipped: own controller seq=" + seq);
      return;
    }
    String title, text;
    boolean workspace = "workspace".equals(world);
    if ("error".equals(outcome)) {
      title = workspace ? "助理任务执行失败" : "任务执行失败";
      text = "任务执行时遇到错误，点开查看详情";
    } else if ("aborted".equals(outcome)) {
      title = workspace ? "助理任务已中止" : "任务已中止";
      text = "任务已停止，点开查看进度";
    } else {
      title = workspace ? "助理完成了任务" : "回答完成";
      text = workspace ? "助理已完成这轮任务，点开查看" : "模型跑完了这轮任务，点开查看";
    }
    // Host and session id are URI-encoded so ":" inside them does not break the route's
    // separators.
    String route = (workspace ? "workspace:" : "code:") + Uri.encode(host) + ":" + Uri.encode(sessionId);
    boolean posted = Alerts.post(context, title, text, "run-" + host + "-" + sessionId, route, serverAccount);
    Log.i(TAG, (posted ? "notify run completion" : "run completion NOT shown (notifications blocked or refused by the system)")
        + " seq=" + seq + " status=" + outcome + " world=" + world
        + " live=" + live + (posted && Alerts.blocked(context) ? " (notifications are off for this app)" : ""));
  }

  /**
   * Accepts a single value or an array and matches if any entry names this controller; no
   * controller device or a null value never suppresses.
   */
  private boolean suppressesThisController(Object value) {
    String device = controllerDevice;
    if (device == null || device.isEmpty() || value == null || JSONObject.NULL.equals(value)) return false;
    if (value instanceof JSONArray) {
      JSONArray devices = (JSONArray) value;
      for (int i = 0; i < devices.length(); i++) {
        if (matchesController(devices.optString(i, ""), device)) return true;
      }
      return false;
    }
    return matchesController(String.valueOf(value), device);
  }

  /**
   * For device "abc", both "abc" and "abc-bg" match, while "abcd" and "abc-bgx" do not.
   */
  private static boolean matchesController(String value, String device) {
    return value.equals(device) || value.equals(device + "-bg")
        || value.endsWith("-bg") && value.substring(0, value.length() - 3).equals(device);
  }
}
