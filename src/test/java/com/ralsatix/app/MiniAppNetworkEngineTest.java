package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;

public class MiniAppNetworkEngineTest {
  // Addresses the rules count as public; the Transport stand-ins below never connect to them.
  static InetAddress ip(int... b) throws Exception {
    byte[] x = new byte[b.length];
    for (int i = 0; i < b.length; i++) x[i] = (byte) b[i];
    return InetAddress.getByAddress(x);
  }

  static MiniAppNetworkEngine.Grant grant(String launch, long revision) {
    MiniAppNetworkEngine.Grant g = new MiniAppNetworkEngine.Grant();
    g.scope = "s"; g.account = "acct"; g.app = "app"; g.launch = launch; g.version = "v";
    g.revision = revision; g.issued = 0; g.expires = 60_000; g.lifetimeMs = 30_000;
    g.origins = Arrays.asList("https://api.author.example");
    g.hosts = new ArrayList<>(MiniAppNetworkEngine.PLATFORM);
    g.ips = Arrays.asList("::1");
    g.credentials = Arrays.asList("platform-token");
    return g;
  }

  static MiniAppNetworkEngine.Input get(String url) {
    MiniAppNetworkEngine.Input in = new MiniAppNetworkEngine.Input();
    in.url = url;
    in.method = "GET";
    return in;
  }

  /** Records the one outcome of a request: a Result or a Failure. */
  static final class Outcome extends CompletableFuture<Object> implements MiniAppNetworkEngine.Completion {
    public void success(MiniAppNetworkEngine.Result result) { complete(result); }
    public void failed(MiniAppNetworkEngine.Failure failure) { complete(failure); }
    MiniAppNetworkEngine.Failure failure() throws Exception { return (MiniAppNetworkEngine.Failure) get(5, TimeUnit.SECONDS); }
  }

  static void denied(String message, ThrowingRunnable action) {
    MiniAppNetworkEngine.Failure f = assertThrows(MiniAppNetworkEngine.Failure.class, action::run);
    assertEquals(403, f.status);
    assertEquals(message, f.getMessage());
  }

  interface ThrowingRunnable { void run() throws Exception; }

  @Test
  public void urlAndHostRules() throws Exception {
    assertEquals("api.author.example", MiniAppNetworkEngine.url("https://API.author.example:443/a?b=1").host());
    for (String bad : new String[] {"http://api.author.example/", "https://api.author.example:8443/",
        "https://u@api.author.example/", "https://api.author.example/#f", "https://api.author.example/a\\b", "https://a..example/"}) {
      assertThrows(bad, MiniAppNetworkEngine.Failure.class, () -> MiniAppNetworkEngine.url(bad));
    }
    for (String bad : new String[] {"https://a-.example/", "https://-a.example/", "https://localhost/"}) {
      denied("Invalid network hostname", () -> MiniAppNetworkEngine.url(bad));
    }
    for (String local : new String[] {"https://printer.local/", "https://a.internal/", "https://127.0.0.1/"}) {
      denied("Local network names are unavailable", () -> MiniAppNetworkEngine.url(local));
    }
  }

  @Test
  public void publicAddressRules() throws Exception {
    assertTrue(MiniAppNetworkEngine.publicAddress(ip(100, 63, 255, 255)));
    assertTrue(MiniAppNetworkEngine.publicAddress(ip(172, 32, 0, 1)));
    assertTrue(MiniAppNetworkEngine.publicAddress(ip(0x2a, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1)));
    int[][] blocked = {{100, 64, 0, 1}, {172, 16, 0, 1}, {172, 31, 255, 1}, {169, 254, 1, 1},
        {192, 0, 2, 1}, {198, 19, 0, 1}, {168, 63, 129, 16}, {224, 0, 0, 1}, {127, 0, 0, 1},
        {0x20, 0x01, 0x0d, 0xb8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, {0x20, 0x02, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1},
        {0xfc, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}, {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1}};
    for (int[] b : blocked) assertFalse(Arrays.toString(b), MiniAppNetworkEngine.publicAddress(ip(b)));
  }

  @Test
  public void installBounds() throws Exception {
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> Arrays.asList(), (in, a, j) -> null);
    String expired = "Runtime network authorization is missing or expired";
    MiniAppNetworkEngine.Grant g = grant("l", 1);
    g.lifetimeMs = 60_001;
    denied(expired, () -> engine.install(g));
    g.expires = 60_001;
    denied(expired, () -> engine.install(g));
    MiniAppNetworkEngine.Grant noPlatform = grant("l", 1);
    noPlatform.hosts = Arrays.asList("relay.platform-one.example");
    denied("Platform protection is unavailable", () -> engine.install(noPlatform));
    MiniAppNetworkEngine.Grant path = grant("l", 1);
    path.origins = Arrays.asList("https://api.author.example/v1");
    denied("Invalid approved origin", () -> engine.install(path));
    MiniAppNetworkEngine.Grant scoped = grant("l", 1);
    scoped.ips = Arrays.asList("fe80::1%1");
    denied("Invalid protected IP", () -> engine.install(scoped));
    engine.install(grant("l", 2));
    MiniAppNetworkEngine.Grant other = grant("l", 3);
    other.version = "v2";
    denied("Runtime authorization changed", () -> engine.install(other));
    engine.revoke("s", "app", 3);
    denied("Runtime was revoked", () -> engine.install(grant("l", 3)));
    engine.install(grant("l", 4));
  }

  @Test
  public void validateRules() throws Exception {
    MiniAppNetworkEngine.Grant g = grant("l", 1);
    MiniAppNetworkEngine.Input in = get("https://api.author.example/x");
    in.headers.put("Content-Type", "application/merge-patch+json");
    MiniAppNetworkEngine.validate(in, g);
    denied("Network origin is not approved or is a platform target",
        () -> MiniAppNetworkEngine.validate(get("https://other.author.example/"), g));
    g.origins = Arrays.asList("https://relay.platform-one.example");
    denied("Network origin is not approved or is a platform target",
        () -> MiniAppNetworkEngine.validate(get("https://relay.platform-one.example/"), g));
    g.origins = Arrays.asList("https://api.author.example");
    in.body = "{}";
    denied("Invalid request body", () -> MiniAppNetworkEngine.validate(in, g));
    in.method = "TRACE";
    denied("Unsupported method", () -> MiniAppNetworkEngine.validate(in, g));
    in.method = "POST";
    in.body = "{\"t\":\"platform-token\"}";
    denied("Platform credentials cannot be sent to author backends", () -> MiniAppNetworkEngine.validate(in, g));
    in.body = new String(new char[MiniAppNetworkEngine.MAX_BODY + 1]).replace('\0', 'a');
    denied("Invalid request body", () -> MiniAppNetworkEngine.validate(in, g));
    in.body = "<a/>";
    in.headers.put("Content-Type", "application/xml");
    denied("Only text and JSON request bodies are supported", () -> MiniAppNetworkEngine.validate(in, g));
    in.headers.put("content-type", "text/plain");
    denied("Unsupported request header", () -> MiniAppNetworkEngine.validate(in, g));
    in.headers.clear();
    in.headers.put("Cookie", "a=b");
    denied("Unsupported request header", () -> MiniAppNetworkEngine.validate(in, g));
  }

  @Test
  public void requestLimitsPinsAndOutcomes() throws Exception {
    InetAddress platform = ip(100, 128, 0, 1), author = ip(100, 128, 0, 2);
    CountDownLatch hold = new CountDownLatch(1);
    List<InetAddress> sentTo = new ArrayList<>();
    InetAddress[] target = {author};
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> {
      if (h.startsWith("relay.")) return Arrays.asList(platform);
      if (h.startsWith("slow.")) hold.await();
      return Arrays.asList(target[0]);
    }, (in, address, job) -> {
      if (in.method.equals("PUT")) throw new IOException("reset");
      sentTo.add(address);
      MiniAppNetworkEngine.Result r = new MiniAppNetworkEngine.Result();
      r.status = 201;
      return r;
    });
    MiniAppNetworkEngine.Grant g = grant("l", 1);
    g.origins = Arrays.asList("https://api.author.example", "https://slow.author.example");
    engine.install(g);

    Outcome ok = new Outcome();
    engine.request("s", "l", "app", "r1", get("https://api.author.example/"), ok);
    assertEquals(201, ((MiniAppNetworkEngine.Result) ok.get(5, TimeUnit.SECONDS)).status);
    assertEquals(Arrays.asList(author), sentTo);

    target[0] = platform;
    Outcome pinned = new Outcome();
    engine.request("s", "l", "app", "r2", get("https://api.author.example/"), pinned);
    assertEquals("Private, local and platform network targets are blocked", pinned.failure().getMessage());

    target[0] = author;
    MiniAppNetworkEngine.Input put = get("https://api.author.example/");
    put.method = "PUT";
    Outcome unknown = new Outcome();
    engine.request("s", "l", "app", "r3", put, unknown);
    assertEquals("network_outcome_unknown", unknown.failure().code);

    Outcome first = new Outcome(), second = new Outcome(), third = new Outcome(), stranger = new Outcome();
    engine.request("s", "l", "app", "a", get("https://slow.author.example/"), first);
    engine.request("s", "l", "app", "b", get("https://slow.author.example/"), second);
    engine.request("s", "l", "app", "c", get("https://slow.author.example/"), third);
    assertEquals(429, third.failure().status);
    engine.request("s", "l", "other-app", "d", get("https://api.author.example/"), stranger);
    assertEquals(403, stranger.failure().status);
    engine.close();
    assertEquals(499, first.failure().status);
    assertEquals("network_not_dispatched", second.failure().code);
  }

  @Test
  public void aRequestOutlivingItsGrantTimesOut() throws Exception {
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> {
      new CountDownLatch(1).await();
      return null;
    }, (in, a, j) -> null);
    MiniAppNetworkEngine.Grant g = grant("l", 1);
    g.lifetimeMs = 50;
    engine.install(g);
    Outcome late = new Outcome();
    engine.request("s", "l", "app", "r", get("https://api.author.example/"), late);
    assertEquals(504, late.failure().status);
    engine.close();
  }

  @Test
  public void sendWithClientAgainstALocalServer() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      server.enqueue(new MockResponse().setBody("{\"n\":1}").setHeader("Content-Type", "application/json; charset=utf-8")
          .setHeader("ETag", "e1").setHeader("X-Internal", "no"));
      server.enqueue(new MockResponse().setResponseCode(503).setHeader("Retry-After", "0").setHeader("Content-Type", "text/plain"));
      server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"));
      server.enqueue(new MockResponse().setBody("x").setHeader("Content-Type", "text/plain").setHeader("Content-Encoding", "gzip"));
      server.enqueue(new MockResponse().setBody("x").setHeader("Content-Type", "image/png"));
      server.enqueue(new MockResponse().setBody(new okio.Buffer().write(new byte[MiniAppNetworkEngine.MAX_RESPONSE + 1])).setHeader("Content-Type", "text/plain"));
      server.start(InetAddress.getLoopbackAddress(), 0);
      MiniAppNetworkEngine.Input in = get(server.url("/v1").toString());
      in.method = "POST";
      in.headers.put("Accept", "application/json");
      MiniAppNetworkEngine.Result r = send(in);
      assertEquals(200, r.status);
      assertEquals("{\"n\":1}", r.body);
      assertEquals("e1", r.headers.get("etag"));
      assertFalse(r.headers.containsKey("x-internal"));
      RecordedRequest recorded = server.takeRequest();
      assertEquals("identity", recorded.getHeader("Accept-Encoding"));
      assertEquals("application/json", recorded.getHeader("Accept"));
      assertEquals(0, recorded.getBodySize());
      assertEquals("0", send(get(in.url)).headers.get("retry-after"));
      MiniAppNetworkEngine.Result redirect = send(get(in.url));
      assertEquals(302, redirect.status);
      assertEquals("", redirect.body);
      assertEquals("Compressed responses unavailable", assertThrows(IOException.class, () -> send(get(in.url))).getMessage());
      assertEquals("Expected UTF-8 text response", assertThrows(IOException.class, () -> send(get(in.url))).getMessage());
      assertEquals("Response exceeds 128 KiB", assertThrows(IOException.class, () -> send(get(in.url))).getMessage());
      assertEquals(6, server.getRequestCount());
    }
  }

  static MiniAppNetworkEngine.Result send(MiniAppNetworkEngine.Input in) throws Exception {
    MiniAppNetworkEngine.Job job = new MiniAppNetworkEngine.Job("j", grant("l", 1), new Outcome());
    return MiniAppNetworkEngine.sendWithClient(in, job, MiniAppNetworkEngine.pinnedClient(InetAddress.getLoopbackAddress()));
  }
}
