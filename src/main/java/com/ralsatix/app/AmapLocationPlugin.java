/*
 * A Capacitor plugin that gets a single location from the AMap SDK after the user agrees to the
 * SDK privacy terms, and reports WGS-84 coordinates. Every state change runs on the main thread
 * through onMain. Each request becomes a Pending object, and at most one Pending is held in active
 * at a time. A Pending goes from start to an optional consent dialog (askConsent, then decide),
 * then to locate and finally accept, with a posted timeout racing them. Every exit goes through
 * AmapLocationRequest.finish, which runs cleanup exactly once; cleanup clears active, the dialog
 * and the SDK client. Consent is stored in SharedPreferences, and recently cancelled request ids
 * are remembered so that a late start for one of them is refused.
 */
package com.ralsatix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationClient;
import com.amap.api.location.AMapLocationClientOption;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

@CapacitorPlugin(name = "AmapLocation")
public class AmapLocationPlugin extends Plugin {
    private static final String PRIVACY_URL = "https://lbs.amap.com/pages/privacy/";
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Request ids mapped to the monotonic nanos when they were cancelled. The map keeps insertion
     * order, so the first key is the oldest; re-cancelling an id refreshes its time but keeps its
     * place.
     */
    private final Map<String, Long> cancelled = new LinkedHashMap<>();
    private Pending active;
    private boolean paused;
    private boolean destroyed;
    /**
     * Set once the SDK has been told the user agreed, so a later denial also revokes that
     * agreement even when the stored consent is not granted.
     */
    private boolean privacyInitialized;

    @PluginMethod
    public void getStatus(PluginCall call) {
        onMain(() -> {
            JSObject value = consentResult();
            value.put("configured", configured());
            call.resolve(value);
        });
    }

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        enqueue(call, false);
    }

    @PluginMethod
    public void requestConsent(PluginCall call) {
        enqueue(call, true);
    }

    @PluginMethod
    public void setConsent(PluginCall call) {
        onMain(() -> {
            // Only an explicit false is accepted here; true or a missing value is rejected, so
            // consent can be granted only through the dialog.
            if (!Boolean.FALSE.equals(call.getBoolean("granted"))) {
                reject(call, "location-consent-interaction-required");
                return;
            }

            // Read before the preference is overwritten, because the write below would hide
            // whether consent had been granted.
            boolean wasAgreed = "granted".equals(consent()) || privacyInitialized;
            preferences().edit().putString("consent", "denied").apply();
            cancelActive();
            // The SDK is told only if it may have been told yes before and a key is present.
            if (wasAgreed && configured()) {
                try { AMapLocationClient.updatePrivacyAgree(getContext(), false); } catch (RuntimeException | LinkageError ignored) {}
            }
            call.resolve(consentResult());
        });
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // Read on the calling thread, while the check and bookkeeping happen on the main thread.
        String requestId = call.getString("requestId", "");
        onMain(() -> {
            if (!validId(requestId)) {
                reject(call, "location-unavailable");
                return;
            }

            pruneCancelled();
            cancelled.put(requestId, SystemClock.elapsedRealtimeNanos());
            // Caps the map at 64 entries by dropping the oldest, after expired entries have been
            // pruned.
            if (cancelled.size() > 64) cancelled.remove(cancelled.keySet().iterator().next());
            // fail settles the request and runs cleanup, which also clears active.
            if (active != null && active.id.equals(requestId)) active.fail("location-cancelled");
            call.resolve(new JSObject());
        });
    }

    private void enqueue(PluginCall call, boolean consentOnly) {
        // The receive times are taken before the hop to the main thread, so any wait in the main
        // queue counts against the timeout.
        long receivedElapsedNanos = SystemClock.elapsedRealtimeNanos();
        long receivedWallMs = System.currentTimeMillis();
        long timeout = FreshLocationRequest.requestedTimeout(call.getData().opt("timeout"));
        // Falls back to the Capacitor callback id when the caller gives no requestId.
        String requestId = call.getString("requestId", call.getCallbackId());
        onMain(() -> start(call, requestId, receivedElapsedNanos, receivedWallMs, timeout, consentOnly));
    }

    private void start(
        PluginCall call,
        String requestId,
        long receivedElapsedNanos,
        long receivedWallMs,
        long timeout,
        boolean consentOnly
    ) {
        pruneCancelled();
        // A second request while one is active is refused rather than queued.
        if (!validId(requestId) || active != null) {
            reject(call, "location-unavailable");
            return;
        }
        if (paused || destroyed || cancelled.containsKey(requestId)) {
            reject(call, "location-cancelled");
            return;
        }
        if (!configured()) {
            reject(call, "location-amap-unconfigured");
            return;
        }
        // Consent-only requests skip the permission and stored-denial checks, so they can run
        // before permission is granted.
        if (!consentOnly && !finePermission()) {
            reject(call, "location-permission-denied");
            return;
        }

        String currentConsent = consent();
        if (!consentOnly && "denied".equals(currentConsent)) {
            reject(call, "location-amap-consent-denied");
            return;
        }

        Pending pending = new Pending(call, requestId, receivedElapsedNanos, receivedWallMs, timeout, consentOnly);
        // The Pending is made active before the deadline check, so the immediate fail below still
        // goes through cleanup and clears active.
        active = pending;
        long remaining = pending.state.remainingMs(SystemClock.elapsedRealtimeNanos());
        if (remaining <= 0) {
            pending.fail("location-timeout");
            return;
        }
        // The timeout is posted for the time left, not the full timeout, and cleanup removes it.
        main.postDelayed(pending.timeout, remaining);
        // Location starts directly only when consent was already granted; a consent-only request
        // always shows the dialog, and unknown consent shows it too.
        if (!consentOnly && "granted".equals(currentConsent)) pending.locate();
        else pending.askConsent();
    }

    private boolean configured() {
        try {
            ApplicationInfo info = getContext().getPackageManager().getApplicationInfo(getContext().getPackageName(), PackageManager.GET_META_DATA);
            // Configured means a non-blank value under the SDK API key meta-data; any lookup
            // failure counts as not configured.
            String value = info.metaData == null ? null : info.metaData.getString("com.amap.api.v2.apikey");
            return value != null && !value.trim().isEmpty();
        } catch (PackageManager.NameNotFoundException | RuntimeException ignored) {
            return false;
        }
    }

    private boolean finePermission() {
        return ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private SharedPreferences preferences() {
        return getContext().getSharedPreferences("amap_location_privacy_v1", Context.MODE_PRIVATE);
    }

    private String consent() {
        String value = preferences().getString("consent", "unknown");
        // Normalises any other stored value, or a missing one, to "unknown".
        return "granted".equals(value) || "denied".equals(value) ? value : "unknown";
    }

    private JSObject consentResult() {
        JSObject value = new JSObject();
        value.put("consent", consent());
        return value;
    }

    private static boolean validId(String requestId) {
        // An id must be 1 to 128 characters; null and empty are refused.
        return requestId != null && !requestId.isEmpty() && requestId.length() <= 128;
    }

    private void pruneCancelled() {
        // Entries older than 25 seconds on the monotonic clock are dropped.
        long expired = SystemClock.elapsedRealtimeNanos() - 25_000_000_000L;
        Iterator<Map.Entry<String, Long>> iterator = cancelled.entrySet().iterator();
        while (iterator.hasNext()) if (iterator.next().getValue() < expired) iterator.remove();
    }

    private static void reject(PluginCall call, String code) {
        // The code string serves as both the message and the error code.
        call.reject(code, code);
    }

    private void onMain(Runnable action) {
        // Runs inline on the main thread, which keeps the order of calls made there; from other
        // threads it posts to the main looper.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private void cancelActive() {
        if (active != null) active.fail("location-cancelled");
    }

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        onMain(() -> {
            // While paused, current() turns false and start refuses new requests; destroyed is
            // never cleared.
            paused = true;
            cancelActive();
        });
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        onMain(() -> paused = false);
    }

    @Override
    protected void handleOnDestroy() {
        super.handleOnDestroy();
        onMain(() -> {
            destroyed = true;
            cancelActive();
        });
    }

    /**
     * One request's live state; dialog and client are owned here and released only in cleanup.
     */
    private final class Pending {
        final PluginCall call;
        final String id;
        final AmapLocationRequest state;
        final boolean consentOnly;
        final Runnable timeout;
        AlertDialog dialog;
        AMapLocationClient client;

        Pending(
            PluginCall call,
            String id,
            long receivedElapsedNanos,
            long receivedWallMs,
            long timeout,
            boolean consentOnly
        ) {
            this.call = call;
            this.id = id;
            this.consentOnly = consentOnly;
            state = new AmapLocationRequest(
                receivedElapsedNanos,
                receivedWallMs,
                timeout,
                this::cleanup
            );
            // Kept as one Runnable instance so cleanup can remove exactly this posted callback.
            this.timeout = () -> fail("location-timeout");
        }

        /**
         * Every step calls this first: it returns false if this request was replaced, paused or
         * destroyed, and it fails a request whose deadline has passed, so a late callback ends it
         * as a timeout.
         */
        boolean current() {
            if (active != this || paused || destroyed) return false;
            if (!state.isActive(SystemClock.elapsedRealtimeNanos())) {
                fail("location-timeout");
                return false;
            }
            return true;
        }

        void askConsent() {
            if (!current()) return;
            Activity activity = getActivity();
            // Without a live activity the dialog cannot be shown, so the request is cancelled.
            if (activity == null || activity.isFinishing()) {
                fail("location-cancelled");
                return;
            }
            try {
                JSONObject raw = call.getData().optJSONObject("appearance");
                // Passes the appearance object's opt as a lookup, or null when no appearance was
                // given; the grant or deny result goes to decide, and a cancel fails the request.
                dialog = AmapConsentDialog.show(
                    activity,
                    raw == null ? null : raw::opt,
                    call.getString("locale"),
                    PRIVACY_URL,
                    this::decide,
                    () -> fail("location-cancelled")
                );
            } catch (RuntimeException ignored) {
                fail("location-unavailable");
            }
        }

        void decide(boolean granted) {
            if (!current()) return;
            // wasAgreed is computed before the write, as in setConsent.
            boolean wasAgreed = "granted".equals(consent()) || privacyInitialized;
            preferences().edit().putString("consent", granted ? "granted" : "denied").apply();
            if (!granted && wasAgreed) {
                try { AMapLocationClient.updatePrivacyAgree(getContext(), false); } catch (RuntimeException | LinkageError ignored) {}
            }
            // A consent-only request resolves with the stored consent whether it was granted or
            // denied; finish guards against resolving twice.
            if (consentOnly) { if (state.finish()) call.resolve(consentResult()); }
            else if (!granted) fail("location-amap-consent-denied");
            else locate();
        }

        void locate() {
            if (!current()) return;
            if (!finePermission()) {
                fail("location-permission-denied");
                return;
            }
            // beginLocation refuses when consent is not granted, when location has already begun,
            // or after the deadline. The error code is then chosen by whether the request is still
            // live, so an expired request reports a timeout.
            if (!state.beginLocation(
                "granted".equals(consent()),
                SystemClock.elapsedRealtimeNanos()
            )) {
                fail(
                    state.isActive(SystemClock.elapsedRealtimeNanos())
                        ? "location-amap-consent-denied"
                        : "location-timeout"
                );
                return;
            }
            try {
                // The privacy show and agree calls come before the client is built, and
                // privacyInitialized is set as soon as agree succeeds.
                AMapLocationClient.updatePrivacyShow(getContext(), true, true);
                AMapLocationClient.updatePrivacyAgree(getContext(), true);
                privacyInitialized = true;
                AMapLocationClientOption.setLocationProtocol(AMapLocationClientOption.AMapLocationProtocol.HTTPS);
                AMapLocationClientOption options = new AMapLocationClientOption();
                options.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving);
                options.setOnceLocation(true);
                options.setOnceLocationLatest(true);
                options.setWifiScan(true);
                options.setLocationCacheEnable(false);
                options.setCacheCallBack(false);
                options.setLastLocationLifeCycle(0);
                options.setSysNetworkLocEnable(false);
                options.setLBSLocationEnable(true);
                options.setSelfStartServiceEnable(false);
                options.setNoLocReqCgiEnable(false);
                options.setNeedAddress(false);
                options.setMockEnable(false);
                options.setOffset(false);
                // The HTTP timeout is the time left, at least 1 ms, so the SDK stops around the
                // same deadline.
                options.setHttpTimeOut(Math.max(1, state.remainingMs(
                    SystemClock.elapsedRealtimeNanos()
                )));
                client = new AMapLocationClient(getContext().getApplicationContext());
                client.setLocationOption(options);
                // The SDK callback is moved onto the main thread before it touches any state.
                client.setLocationListener(location -> onMain(() -> accept(location)));
                // Checked again because building the client takes time; if the request is no
                // longer current, location is not started.
                if (!current()) return;
                client.startLocation();
            } catch (Exception | LinkageError ignored) {
                fail("location-unavailable");
            }
        }

        void accept(AMapLocation location) {
            if (!current()) return;
            if (location == null || location.getErrorCode() != AMapLocation.LOCATION_SUCCESS) {
                fail("location-unavailable");
                return;
            }

            long receivedWallMs = System.currentTimeMillis();
            long receivedElapsedNanos = SystemClock.elapsedRealtimeNanos();
            int type = location.getLocationType();
            boolean mocked = location.isMock();
            // A fix without an accuracy value, or one failing the request's checks (type, mock,
            // range, age), is refused.
            if (
                !location.hasAccuracy() || !state.accepts(
                    type,
                    mocked,
                    location.getLatitude(),
                    location.getLongitude(),
                    location.getAccuracy(),
                    location.getTime(),
                    receivedWallMs,
                    receivedElapsedNanos
                )
            ) {
                fail("location-unavailable");
                return;
            }

            String rawType = location.getCoordType();
            double[] wgs = AmapCoordinates.toWgs84(location.getLatitude(), location.getLongitude(), rawType);
            if (wgs == null) {
                fail("location-unavailable");
                return;
            }

            JSObject coords = new JSObject();
            coords.put("latitude", wgs[0]);
            coords.put("longitude", wgs[1]);
            coords.put("accuracy", location.getAccuracy());
            JSObject result = new JSObject();
            result.put("timestamp", location.getTime());
            result.put("coords", coords);
            result.put("source", "amap");
            result.put("provider", "amap");
            result.put("locationType", type);
            result.put("coordinateType", "WGS84");
            result.put("originalCoordinateType", rawType);
            // Always false, because accepts has already refused mocked fixes.
            result.put("mocked", false);
            // Never negative, because accepts requires the fix time to be no later than the
            // receive time.
            result.put("ageMs", receivedWallMs - location.getTime());
            result.put("ageSource", "timestamp");
            if (state.finish()) call.resolve(result);
        }

        void fail(String code) {
            // Ignored once the request has settled, so a timeout, a cancel and a late callback
            // cannot reject twice.
            if (state.finish()) reject(call, code);
        }

        void cleanup() {
            // The timeout runnable is removed first so it cannot fire after the request has
            // settled.
            main.removeCallbacks(timeout);
            if (active == this) active = null;
            if (dialog != null) {
                // The cancel listener is detached before dismissing, so dismissing cannot send a
                // cancel back into this request.
                dialog.setOnCancelListener(null);
                try { dialog.dismiss(); } catch (RuntimeException ignored) {}
                dialog = null;
            }
            // The field is cleared before stopping, and stopLocation and onDestroy are each
            // guarded separately, so a failure in one still lets the other run.
            AMapLocationClient current = client;
            client = null;
            if (current != null) {
                try { current.stopLocation(); } catch (RuntimeException ignored) {}
                try { current.onDestroy(); } catch (RuntimeException ignored) {}
            }
        }
    }
}
