package com.ralsatix.app;
// TEMP skeleton, replaced by the real one.
import android.content.Context;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import java.util.function.BiConsumer;
final class MediaLibraryCore {
  static final class Session {}
  static MediaLibraryCore get(Context c) { return new MediaLibraryCore(); }
  void attach(Bridge b, BiConsumer<String, JSObject> l) {}
  void setForeground(boolean f) {}
  void resetAllSessions() {}
  void runIo(Runnable r) { r.run(); }
  JSObject listAlbums(String k) { return new JSObject(); }
  JSObject openSession(String k, String a, Integer f) { return new JSObject(); }
  Session session(String id) { return null; }
  JSObject page(Session s, int o, int l) { return new JSObject(); }
  void closeSession(String id) {}
  JSObject latest(long w) { return new JSObject(); }
  JSObject startExport(long[] ids, String m, int ms, int q, boolean g, String v) { return new JSObject(); }
  void cancelExport(String e, Long id) {}
  void releaseExport(String e) {}
  JSObject probe(long[] ids) { return new JSObject(); }
  static WebResourceResponse interceptOrNull(Bridge b, WebResourceRequest r) { return null; }
}
