/*
 * Drives the MiniAppNetwork plugin through a started TestPage in the way a page would. A launch's
 * authorization is installed first, then request, cancel, release and revoke calls are issued, and
 * each test checks the status and code carried in the rejection's data. The payload helpers share
 * scope s1 and app app1, so a request lines up with an install only when their launch ids match.
 * One test replaces the plugin's private engine with one whose resolver blocks, which keeps a
 * request pending long enough for cancel and release to end it.
 */
package com.ralsatix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.getcapacitor.JSObject;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MiniAppNetworkPluginTest {
  /** The page's install call; numbers that fit an int, as the page's JSON gives them. */
  static JSObject install(String launch, int revision, int lifetimeMs) {
    // issuedAt and expiresAt come from one clock reading, so the authorization always spans
    // exactly 60 000 ms, and the tests ask for lifetimes on either side of that span.
    long now = System.currentTimeMillis();
    // Each field the install call checks is filled in here, so a test can break one field
    // (schemaVersion, lifetime) and see that refusal alone; protectedHosts takes
    // MiniAppNetworkEngine.PLATFORM as it stands.
    JSObject authorization = TestPage.json("schemaVersion", 1, "mode", "client-direct",
        "permissions", new JSONArray(Arrays.asList("network")), "appId", "app1",
        "launchId", launch, "versionId", "v1", "revision", revision,
        "issuedAt", now, "expiresAt", now + 60_000,
        "networkOrigins", new JSONArray(Arrays.asList("https://api.author.example")),
        "protectedHosts", new JSONArray(MiniAppNetworkEngine.PLATFORM),
        "protectedAddresses", new JSONArray(Arrays.asList("::1")));
    // scopeId s1 here must match the scope sent by request, cancel, release and revoke, which all
    // use s1.
    return TestPage.json("scopeId", "s1", "account", "acct", "authorization", authorization,
        "lifetimeMs", lifetimeMs, "blockedCredentials", new JSONArray(Arrays.asList("platform-token")));
  }

  /**
   * Only the launch id and request id vary, so a request reaches a grant only when its launch was
   * installed and not released.
   */
  static JSObject request(String launch, String id) {
    return TestPage.json("scopeId", "s1", "launchId", launch, "appId", "app1", "requestId", id,
        "request", TestPage.json("url", "https://api.author.example/v1/items", "method", "GET"));
  }

  /** Puts an engine with the given resolver into the started plugin, sending as the app does. */
  static void resolveWith(TestPage page, MiniAppNetworkEngine.Resolver resolver) throws Exception {
    // The plugin keeps its engine in a private field, so it is swapped by reflection after start;
    // the sender stays MiniAppNetworkEngine::send and only name resolution changes.
    Field field = MiniAppNetworkPlugin.class.getDeclaredField("engine");
    field.setAccessible(true);
    field.set(page.bridge.getPlugin("MiniAppNetwork").getInstance(),
        new MiniAppNetworkEngine(resolver, MiniAppNetworkEngine::send));
  }

  /** A call that resolves, with or without data. */
  static void accepted(TestPage.Reply reply) {
    reply.ok();
  }

  static JSObject data(TestPage.Reply reply) {
    // Refusals put their status under error.data; a refusal without data gives null here, which
    // the schema case asserts.
    return reply.await().error.getJSObject("data");
  }

  @Test
  public void installAcceptsAValidAuthorizationAndRefusesWithStatus() {
    TestPage page = TestPage.start();
    accepted(page.call("MiniAppNetwork", "install", install("l1", 1, 30_000)));

    // A 61 000 ms lifetime exceeds the 60 000 ms between issuedAt and expiresAt, so the install is
    // refused with 403.
    TestPage.Reply tooLong = page.call("MiniAppNetwork", "install", install("l2", 1, 61_000));
    assertEquals(403, data(tooLong).getInteger("status").intValue());

    JSObject badSchema = install("l3", 1, 30_000);
    // schemaVersion 2 is refused with no data object, but the refusal still carries the
    // network_not_dispatched code.
    badSchema.put("authorization", badSchema.getJSObject("authorization").put("schemaVersion", 2));
    TestPage.Reply invalid = page.call("MiniAppNetwork", "install", badSchema);
    assertNull(data(invalid));
    assertEquals("network_not_dispatched", invalid.error.getString("code"));
  }

  @Test
  public void requestToAHostResolvingToThisMachineIsRefused() throws Exception {
    TestPage page = TestPage.start();
    // test-hosts points api.author.example and the platform relays at this machine.
    accepted(page.call("MiniAppNetwork", "install", install("l1", 1, 30_000)));
    TestPage.Reply reply = page.call("MiniAppNetwork", "request", request("l1", "r1"));
    assertEquals(403, data(reply).getInteger("status").intValue());
    assertEquals("Private, local and platform network targets are blocked", reply.error.getString("message"));
    assertEquals("network_not_dispatched", reply.error.getString("code"));
  }

  @Test
  public void cancelReleaseAndRevokeEndTheirRequestsAndGrants() throws Exception {
    TestPage page = TestPage.start();
    CountDownLatch never = new CountDownLatch(1);
    // The latch is never counted down, so resolving blocks and request r1 stays pending until
    // cancel or release ends it.
    resolveWith(page, h -> {
      never.await();
      return Arrays.asList();
    });
    accepted(page.call("MiniAppNetwork", "install", install("l1", 1, 30_000)));
    TestPage.Reply pending = page.call("MiniAppNetwork", "request", request("l1", "r1"));
    accepted(page.call("MiniAppNetwork", "cancel", TestPage.json("scopeId", "s1", "requestId", "r1")));
    // Cancelling a pending request ends it with 499 instead of letting it reach the network.
    assertEquals(499, data(pending).getInteger("status").intValue());
    assertEquals("network_not_dispatched", pending.error.getString("code"));

    pending = page.call("MiniAppNetwork", "request", request("l1", "r2"));
    // release drops launch l1: the pending r2 ends with 499, and a later request on l1 finds no
    // authorization.
    accepted(page.call("MiniAppNetwork", "release", TestPage.json("scopeId", "s1", "launchId", "l1")));
    assertEquals(499, data(pending).getInteger("status").intValue());
    TestPage.Reply afterRelease = page.call("MiniAppNetwork", "request", request("l1", "r3"));
    assertEquals("Runtime network authorization is unavailable", afterRelease.await().error.getString("message"));

    // A new launch l2 at revision 2 gives revoke a grant to end; revoke names the app and
    // revision, not the launch.
    accepted(page.call("MiniAppNetwork", "install", install("l2", 2, 30_000)));
    accepted(page.call("MiniAppNetwork", "revoke", TestPage.json("scopeId", "s1", "appId", "app1", "revision", 2)));
    // After revoke, a request on l2 gets 403, and reinstalling the same launch and revision is
    // refused as revoked.
    assertEquals(403, data(page.call("MiniAppNetwork", "request", request("l2", "r4"))).getInteger("status").intValue());
    TestPage.Reply again = page.call("MiniAppNetwork", "install", install("l2", 2, 30_000)).await();
    assertEquals("Runtime was revoked", again.error.getString("message"));
  }
}
