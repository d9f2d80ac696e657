// Replacement API server: one request, with its session and JSON body.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

final class Call {
    final ApiServer server;
    final String method, path;
    final Map<String, String> query = new HashMap<>();
    final List<String> cookiesOut = new ArrayList<>();
    Map<String, String> params;
    private final HttpExchange exchange;
    private byte[] bytes;
    private JSONObject body;

    Call(ApiServer server, HttpExchange exchange) {
        this.server = server;
        this.exchange = exchange;
        method = exchange.getRequestMethod();
        path = exchange.getRequestURI().getRawPath().substring("/api/".length());
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                int at = pair.indexOf('=');
                if (at > 0) query.put(decode(pair.substring(0, at)), decode(pair.substring(at + 1)));
            }
    }

    private static String decode(String text) { return URLDecoder.decode(text, StandardCharsets.UTF_8); }

    String param(String name) { return params.get(name); }

    String header(String name) { return exchange.getRequestHeaders().getFirst(name); }

    byte[] bytes() throws IOException {
        if (bytes == null) try (InputStream input = exchange.getRequestBody()) { bytes = input.readAllBytes(); }
        return bytes;
    }

    /** The JSON body; a POST without one is refused. */
    JSONObject body() throws Exception {
        if (body == null) {
            String text = new String(bytes(), StandardCharsets.UTF_8).trim();
            if (text.isEmpty()) throw new Fail(400, "The request is not valid.");
            body = new JSONObject(text);
        }
        return body;
    }

    String cookie(String name) {
        String header = header("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] pair = part.trim().split("=", 2);
            if (pair.length == 2 && pair[0].equals(name)) return pair[1];
        }
        return null;
    }

    /** The signed-in account's id, or null. */
    String account() { return server.sessionAccount(cookie(ApiServer.COOKIE)); }

    /** The signed-in account's id; 401 without a live session. */
    String requireAccount() {
        String account = account();
        if (account == null) throw new Fail(401, "Please sign in again.");
        return account;
    }

    void startSession(String account) {
        server.endSession(cookie(ApiServer.COOKIE));
        cookiesOut.add(ApiServer.COOKIE + "=" + server.newSession(account) + "; Path=/; Secure; HttpOnly; SameSite=Lax");
    }

    void endSession() {
        server.endSession(cookie(ApiServer.COOKIE));
        cookiesOut.add(ApiServer.COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Lax");
    }

    static Fail fail(int status, String message) { return new Fail(status, message); }

    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String message) { super(message); this.status = status; }
    }
}
