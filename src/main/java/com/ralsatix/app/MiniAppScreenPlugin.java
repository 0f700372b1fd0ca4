/*
 * Capacitor plugin that controls the activity window for a web-hosted mini app. It manages two
 * layers: a top overlay that draws the page under the status bar, and a leased immersive mode that
 * hides the system bars and locks orientation. load turns the overlay on, and setHeaderChrome
 * configures its colors. acquire starts a lease and apply enters immersive mode; ping keeps the
 * lease alive. The watchdog, release, pause and destroy all undo it through restore, which turns
 * the overlay back on. A global layout listener measures bar and keyboard geometry and passes it
 * to the page as CSS variables, to documentTopInset waiters and as screenChanged events.
 */
package com.ralsatix.app;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.concurrent.CountDownLatch;

@CapacitorPlugin(name = "MiniAppScreen")
public class MiniAppScreenPlugin extends Plugin {

    /**
     * Id of the current lease, or null when no mini app holds the screen; mode is the orientation
     * it asked for.
     */
    private String runId;
    private String mode;
    /**
     * Set by the lifecycle callbacks; apply, the rotation check and configuration events do
     * nothing while it is true.
     */
    private boolean paused;
    /**
     * True from apply's first capture of the window's prior state until restore. It keeps repeated
     * apply calls from saving the immersive settings over the originals.
     */
    private boolean applied;
    private boolean topOverlayApplied;
    /**
     * elapsedRealtime of the last acquire or accepted ping; the watchdog and handleOnResume
     * compare against it.
     */
    private long heartbeat;
    private Runnable rotationCheck;
    /**
     * Window values saved by apply on its first call and put back by restore.
     */
    private int previousOrientation;
    private int previousBehavior;
    private int previousCutoutMode;
    /**
     * Cutout mode saved when the top overlay turns on. publishGlassInset falls back to it, and
     * setTopOverlay(false) reinstates it.
     */
    private int glassCutoutMode;
    /**
     * Navigation bar values saved when the bottom overlay is selected and reinstated when it is
     * deselected.
     */
    private int previousNavigationColor;
    private boolean previousNavigationIcons;
    private boolean previousNavigationContrast;
    private boolean previousStatusContrast;
    /**
     * Status bar color used whenever glass is off; it starts as the window's color at load.
     */
    private int chromeColor;
    private boolean glassRequested;
    private boolean chatRequested;
    /**
     * Passed to setAppearanceLightNavigationBars, where a light appearance means dark icons.
     */
    private boolean darkNavigationIcons;
    private boolean navigationOverlay;
    /**
     * Bar visibility before apply; with no insets available both count as visible, so restore
     * shows them.
     */
    private boolean statusVisible;
    private boolean navVisible;
    /**
     * Lease that expired while paused, kept so handleOnResume can report it once the page is
     * active.
     */
    private String lostRun;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final MiniAppOrientationTransition rotation = new MiniAppOrientationTransition();
    /**
     * Runs every 5000 ms while a lease exists. Once more than 20000 ms pass without a ping, it
     * restores the window, drops the lease and stops rescheduling. Example: with the heartbeat at
     * t, a check at exactly t+20000 still reschedules; the next one expires the lease. While
     * paused, the loss is parked in lostRun instead of being emitted.
     */
    private final Runnable watchdog = new Runnable() { public void run() {
        if (runId == null) return;
        if (SystemClock.elapsedRealtime() - heartbeat > 20000) {
            String previous = runId;
            restore();
            runId = null;
            lostRun = previous;
            if (!paused) {
                emit(previous, "screen-lease-lost");
                lostRun = null;
            }
        } else {
            main.postDelayed(this, 5000);
        }
    }};

    /**
     * Last published top and bottom insets in pixels; -1 forces the first publish.
     */
    private int lastTop = -1;
    private int lastBottom = -1;
    private final int[] webOrigin = new int[2];
    private final int[] parentOrigin = new int[2];
    /**
     * Volatile because documentTopInset reads it on whatever thread is blocked in await, not on
     * the main thread.
     */
    private volatile float measuredTopDp;
    private final ViewTreeObserver.OnGlobalLayoutListener geometryChanged = this::publishGlassInset;
    /**
     * Released by the first publish or by destroy, so documentTopInset waiters cannot wait past
     * the activity's end.
     */
    private final CountDownLatch firstLayout = new CountDownLatch(1);

    @Override
    public void load() {
        chromeColor = getActivity().getWindow().getStatusBarColor();
        setTopOverlay(true);
    }

    /**
     * Blocks until the first inset is published. That publish runs on the main thread, so calling
     * this on the main thread before it would never return.
     */
    float documentTopInset() throws InterruptedException {
        firstLayout.await();
        return measuredTopDp;
    }

    /**
     * Runs on every global layout while the top overlay is on, and directly from setTopOverlay. It
     * adjusts the cutout mode and keyboard margin, then publishes the insets only when they
     * changed.
     */
    @SuppressWarnings("deprecation")
    private void publishGlassInset() {
        WebView web = getBridge().getWebView();
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(web);
        updateNavigationOverlay(insets);
        // A cutout only on the top edge gets short-edges mode so content extends beside it; any
        // other shape uses the saved mode. After changing the mode it returns, because the window
        // lays out again and this listener fires with the new geometry.
        if (topOverlayApplied
                && insets != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            Insets cutout = insets.getInsets(WindowInsetsCompat.Type.displayCutout());
            Window window = getActivity().getWindow();
            WindowManager.LayoutParams attributes = window.getAttributes();
            int cutoutMode = cutout.top > 0 && cutout.left == 0 && cutout.right == 0 && cutout.bottom == 0
                    ? WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                    : glassCutoutMode;
            if (attributes.layoutInDisplayCutoutMode != cutoutMode) {
                attributes.layoutInDisplayCutoutMode = cutoutMode;
                window.setAttributes(attributes);
                return;
            }
        }
        // While the keyboard shows, the bottom margin is how far the parent reaches below the
        // visible area. Example: root 2400, keyboard inset 900, so 1500 visible; a parent at y 0
        // with height 2400 gets a 900 margin. Otherwise the margin is reset to 0.
        if (web.getParent() instanceof View
                && web.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            View parent = (View) web.getParent();
            int keyboard = 0;
            if (topOverlayApplied
                    && insets != null
                    && insets.isVisible(WindowInsetsCompat.Type.ime())) {
                parent.getLocationInWindow(parentOrigin);
                int visible = web.getRootView().getHeight()
                        - insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
                keyboard = Math.max(0, parentOrigin[1] + parent.getHeight() - visible);
            }
            ViewGroup.MarginLayoutParams parameters
                    = (ViewGroup.MarginLayoutParams) web.getLayoutParams();
            if (parameters.bottomMargin != keyboard) {
                parameters.bottomMargin = keyboard;
                web.setLayoutParams(parameters);
            }
        }
        // A pending layout would give a stale position. Skipping leaves lastTop untouched, so the
        // following pass still publishes.
        if (topOverlayApplied && (insets == null || !web.isLaidOut() || web.isLayoutRequested())) return;
        web.getLocationInWindow(webOrigin);
        // Status bar or cutout height minus the WebView's y in the window, clamped at 0. Example:
        // a 96 px bar with the WebView at y 0 gives 96, which is 32 at density 3.
        int inset = topOverlayApplied && insets != null
                ? Math.max(0, insets.getInsets(WindowInsetsCompat.Type.statusBars()
                | WindowInsetsCompat.Type.displayCutout()).top - webOrigin[1])
                : 0;
        // Only with the navigation overlay on and no keyboard: how far the WebView's bottom
        // reaches into the navigation bar. Example: WebView at 0, height 2400, root 2400, bar 144
        // gives 144.
        int bottom = navigationOverlay && insets != null && !insets.isVisible(WindowInsetsCompat.Type.ime())
                ? Math.max(
                0,
                webOrigin[1] + web.getHeight() - web.getRootView().getHeight()
                        + insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom
        )
                : 0;
        // Unchanged values skip the JavaScript call, which otherwise would run on every layout
        // pass.
        if (inset == lastTop && bottom == lastBottom) return;
        lastBottom = bottom;
        lastTop = inset;
        // Pixels are divided by density so the CSS values are in density-independent units.
        float dp = inset / web.getResources().getDisplayMetrics().density;
        measuredTopDp = dp;
        firstLayout.countDown();
        getBridge().getWebView().evaluateJavascript(
                "document.documentElement.style.setProperty('--glass-status-top','"
                        + dp
                        + "px');document.documentElement.style.setProperty('--glass-navigation-bottom','"
                        + (bottom / web.getResources().getDisplayMetrics().density)
                        + "px')",
                null
        );
    }

    /**
     * Available on Android Q and later only. The bottom overlay is selected when all of these
     * hold: the top overlay is on, chatBottom was requested, the navigation bar lies only along
     * the bottom edge, and the tappable-element bottom inset is zero.
     */
    private void updateNavigationOverlay(WindowInsetsCompat insets) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        @SuppressWarnings("deprecation")
        boolean selected = topOverlayApplied
                && chatRequested
                && insets != null
                && insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars()
        ).bottom > 0
                && insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars()
        ).left == 0
                && insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.navigationBars()
        ).right == 0
                && insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.tappableElement()
        ).bottom == 0;
        // On a change, the bar's current values are saved before they are overwritten, then flags,
        // color, contrast and icons switch together. Deselecting puts back those saved values.
        if (selected != navigationOverlay) {
            navigationOverlay = selected;
            int flags = decor.getSystemUiVisibility();
            if (selected) {
                previousNavigationColor = window.getNavigationBarColor();
                previousNavigationContrast = window.isNavigationBarContrastEnforced();
                previousNavigationIcons = controller().isAppearanceLightNavigationBars();
            }
            decor.setSystemUiVisibility(
                    selected
                            ? flags | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            : flags & ~View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
            );
            window.setNavigationBarColor(
                    selected ? Color.TRANSPARENT : previousNavigationColor
            );
            window.setNavigationBarContrastEnforced(
                    selected ? false : previousNavigationContrast
            );
            controller().setAppearanceLightNavigationBars(
                    selected ? darkNavigationIcons : previousNavigationIcons
            );
            decor.requestApplyInsets();
        } else if (selected
                && controller().isAppearanceLightNavigationBars() != darkNavigationIcons) {
            controller().setAppearanceLightNavigationBars(darkNavigationIcons);
        }
    }

    /**
     * The flag, cutout and contrast changes and the listener registration happen only when the
     * state actually flips, so the listener is never added twice. The status color and the inset
     * publish run on every call.
     */
    private void setTopOverlay(boolean enabled) {
        Window window = getActivity().getWindow();
        View decor = window.getDecorView();
        if (topOverlayApplied != enabled) {
            topOverlayApplied = enabled;
            int flags = decor.getSystemUiVisibility();
            decor.setSystemUiVisibility(
                    enabled
                            ? flags | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                            : flags & ~View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                WindowManager.LayoutParams attributes = window.getAttributes();
                if (enabled) {
                    glassCutoutMode = attributes.layoutInDisplayCutoutMode;
                } else if (attributes.layoutInDisplayCutoutMode != glassCutoutMode) {
                    attributes.layoutInDisplayCutoutMode = glassCutoutMode;
                    window.setAttributes(attributes);
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (enabled) previousStatusContrast = window.isStatusBarContrastEnforced();
                window.setStatusBarContrastEnforced(enabled ? false : previousStatusContrast);
            }
            if (enabled) {
                decor.getViewTreeObserver().addOnGlobalLayoutListener(geometryChanged);
            } else {
                decor.getViewTreeObserver().removeOnGlobalLayoutListener(geometryChanged);
            }
            decor.requestApplyInsets();
        }
        // Transparent only while the overlay is on and glass was requested; otherwise the
        // configured chrome color.
        window.setStatusBarColor(enabled && glassRequested ? Color.TRANSPARENT : chromeColor);
        publishGlassInset();
    }

    /**
     * A color Color.parseColor cannot read rejects the call before any other field changes. During
     * immersive mode the new settings are stored but not shown until restore turns the overlay
     * back on.
     */
    @PluginMethod
    public void setHeaderChrome(PluginCall call) {
        main.post(() -> {
            try {
                chromeColor = Color.parseColor(call.getString("color"));
            } catch (RuntimeException error) {
                call.reject("Invalid header color");
                return;
            }
            glassRequested = Boolean.TRUE.equals(call.getBoolean("glass"));
            chatRequested = Boolean.TRUE.equals(call.getBoolean("chatBottom"));
            darkNavigationIcons = Boolean.TRUE.equals(call.getBoolean("darkIcons"));
            // Resetting lastTop forces the next publish to re-send both CSS variables.
            lastTop = -1;
            if (!applied) setTopOverlay(true);
            call.resolve();
        });
    }

    private WindowInsetsControllerCompat controller() {
        return WindowCompat.getInsetsController(
                getActivity().getWindow(),
                getActivity().getWindow().getDecorView()
        );
    }

    /**
     * The first call turns the top overlay off before saving state, so the saved cutout mode is
     * the window's own and not the overlay's.
     */
    private void apply() {
        if (runId == null || paused) return;
        if (!applied) {
            if (topOverlayApplied) setTopOverlay(false);
            previousOrientation = getActivity().getRequestedOrientation();
            WindowInsetsCompat current = ViewCompat.getRootWindowInsets(
                    getActivity().getWindow().getDecorView()
            );
            statusVisible = current == null
                    || current.isVisible(WindowInsetsCompat.Type.statusBars());
            navVisible = current == null
                    || current.isVisible(WindowInsetsCompat.Type.navigationBars());
            previousBehavior = controller().getSystemBarsBehavior();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                previousCutoutMode = getActivity()
                        .getWindow()
                        .getAttributes()
                        .layoutInDisplayCutoutMode;
            }
            applied = true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getActivity().getWindow().setAttributes(attributes);
        }
        // Each apply starts a new rotation generation. The delayed check emits only if the run,
        // the generation and the unpaused state still match, so a check from an earlier apply is
        // dropped.
        cancelRotationCheck();
        String run = runId;
        long generation = rotation.begin(mode, SystemClock.elapsedRealtime());
        // auto, or any other mode value, maps to the full sensor.
        getActivity().setRequestedOrientation(
                "portrait".equals(mode)
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT
                        : "landscape".equals(mode)
                        ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                        : ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR
        );
        rotationCheck = () -> {
            if (!paused && run.equals(runId) && rotation.isCurrent(generation)) emit(run, null);
        };
        main.postDelayed(rotationCheck, MiniAppOrientationTransition.SETTLE_MS);
        // Content is laid out edge to edge; the bars are hidden and reappear transiently on a
        // swipe.
        WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), false);
        getActivity().getWindow().getDecorView().requestApplyInsets();
        controller().setSystemBarsBehavior(
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
        );
        controller().hide(WindowInsetsCompat.Type.systemBars());
    }

    /**
     * Clearing both the posted callback and the generation keeps a stale check from emitting after
     * restore or re-apply.
     */
    private void cancelRotationCheck() {
        if (rotationCheck != null) main.removeCallbacks(rotationCheck);
        rotationCheck = null;
        rotation.cancel();
    }

    /**
     * The rotation check is cancelled even when nothing was applied.
     */
    private void restore() {
        cancelRotationCheck();
        if (!applied) return;
        applied = false;
        getActivity().setRequestedOrientation(previousOrientation);
        WindowInsetsControllerCompat c = controller();
        c.setSystemBarsBehavior(previousBehavior);
        if (statusVisible) c.show(WindowInsetsCompat.Type.statusBars());
        else c.hide(WindowInsetsCompat.Type.statusBars());
        if (navVisible) c.show(WindowInsetsCompat.Type.navigationBars());
        else c.hide(WindowInsetsCompat.Type.navigationBars());
        WindowCompat.setDecorFitsSystemWindows(getActivity().getWindow(), true);
        getActivity().getWindow().getDecorView().requestApplyInsets();
        View decor = getActivity().getWindow().getDecorView();
        // Insets are requested again 120 and 600 ms later, and the WebView re-lays out on its next
        // message.
        decor.postDelayed(decor::requestApplyInsets, 120);
        decor.postDelayed(decor::requestApplyInsets, 600);
        WebView web = getBridge().getWebView();
        if (web != null) web.post(() -> {
            web.requestLayout();
            web.invalidate();
        });
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            WindowManager.LayoutParams attributes = getActivity().getWindow().getAttributes();
            attributes.layoutInDisplayCutoutMode = previousCutoutMode;
            getActivity().getWindow().setAttributes(attributes);
        }
        // Re-enabling the top overlay also saves the just-restored cutout mode as glassCutoutMode.
        setTopOverlay(true);
    }

    /**
     * Anything other than a landscape configuration is reported as portrait. Cutouts are in dp and
     * are zero when no insets are available. An explicit reason wins; otherwise a run gets the
     * reason from the rotation tracker, and no run means no reason.
     */
    private JSObject state(String run, String reason) {
        JSObject result = new JSObject();
        if (run != null) result.put("runId", run);
        result.put("supported", true);
        String orientation = getActivity().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE
                ? "landscape"
                : "portrait";
        result.put("orientation", orientation);
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(
                getActivity().getWindow().getDecorView()
        );
        Insets cutout = insets == null
                ? Insets.NONE
                : insets.getInsets(WindowInsetsCompat.Type.displayCutout());
        float density = getActivity().getResources().getDisplayMetrics().density;
        JSObject cutouts = new JSObject();
        cutouts.put("top", cutout.top / density);
        cutouts.put("right", cutout.right / density);
        cutouts.put("bottom", cutout.bottom / density);
        cutouts.put("left", cutout.left / density);
        result.put("insets", cutouts);
        if (reason != null) result.put("reason", reason);
        else if (run != null) result.put("reason", rotation.reason(orientation, SystemClock.elapsedRealtime()));
        return result;
    }

    private void emit(String run, String reason) {
        notifyListeners("screenChanged", state(run, reason));
    }

    /**
     * False unless the WebView is a KelvinWebView that reports it can isolate mini apps under the
     * bridge mode in use.
     */
    private boolean framesIsolated() {
        return getBridge().getWebView() instanceof KelvinWebView
                && ((KelvinWebView) getBridge().getWebView())
                .canIsolateMiniApps(getBridge().getConfig().isUsingLegacyBridge());
    }

    @PluginMethod
    public void getState(PluginCall call) {
        main.post(() -> {
            JSObject state = state(runId, null);
            state.put("framesIsolated", framesIsolated());
            call.resolve(state);
        });
    }

    /**
     * The id must be 1 to 200 characters and the orientation exactly auto, portrait or landscape.
     * These checks run before posting to the main thread.
     */
    @PluginMethod
    public void acquire(PluginCall call) {
        String id = call.getString("runId");
        String requested = call.getString("orientation");
        if (id == null
                || id.isEmpty()
                || id.length() > 200
                || !(
                "auto".equals(requested)
                        || "portrait".equals(requested)
                        || "landscape".equals(requested)
        )) {
            call.reject("Invalid screen lease");
            return;
        }
        // A new lease replaces any current one without restoring first. apply then only switches
        // orientation, because applied is already true.
        main.post(() -> {
            if (!framesIsolated()) {
                call.reject("miniapp-native-isolation-unavailable");
                return;
            }
            runId = id;
            mode = requested;
            heartbeat = SystemClock.elapsedRealtime();
            lostRun = null;
            // Removing before re-posting keeps a single watchdog chain running.
            main.removeCallbacks(watchdog);
            main.postDelayed(watchdog, 5000);
            apply();
            call.resolve(state(id, null));
            // The state returned now may predate the window change, so a second event is sent on
            // the decor's next message if this lease is still current.
            getActivity().getWindow().getDecorView().post(() -> {
                if (id.equals(runId)) emit(id, null);
            });
        });
    }

    /**
     * A null id releases any lease; a mismatched id changes nothing. Both still resolve.
     */
    @PluginMethod
    public void release(PluginCall call) {
        String id = call.getString("runId");
        main.post(() -> {
            if (runId != null && (id == null || id.equals(runId))) {
                restore();
                runId = null;
                main.removeCallbacks(watchdog);
            }
            call.resolve();
        });
    }

    /**
     * A missing or stale id rejects, which tells the page its lease is gone.
     */
    @PluginMethod
    public void ping(PluginCall call) {
        String id = call.getString("runId");
        main.post(() -> {
            if (id == null || !id.equals(runId)) call.reject("Screen lease ended");
            else {
                heartbeat = SystemClock.elapsedRealtime();
                call.resolve();
            }
        });
    }

    /**
     * Emission waits for the decor's next message so the new configuration and insets are read.
     * With no lease, runId is null and the event has no run.
     */
    @Override
    protected void handleOnConfigurationChanged(Configuration newConfig) {
        if (!paused) getActivity().getWindow().getDecorView().post(() -> {
            if (!paused) emit(runId, null);
        });
    }

    /**
     * Restores the window but keeps runId, so resume can reapply a lease whose heartbeat is still
     * fresh.
     */
    @Override
    protected void handleOnPause() {
        paused = true;
        restore();
    }

    /**
     * A lease pinged within 20000 ms is re-applied and announced; an older one becomes lostRun. A
     * lost lease is reported once, and with no lease a state without a run is emitted.
     */
    @Override
    protected void handleOnResume() {
        paused = false;
        if (runId != null && SystemClock.elapsedRealtime() - heartbeat <= 20000) {
            apply();
            emit(runId, null);
        } else if (runId != null) {
            lostRun = runId;
            runId = null;
        }
        if (lostRun != null) {
            emit(lostRun, "screen-lease-lost");
            lostRun = null;
        } else if (runId == null) emit(null, null);
    }

    /**
     * Clearing glassRequested makes restore's overlay step use the chrome color. The final
     * setTopOverlay(false) removes the layout listener and reinstates the saved flags, cutout mode
     * and contrast.
     */
    @Override
    protected void handleOnDestroy() {
        firstLayout.countDown();
        main.removeCallbacks(watchdog);
        glassRequested = false;
        restore();
        if (topOverlayApplied) {
            setTopOverlay(false);
        }
        runId = null;
    }

    /**
     * Stays true while paused, since pausing keeps runId.
     */
    public boolean hasActiveMiniApp() {
        return runId != null;
    }
}
