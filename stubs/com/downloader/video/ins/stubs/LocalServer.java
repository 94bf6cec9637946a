// Stand-in for the app's own server (ad settings "get_ads.php", app promotion), which is not served here.
// Serves, for GET and POST, the JSON it is given per endpoint path (e.g. "get_ads.php"); other paths get 404.
// Point NetworkCall at it with System property "app.server.url" = url().
package com.downloader.video.ins.stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class LocalServer {
    private final Map<String, String> responses;
    private HttpServer server;

    public LocalServer(Map<String, String> responses) {
        this.responses = responses;
    }

    public LocalServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            try (InputStream in = exchange.getRequestBody()) {
                while (in.read() != -1) ;
            }
            String json = responses.get(exchange.getRequestURI().getPath().substring(1));
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(json == null ? 404 : 200, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return this;
    }

    /** Base URL ending in "/", e.g. "http://127.0.0.1:41234/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }
}
