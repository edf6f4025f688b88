/*
 * Stand-in for the app's servers (music.example, devotions.example, tunehall.example), which can't
 * be reached here. A JDK HttpServer on 127.0.0.1 and a free port serves, from a data folder:
 *   GET  /api/rates                -> {"rates": rates.json}
 *   GET  /api/ads/config           -> {"networks": ads.json}
 *   GET  /api/posts?category=C     -> {"posts": [...]}, the posts/*.json of that category, newest first
 *   GET  /api/posts/<slug>         -> {"post": ...}, or 404 {"message": ...}
 *   GET  /api/media/<key>, and any other path -> the bytes of media/<key or path>, or 404
 *   POST /api/stream/play          -> records the play; {"ok": true, "plays": n} for that post_id
 * A post that gives no created_at is dated the moment the stand-in started.
 * route() installs, once per JVM, a URL stream handler factory that sends every
 * https://<name>.example/<path>?<query> to the stand-in last started and leaves other URLs to the JDK.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public final class BackendStandIn {
    public final HttpServer server;
    public final File data;
    /** Every play posted so far, as its request body. */
    public final List<JSONObject> plays = Collections.synchronizedList(new ArrayList<>());
    private final long startedAt = System.currentTimeMillis();

    private BackendStandIn(File data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a stand-in on the data folder and routes the app's hosts to it. */
    public static BackendStandIn start(File data) throws IOException { return new BackendStandIn(data).use(); }

    /** Routes the app's hosts to this stand-in. */
    public BackendStandIn use() throws IOException {
        System.setProperty("backend.port", String.valueOf(server.getAddress().getPort()));
        route();
        return this;
    }

    public void stop() { server.stop(0); }

    private static synchronized void route() throws IOException {
        if (System.getProperty("backend.routed") != null) return;
        final URL jdkHttps = new URL("https://localhost/");
        URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
            @Override protected URLConnection openConnection(URL u) throws IOException {
                if (!u.getHost().endsWith(".example")) return new URL(jdkHttps, u.toExternalForm()).openConnection();
                return new URL("http", "127.0.0.1", Integer.parseInt(System.getProperty("backend.port")), u.getFile()).openConnection();
            }
        });
        System.setProperty("backend.routed", "1");
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath(), query = ex.getRequestURI().getQuery();
            if ("POST".equals(ex.getRequestMethod()) && path.equals("/api/stream/play")) {
                JSONObject body = new JSONObject(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                plays.add(body);
                int n = 0;
                synchronized (plays) { for (JSONObject p : plays) if (p.optInt("post_id") == body.optInt("post_id")) n++; }
                json(ex, 200, new JSONObject().put("ok", true).put("plays", n));
            } else if (path.equals("/api/rates")) {
                json(ex, 200, new JSONObject().put("rates", read("rates.json")));
            } else if (path.equals("/api/ads/config")) {
                json(ex, 200, new JSONObject().put("networks", read("ads.json")));
            } else if (path.equals("/api/posts")) {
                String category = query != null && query.startsWith("category=") ? query.substring(9) : "";
                List<JSONObject> posts = new ArrayList<>();
                File[] files = new File(data, "posts").listFiles();
                for (File f : files == null ? new File[0] : files) {
                    JSONObject p = post(f);
                    if (p.optString("category").equals(category)) posts.add(p);
                }
                posts.sort((a, b) -> Long.compare(b.optLong("created_at"), a.optLong("created_at")));
                json(ex, 200, new JSONObject().put("posts", new JSONArray(posts)));
            } else if (path.startsWith("/api/posts/")) {
                File f = new File(data, "posts/" + path.substring(11) + ".json");
                if (f.isFile()) json(ex, 200, new JSONObject().put("post", post(f)));
                else json(ex, 404, new JSONObject().put("message", "No post called " + path.substring(11)));
            } else {
                File f = new File(data, "media/" + (path.startsWith("/api/media/") ? path.substring(11) : path.substring(1)));
                if (!f.isFile()) { json(ex, 404, new JSONObject().put("missing", path)); return; }
                send(ex, 200, Files.readAllBytes(f.toPath()));
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private JSONObject read(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    private JSONObject post(File f) throws Exception {
        JSONObject p = read("posts/" + f.getName());
        if (!p.has("created_at")) p.put("created_at", startedAt);
        return p;
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", "application/json");
        send(ex, code, body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) { os.write(body); }
    }
}
