package com.ralsatix.app.host;

import androidx.webkit.WebViewFeature;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's feature list: it answers yes for the features that this
 * stand-in WebView serves (web message listeners, proxy override) and no for the rest.
 */
@Implements(WebViewFeature.class)
public class ShadowWebViewFeature {
  @Implementation
  public static boolean isFeatureSupported(String feature) {
    // This stub gives a fixed answer, unlike androidx, which asks the installed WebView provider.
    return WebViewFeature.WEB_MESSAGE_LISTENER.equals(feature)
        || WebViewFeature.PROXY_OVERRIDE.equals(feature);
  }
}
