/*
 * Capacitor plugin that connects web-side miniapp networking calls to a native
 * MiniAppNetworkEngine that is shared by every call on this plugin instance. The install and
 * request methods first confirm that the WebView can isolate miniapps. They then turn the call's
 * JSON into the engine's Grant or Input objects and hand them to the engine. A request is answered
 * later, through the engine's Completion callback. The cancel, release and revoke methods pass
 * identifiers straight through to the engine. All errors go through reject, which keeps engine
 * failure codes and turns every other error into a generic not-dispatched error.
 */
package com.ralsatix.app;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@CapacitorPlugin(name = "MiniAppNetwork")
public class MiniAppNetworkPlugin extends Plugin {
    /**
     * This one engine holds state for every scope and launch that the plugin serves, and
     * handleOnDestroy closes it.
     */
    private final MiniAppNetworkEngine engine = new MiniAppNetworkEngine();

    private boolean isolated(PluginCall call) {
        // Isolation is available only when the WebView is a KelvinWebView and that WebView reports
        // support for the current legacy-bridge setting; any other WebView type counts as
        // unsupported.
        boolean ready = getBridge().getWebView() instanceof KelvinWebView && ((KelvinWebView) getBridge().getWebView()).canIsolateMiniApps(getBridge().getConfig().isUsingLegacyBridge());
        // The call is rejected here, so callers only return on false and must not reject it a
        // second time.
        if (!ready) call.reject("Update this app or WebView to use native miniapp networking", "network_unsupported");
        return ready;
    }

    private static List<String> strings(JSONArray values, int limit) throws Exception {
        // A null array or one longer than limit is refused outright. For example, with a limit of
        // 2, a permissions list of three entries fails even if it contains network. An empty array
        // gives an empty list.
        if (values == null || values.length() > limit) throw new Exception("Invalid native network metadata");
        var output = new ArrayList<String>();
        for (var i = 0; i < values.length(); i++) {
            Object value = values.get(i);
            if (!(value instanceof String)) throw new Exception("Invalid network metadata");
            output.add((String) value);
        }
        return output;
    }

    private void reject(PluginCall call, Exception error) {
        // Engine failures pass on their own message, code and HTTP-style status. JSON lookup
        // errors and local validation errors become network_not_dispatched instead, so the web
        // side knows nothing was sent.
        if (error instanceof MiniAppNetworkEngine.Failure) {
            var failure = (MiniAppNetworkEngine.Failure) error;
            var details = new JSObject();
            details.put("status", failure.status);
            call.reject(failure.getMessage(), failure.code, failure, details);
        } else {
            call.reject("Native network validation failed; no request was dispatched", "network_not_dispatched");
        }
    }

    @PluginMethod
    public void install(PluginCall call) {
        if (!isolated(call)) return;
        try {
            var authorization = call.getObject("authorization");
            // A missing schemaVersion or mode makes the getter throw, and that also ends in the
            // generic not-dispatched rejection.
            if (authorization == null || authorization.getInt("schemaVersion") != 1 || !"client-direct".equals(authorization.getString("mode")) || !strings(authorization.getJSONArray("permissions"), 2).contains("network")) throw new Exception("Invalid authorization");
            var grant = new MiniAppNetworkEngine.Grant();
            grant.scope = call.getString("scopeId");
            grant.account = call.getString("account");
            grant.app = authorization.getString("appId");
            grant.launch = authorization.getString("launchId");
            grant.version = authorization.getString("versionId");
            grant.revision = authorization.getLong("revision");
            grant.issued = authorization.getLong("issuedAt");
            grant.expires = authorization.getLong("expiresAt");
            // When lifetimeMs is absent it defaults to 0 instead of throwing.
            grant.lifetimeMs = call.getData().optLong("lifetimeMs", 0L);
            // Each list has its own cap: 8 origins, 64 hosts, 8192 addresses and 8 credentials.
            grant.origins = strings(authorization.getJSONArray("networkOrigins"), 8);
            grant.hosts = strings(authorization.getJSONArray("protectedHosts"), 64);
            grant.ips = strings(authorization.getJSONArray("protectedAddresses"), 8192);
            grant.credentials = strings(call.getArray("blockedCredentials"), 8);
            engine.install(grant);
            call.resolve();
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void request(PluginCall call) {
        if (!isolated(call)) return;
        try {
            var request = call.getObject("request");
            if (request == null) throw new Exception("Missing request");
            var native_request = new MiniAppNetworkEngine.Input();
            native_request.url = request.getString("url");
            native_request.method = request.optString("method", "GET");
            native_request.body = request.has("body") ? request.getString("body") : null;
            JSONObject headers = request.optJSONObject("headers");
            if (headers != null) {
                Iterator<?> keys = headers.keys();
                while (keys.hasNext()) {
                    String name = (String) keys.next();
                    Object value = headers.get(name);
                    // Header values must already be strings, so a numeric or boolean value rejects
                    // the whole request before the engine sees it.
                    if (!(value instanceof String)) throw new Exception("Invalid header");
                    native_request.headers.put(name, (String) value);
                }
            }
            // The callback may run after this method returns, and it alone settles the call when
            // validation succeeds.
            engine.request(call.getString("scopeId"), call.getString("launchId"), call.getString("appId"), call.getString("requestId"), native_request, new MiniAppNetworkEngine.Completion() {
                @Override public void success(MiniAppNetworkEngine.Result result) {
                    var response = new JSObject();
                    response.put("status", result.status);
                    response.put("headers", new JSONObject(result.headers));
                    response.put("body", result.body);
                    call.resolve(response);
                }
                // The qualified this makes the call go to the plugin's reject, which maps the
                // failure's code and status.
                @Override public void failed(MiniAppNetworkEngine.Failure failure) { MiniAppNetworkPlugin.this.reject(call, failure); }
            });
        } catch (Exception error) {
            reject(call, error);
        }
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Unlike install and request, this method and the two after it skip the isolation check
        // and always resolve.
        engine.cancel(call.getString("scopeId"), call.getString("requestId"));
        call.resolve();
    }

    @PluginMethod
    public void release(PluginCall call) {
        engine.release(call.getString("scopeId"), call.getString("launchId"));
        call.resolve();
    }

    @PluginMethod
    public void revoke(PluginCall call) {
        // When revision is absent, 0 is passed.
        engine.revoke(call.getString("scopeId"), call.getString("appId"), call.getData().optLong("revision", 0L));
        call.resolve();
    }

    @Override protected void handleOnDestroy() { engine.close(); }
}
