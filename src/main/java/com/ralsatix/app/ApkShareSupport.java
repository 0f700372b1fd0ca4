/*
 * Pure helpers for sharing an installed app's package file. sendBlocker returns a user-facing
 * reason, or null when sending can go ahead. apkFileName builds a name with characters invalid in
 * file names removed, and isUserApp treats updated system apps as user apps.
 */
package com.ralsatix.app;

final class ApkShareSupport {
    private ApkShareSupport() {
    }

    static boolean hasSplits(String[] splitPublicSourceDirs) {
        return splitPublicSourceDirs != null && splitPublicSourceDirs.length > 0;
    }

    static String sendBlocker(String[] splitPublicSourceDirs, boolean baseApkFound) {
        // Split installs are checked first, so they get the split message even when the base file
        // exists.
        if (hasSplits(splitPublicSourceDirs)) return "该应用为分包安装,暂不支持";
        if (!baseApkFound) return "找不到安装包文件";
        return null;
    }

    /**
     * Label "My App." with package "com.x" gives "My App-com.x.apk", and a label that cleans to
     * nothing gives "com.x.apk". Truncation counts code points, so a surrogate pair is never cut
     * in half.
     */
    static String apkFileName(String label, String packageName) {
        String safe = clean(label);
        if (safe.codePointCount(0, safe.length()) > 60) {
            safe = safe.substring(0, safe.offsetByCodePoints(0, 60));
        }
        safe = safe.replaceAll("[. ]+$", "");
        if (safe.isEmpty()) safe = clean(packageName);
        else safe = safe + "-" + packageName;
        if (safe.isEmpty()) safe = "app";
        return safe + ".apk";
    }

    private static String clean(String value) {
        if (value == null) return "";
        return value
            .replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]", "")
            .replaceAll("\\s+", " ")
            .trim();
    }

    static boolean isUserApp(boolean isSystem, boolean isUpdatedSystem) {
        return !isSystem || isUpdatedSystem;
    }
}
