/*
 * Tests MiniAppNetworkEngine, which checks mini-app HTTP requests against an installed Grant
 * before sending them. The tests cover URL and host syntax, public-address rules, grant install
 * limits, per-request validation, and the async outcomes delivered to a Completion. Each engine is
 * built from two lambdas: a resolver mapping a host name to addresses, and a transport taking the
 * input, the chosen address and the Job. That lets tests control lookups and sends without any
 * network. Only the last test uses a real OkHttp client, against a MockWebServer on loopback, and
 * close ends whatever work is still pending.
 */
package com.ralsatix.app;

import static com.ralsatix.app.MiniAppNetworkEngine.MAX_BODY;
import static com.ralsatix.app.MiniAppNetworkEngine.MAX_RESPONSE;
import static com.ralsatix.app.MiniAppNetworkEngine.PLATFORM;
import static com.ralsatix.app.MiniAppNetworkEngine.pinnedClient;
import static com.ralsatix.app.MiniAppNetworkEngine.publicAddress;
import static com.ralsatix.app.MiniAppNetworkEngine.sendWithClient;
import static com.ralsatix.app.MiniAppNetworkEngine.url;
import static com.ralsatix.app.MiniAppNetworkEngine.validate;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.ralsatix.app.MiniAppNetworkEngine.Completion;
import com.ralsatix.app.MiniAppNetworkEngine.Failure;
import com.ralsatix.app.MiniAppNetworkEngine.Grant;
import com.ralsatix.app.MiniAppNetworkEngine.Input;
import com.ralsatix.app.MiniAppNetworkEngine.Job;
import com.ralsatix.app.MiniAppNetworkEngine.Result;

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
import org.junit.function.ThrowingRunnable;

public class MiniAppNetworkEngineTest {
  /**
   * API is the approved origin in every test grant; SLOW is approved only in the limits test,
   * where its lookup blocks.
   */
  static final String API = "https://api.author.example/", SLOW = "https://slow.author.example/";

  // Literals are parsed, never looked up; the Transport stand-in below connects to none of them.
  static InetAddress ip(String literal) throws Exception {
    return InetAddress.getByName(literal);
  }

  /**
   * Builds a grant that installs cleanly: expires is 60_000 after issued 0, and the 30_000 ms
   * lifetime fits inside that window. It holds a mutable copy of the PLATFORM hosts so tests can
   * add more, one protected IP, and one credential string that request bodies must not carry.
   */
  static Grant grant(String launch, long revision) {
    Grant g = new Grant();
    g.scope = "s"; g.account = "acct"; g.app = "app"; g.launch = launch; g.version = "v";
    g.revision = revision; g.issued = 0; g.expires = 60_000; g.lifetimeMs = 30_000;
    g.origins = Arrays.asList("https://api.author.example");
    g.hosts = new ArrayList<>(PLATFORM);
    g.ips = Arrays.asList("::1");
    g.credentials = Arrays.asList("platform-token");
    return g;
  }

  /**
   * A bare GET with no headers or body; each test changes only the fields it needs.
   */
  static Input get(String url) {
    Input in = new Input();
    in.url = url;
    in.method = "GET";
    return in;
  }

  /** Records the one outcome of a request: a Result or a Failure. */
  static final class Outcome extends CompletableFuture<Object> implements Completion {
    public void success(Result result) { complete(result); }
    public void failed(Failure failure) { complete(failure); }
    /**
     * Waits at most five seconds; if a Result arrived instead, the cast throws and the test fails.
     */
    Failure failure() throws Exception { return (Failure) get(5, TimeUnit.SECONDS); }
  }

  /**
   * Every policy refusal checked through this helper is a Failure with status 403 and an exact
   * message.
   */
  static void denied(String message, ThrowingRunnable action) {
    Failure f = assertThrows(Failure.class, action);
    assertEquals(403, f.status);
    assertEquals(message, f.getMessage());
  }

  @Test
  public void urlAndHostRules() throws Exception {
    // The host is lowercased, and both the explicit default port 443 and a query string are
    // accepted.
    assertEquals("api.author.example", url("https://API.author.example:443/a?b=1").host());
    // Plain http, another port, user info, a fragment, a backslash and an empty label are all
    // refused; only the exception type is checked here.
    for (String bad : new String[] {"http://api.author.example/", "https://api.author.example:8443/",
        "https://u@api.author.example/", "https://api.author.example/#f", "https://api.author.example/a\\b", "https://a..example/"}) {
      assertThrows(bad, Failure.class, () -> url(bad));
    }
    // A label starting or ending with a hyphen, and localhost, count as invalid names rather than
    // local ones.
    for (String bad : new String[] {"https://a-.example/", "https://-a.example/", "https://localhost/"}) {
      denied("Invalid network hostname", () -> url(bad));
    }
    // Names under .local or .internal, and IP literals, get the local-network message instead.
    for (String local : new String[] {"https://printer.local/", "https://a.internal/", "https://127.0.0.1/"}) {
      denied("Local network names are unavailable", () -> url(local));
    }
  }

  @Test
  public void publicAddressRules() throws Exception {
    for (String open : new String[] {"100.63.255.255", "172.32.0.1", "2a00::1"}) assertTrue(open, publicAddress(ip(open)));
    for (String closed : new String[] {"100.64.0.1", "172.16.0.1", "172.31.255.1", "169.254.1.1", "192.0.2.1",
        "198.19.0.1", "168.63.129.16", "224.0.0.1", "127.0.0.1", "2001:db8::1", "2001::1", "2002::1", "fc00::1", "::1"}) {
      assertFalse(closed, publicAddress(ip(closed)));
    }
  }

  @Test
  public void installBounds() throws Exception {
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> Arrays.asList(), (in, a, j) -> null);
    String expired = "Runtime network authorization is missing or expired";
    Grant g = grant("l", 1);
    // A lifetime of 60_001 ms exceeds the 60_000 ms between issued and expires, so the grant is
    // refused as expired.
    g.lifetimeMs = 60_001;
    denied(expired, () -> engine.install(g));
    // Raising expires to 60_001 as well is still refused with the same message.
    g.expires = 60_001;
    denied(expired, () -> engine.install(g));
    Grant noPlatform = grant("l", 1);
    // A host list lacking the PLATFORM entries is refused outright.
    noPlatform.hosts = Arrays.asList("relay.platform-one.example");
    denied("Platform protection is unavailable", () -> engine.install(noPlatform));
    Grant path = grant("l", 1);
    // An approved origin must be a bare scheme and host; adding a path makes it invalid.
    path.origins = Arrays.asList("https://api.author.example/v1");
    denied("Invalid approved origin", () -> engine.install(path));
    Grant scoped = grant("l", 1);
    // An IPv6 address carrying a zone suffix is refused as a protected IP.
    scoped.ips = Arrays.asList("fe80::1%1");
    denied("Invalid protected IP", () -> engine.install(scoped));
    engine.install(grant("l", 2));
    // The same launch with a newer revision but a different version counts as a changed
    // authorization.
    Grant other = grant("l", 3);
    other.version = "v2";
    // A refused install leaves its protected addresses out of the budget.
    other.ips = new ArrayList<>();
    for (int i = 0; i < 8191; i++) other.ips.add("100.128." + (i >> 8) + "." + (i & 255));
    denied("Runtime authorization changed", () -> engine.install(other));
    // Revoking at revision 3 refuses a later grant of revision 3, while revision 4 below still
    // installs.
    engine.revoke("s", "app", 3);
    denied("Runtime was revoked", () -> engine.install(grant("l", 3)));
    Grant last = grant("l", 4);
    last.ips = Arrays.asList("::2");
    // This grant swaps the protected IP for "::2" and installs at the revision above the revoked
    // one.
    engine.install(last);
  }

  @Test
  public void validateRules() throws Exception {
    Grant g = grant("l", 1);
    Input in = get("https://api.author.example/x");
    // A +json subtype passes the content-type check on its own.
    in.headers.put("Content-Type", "application/merge-patch+json");
    validate(in, g);
    denied("Network origin is not approved or is a platform target",
        () -> validate(get("https://other.author.example/"), g));
    // Listing a platform host as an approved origin does not help; platform targets stay refused.
    g.origins = Arrays.asList("https://relay.platform-one.example");
    denied("Network origin is not approved or is a platform target",
        () -> validate(get("https://relay.platform-one.example/"), g));
    g.origins = Arrays.asList("https://api.author.example");
    in.body = "{}";
    // A GET may not carry a body, even an empty JSON object.
    denied("Invalid request body", () -> validate(in, g));
    in.method = "TRACE";
    denied("Unsupported method", () -> validate(in, g));
    in.method = "POST";
    in.body = "{\"t\":\"platform-token\"}";
    // A body that contains a grant credential is refused before anything is sent.
    denied("Platform credentials cannot be sent to author backends", () -> validate(in, g));
    // A string of NUL characters one longer than MAX_BODY; only its length matters here.
    in.body = new String(new char[MAX_BODY + 1]);
    denied("Invalid request body", () -> validate(in, g));
    in.body = "<a/>";
    in.headers.put("Content-Type", "application/xml");
    denied("Only text and JSON request bodies are supported", () -> validate(in, g));
    // A second Content-Type header differing only in case is refused rather than merged.
    in.headers.put("content-type", "text/plain");
    denied("Unsupported request header", () -> validate(in, g));
    in.headers.clear();
    // Cookie is not among the request headers the engine accepts.
    in.headers.put("Cookie", "a=b");
    denied("Unsupported request header", () -> validate(in, g));
  }

  @Test
  public void requestLimitsPinsAndOutcomes() throws Exception {
    InetAddress platform = ip("100.128.0.1"), author = ip("100.128.0.2");
    CountDownLatch hold = new CountDownLatch(1);
    List<InetAddress> sentTo = new ArrayList<>();
    InetAddress[] target = {author};
    // The resolver answers relay hosts with the platform address and blocks slow hosts on a latch
    // that is never released. Every other host gets whatever target[0] holds, so the test can move
    // the API host onto the platform address between requests.
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> {
      if (h.startsWith("relay.")) return Arrays.asList(platform);
      if (h.startsWith("slow.")) hold.await();
      return Arrays.asList(target[0]);
    }, (in, address, job) -> {
      if (in.method.equals("PUT")) throw new IOException("reset");
      sentTo.add(address);
      Result r = new Result();
      r.status = 201;
      return r;
    });
    Grant g = grant("l", 1);
    g.origins = Arrays.asList("https://api.author.example", "https://slow.author.example");
    engine.install(g);

    Outcome ok = new Outcome();
    engine.request("s", "l", "app", "r1", get(API), ok);
    assertEquals(201, ((Result) ok.get(5, TimeUnit.SECONDS)).status);
    // The request went to the address the resolver gave for the API host.
    assertEquals(Arrays.asList(author), sentTo);

    // The API host now resolves to the same address as a relay host, so the engine must refuse it
    // before sending.
    target[0] = platform;
    Outcome pinned = new Outcome();
    engine.request("s", "l", "app", "r2", get(API), pinned);
    // The refusal arrives through the Completion rather than as a thrown Failure.
    assertEquals("Private, local and platform network targets are blocked", pinned.failure().getMessage());

    target[0] = author;
    Input put = get(API);
    put.method = "PUT";
    Outcome unknown = new Outcome();
    engine.request("s", "l", "app", "r3", put, unknown);
    // A transport IOException carries the unknown-outcome code, so a caller cannot assume the PUT
    // never took effect.
    assertEquals("network_outcome_unknown", unknown.failure().code);

    Outcome first = new Outcome(), second = new Outcome(), third = new Outcome();
    // The first two SLOW requests wait on the blocked lookup, so the third is over the limit and
    // refused with 429 before close is called.
    engine.request("s", "l", "app", "a", get(SLOW), first);
    engine.request("s", "l", "app", "b", get(SLOW), second);
    engine.request("s", "l", "app", "c", get(SLOW), third);
    assertEquals(429, third.failure().status);
    // Closing ends the waiting requests: the one stuck in its lookup fails with 499, and the one
    // not yet sent fails as not dispatched.
    engine.close();
    assertEquals(499, first.failure().status);
    assertEquals("network_not_dispatched", second.failure().code);
  }

  @Test
  public void rotatingPlatformAddressesDoNotUseUpTheProtectionBudget() throws Exception {
    int[] next = {0};
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> {
      // The API host always resolves to one fixed address, so the request itself is allowed each
      // time.
      if (h.startsWith("api.")) return Arrays.asList(ip("100.128.0.2"));
      // Each lookup of a grant host answers 64 addresses never seen before.
      List<InetAddress> fresh = new ArrayList<>();
      for (int i = 0; i < 64; i++, next[0]++) fresh.add(ip("100." + (129 + (next[0] >> 16)) + "." + (next[0] >> 8 & 255) + "." + (next[0] & 255)));
      return fresh;
    }, (in, a, j) -> new Result());
    Grant g = grant("l", 1);
    // Pads the host list to 64 entries, so one full pass over the grant hosts yields 64 × 64 =
    // 4096 new addresses.
    for (int i = 0; g.hosts.size() < 64; i++) g.hosts.add("h" + i + ".platform.example");
    engine.install(g);
    // Three requests may see up to 12288 fresh addresses between them, and every one of them must
    // still end in a Result.
    for (int i = 0; i < 3; i++) {
      Outcome ok = new Outcome();
      engine.request("s", "l", "app", "r" + i, get(API), ok);
      assertTrue(ok.get(5, TimeUnit.SECONDS) instanceof Result);
    }
    engine.close();
  }

  @Test
  public void aRequestOutlivingItsGrantTimesOut() throws Exception {
    MiniAppNetworkEngine engine = new MiniAppNetworkEngine(h -> {
      // The lookup never returns, so only the grant's lifetime can end the request.
      new CountDownLatch(1).await();
      return null;
    }, (in, a, j) -> null);
    Grant g = grant("l", 1);
    // A 50 ms lifetime lets the timeout fire well inside the Outcome's five-second wait.
    g.lifetimeMs = 50;
    engine.install(g);
    Outcome late = new Outcome();
    engine.request("s", "l", "app", "r", get(API), late);
    // The request fails with 504 rather than waiting on the blocked lookup.
    assertEquals(504, late.failure().status);
    engine.close();
  }

  @Test
  public void sendWithClientAgainstALocalServer() throws Exception {
    try (MockWebServer server = new MockWebServer()) {
      // Responses are served in the order queued, one per send below: JSON with extra headers, a
      // 503, a redirect, then three that must be refused.
      server.enqueue(text("application/json; charset=utf-8", "{\"n\":1}").setHeader("ETag", "e1").setHeader("X-Internal", "no"));
      server.enqueue(text("text/plain", "").setResponseCode(503).setHeader("Retry-After", "0"));
      server.enqueue(new MockResponse().setResponseCode(302).setHeader("Location", "/elsewhere"));
      server.enqueue(text("text/plain", "x").setHeader("Content-Encoding", "gzip"));
      server.enqueue(text("image/png", "x"));
      server.enqueue(text("text/plain", new String(new char[MAX_RESPONSE + 1]).replace('\0', 'a')));
      // Binds to loopback on any free port; sendWithClient is called directly because url()
      // refuses http and IP-literal targets like this one.
      server.start(InetAddress.getLoopbackAddress(), 0);
      Input in = get(server.url("/v1").toString());
      in.method = "POST";
      in.headers.put("Accept", "application/json");
      // A POST without a body sends zero bytes, and the client asks for identity encoding.
      Result r = send(in);
      assertEquals(200, r.status);
      assertEquals("{\"n\":1}", r.body);
      // Response header names come back lowercased and filtered: ETag and Retry-After are kept,
      // X-Internal is dropped.
      assertEquals("e1", r.headers.get("etag"));
      assertFalse(r.headers.containsKey("x-internal"));
      RecordedRequest recorded = server.takeRequest();
      assertEquals("identity", recorded.getHeader("Accept-Encoding"));
      assertEquals("application/json", recorded.getHeader("Accept"));
      assertEquals(0, recorded.getBodySize());
      assertEquals("0", send(get(in.url)).headers.get("retry-after"));
      // The 302 is returned as is, with an empty body, rather than followed.
      Result redirect = send(get(in.url));
      assertEquals(302, redirect.status);
      assertEquals("", redirect.body);
      // Compressed bodies, non-text types and bodies one character past MAX_RESPONSE each end in
      // an IOException.
      for (String refused : new String[] {"Compressed responses unavailable", "Expected UTF-8 text response", "Response exceeds 128 KiB"}) {
        assertEquals(refused, assertThrows(IOException.class, () -> send(get(in.url))).getMessage());
      }
      // Six queued responses and six requests show that no redirect was followed and no refused
      // response was retried.
      assertEquals(6, server.getRequestCount());
    }
  }

  static MockResponse text(String type, String body) {
    return new MockResponse().setHeader("Content-Type", type).setBody(body);
  }

  /**
   * Builds a throwaway Job around a fresh grant and Outcome, and pins the client to the loopback
   * address the server listens on.
   */
  static Result send(Input in) throws Exception {
    Job job = new Job("j", grant("l", 1), new Outcome());
    return sendWithClient(in, job, pinnedClient(InetAddress.getLoopbackAddress()));
  }
}
