/*
 * Exposes paged access to the device media library to the JavaScript side as a Capacitor plugin
 * and passes the real work to a shared MediaLibraryCore. Each permission-sensitive call builds a
 * fresh Facts snapshot in facts(), which probes runtime permissions and two preference stores,
 * first clearing the recorded "asked" flags for permissions the policy lists as granted. lastFacts
 * holds the previous snapshot, so prompt results and resume events can detect an access change,
 * notify listeners and reset open sessions. Query, export and probe methods check their arguments
 * on the calling thread and answer with empty results when access is not readable. Most hand
 * blocking work to core.runIo and resolve or reject the call from inside that task.
 */
package com.ralsatix.app;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged library & album access. Capacitor adapter over
 * {@link MediaLibraryCore}: permission decisions come from
 * {@link MediaAccessPolicy}, album selections from {@link MediaQuery}, and
 * sessions, paging and exports are handled by the core.
 */
@CapacitorPlugin(
    name = "MediaLibrary",
    permissions = {
      @Permission(alias = "mediaImages", strings = {Manifest.permission.READ_MEDIA_IMAGES}),
      @Permission(alias = "mediaVideo", strings = {Manifest.permission.READ_MEDIA_VIDEO}),
      @Permission(
          alias = "mediaSelected",
          strings = {"android.permission.READ_MEDIA_VISUAL_USER_SELECTED"}),
      @Permission(
          alias = "mediaLegacy",
          strings = {Manifest.permission.READ_EXTERNAL_STORAGE})
    })
public class MediaLibraryPlugin extends Plugin {

    // These names must match the aliases in the @CapacitorPlugin annotation, because aliasesFor
    // maps manifest permission strings onto them for requestPermissionForAliases.
    static final String ALIAS_IMAGES = "mediaImages";
    static final String ALIAS_VIDEO = "mediaVideo";
    static final String ALIAS_SELECTED = "mediaSelected";
    static final String ALIAS_LEGACY = "mediaLegacy";

    // Holds the "asked:<permission>" flags written by markAsked, read by askedBefore and removed
    // by forgetGranted.
    private static final String PREFS = "kelvin.mediaLibrary";
    // Any key in this store equal to a permission name counts as evidence that the permission was
    // asked before.
    private static final String CAPACITOR_PERM_PREFS = "PluginPermStates";

    private MediaLibraryCore core;
    // Previous snapshot that later snapshots are compared against; volatile makes each write
    // visible to whichever thread reads it next.
    private volatile MediaAccessPolicy.Facts lastFacts;

    @Override
    public void load() {
        // Attaching notifyListeners lets the core emit events through this plugin. Seeding
        // lastFacts gives the first resume a baseline, so a change between load and that resume
        // gets reported.
        core = MediaLibraryCore.get(getContext());
        core.attach(getBridge(), this::notifyListeners);
        lastFacts = facts();
    }

    // ---- permissions --------------------------------------------------------

    MediaAccessPolicy.Facts facts() {
        // Not a pure read: forgetGranted may edit both preference stores before the policy
        // evaluates.
        Context context = getContext();
        Activity activity = getActivity();
        SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        SharedPreferences caps =
            context.getSharedPreferences(CAPACITOR_PERM_PREFS, Context.MODE_PRIVATE);
        MediaAccessPolicy.Probe probe =
            new MediaAccessPolicy.Probe() {
                @Override
                public boolean granted(String permission) {
                    return ContextCompat.checkSelfPermission(context, permission)
                        == PackageManager.PERMISSION_GRANTED;
                }

                @Override
                public boolean rationale(String permission) {
                    // With no activity attached, rationale is reported as false.
                    return activity != null
                        && ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                }

                @Override
                public boolean askedBefore(String permission) {
                    // A permission counts as asked if our flag is true or the other store has any
                    // entry under its name.
                    return prefs.getBoolean("asked:" + permission, false)
                        || caps.contains(permission);
                }
            };
        // This runs before evaluate, and apply updates the in-memory preferences at once, so
        // askedBefore already reflects the removals.
        forgetGranted(probe, prefs, caps);
        return MediaAccessPolicy.evaluate(
            Build.VERSION.SDK_INT, context.getApplicationInfo().targetSdkVersion, probe);
    }

    /**
     * Forgets the "asked" evidence (ours and Capacitor's) for the permissions
     * the policy reports as granted, so only ungranted permissions keep their
     * asked/denied history.
     */
    private static void forgetGranted(
            MediaAccessPolicy.Probe probe, SharedPreferences prefs, SharedPreferences caps) {
        String[] permissions = MediaAccessPolicy.grantedToForget(probe);
        // Returns early so no editors are created when nothing needs forgetting.
        if (permissions.length == 0) return;
        SharedPreferences.Editor edit = prefs.edit();
        SharedPreferences.Editor capsEdit = caps.edit();
        for (String permission : permissions) {
            edit.remove("asked:" + permission);
            capsEdit.remove(permission);
        }
        edit.apply();
        capsEdit.apply();
    }

    // partial is derived from the SDK levels instead of the snapshot, so equal Facts always
    // serialize equal partial values on one device.
    private JSObject json(MediaAccessPolicy.Facts facts) {
        JSObject obj = new JSObject();
        obj.put("access", facts.access);
        obj.put("canAsk", facts.canAsk);
        obj.put("video", facts.video);
        obj.put("images", facts.images);
        obj.put(
            "partial",
            MediaAccessPolicy.partialSupported(
                Build.VERSION.SDK_INT, getContext().getApplicationInfo().targetSdkVersion));
        return obj;
    }

    // Only "full" and "limited" allow queries. Any other value, including null, makes the list,
    // open and latest methods answer empty without touching the core.
    private static boolean readable(MediaAccessPolicy.Facts facts) {
        return "full".equals(facts.access) || "limited".equals(facts.access);
    }

    @PluginMethod
    public void getAccess(PluginCall call) {
        lastFacts = facts();
        call.resolve(json(lastFacts));
    }

    @PluginMethod
    public void requestAccess(PluginCall call) {
        // Both the default and a null result count as true, so only an explicit false leaves video
        // out of the request.
        Boolean videoArg = call.getBoolean("video", Boolean.TRUE);
        boolean video = videoArg == null || videoArg;
        String[] manifest =
            MediaAccessPolicy.permissionsToRequest(
                Build.VERSION.SDK_INT, getContext().getApplicationInfo().targetSdkVersion, video);
        // Nothing to request for this SDK combination, so it answers like getAccess, without
        // prompting or marking anything as asked.
        if (manifest.length == 0) {
            getAccess(call);
            return;
        }
        // The busy check runs before markAsked, so a call rejected as BUSY records nothing.
        if (promptBusy(call)) return;
        // Flags are written before the prompt, so a dismissed prompt still counts as asked.
        markAsked(manifest);
        requestPermissionForAliases(aliasesFor(manifest), call, "accessResult");
    }

    @PermissionCallback
    private void accessResult(PluginCall call) {
        afterPrompt(call, false);
    }

    @PluginMethod
    public void manageLimited(PluginCall call) {
        // When the policy declines to prompt, this resolves the current state and leaves sessions
        // alone. Otherwise video is always included in the request.
        MediaAccessPolicy.Facts before = facts();
        if (!MediaAccessPolicy.manageShouldPrompt(before)) {
            lastFacts = before;
            call.resolve(json(before));
            return;
        }
        String[] manifest =
            MediaAccessPolicy.permissionsToRequest(
                Build.VERSION.SDK_INT, getContext().getApplicationInfo().targetSdkVersion, true);
        if (promptBusy(call)) return;
        markAsked(manifest);
        requestPermissionForAliases(aliasesFor(manifest), call, "manageResult");
    }

    @PermissionCallback
    private void manageResult(PluginCall call) {
        afterPrompt(call, true);
    }

    // Start time of the pending prompt in milliseconds, or 0 when there is none; afterPrompt
    // resets it.
    private volatile long promptSince;
    private static final long PROMPT_STALE_MS = 120_000;

    /**
     * One system permission prompt at a time: while one is showing, callers
     * get a BUSY error; a prompt older than {@link #PROMPT_STALE_MS} is
     * treated as abandoned.
     */
    private boolean promptBusy(PluginCall call) {
        // Example: a prompt started at t=1,000,000 ms. A call at 1,050,000 (50 s later, under 120
        // s) gets BUSY. A call at 1,130,000 (130 s later) proceeds and becomes the new prompt.
        long since = promptSince;
        if (since != 0 && System.currentTimeMillis() - since < PROMPT_STALE_MS) {
            call.reject("a media permission prompt is already showing", "BUSY");
            return true;
        }
        promptSince = System.currentTimeMillis();
        return false;
    }

    private void afterPrompt(PluginCall call, boolean manage) {
        // Cleared before the null check, so another prompt can start even when no call is
        // delivered.
        promptSince = 0;
        if (call == null) return;
        // Captured before facts() runs, because the assignment below overwrites lastFacts.
        MediaAccessPolicy.Facts before = lastFacts;
        MediaAccessPolicy.Facts now = facts();
        lastFacts = now;
        call.resolve(json(now));
        // A managed selection or a change in access can move or remove items,
        // so open sessions are reset.
        if (manage || before == null || !before.equals(now)) {
            // A null baseline also resets, since nothing can be compared against it.
            core.resetAllSessions();
        }
    }

    private void markAsked(String[] manifest) {
        SharedPreferences.Editor edit = getContext()
            .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit();
        // The "asked:" prefix must match the keys read in askedBefore and removed in
        // forgetGranted.
        for (String permission : manifest) edit.putBoolean("asked:" + permission, true);
        edit.apply();
    }

    // Permissions with no declared alias are dropped, and aliases keep the order of the manifest
    // array.
    private static String[] aliasesFor(String[] manifest) {
        List<String> aliases = new ArrayList<>();
        for (String permission : manifest) {
            if (Manifest.permission.READ_MEDIA_IMAGES.equals(permission)) {
                aliases.add(ALIAS_IMAGES);
            } else if (Manifest.permission.READ_MEDIA_VIDEO.equals(permission)) {
                aliases.add(ALIAS_VIDEO);
            } else if ("android.permission.READ_MEDIA_VISUAL_USER_SELECTED".equals(permission)) {
                aliases.add(ALIAS_SELECTED);
            } else if (Manifest.permission.READ_EXTERNAL_STORAGE.equals(permission)) {
                aliases.add(ALIAS_LEGACY);
            }
        }
        return aliases.toArray(new String[0]);
    }

    @PluginMethod
    public void openSettings(PluginCall call) {
        Context context = getContext();
        try {
            // Opens this package's app-details screen in system settings. FLAG_ACTIVITY_NEW_TASK
            // lets startActivity work from a context that is not an Activity.
            Intent intent =
                new Intent(
                    Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.parse("package:" + context.getPackageName()));
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            call.resolve();
        } catch (Exception error) {
            // Any exception, such as no activity handling the intent, rejects with
            // OPEN_SETTINGS_FAILED.
            call.reject("open settings failed: " + error.getMessage(), "OPEN_SETTINGS_FAILED");
        }
    }

    // ---- foreground state + access change ----------------------------------

    @Override
    protected void handleOnPause() {
        super.handleOnPause();
        // core is read into a local and is null before load, so pause and resume do nothing until
        // then.
        MediaLibraryCore current = core;
        if (current != null) current.setForeground(false);
    }

    @Override
    protected void handleOnResume() {
        super.handleOnResume();
        MediaLibraryCore current = core;
        if (current == null) return;
        // Access changes made outside the app are detected here: a change
        // notifies listeners and resets sessions.
        current.setForeground(true);
        // lastFacts is replaced even when nothing changed, and a null baseline never sends
        // accessChanged.
        MediaAccessPolicy.Facts now = facts();
        MediaAccessPolicy.Facts before = lastFacts;
        lastFacts = now;
        if (before != null && !before.equals(now)) {
            notifyListeners("accessChanged", json(now));
            core.resetAllSessions();
        }
    }

    // ---- query surface ------------------------------------------------------

    private static String kinds(PluginCall call) {
        // Defaults to "mixed". Any other value outside image, video and mixed yields null, which
        // callers reject as BAD_ARGS.
        String kinds = call.getString("kinds", "mixed");
        return MediaQuery.validKinds(kinds) ? kinds : null;
    }

    @PluginMethod
    public void listAlbums(PluginCall call) {
        String kinds = kinds(call);
        if (kinds == null) {
            call.reject("kinds must be image | video | mixed", "BAD_ARGS");
            return;
        }
        // The access check runs before dispatch. Unreadable access resolves with no albums plus
        // the access JSON, so the caller learns the reason.
        MediaAccessPolicy.Facts facts = facts();
        if (!readable(facts)) {
            JSObject out = new JSObject();
            out.put("albums", new JSArray());
            out.put("access", json(facts));
            call.resolve(out);
            return;
        }
        // A SecurityException from the query maps to NO_ACCESS even though readable passed above;
        // access may be lost in between.
        core.runIo(
            () -> {
                try {
                    call.resolve(core.listAlbums(kinds));
                } catch (SecurityException error) {
                    call.reject("no media permission", "NO_ACCESS");
                } catch (Exception error) {
                    call.reject("list albums failed: " + error.getMessage(), "LIST_FAILED");
                }
            });
    }

    @PluginMethod
    public void openSession(PluginCall call) {
        String kinds = kinds(call);
        if (kinds == null) {
            call.reject("kinds must be image | video | mixed", "BAD_ARGS");
            return;
        }
        String albumId = call.getString("albumId");
        // first stays a nullable Integer and is passed to the core unchanged.
        Integer first = MediaArgs.asInt(call.getData().opt("first"));
        MediaAccessPolicy.Facts facts = facts();
        if (!readable(facts)) {
            JSObject out = new JSObject();
            // Keeps the same keys as a real session, with empty values, so callers read one shape.
            out.put("sessionId", "");
            out.put("total", 0);
            out.put("mediaBase", "");
            out.put("items", new JSArray());
            out.put("access", json(facts));
            call.resolve(out);
            return;
        }
        core.runIo(
            () -> {
                try {
                    call.resolve(core.openSession(kinds, albumId, first));
                } catch (IllegalArgumentException error) {
                    call.reject("bad album id", "BAD_ALBUM");
                } catch (SecurityException error) {
                    call.reject("no media permission", "NO_ACCESS");
                } catch (Exception error) {
                    call.reject("open session failed: " + error.getMessage(), "OPEN_FAILED");
                }
            });
    }

    @PluginMethod
    public void page(PluginCall call) {
        // The session is looked up on the calling thread; a null result rejects right away with
        // SESSION_CLOSED.
        MediaLibraryCore.Session session = core.session(call.getString("sessionId"));
        if (session == null) {
            call.reject("session closed", "SESSION_CLOSED");
            return;
        }
        // Defaults are offset 0 and limit 240, with no range check here.
        int offset = MediaArgs.asInt(call.getData().opt("offset"), 0);
        int limit = MediaArgs.asInt(call.getData().opt("limit"), 240);
        // Unlike openSession, page does not re-check access. A lost permission surfaces as
        // NO_ACCESS from the query.
        core.runIo(
            () -> {
                try {
                    call.resolve(core.page(session, offset, limit));
                } catch (SecurityException error) {
                    call.reject("no media permission", "NO_ACCESS");
                } catch (Exception error) {
                    call.reject("page failed: " + error.getMessage(), "PAGE_FAILED");
                }
            });
    }

    @PluginMethod
    public void closeSession(PluginCall call) {
        String id = call.getString("sessionId");
        // Resolves even without a sessionId, so closing twice or closing nothing is not an error.
        if (id != null) core.closeSession(id);
        call.resolve();
    }

    @PluginMethod
    public void cacheHint(PluginCall call) {
        // Accepted and ignored.
        call.resolve();
    }

    @PluginMethod
    public void prefetch(PluginCall call) {
        // Resolves immediately with no data and does no work.
        call.resolve();
    }

    @PluginMethod
    public void latest(PluginCall call) {
        // Default window is 30,000 ms.
        long withinMs = MediaArgs.asLong(call.getData().opt("withinMs"), 30_000L);
        // Unreadable access resolves an empty object instead of rejecting.
        if (!readable(facts())) {
            call.resolve(new JSObject());
            return;
        }
        core.runIo(
            () -> {
                try {
                    call.resolve(core.latest(withinMs));
                } catch (Exception error) {
                    // Failures still resolve, carrying only the exception's simple class name
                    // under "error".
                    JSObject out = new JSObject();
                    out.put("error", error.getClass().getSimpleName());
                    call.resolve(out);
                }
            });
    }

    // ---- export + probe -----------------------------------------------------

    private static long[] ids(PluginCall call) {
        // Every element must print as 1 to 18 decimal digits. Example: [42, "7"] gives {42, 7}.
        // [42, "x"], [-1] or [1.5] give null for the whole array, and so does a double such as
        // 1.0, because it prints as "1.0".
        JSArray raw = call.getArray("ids");
        if (raw == null) return null;
        long[] ids = new long[raw.length()];
        for (int i = 0; i < raw.length(); i++) {
            Object value = raw.opt(i);
            String text = value == null ? "" : String.valueOf(value);
            if (!text.matches("[0-9]{1,18}")) return null;
            ids[i] = Long.parseLong(text);
        }
        return ids;
    }

    @PluginMethod
    public void export(PluginCall call) {
        long[] ids = ids(call);
        // Missing, empty, malformed and oversized id lists all get the same BAD_ARGS rejection.
        if (ids == null || ids.length == 0 || ids.length > 500) {
            call.reject("ids must be 1..500 numeric media ids", "BAD_ARGS");
            return;
        }
        // mode is passed through unchecked, unlike video, which is validated below.
        String mode = call.getString("mode", "original");
        int maxSide = MediaExportPlan.normalizeMaxSide(
            MediaArgs.asInt(call.getData().opt("maxSide")), MediaExportPlan.DEFAULT_MAX_SIDE);
        int quality = MediaExportPlan.normalizeQuality(
            MediaArgs.asDouble(call.getData().opt("quality")), MediaExportPlan.DEFAULT_QUALITY);
        Boolean stripGps = call.getBoolean("stripGps", Boolean.TRUE);
        String video = call.getString("video", "original");
        if (!MediaExportPlan.validVideoPolicy(video)) {
            call.reject("video must be original | h264 | standard | original-bytes", "BAD_ARGS");
            return;
        }
        // Resolved directly on the calling thread with whatever startExport returns; unlike the
        // query methods, this does not go through runIo.
        call.resolve(
            core.startExport(
                ids, mode, maxSide, quality, stripGps == null || stripGps, video));
    }

    @PluginMethod
    public void cancelExport(PluginCall call) {
        String exportId = call.getString("exportId");
        // id may arrive as a number or a string. Anything that is not 1 to 18 digits becomes null,
        // and without an exportId nothing is cancelled but the call still resolves.
        String idText = call.getData().has("id") ? String.valueOf(call.getData().opt("id")) : null;
        Long id = (idText != null && idText.matches("[0-9]{1,18}"))
            ? Long.valueOf(Long.parseLong(idText))
            : null;
        if (exportId != null) core.cancelExport(exportId, id);
        call.resolve();
    }

    @PluginMethod
    public void releaseExport(PluginCall call) {
        String exportId = call.getString("exportId");
        if (exportId != null) core.releaseExport(exportId);
        call.resolve();
    }

    @PluginMethod
    public void probe(PluginCall call) {
        long[] ids = ids(call);
        // Probe allows at most 100 ids, against 500 for export.
        if (ids == null || ids.length == 0 || ids.length > 100) {
            call.reject("ids must be 1..100 numeric media ids", "BAD_ARGS");
            return;
        }
        core.runIo(
            () -> {
                try {
                    call.resolve(core.probe(ids));
                } catch (Exception error) {
                    call.reject("probe failed: " + error.getMessage(), "PROBE_FAILED");
                }
            });
    }

}
