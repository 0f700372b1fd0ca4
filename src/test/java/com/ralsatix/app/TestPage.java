/*
 * Plays the page's side of the bridge under Robolectric. start fully sets up MainActivity. call
 * invokes a plugin method with a PluginCall whose answers reach a private MessageHandler, which
 * routes each answer by callback id to the call's Reply. A Reply keeps successes in order plus any
 * error, and await runs the main looper until enough have come.
 */
package com.ralsatix.app;

import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.os.Looper;
import android.webkit.WebView;

import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

/** The page's side in tests: starts MainActivity as the launcher does and calls plugins. */
final class TestPage {
  final ActivityController<MainActivity> controller;
  final MainActivity activity;
  final Bridge bridge;
  private final MessageHandler handler;
  /**
   * Copy-on-write, so the handler can iterate while the test thread appends.
   */
  private final List<Reply> replies = new CopyOnWriteArrayList<>();

  private TestPage(ActivityController<MainActivity> controller) {
    this.controller = controller;
    this.activity = controller.get();
    this.bridge = activity.getBridge();
    // A plain WebView, so that the handler leaves KelvinWebView unmarked.
    this.handler =
        new MessageHandler(bridge, new WebView(RuntimeEnvironment.getApplication()), null) {
          @Override
          public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
            // Callback ids are unique within a page, so at most one Reply matches, and an answer
            // for an unknown id is dropped.
            for (Reply r : replies) if (r.callbackId.equals(call.getCallbackId())) r.add(ok, error);
          }
        };
  }

  static TestPage start() {
    PackageInfo webViewPackage = new PackageInfo();
    webViewPackage.packageName = "com.google.android.webview";
    webViewPackage.versionName = "120.0.6099.230";
    // Set before the activity is built, so startup code that reads the current WebView package
    // finds this one.
    ShadowWebView.setCurrentWebViewPackage(webViewPackage);
    // setup() runs create, start, postCreate, resume and visible, so the bridge exists when the
    // constructor reads it.
    return new TestPage(Robolectric.buildActivity(MainActivity.class).setup());
  }

  /** Calls a plugin method as the page does, on this thread. */
  Reply call(String plugin, String method, JSObject data) {
    // Ids run cb0, cb1 and so on from the list size, which only grows.
    Reply reply = new Reply("cb" + replies.size());
    // Added before invoke, since a plugin may answer inside invoke itself.
    replies.add(reply);
    try {
      bridge.getPlugin(plugin).invoke(method,
          new PluginCall(handler, plugin, reply.callbackId, method, data == null ? new JSObject() : data));
    } catch (Exception e) {
      throw new AssertionError(e);
    }
    return reply;
  }

  /** Listens to a plugin's event; each event is one success of the returned reply. */
  Reply listen(String plugin, String event) {
    return call(plugin, "addListener", json("eventName", event));
  }

  static JSObject json(Object... pairs) {
    JSObject o = new JSObject();
    for (int i = 0; i < pairs.length; i += 2) o.put((String) pairs[i], pairs[i + 1]);
    return o;
  }

  /** What a call answered: its successes, in order, and its error. */
  static final class Reply {
    final String callbackId;
    final List<JSObject> results = new CopyOnWriteArrayList<>();
    volatile JSObject error;

    Reply(String callbackId) {
      this.callbackId = callbackId;
    }

    void add(PluginResult ok, PluginResult error) {
      try {
        // resolve() without data sends neither result: it counts as an empty success.
        if (ok != null || error == null) {
          // A success with data is copied through its JSON text into a new JSObject.
          results.add(ok == null ? new JSObject() : JSObject.fromJSONObject(new JSONObject(ok.toString())));
        }
        if (error != null) this.error = JSObject.fromJSONObject(new JSONObject(error.toString()));
      } catch (Exception e) {
        throw new AssertionError(e);
      }
    }

    /** Waits, running the main looper, until the call has answered n times or erred. */
    Reply await(int n) {
      long wallEnd = System.currentTimeMillis() + 10_000;
      // Gives up after 10 s of wall time. Each pass runs tasks queued on the main looper, then
      // sleeps 5 ms so other threads can post their answers.
      while (results.size() < n && error == null && System.currentTimeMillis() < wallEnd) {
        shadowOf(Looper.getMainLooper()).idle();
        try {
          Thread.sleep(5);
        } catch (InterruptedException e) {
          throw new AssertionError(e);
        }
      }
      // An error ends the wait early even with fewer than n successes; callers check error
      // themselves, except through ok().
      if (results.size() < n && error == null) throw new AssertionError("no answer from " + callbackId);
      return this;
    }

    Reply await() {
      return await(1);
    }

    JSObject ok() {
      await();
      if (error != null) throw new AssertionError("rejected: " + error);
      // Always the first success; listeners with several answers use last(), which neither waits
      // nor handles an empty list.
      return results.get(0);
    }

    JSObject last() {
      return results.get(results.size() - 1);
    }
  }
}
