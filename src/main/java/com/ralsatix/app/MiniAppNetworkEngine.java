/*
 * Gates outbound HTTPS requests from mini-app runtimes against installed grants, which name
 * approved origins, platform hosts, protected IP literals and credentials. install and revoke
 * maintain grants under the engine lock. request admits a job under per-account and engine-wide
 * limits, schedules a timeout and submits a preflight to a small pool. The preflight validates the
 * input, rejects targets that resolve to non-public or protected addresses, then dispatches
 * through a Transport pinned to a vetted address. Every path ends in finish, which lets only the
 * first caller complete a job and reports whether the request may have left the device.
 */
package com.ralsatix.app;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Proxy;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.Authenticator;
import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

final class MiniAppNetworkEngine {
    /**
     * Byte limits: MAX_BODY caps the UTF-8 request body in validate; MAX_RESPONSE caps the
     * buffered response body in sendWithClient.
     */
    static final int MAX_BODY = 32768;
    static final int MAX_RESPONSE = 131072;
    /**
     * Lowercase allowlist; validate lowercases names before lookup, so "Content-Type" passes but a
     * second "content-type" is rejected as a duplicate.
     */
    static final Set<String> REQUEST_HEADERS = new HashSet<String>(Arrays.asList("accept", "accept-language", "content-type", "authorization", "x-api-key", "idempotency-key", "x-request-id"));
    /**
     * Only these response headers are copied into a Result; all others are dropped.
     */
    static final Set<String> RESPONSE_HEADERS = new HashSet<String>(Arrays.asList("content-type", "etag", "last-modified", "cache-control", "retry-after"));
    /**
     * install requires every grant to list these hosts, validate refuses them as targets, and the
     * preflight adds their resolved addresses to the protected set.
     */
    static final List<String> PLATFORM = Arrays.asList("relay.platform-one.example", "relay.platform-two.example");
    /**
     * Resolver and Transport are injectable; the no-argument constructor uses system DNS and send.
     */
    interface Resolver { List<InetAddress> resolve(String h) throws Exception; }
    interface Transport { Result execute(Input input, InetAddress address, Job job) throws Exception; }
    interface Completion { void success(Result result); void failed(Failure failure); }
    static final class Input { String url, method, body; Map<String, String> headers = new LinkedHashMap<String, String>(); }
    static final class Result { int status; String body; Map<String, String> headers = new LinkedHashMap<String, String>(); }
    /**
     * The code tells callers whether the external request may have been sent: outcome true gives
     * "network_outcome_unknown", false gives "network_not_dispatched".
     */
    static final class Failure extends Exception { final int status; final String code; Failure(String m, int s, boolean outcome) { super(m); status=s; code=outcome?"network_outcome_unknown":"network_not_dispatched"; } }
    /**
     * deadlineNanos is set by install from lifetimeMs on the nanoTime clock, so wall-clock changes
     * do not move it.
     */
    static final class Grant { String scope, launch, app, version, account; long revision, issued, expires, lifetimeMs, deadlineNanos; List<String> origins, hosts, ips, credentials; }
    /**
     * call, deadline and work are volatile because the requesting thread, the worker and the timer
     * set or read them. attempted flips just before dispatch and decides how later failures are
     * labelled; ended makes completion happen at most once.
     */
    static final class Job { final String id; final Grant grant; final Completion completion; volatile Call call; volatile ScheduledFuture<?> deadline; volatile Future<?> work; volatile boolean attempted; final AtomicBoolean ended = new AtomicBoolean(); Job(String id, Grant grant, Completion completion) { this.id=id; this.grant=grant; this.completion=completion; } }
    private static Failure denied(String m) { return new Failure(m, 403, false); }
    private static String key(String a, String b) { return a + ":" + b; }
    /**
     * Accepts at most 253 characters of letters, digits, dots and hyphens with at least one dot.
     * Each label must be 1 to 63 characters and not start or end with a hyphen. split with -1
     * keeps empty labels, so "a..b" and "a.b." fail. Returns the name lowercased.
     */
    private static String host(String h) throws Failure { if (h == null || h.length() > 253 || !h.matches("(?i)[a-z0-9](?:[a-z0-9.-]*[a-z0-9])?") || !h.contains(".")) throw denied("Invalid network hostname"); for (String label : h.split("\\.", -1)) if (!label.matches("(?i)[a-z0-9](?:[a-z0-9-]{0,61}[a-z0-9])?")) throw denied("Invalid network hostname"); return h.toLowerCase(Locale.ROOT); }
    static HttpUrl url(String u) throws Failure { if (u == null || u.length() > 2048 || !u.matches("(?i)https://[a-z0-9.-]+(?::443)?(?:[/?][^#]*)?") || u.matches("(?s).*[\\x00-\\x20\\x7f\\\\].*")) throw denied("Expected a public HTTPS URL on port 443"); HttpUrl parsed = HttpUrl.parse(u); if (parsed == null || !parsed.scheme().equals("https") || parsed.port() != 443 || !parsed.username().isEmpty() || !parsed.password().isEmpty() || parsed.fragment() != null) throw denied("Invalid network URL"); String h = host(parsed.host()); int dot = h.lastIndexOf('.'); if (!h.substring(dot + 1).matches(".*[a-z].*") || h.matches(".*\\.(?:local|localhost|internal|invalid|test|onion)$")) throw denied("Local network names are unavailable"); return parsed; }
    static String canonical(InetAddress a) { StringBuilder b = new StringBuilder(); for (byte x : a.getAddress()) b.append(String.format(Locale.ROOT, "%02x", x & 255)); return b.toString(); }
    // IPv6 counts as public only inside global unicast 2000::/3, minus reserved and documentation ranges.
    static boolean publicAddress(InetAddress a) { byte[] x = a.getAddress(); if (x.length == 4) { int p=x[0]&255,q=x[1]&255,r=x[2]&255; return !(p==0||p==10||p==127||p>=224||p==100&&q>=64&&q<=127||p==169&&q==254||p==172&&q>=16&&q<=31||p==192&&(q==168||q==0&&r==0||q==0&&r==2||q==88&&r==99)||p==198&&(q==18||q==19||q==51&&r==100)||p==203&&q==0&&r==113||p==168&&q==63&&r==129&&(x[3]&255)==16); } if (x.length == 16 && (x[0]&224)==32) { int p=((x[0]&255)<<8)|(x[1]&255), q=((x[2]&255)<<8)|(x[3]&255); return !(p==8193&&(q<512||q==3512)||p==8194||(p&65534)==16382); } return false; }
    /**
     * Allows only digit-and-dot or hex-and-colon text without a "%" scope suffix before passing it
     * to InetAddress.getByName.
     */
    static InetAddress literal(String a) throws Exception { if (a == null || a.contains("%") || (!a.matches("[0-9.]+") && !a.matches("[0-9a-fA-F:]+"))) throw denied("Invalid protected IP"); return InetAddress.getByName(a); }
    /**
     * Grants are keyed by key(scope, launch). Jobs are keyed by the caller's id across all scopes.
     * starts holds each account's start times from the last minute.
     */
    private final Map<String, Grant> grants = new HashMap<String, Grant>();
    private final Map<String, Job> jobs = new HashMap<String, Job>();
    private final Map<String, ArrayDeque<Long>> starts = new HashMap<String, ArrayDeque<Long>>();
    /**
     * Cumulative canonical protected addresses from every install; neither release nor close
     * shrinks it.
     */
    private final Set<String> retained = new HashSet<String>();
    /**
     * Highest revoked revision per key(scope, app); install refuses revisions at or below it.
     */
    private final Map<String, Long> revoked = new HashMap<String, Long>();
    private final Resolver resolver; private final Transport transport;
    /**
     * Four threads and eight queued tasks; a submit beyond that throws RejectedExecutionException,
     * which request reports as a 429.
     */
    private final ExecutorService executor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.SECONDS, new ArrayBlockingQueue<Runnable>(8));
    /**
     * Single thread that runs the per-job timeouts, each of which calls finish.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor();
    MiniAppNetworkEngine(Resolver resolver, Transport transport) { this.resolver=resolver; this.transport=transport; }
    MiniAppNetworkEngine() { this(h -> Arrays.asList(InetAddress.getAllByName(h)), MiniAppNetworkEngine::send); }
    synchronized void install(Grant g) throws Exception { if (g.scope==null||g.scope.length()>200||g.account==null||g.app==null||g.launch==null||g.version==null||g.origins==null||g.origins.size()<1||g.origins.size()>8||g.hosts==null||g.hosts.size()<1||g.hosts.size()>64||g.ips==null||g.ips.isEmpty()||g.ips.size()>8192||g.credentials==null||g.credentials.isEmpty()||g.credentials.size()>8||g.revision<1||g.lifetimeMs<=0||g.lifetimeMs>g.expires-g.issued||g.expires-g.issued>60_000L||g.expires<=g.issued) throw denied("Runtime network authorization is missing or expired"); long floor=revoked.containsKey(key(g.scope,g.app)) ? revoked.get(key(g.scope,g.app)) : 0L; if (g.revision<=floor || revoked.size()>1024) throw denied("Runtime was revoked"); for (String o : g.origins) if (!url(o).toString().equals(o+"/")) throw denied("Invalid approved origin"); for (String h : g.hosts) host(h); if (!g.hosts.containsAll(PLATFORM)) throw denied("Platform protection is unavailable"); Set<String> ips=new HashSet<String>(retained); for (String ip : g.ips) ips.add(canonical(literal(ip))); if (ips.size()>8192||grants.size()>8) throw denied("Network protection budget exceeded"); Grant old=grants.get(key(g.scope,g.launch)); if (old!=null&&(!old.app.equals(g.app)||!old.version.equals(g.version)||!old.account.equals(g.account)||!old.origins.equals(g.origins)||g.revision<old.revision)) throw denied("Runtime authorization changed"); retained.addAll(ips); g.deadlineNanos=System.nanoTime()+g.lifetimeMs*1_000_000L; grants.put(key(g.scope,g.launch),g); }
    /**
     * A job stays current while it has not ended and its key still holds a grant with the same app
     * and version, no lower revision, and time left. A reinstall with a higher revision therefore
     * keeps running jobs alive.
     */
    private synchronized boolean current(Job j) { Grant g=grants.get(key(j.grant.scope,j.grant.launch)); return !j.ended.get()&&g!=null&&g.app.equals(j.grant.app)&&g.version.equals(j.grant.version)&&g.revision>=j.grant.revision&&g.deadlineNanos>System.nanoTime(); }
    /**
     * A null launch releases every launch in the scope. Jobs are copied first because finish
     * removes entries from the map. The 499 failure reports an unknown outcome only if the job had
     * already dispatched.
     */
    synchronized void release(String scope,String launch) { Iterator<Grant> i=grants.values().iterator(); while(i.hasNext()){Grant g=i.next(); if(g.scope.equals(scope)&&(launch==null||g.launch.equals(launch)))i.remove();} for(Job j:new ArrayList<Job>(jobs.values()))if(j.grant.scope.equals(scope)&&(launch==null||j.grant.launch.equals(launch)))finish(j,null,new Failure("Runtime closed; check the author backend before retrying a dispatched write",499,j.attempted)); }
    /**
     * Math.max keeps the floor from dropping when an older revision arrives later. Grants are
     * copied because release removes from the map.
     */
    synchronized void revoke(String scope,String app,long revision){Long old=revoked.get(key(scope,app));revoked.put(key(scope,app),Math.max(old==null?0L:old,revision));for(Grant g:new ArrayList<Grant>(grants.values()))if(g.scope.equals(scope)&&g.app.equals(app)&&g.revision<=revision)release(scope,g.launch);}
    /**
     * Ignores unknown ids and jobs from another scope.
     */
    synchronized void cancel(String scope,String id){Job j=jobs.get(id); if(j!=null&&j.grant.scope.equals(scope))finish(j,null,new Failure("Request cancelled; a dispatched write may have completed",499,j.attempted));}
    /**
     * Fails all jobs, drops grants and interrupts both executors; retained and revoked survive.
     */
    synchronized void close() { for(Job j:new ArrayList<Job>(jobs.values()))finish(j,null,new Failure("Native runtime closed",499,j.attempted)); grants.clear(); executor.shutdownNow(); timers.shutdownNow(); }
    /**
     * Admission runs under the lock. The grant must exist, match app and be unexpired; the id must
     * be at most 200 characters and not in use. Start times at or before now-60000 are trimmed, so
     * a start at 0 no longer counts at now=60000. The job is refused with a 429 if the account
     * already has 2 active jobs or 60 starts, or the engine has 4 jobs. A start is recorded only
     * when admitted.
     */
    void request(String scope,String launch,String app,String id,Input in,Completion done) { final Job job; synchronized(this){ Grant g=grants.get(key(scope,launch)); if(g==null||!g.app.equals(app)||g.deadlineNanos<=System.nanoTime()||id==null||id.length()>200||jobs.containsKey(id)){done.failed(denied("Runtime network authorization is unavailable"));return;} ArrayDeque<Long>q=starts.get(g.account); if(q==null)starts.put(g.account,q=new ArrayDeque<Long>()); long now=System.currentTimeMillis(); while(!q.isEmpty()&&q.peekFirst()<=now-60_000)q.removeFirst(); long active=0; for(Job x:jobs.values())if(x.grant.account.equals(g.account))active++; if(active>=2||q.size()>=60||jobs.size()>=4){done.failed(new Failure("Network limit: 2 concurrent requests and 60 per minute",429,false));return;} q.addLast(now); job=new Job(id,g,done); jobs.put(id,job); }
        // Timeout is the grant's remaining lifetime in milliseconds clamped to 1 to 10000: 3.5 s
        // left gives 3500, an expired grant gives 1. It is scheduled before submit, so queued work
        // also times out.
        job.deadline=timers.schedule(()->finish(job,null,new Failure("Network request timed out; check the author backend before retrying",504,job.attempted)),Math.max(1,Math.min(10_000,(job.grant.deadlineNanos-System.nanoTime())/1_000_000)),TimeUnit.MILLISECONDS);
        // Protected addresses are retained, every local interface address, and fresh lookups of
        // each grant host, checking current before each one. Every target address must be public
        // and unprotected. Under the lock, current and retained are checked again, since an
        // install may have grown the set, and attempted is set in the same step. Transport
        // receives only the first address. Failures from before dispatch pass through unchanged;
        // anything else becomes a 502 labelled by attempted.
        try { job.work=executor.submit(()->{ try { HttpUrl parsed=validate(in,job.grant); Set<String> pins=new HashSet<String>(); synchronized(this){pins.addAll(retained);} Enumeration<NetworkInterface> nifs=NetworkInterface.getNetworkInterfaces(); while(nifs!=null&&nifs.hasMoreElements())for(Enumeration<InetAddress> a=nifs.nextElement().getInetAddresses();a.hasMoreElements();)pins.add(canonical(a.nextElement())); for(String h:job.grant.hosts){ if(!current(job))throw denied("Runtime authorization ended"); List<InetAddress> now=resolver.resolve(h); if(now.isEmpty()||now.size()>64)throw denied("Platform address protection is unavailable"); for(InetAddress a:now)pins.add(canonical(a)); } if(pins.size()>8192)throw denied("Network protection budget exceeded"); List<InetAddress> resolved=resolver.resolve(parsed.host()); if(resolved.isEmpty()||resolved.size()>64)throw denied("Target DNS is unavailable"); for(InetAddress a:resolved)if(!publicAddress(a)||pins.contains(canonical(a)))throw denied("Private, local and platform network targets are blocked"); synchronized(this){ if(!current(job))throw denied("Runtime authorization ended"); for(InetAddress a:resolved)if(retained.contains(canonical(a)))throw denied("Platform address became protected"); job.attempted=true; } Result out=transport.execute(in,resolved.get(0),job); if(!current(job))throw new Failure("Runtime authorization ended after dispatch; check the author backend before retrying",502,true); finish(job,out,null); } catch(Exception e){ finish(job,null,e instanceof Failure&&!job.attempted?(Failure)e:new Failure(job.attempted?"External request outcome is unknown; no automatic retry was made":"Network preflight failed; no external request was dispatched",502,job.attempted)); } }); } catch(RejectedExecutionException e){ finish(job,null,new Failure("Native network is busy",429,false)); } }
    /**
     * The compareAndSet lets only the first caller proceed. The timer is cancelled without
     * interrupt and the OkHttp call is cancelled. The worker is interrupted only on failure,
     * because on success the worker itself is calling. The completion runs while the engine lock
     * is held.
     */
    private synchronized void finish(Job j,Result result,Failure failure){ if(!j.ended.compareAndSet(false,true))return; jobs.remove(j.id); if(j.deadline!=null)j.deadline.cancel(false); if(j.call!=null)j.call.cancel(); if(j.work!=null&&failure!=null)j.work.cancel(true); if(failure==null)j.completion.success(result); else j.completion.failed(failure); }
    /**
     * The URL host must match an origin exactly and must not be a grant or platform host. The body
     * is refused for GET and HEAD and capped at MAX_BODY UTF-8 bytes. Any non-empty credential
     * found in the URL, body or a header value is refused. Header values must be printable ASCII
     * of at most 4096 characters, with name plus value lengths totalling at most 8192. The media
     * type before ";" must be text or JSON: "application/vnd.x+json; charset=utf-8" reduces to
     * "application/vnd.x+json" and passes.
     */
    static HttpUrl validate(Input in,Grant g) throws Exception { HttpUrl u=url(in.url); if(!g.origins.contains("https://"+u.host())||g.hosts.contains(u.host())||PLATFORM.contains(u.host()))throw denied("Network origin is not approved or is a platform target"); if(!Arrays.asList("GET","HEAD","POST","PUT","PATCH","DELETE").contains(in.method))throw denied("Unsupported method"); if(in.body!=null&&(in.body.getBytes(StandardCharsets.UTF_8).length>MAX_BODY||in.method.equals("GET")||in.method.equals("HEAD")))throw denied("Invalid request body"); for(String c:g.credentials) if(c!=null&&!c.isEmpty()&&(in.url.contains(c)||(in.body!=null&&in.body.contains(c))))throw denied("Platform credentials cannot be sent to author backends"); Set<String> names=new HashSet<String>(); int bytes=0; String type=null; for(Map.Entry<String,String> h:in.headers.entrySet()){ String n=h.getKey().toLowerCase(Locale.ROOT), v=h.getValue(); if(!REQUEST_HEADERS.contains(n)||!names.add(n)||v==null||v.length()>4096||!v.matches("[\\x20-\\x7e]*"))throw denied("Unsupported request header"); bytes+=n.length()+v.length(); if(n.equals("content-type"))type=v.split(";",2)[0].trim().toLowerCase(Locale.ROOT); for(String c:g.credentials)if(c!=null&&!c.isEmpty()&&v.contains(c))throw denied("Platform credentials cannot be sent to author backends"); } if(bytes>8192)throw denied("Request headers exceed 8 KiB"); if(type!=null&&!type.matches("(?:text/[a-z0-9!#$&^_.+-]+|application/(?:json|[a-z0-9!#$&^_.+-]+\\+json))"))throw denied("Only text and JSON request bodies are supported"); return u; }
    /**
     * The dns override returns the vetted address for any name, so the connection goes there while
     * the URL host stays in the request. Proxies, redirects, retries, cookies and authenticators
     * are off, idle connections are not kept, and each phase times out after 10 s.
     */
    static OkHttpClient.Builder pinnedClient(InetAddress address){return new OkHttpClient.Builder().dns(h->Collections.singletonList(address)).proxy(Proxy.NO_PROXY).followRedirects(false).followSslRedirects(false).retryOnConnectionFailure(false).cookieJar(CookieJar.NO_COOKIES).authenticator(Authenticator.NONE).proxyAuthenticator(Authenticator.NONE).connectionPool(new ConnectionPool(0,1,TimeUnit.MILLISECONDS)).callTimeout(10,TimeUnit.SECONDS).connectTimeout(10,TimeUnit.SECONDS).readTimeout(10,TimeUnit.SECONDS).writeTimeout(10,TimeUnit.SECONDS);}
    static Result send(Input in,InetAddress address,Job job) throws Exception { return sendWithClient(in,job,pinnedClient(address)); }
    static Result sendWithClient(Input in,Job job,OkHttpClient.Builder base) throws Exception {
        // One-element arrays let the interceptor lambda hand back the original Retry-After, since
        // a lambda can only capture effectively final locals.
        String[] retryAfter={null}; boolean[] replaced={false};
        // A 503 with a zero Retry-After is rewritten to "1" inside the client; the original value is still reported.
        OkHttpClient client=base.addNetworkInterceptor(chain->{Response network=chain.proceed(chain.request());if(network.code()==503&&network.header("Retry-After","").matches("0+")){retryAfter[0]=network.header("Retry-After");replaced[0]=true;return network.newBuilder().header("Retry-After","1").build();}return network;}).build();
        // "identity" keeps OkHttp from adding gzip, so the length cap counts raw bytes. Caller
        // headers are then applied with header().
        RequestBody body=null; Request.Builder builder=new Request.Builder().url(in.url).header("Accept-Encoding","identity"); for(Map.Entry<String,String> e:in.headers.entrySet())builder.header(e.getKey(),e.getValue());
        // POST, PUT and PATCH without a body get an empty one, since OkHttp requires a body for
        // them. A null media type leaves Content-Type to the caller's headers.
        if(in.body==null){if(Arrays.asList("POST","PUT","PATCH").contains(in.method))body=RequestBody.create(new byte[0],null);} else body=RequestBody.create(in.body.getBytes(StandardCharsets.UTF_8),null);
        // The call is stored before the ended check, so a finish either sees the call and cancels
        // it or has already set ended and the call is cancelled here.
        job.call=client.newCall(builder.method(in.method,body).build()); if(job.ended.get()){job.call.cancel();throw new IOException("Request ended before native dispatch");}
        // Rejects header blocks over 16384 bytes. Each copied value must be at most 4096 printable
        // ASCII characters, with a running total of at most 8192. retry-after reports the original
        // zero value when the interceptor rewrote it.
        try (Response response=job.call.execute()) { if(response.headers().byteCount()>16384L)throw new IOException("Response headers exceed 16 KiB"); Result r=new Result(); r.status=response.code(); int bytes=0;for(String name:RESPONSE_HEADERS){String value=name.equals("retry-after")&&replaced[0]?retryAfter[0]:response.header(name);if(value!=null){bytes+=name.length()+value.length();if(value.length()>4096||bytes>8192||!value.matches("[\\x20-\\x7e]*"))throw new IOException("Response headers exceed limits");r.headers.put(name,value);}}
            // HEAD, 204, 304 and other 3xx responses skip body checks. Other statuses need a text,
            // JSON, XML or form content type, and any charset must be utf-8 or us-ascii.
            // "text/plain; charset=UTF-8" passes; "text/html; charset=iso-8859-1" fails, and so
            // does a missing type.
            String encoding=response.header("content-encoding");if(encoding!=null&&!encoding.equalsIgnoreCase("identity"))throw new IOException("Compressed responses unavailable");boolean noBody=in.method.equals("HEAD")||r.status==204||r.status==304||(r.status>=300&&r.status<400);String type=response.header("content-type","");if(!noBody&&(!type.matches("(?i)^(?:text/[a-z0-9.+-]+|application/(?:json|[a-z0-9.+-]+\\+json|xml|[a-z0-9.+-]+\\+xml|x-www-form-urlencoded))(?:\\s*;.*)?$")||(type.toLowerCase(Locale.ROOT).contains("charset=")&&!type.toLowerCase(Locale.ROOT).matches(".*charset=[\"']?(?:utf-8|us-ascii)(?:[\"';\\s].*)?$"))))throw new IOException("Expected UTF-8 text response");
            // Reads 4 KiB chunks and fails once the total would pass MAX_RESPONSE. The strict
            // decoder throws on invalid UTF-8, which request reports as an unknown outcome.
            // Bodiless responses yield "".
            ByteArrayOutputStream o=new ByteArrayOutputStream();if(!noBody&&response.body()!=null){InputStream i=response.body().byteStream();byte[] b=new byte[4096];int x;while((x=i.read(b))!=-1){if(o.size()+x>MAX_RESPONSE)throw new IOException("Response exceeds 128 KiB");o.write(b,0,x);}}r.body=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(o.toByteArray())).toString();return r;
        } finally { client.connectionPool().evictAll(); client.dispatcher().executorService().shutdown(); }
    }
}
