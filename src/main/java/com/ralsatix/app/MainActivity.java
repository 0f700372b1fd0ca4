package com.ralsatix.app;

import androidx.core.content.ContextCompat;

import com.getcapacitor.BridgeActivity;
import com.getcapacitor.BridgeWebChromeClient;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(android.os.Bundle savedInstanceState) {
        // Register every plugin before the bridge is created in super.onCreate.
        registerPlugin(WechatPayPlugin.class);
        registerPlugin(KeepAlivePlugin.class);
        registerPlugin(ApkInstallerPlugin.class);
        registerPlugin(MediaSaverPlugin.class);
        registerPlugin(PreviewProxyPlugin.class);
        registerPlugin(RecentPhotoPlugin.class);
        registerPlugin(MediaLibraryPlugin.class);
        registerPlugin(FreshLocationPlugin.class);
        registerPlugin(AmapLocationPlugin.class);
        registerPlugin(MiniAppNetworkPlugin.class);
        registerPlugin(MiniAppScreenPlugin.class);
        registerPlugin(InstalledAppsPlugin.class);
        registerPlugin(MailDirectPlugin.class);

        Alerts.ensureChannel(this);
        super.onCreate(savedInstanceState);
        // getBridge() is only available after super.onCreate, so the WebView client is replaced
        // here and not earlier.
        getBridge().setWebViewClient(new MiniAppNavigationClient(getBridge()));

        // Disable the overscroll edge effect on the WebView.
        android.webkit.WebView wv = getBridge().getWebView();
        if (wv != null) wv.setOverScrollMode(android.webkit.WebView.OVER_SCROLL_NEVER);

        // Both of these need the bridge's WebView, so they must come after super.onCreate.
        keepRendererSchedulable();
        installMediaPermissionHandler();
    }

    private String[] pendingMediaResources;
    private android.webkit.PermissionRequest pendingMediaRequest;
    private boolean mediaPermissionPromptActive;
    private static final int REQ_MEDIA_CAPTURE = 7401;

    /**
     * Bridge WebView getUserMedia requests to Android runtime permission
     * prompts. Without the OS grant the page cannot actually capture audio or
     * video even if the WebView request is granted.
     */
    private void installMediaPermissionHandler() {
        android.webkit.WebView webView = getBridge().getWebView();
        if (webView == null) return;
        String[] nativeAssets;
        try {
            // A failed asset listing falls back to an empty list so error logging still gets set
            // up.
            nativeAssets = getAssets().list("public/assets");
        } catch (java.io.IOException ignore) {
            nativeAssets = new String[0];
        }
        final WebViewErrorLog scriptErrors =
            new WebViewErrorLog(getBridge().getLocalUrl(), nativeAssets);
        webView.setWebChromeClient(new BridgeWebChromeClient(getBridge()) {
            // Console-message tap for diagnostics. Call-trace lines are
            // mirrored into the `RalsaTixCall` log tag; console handling is
            // otherwise left to super, which is called last.
            @Override
            public boolean onConsoleMessage(android.webkit.ConsoleMessage cm) {
                if (cm != null) {
                    String msg = cm.message();
                    if (CallTraceLog.isCallTrace(msg)) {
                        android.util.Log.i("RalsaTixCall", msg);
                    }
                    // Page JS errors are logged after sanitizing; sanitize
                    // returns null for lines that should not be logged.
                    String line = scriptErrors.sanitize(
                        cm.messageLevel() == android.webkit.ConsoleMessage.MessageLevel.ERROR,
                        cm.sourceId(), msg, cm.lineNumber());
                    if (line != null) android.util.Log.e(WebViewErrorLog.TAG, line);
                }
                // Returning super's result keeps the bridge's own console handling unchanged.
                return super.onConsoleMessage(cm);
            }

            @Override
            public void onPermissionRequest(android.webkit.PermissionRequest request) {
                android.net.Uri houseOrigin = android.net.Uri.parse(MainActivity.this.getBridge().getLocalUrl());
                android.net.Uri requestOrigin = request.getOrigin();
                if (!houseOrigin.getScheme().equals(requestOrigin.getScheme())
                        || !houseOrigin.getHost().equals(requestOrigin.getHost())
                        || houseOrigin.getPort() != requestOrigin.getPort()) {
                    request.deny();
                    return;
                }

                // The requested WebView resources that map to an OS permission.
                java.util.List<String> mappedResources = new java.util.ArrayList<>();
                java.util.List<String> missing = new java.util.ArrayList<>();
                for (String resource : request.getResources()) {
                    String permission = null;
                    if (android.webkit.PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)) {
                        permission = android.Manifest.permission.RECORD_AUDIO;
                    } else if (android.webkit.PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)) {
                        permission = android.Manifest.permission.CAMERA;
                    }
                    // Any other resource kind is left out, so it is never granted along with audio
                    // or video.
                    if (permission == null) continue;
                    mappedResources.add(resource);
                    if (ContextCompat.checkSelfPermission(
                            MainActivity.this, permission)
                            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                        missing.add(permission);
                    }
                }
                // Nothing mappable was requested, so nothing could be granted.
                if (mappedResources.isEmpty()) {
                    request.deny();
                    return;
                }
                // Every needed OS permission is already held, so the request is granted without
                // prompting.
                if (missing.isEmpty()) {
                    request.grant(mappedResources.toArray(new String[0]));
                    return;
                }

                // Only one pending page permission request can be tracked for
                // the Activity callback; a second one while a prompt is
                // showing is denied rather than replacing the first.
                if (mediaPermissionPromptActive) {
                    request.deny();
                    return;
                }
                // The request and its resources are kept so onRequestPermissionsResult can answer
                // it after the OS prompt.
                pendingMediaRequest = request;
                pendingMediaResources = mappedResources.toArray(new String[0]);
                mediaPermissionPromptActive = true;
                androidx.core.app.ActivityCompat.requestPermissions(
                    MainActivity.this,
                    missing.toArray(new String[0]),
                    REQ_MEDIA_CAPTURE);
            }

            @Override
            public void onPermissionRequestCanceled(
                    android.webkit.PermissionRequest request) {
                // A cancel clears the stored request but not mediaPermissionPromptActive. New page
                // requests stay denied until the OS prompt returns its result.
                if (pendingMediaRequest == request) {
                    pendingMediaRequest = null;
                    pendingMediaResources = null;
                }
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(
        int requestCode,
        String[] permissions,
        int[] grantResults
    ) {
        // super runs first so results for other request codes still reach the bridge.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQ_MEDIA_CAPTURE) return;
        mediaPermissionPromptActive = false;
        android.webkit.PermissionRequest request = pendingMediaRequest;
        String[] resources = pendingMediaResources;
        // The fields are cleared before answering so a later request can be stored. A request
        // cancelled meanwhile leaves null here, and its result is ignored.
        pendingMediaRequest = null;
        pendingMediaResources = null;
        if (request == null) return;
        // An empty result, as from an interrupted prompt, counts as a denial.
        boolean allGranted = resources != null
            && grantResults.length == permissions.length
            && grantResults.length > 0;
        for (int result : grantResults) {
            if (result != android.content.pm.PackageManager.PERMISSION_GRANTED) {
                allGranted = false;
                break;
            }
        }
        // This is all or nothing. If only the camera was missing and the user refuses it, audio is
        // denied too.
        if (allGranted) request.grant(resources);
        else request.deny();
    }

    /**
     * Keeps the WebView renderer at important priority, including while the
     * Activity is not visible (API 26+).
     */
    private void keepRendererSchedulable() {
        // setRendererPriorityPolicy exists only from API 26.
        if (android.os.Build.VERSION.SDK_INT
            < android.os.Build.VERSION_CODES.O) {
            return;
        }
        android.webkit.WebView wv = getBridge() == null
            ? null : getBridge().getWebView();
        if (wv == null) return;
        // setRendererPriorityPolicy(priority, waivedWhenNotVisible): the
        // priority is not waived when the WebView is not visible.
        try {
            wv.setRendererPriorityPolicy(
                android.webkit.WebView.RENDERER_PRIORITY_IMPORTANT,
                false);
        } catch (Throwable t) {
            // The policy is an optimization hint, not a reason to make the
            // Activity's startup fatal.
        }
    }

    @Override
    protected void onNewIntent(android.content.Intent intent) {
        super.onNewIntent(intent);
        // Replace the cached Intent so later getIntent() calls see the
        // newest launch Intent.
        setIntent(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Foreground follows resume/pause, while visibility below follows start/stop. A paused but
        // still visible Activity therefore counts as visible but not in the foreground.
        RelayBackgroundConnection.get(this).setForeground(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        RelayBackgroundConnection.get(this).setForeground(false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // App-visibility flag used by CallService.
        CallService.setAppVisible(true);
    }

    @Override
    public void onStop() {
        super.onStop();
        CallService.setAppVisible(false);
    }

    @Override
    public void onDestroy() {
        // Restore audio routing while the Activity context is still alive.
        CallAudioRouter.release(this);
        // Stop CallService when the Activity itself is destroyed.
        CallService.requestStop(this, "activity-destroyed");
        super.onDestroy();
    }
}
