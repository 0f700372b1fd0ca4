package com.ralsatix.app;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.http.SslError;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;
import androidx.webkit.WebViewFeature;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoWSD;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;

/**
 * PreviewProxyPlugin — native loopback reverse-proxy, loopback forward proxy
 * and an embedded in-app WebView browser.
 *
 * Server side: starts a loopback server mirroring a preview port. Every HTTP
 * request and WebSocket upgrade is relayed to the web layer as an event; the
 * web layer resolves the request back via respond* / ws*.
 *
 * Access control:
 *   - server binds loopback only AND on API 29+ ServerSocket.accept() drops
 *     connections whose owner uid isn't ours
 *     (ConnectivityManager.getConnectionOwnerUid).
 *   - per-session "guard" (generated at server start, accepted as a query
 *     parameter and then kept as a cookie) rejects HTTP and WS calls that
 *     don't carry it.
 *
 * Browser: a FrameLayout overlay attached over the activity's content area,
 * hosting a WebView and a URL bar.
 */
@CapacitorPlugin(name = "PreviewProxy")
public class PreviewProxyPlugin extends Plugin {

  /* ---------- server state ---------- */
  private ProxyServer server;
  /**
   * Actual listening port of the running server, which may differ from the requested one when 0
   * was asked for; reset to 0 by stopServerLocked.
   */
  private int mirrorPort;
  /**
   * Token of the current server session, returned from start so the web layer can add it as the
   * __kelvguard query parameter; null while no server runs.
   */
  private String guard;

  /* ---------- forward-proxy state ----------
   *
   * Each accepted connection's raw bytes are shipped to the web layer as
   * events; the web layer writes replies back via tcpDeliver. */
  private static final int MAX_SOCKETS = 16;
  /**
   * Checked in acceptLoop before a handler thread is spawned; only tunnels already registered in
   * handle count, so connections still sending their head are not included.
   */
  private static final int MAX_TUNNELS = 32;
  /**
   * Written only while holding the plugin monitor, in startForwardProxy and
   * stopForwardProxyLocked.
   */
  private ForwardProxy forwardProxy;
  /**
   * Keyed by tcpId; read and written by connection handler threads, tcpDeliver, tcpClose and
   * stopForwardProxyLocked.
   */
  private final ConcurrentHashMap<String, TunnelConn> tunnels = new ConcurrentHashMap<>();

  /* executor for the setProxyOverride/clearProxyOverride callbacks */
  private final ExecutorService proxyExec =
      Executors.newSingleThreadExecutor();

  /* ---------- in-flight state ---------- */
  private static final int HTTP_TIMEOUT_MS = 30_000;
  /**
   * An entry exists only while serveHttp waits on it. Whichever of respond, respondError or
   * stopServerLocked removes it first fills its fields and counts down its latch, so only one of
   * them answers a request.
   */
  private final ConcurrentHashMap<String, PendingHttp> pendingHttp = new ConcurrentHashMap<>();
  /**
   * Holds only sockets that passed the guard and the MAX_SOCKETS check in onOpen.
   */
  private final ConcurrentHashMap<String, ProxyWebSocket> sockets = new ConcurrentHashMap<>();
  private final SecureRandom secureRandom = new SecureRandom();

  /* ---------- guard + browser ---------- */
  private static final String GUARD_COOKIE = "kelvguard";
  /**
   * Read from the incoming query string and removed by stripGuardParam before the URL is forwarded
   * to the web layer.
   */
  private static final String GUARD_QUERY = "__kelvguard";
  private InAppBrowserView browserView;

  /* ==================== plugin methods ==================== */

  @PluginMethod
  public void start(PluginCall call) {
    // Port 0 is accepted and means an OS-assigned port; a missing or non-numeric value yields null
    // and is rejected.
    Integer port = call.getInt("port");
    if (port == null || port < 0 || port > 65535) {
      call.reject("invalid port");
      return;
    }
    // Serializes against stop and other start calls; stopServerLocked expects this monitor to be
    // held.
    synchronized (this) {
      if (server != null) {
        // Reuse only applies when the requested port equals the bound one. A request for port 0
        // while the server listens on, say, 41000 does not match, so the old server is stopped and
        // a new one started with a new guard.
        if (port == mirrorPort) {
          JSObject ret = new JSObject();
          ret.put("port", mirrorPort);
          ret.put("guard", guard);
          call.resolve(ret);
          return;
        }
        stopServerLocked();
      }
      // A new guard per server instance, so cookies set by an earlier session fail the check.
      String g = randomToken();
      ProxyServer s = new ProxyServer("127.0.0.1", port, g);
      try {
        // NanoHTTPD start(timeout, daemon): timeout 0 disables the socket read timeout and true
        // makes the server threads daemons.
        s.start(0, true);
      } catch (IOException e) {
        // Stops the partly started instance so its socket is released before rejecting.
        try { s.stop(); } catch (Exception ignored) {}
        call.reject("bind failed on 127.0.0.1:" + port + ": " + e.getMessage());
        return;
      }
      server = s;
      // Read back from the server so a port 0 request reports the port the OS actually assigned.
      mirrorPort = s.getListeningPort();
      guard = g;
      JSObject ret = new JSObject();
      ret.put("port", mirrorPort);
      ret.put("guard", guard);
      call.resolve(ret);
    }
  }

  /**
   * Resolves even when no server is running.
   */
  @PluginMethod
  public void stop(PluginCall call) {
    synchronized (this) {
      stopServerLocked();
    }
    call.resolve(new JSObject());
  }

  /**
   * Caller holds `this`. Fails every in-flight HTTP request (so no thread
   * parks for the full 30s timeout) and lets its 503 go out, closes every
   * WS, stops the server and resets the server/mirror/guard trio.
   */
  private void stopServerLocked() {
    // Every waiting request is answered with 503 and its latch released. Sockets are closed next,
    // and then up to one second per request is spent waiting for each 503 to be written. Only
    // after that is the server stopped, so the connections are not cut before their answer goes
    // out.
    java.util.List<PendingHttp> failed = new java.util.ArrayList<>();
    Iterator<java.util.Map.Entry<String, PendingHttp>> itHttp =
        pendingHttp.entrySet().iterator();
    while (itHttp.hasNext()) {
      PendingHttp p = itHttp.next().getValue();
      // Removed before its fields are written, so a late respond for the same reqId finds nothing
      // and cannot overwrite them.
      itHttp.remove();
      failed.add(p);
      p.status = 503;
      p.statusText = "Service Unavailable";
      p.mime = "text/plain";
      p.body = "preview proxy stopped".getBytes();
      p.headers = null;
      p.latch.countDown();
    }
    Iterator<java.util.Map.Entry<String, ProxyWebSocket>> itWs =
        sockets.entrySet().iterator();
    while (itWs.hasNext()) {
      ProxyWebSocket ws = itWs.next().getValue();
      itWs.remove();
      // The final false tells NanoWSD the close was not initiated by the remote side.
      try { ws.close(NanoWSD.WebSocketFrame.CloseCode.GoingAway, "proxy stopped", false); }
      catch (Exception ignored) {}
    }
    // sent is counted down when the response stream built in serveHttp is closed after sending.
    // With three pending requests this can hold the lock for up to three seconds.
    for (PendingHttp p : failed) {
      try { p.sent.await(1, TimeUnit.SECONDS); } catch (InterruptedException ignored) {}
    }
    if (server != null) {
      try { server.stop(); } catch (Exception ignored) {}
      server = null;
    }
    // Clears the trio so a following start never reuses the old port or guard.
    mirrorPort = 0;
    guard = null;
  }

  /**
   * Web layer resolves an HTTP request: call with
   * { reqId, status, statusText, headers: {k:v}, bodyBase64 }.
   */
  @PluginMethod
  public void respond(PluginCall call) {
    String reqId = call.getString("reqId");
    if (reqId == null) { call.reject("missing reqId"); return; }
    // Atomic remove claims the request. An unknown reqId resolves quietly, for example one that
    // already timed out with 504 or was failed by stop, so late answers do not raise errors in the
    // web layer.
    PendingHttp ph = pendingHttp.remove(reqId);
    if (ph == null) { call.resolve(new JSObject()); return; }
    Integer status = call.getInt("status", 200);
    ph.status = status != null ? status : 200;
    ph.statusText = call.getString("statusText", null);
    ph.headers = call.getObject("headers");
    // The content type is taken from the headers here because isSkippedResponseHeader later drops
    // content-type from the forwarded header list.
    ph.mime = pickMime(ph.headers);
    // Missing, empty or malformed base64 all give an empty body.
    ph.body = decodeBase64(call.getString("bodyBase64", ""));
    // Fields are set before countDown. The latch release orders these writes before the waiting
    // thread reads them, and the fields are volatile as well.
    ph.latch.countDown();
    call.resolve(new JSObject());
  }

  /** Web layer rejects an HTTP request (upstream unreachable, timeout, …). */
  @PluginMethod
  public void respondError(PluginCall call) {
    String reqId = call.getString("reqId");
    if (reqId == null) { call.reject("missing reqId"); return; }
    PendingHttp ph = pendingHttp.remove(reqId);
    if (ph == null) { call.resolve(new JSObject()); return; }
    // The reason text is always "Bad Gateway" whatever status is passed, so status 500 is sent as
    // "500 Bad Gateway".
    Integer status = call.getInt("status", 502);
    ph.status = status != null ? status : 502;
    ph.statusText = "Bad Gateway";
    ph.mime = "text/plain; charset=utf-8";
    String msg = call.getString("message", "upstream error");
    // The message is encoded with the platform default charset.
    ph.body = (msg != null ? msg : "upstream error").getBytes();
    ph.headers = null;
    ph.latch.countDown();
    call.resolve(new JSObject());
  }

  /** Web layer delivers an upstream→client WS frame: { wsId, text } or { wsId, dataBase64 }. */
  @PluginMethod
  public void wsDeliver(PluginCall call) {
    String wsId = call.getString("wsId");
    if (wsId == null) { call.reject("missing wsId"); return; }
    ProxyWebSocket w = sockets.get(wsId);
    // Unknown or already closed sockets resolve without sending, so frames arriving after a close
    // are dropped.
    if (w == null || !w.isOpen()) { call.resolve(new JSObject()); return; }
    String text = call.getString("text", null);
    String dataBase64 = call.getString("dataBase64", null);
    try {
      // text wins when both fields are present; when neither is present nothing is sent but the
      // call still resolves.
      if (text != null) {
        w.send(text);
      } else if (dataBase64 != null) {
        w.send(decodeBase64(dataBase64));
      }
    } catch (IOException e) {
      call.reject("ws send failed: " + e.getMessage());
      return;
    }
    call.resolve(new JSObject());
  }

  /** Web layer closes a WS: { wsId, code, reason }. */
  @PluginMethod
  public void wsClose(PluginCall call) {
    String wsId = call.getString("wsId");
    if (wsId == null) { call.reject("missing wsId"); return; }
    // Removed before closing, so the wsId is already gone from the map when onClose runs.
    ProxyWebSocket w = sockets.remove(wsId);
    if (w == null) { call.resolve(new JSObject()); return; }
    Integer code = call.getInt("code", 1000);
    String reason = call.getString("reason", "");
    try {
      // find returns null for codes outside NanoWSD's CloseCode enum, for example 4001, which then
      // falls back to NormalClosure.
      NanoWSD.WebSocketFrame.CloseCode c =
          NanoWSD.WebSocketFrame.CloseCode.find(code != null ? code : 1000);
      w.close(c != null ? c : NanoWSD.WebSocketFrame.CloseCode.NormalClosure,
          reason != null ? reason : "", false);
    } catch (Exception ignored) {}
    call.resolve(new JSObject());
  }

  /* ---------- small helpers ---------- */

  private String randomToken() {
    // 24 random bytes encode to exactly 32 characters without padding. The URL-safe alphabet lets
    // the token sit in a query string or cookie value without escaping.
    byte[] b = new byte[24];
    secureRandom.nextBytes(b);
    return Base64.encodeToString(b, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  /**
   * Null, empty and malformed input all map to an empty array instead of throwing.
   */
  private static byte[] decodeBase64(String s) {
    if (s == null || s.isEmpty()) return new byte[0];
    try {
      return Base64.decode(s, Base64.DEFAULT);
    } catch (IllegalArgumentException e) {
      return new byte[0];
    }
  }

  /**
   * Null and empty arrays both give "", which is what the events carry for an empty body.
   */
  private static String encodeBase64(byte[] b) {
    if (b == null || b.length == 0) return "";
    return Base64.encodeToString(b, Base64.NO_WRAP);
  }

  /**
   * Matches the header name case-insensitively and returns the first non-empty value found; falls
   * back to application/octet-stream when headers are null or none match.
   */
  private static String pickMime(JSObject headers) {
    if (headers == null) return "application/octet-stream";
    Iterator<String> it = headers.keys();
    while (it.hasNext()) {
      String k = it.next();
      if ("content-type".equalsIgnoreCase(k)) {
        String v = headers.getString(k);
        if (v != null && !v.isEmpty()) return v;
      }
    }
    return "application/octet-stream";
  }

  /**
   * Drains the request body off NanoHTTPD's IHTTPSession. Capped at 64 MB
   * so a fake Content-Length can't inflate the buffer until the app OOMs;
   * longer-than-cap bodies are truncated to what was actually read.
   */
  private static final long MAX_BODY_BYTES = 64L * 1024L * 1024L;

  /**
   * Header names are looked up in lower case, which is how NanoHTTPD stores them.
   */
  private static byte[] readBody(NanoHTTPD.IHTTPSession session, java.util.Map<String, String> headers) {
    String cl = headers.get("content-length");
    long len = 0;
    if (cl != null) {
      try { len = Long.parseLong(cl.trim()); } catch (NumberFormatException ignored) {}
    }
    // A missing, malformed, zero or negative Content-Length yields an empty body without reading
    // the stream, so a chunked body with no length is forwarded as empty.
    if (len <= 0) return new byte[0];
    // For example, a declared length of 100000000 is cut to 67108864 bytes, and the rest stays
    // unread on the stream.
    if (len > MAX_BODY_BYTES) len = MAX_BODY_BYTES;
    try {
      java.io.InputStream in = session.getInputStream();
      int total = 0;
      // The cast cannot overflow because len is at most 64 MB at this point.
      int toRead = (int) len;
      byte[] buf = new byte[toRead];
      while (total < toRead) {
        int n = in.read(buf, total, toRead - total);
        // Early end of stream stops the loop, and the partial body is copied into an array of the
        // length actually read.
        if (n < 0) break;
        total += n;
      }
      if (total == toRead) return buf;
      byte[] trimmed = new byte[total];
      System.arraycopy(buf, 0, trimmed, 0, total);
      return trimmed;
    } catch (IOException e) {
      // An I/O error mid-read discards everything read so far.
      return new byte[0];
    }
  }

  /**
   * Null names are always skipped. Length and transfer framing come from newFixedLengthResponse
   * using the payload length, and content-type is already passed through ph.mime.
   */
  private static boolean isSkippedResponseHeader(String k) {
    if (k == null) return true;
    switch (k.toLowerCase()) {
      case "content-length":
      case "transfer-encoding":
      case "content-encoding":
      case "connection":
      case "keep-alive":
      case "content-type":
        return true;
      default:
        return false;
    }
  }

  /**
   * Returns the raw, not URL-decoded, value of the first matching key: "" for a bare key with no
   * '=', null when absent. For example, "a=1&__kelvguard=xyz" with key __kelvguard gives "xyz".
   */
  private static String extractQueryParam(String query, String key) {
    if (query == null || query.isEmpty()) return null;
    for (String pair : query.split("&")) {
      int eq = pair.indexOf('=');
      String k = eq >= 0 ? pair.substring(0, eq) : pair;
      if (k.equals(key)) return eq >= 0 ? pair.substring(eq + 1) : "";
    }
    return null;
  }

  /**
   * Drops every __kelvguard pair and keeps the rest in order. "a=1&__kelvguard=x&b=2" becomes
   * "a=1&b=2", and "__kelvguard=x" alone becomes "", which callers treat as no query.
   */
  private static String stripGuardParam(String query) {
    if (query == null || query.isEmpty()) return query;
    String[] parts = query.split("&");
    StringBuilder sb = new StringBuilder();
    for (String p : parts) {
      int eq = p.indexOf('=');
      String k = eq >= 0 ? p.substring(0, eq) : p;
      if (k.equals(GUARD_QUERY)) continue;
      if (sb.length() > 0) sb.append('&');
      sb.append(p);
    }
    return sb.toString();
  }

  /**
   * Splits a Cookie header on ';' and accepts if any kelvguard cookie matches; pieces without '='
   * are skipped.
   */
  private static boolean cookieHasGuard(String cookie, String expected) {
    if (cookie == null || expected == null) return false;
    for (String part : cookie.split(";")) {
      String t = part.trim();
      int eq = t.indexOf('=');
      if (eq < 0) continue;
      String k = t.substring(0, eq).trim();
      String v = t.substring(eq + 1).trim();
      if (GUARD_COOKIE.equals(k) && constantTimeEquals(v, expected)) return true;
    }
    return false;
  }

  /**
   * Differences are OR-ed over all bytes, so the loop time does not depend on where the first
   * mismatch is; only a length difference returns early.
   */
  private static boolean constantTimeEquals(String a, String b) {
    if (a == null || b == null) return false;
    byte[] ab = a.getBytes();
    byte[] bb = b.getBytes();
    if (ab.length != bb.length) return false;
    int diff = 0;
    for (int i = 0; i < ab.length; i++) diff |= ab[i] ^ bb[i];
    return diff == 0;
  }

  /* ==================== NanoHTTPD server ==================== */

  private final class ProxyServer extends NanoWSD {
    /**
     * Fixed per instance; start creates a new ProxyServer whenever the guard changes.
     */
    private final String sessionGuard;
    private final String hostname;

    ProxyServer(String hostname, int port, String g) {
      super(hostname, port);
      this.hostname = hostname;
      this.sessionGuard = g;
      // NanoHTTPD binds the socket this factory creates, and its accept silently drops peers owned
      // by other uids.
      setServerSocketFactory(new UidGuardedServerSocketFactory(hostname, port));
    }

    /**
     * Runs on a NanoHTTPD connection thread and blocks it for up to HTTP_TIMEOUT_MS while the web
     * layer answers.
     */
    @Override
    protected Response serveHttp(IHTTPSession session) {
      String qs = session.getQueryParameterString();

      /* --- guard gate --- */
      java.util.Map<String, String> headers = session.getHeaders();
      // Either a matching query parameter or a matching cookie is enough to pass.
      boolean queryOk = false;
      String incomingQueryGuard = extractQueryParam(qs, GUARD_QUERY);
      if (incomingQueryGuard != null && constantTimeEquals(incomingQueryGuard, sessionGuard)) {
        queryOk = true;
      }
      boolean cookieOk = false;
      String cookie = headers.get("cookie");
      if (cookie != null && cookieHasGuard(cookie, sessionGuard)) cookieOk = true;
      // The cookie is issued only when the query guard was present. A first navigation carrying
      // ?__kelvguard=… then lets later subresource requests pass on the cookie alone.
      boolean setCookie = queryOk;
      // Rejected before any body is read, so unguarded requests never reach the web layer.
      if (!queryOk && !cookieOk) {
        return NanoHTTPD.newFixedLengthResponse(
            new DynStatus(403, "Forbidden"),
            "text/plain; charset=utf-8", "forbidden");
      }

      /* --- read body --- */
      byte[] body = readBody(session, headers);
      String rawUri = session.getUri();
      if (rawUri == null || rawUri.isEmpty()) rawUri = "/";

      /* --- assemble absolute URL the web layer can forward verbatim --- */
      String forwardedUrl = "http://127.0.0.1:" + getListeningPort() + rawUri;
      String fwdQuery = stripGuardParam(qs);
      if (fwdQuery != null && !fwdQuery.isEmpty()) forwardedUrl += "?" + fwdQuery;

      /* --- build headers object passed to the web layer --- */
      JSObject headersObj = new JSObject();
      // All request headers are copied unchanged, including the Cookie header.
      for (java.util.Map.Entry<String, String> e : headers.entrySet()) {
        headersObj.put(e.getKey(), e.getValue());
      }

      /* --- park a pending slot and notify the web layer --- */
      String reqId = UUID.randomUUID().toString();
      PendingHttp ph = new PendingHttp();
      pendingHttp.put(reqId, ph);

      JSObject req = new JSObject();
      req.put("reqId", reqId);
      req.put("method", session.getMethod() == null ? "GET" : session.getMethod().name());
      req.put("url", forwardedUrl);
      req.put("headers", headersObj);
      req.put("bodyBase64", encodeBase64(body));
      notifyListeners("http", req);

      /* --- wait for the web layer to resolve it --- */
      boolean got;
      try {
        // await returns false on timeout; an interrupt is handled the same way after the flag is
        // restored.
        got = ph.latch.await(HTTP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
      } catch (InterruptedException e) {
        Thread.currentThread().interrupt();
        got = false;
      }
      // On timeout this removes the slot so a late respond is ignored; on success it is already
      // gone.
      pendingHttp.remove(reqId);

      if (!got) {
        return NanoHTTPD.newFixedLengthResponse(
            new DynStatus(504, "Gateway Timeout"),
            "text/plain; charset=utf-8", "preview upstream timeout");
      }

      byte[] payload = ph.body != null ? ph.body : new byte[0];
      // Closing the response stream, which NanoHTTPD does after sending, releases the sent latch
      // that stopServerLocked waits on.
      java.io.InputStream in = new ByteArrayInputStream(payload) {
        @Override public void close() { ph.sent.countDown(); }
      };
      // Sent with a fixed length taken from the payload, using the status and reason from the web
      // layer.
      Response resp = NanoHTTPD.newFixedLengthResponse(
          new DynStatus(ph.status, ph.statusText), ph.mime, in, payload.length);

      /* --- forward response headers --- */
      if (ph.headers != null) {
        // Null when the answer came from respondError or stopServerLocked, so those responses
        // carry no extra headers.
        Iterator<String> it = ph.headers.keys();
        while (it.hasNext()) {
          String name = it.next();
          if (isSkippedResponseHeader(name)) continue;
          String value = ph.headers.getString(name);
          if (value != null) resp.addHeader(name, value);
        }
      }
      // Set only on the request that carried the guard in its query; Path=/ makes it cover every
      // path on this origin.
      if (setCookie) {
        resp.addHeader("Set-Cookie", GUARD_COOKIE + "=" + sessionGuard + "; Path=/; HttpOnly; SameSite=Lax");
      }
      return resp;
    }

    /**
     * A failed guard does not reject the handshake here. The result travels into the socket, and
     * onOpen closes it with PolicyViolation.
     */
    @Override
    protected WebSocket openWebSocket(IHTTPSession session) {
      java.util.Map<String, String> headers = session.getHeaders();
      String qs = session.getQueryParameterString();
      String incomingQueryGuard = extractQueryParam(qs, GUARD_QUERY);
      boolean queryOk = incomingQueryGuard != null
          && constantTimeEquals(incomingQueryGuard, sessionGuard);
      boolean cookieOk = cookieHasGuard(headers.get("cookie"), sessionGuard);
      boolean guardOk = queryOk || cookieOk;

      String wsId = UUID.randomUUID().toString();
      String uri = session.getUri();
      if (uri == null || uri.isEmpty()) uri = "/";
      String fwdQuery = stripGuardParam(qs);
      // The same loopback, port and stripped query as the HTTP path, with the ws scheme.
      String url = "ws://127.0.0.1:" + getListeningPort() + uri;
      if (fwdQuery != null && !fwdQuery.isEmpty()) url += "?" + fwdQuery;
      return new ProxyWebSocket(session, wsId, url, guardOk);
    }
  }

  private final class ProxyWebSocket extends NanoWSD.WebSocket {
    private final String wsId;
    private final String url;
    /**
     * Decided once at handshake time; checked first in onOpen.
     */
    private final boolean guardOk;

    ProxyWebSocket(NanoHTTPD.IHTTPSession session, String wsId, String url, boolean guardOk) {
      super(session);
      this.wsId = wsId;
      this.url = url;
      this.guardOk = guardOk;
    }

    @Override
    protected void onOpen() {
      if (!guardOk) {
        try { close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "forbidden", false); }
        catch (Exception ignored) {}
        return;
      }
      // The socket cap is checked only after the guard, so forbidden sockets never count toward
      // MAX_SOCKETS.
      if (sockets.size() >= MAX_SOCKETS) {
        try {
          close(NanoWSD.WebSocketFrame.CloseCode.PolicyViolation, "too many sockets", false);
        } catch (Exception ignored) {}
        return;
      }
      // Registered before the event, so a wsDeliver for this wsId that arrives immediately finds
      // the socket.
      sockets.put(wsId, this);
      JSObject open = new JSObject();
      open.put("wsId", wsId);
      open.put("url", url);
      notifyListeners("wsopen", open);
    }

    @Override
    protected void onClose(NanoWSD.WebSocketFrame.CloseCode code, String reason, boolean initiatedByRemote) {
      // remove does nothing for sockets that were never registered, such as ones closed in onOpen.
      sockets.remove(wsId);
      JSObject out = new JSObject();
      out.put("wsId", wsId);
      if (code != null) out.put("code", code.getValue());
      out.put("reason", reason != null ? reason : "");
      notifyListeners("wsclose", out);
    }

    @Override
    protected void onMessage(NanoWSD.WebSocketFrame message) {
      JSObject out = new JSObject();
      out.put("wsId", wsId);
      try {
        // Text frames go out as text and other opcodes as base64; if reading the text payload
        // throws, the frame is sent as binary.
        if (message.getOpCode() == NanoWSD.WebSocketFrame.OpCode.Text) {
          out.put("text", message.getTextPayload());
        } else {
          out.put("dataBase64", encodeBase64(message.getBinaryPayload()));
        }
      } catch (Exception e) {
        out.put("dataBase64", encodeBase64(message.getBinaryPayload()));
      }
      notifyListeners("wsframe", out);
    }

    /**
     * Pongs and socket exceptions are not forwarded to the web layer.
     */
    @Override
    protected void onPong(NanoWSD.WebSocketFrame pong) { /* no-op */ }

    @Override
    protected void onException(IOException exception) { /* no-op */ }
  }

  /**
   * Per-accept UID guard. On API 29+ uses ConnectivityManager
   * .getConnectionOwnerUid to look up the owner of the TCP peer this socket
   * was just accepted with; closes anything not owned by our own uid. Below
   * API 29 there is no uid visibility, so the check is skipped.
   */
  private final class UidGuardedServerSocketFactory implements NanoHTTPD.ServerSocketFactory {

    private final String hostname;
    private final int port;

    UidGuardedServerSocketFactory(String hostname, int port) {
      this.hostname = hostname;
      this.port = port;
    }

    /**
     * Returns an unbound socket; the caller binds it, and every accept on it applies the uid
     * check.
     */
    @Override
    public ServerSocket create() throws IOException {
      return new UidGuardedServerSocket();
    }
  }

  private final class UidGuardedServerSocket extends ServerSocket {

    UidGuardedServerSocket() throws IOException {
      super();
    }

    /**
     * Foreign connections are closed and accept continues, so callers only ever see sockets owned
     * by this app's uid.
     */
    @Override
    public java.net.Socket accept() throws IOException {
      while (true) {
        java.net.Socket s = super.accept();
        if (isOwnedByUs(s)) return s;
        try { s.close(); } catch (Exception ignored) {}
      }
    }

    /**
     * Returns true below API 29, when no ConnectivityManager is available, or when the lookup
     * throws; otherwise the owner uid must equal Process.myUid().
     */
    private boolean isOwnedByUs(java.net.Socket s) {
      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
        return true; // no uid visibility below API 29 — best-effort only
      }
      try {
        ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        // Looks up the TCP connection by the accepted socket's local and remote endpoints.
        int uid = cm.getConnectionOwnerUid(
            android.system.OsConstants.IPPROTO_TCP,
            new InetSocketAddress(s.getLocalAddress(), s.getLocalPort()),
            new InetSocketAddress(s.getInetAddress(), s.getPort()));
        // An unknown owner (INVALID_UID) is refused like any other uid.
        return uid == android.os.Process.myUid();
      } catch (Throwable t) {
        return true;
      }
    }
  }

  /* ==================== forward proxy ====================
   *
   * Loopback HTTP forward proxy the WebView is pointed at via
   * PROXY_OVERRIDE. It parses exactly enough HTTP to classify CONNECT vs
   * absolute-URL requests and to drop proxy-hop headers, then relays raw
   * bytes to the web layer as events. */

  private static final class TunnelConn {
    final Socket socket;
    final OutputStream out;
    /**
     * Set by tcpClose so the handler's cleanup does not echo a tcpclose back to the web layer.
     */
    volatile boolean desktopClosed;
    TunnelConn(Socket s, OutputStream o) { socket = s; out = o; }
  }

  private final class ForwardProxy {
    final int requestedPort;
    /**
     * Set from the bound socket in start; startForwardProxy compares the requested port against
     * it.
     */
    int boundPort;
    private ServerSocket serverSocket;
    private Thread acceptThread;
    /**
     * Volatile because stop writes it on a plugin-call thread while acceptLoop reads it on its own
     * thread.
     */
    private volatile boolean running;

    ForwardProxy(int requestedPort) { this.requestedPort = requestedPort; }

    void start() throws IOException {
      /* UID-guard the accept exactly like the preview server does — no
       * other process on the device may open a tunnel into this proxy. */
      serverSocket = new UidGuardedServerSocket();
      // Bound to loopback only; a requestedPort of 0 lets the OS pick the port.
      serverSocket.bind(new InetSocketAddress("127.0.0.1", requestedPort));
      boundPort = serverSocket.getLocalPort();
      running = true;
      acceptThread = new Thread(new Runnable() {
        @Override public void run() { acceptLoop(); }
      }, "kelv-fwdproxy");
      // Daemon thread, so it does not keep the process alive.
      acceptThread.setDaemon(true);
      acceptThread.start();
    }

    /**
     * Closing the socket makes the blocked accept throw; acceptLoop then sees running false and
     * returns. Open tunnels are not touched here.
     */
    void stop() {
      running = false;
      try { if (serverSocket != null) serverSocket.close(); } catch (Exception ignored) {}
    }

    private void acceptLoop() {
      while (running) {
        final Socket sock;
        try {
          sock = serverSocket.accept();
        } catch (IOException e) {
          // An accept failure while still running is retried; after stop it ends the loop.
          if (running) continue;
          return;
        }
        // Over the cap, the connection is closed immediately without any response.
        if (tunnels.size() >= MAX_TUNNELS) {
          try { sock.close(); } catch (Exception ignored) {}
          continue;
        }
        Thread t = new Thread(new Runnable() {
          @Override public void run() { handle(sock); }
        }, "kelv-fwdconn");
        t.setDaemon(true);
        t.start();
      }
    }

    /* One client connection → one tunnel. Plain HTTP requests are
     * rewritten with Connection: close, so each tunnel carries a single
     * request. */
    private void handle(final Socket sock) {
      // Stays null until the tunnel is registered, and the catch block uses that to choose between
      // tunnel cleanup and a plain socket close.
      String tcpId = null;
      try {
        InputStream in = sock.getInputStream();
        OutputStream out = sock.getOutputStream();

        // null means the client closed before sending a single byte.
        byte[] head = readHead(in);
        if (head == null) { sock.close(); return; }
        // ISO-8859-1 maps each byte to one char, so string offsets match byte offsets.
        String headStr = new String(head, "ISO-8859-1");
        int lineEnd = headStr.indexOf("\r\n");
        if (lineEnd < 0) {
          writeSimple(out, 400, "Bad Request"); sock.close(); return;
        }
        // Splits into at most three parts (method, target, version), so a version containing
        // spaces stays whole.
        String[] reqLine = headStr.substring(0, lineEnd).split(" ", 3);
        if (reqLine.length < 3) {
          writeSimple(out, 400, "Bad Request"); sock.close(); return;
        }
        String method = reqLine[0];
        String target = reqLine[1];
        String httpVer = reqLine[2];
        // Names keep their original case, and a repeated header keeps only its last value. HashMap
        // order is not the wire order, so rebuilt requests may list headers differently.
        HashMap<String, String> hdrs = parseHeaders(headStr.substring(lineEnd + 2));

        String host;
        int port;
        String originForm;
        // CONNECT target is host:port; a non-numeric port throws, and the outer catch closes the
        // socket.
        if (method.equalsIgnoreCase("CONNECT")) {
          String[] hp = splitHostPort(target, 443);
          host = hp[0];
          // An empty port, for example a target of "host:", falls back to 443.
          port = hp[1].length() == 0 ? 443 : Integer.parseInt(hp[1]);
          originForm = null;
        } else if (target.startsWith("http://") || target.startsWith("https://")) {
          // Absolute-form target; a malformed URL throws and ends up in the outer catch.
          URL u = new URL(target);
          host = u.getHost();
          int p = u.getPort();
          // A missing port defaults by scheme: 443 for https, 80 otherwise.
          port = p == -1 ? ("https".equals(u.getProtocol()) ? 443 : 80) : p;
          String file = u.getFile();
          if (file == null || file.isEmpty()) file = "/";
          originForm = method + " " + file + " " + httpVer;
        } else {
          writeSimple(out, 400, "Bad Request"); sock.close(); return;
        }

        tcpId = UUID.randomUUID().toString();
        TunnelConn conn = new TunnelConn(sock, out);
        // Registered before tcpopen so tcpDeliver calls replying to that event find the
        // connection.
        tunnels.put(tcpId, conn);
        JSObject open = new JSObject();
        open.put("tcpId", tcpId);
        open.put("host", host);
        open.put("port", port);
        notifyListeners("tcpopen", open);

        // CONNECT is confirmed locally at once, before anything upstream is known; from here on
        // the client sends raw bytes, typically TLS.
        if (originForm == null) {
          /* CONNECT — confirm the "tunnel" is up; the client now speaks
           * raw bytes through the relay. */
          out.write("HTTP/1.1 200 Connection Established\r\n\r\n"
              .getBytes("ISO-8859-1"));
          out.flush();
        } else {
          /* Rebuild the request: origin-form path, proxy/connection hop
           * headers dropped, single request per tunnel. */
          StringBuilder sb = new StringBuilder();
          // Proxy-Connection and Connection are dropped, and every other header is copied.
          sb.append(originForm).append("\r\n");
          boolean hasHost = false;
          for (java.util.Map.Entry<String, String> e : hdrs.entrySet()) {
            String k = e.getKey();
            if (k.equalsIgnoreCase("proxy-connection")) continue;
            if (k.equalsIgnoreCase("connection")) continue;
            if (k.equalsIgnoreCase("host")) hasHost = true;
            sb.append(k).append(": ").append(e.getValue()).append("\r\n");
          }
          // A Host header is added from the URL host, without the port, only when the client sent
          // none.
          if (!hasHost) sb.append("Host: ").append(host).append("\r\n");
          // Forcing Connection: close keeps one request per tunnel, since this code only rewrites
          // the first head.
          sb.append("Connection: close\r\n\r\n");
          byte[] first = sb.toString().getBytes("ISO-8859-1");
          JSObject d = new JSObject();
          d.put("tcpId", tcpId);
          d.put("dataBase64", encodeBase64(first));
          notifyListeners("tcpdata", d);
        }

        /* Relay client bytes to the web layer until the client closes or
         * the tunnel is closed. */
        byte[] buf = new byte[16384];
        int n;
        // Body bytes left after the head, and all CONNECT traffic, are relayed in order as they
        // arrive; the loop ends at EOF or when the socket is closed.
        while ((n = in.read(buf)) != -1) {
          // Copies just the n bytes read, because encodeBase64 encodes the whole array; a 300-byte
          // read yields a 300-byte chunk, not 16384.
          byte[] chunk = Arrays.copyOf(buf, n);
          JSObject d = new JSObject();
          d.put("tcpId", tcpId);
          d.put("dataBase64", encodeBase64(chunk));
          notifyListeners("tcpdata", d);
        }

        if (tcpId == null) return;
        // A null result means stopForwardProxyLocked already took the tunnel, so nothing more is
        // done.
        TunnelConn c = tunnels.remove(tcpId);
        if (c == null) return;
        try { c.socket.close(); } catch (Exception ignored) {}
        // tcpclose is sent only when the client side ended the tunnel, not after a tcpClose from
        // the web layer.
        if (!c.desktopClosed) {
          JSObject close = new JSObject();
          close.put("tcpId", tcpId);
          notifyListeners("tcpclose", close);
        }
      } catch (Throwable t) {
        // Covers oversize heads, bad ports, malformed URLs and I/O errors. After registration the
        // tunnel is cleaned up as on normal close; before it, only the raw socket is closed.
        if (tcpId != null) {
          TunnelConn c = tunnels.remove(tcpId);
          if (c != null) {
            try { c.socket.close(); } catch (Exception ignored) {}
            if (!c.desktopClosed) {
              JSObject close = new JSObject();
              close.put("tcpId", tcpId);
              notifyListeners("tcpclose", close);
            }
          }
          return;
        }
        try { sock.close(); } catch (Exception ignored) {}
      }
    }

    /* Reads until end-of-headers; returns the raw head bytes INCLUDING
     * the trailing CRLFCRLF, leaving any body bytes unread on the
     * stream. Cap guards against a runaway header block. */
    private byte[] readHead(InputStream in) throws IOException {
      java.io.ByteArrayOutputStream bos = new java.io.ByteArrayOutputStream();
      // The three previous bytes form a sliding window, so CRLFCRLF is detected on the byte that
      // completes it.
      int b0 = 0, b1 = 0, b2 = 0, b3;
      while ((b3 = in.read()) != -1) {
        bos.write(b3);
        if (b0 == '\r' && b1 == '\n' && b2 == '\r' && b3 == '\n') {
          return bos.toByteArray();
        }
        // A head over 64 KiB throws, and the caller's catch closes the socket.
        if (bos.size() > 65536) throw new IOException("head too large");
        b0 = b1; b1 = b2; b2 = b3;
      }
      // End of stream mid-head returns the partial bytes; without a CRLF the caller answers 400.
      if (bos.size() == 0) return null;
      return bos.toByteArray();
    }

    /**
     * Lines without a colon, or starting with one, are skipped; names and values are trimmed.
     */
    private HashMap<String, String> parseHeaders(String block) {
      HashMap<String, String> map = new HashMap<>();
      if (block == null || block.isEmpty()) return map;
      for (String line : block.split("\r\n")) {
        int c = line.indexOf(':');
        if (c <= 0) continue;
        map.put(line.substring(0, c).trim(), line.substring(c + 1).trim());
      }
      return map;
    }

    /**
     * "[::1]:8443" gives ["::1","8443"] and "host:8080" gives ["host","8080"]. A bare IPv6 address
     * with several colons, such as "fe80::1", is kept whole with the default port.
     */
    private String[] splitHostPort(String target, int defaultPort) {
      if (target.startsWith("[")) {
        int end = target.indexOf(']');
        if (end > 0) {
          String h = target.substring(1, end);
          String rest = target.substring(end + 1);
          String p = rest.startsWith(":") ? rest.substring(1) : String.valueOf(defaultPort);
          return new String[]{ h, p };
        }
      }
      int colon = target.lastIndexOf(':');
      if (colon > 0 && target.indexOf(':') == colon) {
        return new String[]{ target.substring(0, colon), target.substring(colon + 1) };
      }
      return new String[]{ target, String.valueOf(defaultPort) };
    }

    /**
     * The reason is used both as the status text and as the body; write errors are ignored because
     * the socket is closed right after.
     */
    private void writeSimple(OutputStream out, int code, String reason) {
      try {
        String body = reason == null ? "" : reason;
        String resp = "HTTP/1.1 " + code + " " + reason + "\r\n"
            + "Content-Length: " + body.length() + "\r\n"
            + "Connection: close\r\n\r\n" + body;
        out.write(resp.getBytes("ISO-8859-1"));
        out.flush();
      } catch (IOException ignored) {}
    }
  }

  /**
   * tcpDeliver: web layer → client TCP (upstream bytes). Writes raw.
   * { tcpId, dataBase64 }
   */
  @PluginMethod
  public void tcpDeliver(PluginCall call) {
    // An unknown or missing tcpId resolves quietly, so data arriving after a close is dropped.
    TunnelConn c = call.getString("tcpId") == null
        ? null : tunnels.get(call.getString("tcpId"));
    if (c == null) { call.resolve(new JSObject()); return; }
    byte[] data = decodeBase64(call.getString("dataBase64", ""));
    // Locking on the stream keeps concurrent tcpDeliver calls from interleaving their bytes; write
    // errors are ignored and the call still resolves.
    synchronized (c.out) {
      try { c.out.write(data); c.out.flush(); }
      catch (IOException ignored) {}
    }
    call.resolve(new JSObject());
  }

  /**
   * tcpClose: web layer → client TCP (tunnel dropped on the far side).
   * Marks the tunnel and closes the client socket.
   * { tcpId }
   */
  @PluginMethod
  public void tcpClose(PluginCall call) {
    TunnelConn c = call.getString("tcpId") == null
        ? null : tunnels.get(call.getString("tcpId"));
    if (c != null) {
      // The flag is set before the close, so the handler's read loop ends and its cleanup skips
      // emitting tcpclose.
      c.desktopClosed = true;
      try { c.socket.close(); } catch (Exception ignored) {}
    }
    call.resolve(new JSObject());
  }

  /* ---------- programmatic proxy lifecycle ----------
   *
   * The WebView gets PROXY_OVERRIDE pointed at the forward proxy with
   * bypass rules. */

  /**
   * startForwardProxy: { port } → { port }. Binds 127.0.0.1:port
   * (idempotent: if already running on the requested port, the existing
   * port is returned). port 0 = OS-assigned (the returned port is what
   * setProxy should target).
   */
  @PluginMethod
  public void startForwardProxy(PluginCall call) {
    Integer port = call.getInt("port");
    if (port == null || port < 0 || port > 65535) {
      call.reject("invalid port");
      return;
    }
    // Uses the same monitor as start and stop, so server and proxy lifecycle changes never
    // overlap.
    synchronized (PreviewProxyPlugin.this) {
      if (forwardProxy != null) {
        // Compared with the bound port, so asking for 0 while a proxy already runs replaces it
        // with a new one.
        if (forwardProxy.boundPort == port) {
          JSObject ret = new JSObject();
          ret.put("port", forwardProxy.boundPort);
          call.resolve(ret);
          return;
        }
        stopForwardProxyLocked();
      }
      ForwardProxy fp = new ForwardProxy(port);
      try {
        // If binding fails, the old proxy, if any, is already stopped, and forwardProxy stays
        // null.
        fp.start();
      } catch (IOException e) {
        call.reject("forward proxy bind failed on 127.0.0.1:" + port + ": " + e.getMessage());
        return;
      }
      forwardProxy = fp;
      JSObject ret = new JSObject();
      ret.put("port", fp.boundPort);
      call.resolve(ret);
    }
  }

  /** stopForwardProxy: {} → {}. Drops the proxy and any live tunnels. */
  @PluginMethod
  public void stopForwardProxy(PluginCall call) {
    synchronized (PreviewProxyPlugin.this) {
      stopForwardProxyLocked();
    }
    call.resolve(new JSObject());
  }

  /** Caller holds `this`. */
  private void stopForwardProxyLocked() {
    if (forwardProxy != null) {
      forwardProxy.stop();
      forwardProxy = null;
    }
    Iterator<java.util.Map.Entry<String, TunnelConn>> it =
        tunnels.entrySet().iterator();
    // Closing each client socket ends its handler's read loop; since the entry is already removed,
    // the handler emits no tcpclose.
    while (it.hasNext()) {
      TunnelConn c = it.next().getValue();
      it.remove();
      try { c.socket.close(); } catch (Exception ignored) {}
    }
  }

  /**
   * setProxy: { host, port, bypass[] } → {}. Points the app's WebView at
   * the forward proxy (PROXY_OVERRIDE); `bypass` entries are added as
   * bypass rules that skip the proxy.
   */
  @PluginMethod
  public void setProxy(PluginCall call) {
    String host = call.getString("host");
    Integer port = call.getInt("port");
    if (TextUtils.isEmpty(host) || port == null) {
      call.reject("missing host/port");
      return;
    }
    // Checked first because ProxyController needs the PROXY_OVERRIDE feature of the installed
    // WebView.
    if (!WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
      call.reject("WebView PROXY_OVERRIDE not supported on this device");
      return;
    }
    ProxyConfig.Builder builder = new ProxyConfig.Builder();
    // The second argument is the scheme filter, so this rule applies to http URLs only.
    builder.addProxyRule(host + ":" + port, "http");
    JSONArray bypass = call.getArray("bypass");
    if (bypass != null) {
      for (int i = 0; i < bypass.length(); i++) {
        // Empty and non-string entries are skipped.
        String rule = bypass.optString(i, "");
        if (!rule.isEmpty()) builder.addBypassRule(rule);
      }
    }
    try {
      // The completion callback does nothing and runs on proxyExec; the call resolves without
      // waiting for it.
      ProxyController.getInstance().setProxyOverride(
          builder.build(), proxyExec, new Runnable() {
            @Override public void run() {}
          });
    } catch (Throwable t) {
      call.reject("setProxyOverride failed: " + t.getMessage());
      return;
    }
    call.resolve(new JSObject());
  }

  /** clearProxy: {} → {}. Restores the default proxy configuration. */
  @PluginMethod
  public void clearProxy(PluginCall call) {
    // Resolves whether or not the feature exists or clearing throws.
    try {
      if (WebViewFeature.isFeatureSupported(WebViewFeature.PROXY_OVERRIDE)) {
        ProxyController.getInstance().clearProxyOverride(
            proxyExec, new Runnable() {
              @Override public void run() {}
            });
      }
    } catch (Throwable ignored) {}
    call.resolve(new JSObject());
  }

  /* ==================== embedded in-app browser ====================
   *
   * A floating FrameLayout on top of the activity's content area hosting
   * a single WebView and an EditText URL bar. No WindowManager permission —
   * it's just a view stretched over the content view.
   */

  private void notifyBrowserNav(String url, String title, boolean canGoBack) {
    JSObject o = new JSObject();
    o.put("url", url != null ? url : "");
    o.put("title", title != null ? title : "");
    o.put("canGoBack", canGoBack);
    notifyListeners("browsernav", o);
  }

  /**
   * Converts dp to pixels and truncates; 46 dp at a density of 2.0 is 92 px.
   */
  private static int dp(Context c, int v) {
    return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
        c.getResources().getDisplayMetrics());
  }

  /**
   * openBrowser: { url } → {}. Shows the overlay and loads url.
   * Emits `browsernav` events as pages finish loading and titles arrive.
   */
  @PluginMethod
  public void openBrowser(PluginCall call) {
    String url = call.getString("url");
    if (TextUtils.isEmpty(url)) { call.reject("missing url"); return; }
    final Activity act = getActivity();
    if (act == null) { call.reject("no activity"); return; }
    // The view must be built on the UI thread; the call resolves only after the overlay is
    // attached and loading has begun.
    act.runOnUiThread(new Runnable() {
      @Override public void run() {
        // A single instance is reused across openBrowser calls until closeBrowser clears it.
        if (browserView == null) browserView = new InAppBrowserView();
        browserView.show(act, url);
        call.resolve(new JSObject());
      }
    });
  }

  @PluginMethod
  public void closeBrowser(PluginCall call) {
    Activity act = getActivity();
    if (act != null) {
      act.runOnUiThread(new Runnable() {
        @Override public void run() {
          // The call resolves before this runnable runs, so the overlay may still be visible when
          // the promise settles.
          if (browserView != null) { browserView.hide(); browserView = null; }
        }
      });
    }
    call.resolve(new JSObject());
  }

  /**
   * Plain-view overlay attached directly as a child of the activity's
   * content view.
   */
  private final class InAppBrowserView {
    private FrameLayout container;
    private EditText urlText;
    private WebView web;

    /**
     * Starting with hide means a second openBrowser replaces the old WebView instead of stacking
     * another overlay.
     */
    void show(Activity act, String url) {
      hide();
      container = new FrameLayout(act);
      container.setBackgroundColor(0xFFFFFFFF);

      LinearLayout col = new LinearLayout(act);
      col.setOrientation(LinearLayout.VERTICAL);
      col.setLayoutParams(new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT,
          FrameLayout.LayoutParams.MATCH_PARENT));

      // Built before configure, because the page callbacks set up there write into urlText, which
      // buildBar assigns.
      LinearLayout bar = buildBar(act);
      LinearLayout.LayoutParams barLp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, dp(act, 46));
      col.addView(bar, barLp);

      web = new WebView(act);
      // Height 0 with weight 1 makes the WebView fill whatever space the 46 dp bar leaves.
      LinearLayout.LayoutParams webLp = new LinearLayout.LayoutParams(
          LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f);
      col.addView(web, webLp);

      container.addView(col);
      configure(act);

      /* Attach atop the activity's content view (not the decor root) so
       * the overlay stacks above the Capacitor WebView. */
      ViewGroup content = act.getWindow().getDecorView().findViewById(android.R.id.content);
      // Added as the last child of the content view, so it draws on top of the existing WebView.
      FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams(
          FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
      content.addView(container, fl);

      // Loading starts only after configure has installed the clients, so the first page raises
      // the usual browsernav events.
      web.loadUrl(url);
    }

    /**
     * Each step checks for null, so it can run when nothing is shown, as show does first.
     */
    void hide() {
      if (container != null && container.getParent() instanceof ViewGroup) {
        ((ViewGroup) container.getParent()).removeView(container);
      }
      if (web != null) {
        // Stops loading and destroys the WebView after it has been detached; errors here are
        // ignored.
        try { web.stopLoading(); web.removeAllViews(); web.destroy(); }
        catch (Exception ignored) {}
        web = null;
      }
      container = null;
      urlText = null;
    }

    private LinearLayout buildBar(Activity act) {
      LinearLayout bar = new LinearLayout(act);
      bar.setOrientation(LinearLayout.HORIZONTAL);
      bar.setBackgroundColor(0xFFF2F2F2);
      bar.setPadding(dp(act, 6), dp(act, 6), dp(act, 6), dp(act, 6));

      ImageButton back = new ImageButton(act);
      back.setBackgroundColor(0x00000000);
      back.setImageResource(android.R.drawable.ic_menu_revert);
      back.setContentDescription("back");
      back.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Back only acts when the WebView has history; otherwise the tap does nothing.
          if (web != null && web.canGoBack()) web.goBack();
        }
      });

      urlText = new EditText(act);
      urlText.setSingleLine(true);
      urlText.setTextSize(13);
      urlText.setBackgroundColor(0xFFFFFFFF);
      urlText.setPadding(dp(act, 8), dp(act, 4), dp(act, 8), dp(act, 4));
      urlText.setImeOptions(EditorInfo.IME_ACTION_GO);
      urlText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
        @Override public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
          // The typed text is loaded as is, with no scheme added or other normalizing.
          if (actionId == EditorInfo.IME_ACTION_GO && web != null) {
            String raw = v.getText().toString();
            web.loadUrl(raw);
            return true;
          }
          return false;
        }
      });

      ImageButton close = new ImageButton(act);
      close.setBackgroundColor(0x00000000);
      close.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
      close.setContentDescription("close");
      close.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          // Hides the overlay and tells the web layer, but browserView stays set, so a later
          // openBrowser reuses the same instance.
          hide();
          notifyListeners("browserclose", new JSObject());
        }
      });

      bar.addView(back, new LinearLayout.LayoutParams(dp(act, 36), ViewGroup.LayoutParams.MATCH_PARENT));
      bar.addView(urlText, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
      bar.addView(close, new LinearLayout.LayoutParams(dp(act, 36), ViewGroup.LayoutParams.MATCH_PARENT));
      return bar;
    }

    private void configure(Activity act) {
      WebSettings s = web.getSettings();
      s.setJavaScriptEnabled(true);
      s.setDomStorageEnabled(true);
      s.setDatabaseEnabled(true);
      s.setLoadWithOverviewMode(true);
      s.setUseWideViewPort(true);
      // Mixed content is always allowed, while file and content URL access are turned off.
      s.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
      s.setAllowFileAccess(false);
      s.setAllowContentAccess(false);

      web.setWebViewClient(new WebViewClient() {
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
          /* Refuse pages whose certificate fails validation. */
          handler.cancel();
        }

        @Override
        public void onPageStarted(WebView view, String url, android.graphics.Bitmap favicon) {
          super.onPageStarted(view, url, favicon);
          // Updates the URL bar as soon as navigation starts; the field is null-checked because
          // hide clears it.
          if (urlText != null) urlText.setText(url != null ? url : "");
        }

        @Override
        public void onPageFinished(WebView view, String url) {
          super.onPageFinished(view, url);
          // Reads URL, title and history from the WebView itself and emits browsernav when a page
          // finishes.
          notifyBrowserNav(web.getUrl(), web.getTitle(), web.canGoBack());
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
          super.onReceivedError(view, request, error);
          // Only main-frame failures are reported; subresource errors are not.
          if (request != null && request.isForMainFrame()) {
            JSObject o = new JSObject();
            o.put("url", request.getUrl() != null ? request.getUrl().toString() : "");
            o.put("error", error != null && error.getDescription() != null
                ? error.getDescription().toString() : "load error");
            notifyListeners("browsererror", o);
          }
        }
      });

      web.setWebChromeClient(new WebChromeClient() {
        @Override
        public void onReceivedTitle(WebView view, String title) {
          super.onReceivedTitle(view, title);
          // A title arriving after load emits another browsernav with the new title.
          notifyBrowserNav(web.getUrl(), title, web.canGoBack());
        }
      });
    }
  }

  /* ==================== model + status helpers ==================== */

  private static final class PendingHttp {
    /**
     * latch is released once the answer is filled in; sent is released once the response stream
     * has been closed after sending.
     */
    final CountDownLatch latch = new CountDownLatch(1);
    final CountDownLatch sent = new CountDownLatch(1);
    /**
     * Volatile because the plugin-call thread writes these fields and the server thread reads
     * them.
     */
    volatile int status = 200;
    volatile String statusText;
    volatile String mime = "application/octet-stream";
    volatile byte[] body = new byte[0];
    volatile JSObject headers;
  }

  /**
   * IStatus carrying an arbitrary status code and reason phrase, so the
   * proxy can echo whatever status the web layer gave it. Falls back to a
   * standard reason phrase when none is given.
   */
  private static final class DynStatus implements NanoHTTPD.Response.IStatus {
    private final int code;
    private final String description;

    /**
     * Falls back to a standard phrase when text is null or empty: (404, "") gives "404 Not Found",
     * (418, null) gives "418 Status".
     */
    DynStatus(int code, String text) {
      this.code = code;
      // The code is part of the description because NanoHTTPD writes the description right after
      // "HTTP/1.1 " on the status line.
      this.description = code + " " + (text != null && !text.isEmpty() ? text : reason(code));
    }

    /**
     * Only the listed codes have phrases; every other code gets the generic "Status".
     */
    private static String reason(int c) {
      switch (c) {
        case 200: return "OK";
        case 204: return "No Content";
        case 301: return "Moved Permanently";
        case 302: return "Found";
        case 304: return "Not Modified";
        case 400: return "Bad Request";
        case 403: return "Forbidden";
        case 404: return "Not Found";
        case 500: return "Internal Server Error";
        case 502: return "Bad Gateway";
        case 503: return "Service Unavailable";
        case 504: return "Gateway Timeout";
        default: return "Status";
      }
    }

    @Override public String getDescription() { return description; }
    @Override public int getRequestStatus() { return code; }
  }
}
