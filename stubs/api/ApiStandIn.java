// Stand-in for the app's web API and its content hosts (not the real service): a small working
// server on 127.0.0.1, built on the JDK's HTTP server, keeping its own data in memory.
package api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import llc.chinesepod.android.utils.ApiConfig;

/**
 * The server: one host on a free loopback port, each stood-in host under its own path prefix.
 * Every request is handled under one lock, so the in-memory state needs no further guarding.
 * <pre>
 *   ApiStandIn api = ApiStandIn.start();
 *   api.pointApiConfigHere();
 *   ...
 *   api.stop();
 * </pre>
 */
public final class ApiStandIn {

    // Path prefixes, one per host the app reaches.
    static final String API = "/api/v1/", POPULATE = "/api/v1.0/populate/", WEB_APP = "/app/",
            MEDIA = "/s3/", CONTENT = "/content/", CDN = "/cdn/", COURSE_IMAGES = "/course-images/",
            COURSE_ASSETS = "/course-assets/", SITE = "/site/", ACCOUNTS = "/accounts/",
            STROKES = "/strokes/", WISTIA = "/wistia/v1/", WISTIA_PLAYER = "/wistia-player/",
            CONNECTIVITY = "/generate_204";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "api-stand-in");
        t.setDaemon(true);
        return t;
    });
    private final String base;

    final Media media;
    final Accounts accounts;
    final Catalog catalog;
    final Decks decks;

    /** "METHOD path status", one line per request, in arrival order. */
    private final List<String> log = Collections.synchronizedList(new ArrayList<>());

    private ApiStandIn() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        media = new Media(this);
        accounts = new Accounts(this);
        catalog = new Catalog(this);
        decks = new Decks(this);
        server.createContext("/", this::exchange);
        server.setExecutor(executor);
    }

    /** Binds 127.0.0.1 on a free port and starts serving. */
    public static ApiStandIn start() throws IOException {
        ApiStandIn standIn = new ApiStandIn();
        standIn.server.start();
        return standIn;
    }

    /** "http://127.0.0.1:PORT/", ending in a slash. */
    public String baseUrl() {
        return base;
    }

    /** What ApiConfig.apiBaseUrl holds once pointed here. */
    public String apiBaseUrl() {
        return url(API);
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Sets every host field of ApiConfig to this server (and lets Retrofit call back on the main thread). */
    public void pointApiConfigHere() {
        MainThreadCallbacks.install();
        ApiConfig.apiBaseUrl = url(API);
        ApiConfig.adsUrl = url(API) + "ads/android-app";
        ApiConfig.signinUrl = url(ACCOUNTS) + "signin/ws";
        ApiConfig.paymentsUrl = url(ACCOUNTS) + "payments/";
        ApiConfig.checkoutUrl = url(SITE) + "checkout?trial=yes";
        ApiConfig.s3ContentsUrl = url(MEDIA);
        ApiConfig.courseImagesUrl = url(COURSE_IMAGES);
        ApiConfig.courseAssetsUrl = url(COURSE_ASSETS);
        ApiConfig.contentUrl = url(CONTENT);
        ApiConfig.cdnUrl = url(CDN);
        ApiConfig.webAppUrl = url(WEB_APP);
        ApiConfig.populateUrl = url(POPULATE);
        ApiConfig.websiteUrl = url(SITE);
        ApiConfig.strokeDataUrl = url(STROKES);
        ApiConfig.wistiaApiUrl = url(WISTIA);
        ApiConfig.wistiaPlayerUrl = url(WISTIA_PLAYER) + "E-v1.js";
        ApiConfig.connectivityCheckUrl = url(CONNECTIVITY);
    }

    String url(String prefix) {
        return base + prefix.substring(1);
    }

    // ----- hooks for tests and runners -----

    /** Requests served so far, as "METHOD path status". */
    public List<String> requests() {
        synchronized (log) {
            return new ArrayList<>(log);
        }
    }

    /** The code a forgot-password or e-mail-only sign-up "sent" to this address, or null. */
    public synchronized String resetCodeFor(String email) {
        return accounts.resetCodeFor(email);
    }

    /** Confirms a browser pairing code for the account, as the web page would. */
    public synchronized boolean pairCode(String code, String email) {
        return accounts.pair(code, accounts.byEmail(email));
    }

    /** Every access token issued so far stops working (401) until refreshed. */
    public synchronized void expireAccessTokens() {
        accounts.expireAll();
    }

    public synchronized void setPremium(String email, boolean premium) {
        accounts.byEmail(email).premium = premium;
    }

    /** An ID token as a Google sign-in would hand the app, for this address. */
    public String googleIdToken(String email, String name) {
        return accounts.googleIdToken(email, name);
    }

    /** The newest build that android/latest reports. */
    public synchronized void setLatestBuild(int code, String version, int minCode) {
        accounts.latestCode = code;
        accounts.latestVersion = version;
        accounts.minCode = minCode;
    }

    /** Bodies received on android/usage, android/install, android/feedback or lessons/gamelet-result. */
    public synchronized List<JsonObject> received(String kind) {
        return new ArrayList<>(accounts.received.getOrDefault(kind, Collections.emptyList()));
    }

    /** The lessons as an anonymous caller lists them. */
    public synchronized List<JsonObject> lessons() {
        List<JsonObject> out = new ArrayList<>();
        for (Catalog.Lesson l : catalog.lessons) out.add(catalog.lessonJson(l, null));
        return out;
    }

    /** The account's stored progress on a lesson (by id, v3 id or slug), or null. */
    public synchronized Integer lessonProgress(String email, String lesson) {
        Catalog.State s = catalog.stateOf(accounts.byEmail(email), catalog.lesson(lesson), false);
        return s == null ? null : s.progress;
    }

    // ----- request handling -----

    private void exchange(HttpExchange ex) throws IOException {
        Res res;
        Req req;
        try {
            req = new Req(ex);
        } catch (Exception e) {
            ex.sendResponseHeaders(400, -1);
            ex.close();
            return;
        }
        synchronized (this) {
            try {
                res = route(req);
            } catch (Halt h) {
                res = h.res;
            } catch (RuntimeException e) {
                res = Res.json(500, obj("success", 0, "error", "SERVER_ERROR", "text", String.valueOf(e)));
            }
        }
        log.add(req.method + " " + req.path + " " + res.status);
        send(ex, req, res);
    }

    private Res route(Req r) {
        String p = r.path;
        if (p.startsWith(API)) return api(r, p.substring(API.length()));
        if (p.startsWith(POPULATE)) return catalog.populate(r, p.substring(POPULATE.length()));
        if (p.startsWith(WEB_APP)) return catalog.webApp(r, p.substring(WEB_APP.length()));
        if (p.startsWith(CONTENT)) return catalog.contentStore(r, p.substring(CONTENT.length()));
        if (p.startsWith(MEDIA)) return media.lessonMedia(r, p.substring(MEDIA.length()));
        if (p.startsWith(COURSE_IMAGES)) return media.courseImage(p.substring(COURSE_IMAGES.length()));
        if (p.startsWith(COURSE_ASSETS)) return media.courseImage(p.substring(COURSE_ASSETS.length()));
        if (p.startsWith(CDN)) return media.cdn(p.substring(CDN.length()));
        if (p.startsWith(STROKES)) return media.strokes(p.substring(STROKES.length()));
        if (p.startsWith(WISTIA)) return media.wistia(p.substring(WISTIA.length()));
        if (p.startsWith(WISTIA_PLAYER)) return Res.text(200, "application/javascript", "window.Wistia = window.Wistia || {standIn: true};\n");
        if (p.equals(CONNECTIVITY)) return new Res(204, null, new byte[0]);
        if (p.startsWith(ACCOUNTS)) return accounts.webPage(r, p.substring(ACCOUNTS.length()));
        if (p.startsWith(SITE)) return Res.page(200, p.substring(SITE.length()), "A page of the website.");
        throw Halt.notFound("NOT_FOUND");
    }

    /** The web API: ChinesePodAPI's methods and the paths the code builds on apiBaseUrl. */
    private Res api(Req r, String path) {
        switch (r.method + " " + path) {
            // account
            case "POST auth/login": return accounts.login(r);
            case "POST auth/signup": return accounts.signup(r);
            case "POST auth/signup-email": return accounts.signupByEmail(r);
            case "POST auth/google": return accounts.google(r);
            case "POST auth/forgot-password": return accounts.forgotPassword(r);
            case "POST auth/renew-password": return accounts.renewPassword(r);
            case "POST token/guest": return accounts.guestToken(r);
            case "POST token/refresh": return accounts.refresh(r);
            case "GET user/info": return accounts.userInfo(r);
            case "POST user/setting": return accounts.userSetting(r);
            case "POST connect/start": return accounts.connectStart(r);
            case "GET connect/status": return accounts.connectStatus(r);
            case "POST connect/confirm": return accounts.connectConfirm(r);
            // device
            case "GET android/settings": return accounts.getSettings(r);
            case "PUT android/settings": return accounts.putSettings(r);
            case "POST android/usage": return accounts.receive(r, "usage");
            case "POST android/install": return accounts.receive(r, "install");
            case "POST android/feedback": return accounts.feedback(r);
            case "GET android/latest": return accounts.latest(r);
            case "GET health/time": return Res.json(200, obj("time", System.currentTimeMillis() / 1000));
            case "GET ads/android-app": return accounts.ads(r);
            // lessons
            case "GET lessons/intro-video": return catalog.introVideo(r);
            case "GET lessons/latest": return catalog.latest(r);
            case "GET lessons/free": return catalog.free(r);
            case "GET lessons/search": return catalog.search(r);
            case "GET lessons/get-details": return catalog.details(r);
            case "GET lessons/get-vocab": return catalog.vocabulary(r);
            case "GET lessons/get-dialogue": return catalog.dialogue(r);
            case "GET lessons/get-expansion": return catalog.expansion(r);
            case "GET lessons/get-grammar": return catalog.grammar(r);
            case "POST lessons/bookmark": return catalog.flag(r, "bookmark");
            case "POST lessons/studied": return catalog.flag(r, "studied");
            case "POST lessons/progress": return catalog.progress(r);
            case "POST lessons/gamelet-result": return catalog.gameletResult(r);
            case "GET dashboard/incomplete": return catalog.incomplete(r);
            case "GET dashboard/history": return catalog.history(r);
            // courses
            case "GET courses": return catalog.courses(r, false);
            case "GET courses/latest": return catalog.courses(r, true);
            case "GET courses/search": return catalog.searchCourses(r);
            case "GET courses/view": return catalog.viewCourse(r);
            case "POST courses/save": return catalog.saveCourse(r);
            // decks and words
            case "GET decks": return decks.list(r);
            case "POST decks/create": return decks.create(r);
            case "POST decks/rename": return decks.rename(r);
            case "POST decks/delete": return decks.delete(r);
            case "GET decks/stats": return decks.stats(r);
            case "GET decks/all-words": return decks.allWords(r);
            case "GET decks/words": return decks.words(r);
            case "POST decks/add-word": return decks.addWord(r);
            case "POST decks/remove-word": return decks.removeWord(r);
            case "POST decks/review": return decks.review(r);
            case "POST decks/add-sentence": return decks.addSentence(r);
            // dictionary
            case "GET dictionary/search": return catalog.searchWords(r);
            case "GET dictionary/word": return catalog.wordDetail(r);
            default: throw Halt.notFound("NO_SUCH_ENDPOINT");
        }
    }

    private static void send(HttpExchange ex, Req req, Res res) throws IOException {
        byte[] body = res.body;
        int status = res.status;
        for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
        if (res.type != null) ex.getResponseHeaders().set("Content-Type", res.type);
        // Files honour a single "bytes=a-" or "bytes=a-b" range, as a CDN does.
        String range = req.header("Range");
        if (res.file && status == 200 && range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ab = range.substring(6).split("-", -1);
            try {
                long from = ab[0].isEmpty() ? Math.max(0, body.length - Long.parseLong(ab[1])) : Long.parseLong(ab[0]);
                long to = ab[0].isEmpty() || ab[1].isEmpty() ? body.length - 1 : Math.min(body.length - 1, Long.parseLong(ab[1]));
                if (from >= body.length || from > to) {
                    ex.getResponseHeaders().set("Content-Range", "bytes */" + body.length);
                    status = 416;
                    body = new byte[0];
                } else {
                    ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
                    byte[] part = new byte[(int) (to - from + 1)];
                    System.arraycopy(body, (int) from, part, 0, part.length);
                    body = part;
                    status = 206;
                }
            } catch (NumberFormatException ignored) {
                // an unreadable range gets the whole file
            }
        }
        if (res.file) ex.getResponseHeaders().set("Accept-Ranges", "bytes");
        if (req.method.equals("HEAD") || status == 204 || status == 304) {
            if (req.method.equals("HEAD") && status != 204) ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
        } else {
            ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
        ex.close();
    }

    // ----- request, response and JSON helpers -----

    /** One request: query, form fields or JSON body, and the bearer token if any. */
    static final class Req {
        final String method, path;
        final Map<String, List<String>> query, form;
        final JsonElement json;
        final String token;
        private final HttpExchange ex;

        Req(HttpExchange ex) throws IOException {
            this.ex = ex;
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            query = parseForm(ex.getRequestURI().getRawQuery());
            byte[] raw = readAll(ex.getRequestBody());
            String text = new String(raw, StandardCharsets.UTF_8);
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            if (type.contains("x-www-form-urlencoded")) {
                form = parseForm(text);
                json = null;
            } else {
                form = new LinkedHashMap<>();
                JsonElement parsed = null;
                if (!text.trim().isEmpty()) {
                    try {
                        parsed = JsonParser.parseString(text);
                    } catch (RuntimeException ignored) {
                        // not JSON: treated as no body
                    }
                }
                json = parsed;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String t = auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : "";
            token = t.isEmpty() || t.equals("null") ? null : t;
        }

        String header(String name) {
            return ex.getRequestHeaders().getFirst(name);
        }

        /** A query parameter, else a form field, else a top-level JSON member; null if none. */
        String param(String name) {
            List<String> v = query.get(name);
            if (v == null) v = form.get(name);
            if (v != null && !v.isEmpty()) return v.get(0);
            if (json != null && json.isJsonObject()) {
                JsonElement e = json.getAsJsonObject().get(name);
                if (e != null && !e.isJsonNull()) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
            }
            return null;
        }

        String param(String name, String fallback) {
            String v = param(name);
            return v == null ? fallback : v;
        }

        /** Every value of a repeated parameter, empty strings left out. */
        List<String> params(String name) {
            List<String> out = new ArrayList<>();
            for (String v : query.getOrDefault(name, form.getOrDefault(name, Collections.emptyList()))) {
                if (!v.trim().isEmpty()) out.add(v.trim());
            }
            return out;
        }

        int intParam(String name, int fallback) {
            try {
                return Integer.parseInt(param(name, "").trim());
            } catch (NumberFormatException e) {
                return fallback;
            }
        }

        /** "true"/"1" are true; anything else, or a missing field, is false. */
        boolean boolParam(String name) {
            String v = param(name, "");
            return v.equalsIgnoreCase("true") || v.equals("1");
        }

        JsonObject body() {
            return json != null && json.isJsonObject() ? json.getAsJsonObject() : new JsonObject();
        }

        private static Map<String, List<String>> parseForm(String raw) {
            Map<String, List<String>> out = new LinkedHashMap<>();
            if (raw == null || raw.isEmpty()) return out;
            for (String pair : raw.split("&")) {
                if (pair.isEmpty()) continue;
                int eq = pair.indexOf('=');
                String k = decode(eq < 0 ? pair : pair.substring(0, eq));
                String v = eq < 0 ? "" : decode(pair.substring(eq + 1));
                out.computeIfAbsent(k, x -> new ArrayList<>()).add(v);
            }
            return out;
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        private static byte[] readAll(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** One answer. file marks bodies that honour Range requests. */
    static final class Res {
        final int status;
        final String type;
        final byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();
        boolean file;

        Res(int status, String type, byte[] body) {
            this.status = status;
            this.type = type;
            this.body = body;
        }

        static Res json(int status, JsonElement body) {
            return new Res(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
        }

        static Res ok(JsonElement body) {
            return json(200, body);
        }

        static Res text(int status, String type, String text) {
            return new Res(status, type + "; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        static Res file(String type, byte[] bytes) {
            Res r = new Res(200, type, bytes);
            r.file = true;
            return r;
        }

        static Res page(int status, String title, String text) {
            String esc = (title + "\u0000" + text).replace("&", "&amp;").replace("<", "&lt;");
            String[] parts = esc.split("\u0000", 2);
            return text(status, "text/html", "<!doctype html><html><head><title>" + parts[0] + "</title></head><body><h1>"
                    + parts[0] + "</h1><p>" + parts[1] + "</p></body></html>");
        }
    }

    /** Ends a request early with an error answer. */
    static final class Halt extends RuntimeException {
        final Res res;

        Halt(int status, String error, String text) {
            super(error, null, false, false);
            res = Res.json(status, obj("success", 0, "error", error, "error_code", error, "code", error, "text", text));
        }

        static Halt notFound(String error) {
            return new Halt(404, error, "Not found");
        }

        static Halt notFoundText(String text) {
            return new Halt(404, "NOT_FOUND", text);
        }

        static Halt bad(String error, String text) {
            return new Halt(400, error, text);
        }
    }

    /** A JSON object from name/value pairs; values may be JSON, strings, numbers, booleans, lists or null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i + 1 < kv.length; i += 2) o.add((String) kv[i], json(kv[i + 1]));
        return o;
    }

    static JsonElement json(Object v) {
        if (v == null) return JsonNull.INSTANCE;
        if (v instanceof JsonElement) return (JsonElement) v;
        if (v instanceof String) return new JsonPrimitive((String) v);
        if (v instanceof Number) return new JsonPrimitive((Number) v);
        if (v instanceof Boolean) return new JsonPrimitive((Boolean) v);
        if (v instanceof Collection) {
            JsonArray a = new JsonArray();
            for (Object x : (Collection<?>) v) a.add(json(x));
            return a;
        }
        return new JsonPrimitive(String.valueOf(v));
    }
}
