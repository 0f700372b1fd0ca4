package com.ralsatix.app;

import static com.ralsatix.app.TestPage.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import java.net.InetAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

/** The KeepAlive jobs from the page's call to the relay (a MockWebServer on loopback) and back. */
@RunWith(RobolectricTestRunner.class)
public class KeepAliveRelayTest {
  /** The relay: upgrades /relay to a WebSocket and answers the HTTP pages the test sets. */
  static final class Relay extends Dispatcher {
    final MockWebServer server = new MockWebServer();
    final Map<String, String> pages = new ConcurrentHashMap<>();
    final List<String> paths = new CopyOnWriteArrayList<>();
    final BlockingQueue<WebSocket> sockets = new LinkedBlockingQueue<>();
    final BlockingQueue<String> closed = new LinkedBlockingQueue<>();
    volatile int refuse;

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
          @Override public void onClosing(WebSocket socket, int code, String reason) {
            closed.add(reason);
            socket.close(code, null);
          }
        });
      }
      String body = pages.get(path.split("\\?")[0]);
      if (!("Bearer tok".equals(request.getHeader("Authorization")))) body = null;
      return body == null ? new MockResponse().setResponseCode(404) : new MockResponse().setBody(body);
    }

    String url() { return "ws://" + server.getHostName() + ":" + server.getPort() + "/relay?device=dev1-bg"; }
    String api() { return "http://" + server.getHostName() + ":" + server.getPort(); }
    WebSocket socket() throws InterruptedException { return sockets.poll(10, TimeUnit.SECONDS); }
    int count(String prefix) { return (int) paths.stream().filter(p -> p.startsWith(prefix)).count(); }
  }

  static final String RUN = "{\"t\":\"run-complete\",\"seq\":%d,\"completion\":{\"v\":1,\"kind\":\"run\","
      + "\"host\":\"h1\",\"sessionId\":\"s1\",\"world\":\"code\",\"outcome\":\"success\"}}";
  static final String ATTENTION = "{\"seq\":1,\"t\":\"attention\",\"attention\":{\"v\":1,\"id\":\"q1\","
      + "\"host\":\"h1\",\"sessionId\":\"s1\",\"runId\":\"r1\",\"world\":\"code\",\"state\":\"pending\","
      + "\"kind\":\"question\",\"revision\":1,\"at\":1}}";
  static final String READY = "{\"t\":\"ready\",\"account\":\"alice\",\"capabilities\":{\"attention\":1}}";

  Relay relay;
  Application app;
  TestPage page;

  @Before public void setUp() throws Exception {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    relay = new Relay();
    app = RuntimeEnvironment.getApplication();
    relay.pages.put("/app/im/conversations", "{\"conversations\":[]}");
    relay.pages.put("/app/im/friends", "{\"incoming\":[]}");
    relay.pages.put("/app/run-completions", "{\"latest\":5}");
    relay.pages.put("/app/attentions", "{\"records\":[],\"nextAfter\":0,\"hasMore\":false}");
  }

  @After public void tearDown() throws Exception {
    forget();
    Badges.lastCount = 0;
    relay.server.shutdown();
  }

  /** As after process death: the connection singleton is gone, its stored configuration stays. */
  static void forget() throws Exception {
    RelayBackgroundConnection connection = RelayBackgroundConnection.peek();
    if (connection != null) connection.stop();
    java.lang.reflect.Field instance = RelayBackgroundConnection.class.getDeclaredField("instance");
    instance.setAccessible(true);
    instance.set(null, null);
  }

  static void until(BooleanSupplier condition) {
    long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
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
    Intent started = shadowOf(app).getNextStartedService();
    assertEquals(KeepAliveService.class.getName(), started.getComponent().getClassName());
    return Robolectric.buildService(KeepAliveService.class, started).create().startCommand(0, 1);
  }

  /** A KeepAlive call; these answer with no data, synchronously. */
  void call(String method, com.getcapacitor.JSObject data) {
    assertNull(page.call("KeepAlive", method, data).error);
  }

  Notification shown(String tag) {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
        .getNotification(tag, Alerts.NOTIFICATION_ID);
  }

  void await(String tag) { until(() -> shown(tag) != null); }

  static String title(Notification n) { return n.extras.getString(Notification.EXTRA_TITLE); }

  static String route(Notification n) {
    return shadowOf(n.contentIntent).getSavedIntent().getStringExtra("ralsatix_route");
  }

  int notices() {
    return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).size();
  }

  @Test public void configureAndStartOpenTheRelayAndStopEndsBoth() throws Exception {
    ServiceController<KeepAliveService> service = startRelay("tok");
    assertEquals(4801, shadowOf(service.get()).getLastForegroundNotificationId());
    assertNotNull(relay.socket());
    assertEquals("/relay?device=dev1-bg", relay.paths.get(0));
    call("stop", null);
    assertEquals(KeepAliveService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    service.destroy();
    assertEquals("stopped", relay.closed.poll(10, TimeUnit.SECONDS));
  }
}
