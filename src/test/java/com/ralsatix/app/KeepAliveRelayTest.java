/*
 * End-to-end tests of the KeepAlive relay. A page configures and starts it, the test runs the
 * KeepAliveService the system would start, and RelayBackgroundConnection talks to Relay, a
 * loopback MockWebServer. The frames the test sends over the socket, and the pages fetched after
 * ready or a reconnect, become notifications under Alerts.NOTIFICATION_ID with one tag per item.
 * The tests read these back from the shadow NotificationManager. The connection is a static
 * singleton, so forget stops it and clears it around every test. Work arrives from network
 * threads, so until polls while idling the main looper.
 */
package com.ralsatix.app;

import static com.ralsatix.app.TestPage.json;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import java.net.InetAddress;
import java.time.Duration;
import java.util.*;
import java.util.concurrent.*;
import java.util.function.BooleanSupplier;
import okhttp3.*;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The KeepAlive jobs from the page's call to the relay (a MockWebServer on loopback) and back. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveRelayTest {
  /** The relay: /relay upgrades to a WebSocket; other paths answer the pages the test sets. */
  static final class Relay extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    final Map<String, String> pages = new ConcurrentHashMap<>();
    /**
     * Every request path, with its query, in arrival order. Server threads append to it while the
     * test thread reads it.
     */
    final List<String> paths = new CopyOnWriteArrayList<>();
    /**
     * Server-side sockets as they open, handed out in order by socket().
     */
    final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
    /**
     * The close reasons the client sent.
     */
    final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
    /**
     * When nonzero, /relay answers with this status instead of upgrading, so every connect fails.
     */
    volatile int refuse;
    /**
     * When set, run-completion pages are never answered.
     */
    volatile boolean stall;

    Relay() throws Exception {
      server.setDispatcher(this);
      server.start(InetAddress.getLoopbackAddress(), 0);
    }

    @Override public MockResponse dispatch(RecordedRequest request) {
      String path = request.getPath();
      paths.add(path);
      if (path.startsWith("/relay")) {
        if (refuse != 0) return new MockResponse().setResponseCode(refuse);
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
          @Override public void onOpen(WebSocket socket, Response response) { sockets.add(socket); }
          // Answering the close with the same code completes the client's close handshake, after
          // the reason has been recorded.
          @Override public void onClosing(WebSocket socket, int code, String reason) {
            closed.add(reason);
            socket.close(code, null);
          }
        });
      }
      if (stall && path.startsWith("/app/run-completions")) {
        return new MockResponse().setSocketPolicy(okhttp3.mockwebserver.SocketPolicy.NO_RESPONSE);
      }
      // The query is stripped so that one body serves any cursor; for example
      // "/app/run-completions?after=5&limit=100" is looked up under "/app/run-completions".
      String body = pages.get(path.split("\\?")[0]);
      // Any other credential gets 404 for every page, including a connection configured with one
      // of the JWT tokens.
      if (!("Bearer tok".equals(request.getHeader("Authorization")))) body = null;
      return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
    }

    @SuppressWarnings("unchecked") void drop() throws Exception {
      // Closes every client socket MockWebServer holds, read from its private field. This cuts the
      // live WebSocket with no close frame, so the client sees a dropped connection and
      // reconnects. The set is copied to an array before the sockets are closed.
      java.lang.reflect.Field open = MockWebServer.class.getDeclaredField("openClientSockets");
      open.setAccessible(true);
      for (Object socket : ((Set<Object>) open.get(server)).toArray()) ((java.net.Socket) socket).close();
    }

    String url() { return "ws://" + server.getHostName() + ":" + server.getPort() + "/relay?device=dev1-bg"; }
    String api() { return "http://" + server.getHostName() + ":" + server.getPort(); }
    /**
     * Gives null if no socket opens within 10 s, which the callers' null checks then catch.
     */
    WebSocket socket() throws InterruptedException { return sockets.poll(10, TimeUnit.SECONDS); }
    int count(String prefix) { return (int) paths.stream().filter(p -> p.startsWith(prefix)).count(); }
  }

  /**
   * The sequence number fills both seq and the session id, so run(6) becomes tag "run-h1-s6" with
   * route "code:h1:s6".
   */
  static final String RUN = "{\"t\":\"run-complete\",\"seq\":%1$d,\"completion\":{\"v\":1,\"kind\":\"run\","
      + "\"host\":\"h1\",\"sessionId\":\"s%1$d\",\"world\":\"code\",\"outcome\":\"success\"}}";
  /**
   * One pending question attention with id q1 on host h1, with nextAfter 1; it notifies under tag
   * "attention-h1:q1".
   */
  static final String ATTENTIONS = "{\"records\":[{\"seq\":1,\"t\":\"attention\",\"attention\":{\"v\":1,\"id\":\"q1\","
      + "\"host\":\"h1\",\"sessionId\":\"s1\",\"runId\":\"r1\",\"world\":\"code\",\"state\":\"pending\","
      + "\"kind\":\"question\",\"revision\":1,\"at\":1}}],\"nextAfter\":1,\"hasMore\":false}";
  static final String SERVICE = KeepAliveService.class.getName();
  /**
   * The account named here becomes the notification's recipient extra and part of the attendance
   * tag.
   */
  static final String READY = "{\"t\":\"ready\",\"account\":\"alice\",\"capabilities\":{\"attention\":1}}";

  Relay relay;
  Application app;
  TestPage page;

  @Before public void setUp() throws Exception {
    forget(); // a connection an earlier test class started holds that test's application
    relay = new Relay();
    app = RuntimeEnvironment.getApplication();
    // Baseline pages: no conversations, no friend requests, no attentions, and a latest run
    // completion of 5. That makes 5 the cursor, so run 6 counts as new.
    relay.pages.put("/app/im/conversations", "{\"conversations\":[]}");
    relay.pages.put("/app/im/friends", "{\"incoming\":[]}");
    relay.pages.put("/app/run-completions", "{\"latest\":5}");
    relay.pages.put("/app/attentions", "{\"records\":[],\"nextAfter\":0,\"hasMore\":false}");
  }

  @After public void tearDown() throws Exception {
    forget();
    // The badge count is static, so it is reset to keep a count set by one test from numbering
    // notifications in the next.
    Badges.lastCount = 0;
    relay.server.shutdown();
  }

  /** As after process death: the connection singleton is gone, its stored configuration stays. */
  static void forget() throws Exception {
    RelayBackgroundConnection connection = RelayBackgroundConnection.peek();
    if (connection != null) connection.stop();
    // Clearing the private static instance means the next start builds a fresh connection from the
    // stored configuration.
    java.lang.reflect.Field instance = RelayBackgroundConnection.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  static void until(BooleanSupplier condition) {
    // The wait is capped at 20 s of wall time. Each pass drains the main looper and then sleeps 5
    // ms so network threads can make progress.
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
    while (!condition.getAsBoolean()) {
      if (System.nanoTime() > end) throw new AssertionError("timed out");
      shadowOf(Looper.getMainLooper()).idle();
      try { Thread.sleep(5); } catch (InterruptedException e) { throw new AssertionError(e); }
    }
  }

  /** The page configures and starts the relay; the system then runs the started service. */
  ServiceController<KeepAliveService> startRelay(String token) {
    page = TestPage.start();
    call("configure", json("url", relay.url(), "api", relay.api(), "token", token, "self", "me"));
    call("start", null);
    // start only asks the system to start the service, so the test takes the recorded intent and
    // runs create and startCommand itself.
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(SERVICE, started.getComponent().getClassName());
    return Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
  }

  /** These calls answer synchronously, with no data. */
  void call(String method, com.getcapacitor.JSObject data) {
    page.call("KeepAlive", method, data).ok();
  }

  NotificationManager manager() {
    return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
  }

  Notification shown(String tag) {
    // Every notice shares the one id and is told apart by its tag.
    return shadowOf(manager()).getNotification(tag, Alerts.NOTIFICATION_ID);
  }

  void await(String tag) { until(() -> shown(tag) != null); }

  static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

  static String route(Notification n) {
    return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ralsatix_route");
  }

  int notices() {
    return (int) Arrays.stream(manager().getActiveNotifications())
        .filter(n -> n.getId() == Alerts.NOTIFICATION_ID).count();
  }

  @Test public void configureAndStartOpenTheRelayAndStopEndsBoth() throws Exception {
    ServiceController<KeepAliveService> service = startRelay("tok");
    // The service must go to the foreground under notification id 4801.
    assertEquals(4801, shadowOf(service.get()).getLastForegroundNotificationId());
    assertNotNull(relay.socket());
    // The first request the relay sees is the socket upgrade, before any page is fetched.
    assertEquals("/relay?device=dev1-bg", relay.paths.get(0));
    // stop asks the system to stop the service. Destroying the service then closes the socket with
    // the reason "stopped".
    call("stop", null);
    assertEquals(SERVICE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals("stopped", relay.closed.poll(10, TimeUnit.SECONDS));
  }

  static String run(int seq) { return String.format(RUN, seq); }

  static String im(String conv, int seq, String from, boolean mentioned) {
    return "{\"t\":\"im\",\"event\":\"message\",\"conv\":\"" + conv + "\",\"seq\":" + seq
        + ",\"from\":\"" + from + "\",\"mentioned\":" + mentioned + "}";
  }

  static String friend(String from) {
    return "{\"t\":\"im\",\"event\":\"friend\",\"request\":true,\"from\":\"" + from + "\"}";
  }

  @Test public void relayFramesBecomeNotificationsOnlyInTheBackground() throws Exception {
    relay.pages.put("/app/im/friends", "{\"incoming\":[{\"username\":\"dave\",\"at\":5}]}");
    startRelay("tok");
    WebSocket peer = relay.socket();
    // Pausing puts the page in the background; notices are posted only while it stays there.
    page.controller.pause();
    peer.send(READY);
    peer.send(im("c1", 1, "bob", false));
    peer.send(im("c1", 2, "carol", false));
    peer.send(friend("dave"));
    await("im-friend-request-dave");
    assertEquals("im:contacts", route(shown("im-friend-request-dave")));
    assertEquals("bob", title(shown("im-c1"))); // carol's, within 4 s, is throttled
    assertEquals("im:c1", route(shown("im-c1")));
    peer.send(im("c1", 3, "carol", true)); // an @mention passes the throttle
    // Waits for the conversation's notice to take on the mention title.
    until(() -> "有人@你".equals(title(shown("im-c1"))));

    // The attendance day is yesterday in UTC.
    String day = java.time.LocalDate.now(java.time.ZoneOffset.UTC).minusDays(1).toString();
    peer.send("{\"t\":\"oa\",\"event\":\"att-notice\",\"org\":\"o1\",\"day\":\"" + day
        + "\",\"kind\":\"missed\",\"title\":\"T\",\"body\":\"B\",\"route\":\"oa-att:o1:" + day + "\"}");
    // The tag is computed with the gate's own function from the account, org, day and kind.
    String attendance = AttendanceNoticeGate.tag("alice", "o1", day, "missed");
    await(attendance);
    assertEquals("oa-att:o1:" + day, route(shown(attendance)));

    peer.send(run(6));
    await("run-h1-s6");
    assertEquals("code:h1:s6", route(shown("run-h1-s6")));
    assertEquals("alice", shadowOf(shown("run-h1-s6").contentIntent).getSavedIntent()
        .getStringExtra("ralsatix_recipient"));

    // The bare attention frame carries no record. It makes the connection fetch the attentions
    // page, which now holds q1.
    relay.pages.put("/app/attentions", ATTENTIONS);
    peer.send("{\"t\":\"attention\"}");
    await("attention-h1:q1");
    assertEquals("attention:h1:q1", route(shown("attention-h1:q1")));

    page.controller.resume();
    manager().cancelAll();
    int reads = relay.count("/app/im/friends");
    peer.send(im("c2", 1, "bob", false));
    peer.send(run(7));
    peer.send(friend("zoe"));
    // A new read of the friends page shows that the frames were handled, so the empty notification
    // count is meaningful. With the page in the foreground, none of the frames posts a notice.
    until(() -> relay.count("/app/im/friends") > reads);
    assertEquals(0, notices());
  }

  /** The relay drops its connections; the client comes back after its backoff and hears ready. */
  WebSocket reconnect() throws Exception {
    // Each pass moves the looper clock 500 ms so the reconnect backoff timer can fire. READY on
    // the new socket then starts catch-up.
    relay.drop();
    until(() -> {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
      return !relay.sockets.isEmpty();
    });
    WebSocket next = relay.socket();
    next.send(READY);
    return next;
  }

  boolean seeded(String file, String key) {
    // Looks for a stored key containing the marker in the named preferences file.
    return app.getSharedPreferences(file, 0).getAll().keySet().stream().anyMatch(k -> k.contains(key));
  }

  @Test public void catchUpPagesAreNotifiedOnceAfterAReconnect() throws Exception {
    // Conversation c1 at seq 3 becomes the baseline, which is why the first pages post nothing.
    relay.pages.put("/app/im/conversations", "{\"conversations\":[{\"id\":\"c1\",\"lastSeq\":3}]}");
    startRelay("tok");
    page.controller.pause();
    WebSocket peer = relay.socket();
    peer.send(READY);
    until(() -> seeded("ralsatix_bg_unread", "__seeded_seq__") && seeded("ralsatix_bg_completion", "seeded:")
        && relay.count("/app/im/friends") > 0 && relay.count("/app/attentions") > 0);
    assertEquals(0, notices()); // the first pages only set the baseline
    // Moves every page past its baseline: c1 to 5 with two unread, whose pull returns 4 and 5; run
    // 6 after cursor 5; attention q1; and a newer friend request.
    relay.pages.put("/app/im/conversations", "{\"conversations\":[{\"id\":\"c1\",\"lastSeq\":5,\"unread\":2}]}");
    relay.pages.put("/app/im/pull", "{\"messages\":[{\"seq\":4,\"sender\":\"bob\"},{\"seq\":5,\"sender\":\"bob\"}]}");
    relay.pages.put("/app/run-completions", runs(6));
    relay.pages.put("/app/attentions", ATTENTIONS);
    relay.pages.put("/app/im/friends", "{\"incoming\":[{\"username\":\"dave\",\"at\":9}]}");
    reconnect();
    for (String tag : new String[] {"im-c1", "run-h1-s6", "attention-h1:q1", "im-friend-request-dave"}) await(tag);
    // Catch-up pulls from the stored seq 3 and from the run cursor 5.
    assertTrue(relay.paths.contains("/app/im/pull?conv=c1&since=3&limit=200"));
    assertTrue(relay.paths.contains("/app/run-completions?after=5&limit=100"));

    manager().cancelAll();
    int reads = relay.count("/app/im/friends");
    reconnect();
    // The second catch-up reads from the advanced cursors, 6 and 1, and reads friends again. After
    // a further 300 ms nothing has been notified twice.
    until(() -> relay.paths.contains("/app/run-completions?after=6&limit=100")
        && relay.paths.contains("/app/attentions?after=1&limit=100") && relay.count("/app/im/friends") > reads);
    long settle = System.nanoTime() + 300_000_000L;
    until(() -> System.nanoTime() > settle);
    assertEquals(0, notices());
  }

  @Test public void theAlarmAndTheRelaunchStartTheServiceAgainFromTheStoredConfiguration() throws Exception {
    startRelay("tok");
    relay.socket();
    relay.drop();
    ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    // Waits until an alarm is due within a second of now.
    until(() -> alarms.peekNextScheduledAlarm() != null
        && alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() <= 1000);
    forget(); // the process dies; the alarm fires in a new one
    // Firing the alarm with no connection in memory starts the service from the stored
    // configuration.
    alarms.peekNextScheduledAlarm().operation.send();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
    assertNotNull(relay.socket());
    // Once reconnected, the next alarm is pushed more than 60 s out.
    until(() -> alarms.peekNextScheduledAlarm().getTriggerAtMs() - System.currentTimeMillis() > 60_000L);
    // A boot broadcast also starts the service.
    app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(SERVICE, shadowOf(app).getNextStartedService().getComponent().getClassName());
  }

  @Test public void thePagesBadgeCountReachesTheLauncher() {
    page = TestPage.start();
    // setBadge sends the launcher broadcast with the count and the main activity's class name.
    // Later notices carry the same count as their number.
    call("setBadge", json("count", 7));
    Intent badge = shadowOf(app).getBroadcastIntents().stream()
        .filter(i -> "android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction())).findFirst().get();
    assertEquals(7, badge.getIntExtra("badge_count", -1));
    assertEquals(MainActivity.class.getName(), badge.getStringExtra("badge_count_class_name"));
    Alerts.post(app, "t", "x", "im-c1", "im:c1");
    assertEquals(7, shown("im-c1").number);
  }

  @Test public void aTappedNotificationHandsItsRouteToThePage() throws Exception {
    page = TestPage.start();
    TestPage.Reply routes = page.listen("KeepAlive", "notificationRoute");
    Alerts.post(app, "Done", "Open", "run-h1-s1", "code:h1:s1", "alice");
    // Tapping the notice starts MainActivity. Delivering that intent to the page's activity emits
    // a notificationRoute event with the route and the recipient.
    shown("run-h1-s1").contentIntent.send();
    Intent tapped = shadowOf(app).getNextStartedActivity();
    assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());
    page.controller.newIntent(tapped);
    com.getcapacitor.JSObject event = routes.await(1).last();
    assertEquals("code:h1:s1", event.getString("route"));
    assertEquals("alice", event.getString("recipient"));
  }

  // The relay's own rules.

  static String jwt(String subject, int issued) {
    // An unsigned token: only the URL-safe Base64 claims part, holding sub and iat, carries
    // meaning here.
    String claims = "{\"sub\":\"" + subject + "\",\"iat\":" + issued + "}";
    return "h." + android.util.Base64.encodeToString(claims.getBytes(),
        android.util.Base64.URL_SAFE | android.util.Base64.NO_WRAP | android.util.Base64.NO_PADDING) + ".s";
  }

  @Test public void configureKeepsTheConnectionForARefreshedTokenAndResetsItForAnotherSubject() throws Exception {
    startRelay(jwt("alice", 1));
    page.controller.pause();
    WebSocket peer = relay.socket();
    peer.send(READY);
    peer.send(friend("dave"));
    await("im-friend-request-dave");
    call("configure", json("url", "", "token", jwt("alice", 2))); // an empty url keeps the current one
    assertNotNull(shown("im-friend-request-dave"));
    // A token for another subject clears that account's notices and opens a new connection. That
    // makes exactly two upgrade requests in total.
    call("configure", json("token", jwt("bob", 3)));
    assertNull(shown("im-friend-request-dave"));
    until(() -> !relay.sockets.isEmpty());
    assertEquals(List.of("/relay?device=dev1-bg", "/relay?device=dev1-bg"),
        relay.paths.stream().filter(p -> p.startsWith("/relay")).collect(java.util.stream.Collectors.toList()));
  }

  @Test public void reconnectDelaysDoubleFromOneSecondUpToThirty() throws Exception {
    relay.refuse = 503;
    startRelay("tok");
    for (long expected : new long[] {1000, 2000, 4000, 8000, 16000, 30000, 30000}) {
      int attempts = relay.count("/relay");
      // Waits for a task scheduled in the future; its distance from now is the reconnect delay.
      // The delay doubles from 1000 ms to 16000 ms and then stays at 30000 ms. The test advances
      // exactly that far and waits for the next /relay request.
      until(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > android.os.SystemClock.uptimeMillis());
      long delay = shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() - android.os.SystemClock.uptimeMillis();
      assertEquals(expected, delay);
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(delay));
      until(() -> relay.count("/relay") > attempts);
    }
  }

  static String runs(int... seqs) {
    // Builds a single run-completion page with hasMore false.
    StringJoiner records = new StringJoiner(",", "{\"records\":[", "],\"hasMore\":false}");
    for (int seq : seqs) records.add(run(seq));
    return records.toString();
  }

  @Test public void aRunCompletionPageRecordAtTheCursorDoesNotBlockTheNextGapFetch() throws Exception {
    startRelay("tok");
    page.controller.pause();
    WebSocket peer = relay.socket();
    peer.send(READY);
    until(() -> seeded("ralsatix_bg_completion", "seeded:"));
    // The record at the cursor must be skipped without ending the fetch. Records 8 and 9 are then
    // fetched after 7.
    relay.pages.put("/app/run-completions", runs(5, 6, 7)); // 5 is the cursor itself
    peer.send(run(7));
    await("run-h1-s7");
    relay.pages.put("/app/run-completions", runs(8, 9));
    peer.send(run(9));
    await("run-h1-s9");
    // Run 8 was never sent as a frame; it arrives only through the gap fetch.
    assertNotNull(shown("run-h1-s8"));
  }

  @Test public void aStalledRunCompletionPageIsBoundedByATimeout() throws Exception {
    startRelay("tok");
    relay.pages.remove("/app/run-completions");
    WebSocket peer = relay.socket();
    // Stalling is checked before the page map, so the run-completion fetch never gets an answer.
    relay.stall = true;
    peer.send(READY);
    // Reads the connection's private client and captures the running run-completions call inside
    // the match. The call must carry its own timeout, so a stalled page cannot hang forever.
    java.lang.reflect.Field field = RelayBackgroundConnection.class.getDeclaredField("client");
    field.setAccessible(true);
    okhttp3.Dispatcher calls = ((OkHttpClient) field.get(RelayBackgroundConnection.peek())).dispatcher();
    Call[] page = new Call[1];
    until(() -> calls.runningCalls().stream().anyMatch(c ->
        c.request().url().encodedPath().equals("/app/run-completions") && (page[0] = c) != null));
    assertTrue(page[0].timeout().timeoutNanos() > 0);
  }
}
