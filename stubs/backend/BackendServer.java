/*
 * Stand-in for the app's backend: a small HTTP server (JDK HttpServer + Gson) answering the app's
 * REST calls under /api from an in-memory Store, serving uploaded media under /media/ and the
 * terms page /mobile_terms.html. Base URL http://localhost:<port>/api, root URL
 * http://localhost:<port>.
 */
package backend;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Stream;

public class BackendServer {

    public static final int DEFAULT_PORT = 18080;

    private static final Gson GSON = new GsonBuilder().serializeNulls().disableHtmlEscaping().create();

    private static final String TERMS_PAGE = "<!DOCTYPE html>\n"
            + "<html><head><meta charset=\"utf-8\"><title>Terms of use</title></head>\n"
            + "<body>\n"
            + "<h1>Terms of use</h1>\n"
            + "<p>This is a local test server. Challenges, solutions, comments and pictures you post"
            + " are kept in memory only and are gone when the server stops.</p>\n"
            + "<p>Be kind: post only what you have the right to share, and do nothing dangerous to"
            + " solve a challenge.</p>\n"
            + "</body></html>\n";

    private final int port;
    private final Path mediaDir;
    private final Store store;
    private HttpServer server;
    private ExecutorService executor;

    public BackendServer(int port) {
        this.port = port;
        try {
            this.mediaDir = Files.createTempDirectory("backend-media");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        this.store = new Store("http://localhost:" + port, mediaDir);
    }

    /**
     * Listens on localhost:port; returns once the server accepts requests.
     */
    public synchronized void start() {
        if (server != null) {
            return;
        }
        try {
            server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 50);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newFixedThreadPool(8, r -> {
            Thread t = new Thread(r, "backend-" + port);
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
    }

    /**
     * Stops listening and deletes the stored media.
     */
    public synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
        try (Stream<Path> files = Files.walk(mediaDir)) {
            files.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
        } catch (IOException e) {
            // already gone
        }
    }

    /**
     * How long a password-reset PIN stays valid (1 hour unless changed).
     */
    public void setPinLifetimeSeconds(long seconds) {
        synchronized (store) {
            store.pinLifetimeSeconds = seconds;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        BackendServer backend = new BackendServer(port);
        backend.start();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        System.out.println("Backend stand-in on http://localhost:" + port + " (base URL http://localhost:"
                + port + "/api)");
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------------------------------
    // HTTP

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getRawPath();
            byte[] body = readAll(exchange.getRequestBody());
            if (path.equals("/api") || path.startsWith("/api/")) {
                api(exchange, path.substring(4), body);
            } else if (path.equals("/mobile_terms.html")) {
                send(exchange, 200, "text/html; charset=utf-8", TERMS_PAGE.getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/media/")) {
                media(exchange, path.substring("/media/".length()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            sendJson(exchange, 500, envelope(0, "server error: " + e, null));
        } finally {
            exchange.close();
        }
    }

    private void api(HttpExchange exchange, String path, byte[] body) throws IOException {
        Request request = new Request(exchange, path, body);
        try {
            JsonElement result;
            synchronized (store) {
                result = route(request);
            }
            JsonObject envelope = new JsonObject();
            envelope.addProperty("status", "ok");
            envelope.addProperty("code", 0);
            envelope.addProperty("message", "ok");
            envelope.add("result", result == null ? JsonNull.INSTANCE : result);
            sendJson(exchange, 200, envelope);
        } catch (ApiException e) {
            sendJson(exchange, e.httpStatus, envelope(e.code, e.getMessage(), null));
        }
    }

    private static JsonObject envelope(int code, String message, JsonElement result) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("status", "error");
        envelope.addProperty("code", code);
        envelope.addProperty("message", message);
        envelope.add("result", result == null ? JsonNull.INSTANCE : result);
        return envelope;
    }

    /**
     * Every route answers with and without a trailing slash. Literal segments are tried before
     * {id} ones.
     */
    private JsonElement route(Request r) {
        List<String> p;

        // Calls without the authorization header
        if (r.is("POST", "signin")) {
            return store.signIn(r.jsonObject());
        }
        if (r.is("POST", "signup")) {
            return store.signUp(r.jsonObject());
        }
        if (r.is("POST", "user/pin_request")) {
            store.requestPin(r.jsonObject());
            return null;
        }
        if (r.is("POST", "user/reset_password")) {
            store.resetPassword(r.jsonObject());
            return null;
        }

        Store.User me = store.authenticate(r.header("authorization"));

        // Account
        if (r.is("PUT", "user/connect/facebook")) {
            store.connectFacebook(me, r.jsonObject());
            return null;
        }
        if (r.is("PUT", "user/connect/google")) {
            store.connectGoogle(me, r.jsonObject());
            return null;
        }
        if (r.is("POST", "user/device")) {
            store.addDevice(me, r.jsonObject());
            return null;
        }
        if ((p = r.match("DELETE", "user/device/{}")) != null) {
            store.deleteDevice(me, p.get(0));
            return null;
        }
        if (r.is("POST", "set_timezone")) {
            store.setTimezone(me, r.jsonObject());
            return null;
        }
        if (r.is("POST", "notification_settings")) {
            store.setNotificationSettings(me, r.json());
            return null;
        }
        if (r.is("PUT", "user")) {
            store.editUser(me, r.jsonObject());
            return null;
        }
        if (r.is("PUT", "user/picture")) {
            return store.setPicture(me, r.jsonObject());
        }

        // Follows and friends
        if (r.is("POST", "user/following")) {
            store.follow(me, r.jsonObject());
            return null;
        }
        if ((p = r.match("DELETE", "user/following/{}")) != null) {
            store.unfollow(me, p.get(0));
            return null;
        }
        if (r.is("GET", "user/facebook_friends")) {
            return store.facebookFriends(me, r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if (r.is("GET", "user/google_friends")) {
            return store.googleFriends(me, r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if (r.is("GET", "user/suggested_friends")) {
            return store.suggestedFriends(me, r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if (r.is("POST", "user/contacts_friends")) {
            return store.contactsFriends(me, r.json());
        }
        if (r.is("GET", "user/search")) {
            return store.search(me, r.param("search_term"), "1".equals(r.param("only_following")),
                    r.intParam("offset", 0), r.intParam("limit", 30));
        }

        // Challenges and solutions
        if (r.is("GET", "user/todaychallenges")) {
            return store.todayChallenges(me);
        }
        if (r.is("GET", "user/dare_zone_challenges/public")) {
            return store.dareZone(me, r.intParam("offset", 0), r.intParam("limit", 10));
        }
        if (r.is("POST", "user/solvedchallenges")) {
            return submitSolution(me, r);
        }
        if (r.is("POST", "challenge")) {
            return createChallenge(me, r);
        }
        if ((p = r.match("GET", "challenge/solutions/{}")) != null) {
            return store.solution(me, p.get(0));
        }
        if ((p = r.match("DELETE", "challenge/solutions/{}")) != null) {
            store.deleteSolution(me, p.get(0));
            return null;
        }
        if ((p = r.match("POST", "challenge/solutions/{}/upvotes")) != null) {
            store.vote(me, p.get(0), 1);
            return null;
        }
        if ((p = r.match("POST", "challenge/solutions/{}/downvotes")) != null) {
            store.vote(me, p.get(0), -1);
            return null;
        }
        if ((p = r.match("DELETE", "challenge/solutions/{}/upvotes")) != null) {
            store.unvote(me, p.get(0), 1);
            return null;
        }
        if ((p = r.match("DELETE", "challenge/solutions/{}/downvotes")) != null) {
            store.unvote(me, p.get(0), -1);
            return null;
        }
        if ((p = r.match("GET", "challenge/solutions/{}/comments")) != null) {
            return store.comments(p.get(0), r.intParam("limit", 30), r.timestamp());
        }
        if ((p = r.match("POST", "challenge/solutions/{}/comments")) != null) {
            store.comment(me, p.get(0), r.jsonObject());
            return null;
        }
        if ((p = r.match("GET", "challenge/{}/challengesolutions")) != null) {
            return store.challengeSolutions(me, p.get(0), r.intParam("limit", 10), r.timestamp());
        }
        if ((p = r.match("GET", "challenge/{}")) != null) {
            return store.challenge(me, p.get(0));
        }

        // Feeds
        if ((p = r.match("GET", "feed/user/{}")) != null) {
            return store.userFeed(me, p.get(0), r.intParam("limit", 10), r.timestamp());
        }
        for (String kind : new String[] {"hot", "trending", "fresh", "home"}) {
            if (r.is("GET", "feed/" + kind)) {
                return store.feed(me, kind, r.intParam("limit", 10), r.timestamp());
            }
        }

        // Notifications
        if (r.is("GET", "notification")) {
            String id = r.param("id");
            if (id != null) {
                store.readNotification(me, id);
                return null;
            }
            return store.notifications(me, r.intParam("offset", 0), r.intParam("limit", 30));
        }

        // Users by id
        if ((p = r.match("GET", "user/{}/following")) != null) {
            return store.following(me, p.get(0), r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if ((p = r.match("GET", "user/{}/followers")) != null) {
            return store.followers(me, p.get(0), r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if ((p = r.match("GET", "user/{}/badge")) != null) {
            return store.badges(p.get(0), r.intParam("offset", 0), r.intParam("limit", 30));
        }
        if ((p = r.match("GET", "user/{}/badge/{}")) != null) {
            return store.badge(p.get(0), p.get(1));
        }
        if ((p = r.match("GET", "user/{}/dare_zone_challenges/public")) != null) {
            return store.createdChallenges(me, p.get(0), r.intParam("offset", 0), r.intParam("limit", 10));
        }
        if ((p = r.match("GET", "user/{}")) != null) {
            return store.userInfo(me, p.get(0));
        }

        throw new ApiException(Store.ERROR_NOT_EXISTS, "no such call: " + r.method + " /" + r.path, 404);
    }

    /**
     * POST /challenge/ as JSON (image as base64) or as multipart (video and thumbnail parts,
     * dare_users joined with ",").
     */
    private JsonElement createChallenge(Store.User me, Request r) {
        if (r.isMultipart()) {
            Multipart m = r.multipart();
            Multipart.Part video = m.part("video");
            Multipart.Part thumbnail = m.part("thumbnail");
            return store.createChallenge(me, m.text("name"), m.text("description"),
                    parseInt(m.text("type"), 2), "true".equalsIgnoreCase(trim(m.text("dare_zone"))),
                    parseInt(m.text("is_public"), 1), splitIds(m.text("dare_users")),
                    null, video == null ? null : video.data, videoExtension(video),
                    thumbnail == null ? null : thumbnail.data);
        }
        JsonObject body = r.jsonObject();
        return store.createChallenge(me, Store.str(body, "name"), Store.str(body, "description"),
                Store.intOf(body, "type", 1), jsonBoolean(body, "dare_zone"),
                Store.intOf(body, "is_public", 1), jsonIds(body, "dare_users"),
                Store.decodeBase64(Store.str(body, "image")), null, null, null);
    }

    /**
     * POST /user/solvedchallenges/ as JSON (challenge id under "id", image as base64) or as
     * multipart (id, text, dare_users, video and thumbnail parts).
     */
    private JsonElement submitSolution(Store.User me, Request r) {
        if (r.isMultipart()) {
            Multipart m = r.multipart();
            Multipart.Part video = m.part("video");
            Multipart.Part thumbnail = m.part("thumbnail");
            return store.submitSolution(me, trim(m.text("id")), m.text("text"), splitIds(m.text("dare_users")),
                    null, video == null ? null : video.data, videoExtension(video),
                    thumbnail == null ? null : thumbnail.data);
        }
        JsonObject body = r.jsonObject();
        return store.submitSolution(me, Store.str(body, "id"), Store.str(body, "text"),
                jsonIds(body, "dare_users"), Store.decodeBase64(Store.str(body, "image")), null, null, null);
    }

    private static String videoExtension(Multipart.Part video) {
        if (video != null && video.fileName != null) {
            int dot = video.fileName.lastIndexOf('.');
            if (dot >= 0) {
                String ext = video.fileName.substring(dot + 1).toLowerCase(Locale.ROOT);
                if (ext.matches("[a-z0-9]{1,5}")) {
                    return ext;
                }
            }
        }
        return "mp4";
    }

    private static List<String> splitIds(String joined) {
        List<String> ids = new ArrayList<>();
        if (joined != null) {
            for (String id : joined.split(",")) {
                if (!id.trim().isEmpty()) {
                    ids.add(id.trim());
                }
            }
        }
        return ids;
    }

    private static List<String> jsonIds(JsonObject body, String key) {
        List<String> ids = new ArrayList<>();
        JsonElement e = body.get(key);
        if (e != null && e.isJsonArray()) {
            for (JsonElement id : e.getAsJsonArray()) {
                if (id.isJsonPrimitive()) {
                    ids.add(id.getAsString());
                }
            }
        } else if (e != null && e.isJsonPrimitive()) {
            ids.addAll(splitIds(e.getAsString()));
        }
        return ids;
    }

    private static boolean jsonBoolean(JsonObject body, String key) {
        String s = Store.str(body, key);
        return s != null && (s.equalsIgnoreCase("true") || s.equals("1"));
    }

    private static int parseInt(String s, int def) {
        if (s == null || s.trim().isEmpty()) {
            return def;
        }
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            throw new ApiException(Store.ERROR_DATA_MISSING, "not a number: " + s);
        }
    }

    private static String trim(String s) {
        return s == null ? null : s.trim();
    }

    // ---------------------------------------------------------------------------------------
    // Media

    private void media(HttpExchange exchange, String rawName) throws IOException {
        String name = URLDecoder.decode(rawName, StandardCharsets.UTF_8);
        Path file = mediaDir.resolve(name).normalize();
        if (name.isEmpty() || name.contains("/") || name.contains("\\") || !file.startsWith(mediaDir)
                || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain; charset=utf-8", "not found\n".getBytes(StandardCharsets.UTF_8));
            return;
        }
        byte[] data = Files.readAllBytes(file);
        String type = mediaType(name);
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        if (range != null && range.startsWith("bytes=") && !range.contains(",")) {
            String[] ends = range.substring(6).split("-", -1);
            try {
                long start;
                long end;
                if (ends[0].trim().isEmpty()) {
                    // suffix range: the last N bytes
                    long n = Long.parseLong(ends[1].trim());
                    start = Math.max(0, data.length - n);
                    end = data.length - 1;
                } else {
                    start = Long.parseLong(ends[0].trim());
                    end = ends.length > 1 && !ends[1].trim().isEmpty()
                            ? Math.min(Long.parseLong(ends[1].trim()), data.length - 1) : data.length - 1;
                }
                if (start >= data.length || start > end) {
                    exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
                    send(exchange, 416, type, new byte[0]);
                    return;
                }
                exchange.getResponseHeaders().set("Content-Range",
                        "bytes " + start + "-" + end + "/" + data.length);
                send(exchange, 206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1));
                return;
            } catch (NumberFormatException e) {
                // a range we do not read: send the whole file
            }
        }
        send(exchange, 200, type, data);
    }

    private static String mediaType(String name) {
        String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "mp4":
            case "m4v":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "webm":
                return "video/webm";
            case "mov":
                return "video/quicktime";
            default:
                return "application/octet-stream";
        }
    }

    // ---------------------------------------------------------------------------------------
    // Low-level helpers

    private static void sendJson(HttpExchange exchange, int status, JsonElement json) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", GSON.toJson(json).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        if ("HEAD".equals(exchange.getRequestMethod())) {
            exchange.getResponseHeaders().set("Content-Length", Integer.toString(data.length));
            exchange.sendResponseHeaders(status, -1);
            return;
        }
        exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
        if (data.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[65536];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * One API call: method, path after /api without the trailing slash, query, body.
     */
    private static class Request {
        final String method;
        final String path;
        final List<String> segments = new ArrayList<>();
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        final HttpExchange exchange;

        Request(HttpExchange exchange, String path, byte[] body) {
            this.exchange = exchange;
            this.method = exchange.getRequestMethod().toUpperCase(Locale.ROOT);
            this.body = body;
            String p = path;
            while (p.startsWith("/")) {
                p = p.substring(1);
            }
            while (p.endsWith("/")) {
                p = p.substring(0, p.length() - 1);
            }
            this.path = p;
            if (!p.isEmpty()) {
                for (String segment : p.split("/")) {
                    segments.add(URLDecoder.decode(segment, StandardCharsets.UTF_8));
                }
            }
            String rawQuery = exchange.getRequestURI().getRawQuery();
            if (rawQuery != null) {
                for (String pair : rawQuery.split("&")) {
                    if (pair.isEmpty()) {
                        continue;
                    }
                    int eq = pair.indexOf('=');
                    String key = eq < 0 ? pair : pair.substring(0, eq);
                    String value = eq < 0 ? "" : pair.substring(eq + 1);
                    query.put(decode(key), decode(value));
                }
            }
        }

        private static String decode(String s) {
            try {
                return URLDecoder.decode(s, StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return s;
            }
        }

        boolean is(String method, String pattern) {
            return match(method, pattern) != null;
        }

        /**
         * The segments matched by each {} of pattern, or null when the call does not match.
         */
        List<String> match(String method, String pattern) {
            if (!this.method.equals(method)) {
                return null;
            }
            String[] parts = pattern.split("/");
            if (parts.length != segments.size()) {
                return null;
            }
            List<String> captured = new ArrayList<>();
            for (int i = 0; i < parts.length; i++) {
                if (parts[i].equals("{}")) {
                    captured.add(segments.get(i));
                } else if (!parts[i].equals(segments.get(i))) {
                    return null;
                }
            }
            return captured;
        }

        String header(String name) {
            return exchange.getRequestHeaders().getFirst(name);
        }

        String param(String name) {
            return query.get(name);
        }

        int intParam(String name, int def) {
            String value = query.get(name);
            if (value == null || value.trim().isEmpty()) {
                return def;
            }
            try {
                return Integer.parseInt(value.trim());
            } catch (NumberFormatException e) {
                throw new ApiException(Store.ERROR_DATA_MISSING, name + " must be a number");
            }
        }

        /**
         * The timestamp cursor in epoch seconds, or null for the first page.
         */
        Long timestamp() {
            String value = query.get("timestamp");
            if (value == null || value.trim().isEmpty()) {
                return null;
            }
            try {
                long t = Long.parseLong(value.trim());
                return t > 0 ? t : null;
            } catch (NumberFormatException e) {
                throw new ApiException(Store.ERROR_DATA_MISSING, "timestamp must be a number");
            }
        }

        JsonElement json() {
            String text = new String(body, StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) {
                return null;
            }
            try {
                return JsonParser.parseString(text);
            } catch (JsonParseException e) {
                throw new ApiException(Store.ERROR_DATA_MISSING, "the body is not JSON");
            }
        }

        JsonObject jsonObject() {
            JsonElement e = json();
            if (e == null || !e.isJsonObject()) {
                throw new ApiException(Store.ERROR_DATA_MISSING, "a JSON object body is required");
            }
            return e.getAsJsonObject();
        }

        boolean isMultipart() {
            String type = header("Content-Type");
            return type != null && type.toLowerCase(Locale.ROOT).startsWith("multipart/");
        }

        Multipart multipart() {
            Multipart m = Multipart.parse(header("Content-Type"), body);
            if (m == null) {
                throw new ApiException(Store.ERROR_DATA_MISSING, "the multipart body has no boundary");
            }
            return m;
        }
    }
}
