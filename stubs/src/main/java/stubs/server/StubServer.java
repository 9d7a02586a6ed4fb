// A stand-in for the app's own server (https://api.example/, app/net's UserApi, ResourceApi and
// PurchaseApi) and for the AMap REST service (restapi.amap.com), which cannot be reached from here:
// the server itself. It listens on 127.0.0.1 on a free port (the JDK's com.sun.net.httpserver),
// keeps everything in memory and answers from what earlier requests stored. The parts are in
// Accounts, Orders, Resources, Info and Amap; the public methods below are for tests.
//
// A test starts it and points the app at it before the app's first request:
//     StubServer server = StubServer.shared();   // started once per class loader, property set
//     server.reset();                            // empty state for this test
// The app's base URLs come from the system property "widgetx.server.url": app.net.ApiManager
// builds its Retrofit from it at its first request and keeps it, each app.net.ApiClient at its
// own first request, so one server serves the whole test run.
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import stubs.server.Accounts.User;
import stubs.server.Http.ApiError;
import stubs.server.Http.Call;
import stubs.server.Http.Reply;

public final class StubServer {
    /** The setting the app's base URLs come from (app.net.ApiManager.SERVER_URL_PROPERTY). */
    public static final String URL_PROPERTY = "widgetx.server.url";
    static final String AUTH_HEADER = "Authentication";
    static final String APP_VERSION_HEADER = "x-app-version";
    /** The app name in the upgrade check path, api/res/upgrade/check/widgetx. */
    static final String APP_NAME = "widgetx";

    private static StubServer shared;

    private final Object lock = new Object();
    private final Gson gson = new Gson();
    private final HttpServer http;
    private final ExecutorService executor;
    private final String baseUrl;
    private final Map<String, Integer> failures = new LinkedHashMap<>();
    private final Map<String, String> failureMessages = new LinkedHashMap<>();
    private final List<String> requestLog = new ArrayList<>();
    Accounts accounts;
    Orders orders;
    Resources resources;
    Info info;
    Amap amap;

    private StubServer() throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        baseUrl = "http://127.0.0.1:" + http.getAddress().getPort() + "/";
        reset();
    }

    // ----- starting and stopping -----

    /** A new server on a free port, already answering. */
    public static StubServer start() {
        try {
            StubServer server = new StubServer();
            server.http.start();
            return server;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * The one server of this class loader, started on first use, with the app pointed at it at each
     * call (the setting is the JVM's, and other class loaders' tests point it at their own server).
     */
    public static synchronized StubServer shared() {
        if (shared == null) {
            shared = start();
        }
        shared.pointAppHere();
        return shared;
    }

    /** Sets the app's setting to this server; it must run before the app's first request. */
    public void pointAppHere() {
        System.setProperty(URL_PROPERTY, baseUrl);
    }

    /** "http://127.0.0.1:<port>/" */
    public String baseUrl() {
        return baseUrl;
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (StubServer.class) {
            if (shared == this) shared = null;
        }
    }

    /** Forgets everything stored and puts back the server's own small data. */
    public void reset() {
        synchronized (lock) {
            accounts = new Accounts(this);
            orders = new Orders(this);
            resources = new Resources(this);
            info = new Info(this);
            amap = new Amap();
            failures.clear();
            failureMessages.clear();
            requestLog.clear();
        }
    }

    /** Runs the server until the process ends, printing its base URL. */
    public static void main(String[] args) throws InterruptedException {
        StubServer server = start();
        System.out.println(server.baseUrl());
        Thread.currentThread().join();
    }

    // ----- accounts -----

    /** The code last sent to the phone by api/login/requestSmsCode and not used yet, or null. */
    public String smsCode(String phoneNumber) {
        synchronized (lock) {
            return accounts.smsCode(phoneNumber);
        }
    }

    /** Registers an account as api/login/register does (password as typed) and returns a token. */
    public String createUser(String nickname, String password) {
        synchronized (lock) {
            User user = accounts.newUser(nickname);
            user.username = nickname;
            // The app sends the SHA-256 hex of what was typed (app.io.HashUtils.sha256).
            accounts.setPassword(user, Accounts.sha256Hex(password));
            return accounts.issueToken(user);
        }
    }

    /** The stored profile of the token's user as the app's UserInfo JSON, or null. */
    public String userInfo(String token) {
        synchronized (lock) {
            User user = accounts.userOfToken(token);
            return user == null ? null : accounts.userInfo(user, token).toString();
        }
    }

    /** Makes the token answer "token_expired" from now on. */
    public boolean expireToken(String token) {
        synchronized (lock) {
            return accounts.expireToken(token);
        }
    }

    public void setUserFlag(String token, int flag) {
        synchronized (lock) {
            requireUser(token).flags.add(flag);
        }
    }

    public Set<Integer> userFlags(String token) {
        synchronized (lock) {
            return new TreeSet<>(requireUser(token).flags);
        }
    }

    /** Offers the "automatic" reward flag: each user can receive it once, for days of premium. */
    public void offerAutomatic(int flag, int days) {
        synchronized (lock) {
            accounts.automaticOffers.put(flag, days);
        }
    }

    public void addActivationCode(String code, int days) {
        synchronized (lock) {
            accounts.activationCodes.put(code, days);
        }
    }

    // ----- orders -----

    /** The only way an order becomes paid; gives its user what it bought. */
    public void markPaid(String orderId) {
        synchronized (lock) {
            orders.markPaid(orderId);
        }
    }

    /** The ids of the orders created so far, oldest first. */
    public List<String> orderIds() {
        synchronized (lock) {
            return new ArrayList<>(orders.orders.keySet());
        }
    }

    public void setUnitPrice(float unitPrice) {
        synchronized (lock) {
            orders.unitPrice = unitPrice;
        }
    }

    /** Percent of the unit price charged, 100 = no discount. */
    public void setDiscount(int percent) {
        synchronized (lock) {
            orders.discount = percent;
        }
    }

    // ----- information -----

    /** Makes the release the answer of the upgrade check. */
    public void publishUpgrade(long version, String changelog, String download) {
        synchronized (lock) {
            JsonObject release = new JsonObject();
            release.addProperty("changelog", changelog);
            release.addProperty("download", download);
            release.addProperty("version", version);
            info.releases.put(APP_NAME, release);
        }
    }

    public void addPromotion(String title, String url, String code, String desc, boolean openInApp) {
        addPromotion(title, url, code, desc, openInApp, -1, -1);
    }

    /** A promotion running from minTime to maxTime (epoch ms; -1: no start / no end). */
    public void addPromotion(String title, String url, String code, String desc, boolean openInApp,
                             long minTime, long maxTime) {
        synchronized (lock) {
            JsonObject o = new JsonObject();
            o.addProperty("id", info.promotions.size() + 1);
            o.addProperty("url", url);
            o.addProperty("title", title);
            o.addProperty("desc", desc);
            o.addProperty("code", code);
            o.addProperty("appMaxVersion", -1);
            o.addProperty("appMinVersion", -1);
            o.addProperty("maxTime", maxTime);
            o.addProperty("minTime", minTime);
            o.addProperty("openInApp", openInApp);
            o.addProperty("status", 0);
            info.promotions.add(o);
        }
    }

    public void addFeedbackChannel(String title, String data, String desc, boolean openInApp) {
        synchronized (lock) {
            JsonObject o = new JsonObject();
            o.addProperty("data", data);
            o.addProperty("title", title);
            o.addProperty("desc", desc);
            o.addProperty("appMaxVersion", -1);
            o.addProperty("appMinVersion", -1);
            o.addProperty("maxTime", -1);
            o.addProperty("minTime", -1);
            o.addProperty("openInApp", openInApp);
            info.feedbackChannels.add(o);
        }
    }

    /** The page served at api/pub/info/<name>, e.g. "policy" or "newbieVideo/v1". */
    public void setPage(String name, String html) {
        synchronized (lock) {
            info.pages.put(name, html);
        }
    }

    // ----- resources -----

    /**
     * Adds a text source (raising the catalogue version) whose texts are given in turn, each as
     * {content, author}; returns its uniqueId.
     */
    public String addTextSource(String title, String website, int intervalHours, String[]... texts) {
        synchronized (lock) {
            return resources.addOrigin(title, website, intervalHours, Arrays.asList(texts)).uniqueId;
        }
    }

    public long addFont(String name, byte[] font, byte[] preview) {
        synchronized (lock) {
            return resources.addFont(name, font, preview).id;
        }
    }

    /** A stored file (bucket "avatars", "resources" or "fonts"), or null. */
    public byte[] file(String bucket, String key) {
        synchronized (lock) {
            Resources.StoredFile f = resources.files.get(bucket + "/" + key);
            return f == null ? null : f.bytes.clone();
        }
    }

    // ----- districts and weather -----

    public void addDistrict(String parentAdcode, String adcode, String name, String level) {
        synchronized (lock) {
            amap.add(parentAdcode, adcode, name, level);
        }
    }

    public void setWeather(String adcode, String weather, String temperature, String winddirection,
                           String windpower, String humidity) {
        synchronized (lock) {
            amap.reports.put(adcode, new Amap.Report(weather, temperature, winddirection, windpower, humidity));
        }
    }

    // ----- failures and the log -----

    /** Requests whose path starts with the prefix get the envelope error {resultCode 500, message}. */
    public void failRequests(String pathPrefix, String errorMessage) {
        synchronized (lock) {
            failures.put(pathPrefix, 200);
            failureMessages.put(pathPrefix, errorMessage);
        }
    }

    /** Requests whose path starts with the prefix get the envelope {resultCode 200} with no data. */
    public void answerWithoutData(String pathPrefix) {
        synchronized (lock) {
            failures.put(pathPrefix, 0);
            failureMessages.put(pathPrefix, null);
        }
    }

    /** Requests whose path starts with the prefix get a bare HTTP error with the status. */
    public void failRequestsWithStatus(String pathPrefix, int httpStatus) {
        synchronized (lock) {
            failures.put(pathPrefix, httpStatus);
            failureMessages.put(pathPrefix, "stub server failure");
        }
    }

    public void clearFailures() {
        synchronized (lock) {
            failures.clear();
            failureMessages.clear();
        }
    }

    /** "METHOD path" of every request since the last reset, oldest first. */
    public List<String> requestLog() {
        synchronized (lock) {
            return new ArrayList<>(requestLog);
        }
    }

    // ----- serving -----

    Reply ok(Object data) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resultCode", 200);
        envelope.add("data", data instanceof JsonElement ? (JsonElement) data : gson.toJsonTree(data));
        return Reply.json(200, envelope);
    }

    private static Reply error(int code, String message) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("resultCode", code);
        envelope.addProperty("errorMessage", message);
        return Reply.json(200, envelope);
    }

    private User requireUser(String token) {
        User user = accounts.userOfToken(token);
        if (user == null) throw new IllegalArgumentException("no user for token " + token);
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            Call call = new Call(exchange);
            synchronized (lock) {
                requestLog.add(call.method + " " + call.path);
                reply = failure(call);
                if (reply == null) reply = route(call);
            }
        } catch (ApiError e) {
            reply = error(e.code, e.getMessage());
        } catch (RuntimeException e) {
            e.printStackTrace();
            reply = Reply.text(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", reply.contentType);
            exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
            if (reply.body.length > 0) {
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(reply.body);
                }
            }
        } finally {
            exchange.close();
        }
    }

    private Reply failure(Call call) {
        for (Map.Entry<String, Integer> f : failures.entrySet()) {
            if (call.path.startsWith(f.getKey())) {
                String message = failureMessages.get(f.getKey());
                if (f.getValue() == 0) return ok(null);
                if (f.getValue() == 200) return error(500, message);
                return Reply.text(f.getValue(), "text/plain; charset=utf-8", message);
            }
        }
        return null;
    }

    private Reply route(Call call) {
        Reply reply = accounts.route(call);
        if (reply == null) reply = orders.route(call);
        if (reply == null) reply = resources.route(call);
        if (reply == null) reply = info.route(call);
        if (reply == null) reply = amap.route(call);
        if (reply == null) reply = Reply.text(404, "text/plain; charset=utf-8", "no such endpoint: " + call.path);
        return reply;
    }
}
