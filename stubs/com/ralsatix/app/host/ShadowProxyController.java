package com.ralsatix.app.host;

import androidx.webkit.ProxyConfig;
import androidx.webkit.ProxyController;

import java.util.concurrent.Executor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's proxy override: it records the override that is in force
 * and runs the listener on the given executor.
 */
@Implements(ProxyController.class)
public class ShadowProxyController {
  private static final Recorder INSTANCE = new Recorder();

  @Implementation
  public static ProxyController getInstance() {
    // This stub always hands out the recorder, unlike androidx, which throws
    // UnsupportedOperationException when the WebView provider lacks PROXY_OVERRIDE.
    return INSTANCE;
  }

  /** The override in force, or null once cleared. */
  public static ProxyConfig override() {
    return INSTANCE.config;
  }

  private static final class Recorder extends ProxyController {
    private volatile ProxyConfig config;

    @Override
    public void setProxyOverride(ProxyConfig proxyConfig, Executor executor, Runnable listener) {
      config = proxyConfig;
      executor.execute(listener);
    }

    @Override
    public void clearProxyOverride(Executor executor, Runnable listener) {
      config = null;
      executor.execute(listener);
    }
  }
}
