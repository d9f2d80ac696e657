// Replacement API server: the alerts each workspace gets from the server's own events (bookings, payments, cabs,
// statements), newest first, with each reader's read marks.
package stubserver;

import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class Alerts {
    private final ApiServer server;
    private final List<JSONObject> alerts = new ArrayList<>();
    /** Alert ids read, by reader account. */
    private final Map<String, Set<String>> read = new HashMap<>();
    /** The server events already told, so each becomes one alert. */
    private final Set<String> told = new HashSet<>();

    Alerts(ApiServer server) {
        this.server = server;
        server.route("GET", "customer/alerts", this::list);
        server.route("POST", "customer/alerts", this::mark);
    }

    /** Adds the alert for a server event unless that event was told already. */
    void once(String happened, String workspace, String type, String event, String title, String body, String trip) throws Exception {
        if (told.add(happened)) add(workspace, type, event, title, body, trip);
    }

    /** workspace: Trips.key of a workspace; event: the trip id, a payment event or billing-company-…; trip: "" for none. */
    void add(String workspace, String type, String event, String title, String body, String trip) throws Exception {
        alerts.add(new JSONObject().put("id", UUID.randomUUID().toString()).put("workspace", workspace)
                .put("time", server.module(Booking.class).now().truncatedTo(ChronoUnit.SECONDS).toString()).put("type", type).put("event", event)
                .put("title", title).put("body", body).put("bookingId", trip));
    }

    private JSONObject list(Call call) throws Exception {
        Trips trips = server.module(Trips.class);
        String workspace = Trips.key(trips.workspace(call));
        trips.tick();
        Set<String> seen = read.getOrDefault(call.account(), Set.of());
        JSONArray rows = new JSONArray();
        int unread = 0;
        for (int i = alerts.size() - 1; i >= 0; i--) {
            JSONObject alert = alerts.get(i);
            if (!workspace.equals(alert.getString("workspace"))) continue;
            boolean done = seen.contains(alert.getString("id"));
            if (!done) unread++;
            JSONObject row = new JSONObject(alert.toString()).put("read", done);
            row.remove("workspace");
            rows.put(row);
        }
        return new JSONObject().put("alerts", rows).put("unread", unread);
    }

    /** {"id": alert} or {"event": event} marks those alerts of the caller's workspace read for the caller. */
    private JSONObject mark(Call call) throws Exception {
        String workspace = Trips.key(server.module(Trips.class).workspace(call)), id = call.body().optString("id"), event = call.body().optString("event");
        if (id.isEmpty() && event.isEmpty()) throw Call.fail(400, "Choose an alert.");
        Set<String> seen = read.computeIfAbsent(call.account(), key -> new HashSet<>());
        for (JSONObject alert : alerts)
            if (workspace.equals(alert.getString("workspace")) && (id.equals(alert.getString("id")) || event.equals(alert.getString("event"))))
                seen.add(alert.getString("id"));
        return list(call);
    }
}
