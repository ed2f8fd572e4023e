package llc.chinesepod.android.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLException;

import okhttp3.Call;
import okhttp3.EventListener;
import okhttp3.Handshake;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Checks whether the hosts the app depends on are reachable from this network.
 *
 * <p>Each probe times DNS / TCP connect / TLS / first byte separately so a
 * failure is pinned to the stage that broke.
 */
public final class ConnectionTest {

    /** What a probe result means for the user's network. */
    public enum Verdict {
        OFFLINE,            // nothing reachable
        CONTENT_BLOCKED,    // the API answers but some media/content host does not
        API_DOWN,           // other hosts answer but the API does not
        RESTRICTED,         // content works but Google is unreachable
        SLOW,               // everything reachable, but a probe took too long
        OK
    }

    /** What we check, and why it matters to the user. */
    public static final Endpoint[] ENDPOINTS = {
        // name tags the result; description speaks to the user.
        new Endpoint("api", "LessonApp API (lesson text, sign-in)",
            ApiConfig.apiBaseUrl + "health/time", false, false),
        new Endpoint("media", "lesson audio and pictures (CloudFront)",
            ApiConfig.s3ContentsUrl, true, false),
        new Endpoint("content", "recaps, gamelets, interactive lessons (S3)",
            ApiConfig.contentUrl, true, false),
        new Endpoint("cdn", "site assets, course artwork (CloudFront)",
            ApiConfig.cdnUrl, true, false),
        new Endpoint("video", "lesson video (Wistia)",
            ApiConfig.wistiaPlayerUrl, false, true),
        // The indicator probe: nothing of ours depends on it.
        new Endpoint("google", "indicator only (Google)",
            ApiConfig.connectivityCheckUrl, false, false),
    };

    /**
     * The plain-language version of the same probes.
     * {@code name} is reused but must stay in sync with {@link #verdict}: that method
     * switches on it.
     */
    public static final Endpoint[] USER_ENDPOINTS = {
        new Endpoint("api", "Lesson text, sign-in, your account", ENDPOINTS[0].url, false, false),
        new Endpoint("media", "Lesson audio and pictures", ENDPOINTS[1].url, true, false),
        new Endpoint("content", "Recaps, gamelets, interactive lessons", ENDPOINTS[2].url, true, false),
        new Endpoint("cdn", "Course artwork and site assets", ENDPOINTS[3].url, true, false),
        new Endpoint("video", "Lesson video", ENDPOINTS[4].url, false, true),
        new Endpoint("google", "Google services (sign-in with Google, Play)", ENDPOINTS[5].url, false, false),
    };

    /**
     * The handful of facts about the device: model, OS, app version, locale, timezone
     * and what network the device is on. Carrier/country only appear when the
     * telephony service reports them, and the vpn flag only when there is one.
     */
    public static JsonObject collectDeviceInfo(Context context) {
        JsonObject info = new JsonObject();
        info.addProperty("device", Build.MANUFACTURER + " " + Build.MODEL);
        info.addProperty("os", "Android " + Build.VERSION.RELEASE + " (" + Build.VERSION.SDK_INT + ")");
        // Same version string as the probe's User-Agent; change both together.
        info.addProperty("app", "3.0.44 (248)");
        info.addProperty("locale", Locale.getDefault().toString());
        info.addProperty("tz", TimeZone.getDefault().getID());
        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            String networkType = "none";
            // getActiveNetwork needs API 23, so older devices report the network as none.
            if (cm != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                Network network = cm.getActiveNetwork();
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                if (caps != null) {
                    // Wi-Fi is tested first, so a network with several transports reports the
                    // first match in this order.
                    networkType = caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) ? "wifi"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) ? "cellular"
                        : caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) ? "ethernet"
                        : "other";
                    // A VPN is reported beside the network type rather than as it, and the key is
                    // absent when there is none.
                    if (caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) info.addProperty("vpn", true);
                }
            }
            // If reading connectivity throws before here, the report has no network key at all.
            info.addProperty("network", networkType);
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (tm != null) {
                String carrier = tm.getNetworkOperatorName();
                if (carrier != null && carrier.length() > 0) info.addProperty("carrier", carrier);
                String country = tm.getNetworkCountryIso();
                // Locale.US keeps the upper-casing independent of the device language.
                if (country != null && country.length() > 0) info.addProperty("country", country.toUpperCase(Locale.US));
            }
        } catch (Exception e) {
            // Device facts are best-effort; never let reading one break a report.
            Log.w("ConnectionTest", "device facts: " + e);
        }
        return info;
    }

    /**
     * The same facts as {@link #collectDeviceInfo}, flattened to "key: value" lines.
     */
    public static String deviceInfoText(Context context) {
        JsonObject info = collectDeviceInfo(context);
        StringBuilder out = new StringBuilder();
        // Order fixed, not map order, so the report reads the same every time.
        for (String key : new String[]{"device", "os", "app", "network", "vpn", "carrier", "country", "locale", "tz"}) {
            if (info.has(key)) {
                out.append(key).append(": ").append(info.get(key).getAsString()).append('\n');
            }
        }
        return out.toString();
    }

    /** One probe, timed stage by stage so a failure is pinned to the stage that broke. */
    public static final class ProbeResult {
        public final Endpoint endpoint;
        public boolean ok;
        // stage reached or failed at: start, dns, tcp, tls, http, body, done
        public String stage = "start";
        public String error;        // timeout | dns | ssl | reset | io:<Type>, only when !ok
        public String errorText;    // the raw exception message, at most 160 chars
        public List<String> addresses = new ArrayList<>();
        /**
         * -1 means that stage never finished, and toJson writes the -1 as it is.
         */
        public long dnsMs = -1, tcpMs = -1, tlsMs = -1, ttfbMs = -1; // ms in each stage
        public long ms = -1;        // total time of the request
        /**
         * 0 when no response arrived.
         */
        public int status;          // HTTP status code
        public long bytes;          // bytes actually read
        public boolean testing;     // in flight
        boolean closed;             // set at the deadline; later probe writes are dropped
        public String protocol, tls, server;
        ProbeResult(Endpoint endpoint) { this.endpoint = endpoint; }

    /**
     * One readable line per probe: timings when it worked, the stage and error when
     * it did not, and the address it resolved to.
     */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append(endpoint.name).append(": ");
        if (testing) return sb.append("testing...").toString();
        if (ok) {
            sb.append("OK ").append(status).append(", ").append(ms).append(" ms");
            // The bracket opens and closes on dnsMs alone, so the stage timings are bracketed only
            // when DNS was timed.
            if (dnsMs >= 0) sb.append(" (dns ").append(dnsMs);
            if (tcpMs >= 0) sb.append(", tcp ").append(tcpMs);
            if (tlsMs >= 0) sb.append(", tls ").append(tlsMs);
            if (ttfbMs >= 0) sb.append(", first byte ").append(ttfbMs);
            if (dnsMs >= 0) sb.append(")");
            // Integer KB, so 65,536 bytes shows as 64 KB and anything under 1,024 bytes as 0 KB.
            if (bytes > 0) sb.append(", ").append(bytes / 1024).append(" KB");
            if (protocol != null) sb.append(", ").append(protocol);
        } else {
            sb.append("FAILED at ").append(stage).append(": ").append(error != null ? error : "?");
            if (ms >= 0) sb.append(" after ").append(ms).append(" ms");
            if (errorText != null) sb.append(" (").append(errorText).append(")");
        }
        // Three addresses print as the first one followed by +2.
        if (!addresses.isEmpty()) sb.append("; ip ").append(addresses.get(0))
            .append(addresses.size() > 1 ? " +" + (addresses.size() - 1) : "");
        return sb.toString();
    }

    /**
     * Every timing and the status are always written, so readers must treat -1 and 0 as not
     * reached.
     */
    public JsonObject toJson() {
        JsonObject o = new JsonObject();
        o.addProperty("name", endpoint.name);
        o.addProperty("url", endpoint.url);
        o.addProperty("ok", ok);
        o.addProperty("stage", stage);
        if (error != null) o.addProperty("error", error);
        if (errorText != null) o.addProperty("errorText", errorText);
        JsonArray ips = new JsonArray();
        for (String address : addresses) ips.add(address);
        o.add("addresses", ips);
        o.addProperty("dnsMs", dnsMs);
        o.addProperty("tcpMs", tcpMs);
        o.addProperty("tlsMs", tlsMs);
        o.addProperty("ttfbMs", ttfbMs);
        o.addProperty("ms", ms);
        o.addProperty("status", status);
        o.addProperty("bytes", bytes);
        if (protocol != null) o.addProperty("protocol", protocol);
        if (tls != null) o.addProperty("tls", tls);
        if (server != null) o.addProperty("server", server);
        return o;
    }

    }

    /** A finished test. */
    public static final class Report {
        public final Verdict verdict;
        public final List<ProbeResult> results;
        public final long totalMs;
        Report(Verdict verdict, List<ProbeResult> results, long totalMs) {
            this.verdict = verdict;
            this.results = results;
            this.totalMs = totalMs;
        }

        /** The results as a JSON array. */
        public JsonArray resultsJson() {
            JsonArray results = new JsonArray();
            for (ProbeResult r : this.results) results.add(r.toJson());
            return results;
        }
    }

    /** Callbacks land on the main thread. */
    public interface ResultListener {
        /** Fires when each probe starts and again when it completes. */
        void onProbeDone(ProbeResult result);

        /** Fires once, after every probe has settled or the deadline passed. */
        void onFinished(Report report);
    }

    public static final class Endpoint {
        /**
         * Must be one of the names verdict switches on, or the result counts only toward anything
         * reachable.
         */
        public final String name;        // the key the verdict switches on
        public final String description; // what a person would call it
        public final String url;
        public final boolean headOnly;   // sent as HEAD, no body read
        public final boolean rangeRequest; // GET of the first 64 KB only
        Endpoint(String name, String description, String url, boolean headOnly, boolean rangeRequest) {
            this.name = name;
            this.description = description;
            this.url = url;
            this.headOnly = headOnly;
            this.rangeRequest = rangeRequest;
        }
    }

    /**
     * Starts probing every endpoint on a background thread and returns the results,
     * which fill in as the probes run.
     */
    public static List<ProbeResult> start(ResultListener listener, Endpoint[] endpoints) {
        // Callbacks are posted to the main looper, whatever thread called start.
        Handler handler = new Handler(Looper.getMainLooper());
        List<ProbeResult> results = new ArrayList<>();
        for (Endpoint endpoint : endpoints) {
            results.add(new ProbeResult(endpoint));
        }
        // The returned list holds the same objects the probes write into, so it fills in while the
        // caller holds it.
        new Thread(() -> runAll(results, handler, listener), "connection-test").start();
        return results;
    }

    /** Runs all probes in parallel, waits up to 18 s, then reports. */
    private static void runAll(List<ProbeResult> results, Handler handler, ResultListener listener) {
        long start = System.currentTimeMillis();
        // One thread per probe so every probe runs at once; an empty endpoint array makes this
        // throw on the connection-test thread.
        ExecutorService pool = Executors.newFixedThreadPool(results.size());
        CountDownLatch latch = new CountDownLatch(results.size());
        for (ProbeResult result : results) {
            pool.execute(() -> runProbe(result, handler, listener, latch));
        }
        try {
            // The report is built after this whether or not every count arrived; an interrupt ends
            // the wait early with the same effect.
            latch.await(18, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
        }
        pool.shutdownNow();
        // Probes still unfinished at the deadline count as timed out.
        for (ProbeResult result : results) {
            synchronized (result) {
                result.closed = true;
                // A probe that already failed has its error set and keeps it.
                if (!result.ok && result.error == null) {
                    result.error = "timeout";
                    result.testing = false;
                    if (result.ms < 0) {
                        // Measured from the start of the whole test, not of this probe.
                        result.ms = System.currentTimeMillis() - start;
                    }
                }
            }
        }
        Report report = new Report(verdict(results), results, System.currentTimeMillis() - start);
        Log.i("ConnectionTest", report.verdict + " " + report.totalMs + "ms " + report.resultsJson());
        handler.post(() -> listener.onFinished(report));
    }

    private static void runProbe(ProbeResult result, Handler handler, ResultListener listener, CountDownLatch latch) {
        // Listeners get this same object twice, first with testing set and then after it clears,
        // and read whatever it holds when the post runs.
        update(result, () -> result.testing = true);
        handler.post(() -> listener.onProbeDone(result));
        try {
            probe(result);
        } finally {
            update(result, () -> result.testing = false);
            latch.countDown();
            handler.post(() -> listener.onProbeDone(result));
        }
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    /** Applies a write to the result unless the deadline has already closed it. */
    private static void update(ProbeResult result, Runnable write) {
        synchronized (result) {
            if (!result.closed) write.run();
        }
    }

    /**
     * Runs one request, timing each stage through an event listener.
     */
    private static void probe(final ProbeResult result) {
        final long[] t = new long[4]; // dns start, tcp start, tls start, call start
        EventListener spy = new EventListener() {
            @Override
            public void dnsStart(Call c, String domain) {
                update(result, () -> {
                    t[0] = now();
                    result.stage = "dns";
                });
            }

            @Override
            public void dnsEnd(Call c, String domain, List<InetAddress> addrs) {
                update(result, () -> {
                    result.dnsMs = now() - t[0];
                    // All resolved addresses are kept; describe prints the first and a count.
                    for (InetAddress a : addrs) result.addresses.add(a.getHostAddress());
                    result.stage = "tcp";
                });
            }

            @Override
            public void connectStart(Call c, InetSocketAddress remote, Proxy p) {
                update(result, () -> {
                    t[1] = now();
                    result.stage = "tcp";
                });
            }

            @Override
            public void connectEnd(Call c, InetSocketAddress remote, Proxy p, Protocol proto) {
                // Keeps a tcpMs already recorded earlier in the call.
                update(result, () -> {
                    if (result.tcpMs < 0) result.tcpMs = now() - t[1];
                    result.stage = "http";
                });
            }

            @Override
            public void secureConnectStart(Call c) {
                update(result, () -> {
                    result.tcpMs = now() - t[1];
                    t[2] = now();
                    result.stage = "tls";
                });
            }

            @Override
            public void secureConnectEnd(Call c, Handshake handshake) {
                update(result, () -> {
                    result.tlsMs = now() - t[2];
                    if (handshake != null) result.tls = handshake.tlsVersion() + " " + handshake.cipherSuite();
                    result.stage = "http";
                });
            }

            @Override
            public void callStart(Call c) {
                update(result, () -> {
                    t[3] = now();
                    result.stage = "dns";
                });
            }

            @Override
            public void responseHeadersEnd(Call c, Response response) {
                update(result, () -> {
                    result.ttfbMs = now() - t[3];
                    result.stage = "body";
                });
            }
        };
        OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(12, TimeUnit.SECONDS)
            .callTimeout(14, TimeUnit.SECONDS)
            .followRedirects(false)
            .retryOnConnectionFailure(false)
            .eventListener(spy)
            .build();

        Request.Builder builder = new Request.Builder().url(result.endpoint.url)
            .header("User-Agent", "LessonApp/3.0.44 (Android; connection test)");
        // headOnly is checked first, so an endpoint with both flags sends no Range header.
        if (result.endpoint.headOnly) {
            builder.head();
        } else if (result.endpoint.rangeRequest) {
            // First 64 KB only — enough to time the server, not enough to matter.
            builder.header("Range", "bytes=0-65535");
        }

        long start = now();
        try (Response response = client.newCall(builder.build()).execute()) {
            update(result, () -> {
                result.status = response.code();
                result.protocol = String.valueOf(response.protocol());
                result.server = response.header("Server", response.header("server"));
            });
            // Count what actually arrived, up to 64 KB.
            if (response.body() != null && !result.endpoint.headOnly) {
                try (InputStream in = response.body().byteStream()) {
                    byte[] buf = new byte[8 * 1024];
                    int total = 64 * 1024;
                    // Stops at 64 KB or end of stream; full 8 KB chunks take eight reads, and a
                    // short read can leave the total up to 8,191 bytes past the limit.
                    while (result.bytes < total) {
                        int n = in.read(buf);
                        // -1 marks end of stream.
                        if (n <= 0) break;
                        update(result, () -> result.bytes += n);
                    }
                }
            }
            update(result, () -> {
                result.ok = true;
                result.stage = "done";
            });
        } catch (InterruptedIOException e) {
            update(result, () -> {
                result.error = "timeout";
                result.errorText = e.getMessage();
            });
        } catch (UnknownHostException e) {
            update(result, () -> {
                result.error = "dns";
                // Forced to dns, since the lookup is where this failure happened, whatever stage
                // the listener last set.
                result.stage = "dns";
                result.errorText = e.getMessage();
            });
        } catch (SSLException e) {
            update(result, () -> {
                result.error = "ssl";
                result.errorText = e.getMessage();
            });
        } catch (IOException e) {
            // A dropped connection is reported as "reset", anything else by its type.
            String m = String.valueOf(e.getMessage()).toLowerCase(Locale.US);
            // String.valueOf turns a null message into the text null, so such an exception falls
            // through to its type name.
            update(result, () -> {
                if (m.contains("reset") || m.contains("abort") || m.contains("broken pipe")) result.error = "reset";
                else result.error = "io:" + e.getClass().getSimpleName();
                result.errorText = e.getMessage();
            });
        } catch (Exception e) {
            update(result, () -> {
                result.error = "io:" + e.getClass().getSimpleName();
                result.errorText = e.getMessage();
            });
        }
        // Set on every path, so the deadline sweep in runAll keeps this value.
        update(result, () -> {
            result.ms = now() - start;
            if (result.errorText != null && result.errorText.length() > 160) {
                result.errorText = result.errorText.substring(0, 160);
            }
        });
    }

    /** A probe that succeeds but takes longer than this marks the network as slow. */
    public static final long STREAMING_SLOW_MS = 4000;

    /** Sorts the probe results into one verdict. */
    static Verdict verdict(List<ProbeResult> results) {
        boolean api, media, content, google, any;
        api = media = google = any = false;
        // content starts true and is cleared by any failing media, video, content or cdn probe;
        // with none of those present it stays true.
        content = true;
        boolean slow = false;
        for (ProbeResult r : results) {
            any |= r.ok;
            // Only successful probes count as slow, and ms includes reading the body.
            if (r.ok && r.ms > STREAMING_SLOW_MS) slow = true;
            switch (r.endpoint.name) {
                case "api": api = r.ok; break;
                // media: any of these answered; content: all of them answered
                case "media": case "video": case "content": case "cdn": media |= r.ok; content &= r.ok; break;
                case "google": google = r.ok; break;
            }
        }
        if (!any) return Verdict.OFFLINE;
        // With only the known names, reachable hosts without the API means media or google
        // answered; a result with another name counts only toward any, which gives OFFLINE here.
        if (!api) return (media || google) ? Verdict.API_DOWN : Verdict.OFFLINE;
        // If the API and Google answer but video fails, content is false and the verdict is
        // CONTENT_BLOCKED even though media is true.
        if (!content) return Verdict.CONTENT_BLOCKED;
        if (!google) return Verdict.RESTRICTED;
        // Checked last, so a blocked or restricted network is never reported as SLOW.
        if (slow) return Verdict.SLOW;
        return Verdict.OK;
    }


}
