/*
 * A WebView client for a Capacitor bridge that serves a generated stylesheet at /native-window.css
 * on the app's own origin and passes other requests to MediaLibraryCore and then to default
 * handling. The stylesheet sets --glass-status-top to the MiniAppScreen plugin's top inset in
 * pixels and is sent as no-store so each load reads the current value. Subframe navigation is
 * limited by scheme, and the string-URL navigation callback blocks every navigation while the
 * plugin reports an active mini app.
 */
package com.ralsatix.app;

import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeWebViewClient;
import com.getcapacitor.PluginHandle;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

public class MiniAppNavigationClient extends BridgeWebViewClient {
  private final Bridge bridge;

  public MiniAppNavigationClient(Bridge bridge) {
    super(bridge);
    this.bridge = bridge;
  }

  @Override
  public WebResourceResponse shouldInterceptRequest(
      WebView webView, WebResourceRequest request) {
    if ("/native-window.css".equals(request.getUrl().getPath())) {
      Uri appOrigin = Uri.parse(bridge.getLocalUrl());
      // The stylesheet is served only when both scheme and authority match the bridge's local URL;
      // the same path on another origin falls through.
      if (appOrigin.getScheme().equals(request.getUrl().getScheme())
          && appOrigin.getAuthority().equals(request.getUrl().getAuthority())) {
        PluginHandle handle = bridge.getPlugin("MiniAppScreen");
        if (handle != null && handle.getInstance() instanceof MiniAppScreenPlugin) {
          try {
            String css = ":root{--glass-status-top:"
                + ((MiniAppScreenPlugin) handle.getInstance()).documentTopInset()
                + "px}";
            return new WebResourceResponse(
                "text/css",
                "UTF-8",
                200,
                "OK",
                Collections.singletonMap("Cache-Control", "no-store"),
                new ByteArrayInputStream(
                    css.getBytes(StandardCharsets.UTF_8)));
          } catch (InterruptedException ignored) {
            // On interrupt the flag is restored and the request falls through to the later
            // handlers.
            Thread.currentThread().interrupt();
          }
        }
      }
    }
    // A null result lets the request continue to the bridge's default handling.
    WebResourceResponse media = MediaLibraryCore.interceptOrNull(bridge, request);
    if (media != null) {
      return media;
    }
    return super.shouldInterceptRequest(webView, request);
  }

  @Override
  public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
    // Subframe navigations are allowed only for http and https URLs.
    if (request.isForMainFrame()) {
      return super.shouldOverrideUrlLoading(webView, request);
    }
    String scheme = request.getUrl() == null ? null : request.getUrl().getScheme();
    // equalsIgnoreCase also accepts "HTTPS"; a subframe URL with any other scheme, or with no URL
    // at all, returns true and is not loaded.
    return !"https".equalsIgnoreCase(scheme) && !"http".equalsIgnoreCase(scheme);
  }

  @Override
  @Deprecated
  public boolean shouldOverrideUrlLoading(WebView webView, String url) {
    PluginHandle handle = bridge.getPlugin("MiniAppScreen");
    if (handle != null
        && handle.getInstance() instanceof MiniAppScreenPlugin
        && ((MiniAppScreenPlugin) handle.getInstance()).hasActiveMiniApp()) {
      // Returning true stops the WebView from loading the URL while a mini app is active.
      return true;
    }
    return super.shouldOverrideUrlLoading(webView, url);
  }
}
