/*
 * Exposes background features to the web page as a Capacitor plugin and sends native events back
 * to it. On load it sets a CallAudioRouter listener that re-emits route changes as callRoute
 * events, and it checks the launching intent for a notification route. handleOnNewIntent repeats
 * that check for later intents, and destroy clears the listener. The plugin methods pass page
 * arguments to RelayBackgroundConnection, KeepAliveService, Badges, CallService and
 * CallAudioRouter and resolve with what those return. startCall resolves later, from CallService's
 * callback, not within the method itself.
 */
package com.ralsatix.app;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

/**
 * The page's side of the background parts: the relay connection and its service, the app badge,
 * the route of a tapped notification, and the voice-call service with its audio route.
 */
@CapacitorPlugin(name = "KeepAlive")
public class KeepAlivePlugin extends Plugin {

    @Override
    public void load() {
        // The router's listener is set statically and is cleared again in handleOnDestroy, so a
        // destroyed plugin receives no further route events.
        CallAudioRouter.setListener((route, reason, speakerOn, expectedRoute) -> {
            JSObject ev = new JSObject();
            ev.put("route", route);
            ev.put("reason", reason);
            ev.put("speakerOn", speakerOn);
            ev.put("expectedRoute", expectedRoute);
            notifyListeners("callRoute", ev);
        });
        // A cold start from a tapped notification carries its route on the launching intent, which
        // handleOnNewIntent never receives.
        if (getActivity() != null) deliverRoute(getActivity().getIntent());
    }

    @Override
    protected void handleOnNewIntent(Intent intent) {
        super.handleOnNewIntent(intent);
        deliverRoute(intent);
    }

    @Override
    protected void handleOnDestroy() {
        CallAudioRouter.setListener(null);
    }

    /** Hands the route that Alerts put on a tapped notification to the page, once. */
    private void deliverRoute(Intent intent) {
        if (intent == null) return;
        String route = intent.getStringExtra("ralsatix_route");
        // An intent without a route, such as a plain launcher start, produces no event.
        if (route == null || route.isEmpty()) return;
        JSObject ev = new JSObject();
        ev.put("route", route);
        ev.put("recipient", intent.getStringExtra("ralsatix_recipient"));
        // Removing the extras means a later look at the same intent finds nothing, so each route
        // reaches the page only once.
        intent.removeExtra("ralsatix_route");
        intent.removeExtra("ralsatix_recipient");
        // Retained until the page listens, as a launch route arrives before the page is loaded.
        notifyListeners("notificationRoute", ev, true);
    }

    @PluginMethod
    public void configure(PluginCall call) {
        // Passes the page's settings straight through; muted, labels and names arrive as null when
        // the page omits them.
        RelayBackgroundConnection.get(getContext()).configure(
            call.getString("url"),
            call.getString("api"),
            call.getString("token"),
            call.getString("self"),
            call.getArray("muted", null),
            call.getObject("labels", null),
            call.getObject("names", null));
        // Resolves as soon as the settings are handed over, without waiting for any connection.
        call.resolve();
    }

    @PluginMethod
    public void start(PluginCall call) {
        Context context = getContext();
        // Only requests the start; the call resolves without waiting for the service to run.
        ContextCompat.startForegroundService(context, new Intent(context, KeepAliveService.class));
        call.resolve();
    }

    @PluginMethod
    public void stop(PluginCall call) {
        Context context = getContext();
        context.stopService(new Intent(context, KeepAliveService.class));
        call.resolve();
    }

    @PluginMethod
    public void setBadge(PluginCall call) {
        // A missing count sets the badge to 0.
        Badges.set(getContext(), call.getInt("count", 0));
        call.resolve();
    }

    @PluginMethod
    public void startCall(PluginCall call) {
        Context context = getContext();
        String name = call.getString("name", "");
        // startedAt is read from the raw data as a long, since epoch milliseconds exceed an int;
        // it defaults to the current time.
        long startedAt = call.getData().optLong("startedAt", System.currentTimeMillis());
        // The callback resolves this call later with started, mic and code. beginStart returns the
        // ticket for this start and any earlier start it displaced.
        CallService.Begun begun = CallService.beginStart((started, mic, code) -> {
            JSObject ret = new JSObject();
            ret.put("started", started);
            ret.put("mic", mic);
            ret.put("code", code);
            call.resolve(ret);
        });
        // The superseded start's caller is answered here, as beginStart hands it back unanswered.
        if (begun.previous != null) begun.previous.onResult(false, false, "superseded");
        try {
            // The ticket goes into the start intent along with the name and start time.
            ContextCompat.startForegroundService(context, CallService.startIntent(context, name, startedAt, begun.ticket));
        } catch (RuntimeException e) {
            CallService.cancelStart(begun.ticket);
            JSObject ret = new JSObject();
            ret.put("started", false);
            ret.put("mic", false);
            ret.put("code", e.getClass().getSimpleName());
            call.resolve(ret);
        }
    }

    @PluginMethod
    public void heartbeat(PluginCall call) {
        JSObject ret = new JSObject();
        // running is whatever CallService.heartbeat reports.
        ret.put("running", CallService.heartbeat());
        call.resolve(ret);
    }

    @PluginMethod
    public void stopCall(PluginCall call) {
        JSObject ret = new JSObject();
        // reason defaults to page when the page gives none.
        ret.put("running", CallService.requestStop(getContext(), call.getString("reason", "page")));
        call.resolve(ret);
    }

    @PluginMethod
    public void setSpeaker(PluginCall call) {
        // speakerOn defaults to false; the result's fields are copied to the page as they are,
        // error included.
        CallAudioRouter.Result result = CallAudioRouter.apply(getContext(), call.getBoolean("speakerOn", false));
        JSObject ret = new JSObject();
        ret.put("applied", result.applied);
        ret.put("route", result.route);
        ret.put("want", result.want);
        ret.put("error", result.error);
        call.resolve(ret);
    }
}
