package com.ralsatix.app;

import android.content.Intent;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 自更新：download（进度事件）→ install（FileProvider + ACTION_VIEW）。
 * 手写 HttpURLConnection 流式下载，下载地址由调用方传入。
 */
@CapacitorPlugin(name = "ApkInstaller")
public class ApkInstallerPlugin extends Plugin {

    @PluginMethod
    public void download(PluginCall call) {
        // The empty default plus the null check covers both a missing url and an empty one; either
        // is rejected before any thread starts.
        String url = call.getString("url", "");
        if (url == null || url.isEmpty()) {
            call.reject("缺少下载地址");
            return;
        }
        call.setKeepAlive(true); // 下载期间保留回调，用于持续推送进度
        // The network work runs off the plugin call's thread, and the call is settled from this
        // worker thread.
        new Thread(() -> runDownload(call, url)).start();
    }

    private void runDownload(PluginCall call, String url) {
        File dest = new File(getContext().getCacheDir(), "ralsatix-update-" + System.currentTimeMillis() + ".apk");
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setInstanceFollowRedirects(true);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();

            // Only 2xx responses go on. For any other code nothing has been written to dest, and
            // the finally block still disconnects and releases the call.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                call.reject("下载失败（HTTP " + code + "）");
                return;
            }
            long total = conn.getContentLengthLong(); // 拿不到时为 -1

            InputStream in = conn.getInputStream();
            FileOutputStream out = new FileOutputStream(dest);
            byte[] buf = new byte[8192];
            long done = 0;
            long lastEmit = 0;
            try {
                int n;
                while ((n = in.read(buf)) != -1) {
                    out.write(buf, 0, n);
                    done += n;
                    long now = System.currentTimeMillis();
                    // Progress is sent at most about every 100 ms, so a fast connection does not
                    // flood listeners; the final value is still sent after the loop.
                    if (now - lastEmit >= 100) { // 进度事件限频 ~100ms
                        emitProgress(done, total);
                        lastEmit = now;
                    }
                }
                out.flush();
                // 确保数据真正落盘再报完成
                out.getFD().sync();
            } finally {
                // 关闭失败不影响结果
                try {
                    out.close();
                } catch (Exception ignored) {}
                try {
                    in.close();
                } catch (Exception ignored) {}
            }
            emitProgress(done, total); // 终态进度

            // With a known length, 1000 bytes expected and 990 written rejects with "990/1000".
            // With an unknown length (-1), any non-empty file passes.
            if (dest.length() <= 0 || (total > 0 && dest.length() != total)) {
                call.reject("下载不完整（" + dest.length() + "/" + total + " 字节）");
                dest.delete(); // 不完整的包不留
                return;
            }
            JSObject ret = new JSObject();
            ret.put("path", dest.getAbsolutePath());
            call.resolve(ret);
        } catch (Exception e) {
            // Any exception deletes the partial file before rejecting, including connection
            // errors, timeouts and write failures.
            dest.delete(); // 失败的包不留缓存
            call.reject("下载失败: " + e.getMessage());
        } finally {
            if (conn != null) conn.disconnect();
            call.setKeepAlive(false); // 下载结束后释放回调
        }
    }

    private void emitProgress(long loaded, long total) {
        JSObject p = new JSObject();
        p.put("bytes", loaded);
        // An unknown length (-1) is reported as 0, so listeners see 0 when the size is not known.
        p.put("contentLength", total < 0 ? 0 : total);
        notifyListeners("downloadProgress", p);
    }

    @PluginMethod
    public void install(PluginCall call) {
        String path = call.getString("path", "");
        if (path == null || path.isEmpty()) {
            call.reject("缺少安装包路径");
            return;
        }
        if (path.startsWith("file://")) path = path.substring("file://".length());
        File file = new File(path);
        if (!file.exists()) {
            call.reject("安装包不存在: " + path);
            return;
        }
        try {
            // The authority is the package name plus ".fileprovider" and must match a provider the
            // app declares. A file outside that provider's configured paths makes this throw,
            // which lands in the catch.
            Uri uri = FileProvider.getUriForFile(getContext(),
                getContext().getPackageName() + ".fileprovider", file);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, "application/vnd.android.package-archive");
            // NEW_TASK is needed because the activity is started from a non-activity context, and
            // the read grant lets the installer open the content URI.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            call.reject("无法启动安装器: " + e.getMessage());
        }
    }
}
