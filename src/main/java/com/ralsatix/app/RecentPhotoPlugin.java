package com.ralsatix.app;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

// Returns the most recently added photo (MediaStore DATE_ADDED, descending)
// within a caller-given time window.
//
// Permission model:
//   Android 13+  READ_MEDIA_IMAGES      (alias "photos")
//   Android ≤12  READ_EXTERNAL_STORAGE  (alias "photosLegacy")
//
// requestPermission resolves "granted" right away when the permission is
// already held; otherwise it asks for the alias and resolves with the
// resulting state ("granted", "denied" or "prompt").
//
// getLatest re-verifies the permission and returns {} when it is not held.
//
// The query runs on a worker thread. The image is copied into the cache and
// returned with a /_capacitor_file_ local URL as its webPath.
@CapacitorPlugin(
    name = "RecentPhoto",
    permissions = {
        @Permission(
            alias = RecentPhotoPlugin.ALIAS_MEDIA,
            strings = { "android.permission.READ_MEDIA_IMAGES" }
        ),
        @Permission(
            alias = RecentPhotoPlugin.ALIAS_LEGACY,
            strings = { "android.permission.READ_EXTERNAL_STORAGE" }
        ),
    }
)
public class RecentPhotoPlugin extends Plugin {

    // These aliases must match the @Permission aliases above. alias() chooses one of them based on
    // the OS version.
    static final String ALIAS_MEDIA = "photos";
    static final String ALIAS_LEGACY = "photosLegacy";

    /**
     * True when the photo permission for the running OS is held (API 33+
     * READ_MEDIA_IMAGES, ≤12 READ_EXTERNAL_STORAGE), as chosen by alias().
     */
    private boolean granted() {
        // This checks only the alias for the running OS. On API 33+ a legacy storage grant does
        // not count.
        return getPermissionState(alias()) == PermissionState.GRANTED;
    }

    @PluginMethod
    public void checkPermission(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", stateName(getPermissionState(alias())));
        call.resolve(result);
    }

    @PluginMethod
    public void requestPermission(PluginCall call) {
        // If the permission is already held, resolve at once and show no system prompt.
        if (granted()) {
            JSObject result = new JSObject();
            result.put("state", "granted");
            call.resolve(result);
            return;
        }
        // "permissionDone" must match the name of the @PermissionCallback method below.
        requestPermissionForAlias(alias(), call, "permissionDone");
    }

    // Reports the state after the request. A dismissed dialog can still map to "prompt".
    @PermissionCallback
    private void permissionDone(PluginCall call) {
        JSObject result = new JSObject();
        result.put("state", stateName(getPermissionState(alias())));
        call.resolve(result);
    }

    private static String stateName(PermissionState state) {
        if (state == PermissionState.GRANTED) {
            return "granted";
        }
        if (state == PermissionState.DENIED) {
            return "denied";
        }
        // Every other state is reported as 'prompt'.
        return "prompt";
    }

    @PluginMethod
    public void getLatest(PluginCall call) {
        // Re-verify at call time (the OS can revoke out from under us); no
        // image without the photo permission.
        if (!granted()) {
            call.resolve(new JSObject());
            return;
        }
        // The window defaults to 30,000 ms, so only photos added in the last 30 seconds count.
        final long withinMs = call.getData().optLong("withinMs", 30_000L);
        // MediaStore and file I/O happen off the main thread. Results are posted back to the UI
        // thread before resolving.
        new Thread(() -> {
            JSObject result = new JSObject();
            try {
                JSObject found = queryLatest(withinMs);
                if (found != null) {
                    result = found;
                }
            } catch (Exception e) {
                // Any native failure degrades to "no image": the call resolves
                // with {} instead of an error.
            }
            final JSObject out = result;
            getActivity().runOnUiThread(() -> call.resolve(out));
        }).start();
    }

    private JSObject queryLatest(long withinMs) throws Exception {
        ContentResolver resolver = getContext().getContentResolver();
        String[] projection = {
            MediaStore.Images.Media._ID,
            MediaStore.Images.Media.DISPLAY_NAME,
            MediaStore.Images.Media.DATE_ADDED,
            MediaStore.Images.Media.MIME_TYPE,
            MediaStore.Images.Media.WIDTH,
            MediaStore.Images.Media.HEIGHT,
            MediaStore.Images.Media.SIZE,
        };
        // DATE_ADDED is seconds since epoch.
        long newerThan = (System.currentTimeMillis() - withinMs) / 1000L;
        // Rows that report a size of 0 are skipped, so they never reach the copy step.
        String selection =
            MediaStore.Images.Media.DATE_ADDED + " >= ? AND " + MediaStore.Images.Media.SIZE + " > 0";
        String[] args = { String.valueOf(newerThan) };
        // Newest first. Only the first row is read, so ties on the same second resolve in whatever
        // order the provider returns.
        String sort = MediaStore.Images.Media.DATE_ADDED + " DESC";

        try (Cursor cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection, args, sort)) {
            // A null cursor and an empty result both mean "no photo", and the call resolves with
            // {}.
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
            String displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DISPLAY_NAME));
            long dateAdded = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATE_ADDED));
            String mime = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.MIME_TYPE));
            int width = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.WIDTH));
            int height = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Images.Media.HEIGHT));

            Uri contentUri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);

            // A missing name gets a fallback of the form "photo-42.jpg". The same value is
            // returned as "name".
            if (displayName == null || displayName.isEmpty()) {
                displayName = "photo-" + id + ".jpg";
            }

            // Copy the bytes into the cache; the copy is named per source id.
            String fileName = "recent-" + id + "-" + sanitize(displayName);
            File cacheFile = new File(getContext().getCacheDir(), fileName);
            try (InputStream in = resolver.openInputStream(contentUri); OutputStream out = new FileOutputStream(cacheFile)) {
                if (in == null) {
                    return null;
                }
                byte[] buffer = new byte[65536];
                int read;
                while ((read = in.read(buffer)) > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // An empty copy is removed and reported as no photo.
            if (cacheFile.length() <= 0) {
                cacheFile.delete();
                return null;
            }

            JSObject result = new JSObject();
            result.put("path", Uri.fromFile(cacheFile).toString());
            // Served through Capacitor's /_capacitor_file_ local URL.
            result.put("webPath", getBridge().getLocalUrl() + "/_capacitor_file_" + cacheFile.getAbsolutePath());
            result.put("name", displayName);
            result.put("mime", mime != null ? mime : "image/jpeg");
            // DATE_ADDED has one-second precision, so 1,700,000,000 s becomes 1,700,000,000,000
            // ms.
            result.put("takenAt", dateAdded * 1000L);
            result.put("width", width);
            result.put("height", height);
            // The key depends only on the MediaStore id. It stays the same across repeated calls
            // for one photo.
            result.put("key", "android:" + id);
            return result;
        }
    }

    // Every character outside A-Z, a-z, 0-9, '.', '_' and '-' becomes '_'. For example, "My Photo
    // (1).jpg" becomes "My_Photo__1_.jpg". Names longer than 80 characters keep their last 80.
    private static String sanitize(String name) {
        String safe = name.replaceAll("[^A-Za-z0-9._-]", "_");
        // Keep the tail when truncating so the extension survives.
        return safe.length() > 80 ? safe.substring(safe.length() - 80) : safe;
    }

    // TIRAMISU is API 33.
    private String alias() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? ALIAS_MEDIA : ALIAS_LEGACY;
    }

}
