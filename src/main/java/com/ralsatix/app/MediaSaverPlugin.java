/*
 * Saves media into shared storage through MediaStore and opens saved items in other apps.
 * saveFromCache checks its arguments on the calling thread. copyFromCache then runs on a new
 * thread: it confirms the source lies inside the app cache, picks a MIME type and collection,
 * finds a free name via uniqueName and exists, and writes the bytes into a pending MediaStore row.
 * save follows the same insert-pending, write and publish sequence for base64 image data in
 * saveToGallery. Both writers delete the row they inserted if a later step throws, and resolve or
 * reject the PluginCall from the background thread.
 */
package com.ralsatix.app;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.webkit.MimeTypeMap;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

@CapacitorPlugin(name = "MediaSaver")
public class MediaSaverPlugin extends Plugin {

    /**
     * Reports the device API level so the JS side can tell whether the save methods, which reject
     * below Android 10 (API 29), are usable.
     */
    @PluginMethod
    public void info(PluginCall call) {
        JSObject out = new JSObject();
        out.put("sdk", Build.VERSION.SDK_INT);
        call.resolve(out);
    }

    /**
     * 把应用缓存里的文件拷贝到相册或下载目录；拷贝在后台线程里进行。
     */
    @PluginMethod
    public void saveFromCache(PluginCall call) {
        // RELATIVE_PATH, IS_PENDING and the Downloads collection used by copyFromCache all need
        // API 29, so older devices are rejected before any work starts.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("直接保存需要 Android 10 或更高版本");
            return;
        }
        String path = call.getString("path", "");
        String collection = call.getString("collection", "");
        if (path == null || path.isEmpty()) {
            call.reject("缺少文件路径");
            return;
        }
        // Only these two targets map to a MediaStore collection; anything else is rejected here,
        // so the background thread never sees it.
        if (!"album".equals(collection) && !"downloads".equals(collection)) {
            call.reject("不支持的保存位置: " + collection);
            return;
        }
        final String fileName = call.getString("fileName", "");
        final String mediaType = call.getString("mediaType", "");
        final boolean toAlbum = "album".equals(collection);
        // The PluginCall is carried into the thread and settled there, so this plugin method
        // returns at once.
        new Thread(() -> copyFromCache(call, path, fileName, mediaType, toAlbum)).start();
    }

    /**
     * 用系统里的应用打开已保存的文件。只接受 content:// URI，并把读权限授予接收方。
     */
    @PluginMethod
    public void open(PluginCall call) {
        String uriStr = call.getString("uri", "");
        Uri uri = (uriStr == null || uriStr.isEmpty()) ? null : Uri.parse(uriStr);
        if (uri == null || !"content".equals(uri.getScheme())) {
            call.reject("只能打开已保存的文件");
            return;
        }
        String mediaType = call.getString("mediaType", "");
        if (mediaType == null || mediaType.isEmpty()) {
            ContentResolver resolver = getContext().getContentResolver();
            mediaType = resolver.getType(uri);
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, mediaType != null && !mediaType.isEmpty() ? mediaType : "*/*");
        // The read grant lets the receiving app read the content URI, and NEW_TASK allows starting
        // an activity from a context that may not be an activity.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
        JSObject out = new JSObject();
        try {
            getContext().startActivity(intent);
            out.put("opened", true);
        } catch (ActivityNotFoundException e) {
            out.put("opened", false);
        }
        call.resolve(out);
    }

    /**
     * Each failure, including the path and type checks, is thrown and handled by the single catch
     * at the end, which removes any half-written row and rejects the call.
     */
    private void copyFromCache(final PluginCall call, final String path, final String requestedName, final String requestedMime, final boolean toAlbum) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            // 只能保存应用自己的缓存文件，防止 JS 伪造路径把任意文件导进相册。
            File cacheRoot = getContext().getCacheDir().getCanonicalFile();
            // Canonical forms resolve .. segments and symbolic links before the comparison; the
            // trailing separator stops a sibling such as cacheX, or the cache root itself, from
            // passing the prefix test.
            File source = new File(path).getCanonicalFile();
            if (!source.getPath().startsWith(cacheRoot.getPath() + File.separator))
                throw new SecurityException("只能保存应用缓存里的文件");
            if (!source.isFile()) throw new FileNotFoundException("缓存里的文件不见了");
            // The name falls back from the requested name to the source file's own name and then
            // to a timestamped name, using the first one that sanitize does not turn into null.
            String displayName = MediaSaveNames.sanitize(requestedName);
            if (displayName == null) displayName = MediaSaveNames.sanitize(source.getName());
            if (displayName == null) displayName = "RalsaTix-" + System.currentTimeMillis();
            String extension = MediaSaveNames.extensionOf(displayName);
            // The MIME type is guessed from the extension, e.g. jpg for photo.jpg. insertMime
            // combines it with the caller's type (an empty type counts as absent) and the target,
            // and a null result aborts the save.
            String mimeType = extension.isEmpty() ? null : MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            String fileMime = MediaSaveNames.insertMime(mimeType, (requestedMime == null || requestedMime.isEmpty()) ? null : requestedMime, toAlbum);
            if (fileMime == null) throw new IllegalArgumentException("不是图片或视频，不能存进相册");
            boolean video = fileMime.startsWith("video/");
            Uri collection = !toAlbum ? MediaStore.Downloads.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : video ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
            String directory = toAlbum ? MediaSaveNames.albumRelativePath(video, Build.VERSION.SDK_INT) : MediaSaveNames.DOWNLOADS_RELATIVE;
            // Picks the first candidate name that exists reports as unused in this collection and
            // directory.
            displayName = uniqueName(resolver, collection, directory, displayName);
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, fileMime);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING=1 keeps the new item hidden from other apps while its bytes are being
            // written; the flag is cleared only after the copy finishes.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            uri = resolver.insert(collection, values);
            if (uri == null) throw new IllegalStateException("无法创建文件");
            // Both streams close at the end of this block, before the pending flag is cleared. The
            // copy runs in 64 KiB chunks, so a large video is never held in memory whole.
            try (InputStream input = new FileInputStream(source); OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) throw new IllegalStateException("无法写入文件");
                byte[] buffer = new byte[65536];
                int read;
                while ((read = input.read(buffer)) != -1) output.write(buffer, 0, read);
                output.flush();
            }
            values.clear(); values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // An update that touches no rows counts as a failure, so the catch deletes the item
            // instead of leaving it pending.
            if (resolver.update(uri, values, null, null) <= 0) throw new IllegalStateException("无法完成文件");
            // 从系统读回最终的文件名和相对路径，回包里报告实际写入的位置。
            JSObject out = new JSObject();
            String reportedName = displayName;
            String reportedRelPath = directory;
            try (Cursor cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.RELATIVE_PATH }, null, null, null)) {
                if (cursor != null && cursor.moveToFirst()) {
                    String sysName = cursor.getString(0);
                    String sysRel = cursor.getString(1);
                    if (sysName != null && !sysName.isEmpty()) reportedName = sysName;
                    // The relative path passes through trimRelative before it is reported; if the
                    // query returns no row, the values used for the insert are reported instead.
                    if (sysRel != null && !sysRel.isEmpty()) reportedRelPath = MediaSaveNames.trimRelative(sysRel);
                }
            }
            out.put("uri", uri.toString());
            out.put("displayName", reportedName);
            out.put("relativePath", reportedRelPath);
            out.put("mediaType", fileMime);
            call.resolve(out);
        } catch (Exception error) {
            // Cleanup errors are swallowed, so the rejection still carries the original error.
            if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
            call.reject("保存失败: " + error.getMessage(), error);
        }
    }

    /**
     * Tries candidate names for index 0 through 999 in order and returns the first free one. After
     * 1000 taken names it throws, and copyFromCache turns that into a rejection.
     */
    private String uniqueName(ContentResolver resolver, Uri collection, String directory, String requested) {
        for (int index = 0; index < 1000; index++) {
            String name = MediaSaveNames.candidate(requested, index);
            if (!exists(resolver, collection, directory, name)) return name;
        }
        throw new IllegalStateException("同名文件太多");
    }

    private boolean exists(ContentResolver resolver, Uri collection, String directory, String name) {
        // The directory gets a trailing slash because MediaStore stores RELATIVE_PATH values
        // ending in one. The name match is case-insensitive, so photo.jpg makes Photo.JPG count as
        // taken.
        String[] args = new String[] { directory + "/", name }; String[] columns = new String[] { MediaStore.MediaColumns._ID };
        final Cursor cursor;
        // From Android 11 the query also matches pending and trashed items, so names they hold
        // count as taken; on Android 10, setIncludePending adds only pending items.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Bundle query = new Bundle();
            query.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=? COLLATE NOCASE");
            query.putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, args);
            query.putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE); query.putInt(MediaStore.QUERY_ARG_MATCH_TRASHED, MediaStore.MATCH_INCLUDE);
            cursor = resolver.query(collection, columns, query, null);
        } else {
            cursor = resolver.query(MediaStore.setIncludePending(collection), columns, MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=? COLLATE NOCASE", args, null);
        }
        // A null cursor is treated as no match.
        if (cursor == null) return false;
        try { return cursor.moveToFirst(); } finally { cursor.close(); }
    }

    @PluginMethod
    public void save(PluginCall call) {
        // This image-only counterpart takes base64 data and has the same API 29 requirement,
        // because its insert also uses RELATIVE_PATH and IS_PENDING.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            call.reject("保存到相册需要 Android 10 或更高版本");
            return;
        }

        String base64 = call.getString("base64", "");
        String mediaType = call.getString("mediaType", "image/png");
        // When the caller passes nothing, the type defaults to image/png and the name to a
        // timestamped .png.
        String fileName = call.getString("fileName", "RalsaTix-" + System.currentTimeMillis() + ".png");
        if (base64 == null || base64.isEmpty()) {
            call.reject("图片数据为空");
            return;
        }
        if (mediaType == null || !mediaType.startsWith("image/")) {
            call.reject("不支持的图片格式");
            return;
        }

        String displayName = sanitizeFileName(fileName);
        // 解码和写入图库放在后台线程
        new Thread(() -> saveToGallery(call, base64, mediaType, displayName)).start();
    }

    /**
     * Replaces each of \ / : * ? " < > | with an underscore and trims, e.g. "a/b:c.png" becomes
     * "a_b_c.png"; a null or blank result falls back to a timestamped .png name.
     */
    private String sanitizeFileName(String fileName) {
        String clean = fileName == null ? "" : fileName.replaceAll("[\\\\/:*?\"<>|]", "_").trim();
        return clean.isEmpty() ? "RalsaTix-" + System.currentTimeMillis() + ".png" : clean;
    }

    private void saveToGallery(PluginCall call, String base64, String mediaType, String displayName) {
        ContentResolver resolver = getContext().getContentResolver();
        Uri uri = null;
        try {
            // Malformed base64 makes decode throw IllegalArgumentException, which the catch turns
            // into a rejection like any other failure.
            byte[] bytes = Base64.decode(base64, Base64.DEFAULT);
            if (bytes.length == 0) throw new IllegalArgumentException("图片数据为空");

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mediaType);
            // Images from this path always go to Pictures/RalsaTix in the Images collection.
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/RalsaTix");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);

            uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) throw new IllegalStateException("无法创建相册文件");
            try (OutputStream output = resolver.openOutputStream(uri, "w")) {
                if (output == null) throw new IllegalStateException("无法写入相册文件");
                output.write(bytes);
                output.flush();
            }

            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            // Publishing works as in copyFromCache: zero updated rows is a failure, and the catch
            // then removes the row.
            if (resolver.update(uri, values, null, null) <= 0) throw new IllegalStateException("无法完成相册文件");

            JSObject out = new JSObject();
            out.put("uri", uri.toString());
            call.resolve(out);
        } catch (Exception error) {
            if (uri != null) try { resolver.delete(uri, null, null); } catch (Exception ignored) {}
            call.reject("保存图片失败: " + error.getMessage(), error);
        }
    }
}
