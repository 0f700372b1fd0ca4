package com.ralsatix.app;

import java.util.Locale;

/** Pure filename/path helpers for media saving: traversal-safe names,
 * extension splitting, collision candidates, MIME gating and album roots. */
final class MediaSaveNames {
    /** MediaStore relative path for downloads. */
    static final String DOWNLOADS_RELATIVE = "Download/RalsaTix";
    /** MediaStore relative paths for the image/video album roots. */
    static final String PICTURES_RELATIVE = "Pictures/RalsaTix";
    static final String MOVIES_RELATIVE = "Movies/RalsaTix";

    private static final String[] COMPOUND_EXTENSIONS = {
            ".tar.gz", ".tar.bz2", ".tar.xz", ".tar.zst"};

    private MediaSaveNames() {}

    /**
     * Filename-only, traversal-safe: takes the segment after the last path
     * separator, strips unsafe characters, then drops leading dots (so names
     * like ".bashrc" only keep what they had after the stripped dots).
     * Returns null rather than inventing a name when nothing usable remains.
     */
    static String sanitize(String filename) {
        if (filename == null) return null;
        // Both separator styles are honored, so "..\\..\\x" and "../x" both reduce to "x".
        int slash = Math.max(filename.lastIndexOf('/'), filename.lastIndexOf('\\'));
        String base = slash >= 0 ? filename.substring(slash + 1) : filename;
        base = base.replaceAll("[:*?\"<>|\\x00-\\x1f]", "_").trim();
        while (base.startsWith(".")) base = base.substring(1);
        // Trimmed again because stripping dots can expose spaces, so ". name" becomes "name". A
        // name made only of dots ends up empty and returns null.
        base = base.trim();
        return base.isEmpty() ? null : base;
    }

    /** Start of the extension (before the dot), or -1 when the name has none.
     * Leading-dot names as a whole (".bashrc") count as extensionless; the
     * compound archive extensions stay intact as one unit. */
    static int extensionStart(String name) {
        String lower = name.toLowerCase(Locale.ROOT);
        for (String compound : COMPOUND_EXTENSIONS) {
            // The name must be longer than the compound extension, so "a.tar.gz" splits at 1,
            // while ".tar.gz" falls through to the single-dot rule.
            if (lower.endsWith(compound) && lower.length() > compound.length()) {
                return name.length() - compound.length();
            }
        }
        int dot = name.lastIndexOf('.');
        // A leading dot or a trailing dot means no extension. For example, "name." gives -1.
        if (dot <= 0 || dot >= name.length() - 1) return -1;
        return dot;
    }

    /** Lowercased extension without the dot, "" when there is none. */
    static String extensionOf(String name) {
        // Compound extensions are not recognized here, so "a.tar.gz" yields "gz".
        int dot = name.lastIndexOf('.');
        if (dot <= 0 || dot >= name.length() - 1) return "";
        return name.substring(dot + 1).toLowerCase(Locale.ROOT);
    }

    /** "photo.jpg" -> "photo (N).jpg"; collision candidate generator. */
    static String candidate(String name, int index) {
        // Index 0 returns the name unchanged, so the first attempt uses the plain name.
        if (index <= 0) return name;
        int ext = extensionStart(name);
        if (ext < 0) return name + " (" + index + ")";
        // The index goes before the whole extension, so "a.tar.gz" with index 2 becomes "a
        // (2).tar.gz".
        return name.substring(0, ext) + " (" + index + ")" + name.substring(ext);
    }

    /**
     * Normalizes a declared MIME. Without {@code mediaOnly} the declared MIME
     * is kept, defaulting to application/octet-stream. With {@code mediaOnly}
     * the declared MIME (or the fallback) is lowercased and returned only when
     * it is image/* or video/*, otherwise null.
     */
    static String insertMime(String declared, String extension, boolean mediaOnly) {
        // In this branch the declared MIME is passed through without lowercasing.
        if (!mediaOnly) return declared == null ? "application/octet-stream" : declared;
        // The fallback is tested as given, so it only passes if it is itself an image/ or video/
        // type.
        String mime = declared != null ? declared : extension;
        if (mime == null) return null;
        String lower = mime.toLowerCase(Locale.ROOT);
        return (lower.startsWith("image/") || lower.startsWith("video/")) ? lower : null;
    }

    /** RELATIVE_PATH as MediaStore returns it ("Pictures/RalsaTix/") -> trailing
     * slash stripped for comparisons. */
    static String trimRelative(String relativePath) {
        if (relativePath == null) return "";
        // Every trailing slash is removed, so "Pictures/RalsaTix//" becomes "Pictures/RalsaTix".
        // Null yields "".
        String path = relativePath;
        while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
        return path;
    }

    /** Pictures vs Movies album root for a saved media item: video uses the
     * Movies root when {@code level} is below 30; everything else is Pictures. */
    static String albumRelativePath(boolean isVideo, int level) {
        if (isVideo && level < android.os.Build.VERSION_CODES.R) return MOVIES_RELATIVE;
        return PICTURES_RELATIVE;
    }
}
