package com.ralsatix.app;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Token-scoped serving authorization. Tokens are fresh SecureRandom draws. Every grant begins
 * allowing nothing; ids are added as responses list them. A grant dies when revoked or once its
 * expiry passes.
 */
final class MediaGrants {
  /** Retention period: 30 minutes. */
  static final long RETAIN_MS = 30 * 60 * 1000L;

  /**
   * Cap on expiring non-export grants; purge revokes the soonest-expiring ones beyond it.
   */
  static final int MAX_RETIRED = 64;

  static final class Grant {
    final String token, kind;
    final long createdAt;
    /**
     * A concurrent set, so ids can be added while other threads check them.
     */
    final Set<Long> ids = Collections.newSetFromMap(
        new ConcurrentHashMap<Long, Boolean>());
    volatile boolean revoked;
    /**
     * Long.MAX_VALUE means the grant never expires until retire() sets a deadline.
     */
    volatile long expiresAt = Long.MAX_VALUE;

    Grant(String token, String kind, long createdAt) {
      this.token = token;
      this.kind = kind;
      this.createdAt = createdAt;
    }
  }

  interface Clock { long now(); }
  interface TokenSource { String next(); }

  private final Map<String, Grant> grants = new ConcurrentHashMap<>();
  private final Clock clock;
  private final TokenSource tokens;

  MediaGrants(Clock clock, TokenSource tokens) {
    this.clock = clock;
    this.tokens = tokens;
  }

  static MediaGrants createDefault() {
    SecureRandom rng = new SecureRandom();
    // 16 random bytes give a 32-character lowercase hex token.
    return new MediaGrants(System::currentTimeMillis, () -> randomHex(rng, 16));
  }

  static String randomHex(SecureRandom rng, int bytes) {
    byte[] buf = new byte[bytes];
    rng.nextBytes(buf);
    StringBuilder s = new StringBuilder(bytes * 2);
    for (byte b : buf) {
      // The high nibble goes first, and & 0xf drops sign extension. For example, byte 0xA7 becomes
      // "a7".
      s.append(Character.forDigit((b >> 4) & 0xf, 16));
      s.append(Character.forDigit(b & 0xf, 16));
    }
    return s.toString();
  }

  Grant create(String kind) {
    // Purging first keeps expired grants and the retired cap from growing with every create.
    purge();
    String token;
    // The token is redrawn until it does not collide with a token already in the map.
    do { token = tokens.next(); } while (grants.containsKey(token));
    if (!MediaRoute.isToken(token)) throw new IllegalStateException("bad token shape");
    Grant g = new Grant(token, kind, clock.now());
    grants.put(token, g);
    return g;
  }

  private boolean alive(Grant g, long now) {
    // Expiry is exclusive: a grant is already dead when now equals expiresAt.
    return g != null && !g.revoked && now < g.expiresAt;
  }

  Grant get(String token) {
    if (token == null) return null;
    Grant g = grants.get(token);
    return alive(g, clock.now()) ? g : null;
  }

  void allow(Grant g, long id) {
    if (g != null) g.ids.add(id);
  }

  /**
   * The serving gate: the token must belong to a live (non-revoked, non-expired) grant, and the
   * id must be allowed by it.
   */
  boolean canServe(String token, long id) {
    if (token == null) return false;
    long now = clock.now();
    Grant g = grants.get(token);
    if (!alive(g, now)) return false;
    return g.ids.contains(id);    // only the token's own listing
  }

  void retire(Grant g, long graceMs) {
    if (g == null) return;
    long deadline = clock.now() + graceMs;
    // A retire never extends a grant. A later, longer grace leaves the earlier deadline in place.
    if (deadline < g.expiresAt) g.expiresAt = deadline;   // already-shorter expiry wins
  }

  void revoke(Grant g) {
    if (g == null) return;
    // The flag is set before removal, so holders of this Grant object also see it as dead.
    g.revoked = true;
    grants.remove(g.token);
  }

  int size() { return grants.size(); }

  /** Is this id in ≥1 non-dead grant right now? */
  boolean isListed(long id) {
    long now = clock.now();
    for (Grant g : grants.values()) if (alive(g, now) && g.ids.contains(id)) return true;
    return false;
  }

  /** Grants with a finite expiry that are not exports count toward the cap. */
  private static boolean retired(Grant g) {
    // Export grants never count toward MAX_RETIRED, even once expiring.
    return g.expiresAt != Long.MAX_VALUE && !"export".equals(g.kind);
  }

  void purge() {
    long now = clock.now();
    int retired = 0;
    for (Iterator<Grant> it = grants.values().iterator(); it.hasNext();) {
      Grant g = it.next();
      if (!alive(g, now)) it.remove();
      else if (retired(g)) retired++;
    }
    // The loop stops at MAX_RETIRED - 1. For example, 64 retired grants lose the one expiring
    // soonest, which leaves room for one more.
    while (retired >= MAX_RETIRED) {
      Grant victim = null;
      for (Grant g : grants.values()) {
        if (!retired(g)) continue;
        if (victim == null
            || g.expiresAt < victim.expiresAt
            || (g.expiresAt == victim.expiresAt && g.createdAt < victim.createdAt)) victim = g;
      }
      if (victim == null) break;
      revoke(victim);
      retired--;
    }
  }

  List<Grant> snapshot() {
    // The list is a copy, but the Grant objects in it are the live, mutable ones.
    return new ArrayList<Grant>(grants.values());
  }
}
