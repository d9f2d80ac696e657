// Replacement API server: a response other than plain JSON 200 (a status, a PDF, an image).
package stubserver;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class Reply {
    final int status; final String type; final byte[] body;

    Reply(int status, String type, byte[] body) { this.status = status; this.type = type; this.body = body; }

    static Reply error(int status, String message) {
        return new Reply(status, "application/json; charset=utf-8", ("{\"error\":" + JSONObject.quote(message) + "}").getBytes(StandardCharsets.UTF_8));
    }

    static Reply json(int status, JSONObject value) {
        return new Reply(status, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }
}
