/*
 * Tests PreviewProxyPlugin's private helpers by reflection, then checks the same rules against
 * live servers. call finds a static method by name and argument count. readBody hands the body
 * reader a dynamic-proxy session whose only working method is getInputStream. split builds a
 * ForwardProxy to reach its splitter. The live checks show that a WebSocket with a wrong guard is
 * closed with 1008 before the page hears of it, and that the forward proxy refuses relative,
 * malformed and oversized request heads.
 */
package com.ralsatix.app;

import static com.ralsatix.app.PreviewProxyPluginTest.ascii;
import static com.ralsatix.app.PreviewProxyPluginTest.decode;
import static com.ralsatix.app.PreviewProxyPluginTest.readAll;
import static com.ralsatix.app.TestPage.json;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.getcapacitor.JSObject;
import com.ralsatix.app.host.ShadowConnectionOwner;

import fi.iki.elonen.NanoHTTPD;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowConnectionOwner.class)
public class PreviewProxyRulesTest {
  private static final String P = "PreviewProxy";

  @Test
  public void guardIsTakenFromItsOwnQueryKeyOrCookieAndComparedWhole() throws Exception {
    // Only the exact __kelvguard key counts, so x__kelvguard is no match, and a null query gives
    // null.
    assertEquals("G1", call("extractQueryParam", "a=1&__kelvguard=G1&b", "__kelvguard"));
    assertNull(call("extractQueryParam", "x__kelvguard=G1", "__kelvguard"));
    assertNull(call("extractQueryParam", null, "__kelvguard"));
    // Only the guard pair is removed; the valueless b stays where it was.
    assertEquals("a=1&b", call("stripGuardParam", "a=1&__kelvguard=G1&b"));
    // Surrounding spaces are ignored, while a prefixed name, a bare kelvguard with no value or a
    // different value does not count.
    assertEquals(true, call("cookieHasGuard", "theme=dark; kelvguard=G1 ", "G1"));
    assertEquals(false, call("cookieHasGuard", "xkelvguard=G1; kelvguard", "G1"));
    assertEquals(false, call("cookieHasGuard", "kelvguard=G2", "G1"));
    // Unequal lengths are never equal, and nulls never match, not even each other.
    assertEquals(false, call("constantTimeEquals", "G1", "G1x"));
    assertEquals(false, call("constantTimeEquals", null, null));

    TestPage page = TestPage.start();
    TestPage.Reply open = page.listen(P, "wsopen");
    JSObject started = page.call(P, "start", json("port", 0)).ok();
    BlockingQueue<String> got = new LinkedBlockingQueue<>();
    // The guard with an extra x appended is refused: the server closes with 1008 forbidden and
    // emits no wsopen.
    new OkHttpClient().newWebSocket(new Request.Builder()
        .url("ws://127.0.0.1:" + started.getInt("port") + "/?__kelvguard=" + started.getString("guard") + "x")
        .build(), new WebSocketListener() {
          @Override public void onClosing(WebSocket s, int code, String reason) {
            got.add(code + " " + reason);
          }
        });
    assertEquals("1008 forbidden", got.poll(10, TimeUnit.SECONDS));
    assertTrue(open.results.isEmpty());
    page.call(P, "stop", null);
  }

  @Test
  public void bodyIsReadToItsLengthAndCapped() throws Exception {
    // A missing or non-numeric Content-Length gives an empty body; a number reads at most that
    // many bytes, and fewer if the stream ends first.
    assertEquals(0, readBody(null, new byte[] {1}).length);
    assertEquals(0, readBody("many", new byte[] {1}).length);
    assertArrayEquals(new byte[] {1, 2}, readBody("2", new byte[] {1, 2, 3}));
    assertArrayEquals(new byte[] {1, 2, 3}, readBody("100", new byte[] {1, 2, 3}));
    // The endless stream reports every read as full, so with twice the cap declared the reader
    // stops at 64 MiB, 67 108 864 bytes.
    long cap = 64L * 1024 * 1024;
    InputStream endless = new InputStream() {
      @Override public int read() { return 0; }
      @Override public int read(byte[] b, int off, int len) { return len; }
    };
    assertEquals(cap, readBody(String.valueOf(cap * 2), endless).length);
  }

  @Test
  public void proxyHopAndFramingHeadersAreNotPassedBack() throws Exception {
    // Names match regardless of case, and null also counts as skipped.
    for (String h : new String[] {"Content-Length", "transfer-encoding", "Content-Encoding",
        "CONNECTION", "keep-alive", "content-type", null}) {
      assertEquals(h, true, call("isSkippedResponseHeader", h));
    }
    // Any header outside the list, such as Set-Cookie or a custom one, is passed back.
    assertEquals(false, call("isSkippedResponseHeader", "Set-Cookie"));
    assertEquals(false, call("isSkippedResponseHeader", "X-Up"));
  }

  @Test
  public void connectTargetsSplitIntoHostAndPort() throws Exception {
    // 443 is used only when no colon introduces a port, and a trailing colon gives an empty port.
    // Brackets are removed from IPv6, and a bare ::1 is taken whole as a host.
    assertEquals("[up.test, 8443]", split("up.test:8443"));
    assertEquals("[up.test, 443]", split("up.test"));
    assertEquals("[up.test, ]", split("up.test:"));
    assertEquals("[::1, 8443]", split("[::1]:8443"));
    assertEquals("[::1, 443]", split("[::1]"));
    assertEquals("[::1, 443]", split("::1"));
  }

  @Test
  public void forwardProxyRewritesAbsoluteRequestsAndRefusesOthers() throws Exception {
    TestPage page = TestPage.start();
    TestPage.Reply opened = page.listen(P, "tcpopen");
    TestPage.Reply data = page.listen(P, "tcpdata");
    int port = page.call(P, "startForwardProxy", json("port", 0)).ok().getInt("port");

    try (Socket s = new Socket("127.0.0.1", port)) {
      // The https URL without a path becomes POST / on port 443, PROXY-CONNECTION is dropped
      // whatever its case, Host and Connection: close are appended, and the body arrives as a
      // second tcpdata chunk.
      s.getOutputStream().write(ascii("POST https://up.test HTTP/1.0\r\nPROXY-CONNECTION: keep-alive\r\n"
          + "Content-Length: 4\r\n\r\nbody"));
      assertEquals(443, (int) opened.await(1).last().getInt("port"));
      assertEquals("POST / HTTP/1.0\r\nContent-Length: 4\r\nHost: up.test\r\nConnection: close\r\n\r\n",
          decode(data.await(2).results.get(0).getString("dataBase64")));
      assertEquals("body", decode(data.results.get(1).getString("dataBase64")));
    }
    // A relative target or a request line with no target gets 400 and opens no stream.
    for (String head : new String[] {"GET /relative HTTP/1.1\r\n\r\n", "GET\r\n\r\n"}) {
      try (Socket s = new Socket("127.0.0.1", port)) {
        s.getOutputStream().write(ascii(head));
        assertTrue(readAll(s.getInputStream(), 1000).startsWith("HTTP/1.1 400 Bad Request\r\n"));
      }
    }
    try (Socket s = new Socket("127.0.0.1", port)) {
      // A head of over 70 000 bytes with no ending blank line is closed without a reply and opens
      // no stream.
      char[] big = new char[70_000];
      Arrays.fill(big, 'a');
      s.getOutputStream().write(ascii("GET http://up.test/ HTTP/1.1\r\nX: " + new String(big)));
      assertEquals(-1, s.getInputStream().read());
    }
    // Only the POST opened an upstream stream; none of the refused heads did.
    assertEquals(1, opened.results.size());
    page.call(P, "stopForwardProxy", null);
  }

  /**
   * Invokes with a null receiver, so only static methods work, and the first method matching both
   * name and count is used.
   */
  private static Object call(String name, Object... args) throws Exception {
    for (Method m : PreviewProxyPlugin.class.getDeclaredMethods()) {
      if (m.getName().equals(name) && m.getParameterCount() == args.length) {
        m.setAccessible(true);
        return m.invoke(null, args);
      }
    }
    throw new NoSuchMethodException(name);
  }

  private static byte[] readBody(String contentLength, byte[] sent) throws Exception {
    return readBody(contentLength, new ByteArrayInputStream(sent));
  }

  private static byte[] readBody(String contentLength, InputStream sent) throws Exception {
    // Every other session method returns null, so the readBody checks pass only while it uses
    // nothing from the session but getInputStream.
    NanoHTTPD.IHTTPSession session = (NanoHTTPD.IHTTPSession) Proxy.newProxyInstance(
        NanoHTTPD.IHTTPSession.class.getClassLoader(), new Class<?>[] {NanoHTTPD.IHTTPSession.class},
        (proxy, m, a) -> m.getName().equals("getInputStream") ? sent : null);
    Map<String, String> headers = contentLength == null
        ? Collections.emptyMap() : Collections.singletonMap("content-length", contentLength);
    return (byte[]) call("readBody", session, headers);
  }

  private static String split(String target) throws Exception {
    // ForwardProxy is an inner class, so its constructor takes the enclosing plugin first; 443 is
    // passed as the default port.
    Class<?> type = Class.forName(PreviewProxyPlugin.class.getName() + "$ForwardProxy");
    Constructor<?> make = type.getDeclaredConstructor(PreviewProxyPlugin.class, int.class);
    make.setAccessible(true);
    Method split = type.getDeclaredMethod("splitHostPort", String.class, int.class);
    split.setAccessible(true);
    return Arrays.toString((String[]) split.invoke(make.newInstance(new PreviewProxyPlugin(), 0), target, 443));
  }
}
