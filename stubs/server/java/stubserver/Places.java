// Replacement API server: place search over the small Kerala place list in data/places.json.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class Places {
    /** Every place id the server knows, with its pin: {placeId, name, address, city, lat, lng}. */
    final Map<String, JSONObject> byId = new LinkedHashMap<>();

    Places(ApiServer server) throws Exception {
        JSONArray list = server.data("places.json").getJSONArray("places");
        for (int i = 0; i < list.length(); i++) byId.put(list.getJSONObject(i).getString("placeId"), list.getJSONObject(i));
        server.route("POST", "places/autocomplete", this::autocomplete);
        server.route("POST", "places/details", call -> {
            JSONObject place = known(call.body().optString("placeId"));
            return new JSONObject().put("placeId", place.get("placeId")).put("pin", pin(place)).put("city", place.get("city"));
        });
        server.route("POST", "places/locate", this::locate);
    }

    /** The place with this id; 404 for an id the server never gave out. */
    JSONObject known(String placeId) {
        JSONObject place = byId.get(placeId);
        if (place == null) throw Call.fail(404, "Dralevik no longer recognises this place. Search for it again.");
        return place;
    }

    static JSONObject pin(JSONObject place) throws Exception {
        return new JSONObject().put("lat", place.getDouble("lat")).put("lng", place.getDouble("lng"));
    }

    static String text(JSONObject place) { return place.optString("name") + ", " + place.optString("address"); }

    /** Places whose name and address hold every word of the text, nearest to near first. */
    private List<JSONObject> matching(String input, JSONObject near) {
        String[] words = input.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject place : byId.values()) {
            String haystack = text(place).toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String word : words) all &= haystack.contains(word);
            if (all) found.add(place);
        }
        if (near != null) found.sort(Comparator.comparingDouble(place -> Booking.km(near, place)));
        return found;
    }

    private JSONObject autocomplete(Call call) throws Exception {
        JSONArray suggestions = new JSONArray();
        String input = call.body().optString("input").trim();
        if (input.length() >= 3)
            for (JSONObject place : matching(input, call.body().optJSONObject("near"))) {
                if (suggestions.length() == 5) break;
                suggestions.put(new JSONObject().put("placeId", place.get("placeId")).put("text", text(place))
                        .put("primary", place.get("name")).put("secondary", place.get("address")));
            }
        return new JSONObject().put("suggestions", suggestions);
    }

    /** A pin is named after the nearest listed place within 30 km; a text must match one place. */
    private JSONObject locate(Call call) throws Exception {
        JSONObject body = call.body(), pin = body.optJSONObject("pin");
        if (pin != null) {
            JSONObject nearest = matching("", pin).get(0);
            if (Booking.km(pin, nearest) > 30) return new JSONObject().put("status", "not_found");
            return new JSONObject().put("status", "matched").put("address", "Near " + text(nearest)).put("pin", pin)
                    .put("placeId", "").put("city", nearest.get("city"));
        }
        String address = body.optString("address").trim();
        List<JSONObject> found = matching(address, body.optJSONObject("near")), exact = new ArrayList<>(found);
        exact.removeIf(place -> !place.optString("name").equalsIgnoreCase(address));
        if (exact.size() == 1) found = exact;
        if (address.isEmpty() || found.size() != 1)
            return new JSONObject().put("status", found.isEmpty() || address.isEmpty() ? "not_found" : "ambiguous");
        JSONObject place = found.get(0);
        return new JSONObject().put("status", "matched").put("address", text(place)).put("pin", pin(place))
                .put("placeId", place.get("placeId")).put("city", place.get("city"));
    }
}
