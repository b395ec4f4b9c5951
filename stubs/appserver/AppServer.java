/*
 * Stand-in for the app's server, on the JDK's HTTP server and this machine's loopback address. It serves
 * the two endpoints that BackgroundTask calls: push-subscribe-native.php keeps the posted token for the
 * request's cookie, and api/deposit?action=verify verifies a deposit from the posted fields. Point the
 * app at it with the system property telrotor.server set to url().
 */
package appserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class AppServer implements AutoCloseable {

    private final HttpServer server;
    private final Map<String, String> tokens = new ConcurrentHashMap<>();

    /** Starts the server on a free loopback port. */
    public AppServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/push-subscribe-native.php", this::subscribe);
        server.createContext("/api/deposit", this::deposit);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The token last registered for a cookie, or null. */
    public String tokenFor(String cookie) {
        return tokens.get(cookie);
    }

    @Override
    public void close() {
        server.stop(0);
    }

    private void subscribe(HttpExchange exchange) throws IOException {
        JSONObject body = readJson(exchange);
        String token = body == null ? "" : body.optString("token", "");
        if (!"POST".equals(exchange.getRequestMethod()) || token.isEmpty()) {
            send(exchange, 400, "{\"success\":false,\"message\":\"token is required\"}");
            return;
        }
        String cookie = exchange.getRequestHeaders().getFirst("Cookie");
        tokens.put(cookie != null ? cookie : "", token);
        send(exchange, 200, "{\"success\":true}");
    }

    private void deposit(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod()) || !"action=verify".equals(exchange.getRequestURI().getRawQuery())) {
            send(exchange, 404, "{\"success\":false,\"message\":\"not found\"}");
            return;
        }
        JSONObject body = readJson(exchange);
        String txnRef = body == null ? "" : body.optString("txn_ref", "");
        if (txnRef.isEmpty()) {
            send(exchange, 400, "{\"success\":false,\"message\":\"txn_ref is required\"}");
            return;
        }
        String status = body.optString("status", "").toUpperCase();
        String txnId = body.optString("txn_id", "");
        boolean verified = status.equals("SUCCESS") && !txnId.isEmpty();
        String state = verified ? "SUCCESS" : status.equals("PENDING") ? "PENDING" : "FAILED";
        try {
            send(exchange, 200, new JSONObject()
                    .put("success", true)
                    .put("verified", verified)
                    .put("status", state)
                    .put("txn_ref", txnRef)
                    .put("txn_id", txnId)
                    .put("approval_ref_no", body.optString("approval_ref_no", ""))
                    .toString());
        } catch (JSONException e) {
            send(exchange, 500, "{\"success\":false}");
        }
    }

    private static JSONObject readJson(HttpExchange exchange) throws IOException {
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void send(HttpExchange exchange, int code, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
