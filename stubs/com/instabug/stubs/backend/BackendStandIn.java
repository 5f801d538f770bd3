// Stand-in for the SDK's server, which can't be had: a small local HTTP server that answers from a data
// file of routes the run hands it and keeps every request it receives, for tests and the example app.
package com.instabug.stubs.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackendStandIn {

    /** A request as received: method, path with query, headers and body (multipart kept as raw text). */
    public static final class Received {
        public final String method, path, body;
        public final Map<String, List<String>> headers;

        Received(String method, String path, Map<String, List<String>> headers, String body) {
            this.method = method; this.path = path; this.headers = headers; this.body = body;
        }

        /** First value of the header, name compared without case; null if absent. */
        public String header(String name) {
            for (Map.Entry<String, List<String>> e : headers.entrySet())
                if (e.getKey().equalsIgnoreCase(name) && !e.getValue().isEmpty()) return e.getValue().get(0);
            return null;
        }

        boolean matches(String m, String pathPrefix) {
            return (m == null || m.equalsIgnoreCase(method)) && (pathPrefix == null || path.startsWith(pathPrefix));
        }

        @Override public String toString() { return method + " " + path + " " + headers + "\n" + body; }
    }

    private static final class Route {
        final String method, path, body; final int status; final JSONObject headers;

        Route(JSONObject o) throws JSONException {
            method = o.getString("method").toUpperCase(); path = o.getString("path"); status = o.optInt("status", 200);
            Object b = o.opt("body");
            body = b == null || b == JSONObject.NULL ? "" : b.toString(); // a string is sent as is, JSON as JSON text
            headers = o.optJSONObject("headers");
        }

        boolean matches(String m, String p) {
            return method.equals(m) && (path.endsWith("*") ? p.startsWith(path.substring(0, path.length() - 1)) : path.equals(p));
        }
    }

    private final List<Route> routes = new ArrayList<>();
    private final List<Received> received = new ArrayList<>(); // guarded by itself
    private HttpServer server;
    private ExecutorService executor;
    private volatile PrintStream log;

    public BackendStandIn(File dataFile) throws IOException {
        this(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
    }

    public BackendStandIn(String dataJson) {
        try {
            JSONArray rs = new JSONObject(dataJson).optJSONArray("routes");
            for (int i = 0; rs != null && i < rs.length(); i++) routes.add(new Route(rs.getJSONObject(i)));
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad stand-in data: " + e.getMessage(), e);
        }
    }

    public BackendStandIn start() throws IOException { return start(0); }

    public synchronized BackendStandIn start(int port) throws IOException {
        if (server != null) throw new IllegalStateException("already started");
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-stand-in"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0); executor.shutdownNow(); server = null;
    }

    public synchronized int port() {
        if (server == null) throw new IllegalStateException("not started");
        return server.getAddress().getPort();
    }

    public String baseUrl() { return "http://127.0.0.1:" + port(); }

    public List<Received> received() { return received(null, null); }

    /** Requests received so far with the method (null: any) and a path starting with the prefix (null: any). */
    public List<Received> received(String method, String pathPrefix) {
        List<Received> out = new ArrayList<>();
        synchronized (received) { for (Received r : received) if (r.matches(method, pathPrefix)) out.add(r); }
        return Collections.unmodifiableList(out);
    }

    /** Forgets the requests received so far. */
    public void clearReceived() { synchronized (received) { received.clear(); } }

    /** The first such request received, waiting up to the timeout for it to arrive; null on timeout. */
    public Received awaitRequest(String method, String pathPrefix, long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        synchronized (received) {
            for (;;) {
                for (Received r : received) if (r.matches(method, pathPrefix)) return r;
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                try { received.wait(left); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return null; }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod().toUpperCase();
            URI uri = ex.getRequestURI();
            String path = uri.getRawPath(), full = uri.getRawQuery() == null ? path : path + "?" + uri.getRawQuery();
            Map<String, List<String>> headers = new LinkedHashMap<>();
            for (Map.Entry<String, List<String>> e : ex.getRequestHeaders().entrySet())
                headers.put(e.getKey(), Collections.unmodifiableList(new ArrayList<>(e.getValue())));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            Received r = new Received(method, full, Collections.unmodifiableMap(headers), body);
            synchronized (received) { received.add(r); received.notifyAll(); }
            PrintStream p = log;
            if (p != null) p.println("<- " + r);

            Route route = null;
            for (Route c : routes) if (c.matches(method, path)) { route = c; break; }
            boolean read = method.equals("GET") || method.equals("HEAD");
            int status = route != null ? route.status : read ? 404 : 200;
            String out = route != null ? route.body : read ? "" : "{}";
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            if (route != null && route.headers != null)
                for (Iterator<String> k = route.headers.keys(); k.hasNext(); ) {
                    String name = k.next();
                    ex.getResponseHeaders().set(name, route.headers.optString(name));
                }
            byte[] bytes = out.getBytes(StandardCharsets.UTF_8);
            boolean empty = bytes.length == 0 || method.equals("HEAD") || status == 204 || status == 304;
            ex.sendResponseHeaders(status, empty ? -1 : bytes.length);
            if (!empty) try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
            if (p != null) p.println("-> " + status + " " + out);
        } finally {
            ex.close();
        }
    }

    /** Runs it by hand: {@code BackendStandIn <data.json> [port]}; prints every request it receives. */
    public static void main(String[] args) throws IOException {
        if (args.length < 1) { System.err.println("usage: BackendStandIn <data.json> [port]"); System.exit(2); }
        BackendStandIn s = new BackendStandIn(new File(args[0]));
        s.log = System.out;
        s.start(args.length > 1 ? Integer.parseInt(args[1]) : 0);
        System.out.println("backend stand-in listening on " + s.baseUrl());
    }
}
