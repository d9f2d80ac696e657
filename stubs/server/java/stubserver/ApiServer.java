// Replacement for the Dralevik API server (https://www.dralevik.com/api/), which can't be had here.
// It runs on this machine (127.0.0.1:443; settings point the host name here), keeps its state in
// memory and computes every answer from the requests. Modules register their routes in MODULES.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class ApiServer {
    static final String COOKIE = "__Host-dralevik-account";
    private static ApiServer running;
    private final HttpsServer https;
    private final File data, outbox;
    private final List<Route> routes = new ArrayList<>();
    private final Map<Class<?>, Object> modules = new LinkedHashMap<>();
    /** Session cookie value -> {account id, expiry}; a session lasts 30 days. */
    private final Map<String, Session> sessions = new HashMap<>();
    private final SecureRandom random = new SecureRandom();

    public static void main(String[] args) throws Exception {
        ApiServer server = start();
        System.out.println("Dralevik API replacement listening on https://www.dralevik.com/api/ (127.0.0.1:443); outbox: " + server.outbox);
    }

    /** Starts the server once per process from the stub.keystore, stub.data and stub.outbox settings. */
    public static synchronized ApiServer start() throws Exception {
        if (running == null)
            running = new ApiServer(new File(System.getProperty("stub.keystore")), new File(System.getProperty("stub.data")),
                    new File(System.getProperty("stub.outbox")));
        return running;
    }

    private ApiServer(File keystore, File data, File outbox) throws Exception {
        this.data = data;
        this.outbox = outbox;
        outbox.getParentFile().mkdirs();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = new FileInputStream(keystore)) { store.load(input, "dralevik".toCharArray()); }
        // The JDK's own TLS, even where another provider (Conscrypt under Robolectric) comes first.
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        keys.init(store, "dralevik".toCharArray());
        SSLContext context = SSLContext.getInstance("TLSv1.3", "SunJSSE");
        context.init(keys.getKeyManagers(), null, random);
        https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
        https.setHttpsConfigurator(new HttpsConfigurator(context));
        https.setExecutor(Executors.newFixedThreadPool(4));
        https.createContext("/api/", this::serve);
        for (Modules.Module module : Modules.ALL) {
            Object instance = module.start(this);
            modules.put(instance.getClass(), instance);
        }
        https.start();
    }

    public <T> T module(Class<T> type) { return type.cast(modules.get(type)); }

    /** pattern: a path under /api/ whose {name} segments match any one segment. */
    void route(String method, String pattern, Handler handler) { routes.add(new Route(method, pattern.split("/"), handler)); }

    JSONObject data(String name) throws Exception {
        return new JSONObject(new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8));
    }

    /** Mail and SMS can't be sent here: each message is appended to the outbox file. */
    synchronized void send(String to, String text) {
        try (Writer writer = new FileWriter(outbox, StandardCharsets.UTF_8, true)) {
            writer.write(Instant.now() + " to " + to + ": " + text + "\n");
        } catch (IOException error) {
            throw new IllegalStateException(error);
        }
    }

    String hex(int bytes) {
        byte[] value = new byte[bytes];
        random.nextBytes(value);
        StringBuilder text = new StringBuilder();
        for (byte b : value) text.append(String.format("%02x", b));
        return text.toString();
    }

    int digits(int count) {
        int bound = (int) Math.pow(10, count);
        return bound / 10 + random.nextInt(bound - bound / 10);
    }

    String newSession(String account) {
        String token = hex(32);
        sessions.put(token, new Session(account, Instant.now().plus(Duration.ofDays(30))));
        return token;
    }

    void endSessions(String account) { sessions.values().removeIf(session -> session.account.equals(account)); }

    /** Moves the expiry of the account's sessions to now, as if 30 days had passed. */
    void expireSessions(String account) { sessions.replaceAll((token, session) -> session.account.equals(account) ? new Session(account, Instant.now()) : session); }

    String sessionAccount(String token) {
        Session session = token == null ? null : sessions.get(token);
        if (session != null && !Instant.now().isBefore(session.expires)) { sessions.remove(token); session = null; }
        return session == null ? null : session.account;
    }

    void endSession(String token) { if (token != null) sessions.remove(token); }

    private void serve(HttpExchange exchange) throws IOException {
        Call call = new Call(this, exchange);
        Reply reply;
        try {
            synchronized (this) { reply = dispatch(call); }
        } catch (Call.Fail fail) {
            reply = Reply.error(fail.status, fail.getMessage());
        } catch (org.json.JSONException error) {
            reply = Reply.error(400, "The request is not valid.");
        } catch (Exception error) {
            error.printStackTrace();
            reply = Reply.error(500, "Dralevik is temporarily unavailable. Try again.");
        }
        for (String cookie : call.cookiesOut) exchange.getResponseHeaders().add("Set-Cookie", cookie);
        exchange.getResponseHeaders().set("Content-Type", reply.type);
        exchange.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream output = exchange.getResponseBody()) { output.write(reply.body); }
    }

    private Reply dispatch(Call call) throws Exception {
        String[] parts = call.path.split("/");
        boolean known = false;
        for (Route route : routes) {
            Map<String, String> params = route.match(parts);
            if (params == null) continue;
            known = true;
            if (!route.method.equals(call.method)) continue;
            call.params = params;
            Object result = route.handler.handle(call);
            return result instanceof Reply ? (Reply) result : Reply.json(200, (JSONObject) result);
        }
        throw new Call.Fail(known ? 405 : 404, known ? "This method is not allowed here." : "Not found.");
    }

    private record Session(String account, Instant expires) {}

    interface Handler { Object handle(Call call) throws Exception; }

    private static final class Route {
        final String method; final String[] pattern; final Handler handler;
        Route(String method, String[] pattern, Handler handler) { this.method = method; this.pattern = pattern; this.handler = handler; }
        Map<String, String> match(String[] parts) {
            if (parts.length != pattern.length) return null;
            Map<String, String> params = new HashMap<>();
            for (int i = 0; i < parts.length; i++) {
                if (pattern[i].startsWith("{")) params.put(pattern[i].substring(1, pattern[i].length() - 1), parts[i]);
                else if (!pattern[i].equals(parts[i])) return null;
            }
            return params;
        }
    }
}
