/*
 * Turns WebView console errors into short fixed-format log keys. The constructor records the
 * loaded page's origin and an allowlist of bundled script names, and sanitize accepts only fatal
 * messages whose source URL shares that origin and points at an allowlisted /assets/ script or at
 * the entry page. Matching messages are rebuilt from known tokens rather than copied, and each key
 * is returned once, up to a cap; duplicates and everything else yield null.
 */
package com.ralsatix.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Creates WebView diagnostics without exposing live URLs or diagnostic text.
 * Only fatal errors from same-origin bundled assets are reported, reduced to a
 * known shape and asset line before reaching logcat.
 */
final class WebViewErrorLog {
  static final String TAG = "RalsaTixWebError";
  /**
   * Counts distinct keys: after 16 have been emitted, every later call returns null.
   */
  private static final int MAX_ERRORS = 16;
  /**
   * A flat file name ending in .js with no slash, so "index-a1b2.js" matches but "chunks/a.js"
   * does not.
   */
  private static final Pattern ASSET = Pattern.compile("[A-Za-z0-9][A-Za-z0-9._-]{0,159}\\.js");
  private static final Pattern COORDINATE = Pattern.compile("[0-9]{1,9}");
  private static final String[] KINDS =
      new String[] { "SyntaxError", "ReferenceError", "TypeError", "RangeError" };

  /**
   * Null when the loaded URL fails parse, which makes sanitize return null on every call.
   */
  private final URI local;
  private final Set<String> assets = new HashSet<String>();
  private final Set<String> emitted = new HashSet<String>();

  WebViewErrorLog(String loadedUrl, String[] bundledAssets) {
    this.local = parse(loadedUrl);
    if (bundledAssets == null) return;
    for (String name : bundledAssets) if (validAsset(name)) assets.add(name);
  }

  /**
   * Rejects URLs with userinfo and never forwards raw diagnostics. Returns null
   * when nothing should be logged or the same entry was already emitted.
   */
  synchronized String sanitize(
      boolean fatal, String associatedUrl, String message, int line) {
    if (!fatal || message == null || local == null || emitted.size() >= MAX_ERRORS) return null;
    URI associated = parse(associatedUrl);
    if (associated == null || !sameOrigin(local, associated)) return null;

    // The raw path keeps percent-escapes, so an escaped asset name won't equal an allowlisted one.
    String path = associated.getRawPath();
    if (("/".equals(path) || "/index.html".equals(path)) &&
        "[mobile-boot] entry-load-failed".equals(message)) {
      return emitted.add("kind=EntryLoadFailed") ? "kind=EntryLoadFailed" : null;
    }
    if (path == null || !path.startsWith("/assets/")) return null;

    String asset = path.substring("/assets/".length());
    if (!validAsset(asset) || !assets.contains(asset)) return null;

    if (message.startsWith("[render-failure] ")) {
      String rest = message.substring("[render-failure] ".length());
      // A limit of -1 keeps trailing empty fields, so "a.js:12:" splits into three parts and fails
      // the coordinate check; "[render-failure] main.js:12:34" with main.js allowlisted yields
      // "kind=ReactRender at=main.js:12:34".
      String[] parts = rest.split(":", -1);
      boolean unknown = rest.equals("unknown");
      if (!unknown && (parts.length != 3 || !assets.contains(parts[0]) ||
          !COORDINATE.matcher(parts[1]).matches() ||
          !COORDINATE.matcher(parts[2]).matches())) return null;
      String key = "kind=ReactRender at=" + rest;
      return emitted.add(key) ? key : null;
    }

    for (String kind : KINDS) {
      String prefix = "Uncaught " + kind + ":";
      if (!message.startsWith(prefix)) continue;

      String safeSuffix = "";
      if (kind.equals("SyntaxError")) {
        String tail = message.substring(prefix.length()).trim();
        // Only these known syntax-error messages are kept, as a token hint.
        if (tail.equals("Unexpected token '='")) safeSuffix = " token=equals";
        else if (tail.equals("Unexpected token '?'")) safeSuffix = " token=question";
        else if (tail.equals("Unexpected token '.'")) safeSuffix = " token=period";
      }
      String key = "kind=" + kind + " asset=" + asset + " line=" + Math.max(0, line) + safeSuffix;
      return emitted.add(key) ? key : null;
    }
    return null;
  }

  private static boolean validAsset(String name) {
    return name != null && ASSET.matcher(name).matches() && !name.contains("..");
  }

  private static URI parse(String raw) {
    if (raw == null || raw.length() > 4096) return null;
    try {
      URI uri = new URI(raw);
      String scheme = uri.getScheme();
      if (uri.getHost() == null || uri.getRawUserInfo() != null) return null;
      if (!"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme)) return null;
      return uri;
    } catch (URISyntaxException ignored) {
      return null;
    }
  }

  private static boolean sameOrigin(URI a, URI b) {
    return a.getScheme().equalsIgnoreCase(b.getScheme()) &&
        a.getHost().equalsIgnoreCase(b.getHost()) && port(a) == port(b);
  }

  private static int port(URI uri) {
    return uri.getPort() >= 0 ? uri.getPort()
        : "https".equalsIgnoreCase(uri.getScheme()) ? 443 : 80;
  }

}
