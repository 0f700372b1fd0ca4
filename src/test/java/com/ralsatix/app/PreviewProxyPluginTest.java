/*
 * Runs PreviewProxy's mirror server, WebSocket mirror, forward proxy, WebView proxy override and
 * browser overlay end to end. Real sockets and an OkHttp client play the browser, and TestPage
 * listeners play the page. Each relay is a round trip: the plugin emits an event (http, wsopen,
 * wsframe, tcpopen, tcpdata), and the test answers with the matching call (respond, wsDeliver,
 * tcpDeliver) keyed by the id from that event. Bodies and frames cross the bridge as Base64. The
 * page field is shared with the @After hook, which stops both servers whatever a test left
 * running.
 */
package com.ralsatix.app;

import static com.ralsatix.app.TestPage.json;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import androidx.webkit.ProxyConfig;

import com.getcapacitor.JSObject;
import com.ralsatix.app.host.ShadowConnectionOwner;
import com.ralsatix.app.host.ShadowProxyController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectionOwner.class)
public class PreviewProxyPluginTest {
  private static final String P = "PreviewProxy";
  /**
   * Retries are off, so a refused or reset connection surfaces as a failure instead of being
   * silently repeated.
   */
  private final OkHttpClient client = new OkHttpClient.Builder().retryOnConnectionFailure(false).build();
  private TestPage page;

  @After
  public void stopAll() {
    // A test that fails before TestPage.start leaves page null, and there is then nothing to stop.
    if (page == null) return;
    page.call(P, "stop", null);
    page.call(P, "stopForwardProxy", null);
  }

  @Test
  public void mirrorServerRelaysGuardedHttpToThePage() throws Exception {
    page = TestPage.start();
    TestPage.Reply http = page.listen(P, "http");
    // Port 0 lets the plugin pick a free port, which start reports along with the guard value that
    // requests must carry.
    JSObject started = page.call(P, "start", json("port", 0)).ok();
    String base = "http://127.0.0.1:" + started.getInt("port");
    String guard = started.getString("guard");

    // Without the guard, the server answers 403 itself and no http event reaches the page.
    try (Response refused = client.newCall(new Request.Builder().url(base + "/a").build()).execute()) {
      assertEquals(403, refused.code());
    }
    assertTrue(http.results.isEmpty());

    // The call blocks until the page responds, so it runs on another thread while the test waits
    // for the http event.
    CompletableFuture<Response> posted = async(new Request.Builder()
        .url(base + "/api?a=1&__kelvguard=" + guard)
        .post(RequestBody.create("hi", MediaType.get("text/plain"))).build());
    JSObject req = http.await(1).last();
    assertEquals("POST", req.getString("method"));
    // The url handed to the page has the __kelvguard pair stripped, leaving only a=1.
    assertEquals(base + "/api?a=1", req.getString("url"));
    assertEquals("hi", decode(req.getString("bodyBase64")));
    // The status, headers and Base64 body given by the page become the HTTP response, and custom
    // headers such as X-Up pass through.
    page.call(P, "respond", json("reqId", req.getString("reqId"), "status", 201,
        "headers", json("Content-Type", "text/plain", "X-Up", "1"), "bodyBase64", encode("made"))).ok();
    String cookie;
    try (Response r = posted.get(10, TimeUnit.SECONDS)) {
      assertEquals(201, r.code());
      assertEquals("1", r.header("X-Up"));
      assertEquals("made", r.body().string());
      // After a guarded query passes, the server sets a kelvguard cookie holding the guard, and
      // later requests such as /b are relayed with only that cookie.
      cookie = r.header("Set-Cookie").split(";")[0];
      assertEquals("kelvguard=" + guard, cookie);
    }

    CompletableFuture<Response> failed = async(new Request.Builder().url(base + "/b").header("Cookie", cookie).build());
    // respondError becomes a 502 whose body is the message.
    page.call(P, "respondError", json("reqId", http.await(2).last().getString("reqId"), "message", "down")).ok();
    try (Response r = failed.get(10, TimeUnit.SECONDS)) {
      assertEquals(502, r.code());
      assertEquals("down", r.body().string());
    }

    CompletableFuture<Response> inFlight = async(new Request.Builder().url(base + "/c").header("Cookie", cookie).build());
    // Waiting for the third http event makes sure /c is in flight when stop runs; stop answers
    // that pending request with 503.
    http.await(3);
    page.call(P, "stop", null).ok();
    try (Response r = inFlight.get(10, TimeUnit.SECONDS)) {
      assertEquals(503, r.code());
    }
  }

  @Test
  public void mirrorWebSocketRelaysFramesBothWays() throws Exception {
    page = TestPage.start();
    TestPage.Reply open = page.listen(P, "wsopen");
    TestPage.Reply frames = page.listen(P, "wsframe");
    TestPage.Reply closed = page.listen(P, "wsclose");
    JSObject started = page.call(P, "start", json("port", 0)).ok();
    String url = "ws://127.0.0.1:" + started.getInt("port") + "/hmr";
    BlockingQueue<Object> got = new LinkedBlockingQueue<>();
    WebSocket ws = client.newWebSocket(new Request.Builder()
        .url(url + "?__kelvguard=" + started.getString("guard")).build(), new WebSocketListener() {
          @Override public void onMessage(WebSocket s, String text) { got.add(text); }
          @Override public void onMessage(WebSocket s, ByteString bytes) { got.add(bytes); }
          // Answering the close frame with the same code completes the close handshake from the
          // client side.
          @Override public void onClosing(WebSocket s, int code, String reason) {
            got.add(code + " " + reason);
            s.close(code, null);
          }
        });

    JSObject opened = open.await(1).last();
    assertEquals(url, opened.getString("url"));
    String wsId = opened.getString("wsId");
    ws.send("ping");
    // Text frames reach the page as text and binary frames as dataBase64, in order, so await(2)
    // picks up the second frame.
    assertEquals("ping", frames.await(1).last().getString("text"));
    ws.send(ByteString.of((byte) 1, (byte) 2));
    assertEquals(encode(new byte[] {1, 2}), frames.await(2).last().getString("dataBase64"));

    // Idle past the 5 s read timeout that once closed mirror sockets.
    Thread.sleep(5_500);
    // A delivery that arrives after the idle pause shows that the mirror socket stayed open.
    page.call(P, "wsDeliver", json("wsId", wsId, "text", "pong")).ok();
    assertEquals("pong", got.poll(10, TimeUnit.SECONDS));
    page.call(P, "wsDeliver", json("wsId", wsId, "dataBase64", encode(new byte[] {3}))).ok();
    assertEquals(ByteString.of((byte) 3), got.poll(10, TimeUnit.SECONDS));
    // wsClose sends the client a close frame with the given code and reason, and the plugin then
    // reports wsclose for the same wsId.
    page.call(P, "wsClose", json("wsId", wsId, "code", 1001, "reason", "bye")).ok();
    assertEquals("1001 bye", got.poll(10, TimeUnit.SECONDS));
    assertEquals(wsId, closed.await(1).last().getString("wsId"));
  }

  @Test
  public void forwardProxyRelaysTunnelsAndPlainRequests() throws Exception {
    page = TestPage.start();
    TestPage.Reply opened = page.listen(P, "tcpopen");
    TestPage.Reply data = page.listen(P, "tcpdata");
    TestPage.Reply closed = page.listen(P, "tcpclose");
    int port = page.call(P, "startForwardProxy", json("port", 0)).ok().getInt("port");

    try (Socket tunnel = new Socket("127.0.0.1", port)) {
      OutputStream out = tunnel.getOutputStream();
      InputStream in = tunnel.getInputStream();
      // In a CONNECT tunnel, the proxy answers 200 itself, reports host and port in tcpopen, then
      // relays raw bytes both ways under one tcpId.
      out.write(ascii("CONNECT upstream.test:8443 HTTP/1.1\r\nHost: upstream.test:8443\r\n\r\n"));
      // 39 is the exact length of the status line plus the blank line, so readAll returns without
      // waiting for more bytes.
      assertEquals("HTTP/1.1 200 Connection Established\r\n\r\n", readAll(in, 39));
      JSObject open = opened.await(1).last();
      assertEquals("upstream.test", open.getString("host"));
      assertEquals(8443, (int) open.getInt("port"));
      String tcpId = open.getString("tcpId");
      out.write(ascii("hello"));
      assertEquals("hello", decode(data.await(1).last().getString("dataBase64")));
      page.call(P, "tcpDeliver", json("tcpId", tcpId, "dataBase64", encode("world"))).ok();
      assertEquals("world", readAll(in, 5));
      // tcpClose closes the client side, so the next read sees end of stream.
      page.call(P, "tcpClose", json("tcpId", tcpId)).ok();
      assertEquals(-1, in.read());
    }

    try (Socket plain = new Socket("127.0.0.1", port)) {
      // An absolute-URL request opens a stream to the default port 80 and is rewritten to origin
      // form: the query is kept, Proxy-Connection is dropped and Connection: close is added.
      plain.getOutputStream().write(ascii("GET http://upstream.test/x?y=1 HTTP/1.1\r\n"
          + "Host: upstream.test\r\nProxy-Connection: keep-alive\r\n\r\n"));
      assertEquals(80, (int) opened.await(2).last().getInt("port"));
      assertEquals("GET /x?y=1 HTTP/1.1\r\nHost: upstream.test\r\nConnection: close\r\n\r\n",
          decode(data.await(2).last().getString("dataBase64")));
    }
    // Closing the plain client socket reports tcpclose for its stream; the tunnel closed by
    // tcpClose adds no event, so only one is seen.
    assertEquals(opened.last().getString("tcpId"), closed.await(1).last().getString("tcpId"));
    assertEquals(1, closed.results.size());

    page.call(P, "stopForwardProxy", null).ok();
    // The JDK closes a listening socket with an accept() pending only once that accept() returns.
    for (int tries = 0; ; tries++) {
      try (Socket gone = new Socket("127.0.0.1", port)) {
        if (tries == 50) throw new AssertionError("forward proxy still listening");
        Thread.sleep(20);
      } catch (ConnectException expected) {
        break;
      }
    }
  }

  @Test
  public void setProxyPointsTheWebViewAtTheForwardProxy() throws Exception {
    page = TestPage.start();
    int port = page.call(P, "startForwardProxy", json("port", 0)).ok().getInt("port");
    // setProxy installs a WebView proxy override of host:port with the bypass list;
    // ShadowProxyController keeps the last override for reading back, and clearProxy sets it to
    // null.
    page.call(P, "setProxy", json("host", "localhost", "port", port,
        "bypass", new org.json.JSONArray().put("*.cdn.test"))).ok();
    ProxyConfig config = ShadowProxyController.override();
    assertEquals("localhost:" + port, config.getProxyRules().get(0).getUrl());
    assertEquals("*.cdn.test", config.getBypassRules().get(0));
    page.call(P, "clearProxy", null).ok();
    assertNull(ShadowProxyController.override());
  }

  @Test
  public void browserOverlayShowsNavigatesAndCloses() {
    page = TestPage.start();
    TestPage.Reply nav = page.listen(P, "browsernav");
    TestPage.Reply closedByUser = page.listen(P, "browserclose");
    ViewGroup content = page.activity.findViewById(android.R.id.content);
    // The overlay is added as the last child of the content view, so its index equals the old
    // child count.
    int before = content.getChildCount();

    page.call(P, "openBrowser", json("url", "http://localhost/one")).ok();
    assertEquals(before + 1, content.getChildCount());
    ViewGroup overlay = (ViewGroup) content.getChildAt(before);
    WebView web = find(overlay, WebView.class);
    ShadowWebView shadow = shadowOf(web);
    assertEquals("http://localhost/one", shadow.getLastLoadedUrl());
    // The shadow WebView only records loads, so history and onPageFinished are driven by hand;
    // with two entries, the browsernav event reports canGoBack true.
    shadow.pushEntryToHistory("http://localhost/one");
    shadow.pushEntryToHistory("http://localhost/two");
    shadow.getWebViewClient().onPageFinished(web, "http://localhost/two");
    JSObject event = nav.await(1).last();
    assertEquals("http://localhost/two", event.getString("url"));
    assertTrue(event.getBool("canGoBack"));

    // Buttons are found by content description; back moves to the previous history entry, and
    // close removes the overlay and emits browserclose.
    click(overlay, "back");
    assertEquals("http://localhost/one", web.getUrl());
    click(overlay, "close");
    assertEquals(before, content.getChildCount());
    closedByUser.await(1);

    page.call(P, "openBrowser", json("url", "http://localhost/three")).ok();
    assertEquals(before + 1, content.getChildCount());
    // closeBrowser removes the overlay just as the close button does, leaving the child count as
    // it was before.
    page.call(P, "closeBrowser", null).ok();
    assertEquals(before, content.getChildCount());
  }

  /**
   * Clicks the first view whose content description matches; with no match, get(0) throws.
   */
  private static void click(View overlay, String description) {
    java.util.ArrayList<View> found = new java.util.ArrayList<>();
    overlay.findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
    found.get(0).performClick();
  }

  /**
   * Depth-first search that returns the first view of the type, v itself included, or null when
   * none exists.
   */
  private static <T extends View> T find(View v, Class<T> type) {
    if (type.isInstance(v)) return type.cast(v);
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
        T t = find(((ViewGroup) v).getChildAt(i), type);
        if (t != null) return t;
      }
    }
    return null;
  }

  /**
   * Runs the blocking call on the common pool, wrapping checked exceptions so that get() reports
   * them as ExecutionException.
   */
  private CompletableFuture<Response> async(Request request) {
    return CompletableFuture.supplyAsync(() -> {
      try {
        return client.newCall(request).execute();
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    });
  }

  static byte[] ascii(String s) {
    // ISO-8859-1 maps each char below 256 to one byte, so the request text reaches the socket byte
    // for byte.
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  /**
   * Reads one byte at a time up to n bytes or end of stream; it never reads past n, and a shorter
   * result means the peer closed first.
   */
  static String readAll(InputStream in, int n) throws Exception {
    ByteArrayOutputStream got = new ByteArrayOutputStream();
    while (got.size() < n) {
      int b = in.read();
      if (b < 0) break;
      got.write(b);
    }
    return got.toString("ISO-8859-1");
  }

  static String encode(String s) {
    return encode(s.getBytes(StandardCharsets.UTF_8));
  }

  static String encode(byte[] b) {
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  static String decode(String b64) {
    // DEFAULT also accepts wrapped Base64, and the bytes are read as UTF-8 to match
    // encode(String).
    return new String(Base64.decode(b64, Base64.DEFAULT), StandardCharsets.UTF_8);
  }
}
