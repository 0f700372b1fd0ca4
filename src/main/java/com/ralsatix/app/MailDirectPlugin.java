/*
 * Bridges the bundled web page to native mail storage and networking, and refuses profile or
 * network work unless trustedSetup confirms that the WebView still shows the local start page
 * under a locked-down bridge. Manual account profiles are read and written through
 * MailDirectProfiles, keyed by the caller's scope. configureManual opens a native form on the UI
 * thread and either stores the result or seals it for export. execute validates the method and
 * account, registers a Task in the shared tasks map under its requestId, and runs dispatch on a
 * two-thread executor, turning the returned maps into JSON with js. cancel and release reach
 * running work through the same map, and release can wipe stored data once matching tasks drain.
 */
package com.ralsatix.app;

import android.net.Uri;
import android.util.Base64;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@CapacitorPlugin(name = "MailDirect")
public class MailDirectPlugin extends Plugin {
    /**
     * Allow-list for execute's method field. dispatch has one branch for each of these eight
     * names.
     */
    private static final Set<String> METHODS = new HashSet<>(Arrays.asList(
        "mail.mailboxes", "mail.messages", "mail.sync", "mail.message", "mail.attachment", "mail.send",
        "mail.outbox", "mail.sentRetry"
    ));
    /**
     * Subset of METHODS that needs a non-empty credential when the account is passed in full
     * rather than as a deviceProfile. mail.mailboxes, mail.messages and mail.outbox are accepted
     * without one.
     */
    private static final Set<String> NETWORK_METHODS = new HashSet<>(Arrays.asList(
        "mail.sync", "mail.message", "mail.attachment", "mail.send", "mail.sentRetry"
    ));
    /**
     * Top-level keys that rejectEndpointOverrides refuses in call data, account objects and
     * params. Server, TLS and password settings therefore come only from a stored or imported
     * profile, never from these request fields.
     */
    private static final Set<String> FORBIDDEN = new HashSet<>(Arrays.asList(
        "host", "port", "tls", "secure", "starttls", "endpoints", "manual", "imapPassword", "smtpPassword",
        "encryption", "imap", "smtp", "ca", "username"
    ));
    /**
     * In-flight execute requests keyed by requestId. An entry lives from registration until the
     * worker's finally removes it. cancel looks entries up here, and release and busy scan the
     * values, so every exit path must remove its entry.
     */
    private final ConcurrentHashMap<String, Task> tasks = new ConcurrentHashMap<>();
    private final ThreadPoolExecutor executor;
    /**
     * Created on first use by service(), not in the constructor, because getContext() is needed to
     * locate the storage directory.
     */
    private MailDirectService service;

    /**
     * The pool has exactly two daemon threads and a queue of 16. Once both threads are busy and 16
     * jobs wait, execute throws RejectedExecutionException, which callers turn into "busy"
     * rejections. allowCoreThreadTimeOut lets both threads exit after 20 idle seconds, and daemon
     * threads do not keep the process alive.
     */
    public MailDirectPlugin() {
        // Numbers threads 1, 2, 3 and so on as the pool recreates them after idle timeouts, so
        // names stay distinct.
        AtomicInteger index = new AtomicInteger();
        ThreadFactory factory = work -> {
            Thread thread = new Thread(work, "kelvin-mail-direct-" + index.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
        executor = new ThreadPoolExecutor(2, 2, 20L, TimeUnit.SECONDS, new ArrayBlockingQueue<>(16), factory);
        executor.allowCoreThreadTimeOut(true);
    }

    private MailDirectService service() {
        // The no-backup files directory is excluded from Android's automatic backup, so mail data
        // kept under "mail-direct-v1" is not copied off the device that way.
        if (service == null) service = new MailDirectService(new File(getContext().getNoBackupFilesDir(), "mail-direct-v1"));
        return service;
    }

    // Accepts only the bundled start page served from http://localhost.
    private static boolean bundledPage(String raw) {
        if (raw == null) return false;
        Uri uri = Uri.parse(raw);
        String path = uri.getEncodedPath();
        return "http".equals(uri.getScheme()) && "localhost".equals(uri.getAuthority())
            && (path == null || path.isEmpty() || "/".equals(path) || "/index.html".equals(path));
    }

    // Checks on the UI thread that the WebView still shows the bundled page and the bridge is limited to the local origin.
    private boolean trustedSetup() throws Exception {
        // WebView URL getters must run on the UI thread, so the check is wrapped in a FutureTask
        // that a worker thread can wait on. Both the original URL and the current URL must be the
        // bundled page.
        FutureTask<Boolean> probe = new FutureTask<>(() -> bundledPage(getBridge().getWebView().getOriginalUrl())
            && bundledPage(getBridge().getWebView().getUrl()));
        // When the caller is already on the UI thread, as in withImportedProfile, runOnUiThread
        // runs the probe immediately, so the get below does not block that thread.
        getActivity().runOnUiThread(probe);
        return probe.get(3, TimeUnit.SECONDS)
            && getBridge().getServerUrl() == null && getBridge().getAllowedOriginRules().equals(Collections.singleton("http://localhost"))
            && getBridge().getWebView() instanceof KelvinWebView
            && ((KelvinWebView) getBridge().getWebView()).canIsolateMiniApps(getBridge().getConfig().isUsingLegacyBridge());
    }

    /**
     * Fetches one remote image on the executor, keeping DNS and HTTP off the bridge thread, and
     * returns it as a data URL. Every failure, from setup check to size limit, collapses into the
     * single "Image unavailable" rejection.
     */
    @PluginMethod
    public void remoteImage(PluginCall call) {
        try {
            executor.execute(() -> {
                try {
                    if (!trustedSetup()) throw new IOException();
                    HttpUrl image = MiniAppNetworkEngine.url(call.getString("url"));
                    InetAddress[] addresses = InetAddress.getAllByName(image.host());
                    // Requires between 1 and 64 resolved addresses. An empty or oversized answer
                    // aborts before any connection.
                    if (addresses.length == 0 || addresses.length > 64) throw new IOException();
                    // Every resolved address must be public and not belong to a local interface.
                    for (InetAddress address : addresses)
                        if (!MiniAppNetworkEngine.publicAddress(address) || NetworkInterface.getByInetAddress(address) != null) throw new IOException();
                    // The client is built from addresses[0], one of the addresses just checked,
                    // rather than resolving the host again. Asking for identity encoding keeps the
                    // size limits below applied to the bytes that are actually encoded.
                    try (Response response = MiniAppNetworkEngine.pinnedClient(addresses[0]).build()
                        .newCall(new Request.Builder().url(image).header("Accept-Encoding", "identity").build())
                        .execute()) {
                        ResponseBody body = response.body();
                        // Keeps only the media type before any parameters, lowercased. For
                        // example, "Image/PNG; charset=x" becomes "image/png". A missing header
                        // gives "", which fails the type check.
                        String type = response.header("Content-Type", "").split(";", 2)[0].trim().toLowerCase(Locale.ROOT);
                        // The limit is 2 MiB, or 2,097,152 bytes. A declared length above it is
                        // refused at once. An unknown length (-1) passes that first test, but
                        // source().request(2,097,153) returns true only if the body holds more
                        // than the limit, so oversized bodies are refused too. Otherwise the whole
                        // body is already buffered when bytes() reads it.
                        if (response.code() != 200 || body == null || !type.matches("image/(png|jpeg|gif|webp)")
                            || body.contentLength() > 2L * 1024 * 1024 || body.source().request((2L * 1024 * 1024) + 1))
                            throw new IOException();
                        call.resolve(new JSObject().put("dataUrl", "data:" + type + ";base64,"
                            + Base64.encodeToString(body.bytes(), Base64.NO_WRAP)));
                    }
                } catch (Exception ignored) {
                    call.reject("Image unavailable");
                }
            });
        } catch (RejectedExecutionException ignored) {
            call.reject("Image service busy");
        }
    }

    /**
     * Gate for every profile read or write that is not a listing. The scope string is passed
     * through as given to select the profile set.
     */
    private MailDirectProfiles profiles(PluginCall call) throws Exception {
        if (!trustedSetup()) throw new MailDirectError("INVALID_INPUT", "Local main-frame mail setup unavailable");
        return new MailDirectProfiles(getContext(), call.getString("scope"));
    }

    /**
     * Lists stored manual accounts. A failed setup check is not an error here: it resolves
     * supported:false with an empty list. Only id, email, label, localOnly, a fixed providerHint
     * and an optional icon are copied out. The stored imap and smtp objects are not put into the
     * reply.
     */
    @PluginMethod
    public void manualAccounts(PluginCall call) {
        try {
            if (!trustedSetup()) {
                call.resolve(new JSObject().put("supported", false).put("accounts", new JSArray()));
                return;
            }
            JSONObject source = new MailDirectProfiles(getContext(), call.getString("scope")).read();
            JSArray values = new JSArray();
            Iterator<String> it = source.keys();
            while (it.hasNext()) {
                String id = it.next();
                // getString and getBoolean throw if a stored entry lacks email or localOnly, which
                // rejects the whole listing.
                JSONObject value = source.getJSONObject(id);
                JSObject item = new JSObject()
                    .put("id", id)
                    .put("email", value.getString("email"))
                    .put("label", value.optString("label"))
                    .put("localOnly", value.getBoolean("localOnly"))
                    .put("providerHint", "custom");
                if (value.has("icon")) item.put("icon", value.getJSONObject("icon"));
                values.put(item);
            }
            call.resolve(new JSObject().put("accounts", values).put("supported", true));
        } catch (Exception ignored) {
            call.reject("Local mail settings unavailable");
        }
    }

    /**
     * Deletes one stored manual profile, refusing entries marked localOnly. The read-modify-write
     * runs on the UI thread. An unknown id makes getJSONObject throw, which also rejects.
     */
    @PluginMethod
    public void restoreDiscovery(PluginCall call) {
        try {
            MailDirectProfiles store = profiles(call);
            String id = id(call.getString("id"), "accountId");
            getActivity().runOnUiThread(() -> {
                try {
                    JSONObject value = store.read();
                    if (value.getJSONObject(id).getBoolean("localOnly")) throw new IllegalArgumentException();
                    value.remove(id);
                    store.write(value);
                    call.resolve();
                } catch (Exception ignored) {
                    call.reject("Cannot restore mail discovery");
                }
            });
        } catch (Exception ignored) {
            call.reject("Cannot restore mail discovery");
        }
    }

    /**
     * Receives the imported profile, or null when the call carries no importTicket.
     */
    private interface ProfileConsumer {
        void accept(JSONObject profile);
    }
    /**
     * Without an importTicket the consumer runs synchronously with null. Otherwise the page's
     * window.__kelvinTakeMailProfile is evaluated, and the consumer later runs on the UI thread
     * with one of three shapes. A result with a credential key is passed as is. A result with
     * exportKey becomes {exportKey, useLegacy}, plus imap and smtp when a profile is included. Any
     * other result becomes imap and smtp built from its fields.
     */
    private void withImportedProfile(PluginCall call, ProfileConsumer consumer) {
        String ticket = call.getString("importTicket");
        if (ticket == null) {
            consumer.accept(null);
            return;
        }
        getActivity().runOnUiThread(() -> {
            try {
                // The importTicket must be exactly 64 lowercase hex characters, and the setup
                // check must pass before any script is evaluated.
                if (!ticket.matches("[a-f0-9]{64}") || !trustedSetup()) {
                    throw new IllegalArgumentException();
                }
                JSObject accountObject = call.getObject("account");
                // Takes the account id from account.id when an account object is sent, as execute
                // does, or from the top-level id, as configureManual does.
                String accountId = accountObject == null ? call.getString("id") : accountObject.getString("id");
                // JSONObject.quote turns each value into a JSON string literal, so the three
                // arguments enter the script as quoted strings rather than code. scope defaults to
                // "".
                String args = JSONObject.quote(ticket) + "," + JSONObject.quote(call.getString("scope", "")) + ","
                    + JSONObject.quote(accountId);
                // The callback receives the JSON form of the script's return value. Anything that
                // is not a JSON object fails parsing below and rejects.
                getBridge().getWebView().evaluateJavascript("window.__kelvinTakeMailProfile(" + args + ")", result -> {
                    try {
                        // Checked again because the page may have navigated while the script was
                        // evaluated.
                        if (!trustedSetup()) throw new IllegalStateException();
                        JSONObject source = new JSONObject(result);
                        JSONObject imported = new JSONObject();
                        if (source.has("credential")) {
                            consumer.accept(source);
                            return;
                        }
                        // With exportKey but no nested profile, the consumer gets only exportKey
                        // and useLegacy. configureManual then shows an empty or stored form
                        // depending on useLegacy.
                        if (source.has("exportKey")) {
                            imported.put("exportKey", source.getString("exportKey"));
                            imported.put("useLegacy", source.optBoolean("useLegacy"));
                            source = source.optJSONObject("profile");
                            if (source == null) {
                                consumer.accept(imported);
                                return;
                            }
                        }
                        // For both imap and smtp, reads host, an integer port converted to a
                        // String, encryption, username and the top-level imapPassword or
                        // smtpPassword. Any missing key throws and rejects the call.
                        for (String protocol : Arrays.asList("imap", "smtp")) {
                            JSONObject value = source.getJSONObject(protocol);
                            imported.put(protocol, MailDirectProfiles.protocol(value.getString("host"),
                                String.valueOf(value.getInt("port")), value.getString("encryption"),
                                value.getString("username"), source.getString(protocol + "Password"), null));
                        }
                        consumer.accept(imported);
                    } catch (Exception ignored) {
                        call.reject("Directory mail settings unavailable");
                    }
                });
            } catch (Exception ignored) {
                call.reject("Directory mail settings unavailable");
            }
        });
    }

    @PluginMethod
    public void configureManual(PluginCall call) {
        withImportedProfile(call, imported -> configureManual(call, imported));
    }

    /**
     * Validates the request, then opens the native setup form. The save callback re-reads the
     * store and compares revisions, so a profile changed elsewhere while the form was open is not
     * overwritten.
     */
    private void configureManual(PluginCall call, JSONObject imported) {
        try {
            MailDirectProfiles store = profiles(call);
            JSObject request = call.getData();
            // The whole call payload is screened, so server settings can only arrive through the
            // form or an imported profile.
            rejectEndpointOverrides(request);
            String requestedId = call.getString("id");
            boolean newAccount = requestedId == null;
            // New accounts get a random UUID. An existing id must pass the id() pattern.
            String id = newAccount ? UUID.randomUUID().toString() : id(requestedId, "accountId");
            String email = call.getString("email", "").trim().toLowerCase(Locale.ROOT);
            if (!email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$") || email.length() > 254) {
                throw new IllegalArgumentException();
            }
            JSONObject existing = store.read().optJSONObject(id);
            // An existing id cannot be reused for a different email.
            if (existing != null && !email.equals(existing.getString("email"))) throw new IllegalArgumentException();
            // The revision is captured before the form opens. A missing profile counts as "" so
            // the save can detect a profile created in between.
            String revision = existing == null ? "" : existing.optString("revision");
            boolean exporting = imported != null && imported.has("exportKey");
            // Chooses the form prefill. An imported profile with imap wins. An export without
            // useLegacy opens an empty form (null). Otherwise the stored profile is used, which is
            // null for a new account.
            JSONObject form = imported != null && imported.has("imap") ? imported
                : exporting && !imported.optBoolean("useLegacy") ? null : existing;
            getActivity().runOnUiThread(() -> MailDirectSetup.open(getActivity(), email, form, exporting,
                "en".equals(call.getString("locale")), call.getObject("palette"), (imap, smtp) -> {
                // Runs when the user saves the form with the entered imap and smtp settings.
                if (!trustedSetup()) throw new IllegalStateException();
                JSONObject current = store.read();
                JSONObject previous = current.optJSONObject(id);
                // A mismatch means the profile was saved, created or deleted after the form
                // opened. For example, a captured "" that now finds a stored revision fails.
                if (!(previous == null ? "" : previous.optString("revision")).equals(revision)) throw new IllegalStateException();
                // Another account id may not already hold the same email.
                for (Iterator<String> other = current.keys(); other.hasNext();) {
                    String key = other.next();
                    if (!key.equals(id) && email.equals(current.getJSONObject(key).getString("email"))) {
                        throw new IllegalArgumentException("邮箱账号已存在");
                    }
                }
                // Export mode writes nothing. It refuses new accounts and accounts stored as
                // localOnly, seals the entered settings with the exportKey, and returns the sealed
                // string.
                if (imported != null && imported.has("exportKey")) {
                    if (newAccount || existing != null && existing.getBoolean("localOnly")) throw new IllegalStateException();
                    String sealed = MailDirectProfiles.sealExport(imported.getString("exportKey"), imap, smtp);
                    call.resolve(new JSObject().put("id", id).put("sealed", sealed));
                    return;
                }
                // Each save stores a fresh revision UUID, so forms opened earlier fail their
                // revision check. localOnly is true for new accounts and kept for accounts already
                // marked localOnly; otherwise it is false.
                store.write(current.put(id, new JSONObject()
                    .put("revision", UUID.randomUUID().toString())
                    .put("email", email)
                    .put("localOnly", newAccount || existing != null && existing.getBoolean("localOnly"))
                    .put("label", call.getString("label", ""))
                    .put("icon", call.getObject("icon"))
                    .put("imap", imap)
                    .put("smtp", smtp)));
                call.resolve(new JSObject().put("id", id));
            }, () -> call.resolve(new JSObject().put("cancelled", true))));
        } catch (Exception ignored) {
            call.reject("Local mail settings unavailable");
        }
    }

    @PluginMethod
    public void execute(PluginCall call) {
        withImportedProfile(call, imported -> execute(call, imported));
    }

    /**
     * Splits into a validation phase, where every failure rejects before anything is registered,
     * and a scheduling phase that runs dispatch on the executor.
     */
    private void execute(PluginCall call, JSONObject imported) {
        final String requestId;
        final String method;
        final MailDirectData.Account account;
        final JSObject params;
        try {
            // requestId must pass the id() pattern, because it is echoed in progress events and
            // used as the tasks key.
            requestId = id(call.getString("requestId"), "requestId");
            method = call.getString("method", "");
            if (!METHODS.contains(method)) throw new MailDirectError("INVALID_INPUT", "Unsupported native mail method");
            JSObject accountObject = call.getObject("account");
            if (accountObject != null) rejectEndpointOverrides(accountObject);
            rejectEndpointOverrides(call.getData());
            // A deviceProfile account takes its endpoints from the stored profile, or from the
            // imported one when present. The credential field stays "" and authMethod is
            // "password". The requested email must match the stored one, ignoring case, but that
            // comparison is skipped for imported profiles.
            if (accountObject != null && accountObject.optBoolean("deviceProfile")) {
                MailDirectData.Account requested = account(accountObject, false);
                JSONObject trusted = imported == null ? profiles(call).read().optJSONObject(requested.id) : imported;
                if (imported == null && trusted != null && !trusted.getString("email").equalsIgnoreCase(requested.email))
                    throw new IllegalArgumentException();
                // A stored profile missing for that id, or no imported profile, is rejected.
                if (trusted == null) throw new IllegalArgumentException();
                account = new MailDirectData.Account(requested.id, requested.email,
                    trusted.optString("label", requested.label), "custom", "", "password",
                    new MailDirectData.Endpoints(
                    MailDirectProfiles.endpoint(trusted.getJSONObject("imap")),
                    MailDirectProfiles.endpoint(trusted.getJSONObject("smtp"))));
            } else {
                // Works on a parsed copy, so adding the imported credential does not change the
                // call's own data.
                JSObject credentialRequest = accountObject == null ? null : new JSObject(accountObject.toString());
                // The imported object must carry a credential key here. Any other imported shape
                // makes getString throw and rejects the call.
                if (imported != null && credentialRequest != null) credentialRequest.put("credential", imported.getString("credential"));
                // A credential is required only for NETWORK_METHODS.
                account = account(credentialRequest, NETWORK_METHODS.contains(method));
            }
            params = call.getObject("params", new JSObject());
            rejectEndpointOverrides(params);
        } catch (Exception error) {
            reject(call, error);
            return;
        }
        // putIfAbsent refuses a requestId that is still in flight. The same id is accepted again
        // once the earlier request has finished and been removed.
        Task task = new Task(account.id);
        if (tasks.putIfAbsent(requestId, task) != null) {
            call.reject("Duplicate mail request id", "INVALID_INPUT");
            return;
        }
        try {
            executor.execute(() -> {
                try {
                    task.operation.check();
                    // dispatch always returns a Map, so js yields a JSObject and the cast holds.
                    call.resolve((JSObject) js(dispatch(method, account, params, task.operation, requestId)));
                } catch (Exception error) {
                    reject(call, error);
                } finally {
                    // The two-argument remove deletes the entry only if it still maps to this
                    // task, so a later request that reused the id is left alone.
                    tasks.remove(requestId, task);
                }
            });
        } catch (RejectedExecutionException ignored) {
            // Unregisters right away so busy() and release do not wait on a task that will never
            // run.
            tasks.remove(requestId, task);
            call.reject("Too many mail operations are already running", "MAIL_DIRECT_BUSY");
        }
    }

    /**
     * Resolves immediately whether or not the id is known. Cancellation is only signalled to the
     * operation, and the original execute call settles on its own.
     */
    @PluginMethod
    public void cancel(PluginCall call) {
        Task task = tasks.get(call.getString("requestId", ""));
        if (task != null) task.operation.cancel();
        call.resolve();
    }

    /**
     * An empty accountId targets every account. Matching tasks are cancelled first. With clear,
     * stored data is wiped only after those tasks have left the tasks map.
     */
    @PluginMethod
    public void release(PluginCall call) {
        String accountId = call.getString("accountId", "");
        boolean clear = call.getBoolean("clear", false);
        for (Task task : tasks.values()) if (accountId.isEmpty() || accountId.equals(task.accountId)) task.operation.cancel();
        if (!clear) {
            call.resolve();
            return;
        }
        try {
            // The cleanup job is not registered in tasks, so it does not count as busy itself, but
            // it holds one of the two pool threads for up to 10 seconds.
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Wait up to 10 seconds for running operations to finish before clearing stored data.
                        long deadline = System.currentTimeMillis() + 10_000;
                        while (busy(accountId) && System.currentTimeMillis() < deadline) Thread.sleep(20);
                        // If tasks are still registered after the deadline, nothing is cleared and
                        // the call rejects with MAIL_DIRECT_BUSY.
                        if (busy(accountId)) throw new MailDirectError("MAIL_DIRECT_BUSY", "Mail operations did not stop before cleanup");
                        if (accountId.isEmpty()) service().clearAll();
                        else service().clearAccount(accountId);
                        call.resolve();
                    } catch (Exception error) {
                        reject(call, error);
                    }
                }
            });
        } catch (RejectedExecutionException ignored) {
            call.reject("Too many mail operations are already running", "MAIL_DIRECT_BUSY");
        }
    }

    // True while a task of this account (of any account when accountId is empty) is queued or running.
    private boolean busy(String accountId) {
        for (Task task : tasks.values()) if (accountId.isEmpty() || accountId.equals(task.accountId)) return true;
        return false;
    }

    @Override
    protected void handleOnDestroy() {
        // Cancels every registered operation and empties the map. shutdownNow then interrupts the
        // worker threads and discards queued jobs without running them.
        for (Task task : tasks.values()) task.operation.cancel();
        tasks.clear();
        executor.shutdownNow();
        super.handleOnDestroy();
    }

    /**
     * Maps each allowed method onto one service call and returns plain maps and lists for js to
     * convert. Sync and message calls also emit syncProgress and messageReady events tagged with
     * requestId and accountId, so the page can match each event to its request.
     */
    private Object dispatch(String method, MailDirectData.Account account, JSObject params, MailDirectOperation operation,
        String requestId) throws Exception {
        if (method.equals("mail.mailboxes")) {
            Map<String, Object> out = map();
            out.put("mailboxes", folders(service().mailboxes(account.id)));
            return out;
        }
        if (method.equals("mail.messages")) {
            // limit defaults to 20 and cursor "" asks for the first page. nextCursor is included
            // only when the service returns one.
            MailDirectStore.Page page = service().messages(account.id, mailbox(params),
                integer(params, "limit", 20), params.optString("cursor", ""));
            Map<String, Object> out = map();
            out.put("messages", summaries(page.messages));
            if (page.nextCursor != null) out.put("nextCursor", page.nextCursor);
            return out;
        }
        if (method.equals("mail.sync")) {
            List<MailDirectData.SyncFolder> results = service().sync(account, strings(params.optJSONArray("mailboxes")),
                operation, params.optBoolean("older", false), (folder, total) -> {
                    JSObject progress = new JSObject();
                    progress.put("requestId", requestId);
                    progress.put("accountId", account.id);
                    progress.put("mailbox", folder.folder.path);
                    // loaded counts fetched plus skipped messages. For example, 30 fetched and 5
                    // skipped report loaded 35 against total.
                    progress.put("loaded", folder.fetched + folder.skipped);
                    progress.put("total", total);
                    progress.put("available", folder.folder.count);
                    notifyListeners("syncProgress", progress);
                });
            Map<String, Object> out = map();
            out.put("ok", true); out.put("status", "ok"); out.put("accountId", account.id);
            out.put("email", account.email); out.put("mailboxes", syncFolders(results));
            return out;
        }
        if (method.equals("mail.message")) {
            // Set before service().message runs, so any detail the service reports through the
            // listener reaches the page as a messageReady event before the final reply.
            operation.bodyListener = detail -> {
                JSObject progress = new JSObject();
                progress.put("requestId", requestId);
                progress.put("accountId", account.id);
                progress.put("message", js(detail(detail)));
                notifyListeners("messageReady", progress);
            };
            MailDirectData.Detail detail = service().message(account, mailbox(params),
                positiveLong(params, "uidValidity"), positiveLong(params, "uid"), operation);
            Map<String, Object> out = map();
            out.put("message", detail(detail));
            return out;
        }
        if (method.equals("mail.attachment")) {
            MailDirectData.AttachmentPayload attachment = service().attachment(account, mailbox(params),
                positiveLong(params, "uidValidity"), positiveLong(params, "uid"),
                integer(params, "index", -1), operation);
            Map<String, Object> out = map();
            out.put("filename", attachment.meta.filename);
            out.put("contentType", attachment.meta.contentType);
            // size is the decoded byte count. base64 uses NO_WRAP, so it has no line breaks.
            out.put("size", attachment.content.length);
            out.put("base64", Base64.encodeToString(attachment.content, Base64.NO_WRAP));
            return out;
        }
        if (method.equals("mail.outbox")) {
            Map<String, Object> out = map();
            out.put("outbox", outbox(service().outbox(account.id)));
            return out;
        }
        if (method.equals("mail.send")) {
            // outboxId is required. The "" fallback fails the id() pattern.
            MailDirectData.Outbox result = service().send(account, id(params.optString("outboxId", ""), "outboxId"),
                draft(params.optJSONObject("draft")), operation);
            Map<String, Object> out = map();
            out.put("outcome", result.state); out.put("outboxId", result.id);
            if (result.sentCopy != null) out.put("sentCopy", result.sentCopy);
            // message is included only when the outbox detail is non-empty.
            if (result.detail != null && !result.detail.isEmpty()) out.put("message", result.detail);
            return out;
        }
        if (method.equals("mail.sentRetry")) {
            MailDirectData.Outbox result = service().retrySentCopy(account,
                id(params.optString("outboxId", ""), "outboxId"), operation);
            Map<String, Object> out = map();
            // saved is true only when sentCopy is exactly "saved".
            out.put("saved", "saved".equals(result.sentCopy));
            out.put("outbox", outboxRow(result));
            return out;
        }
        // Reached only for names outside the eight branches above. execute already filters those
        // out through METHODS.
        throw new MailDirectError("INVALID_INPUT", "Unsupported native mail method");
    }

    /**
     * Builds an account from page-supplied fields, without endpoints. Unlike configureManual, the
     * email is trimmed but not lowercased. providerHint defaults to "" and authMethod to
     * "password".
     */
    private static MailDirectData.Account account(JSObject value, boolean credentialRequired) throws Exception {
        if (value == null) throw new MailDirectError("INVALID_INPUT", "Missing mail account");
        String accountId = id(value.optString("id", ""), "accountId");
        String email = value.optString("email", "").trim();
        String credential = value.optString("credential", "");
        if (email.length() > 254 || !email.matches("^[^\\s@]+@[^\\s@]+\\.[^\\s@]+$")) {
            throw new MailDirectError("INVALID_INPUT", "Invalid mail account email");
        }
        if (credentialRequired && credential.isEmpty()) {
            throw new MailDirectError("INVALID_INPUT", "Mail credential is unavailable");
        }
        return new MailDirectData.Account(accountId, email, value.optString("label", ""),
            value.optString("providerHint", ""), credential, value.optString("authMethod", "password"));
    }

    /**
     * Limits are counted in Java chars: to and cc at 4096 each, subject at 998 (the line limit
     * from RFC 5322), and body at 1,048,576. Missing fields become "".
     */
    private static MailDirectData.Draft draft(JSONObject value) throws Exception {
        if (value == null) throw new MailDirectError("INVALID_INPUT", "Missing mail draft");
        MailDirectData.Draft out = new MailDirectData.Draft();
        out.id = value.optString("id", "");
        out.to = bounded(value.optString("to", ""), 4096, "Recipients");
        out.cc = bounded(value.optString("cc", ""), 4096, "Cc");
        out.subject = bounded(value.optString("subject", ""), 998, "Subject");
        out.body = bounded(value.optString("body", ""), 1024 * 1024, "Body");
        return out;
    }

    /**
     * Returns the value unchanged when its length is at most max. Equal to max is accepted.
     */
    private static String bounded(String value, int max, String label) throws MailDirectError {
        if (value.length() > max) throw new MailDirectError("INVALID_INPUT", label + " is too long");
        return value;
    }

    /**
     * The path is trimmed, must be 1 to 255 chars, and may not contain control characters or DEL.
     * (?s) lets the pattern cross line breaks, so "A\nB" is rejected. Trailing "\r" is removed by
     * trim first.
     */
    private static String mailbox(JSObject value) throws MailDirectError {
        String path = value.optString("mailbox", "").trim();
        if (path.isEmpty() || path.length() > 255 || path.matches("(?s).*[\\x00-\\x1f\\x7f].*")) {
            throw new MailDirectError("INVALID_INPUT", "Invalid mailbox name");
        }
        return path;
    }

    /**
     * optInt falls back to the default when the key is missing or not numeric. Zero is allowed;
     * negatives are rejected.
     */
    private static int integer(JSObject value, String key, int fallback) throws MailDirectError {
        int out = value.optInt(key, fallback);
        if (out < 0) throw new MailDirectError("INVALID_INPUT", "Invalid " + key);
        return out;
    }

    /**
     * A missing key yields 0, which fails, so the value must be present and at least 1.
     */
    private static long positiveLong(JSObject value, String key) throws MailDirectError {
        long out = value.optLong(key, 0);
        if (out <= 0) throw new MailDirectError("INVALID_INPUT", "Invalid " + key);
        return out;
    }

    /**
     * Accepts 1 to 128 characters drawn from letters, digits, '.', '_', ':' and '-'. For example,
     * a UUID passes, and "" or "a/b" fails.
     */
    private static String id(String value, String label) throws MailDirectError {
        if (value == null || !value.matches("[A-Za-z0-9._:-]{1,128}")) {
            throw new MailDirectError("INVALID_INPUT", "Invalid " + label);
        }
        return value;
    }

    /**
     * A null array gives an empty list. At most 12 names are allowed, each 1 to 255 chars after
     * trimming. Non-string items become their string form through optString.
     */
    private static List<String> strings(JSONArray values) throws MailDirectError {
        List<String> out = new ArrayList<>();
        if (values == null) return out;
        if (values.length() > 12) throw new MailDirectError("INVALID_INPUT", "Too many mailboxes");
        for (int i = 0; i < values.length(); i++) {
            String item = values.optString(i, "").trim();
            if (item.isEmpty() || item.length() > 255) {
                throw new MailDirectError("INVALID_INPUT", "Invalid mailbox name");
            }
            out.add(item);
        }
        return out;
    }

    // Rejects caller-supplied endpoint, TLS or credential fields.
    private static void rejectEndpointOverrides(JSObject value) throws MailDirectError {
        for (Iterator<String> it = value.keys(); it.hasNext();) {
            if (FORBIDDEN.contains(it.next())) {
                throw new MailDirectError("INVALID_INPUT", "Native mail does not accept endpoint or TLS overrides");
            }
        }
    }

    /**
     * Optional folder fields are left out of the map when null, not sent as null.
     */
    private static List<Map<String, Object>> folders(List<MailDirectData.Folder> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDirectData.Folder value : values) {
            Map<String, Object> item = map();
            item.put("path", value.path); item.put("count", value.count); item.put("unread", value.unread);
            if (value.lastSuccessAt != null) item.put("lastSuccessAt", value.lastSuccessAt);
            if (value.lastError != null) item.put("lastError", value.lastError);
            if (value.uidValidity != null) item.put("uidValidity", value.uidValidity);
            out.add(item);
        }
        return out;
    }

    private static List<Map<String, Object>> summaries(List<MailDirectData.Summary> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDirectData.Summary value : values) {
            Map<String, Object> item = map();
            item.put("mailbox", value.mailbox); item.put("uid", value.uid);
            item.put("uidValidity", value.uidValidity); item.put("subject", value.subject);
            item.put("from", value.from); item.put("to", value.to);
            if (value.sentAt != null) item.put("sentAt", value.sentAt);
            if (value.internalDate != null) item.put("internalDate", value.internalDate);
            item.put("size", value.size); item.put("snippet", value.snippet); item.put("unread", value.unread);
            out.add(item);
        }
        return out;
    }

    private static List<Map<String, Object>> syncFolders(List<MailDirectData.SyncFolder> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDirectData.SyncFolder value : values) {
            Map<String, Object> item = map();
            item.put("mailbox", value.folder.path); item.put("uidValidity", value.folder.uidValidity);
            item.put("cursor", value.folder.cursor); item.put("fetched", value.fetched);
            item.put("inserted", value.inserted); item.put("skipped", value.skipped);
            item.put("rebuilt", value.rebuilt); item.put("lastSuccessAt", value.folder.lastSuccessAt);
            out.add(item);
        }
        return out;
    }

    /**
     * HTML is nested with its remoteUrls list and a blockedRemote count equal to that list's size.
     * Each attachment carries the index that mail.attachment expects.
     */
    private static Map<String, Object> detail(MailDirectData.Detail value) {
        Map<String, Object> out = map();
        out.put("mailbox", value.mailbox); out.put("uid", value.uid); out.put("uidValidity", value.uidValidity);
        out.put("subject", value.subject); out.put("from", addresses(value.from)); out.put("to", addresses(value.to));
        out.put("cc", addresses(value.cc)); out.put("replyTo", addresses(value.replyTo));
        if (value.date != null) out.put("date", value.date);
        if (value.messageId != null) out.put("messageId", value.messageId);
        if (value.inReplyTo != null) out.put("inReplyTo", value.inReplyTo);
        out.put("text", value.text);
        if (value.html != null) {
            Map<String, Object> html = map();
            html.put("html", value.html); html.put("remoteUrls", value.remoteUrls);
            html.put("blockedRemote", value.remoteUrls.size()); out.put("html", html);
        }
        List<Map<String, Object>> attachments = new ArrayList<>();
        for (MailDirectData.AttachmentMeta meta : value.attachments) {
            Map<String, Object> item = map();
            item.put("index", meta.index); item.put("filename", meta.filename);
            item.put("contentType", meta.contentType); item.put("size", meta.size);
            item.put("inline", meta.inline);
            if (meta.contentId != null) item.put("contentId", meta.contentId);
            attachments.add(item);
        }
        out.put("attachments", attachments); out.put("unread", value.unread); out.put("size", value.size);
        return out;
    }

    /**
     * A name is included only when non-null and non-empty. address is always sent.
     */
    private static List<Map<String, Object>> addresses(List<MailDirectData.Address> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDirectData.Address value : values) {
            Map<String, Object> item = map();
            if (value.name != null && !value.name.isEmpty()) item.put("name", value.name);
            item.put("address", value.address); out.add(item);
        }
        return out;
    }

    private static List<Map<String, Object>> outbox(List<MailDirectData.Outbox> values) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (MailDirectData.Outbox value : values) out.add(outboxRow(value));
        return out;
    }

    /**
     * Shared by the outbox list and the mail.sentRetry reply, so both report rows with the same
     * fields.
     */
    private static Map<String, Object> outboxRow(MailDirectData.Outbox value) {
        Map<String, Object> out = map();
        out.put("id", value.id); out.put("subject", value.subject); out.put("state", value.state);
        if (value.detail != null) out.put("detail", value.detail);
        if (value.sentCopy != null) out.put("sentCopy", value.sentCopy);
        return out;
    }

    private static Map<String, Object> map() {
        return new HashMap<>();
    }

    // Converts nested maps and lists into Capacitor JSON values.
    private static Object js(Object value) throws JSONException {
        if (value == null || value instanceof String || value instanceof Number || value instanceof Boolean) return value;
        if (value instanceof Map) {
            JSObject out = new JSObject();
            // Map keys are cast to String. Values of any other type, such as arrays or dates,
            // reach the final throw and reject the call.
            for (Map.Entry<?, ?> item : ((Map<?, ?>) value).entrySet()) out.put((String) item.getKey(), js(item.getValue()));
            return out;
        }
        if (value instanceof List) {
            JSArray out = new JSArray();
            for (Object item : (List<?>) value) out.put(js(item));
            return out;
        }
        throw new JSONException("Unsupported native mail result");
    }

    /**
     * MailDirectError.from turns any exception into the message and code sent to the page, so
     * thrown errors reject with their own code.
     */
    private static void reject(PluginCall call, Exception error) {
        MailDirectError bridged = MailDirectError.from(error);
        call.reject(bridged.getMessage(), bridged.code);
    }

    /**
     * Pairs each operation with its account id, so release and busy can filter tasks by account.
     */
    private static final class Task {
        final MailDirectOperation operation = new MailDirectOperation();
        final String accountId;
        Task(String accountId) { this.accountId = accountId; }
    }
}
