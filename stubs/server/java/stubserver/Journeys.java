// Replacement API server: the live journey of a dispatched trip, computed from the clock and the positions of the assigned
// cab's base (data/fleet.json), the pickup and the drop; a passenger's rating and emergency alerts are recorded on the trip.
package stubserver;

import java.time.Duration;
import java.time.Instant;

import org.json.JSONArray;
import org.json.JSONObject;

final class Journeys {
    /** Town driving speed in km/h and the road distance per straight-line km. */
    private static final double SPEED = 30, ROAD = 1.3;
    private final ApiServer server;

    Journeys(ApiServer server) {
        this.server = server;
        server.route("GET", "customer/trips/{id}/journey", call -> journey(dispatched(call)));
        server.route("POST", "customer/trips/{id}/journey", this::act);
    }

    private JSONObject dispatched(Call call) throws Exception {
        JSONObject trip = server.module(Trips.class).trip(call);
        if (!trip.has("cab") || !"confirmed".equals(trip.optString("status")) && !"completed".equals(trip.optString("status")))
            throw Call.fail(404, "No cab is assigned to this trip yet.");
        return trip;
    }

    static double km(JSONObject from, JSONObject to) { return Booking.km(from, to) * ROAD; }

    private static JSONObject between(JSONObject from, JSONObject to, double part) throws Exception {
        if (to == null) return from;
        part = Math.max(0, Math.min(1, part));
        return new JSONObject().put("lat", from.getDouble("lat") + (to.getDouble("lat") - from.getDouble("lat")) * part)
                .put("lng", from.getDouble("lng") + (to.getDouble("lng") - from.getDouble("lng")) * part);
    }

    /** The cab leaves its base in time to reach the pickup at the pickup time, with 5 minutes to spare. */
    private Duration approach(JSONObject trip) {
        JSONObject pickup = Trips.point(trip, true);
        return Duration.ofMinutes(pickup == null ? 15 : Math.max(10, Math.round(km(base(trip), pickup) / SPEED * 60) + 5));
    }

    private JSONObject base(JSONObject trip) { return server.module(Trips.class).cab(trip).optJSONObject("base"); }

    String phase(JSONObject trip) {
        Instant now = server.module(Booking.class).now(), pickup = Booking.pickupAt(trip);
        if ("completed".equals(trip.optString("status")) || !now.isBefore(Trips.endsAt(trip))) return "completed";
        return now.isBefore(pickup.minus(approach(trip))) ? "assigned" : now.isBefore(pickup) ? "approaching"
                : now.isBefore(pickup.plus(Duration.ofMinutes(10))) ? "arrived" : "running";
    }

    private JSONObject journey(JSONObject trip) throws Exception {
        String phase = phase(trip);
        JSONObject cab = server.module(Trips.class).cab(trip), pickup = Trips.point(trip, true), drop = Trips.point(trip, false);
        Instant now = server.module(Booking.class).now(), at = Booking.pickupAt(trip);
        JSONObject location = cab.getJSONObject("base");
        if (pickup != null) switch (phase) {
            case "approaching": location = between(location, pickup, 1 - (double) Duration.between(now, at).getSeconds() / approach(trip).getSeconds()); break;
            case "arrived": location = pickup; break;
            case "running": location = between(pickup, drop, (double) Duration.between(at.plusSeconds(600), now).getSeconds()
                    / Duration.between(at.plusSeconds(600), Trips.endsAt(trip)).getSeconds()); break;
            case "completed": location = drop == null ? pickup : drop; break;
            default:
        }
        boolean live = !"completed".equals(phase);
        Object distance = JSONObject.NULL, eta = JSONObject.NULL;
        if ("approaching".equals(phase) && pickup != null) {
            double km = km(location, pickup);
            distance = Math.round(km * 1000);
            eta = (long) Math.ceil(km / SPEED * 60);
        }
        return new JSONObject().put("phase", phase).put("pickup", pickup == null ? JSONObject.NULL : pickup).put("location", location)
                .put("distanceMeters", distance).put("etaMinutes", eta).put("pickupPin", trip.optString("pickupCode"))
                .put("arrivedAt", "arrived".equals(phase) || "running".equals(phase) ? at.toString() : JSONObject.NULL)
                .put("canSos", live).put("canRate", !live).put("rating", trip.has("rating") ? trip.get("rating") : JSONObject.NULL)
                .put("canSharePassenger", false).put("vehicleMake", cab.get("make")).put("vehicleModel", cab.get("model"))
                .put("vehicleRegistration", cab.get("registration")).put("driverFirstName", cab.getString("driver").split(" ")[0])
                .put("driverPhone", cab.get("phone"));
    }

    /** {"action":"rate","stars":1..5} once the trip is over; {"action":"sos"} while it is live, which alerts the workspace. */
    private JSONObject act(Call call) throws Exception {
        JSONObject trip = dispatched(call), body = call.body();
        String phase = phase(trip), action = body.optString("action");
        if ("rate".equals(action) && "completed".equals(phase)) {
            int stars = body.optInt("stars");
            if (stars < 1 || stars > 5) throw Call.fail(400, "Choose 1 to 5 stars.");
            trip.put("rating", stars);
        } else if ("sos".equals(action) && !"completed".equals(phase)) {
            if (!trip.has("sos")) trip.put("sos", new JSONArray());
            trip.getJSONArray("sos").put(new JSONObject().put("time", server.module(Booking.class).now().toString()).put("by", call.account()).put("phase", phase));
            server.module(Alerts.class).add(Trips.key(trip.getJSONObject("workspace")), "business-booking", trip.getString("id"),
                    "Emergency alert · " + trip.getString("reference"), "Dralevik dispatch has been alerted and will call the traveller.", trip.getString("id"));
        } else throw Call.fail(400, "This action is not available for this trip now.");
        return journey(trip);
    }
}
