/*
 * Replacement for the servers the app reaches and that can't be had here: the voucher API
 * (GET voucher/{publicID}, PixLiveSDK headers required), the treasure hunts file, the AR content
 * catalog and the images, pages and audio these name. See README.md.
 */
package ch.garvavan.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Serves the files under a data folder (stubs/data) on a loopback port. In the JSON and HTML files
 * it serves, "${server}" stands for the server's own address. Vouchers come from vouchers.json.
 */
public class ReplacementServer {
    private static final String[] AUTH_HEADERS = {"PixLiveSDK-AppId", "PixLiveSDK-Platform", "PixLiveSDK-LicenseKey"};

    private final HttpServer server;
    private final File data;

    public ReplacementServer(File data, int port) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address, ending in "/". */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** Points the app's and the SDK stand-in's settings at this server. */
    public void pointAppAtThis() {
        System.setProperty("voucher.api.url", url());
        System.setProperty("treasurehunt.url", url() + "treasureHunt.json");
        System.setProperty("vdarsdk.catalog", url() + "catalog.json");
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        try {
            if (path.startsWith("voucher/")) {
                for (String header : AUTH_HEADERS) {
                    if (exchange.getRequestHeaders().getFirst(header) == null) {
                        send(exchange, 401, "text/plain", "missing " + header);
                        return;
                    }
                }
                JSONArray vouchers = new JSONArray(text("vouchers.json"));
                for (int i = 0; i < vouchers.length(); i++) {
                    JSONObject voucher = vouchers.getJSONObject(i);
                    if (voucher.getString("publicID").equals(path.substring("voucher/".length()))) {
                        send(exchange, 200, "application/json", voucher.toString());
                        return;
                    }
                }
                send(exchange, 404, "text/plain", "no voucher " + path);
                return;
            }
            File file = new File(data, path);
            if (path.contains("..") || !file.isFile()) {
                send(exchange, 404, "text/plain", "not found: " + path);
            } else if (path.endsWith(".json") || path.endsWith(".html")) {
                send(exchange, 200, path.endsWith(".json") ? "application/json" : "text/html", text(path));
            } else {
                send(exchange, 200, "application/octet-stream", Files.readAllBytes(file.toPath()));
            }
        } catch (Exception e) {
            send(exchange, 500, "text/plain", e.toString());
        }
    }

    private String text(String path) throws IOException {
        return new String(Files.readAllBytes(new File(data, path).toPath()), StandardCharsets.UTF_8).replace("${server}", url());
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
        send(exchange, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().putIfAbsent("Content-Type", java.util.Collections.singletonList(type));
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
