/*
 * Capacitor plugin whose two calls each do their work on a new thread and keep the call alive
 * until it is resolved or rejected. listInstalled returns package name, label and icon for apps
 * that ApkShareSupport.isUserApp accepts; uploadApk first asks ApkShareSupport.sendBlocker about
 * the package's split and base files, then passes the base file to ApkUploader and forwards its
 * progress as events.
 */
package com.ralsatix.app;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.List;

/** 读取已安装的用户应用列表及图标，并上传指定应用的安装包。 */
@CapacitorPlugin(name = "InstalledApps")
public class InstalledAppsPlugin extends Plugin {

    @PluginMethod
    public void listInstalled(PluginCall call) {
        // The call is kept alive while the worker thread runs; the finally block clears it on
        // every path.
        call.setKeepAlive(true);
        new Thread(() -> {
            try {
                final PackageManager pm = getContext().getPackageManager();
                final List<ApplicationInfo> list = pm.getInstalledApplications(0);
                final JSArray apps = new JSArray();
                for (ApplicationInfo ai : list) {
                    // 仅展示用户应用
                    final boolean system = (ai.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
                    final boolean updatedSystem = (ai.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0;
                    if (!ApkShareSupport.isUserApp(system, updatedSystem)) continue;

                    final String pkg = ai.packageName;
                    final CharSequence labelCs = ai.loadLabel(pm);
                    // A missing or blank label falls back to the package name, so every entry has
                    // a non-empty label.
                    String label = labelCs == null ? "" : labelCs.toString().trim();
                    if (label.isEmpty()) label = pkg;

                    final JSObject o = new JSObject();
                    o.put("packageName", pkg);
                    o.put("label", label);
                    // The icon is an empty string when it cannot be drawn.
                    o.put("icon", iconBase64(pm, ai));
                    apps.put(o);
                }
                final JSObject ret = new JSObject();
                ret.put("apps", apps);
                call.resolve(ret);
            } catch (Exception e) {
                // Any failure while building the list rejects the whole call; no partial list is
                // returned.
                call.reject("查询应用列表失败: " + e.getMessage());
            } finally {
                call.setKeepAlive(false);
            }
        }).start();
    }

    /**
     * 读取指定包的安装包并上传；进度通过 uploadApkProgress 事件回推 JS。
     */
    @PluginMethod
    public void uploadApk(PluginCall call) {
        final String packageName = call.getString("packageName", "");
        final String baseUrl = call.getString("baseUrl", "");
        final String authToken = call.getString("authToken", "");
        final String name = call.getString("name", "");
        final String mime = call.getString("mime", "");
        final String tag = call.getString("tag", "");
        // mime and tag are optional and may stay empty; the four required values are checked
        // before any thread starts.
        if (packageName == null || packageName.isEmpty()
            || baseUrl == null || baseUrl.isEmpty()
            || authToken == null || authToken.isEmpty()
            || name == null || name.isEmpty()) {
            call.reject("参数不完整");
            return;
        }
        call.setKeepAlive(true);
        new Thread(() -> {
            try {
                final PackageManager pm = getContext().getPackageManager();
                final ApplicationInfo ai = pm.getApplicationInfo(packageName, 0);
                final File src = new File(ai.sourceDir);
                // A non-null result is the message to reject with, and the upload then never
                // starts.
                final String blocker = ApkShareSupport.sendBlocker(
                    ai.splitSourceDirs,
                    src.isFile()
                );
                if (blocker != null) {
                    call.reject(blocker);
                    return;
                }

                final ApkUploader.Result res = ApkUploader.upload(
                    src,
                    name,
                    mime,
                    baseUrl,
                    authToken,
                    (loaded, total) -> {
                        final JSObject ev = new JSObject();
                        ev.put("tag", tag);
                        ev.put("loaded", loaded);
                        ev.put("total", total);
                        // Each progress callback is echoed to JS with the caller's tag, so
                        // listeners can match events to this upload.
                        notifyListeners("uploadApkProgress", ev);
                    }
                );
                if (res.isOk()) {
                    final JSObject ret = new JSObject();
                    ret.put("id", res.id);
                    ret.put("size", res.size);
                    call.resolve(ret);
                } else {
                    call.reject(res.error);
                }
            } catch (PackageManager.NameNotFoundException e) {
                // Thrown by getApplicationInfo when the package is not installed.
                call.reject("应用不存在或已卸载");
            } catch (Exception e) {
                call.reject("提取安装包失败: " + e.getMessage());
            } finally {
                call.setKeepAlive(false);
            }
        }).start();
    }

    /** 将应用图标栅格化为小尺寸 PNG，再转 base64。 */
    private String iconBase64(PackageManager pm, ApplicationInfo ai) {
        try {
            final Drawable d = ai.loadIcon(pm);
            // 48 dp in pixels; e.g. density 2.75 gives round(132.0) = 132 px square.
            final int size = Math.round(48 * getContext().getResources().getDisplayMetrics().density);
            final Bitmap bmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            final Canvas canvas = new Canvas(bmp);
            d.setBounds(0, 0, size, size);
            d.draw(canvas);
            final ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // PNG ignores the quality value; the bitmap is recycled right after encoding to free
            // its pixels early.
            bmp.compress(Bitmap.CompressFormat.PNG, 100, baos);
            bmp.recycle();
            // NO_WRAP keeps the base64 on one line.
            return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
        } catch (Exception e) {
            // Any drawing or encoding failure yields an empty icon rather than failing the list.
            return "";
        }
    }
}
