package com.ralsatix.app;

import android.Manifest;
import android.os.Build;

import java.util.ArrayList;
import java.util.List;

/**
 * Media-access interpretation — every OS fact is read through one injectable
 * Probe, so the same facts always produce the same state.
 */
final class MediaAccessPolicy {
    private MediaAccessPolicy() {}

    static final String LEGACY = Manifest.permission.READ_EXTERNAL_STORAGE;
    static final String IMAGES = Manifest.permission.READ_MEDIA_IMAGES;
    static final String VIDEO = Manifest.permission.READ_MEDIA_VIDEO;
    static final String SELECTED = Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED;

    /** Seam for the OS permission facts. */
    interface Probe {
        boolean askedBefore(String permission);
        boolean granted(String permission);
        boolean rationale(String permission);
    }

    /** Wire-shape fact bundle. `images`/`video` report independent truth — the
     * SELECTED partial grant reports BOTH instead of collapsing the partial
     * state into all-or-nothing. */
    static final class Facts {
        final String access;     // "full" | "limited" | "denied" | "prompt"
        final boolean canAsk;
        final boolean video;
        final boolean images;
        Facts(String access, boolean canAsk, boolean video, boolean images) {
            this.access = access;
            this.canAsk = canAsk;
            this.video = video;
            this.images = images;
        }
        @Override public boolean equals(Object other) {
            if (!(other instanceof Facts)) return false;
            Facts f = (Facts) other;
            return access.equals(f.access) && canAsk == f.canAsk
                    && video == f.video && images == f.images;
        }
        @Override public int hashCode() {
            // The flag weights 8, 4 and 2 keep hashCode consistent with equals.
            return access.hashCode() * 31
                    + (canAsk ? 8 : 0) + (video ? 4 : 0) + (images ? 2 : 0);
        }
        @Override public String toString() {
            return access + "(canAsk=" + canAsk + ",video=" + video
                    + ",images=" + images + ")";
        }
    }

    /** The complete reading of the current media access state. */
    static Facts evaluate(int sdkInt, int readApi, Probe probe) {
        // Below API 23 permissions are granted at install time, so access is always full.
        if (sdkInt < Build.VERSION_CODES.M) return new Facts("full", true, true, true);
        if (legacyMode(sdkInt, readApi)) {
            if (probe.granted(LEGACY)) return new Facts("full", true, true, true);
            return notGranted(LEGACY, probe);
        }
        boolean image = probe.granted(IMAGES);
        boolean video = probe.granted(VIDEO);
        if (image || video) {
            // Only one of images/video is granted and the other can no longer be asked for.
            boolean requestable = (!image || !video) && !canAskFor(image ? VIDEO : IMAGES, probe);
            // The constructor takes video before images.
            return new Facts("full", !requestable, video, image);
        }
        if (partialSupported(sdkInt, readApi) && probe.granted(SELECTED)) {
            // A limited grant reports both images and video as true.
            return new Facts("limited", true, true, true);
        }
        // IMAGES stands in for the images/video pair when neither is granted.
        return notGranted(IMAGES, probe);
    }

    /** Never asked yet is "prompt"; otherwise "denied". */
    private static Facts notGranted(String representative, Probe probe) {
        if (!probe.askedBefore(representative))
            return new Facts("prompt", true, false, false);
        return new Facts("denied", canAskFor(representative, probe), false, false);
    }

    /** Whether a permission can still be asked for: already granted, never
     * asked before, or Android still reports a rationale after a denial. */
    private static boolean canAskFor(String permission, Probe probe) {
        // After a denial with no rationale, Android will not show the prompt again.
        return probe.granted(permission)
                || !probe.askedBefore(permission)
                || probe.rationale(permission);
    }

    /** Permissions to request for the given platform and target API,
     * optionally including video. */
    static String[] permissionsToRequest(int sdkInt, int readApi, boolean video) {
        if (sdkInt < Build.VERSION_CODES.M) return new String[0];
        if (legacyMode(sdkInt, readApi)) return new String[] { LEGACY };
        if (partialSupported(sdkInt, readApi)) {
            // SELECTED is requested alongside, so a partial grant can be recorded from the same
            // prompt.
            return video ? new String[] { IMAGES, VIDEO, SELECTED }
                    : new String[] { IMAGES, SELECTED };
        }
        return video ? new String[] { IMAGES, VIDEO } : new String[] { IMAGES };
    }

    /** Previously asked permissions that are granted; with a SELECTED grant,
     * asked images/video permissions count as well. */
    static String[] grantedToForget(Probe probe) {
        List<String> permissions = new ArrayList<>();
        boolean partial = probe.granted(SELECTED);
        // Output follows this order. A permission never asked before is never included.
        for (String permission : new String[] { IMAGES, VIDEO, SELECTED, LEGACY }) {
            boolean coveredBySelectedRecord = partial
                    && (IMAGES.equals(permission) || VIDEO.equals(permission));
            if (probe.askedBefore(permission)
                    && (probe.granted(permission) || coveredBySelectedRecord)) {
                permissions.add(permission);
            }
        }
        return permissions.toArray(new String[0]);
    }

    /** The manage control prompts only under limited access. */
    static boolean manageShouldPrompt(Facts facts) {
        return "limited".equals(facts.access);
    }

    /**
     * Either the device or readApi below 33 means only READ_EXTERNAL_STORAGE applies. For example,
     * sdk 34 with readApi 32 is legacy.
     */
    static boolean legacyMode(int sdkInt, int readApi) {
        return sdkInt < Build.VERSION_CODES.TIRAMISU || readApi < Build.VERSION_CODES.TIRAMISU;
    }

    /**
     * Both values must be 34 or higher. For example, sdk 34 with readApi 33 reports no limited
     * state.
     */
    static boolean partialSupported(int sdkInt, int readApi) {
        return sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                && readApi >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
    }
}
