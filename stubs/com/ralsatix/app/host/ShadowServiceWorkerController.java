package com.ralsatix.app.host;

import android.webkit.ServiceWorkerClient;
import android.webkit.ServiceWorkerController;
import android.webkit.ServiceWorkerWebSettings;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the WebView provider's ServiceWorkerController, which Robolectric lacks: it keeps
 * the client that Capacitor installs at start.
 */
@Implements(ServiceWorkerController.class)
public class ShadowServiceWorkerController {
  private static final Controller INSTANCE = new Controller();

  @Implementation
  protected static ServiceWorkerController getInstance() {
    return INSTANCE;
  }

  /** The installed client, or null. */
  public static ServiceWorkerClient client() {
    return INSTANCE.client;
  }

  private static final class Controller extends ServiceWorkerController {
    private ServiceWorkerClient client;

    @Override
    public ServiceWorkerWebSettings getServiceWorkerWebSettings() {
      // This stub gives null, unlike Android, which returns the ServiceWorkerWebSettings for
      // service workers.
      return null;
    }

    @Override
    public void setServiceWorkerClient(ServiceWorkerClient client) {
      this.client = client;
    }
  }
}
