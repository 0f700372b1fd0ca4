/*
 * Answers a page's position request with a fresh GPS-only fix. getCurrentPosition and cancel move
 * to the main thread, where start registers a Pending under its requestId, posts the remaining
 * timeout and requests GPS updates. The first fix FreshLocationRequest accepts resolves the call;
 * timeout, GPS disable, cancel, pause or destroy reject it. Both outcomes go through
 * state.finish() and act only when it returns true. The pending and cancelled maps and the paused
 * and destroyed flags are touched only on the main thread.
 */
package com.ralsatix.app;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.core.content.ContextCompat;
import androidx.core.location.LocationCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/** 页面请求 → GPS `requestLocationUpdates` 的新鲜定位;非 GPS 来源的定位一律不接受。 */
@CapacitorPlugin(name = "FreshLocation")
public class FreshLocationPlugin extends Plugin {
    /**
     * Cancel records older than 25 seconds are pruned.
     */
    private static final long MAX_CANCEL_AGE_NANOS = 25_000_000_000L;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Map<String, Pending> pending = new HashMap<>();
    // 取消可能早于 start 到达;短时记录让随后的 start 直接以取消返回。
    private final Map<String, Long> cancelled = new LinkedHashMap<>();
    // 只在主线程访问;暂停/销毁时清空所有 pending。
    private boolean paused;
    private boolean destroyed;

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // 收到请求即开始计时:切到主线程前的排队时间也计入超时。
        long requestedAt = SystemClock.elapsedRealtimeNanos();
        // Parsing the JS timeout value is delegated to FreshLocationRequest.requestedTimeout.
        long timeoutMs = FreshLocationRequest.requestedTimeout(call.getData().opt("timeout"));
        // Falls back to the callback id when the page sends no requestId.
        String requestId = call.getString("requestId", call.getCallbackId());
        onMain(() -> start(call, requestId, requestedAt, timeoutMs));
    }

    @PluginMethod
    public void cancel(PluginCall call) {
        // A missing id becomes "", which validId rejects.
        String requestId = call.getString("requestId", "");
        onMain(() -> {
            if (!validId(requestId)) {
                reject(call, "location-unavailable");
                return;
            }
            pruneCancelled();
            cancelled.put(requestId, SystemClock.elapsedRealtimeNanos());
            // LinkedHashMap keeps insertion order, so a 65th entry evicts the oldest record.
            if (cancelled.size() > 64) {
                cancelled.remove(cancelled.keySet().iterator().next());
            }
            Pending active = pending.get(requestId);
            // The active request is rejected with location-cancelled, while the cancel call itself
            // resolves empty.
            if (active != null) active.fail("location-cancelled");
            call.resolve(new JSObject());
        });
    }

    private static boolean validId(String requestId) {
        // Ids must be 1 to 128 characters.
        return requestId != null && !requestId.isEmpty() && requestId.length() <= 128;
    }

    private void pruneCancelled() {
        long cutoff = SystemClock.elapsedRealtimeNanos() - MAX_CANCEL_AGE_NANOS;
        Iterator<Map.Entry<String, Long>> entries = cancelled.entrySet().iterator();
        while (entries.hasNext()) {
            if (entries.next().getValue() < cutoff) entries.remove();
        }
    }

    private void start(PluginCall call, String requestId, long requestedAt, long timeoutMs) {
        pruneCancelled();
        // A duplicate id is rejected, and the existing request is left untouched.
        if (!validId(requestId) || pending.containsKey(requestId)) {
            reject(call, "location-unavailable");
            return;
        }
        if (cancelled.containsKey(requestId)) {
            reject(call, "location-cancelled");
            return;
        }
        // 暂停或已销毁时一切 start 直接拒绝。
        if (paused || destroyed) {
            reject(call, "location-cancelled");
            return;
        }
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            reject(call, "location-permission-denied");
            return;
        }
        LocationManager manager = (LocationManager) getContext()
                .getSystemService(Context.LOCATION_SERVICE);
        if (manager == null) {
            reject(call, "location-unavailable");
            return;
        }
        try {
            if (!manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                reject(call, "location-gps-disabled");
                return;
            }
            // Registered before any failure path, so fail and its cleanup can find it in the map.
            Pending request = new Pending(call, manager, requestId, requestedAt, timeoutMs);
            pending.put(requestId, request);
            // 扣除排队已耗时间后的剩余超时。
            long remainingMs = timeoutMs
                    - (SystemClock.elapsedRealtimeNanos() - requestedAt) / 1_000_000L;
            if (remainingMs <= 0) {
                request.fail("location-timeout");
                return;
            }
            // 排队时间和等待 provider 的时间共用一个总超时。
            main.postDelayed(request.timeout, remainingMs);
            try {
                manager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER, 0, 0, request.listener, Looper.getMainLooper());
            } catch (SecurityException e) {
                request.fail("location-permission-denied");
            } catch (RuntimeException e) {
                request.fail("location-unavailable");
            }
        } catch (SecurityException e) {
            reject(call, "location-permission-denied");
        } catch (RuntimeException e) {
            reject(call, "location-unavailable");
        }
    }

    /**
     * The code string is used as both the message and the code.
     */
    private static void reject(PluginCall call, String code) { call.reject(code, code); }

    private void onMain(Runnable action) {
        // Runs inline when already on the main thread, otherwise posts.
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else main.post(action);
    }

    private void cancelPending() {
        // Iterates over a copy because failing a request can remove it from the map.
        for (Pending request : new ArrayList<>(pending.values())) request.fail("location-cancelled");
    }

    @Override protected void handleOnPause() {
        super.handleOnPause();
        onMain(() -> { paused = true; cancelPending(); });
    }

    @Override protected void handleOnResume() {
        super.handleOnResume();
        // Resume only clears the flag; requests rejected during the pause are not restarted.
        onMain(() -> paused = false);
    }

    @Override protected void handleOnDestroy() {
        super.handleOnDestroy();
        onMain(() -> { destroyed = true; cancelPending(); });
    }

    private final class Pending {
        final PluginCall call;
        final LocationManager manager;
        final String requestId;
        final FreshLocationRequest state;
        final Runnable timeout;
        final LocationListener listener;

        Pending(PluginCall call, LocationManager manager, String requestId,
                long requestedAtNanos, long timeoutMs) {
            this.call = call;
            this.manager = manager;
            this.requestId = requestId;
            this.state = new FreshLocationRequest(requestedAtNanos, timeoutMs, this::cleanup);
            // Posted by start with the remaining time.
            this.timeout = () -> fail("location-timeout");
            this.listener = new LocationListener() {
                @Override public void onLocationChanged(Location location) { accept(location); }
                @Override public void onProviderEnabled(String provider) {}
                @Override public void onProviderDisabled(String provider) {
                    // Only the GPS provider going off ends the request.
                    if (LocationManager.GPS_PROVIDER.equals(provider)) fail("location-gps-disabled");
                }
                @Override public void onStatusChanged(String provider, int status, Bundle extras) {}
            };
        }

        void accept(Location location) {
            // 先检查总超时,连续到来的不合格定位不能无限顺延截止时间。
            long observedAt = SystemClock.elapsedRealtimeNanos();
            if (state.timedOut(observedAt)) {
                fail("location-timeout");
                return;
            }
            // Non-GPS fixes and fixes without accuracy are skipped, and the request keeps waiting.
            if (location == null || !LocationManager.GPS_PROVIDER.equals(location.getProvider())
                    || !location.hasAccuracy()) return;
            long fixNanos = location.getElapsedRealtimeNanos();
            // Freshness and accuracy checks are delegated to FreshLocationRequest.accepts.
            if (!state.accepts(location.getLatitude(), location.getLongitude(), location.getAccuracy(),
                    fixNanos, observedAt)) return;
            JSObject coords = new JSObject();
            coords.put("latitude", location.getLatitude());
            coords.put("longitude", location.getLongitude());
            coords.put("accuracy", location.getAccuracy());
            JSObject result = new JSObject();
            result.put("timestamp", location.getTime());
            result.put("coords", coords);
            result.put("source", "gps");
            result.put("provider", location.getProvider());
            result.put("mocked", LocationCompat.isMock(location));
            result.put("ageMs", FreshLocationRequest.ageMs(fixNanos, observedAt));
            // A fix that arrives after the request is settled does not resolve it again.
            if (state.finish()) call.resolve(result);
        }

        void fail(String code) { if (state.finish()) reject(call, code); }

        void cleanup() {
            main.removeCallbacks(timeout);
            pending.remove(requestId);
            // Exceptions from removeUpdates are swallowed, so cleanup always finishes.
            try { manager.removeUpdates(listener); } catch (RuntimeException ignored) {}
        }
    }
}
