/*
 * Implements an OkHttp Dns resolver that, while enabled, answers from its own caches, then from
 * the platform resolver, and falls back to JSON DNS-over-HTTPS queries when the platform answer is
 * missing, fails, times out, or holds only reserved or (unless allowed) private addresses. lookup
 * checks the positive and negative caches, then lets one caller per host run resolve while the
 * others wait on a shared future. resolve calls systemLookup, then doh, which walks the endpoint
 * list through query and skips endpoints whose circuit breaker, kept by fail, is open. Settings
 * come from a remote JSON config applied by applyRemote and stored in SharedPreferences with the
 * user switch, and every switch or config change empties the caches and Net.CLIENT's connection
 * pool.
 */
package com.ralbezo.tv;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.util.Log;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import okhttp3.Dns;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Anti-Block DNS override (DNS-over-HTTPS, :443).
 *
 * Default = "fallback": try the system resolver first and only bypass it
 * when it fails or answers with reserved/local addresses (ISP blackhole).
 *
 * The master switch is "anti_bloqueio" in the remote config.
 */
final class AntiBlock implements Dns {
    private static final String PREFS = "antiblock";
    /**
     * The constructor is private, so every caller shares this instance's caches, breaker state and
     * settings across threads, hence the volatile fields and concurrent maps.
     */
    static final AntiBlock INSTANCE = new AntiBlock();
    private static final String TAG = "AntiBlock";

    /**
     * applyRemote appends whichever of these is not already configured, so the endpoint list
     * always ends with both of them.
     */
    private static List<String> defaults() {
        return Arrays.asList(
            "https://cloudflare-dns.com/dns-query",
            "https://dns.google/resolve");
    }

    private volatile boolean userOn = true;      // local preference
    private volatile boolean remoteOn = true;    // "anti_bloqueio" master switch
    /**
     * applyRemote turns any other value into "fallback"; "always" skips the system resolver and
     * "off" makes active() false.
     */
    private volatile String mode = "fallback";   // fallback | always | off
    /**
     * Caps each platform lookup in systemLookup and is the base of the waiters' timeout in lookup;
     * applyRemote keeps it within 500..15000.
     */
    private volatile int timeoutMs = 4000;
    /**
     * TTL for clean system answers and for DoH answers without a TTL; applyRemote keeps it within
     * 30..3600.
     */
    private volatile int cacheTtlS = 300;
    /**
     * When true, site-local addresses from the system resolver count as a clean answer in
     * suspicious.
     */
    private volatile boolean allowPrivate = false;
    private volatile List<String> endpoints = defaults();
    /**
     * Lowercase endpoint host to literal IPs, so dohClient can reach a DoH server without asking
     * the system resolver.
     */
    private final Map<String, List<String>> bootstrap = new ConcurrentHashMap<>();
    /**
     * Keyed by the lowercased host name; entries expire at an elapsedRealtime deadline in
     * milliseconds.
     */
    private final Map<String, Entry> cache = new ConcurrentHashMap<>();
    /**
     * Host to a deadline until which lookup fails at once; resolve sets it for 60 s after an
     * NXDOMAIN.
     */
    private final Map<String, Long> negative = new ConcurrentHashMap<>();
    /** In-flight resolves shared across simultaneous callers of the same host. */
    private final Map<String, CompletableFuture<List<InetAddress>>> inFlight =
            new ConcurrentHashMap<>();
    /**
     * Runs blocking platform lookups so systemLookup can give up waiting on them; daemon threads
     * don't keep the process alive.
     */
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "antiblock-dns");
        t.setDaemon(true);
        return t;
    });

    // observability (reported by stats())
    private final AtomicLong lookups = new AtomicLong(), dohHits = new AtomicLong(), dohFailures = new AtomicLong();
    /**
     * Host of the last endpoint that answered; only stats() reads it.
     */
    private volatile String lastEndpoint = "";

    // per-endpoint circuit breaker: 3 failures in 5 min => open for 10 min
    private final Map<String, List<Long>> failures = new HashMap<>();
    /**
     * Endpoint host to the time until which doh skips it; the companion failures map is a plain
     * HashMap, so every access to it holds its lock.
     */
    private final Map<String, Long> openUntil = new ConcurrentHashMap<>();

    /**
     * Null until init runs; before that the setters change memory only and nothing is stored.
     */
    private SharedPreferences prefs;

    /** Client used ONLY to reach the DoH endpoints. Known endpoint hosts are
     *  resolved from the bootstrap IPs; any other host goes to the system
     *  resolver. */
    private final OkHttpClient dohClient = new OkHttpClient.Builder()
            .dns(h -> {
                // Bootstrap keys are stored lowercase, so the name is lowercased to match; a
                // doh_url on a host with no bootstrap entry goes through the system resolver.
                List<String> ips = bootstrap.get(h.toLowerCase());
                if (ips == null) return Dns.SYSTEM.lookup(h);
                List<InetAddress> out = new ArrayList<>();
                // For a literal IP, getByName only parses it and sends no DNS query.
                for (String ip : ips) out.add(InetAddress.getByName(ip));
                return out;
            })
            .connectTimeout(4, TimeUnit.SECONDS)
            .readTimeout(4, TimeUnit.SECONDS)
            .callTimeout(6, TimeUnit.SECONDS)
            .retryOnConnectionFailure(false)
            .build();

    /**
     * Fills the bootstrap map so the built-in endpoints are reachable before any remote config
     * arrives.
     */
    private AntiBlock() { resetBootstrap(); }

    /**
     * Clearing first means a new dns_config drops the bootstrap hosts that an earlier config
     * added.
     */
    private void resetBootstrap() {
        bootstrap.clear();
        bootstrap.put("cloudflare-dns.com", Arrays.asList("1.1.1.1", "1.0.0.1"));
        bootstrap.put("dns.google", Arrays.asList("8.8.8.8", "8.8.4.4"));
    }

    void init(Context c) {
        prefs = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        userOn = prefs.getBoolean("on", true);
        String remote = prefs.getString("remote", null);
        // If the stored text cannot be parsed, the built-in defaults stay in effect.
        if (remote != null) { try { applyRemote(new JSONObject(remote)); } catch (Exception ignored) { Log.w(TAG, "saved config unreadable, using defaults"); } }
    }

    void setUserOn(boolean v) {
        userOn = v;
        if (prefs != null) prefs.edit().putBoolean("on", v).apply();
        // Answers cached under the previous switch state are dropped.
        clearCache();
        Log.i(TAG, v ? "enabled by the user" : "disabled by the user");
    }

    void setRemote(JSONObject j) {
        applyRemote(j);
        // The JSON is applied first and then stored as given, so init replays the same config on
        // the next start.
        if (prefs != null) prefs.edit().putString("remote", j.toString()).apply();
        clearCache(); // resolved under the old endpoint set
    }

    private void applyRemote(JSONObject j) {
        remoteOn = j.optBoolean("anti_bloqueio", true);
        List<String> eps = new ArrayList<>();
        String primary = j.optString("doh_url", "");
        if (primary.startsWith("https://")) eps.add(primary);
        JSONArray fb = j.optJSONArray("doh_fallback");
        if (fb != null) for (int i = 0; i < fb.length(); i++) {
            String u = fb.optString(i);
            if (u.startsWith("https://") && !eps.contains(u)) eps.add(u);
        }
        for (String d : defaults()) if (!eps.contains(d)) eps.add(d); // never empty
        endpoints = Collections.unmodifiableList(eps);
        JSONObject dc = j.optJSONObject("dns_config");
        // Without dns_config, mode, timeout, TTL, allowPrivate and bootstrap keep their current
        // values.
        if (dc != null) {
            String m = dc.optString("mode", "fallback");
            mode = "off".equals(m) || "always".equals(m) ? m : "fallback";
            // Clamping example: timeout_ms 100 becomes 500 and 20000 becomes 15000; cache_ttl_s 10
            // becomes 30.
            timeoutMs = Math.max(500, Math.min(15000, dc.optInt("timeout_ms", 4000)));
            cacheTtlS = Math.max(30, Math.min(3600, dc.optInt("cache_ttl_s", 300)));
            allowPrivate = dc.optBoolean("allow_private_answers", false);
            resetBootstrap();
            JSONArray bs = dc.optJSONArray("bootstrap");
            if (bs != null) for (int i = 0; i < bs.length(); i++) {
                JSONObject o = bs.optJSONObject(i);
                JSONArray ips = o == null ? null : o.optJSONArray("ips");
                if (ips == null) continue;
                List<String> one = new ArrayList<>();
                for (int k = 0; k < ips.length(); k++) one.add(ips.optString(k));
                // A listed host replaces the built-in IPs for that host; entries without an ips
                // array were skipped above.
                bootstrap.put(o.optString("host").toLowerCase(), one);
            }
        }
    }

    /**
     * When inactive, lookup hands straight to the system resolver without caching or counting.
     */
    boolean active() { return userOn && remoteOn && !"off".equals(mode); }

    private void clearCache() {
        cache.clear();
        negative.clear();
        Net.CLIENT.connectionPool().evictAll(); // don't reuse sockets dialed to old answers
    }

    /**
     * System lookup first; if that does not give a clean answer, resolve via
     * DoH. Concurrent callers for the same host share one resolution; results
     * (positive and negative) are cached.
     */
    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        // When inactive, no counter is bumped and neither cache is read or written.
        if (!active()) return Dns.SYSTEM.lookup(hostname);
        String key = hostname.toLowerCase();
        lookups.incrementAndGet();
        long now = SystemClock.elapsedRealtime();
        Entry e = cache.get(key);
        // Expired entries are not removed here; the next resolve overwrites them.
        if (e != null && e.until > now) return e.addrs;
        Long neg = negative.get(key);
        if (neg != null && neg > now) throw new UnknownHostException(hostname);

        CompletableFuture<List<InetAddress>> mine = new CompletableFuture<>();
        // putIfAbsent makes exactly one caller the resolver for a key; the rest wait on its
        // future as long as the resolver may take: the system lookup plus 6 s (the DoH call
        // timeout) per endpoint.
        CompletableFuture<List<InetAddress>> other = inFlight.putIfAbsent(key, mine);
        if (other != null) {
            // Waiter timeout example: timeoutMs 4000 and three endpoints gives 4000 + 18000 =
            // 22000 ms; a timeout or failure is turned into UnknownHostException by unknown.
            try { return other.get(timeoutMs + endpoints.size() * 6000L, TimeUnit.MILLISECONDS); }
            catch (Exception ex) { throw unknown(hostname, ex); }
        }
        try {
            List<InetAddress> r = resolve(hostname, key);
            mine.complete(r);
            return r;
        } catch (UnknownHostException ex) {
            mine.completeExceptionally(ex);
            throw ex;
        } finally {
            // The two-argument remove deletes the entry only while it still maps to this caller's
            // future; later callers then start a new resolve, or hit the cache.
            inFlight.remove(key, mine);
        }
    }

    private List<InetAddress> resolve(String hostname, String key) throws UnknownHostException {
        List<InetAddress> sys = null;
        UnknownHostException lastNx = null;
        // In "always" mode sys and lastNx stay null and the name goes straight to DoH.
        if (!"always".equals(mode)) {
            try {
                sys = systemLookup(hostname);
                // Clean means non-empty with at least one address that suspicious accepts; it is
                // cached for cacheTtlS.
                if (!sys.isEmpty() && !suspicious(sys)) {
                    cache.put(key, new Entry(sys, SystemClock.elapsedRealtime() + cacheTtlS * 1000L));
                    return sys;
                }
                // A non-empty but suspicious answer is kept in sys as a last resort if DoH fails.
                if (sys.isEmpty()) lastNx = new UnknownHostException(hostname);
            } catch (UnknownHostException e) { lastNx = e; }
        }
        long t0 = SystemClock.elapsedRealtime();
        try {
            Doh r = doh(hostname);
            Log.i(TAG, hostname + " -> " + r.addrs.get(0).getHostAddress()
                    + " via " + r.endpointHost + " in "
                    + (SystemClock.elapsedRealtime() - t0) + "ms");
            dohHits.incrementAndGet();
            // DoH answers are cached for their own clamped record TTL rather than cacheTtlS.
            cache.put(key, new Entry(r.addrs, SystemClock.elapsedRealtime() + r.ttlS * 1000L));
            return r.addrs;
        } catch (Nx nx) {
            // DoH said the name does not exist => NXDOMAIN, unless the system answered (LAN name)
            if (sys == null || sys.isEmpty()) negative.put(key, SystemClock.elapsedRealtime() + 60_000L);
            dohFailures.incrementAndGet();
            Log.i(TAG, hostname + " (anti-block did not resolve: no such name)");
        } catch (IOException io) {
            dohFailures.incrementAndGet();
            Log.i(TAG, hostname + " (anti-block did not resolve: " + io.getClass().getSimpleName() + ")");
        }
        // DoH failed: keep whatever the system returned rather than nothing
        if (sys != null && !sys.isEmpty()) return sys;
        // Prefers the system resolver's own error, so its message and cause reach the caller.
        throw (lastNx == null ? new UnknownHostException(hostname) : lastNx);
    }

    /** Run the platform resolver with a hard cap so one slow/blackholed lookup
     *  can't stall the caller. */
    private List<InetAddress> systemLookup(String hostname) throws UnknownHostException {
        // getAllByName blocks, so it runs on the pool and only the wait below is bounded.
        Future<InetAddress[]> f = pool.submit(
                () -> InetAddress.getAllByName(hostname));
        try {
            return Arrays.asList(f.get(timeoutMs, TimeUnit.MILLISECONDS));
        } catch (ExecutionException ee) {
            // The task's own failure is unwrapped so an UnknownHostException passes through
            // unchanged.
            throw unknown(hostname, ee.getCause()); // NXDOMAIN or socket error
        } catch (Exception timeout) {
            // On timeout or interruption the task is cancelled with interrupt, and resolve treats
            // the resulting exception as a failure and moves on to DoH.
            f.cancel(true);
            throw unknown(hostname, timeout); // time-out  => DoH fallback
        }
    }

    private boolean suspicious(List<InetAddress> addrs) {
        for (InetAddress a : addrs) {
            if (a.isAnyLocalAddress() || a.isLoopbackAddress() || a.isLinkLocalAddress()
                    || a.isMulticastAddress()) continue; // reserved -> suspicious
            if (!allowPrivate && a.isSiteLocalAddress()) continue; // LAN  -> suspicious
            return false; // a normal global address exists
        }
        return true;
    }

    private static UnknownHostException unknown(String h, Throwable cause) {
        // An existing UnknownHostException is returned as is, keeping its message.
        if (cause instanceof UnknownHostException) return (UnknownHostException) cause;
        UnknownHostException u = new UnknownHostException(h);
        if (cause != null) u.initCause(cause);
        return u;
    }

    private static final class Entry {
        final List<InetAddress> addrs; final long until;
        Entry(List<InetAddress> a, long u) { addrs = a; until = u; }
    }
    /**
     * Marks DoH Status 3 (NXDOMAIN) so doh stops asking other endpoints and resolve can cache it
     * as negative.
     */
    private static final class Nx extends IOException { Nx() { super("NXDOMAIN"); } }
    /**
     * Result of one successful query: the accepted addresses, the clamped TTL in seconds, and
     * which endpoint host answered.
     */
    private static final class Doh { List<InetAddress> addrs; int ttlS; String endpointHost; }

    /** Tries the endpoints in order, skipping those whose circuit is open. */
    private Doh doh(String hostname) throws IOException {
        IOException last = null;
        for (String ep : endpoints) {
            // The breaker is keyed by host, so two endpoint URLs on the same host share one
            // circuit.
            String host = HttpUrl.get(ep).host();
            Long open = openUntil.get(host);
            if (open != null && open > SystemClock.elapsedRealtime()) continue; // circuit open
            try {
                Doh r = query(ep, hostname);
                r.endpointHost = host;
                lastEndpoint = host;
                // Success wipes the failure history, so three new failures are needed to open the
                // circuit again.
                synchronized (failures) { failures.remove(host); } // full reset on success
                return r;
            }
            catch (Nx nx) { throw nx; } // no point asking another endpoint
            catch (IOException io) { last = io; fail(host); }
        }
        // last is null only when every endpoint was skipped because its circuit was open.
        throw last == null ? new IOException("no DoH endpoint available") : last;
    }

    /** 3 failures within 5 minutes open the breaker for 10 minutes — one bad
     *  endpoint stops costing a full timeout on every lookup. */
    private void fail(String host) {
        long now = SystemClock.elapsedRealtime();
        synchronized (failures) {
            List<Long> f = failures.get(host);
            if (f == null) { f = new ArrayList<>(); failures.put(host, f); }
            f.add(now);
            while (!f.isEmpty() && now - f.get(0) > 300_000L) f.remove(0);
            if (f.size() >= 3) {
                f.clear();
                openUntil.put(host, now + 600_000L);
                Log.i(TAG, "circuit open for " + host + ", retry in 600s");
            }
        }
    }

    /** One JSON DoH query for the A records of a host. */
    private Doh query(String endpoint, String hostname) throws IOException {
        // Builds the JSON DoH form, e.g. the endpoint URL plus ?name=example.com&type=A.
        HttpUrl url = HttpUrl.get(endpoint).newBuilder()
                .addQueryParameter("name", hostname)
                .addQueryParameter("type", "A")
                .build();
        Request rq = new Request.Builder().url(url)
                .header("Accept", "application/dns-json")
                .header("User-Agent", VideoPlayer.UA).build();
        try (Response r = dohClient.newCall(rq).execute()) {
            // Any non-2xx reply or missing body counts as an endpoint failure in doh.
            if (!r.isSuccessful() || r.body() == null) throw new IOException("HTTP " + r.code());
            JSONObject j;
            try { j = new JSONObject(r.body().string()); }
            catch (Exception e) { throw new IOException("bad DoH answer"); }
            // DNS rcode 0 is NOERROR and 3 is NXDOMAIN; a missing Status reads as -1 and becomes a
            // plain failure.
            int status = j.optInt("Status", -1);
            if (status == 3) throw new Nx();
            if (status != 0) throw new IOException("DoH status " + status);
            JSONArray ans = j.optJSONArray("Answer");
            List<InetAddress> out = new ArrayList<>();
            int minTtl = Integer.MAX_VALUE;
            if (ans != null) for (int i = 0; i < ans.length(); i++) {
                JSONObject o = ans.optJSONObject(i);
                // Type 1 is an A record; CNAME and other entries in the answer are ignored.
                if (o == null || o.optInt("type") != 1) continue; // A record only
                String data = o.optString("data");
                // Only dotted-quad strings reach getByName, so parsing a record never starts a DNS
                // lookup of its own.
                if (!data.matches("\\d{1,3}(\\.\\d{1,3}){3}")) continue;
                InetAddress a = InetAddress.getByName(data);
                // Unlike suspicious, private and link-local addresses from DoH are accepted here.
                if (!(a instanceof Inet4Address) || a.isAnyLocalAddress() || a.isLoopbackAddress()) continue;
                out.add(a);
                if (o.has("TTL")) minTtl = Math.min(minTtl, o.optInt("TTL"));
            }
            if (out.isEmpty()) throw new IOException("no A record");
            Doh d = new Doh();
            d.addrs = Collections.unmodifiableList(out);
            // TTL example: records with TTL 60 and 20 give 20, raised to 30; with no TTL field
            // cacheTtlS is used.
            d.ttlS = minTtl == Integer.MAX_VALUE ? cacheTtlS : Math.max(30, Math.min(3600, minTtl));
            return d;
        }
    }

    /**
     * Builds the JSON by hand; JSONObject.quote escapes the two string values.
     */
    String stats() {
        return "{\"enabled\":" + active()
             + ",\"user\":" + userOn + ",\"remote\":" + remoteOn
             + ",\"mode\":" + JSONObject.quote(mode)
             + ",\"lookups\":" + lookups.get()
             + ",\"dohHits\":" + dohHits.get()
             + ",\"dohFailures\":" + dohFailures.get()
             + ",\"lastEndpoint\":" + JSONObject.quote(lastEndpoint)
             + ",\"cacheSize\":" + cache.size() + "}";
    }
}
