/*
 * Wraps calls to the JSON API. connect checks the relative path and builds a connection with
 * timeouts, app header and cookies. request, upload and openFile send on it and read the reply,
 * and checkResponse turns any non-2xx status into RequestError. Replies on account-auth/ and
 * office-auth/ paths go through rememberCookies, which updates the session and challenge values
 * that connect sends next. Guest bookings share the session's preferences file and cipher under
 * "guest:<id>:" key prefixes, and a SearchCall lets another thread cancel a search.
 */
package com.dralevik.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpCookie;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.net.ssl.HttpsURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Dralevik JSON API under ORIGIN + "/api/". It keeps the sign-in session cookie in
 * memory and, encrypted with an Android Keystore AES-GCM key, in SharedPreferences.
 */
final class DralevikApi {
    /**
     * Android Keystore alias of the AES key that encrypts every value storePrivate writes, the
     * session and guest bookings alike.
     */
    private static final String KEY = "dralevik-account-session";
    static final String ORIGIN = "https://www.dralevik.com";
    /**
     * Session cookie name, sent by connect and matched by rememberCookies; it is fixed once when
     * the class loads.
     */
    private static final String COOKIE = "office".equals("customer")
            ? "__Host-dralevik-office"
            : "__Host-dralevik-account";
    private final SharedPreferences preferences;
    /**
     * Cached config reply text and the elapsedRealtime millis at which it was fetched; both are
     * guarded by the lock of config().
     */
    private String configJson;
    private long configAt;
    /**
     * Hex session token, or null when signed out; volatile because request threads write it while
     * other threads read it.
     */
    private volatile String session;
    /**
     * Held only in memory, never persisted, and sent only on account-auth/google- requests.
     */
    private volatile String googleChallengeCookie;

    DralevikApi(Context context) {
        // This private file holds the encrypted session and guest bookings; forget clears the
        // whole file.
        preferences = context.getSharedPreferences("dralevik_session", Context.MODE_PRIVATE);
        // A stored value that fails to decrypt or is not 64 lowercase hex characters leaves the
        // client signed out.
        session = restore();
    }

    /**
     * Caches config for 60 seconds on the monotonic clock, so wall-clock changes do not affect
     * expiry: fetched at 100000 ms, a call at 159999 reuses it and one at 160000 refetches. A new
     * JSONObject is parsed on each call, so callers cannot alter the cached text, and a failed
     * fetch throws with the old cache left in place.
     */
    private synchronized JSONObject config() throws Exception {
        long now = SystemClock.elapsedRealtime();
        if (configJson == null || now - configAt >= 60000) {
            configJson = request("config", null, null, null).toString();
            configAt = now;
        }
        return new JSONObject(configJson);
    }

    JSONObject get(String path) throws Exception {
        // Only the exact path "config" uses the cache; every other path goes to the network.
        return "config".equals(path) ? config() : request(path, null, null, null);
    }

    JSONObject post(String path, JSONObject body) throws Exception {
        return request(path, body, null, null);
    }

    /**
     * The key is sent as the Idempotency-Key header; a null key leaves the header out.
     */
    JSONObject post(String path, JSONObject body, String key) throws Exception {
        return request(path, body, key, null);
    }

    JSONObject searchPlace(String path, JSONObject body, SearchCall call) throws Exception {
        return request(path, body, null, call);
    }

    JSONObject upload(String path, String mime, byte[] body) throws Exception {
        return upload(path, mime, body, Collections.emptyMap());
    }

    JSONObject upload(
            String path,
            String mime,
            byte[] body,
            Map<String, String> headers
    ) throws Exception {
        // The connection is disconnected whether the PUT succeeds or throws.
        HttpsURLConnection connection = connect(path);
        try {
            connection.setRequestMethod("PUT");
            connection.setRequestProperty("Origin", ORIGIN);
            connection.setRequestProperty("Content-Type", mime);
            // These are applied after Content-Type, so a map entry with that name replaces the
            // mime argument.
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            connection.setDoOutput(true);
            connection.setFixedLengthStreamingMode(body.length);
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body);
            }
            // Status is checked before reading, so a non-2xx reply raises RequestError instead of
            // failing on the input stream.
            checkResponse(connection);
            return new JSONObject(read(connection.getInputStream()));
        } finally {
            connection.disconnect();
        }
    }

    InputStream openPdf(String path) throws Exception {
        return openFile(path, "application/pdf");
    }

    /**
     * Returns the body of a GET that must answer with the given mime type; the caller owns the
     * stream and must close it to release the connection.
     */
    InputStream openFile(String path, String mime) throws Exception {
        HttpsURLConnection connection = connect(path);
        connection.setRequestProperty(
                "Accept", mime.endsWith("/") ? mime + "*" : mime);
        // Stays false until the stream is handed out, so the finally block disconnects on every
        // failing path but leaves the connection open for the returned stream.
        boolean owned = false;
        try {
            checkResponse(connection);
            String type = connection.getContentType();
            if (type == null || !type.startsWith(mime)) {
                throw new IOException("Dralevik did not return the expected file.");
            }
            InputStream stream = connection.getInputStream();
            owned = true;
            return new FilterInputStream(stream) {
                @Override public void close() throws IOException {
                    try {
                        super.close();
                    } finally {
                        connection.disconnect();
                    }
                }
            };
        } finally {
            if (!owned) connection.disconnect();
        }
    }

    /**
     * Sends a GET, or a POST when body is non-null, checks the status and parses the JSON reply;
     * on sign-in paths it also records the cookies before returning.
     */
    private JSONObject request(String path, JSONObject body, String key, SearchCall call) throws Exception {
        HttpsURLConnection connection = connect(path);
        try {
            // Search calls replace the default 12 s and 30 s timeouts with 4.5 s to connect and a
            // read timeout of 18 s for places/locate or 8.5 s otherwise; attach throws if the
            // search was already cancelled, so nothing is sent.
            if (call != null) {
                connection.setConnectTimeout(4500);
                connection.setReadTimeout("places/locate".equals(path) ? 18000 : 8500);
                call.attach(connection);
            }
            if (body != null) {
                byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Origin", ORIGIN);
                connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
                if (key != null) connection.setRequestProperty("Idempotency-Key", key);
                connection.setDoOutput(true);
                connection.setFixedLengthStreamingMode(bytes.length);
                try (OutputStream output = connection.getOutputStream()) {
                    output.write(bytes);
                }
            }
            checkResponse(connection);
            JSONObject response = new JSONObject(read(connection.getInputStream()));
            // Cookies are read only from successful auth replies, because checkResponse has
            // already thrown for any other status.
            if (path.startsWith("account-auth/") || path.startsWith("office-auth/")) {
                boolean stored = rememberCookies(connection);
                // The operation is the text after the first slash, e.g. "account-auth/verify"
                // gives "verify"; the intent is empty for calls without a body.
                String operation = path.substring(path.indexOf('/') + 1);
                String intent = body == null ? "" : body.optString("intent");
                // A 2xx reply is still rejected when SessionCookies says this operation and intent
                // must yield a session and none was stored.
                if (SessionCookies.requiresSession(operation, intent) && !stored) {
                    throw new IOException("Dralevik did not return a sign-in session. Please try signing in again.");
                }
            }
            return response;
        } finally {
            connection.disconnect();
        }
    }

    private HttpsURLConnection connect(String path) throws IOException {
        // Only relative paths built from letters, digits and _ . / ? & = % - pass, with no leading
        // slash and no "..": "mobile/fleet-documents?filter=all&page=0" passes, while "../x",
        // "/api" or a path containing a space throws.
        if (!path.matches("[A-Za-z0-9_./?&=%-]+") || path.startsWith("/") || path.contains("..")) {
            throw new IOException("Invalid Dralevik service address.");
        }
        HttpsURLConnection connection = (HttpsURLConnection) new URL(ORIGIN + "/api/" + path).openConnection();
        // With redirects off, a 3xx reply is not followed, and checkResponse reports it as a
        // RequestError.
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(12000);
        connection.setReadTimeout(30000);
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json, application/pdf");
        connection.setRequestProperty("User-Agent", "Dralevik/1.0.2 (Android; customer)");
        // Config and push-device calls carry MainActivity.PUSH_AUDIENCE in X-Dralevik-App. Every
        // other call carries "customer".
        boolean pushDevice = "config".equals(path) || "customer/push-device".equals(path);
        connection.setRequestProperty("X-Dralevik-App", pushDevice ? MainActivity.PUSH_AUDIENCE : "customer");
        // Each volatile field is read once, so the header uses one value even if another thread
        // changes it meanwhile.
        String current = session;
        String value = current == null ? "" : COOKIE + "=" + current;
        String challenge = googleChallengeCookie;
        // The challenge follows the session after "; ", e.g. "COOKIE=<session>;
        // __Host-dralevik-google=<challenge>", or stands alone when signed out; when both are
        // absent, no Cookie header is sent.
        if (challenge != null && path.startsWith("account-auth/google-")) {
            value += (value.isEmpty() ? "" : "; ") + "__Host-dralevik-google=" + challenge;
        }
        if (!value.isEmpty()) connection.setRequestProperty("Cookie", value);
        return connection;
    }

    private static void checkResponse(HttpsURLConnection connection) throws Exception {
        // A status of 500 or above gets the unavailable message, and any other non-2xx status gets
        // the generic one.
        int status = connection.getResponseCode();
        if (status < 200 || status >= 300) {
            String message = status >= 500 ? "Dralevik is temporarily unavailable. Try again." : "Dralevik could not complete this request. Try again.";
            String type = connection.getContentType();
            // A non-empty "error" field in a JSON body replaces the default message; a null error
            // stream reads as "", which fails to parse and keeps the default.
            if (type != null && type.contains("application/json")) {
                try {
                    String error = new JSONObject(read(connection.getErrorStream())).optString("error");
                    if (!error.isEmpty()) message = error;
                } catch (JSONException ignored) {
                }
            }
            throw new RequestError(status, message);
        }
    }

    /**
     * Reads UTF-8 in 8 KB chunks and closes the stream. A null stream gives "". Past 2 MiB
     * (2,097,152 bytes) it throws before writing the chunk that would cross the limit, e.g.
     * 2,090,000 bytes buffered plus an 8192-byte read throws.
     */
    private static String read(InputStream input) throws IOException {
        if (input == null) return "";
        try (input; ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] chunk = new byte[8192];
            for (int count; (count = input.read(chunk)) != -1;) {
                if (output.size() + count > 2 * 1024 * 1024) {
                    throw new IOException("Dralevik response too large.");
                }
                output.write(chunk, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Returns true only if the session cookie arrived with a value; when several session cookies
     * appear, the last one decides.
     */
    private boolean rememberCookies(HttpsURLConnection connection) {
        boolean account = false;
        for (HttpCookie cookie : SessionCookies.read(connection.getHeaderFields())) {
            String value = cookie.getValue();
            // A cookie clears when its Max-Age is 0 or its value is empty; any other value must be
            // exactly 64 lowercase hex characters, or the cookie is ignored.
            boolean clear = cookie.getMaxAge() == 0 || value.isEmpty();
            if (clear || value.matches("[a-f0-9]{64}")) {
                if ("__Host-dralevik-google".equals(cookie.getName())) {
                    googleChallengeCookie = clear ? null : value;
                } else if (COOKIE.equals(cookie.getName())) {
                    // A clearing session cookie runs forget, which also drops the Google challenge
                    // and every stored preference.
                    if (clear) forget();
                    else {
                        session = value;
                        persist(value);
                    }
                    account = !clear;
                }
            }
        }
        return account;
    }

    /**
     * Unless the branch condition holds and a session exists, the callback gets false; otherwise
     * the session is copied into the WebView cookie store, which reports through the callback.
     */
    void openOfficeWebSession(ValueCallback<Boolean> callback) {
        String value = session;
        if ("office".equals("customer") && value != null) {
            CookieManager.getInstance().setCookie(
                    ORIGIN,
                    COOKIE + "=" + value + "; Path=/; Secure; HttpOnly; SameSite=Strict",
                    callback);
        } else {
            callback.onReceiveValue(false);
        }
    }

    void closeOfficeWebSession() {
        if ("office".equals("customer")) {
            CookieManager.getInstance().setCookie(
                    ORIGIN,
                    COOKIE + "=; Path=/; Max-Age=0; Secure; HttpOnly; SameSite=Strict");
        }
    }

    boolean hasSession() {
        return session != null;
    }

    /**
     * Signs out locally; clearing the preferences file also deletes every stored guest booking,
     * not just the session.
     */
    void forget() {
        session = null;
        googleChallengeCookie = null;
        preferences.edit().clear().apply();
        if ("office".equals("customer")) {
            // Clear the WebView cookie later, unless a new session has been stored by then.
            new Handler(Looper.getMainLooper()).post(() -> {
                if (session == null) closeOfficeWebSession();
            });
        }
    }

    /**
     * Loads the AES key from the Android Keystore, creating one for GCM without padding on first
     * use.
     */
    private SecretKey encryptionKey() throws Exception {
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        if (store.containsAlias(KEY)) return (SecretKey) store.getKey(KEY, null);
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
        generator.init(new KeyGenParameterSpec.Builder(
                KEY,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .build());
        return generator.generateKey();
    }

    private void persist(String value) {
        storePrivate("", value);
    }

    private void storePrivate(String name, String value) {
        try {
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // No IV is passed, so the keystore creates a fresh random one for each encryption;
            // getIV reads it back so it can be stored beside the ciphertext.
            cipher.init(Cipher.ENCRYPT_MODE, encryptionKey());
            byte[] encrypted = cipher.doFinal(value.getBytes(StandardCharsets.UTF_8));
            preferences.edit()
                    .putString(name + "ciphertext", Base64.encodeToString(encrypted, Base64.NO_WRAP))
                    .putString(name + "iv", Base64.encodeToString(cipher.getIV(), Base64.NO_WRAP))
                    .apply();
        } catch (Exception ignored) {
            // On any failure both entries are removed, so no older ciphertext stays paired with a
            // stale IV.
            preferences.edit().remove(name + "ciphertext").remove(name + "iv").apply();
        }
    }

    private String restore() {
        String value = readPrivate("");
        // Applies the same 64-lowercase-hex rule as rememberCookies, so a decrypted value of any
        // other shape is dropped.
        return value != null && value.matches("[a-f0-9]{64}") ? value : null;
    }

    /**
     * Returns null when nothing is stored; bad Base64, a wrong IV, a lost key or a failed GCM tag
     * check deletes the pair and also returns null.
     */
    private String readPrivate(String name) {
        String encoded = preferences.getString(name + "ciphertext", "");
        if (encoded.isEmpty()) return null;
        try {
            byte[] iv = Base64.decode(preferences.getString(name + "iv", ""), Base64.NO_WRAP);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, encryptionKey(), new GCMParameterSpec(128, iv));
            return new String(cipher.doFinal(Base64.decode(encoded, Base64.NO_WRAP)), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            preferences.edit().remove(name + "ciphertext").remove(name + "iv").apply();
            return null;
        }
    }

    void saveGuestBooking(String id, JSONObject booking) {
        // A booking with an invalid id or an empty token is not stored; a valid one is written
        // under "guest:<id>:ciphertext" and "guest:<id>:iv", replacing any earlier copy.
        if (TeamTrips.validId(id) && !booking.optString("token").isEmpty()) {
            storePrivate("guest:" + id + ":", booking.toString());
        }
    }

    boolean hasGuestBookings() {
        // Only key names are checked, without decrypting, so an entry that would fail to decrypt
        // still counts.
        return preferences.getAll().keySet().stream().anyMatch(
                key -> key.startsWith("guest:") && key.endsWith(":ciphertext"));
    }

    JSONObject guestBooking(String id) {
        if (!TeamTrips.validId(id)) return null;
        String value = readPrivate("guest:" + id + ":");
        if (value == null) return null;
        try {
            return new JSONObject(value);
        } catch (JSONException ignored) {
            return null;
        }
    }

    List<JSONObject> guestBookings() {
        List<JSONObject> bookings = new ArrayList<>();
        // Yesterday's date in India as yyyy-MM-dd; ISO dates sort correctly as strings, so
        // compareTo acts as a date comparison.
        String keepAfter = LocalDate.now(ZoneId.of("Asia/Kolkata")).minusDays(1).toString();
        for (String key : preferences.getAll().keySet()) {
            if (!key.startsWith("guest:") || !key.endsWith(":ciphertext")) continue;
            // Strips the 6-character "guest:" prefix and the 11-character ":ciphertext" suffix,
            // e.g. "guest:ab12:ciphertext" yields "ab12".
            String id = key.substring(6, key.length() - 11);
            JSONObject booking = guestBooking(id);
            // Unreadable bookings and those ending before yesterday are deleted. A missing endDate
            // reads as "", which sorts before any date, so it is deleted too.
            if (booking == null || booking.optString("endDate").compareTo(keepAfter) < 0) {
                preferences.edit().remove(key).remove("guest:" + id + ":iv").apply();
            } else {
                bookings.add(booking);
            }
        }
        bookings.sort((first, second) -> first.optString("endDate").compareTo(second.optString("endDate")));
        return bookings;
    }

    /**
     * Builds a JSONObject from alternating keys and values, e.g. ("decision", "approve", "note",
     * "") gives {"decision":"approve","note":""}. Keys must be Strings and must come in pairs with
     * values; a value JSON rejects, such as NaN, is rethrown as IllegalArgumentException.
     */
    static JSONObject object(Object... values) {
        JSONObject result = new JSONObject();
        try {
            for (int index = 0; index < values.length; index += 2) {
                result.put((String) values[index], values[index + 1]);
            }
        } catch (JSONException error) {
            throw new IllegalArgumentException(error);
        }
        return result;
    }

    /**
     * Cancel marks the call and disconnects whatever connection request attached, and any later
     * attach throws, so a replaced search never sends.
     */
    static final class SearchCall {
        private HttpsURLConnection active;
        private boolean cancelled;

        synchronized void attach(HttpsURLConnection connection) throws IOException {
            if (cancelled) throw new IOException("Search replaced.");
            active = connection;
        }

        void cancel(Executor cleanup) {
            HttpsURLConnection connection;
            synchronized (this) {
                cancelled = true;
                connection = active;
                active = null;
            }
            // Disconnect runs on the given executor, outside the lock, so attach is not held up
            // while it runs.
            if (connection != null) cleanup.execute(connection::disconnect);
        }
    }

    /**
     * Carries the HTTP status of a failed reply along with the user-facing message that
     * checkResponse chose.
     */
    static final class RequestError extends IOException {
        final int status;
        RequestError(int status, String message) {
            super(message);
            this.status = status;
        }
    }
}
