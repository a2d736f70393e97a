/*
 * Stand-in for the event platform's web API (the "hub"), which can't be had here. A small working replacement on
 * the JDK's com.sun.net.httpserver, started in-process on a free loopback port by tests and by the start. It
 * answers only the requests that the app's code sends, computing each answer from its store (HubStore). Each area
 * registers its own routes with route(...).
 */
package hub;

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
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

public final class HubServer implements AutoCloseable {

    /** One request as the server saw it. */
    public static final class Request {
        public final String method;
        public final String path;
        public final Map<String, String> query = new HashMap<>();
        public final Map<String, String> params = new HashMap<>();
        public final Map<String, String> headers = new HashMap<>();
        public final String body;

        Request(HttpExchange exchange) throws IOException {
            method = exchange.getRequestMethod();
            path = exchange.getRequestURI().getPath();
            parseForm(exchange.getRequestURI().getRawQuery(), query);
            exchange.getRequestHeaders().forEach((name, values) -> headers.put(name.toLowerCase(), values.get(0)));
            body = read(exchange.getRequestBody());
        }

        public String header(String name) {
            return headers.get(name.toLowerCase());
        }

        /** The body's form fields (application/x-www-form-urlencoded). */
        public Map<String, String> form() {
            Map<String, String> fields = new HashMap<>();
            parseForm(body, fields);
            return fields;
        }
    }

    /** One answer. */
    public static final class Response {
        public final int status;
        public final String contentType;
        public final String body;
        /** A binary answer's bytes (e.g. an image), sent as they are; null for a text answer. */
        public final byte[] bytes;

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body;
            this.bytes = null;
        }

        public Response(String contentType, byte[] bytes) {
            this.status = 200;
            this.contentType = contentType;
            this.body = null;
            this.bytes = bytes;
        }

        public static Response json(int status, Object json) {
            return new Response(status, "application/json", String.valueOf(json));
        }

        public static Response json(Object json) {
            return json(200, json);
        }
    }

    public interface Route {
        Response handle(Request request) throws Exception;
    }

    private static final class Entry {
        final String method;
        final String[] segments;
        final Route route;

        Entry(String method, String pattern, Route route) {
            this.method = method;
            this.segments = pattern.split("/");
            this.route = route;
        }

        boolean matches(Request request) {
            String[] parts = request.path.split("/");
            if (!method.equals(request.method) || parts.length != segments.length) {
                return false;
            }
            Map<String, String> found = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (segments[i].startsWith("{") && segments[i].endsWith("}")) {
                    found.put(segments[i].substring(1, segments[i].length() - 1), decode(parts[i]));
                } else if (!segments[i].equals(parts[i])) {
                    return false;
                }
            }
            request.params.putAll(found);
            return true;
        }
    }

    private final HttpServer server;
    private final HubStore store;
    private final List<Entry> routes = new ArrayList<>();
    private final List<String> log = new ArrayList<>();

    private HubServer(HubStore store) throws IOException {
        this.store = store;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::dispatch);
        server.setExecutor(Executors.newCachedThreadPool());
    }

    /** Starts a server on a free loopback port, answering from the given store. */
    public static HubServer start(HubStore store) throws IOException {
        HubServer hub = new HubServer(store);
        Routes.registerAll(hub);
        hub.server.start();
        return hub;
    }

    public String baseUrl() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public String host() {
        return server.getAddress().getHostString() + ":" + server.getAddress().getPort();
    }

    public HubStore store() {
        return store;
    }

    /** The requests served so far, as "METHOD path". */
    public synchronized List<String> requests() {
        return new ArrayList<>(log);
    }

    /** Adds a route; a pattern's {name} segments are handed to the route as request.params. */
    public synchronized void route(String method, String pattern, Route route) {
        routes.add(new Entry(method, pattern, route));
    }

    private void dispatch(HttpExchange exchange) throws IOException {
        Response response;
        try {
            Request request = new Request(exchange);
            Entry entry = find(request);
            if (entry == null) {
                response = new Response(404, "text/plain", "no route for " + request.method + " " + request.path);
            } else {
                response = entry.route.handle(request);
            }
        } catch (Exception e) {
            response = new Response(500, "text/plain", String.valueOf(e));
        }
        byte[] bytes = response.bytes != null ? response.bytes
                : response.body == null ? new byte[0] : response.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", response.contentType + (response.bytes != null ? "" : "; charset=utf-8"));
        exchange.sendResponseHeaders(response.status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private synchronized Entry find(Request request) {
        log.add(request.method + " " + request.path);
        for (Entry entry : routes) {
            if (entry.matches(request)) {
                return entry;
            }
        }
        return null;
    }

    @Override
    public void close() {
        server.stop(0);
    }

    static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    static void parseForm(String text, Map<String, String> into) {
        if (text == null || text.isEmpty()) {
            return;
        }
        for (String pair : text.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                into.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    static String decode(String text) {
        return URLDecoder.decode(text, StandardCharsets.UTF_8);
    }
}
