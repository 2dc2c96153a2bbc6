/*
 * Stand-in for the notice server, which can't be had here: an HTTP server on loopback that answers
 * GET /api/notices.php?app=ID with {"code":0,"list":[...]} holding that app's notices from
 * stubs/notices.json, {"code":1,"msg":"..."} for an app the data doesn't know, and 404 for any
 * other path.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;

public final class NoticeServer {
    public final HttpServer server;
    public final JSONObject apps;

    public NoticeServer() throws Exception {
        apps = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/notices.json")), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::answer);
        server.start();
    }

    /** The address of path on this server, with app as the query's app. */
    public String url(String path, String app) {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort() + path + "?app=" + app;
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getQuery();
        String app = "";
        if (query != null) for (String pair : query.split("&")) if (pair.startsWith("app=")) app = pair.substring(4);
        int status = 200;
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/api/notices.php".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                body = new JSONObject().put("code", 404).put("msg", "not found").toString();
            } else if (apps.has(app)) {
                body = new JSONObject().put("code", 0).put("list", apps.getJSONArray(app)).toString();
            } else {
                body = new JSONObject().put("code", 1).put("msg", "unknown app " + app).toString();
            }
        } catch (Exception e) {
            throw new IOException(e);
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
