// Replacement API server: changes to a booked trip (date, time, addresses, stops), repriced by the booking's own fare logic
// and saved only with the receipt of the reviewed fare and the trip's version that the change was made on.
package stubserver;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves POST customer/trips/{id}/amendment in two steps. A call without action "save" runs
 * revise: it copies the trip, applies the changes, resolves each address to the booked place or a
 * known place, and reprices the trip through Booking.fares for the same vehicle. The result is
 * stored as a preview under a random receipt. A "save" call applies that preview only when both
 * the receipt and the exact changes text match. It then raises the trip's version by one and adds
 * an alert. If a change can't be priced, saving stores it as a changeRequest for review instead.
 * offer gives the version the client must send back.
 */
final class Amendments {
    private final ApiServer server;
    /** Trip id -> its last preview: {receipt, changes (text), trip (the revised trip) or review (a reason)}. */
    private final Map<String, JSONObject> previews = new HashMap<>();

    Amendments(ApiServer server) {
        this.server = server;
        server.route("POST", "customer/trips/{id}/amendment", this::amend);
    }

    /** What the app may change, or null once the trip can't be changed in the app (cab dispatched, pickup past, not booked). */
    JSONObject offer(JSONObject trip) throws Exception {
        String status = trip.getString("status");
        if (!"confirmed".equals(status) && !"enquiry".equals(status) || trip.has("cab") || !Booking.pickupAt(trip).isAfter(server.module(Booking.class).now())) return null;
        JSONObject draft = new JSONObject().put("date", trip.get("date")).put("time", trip.get("time")).put("pickup", trip.optString("pickup"));
        for (String key : new String[]{"endDate", "drop", "returnLocation", "returnTime"}) if (trip.has(key)) draft.put(key, trip.get(key));
        if (trip.has("days")) {
            JSONArray days = new JSONArray();
            for (int i = 0; i < trip.getJSONArray("days").length(); i++) days.put(addresses(trip.getJSONArray("days").getJSONObject(i).optJSONArray("stops")));
            draft.put("days", days);
        } else draft.put("stops", addresses(trip.optJSONArray("stops")));
        return new JSONObject().put("version", trip.optInt("version", 1)).put("draft", draft).put("roadTerms", new JSONArray()
                .put("A change is priced at today's fares for the same cab.").put("Your booking stays as it is until you confirm the change."));
    }

    private static JSONArray addresses(JSONArray places) {
        JSONArray lines = new JSONArray();
        for (int i = 0; places != null && i < places.length(); i++) lines.put(places.optJSONObject(i).optString("address"));
        return lines;
    }

    /** The place for an address: the booked one while the text is unchanged, else a known place of that name; null if none. */
    private JSONObject place(String address, JSONObject booked) throws Exception {
        if (booked != null && address.equals(booked.optString("address"))) return booked;
        for (JSONObject known : server.module(Places.class).byId.values())
            if (address.equalsIgnoreCase(known.getString("name")) || address.equalsIgnoreCase(Places.text(known)))
                return new JSONObject().put("address", address).put("placeId", known.get("placeId"));
        return null;
    }

    private JSONObject amend(Call call) throws Exception {
        JSONObject trip = server.module(Trips.class).trip(call), body = call.body(), offer = offer(trip), changes = body.getJSONObject("changes");
        if (offer == null) throw Call.fail(409, "This trip can no longer be changed in the app. Call Dralevik to change it.");
        if (body.optInt("version", -1) != offer.getInt("version"))
            throw Call.fail(409, "This trip has changed since you opened it. Reopen the trip to see the latest details.");
        String id = trip.getString("id"), reference = trip.getString("reference"), workspace = Trips.key(trip.getJSONObject("workspace"));
        if ("save".equals(body.optString("action"))) {
            // The preview is removed before it is checked, so a failed save needs a new preview
            // first.
            JSONObject preview = previews.remove(id);
            if (preview == null || !preview.getString("receipt").equals(body.optString("receipt")) || !preview.getString("changes").equals(changes.toString()))
                throw Call.fail(409, "Review the revised fare before saving these changes.");
            if (preview.has("review")) {
                trip.put("changeRequest", changes);
                server.module(Alerts.class).add(workspace, "business-booking", id, "Change requested · " + reference, preview.getString("review"), id);
                return new JSONObject().put("requested", true);
            }
            JSONObject revised = preview.getJSONObject("trip");
            for (Iterator<String> keys = revised.keys(); keys.hasNext(); ) { String key = keys.next(); trip.put(key, revised.get(key)); }
            trip.put("version", offer.getInt("version") + 1);
            server.module(Alerts.class).add(workspace, "business-booking", id, "Trip changed · " + reference,
                    trip.getString("date") + " " + trip.getString("time") + " IST · fare " + Trips.money(trip.getLong("farePaise")), id);
            return new JSONObject().put("saved", true);
        }
        JSONObject revised = revise(trip, changes), preview = new JSONObject().put("receipt", server.hex(16)).put("changes", changes.toString());
        previews.put(id, preview);
        if (revised.has("review")) {
            preview.put("review", revised.getString("review"));
            return new JSONObject().put("receipt", preview.get("receipt")).put("reviewRequired", true).put("reason", revised.getString("review"));
        }
        preview.put("trip", revised);
        long fare = revised.getLong("farePaise"), paid = trip.optLong("paidPaise");
        return new JSONObject().put("receipt", preview.get("receipt")).put("oldFarePaise", trip.opt("farePaise")).put("newFarePaise", fare)
                .put("receivedPaise", paid).put("creditPaise", Math.max(0, paid - fare)).put("balancePaise", Math.max(0, fare - paid))
                .put("revisedTerms", revised.get("conditions"));
    }

    /** The trip's request with the changes, priced like a new booking of the same cab; {review: reason} when it can't be. */
    private JSONObject revise(JSONObject trip, JSONObject changes) throws Exception {
        JSONObject revised = new JSONObject(trip.toString());
        for (String key : new String[]{"date", "time", "endDate", "returnTime"}) if (changes.has(key)) revised.put(key, changes.getString(key));
        for (String key : new String[]{"pickup", "drop", "returnLocation"}) {
            if (!changes.has(key)) continue;
            if (changes.getString(key).trim().isEmpty()) throw Call.fail(400, "returnLocation".equals(key) ? "Enter the return location." : "Enter the pickup and the final drop.");
            JSONObject booked = new JSONObject().put("address", trip.optString(key)).put("placeId", trip.optString(key + "PlaceId"))
                    .put("pin", trip.opt(key + "Pin")), place = place(changes.getString(key).trim(), booked);
            if (place == null) return new JSONObject().put("review", "Dralevik will check the new address " + changes.getString(key) + " and price the change.");
            revised.put(key, place.get("address")).put(key + "PlaceId", place.optString("placeId")).put(key + "Pin", place.has("pin") ? place.get("pin") : JSONObject.NULL);
        }
        if (changes.has("stops")) {
            JSONArray stops = new JSONArray(), booked = trip.optJSONArray("stops"), lines = changes.getJSONArray("stops");
            for (int i = 0; i < lines.length(); i++) {
                JSONObject place = place(lines.getString(i), booked != null && i < booked.length() ? booked.getJSONObject(i) : null);
                if (place == null) return new JSONObject().put("review", "Dralevik will check the new stop " + lines.getString(i) + " and price the change.");
                stops.put(place);
            }
            revised.put("stops", stops);
        }
        if (changes.has("days")) {
            JSONArray days = new JSONArray(), lines = changes.getJSONArray("days");
            java.time.LocalDate date = java.time.LocalDate.parse(revised.getString("date"));
            for (int i = 0; i < lines.length(); i++) {
                JSONArray stops = new JSONArray(), booked = i < trip.getJSONArray("days").length() ? trip.getJSONArray("days").getJSONObject(i).optJSONArray("stops") : null;
                for (int j = 0; j < lines.getJSONArray(i).length(); j++) {
                    JSONObject place = place(lines.getJSONArray(i).getString(j), booked != null && j < booked.length() ? booked.getJSONObject(j) : null);
                    if (place == null) return new JSONObject().put("review", "Dralevik will check the new stop " + lines.getJSONArray(i).getString(j) + " and price the change.");
                    stops.put(place);
                }
                days.put(new JSONObject().put("date", date.plusDays(i).toString()).put("stops", stops));
            }
            revised.put("days", days);
        }
        JSONObject priced = server.module(Booking.class).fares(revised), option = null;
        for (int i = 0; i < priced.getJSONArray("options").length(); i++)
            if (priced.getJSONArray("options").getJSONObject(i).getString("vehicle").equals(trip.optString("vehicle"))) option = priced.getJSONArray("options").getJSONObject(i);
        if (option == null || !option.getJSONObject("quote").optBoolean("available"))
            return new JSONObject().put("review", "The booked cab needs a quote for the changed trip.");
        JSONObject quote = option.getJSONObject("quote"), route = priced.optJSONObject("route");
        JSONObject result = new JSONObject();
        for (String key : new String[]{"date", "time", "endDate", "returnTime", "pickup", "pickupPlaceId", "pickupPin", "drop", "dropPlaceId", "dropPin",
                "returnLocation", "returnPlaceId", "returnPin", "stops", "days"}) if (revised.has(key)) result.put(key, revised.get(key));
        result.put("farePaise", quote.getLong("totalPaise")).put("quote", quote).put("fareTerms", quote.get("fareTerms")).put("conditions", option.get("conditions"))
                .put("routeNote", priced.optString("routeNote"));
        for (Iterator<String> keys = route == null ? null : route.keys(); keys != null && keys.hasNext(); ) { String key = keys.next(); result.put(key, route.get(key)); }
        return result;
    }
}
