// Replacement API server: phone installs registered for push alerts (customer/push-device).
package stubserver;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public final class Push {
    /** Installs by installationId: {account, token, workspace, audience, enabled}. */
    public final Map<String, JSONObject> installs = new LinkedHashMap<>();

    Push(ApiServer server) {
        server.route("POST", "customer/push-device", this::device);
    }

    private JSONObject device(Call call) throws Exception {
        String account = call.requireAccount();
        JSONObject body = call.body();
        String installation = body.optString("installationId");
        if (!installation.matches("[0-9a-f-]{36}")) throw Call.fail(400, "The install id is not valid.");
        JSONObject known = installs.get(installation);
        if (known != null && !known.getString("account").equals(account)) throw Call.fail(403, "This install belongs to another account.");
        // An unregistration only switches an install off; it is refused for an unknown install.
        if (!body.optBoolean("enabled", true)) {
            if (known == null) throw Call.fail(404, "This install is not registered.");
            known.put("enabled", false);
            return new JSONObject().put("registered", false);
        }
        String token = body.optString("token"), workspace = body.optString("workspace");
        if (token.isEmpty()) throw Call.fail(400, "A push token is needed.");
        if (!workspace.equals("corporate") && !workspace.equals("agent")) throw Call.fail(400, "Choose a workspace first.");
        installs.put(installation, new JSONObject().put("account", account).put("token", token).put("workspace", workspace)
                .put("audience", String.valueOf(call.header("X-Dralevik-App"))).put("enabled", true));
        return new JSONObject().put("registered", true);
    }
}
