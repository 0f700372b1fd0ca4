package com.ralsatix.app.host;

import android.webkit.WebView;

import androidx.webkit.WebViewCompat;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's web message listeners: it keeps each listener by WebView
 * and name, so that a test can post the page's messages to it.
 */
@Implements(WebViewCompat.class)
public class ShadowWebViewCompat {
  private static final Map<WebView, Map<String, WebViewCompat.WebMessageListener>> LISTENERS =
      new HashMap<>();

  @Implementation
  public static void addWebMessageListener(
      WebView webView, String jsObjectName, Set<String> allowedOriginRules,
      WebViewCompat.WebMessageListener listener) {
    // This stub ignores allowedOriginRules, unlike androidx, which exposes the object only to
    // frames whose origin matches a rule.
    LISTENERS.computeIfAbsent(webView, k -> new HashMap<>()).put(jsObjectName, listener);
  }

  @Implementation
  public static void removeWebMessageListener(WebView webView, String jsObjectName) {
    Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(webView);
    if (named != null) named.remove(jsObjectName);
  }

  /** The listener added under that name, or null. */
  public static WebViewCompat.WebMessageListener listener(WebView webView, String jsObjectName) {
    Map<String, WebViewCompat.WebMessageListener> named = LISTENERS.get(webView);
    return named == null ? null : named.get(jsObjectName);
  }
}
