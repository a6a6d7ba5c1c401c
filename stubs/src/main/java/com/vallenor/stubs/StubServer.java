/*
 * StubServer: the local stand-in of the church app's server, written from the app's callers
 * (ChurchDecoder, AbstractXMLFeedRepository and its subclasses, the decoders of the
 * churchInfoExtras feeds, AppsDevicesService). It listens on 127.0.0.1 (port 8765 by default, the
 * address of the string resource config_server_url) and:
 *
 *   - serves every file under its data folder (default stubs/data below the working directory)
 *     at the same path, for GET and HEAD, with Content-Type by extension, Last-Modified from the
 *     file and 304 for If-Modified-Since; the query string is ignored (the events feed adds
 *     ?count=20&offset=...);
 *   - answers the dynamic APIs in memory from a small route table (see registerRoutes()):
 *       POST /apps/devices   records the JSON body, answers 200 {}
 *       GET  /apps/devices   lists the recorded bodies as a JSON array
 *
 * Only the JDK is used (com.sun.net.httpserver). Tests start it with new StubServer().start(0)
 * and read getPort(); main() runs it on 8765 until the process is stopped.
 */
package com.vallenor.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {

    public static final int DEFAULT_PORT = 8765;
    public static final Path DEFAULT_DATA_DIR = Paths.get("stubs", "data");

    /** One call of a dynamic API, as the route sees it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final String query;
        /** Values of the {name} segments of the route's pattern. */
        public final Map<String, String> params;
        public final String body;
        /** The body's bytes as sent (an uploaded file's). */
        public final byte[] bytes;
        /** The Authorization header, or null. */
        public final String authorization;

        Request(String method, String path, String query, Map<String, String> params, byte[] bytes, String authorization) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.params = params;
            this.body = new String(bytes, StandardCharsets.UTF_8);
            this.bytes = bytes;
            this.authorization = authorization;
        }
    }

    /** The answer of a dynamic API. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final String body;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
        }

        public static Response json(int status, String json) {
            return new Response(status, "application/json; charset=utf-8", json);
        }
    }

    public interface Handler {
        Response handle(Request request) throws IOException;
    }

    /** A body posted to /apps/devices: the raw JSON text and its type and device_id fields. */
    public static final class DeviceCall {
        public final String body;
        public final String type;
        public final String deviceId;

        DeviceCall(String body) {
            this.body = body;
            this.type = stringField(body, "type");
            this.deviceId = stringField(body, "device_id");
        }
    }

    private static final class Route {
        final String method;
        final String[] segments;
        final Handler handler;

        Route(String method, String pattern, Handler handler) {
            this.method = method;
            this.segments = split(pattern);
            this.handler = handler;
        }

        /** The {name} values when the path fits the pattern, else null. */
        Map<String, String> match(String[] pathSegments) {
            if (pathSegments.length != segments.length) {
                return null;
            }
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < segments.length; i++) {
                String s = segments[i];
                if (s.startsWith("{") && s.endsWith("}")) {
                    params.put(s.substring(1, s.length() - 1), pathSegments[i]);
                } else if (!s.equals(pathSegments[i])) {
                    return null;
                }
            }
            return params;
        }
    }

    private static final DateTimeFormatter HTTP_DATE = DateTimeFormatter.RFC_1123_DATE_TIME;

    private final Path dataDir;
    private final List<Route> routes = new ArrayList<>();
    private final List<DeviceCall> deviceCalls = Collections.synchronizedList(new ArrayList<>());

    private HttpServer server;
    private ExecutorService executor;

    public StubServer() {
        this(DEFAULT_DATA_DIR);
    }

    public StubServer(Path dataDir) {
        this.dataDir = dataDir.toAbsolutePath().normalize();
        registerRoutes();
    }

    // ------------------------------------------------------------------------------------------
    // Route table

    private void registerRoutes() {
        // Apps devices API: Retrofit base {base}apps/, AppsDevicesService.register -> POST devices
        route("POST", "/apps/devices", req -> {
            deviceCalls.add(new DeviceCall(req.body));
            return Response.json(200, "{}");
        });
        route("GET", "/apps/devices", req -> Response.json(200, "[" + String.join(",", deviceBodies()) + "]"));
        ChatModerationApi.register(this);
        ChatsApi.register(this);
        FeedPagesApi.register(this);
        NotesApi.register(this);
        AppDataApi.register(this);
        GroupsApi.register(this);
        PusherApi.register(this);
        NotificationsApi.register(this);
        PeopleProfileApi.register(this);
        ChurchSearchApi.register(this);
        PayApi.register(this);
        StripeApi.register(this);
        PrayerWallApi.register(this);
        LiveChatApi.register(this);
    }

    /** Adds a dynamic API; pattern segments written {name} match any one segment. */
    public void route(String method, String pattern, Handler handler) {
        routes.add(new Route(method, pattern, handler));
    }

    // ------------------------------------------------------------------------------------------
    // Recorded calls, for tests

    /** The raw JSON bodies posted to /apps/devices, oldest first. */
    public List<String> deviceBodies() {
        List<String> bodies = new ArrayList<>();
        synchronized (deviceCalls) {
            for (DeviceCall call : deviceCalls) {
                bodies.add(call.body);
            }
        }
        return bodies;
    }

    /** The calls posted to /apps/devices with their type and device_id, oldest first. */
    public List<DeviceCall> deviceCalls() {
        synchronized (deviceCalls) {
            return new ArrayList<>(deviceCalls);
        }
    }

    public void clearDeviceBodies() {
        deviceCalls.clear();
    }

    // ------------------------------------------------------------------------------------------
    // Life cycle

    /** Starts listening on 127.0.0.1:port (0 picks a free port, see getPort()). */
    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /** The server's base URL, ending with a slash, e.g. http://127.0.0.1:8765/ */
    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/";
    }

    public Path getDataDir() {
        return dataDir;
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
            executor.shutdownNow();
            server = null;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Dispatch

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
            URI uri = ex.getRequestURI();
            String path = uri.getPath();
            String[] pathSegments = split(path);

            boolean pathKnown = false;
            for (Route route : routes) {
                Map<String, String> params = route.match(pathSegments);
                if (params == null) {
                    continue;
                }
                pathKnown = true;
                if (route.method.equals(method)) {
                    Response r = route.handler.handle(new Request(method, path, uri.getRawQuery(), params, ex.getRequestBody().readAllBytes(), ex.getRequestHeaders().getFirst("Authorization")));
                    // a binary body (an image, an uploaded file) holds its bytes as ISO-8859-1 characters
                    boolean text = r.contentType.startsWith("text/") || r.contentType.contains("json");
                    send(ex, r.status, r.contentType, r.body.getBytes(text ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1), null);
                    return;
                }
            }

            if ("GET".equals(method) || "HEAD".equals(method)) {
                serveFile(ex, path);
            } else if (pathKnown) {
                send(ex, 405, "application/json; charset=utf-8", "{\"error\":\"method not allowed\"}".getBytes(StandardCharsets.UTF_8), null);
            } else {
                send(ex, 404, "application/json; charset=utf-8", "{\"error\":\"not found\"}".getBytes(StandardCharsets.UTF_8), null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8), null);
        } finally {
            ex.close();
        }
    }

    private void serveFile(HttpExchange ex, String path) throws IOException {
        Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
        if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
            send(ex, 404, "text/plain; charset=utf-8", ("not found: " + path).getBytes(StandardCharsets.UTF_8), null);
            return;
        }

        // HTTP dates have whole seconds
        Instant modified = Instant.ofEpochSecond(Files.getLastModifiedTime(file).toMillis() / 1000);
        String lastModified = HTTP_DATE.format(ZonedDateTime.ofInstant(modified, ZoneOffset.UTC));

        String ims = ex.getRequestHeaders().getFirst("If-Modified-Since");
        if (ims != null) {
            try {
                Instant since = ZonedDateTime.parse(ims.trim(), HTTP_DATE).toInstant();
                if (!modified.isAfter(since)) {
                    ex.getResponseHeaders().set("Last-Modified", lastModified);
                    ex.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (DateTimeParseException ignored) {
                // an unreadable date is ignored and the file is sent
            }
        }

        send(ex, 200, contentType(file), Files.readAllBytes(file), lastModified);
    }

    private static void send(HttpExchange ex, int status, String contentType, byte[] body, String lastModified) throws IOException {
        ex.getResponseHeaders().set("Content-Type", contentType);
        if (lastModified != null) {
            ex.getResponseHeaders().set("Last-Modified", lastModified);
        }
        if ("HEAD".equalsIgnoreCase(ex.getRequestMethod())) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
            ex.sendResponseHeaders(status, -1);
            return;
        }
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream os = ex.getResponseBody()) {
                os.write(body);
            }
        }
    }

    static String contentType(Path file) {
        String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        String ext = name.substring(name.lastIndexOf('.') + 1);
        switch (ext) {
            case "xml":
                return "text/xml; charset=utf-8";
            case "json":
                return "application/json";
            case "html":
            case "htm":
                return "text/html; charset=utf-8";
            case "png":
                return "image/png";
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "gif":
                return "image/gif";
            case "mp3":
                return "audio/mpeg";
            case "mp4":
                return "video/mp4";
            case "txt":
                return "text/plain; charset=utf-8";
            default:
                return "application/octet-stream";
        }
    }

    // ------------------------------------------------------------------------------------------
    // Helpers

    private static String[] split(String path) {
        String p = path.replaceAll("^/+|/+$", "");
        return p.isEmpty() ? new String[0] : p.split("/+");
    }

    /** The URL-decoded parameters of a query string (the first of a repeated name), none for null. */
    static Map<String, String> queryParams(String query) {
        Map<String, String> values = new HashMap<>();
        if (query != null) {
            for (String pair : query.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    values.putIfAbsent(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                            URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return values;
    }

    /** The URL-decoded value of a query parameter of the request, or null. */
    static String query(Request req, String name) {
        return queryParams(req.query).get(name);
    }

    /** The value of a top-level-looking "name": "value" string field, or null. */
    static String stringField(String json, String name) {
        Matcher m = Pattern.compile("\"" + Pattern.quote(name) + "\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(json);
        return m.find() ? m.group(1) : null;
    }

    /** Runs the server on 127.0.0.1:8765 until the process ends. Optional argument: the data folder. */
    public static void main(String[] args) throws Exception {
        Path data = args.length > 0 ? Paths.get(args[0]) : DEFAULT_DATA_DIR;
        StubServer stub = new StubServer(data).start(DEFAULT_PORT);
        CountDownLatch stopped = new CountDownLatch(1);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            stub.stop();
            stopped.countDown();
        }));
        System.out.println("StubServer on " + stub.getBaseUrl() + " serving " + stub.getDataDir());
        stopped.await();
    }
}
