// Replacement API server: company booking options, offers, fares over the route between place pins, bookings and enquiries, and the trip store.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.DateTimeException;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/*
 * The trip store: trips, trip id -> trip. Each trip is the booking request as the app sent it
 * (tripType, pickup, pickupPlaceId, pickupPin?, drop, dropPlaceId, dropPin?, stops or days + endDate + finalDrop,
 * date "yyyy-MM-dd" and time "HH:mm" in IST, hourlyPackage, dailyPackage, waitingMinutes, returnLocation,
 * returnTime, passengers (a string), vehicle, account "corporate"|"agent", invoiceTraveller,
 * billingRegistrationId or branchId, contactMode, ...) plus:
 *   id (lowercase UUID), reference ("DV" + 6 digits), status "confirmed" | "enquiry" (an unpaid reservation or an
 *   enquiry), service (the fare service, one of the tripType strings), createdAt (ISO instant),
 *   km, durationMinutes, routeNote, preview {paths [encoded polyline], pins [{lat, lng, label}]},
 *   quote (the chosen option's quote), fareTerms, conditions [strings], farePaise (total or estimate),
 *   advance {duePaise}, paidPaise, reservedUntil (ISO instant or null), onlinePaymentAvailable,
 *   corporateCredit, corporatePaymentTerms (string or null), travelAgent,
 *   traveller {name, phone, email},
 *   payments [{orderId, paymentSessionId, amountPaise, status "pending"|"paid", createdAt}] (kept by Payments),
 *   owner (the booking account's id),
 *   workspace {kind "corporate", companyId} or {kind "agent", agency: the agency owner's account id}.
 * visible(call, id) gives a trip to a signed-in member of its workspace when ?account= names that workspace's
 * kind, else 404.
 */
public final class Booking {
    private static final List<String> SERVICES = List.of("City Hourly", "City Pick up/Drop", "Out Station same day",
            "Out station one way drop", "Multi day Taxi package");
    private static final String[] REPLY = {"id", "reference", "status", "advance", "reservedUntil", "onlinePaymentAvailable",
            "corporateCredit", "corporatePaymentTerms", "travelAgent"};
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    private final ApiServer server;
    private final JSONObject fares;
    final Map<String, JSONObject> trips = new LinkedHashMap<>();
    /** Idempotency-Key -> {account, path and body of the first request; its reply}. */
    private final Map<String, String[]> requests = new HashMap<>();
    private Clock clock = Clock.systemUTC();

    Booking(ApiServer server) throws Exception {
        this.server = server;
        fares = server.data("fares.json");
        server.route("GET", "offers", call -> offers());
        server.route("GET", "registration/corporate/booking-options", this::bookingOptions);
        server.route("POST", "vehicle-fares", call -> fares(call.body()));
        server.route("POST", "booking-requests", call -> book(call, true));
        server.route("POST", "enquiries", call -> book(call, false));
    }

    /** Tests only: the server's clock runs this far ahead of the phone's, as when the phone's clock is slow. */
    public void skewClock(Duration ahead) { synchronized (server) { clock = Clock.offset(Clock.systemUTC(), ahead); } }

    Instant now() { return clock.instant(); }

    /** Road kilometres are the straight line between two {lat, lng} points; fares.json's roadFactor turns them into road. */
    static double km(JSONObject a, JSONObject b) {
        double p1 = Math.toRadians(a.optDouble("lat")), p2 = Math.toRadians(b.optDouble("lat"));
        double dp = p2 - p1, dl = Math.toRadians(b.optDouble("lng") - a.optDouble("lng"));
        double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
        return 2 * 6371 * Math.asin(Math.sqrt(h));
    }

    private JSONObject offers() throws Exception {
        LocalDate today = LocalDate.ofInstant(now(), IST);
        JSONArray all = fares.getJSONArray("offers"), current = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject offer = all.getJSONObject(i);
            if (!LocalDate.parse(offer.getString("startsOn")).isAfter(today)
                    && (offer.isNull("endsOn") || !LocalDate.parse(offer.getString("endsOn")).isBefore(today))) current.put(offer);
        }
        return new JSONObject().put("offers", current);
    }

    private JSONObject bookingOptions(Call call) throws Exception {
        Accounts accounts = server.module(Accounts.class);
        JSONObject member = accounts.corporate(accounts.account(call));
        if (member == null) throw Call.fail(403, "This account is not linked to a company.");
        JSONObject company = member.getJSONObject("details");
        return new JSONObject().put("role", member.get("role")).put("company", member.get("company"))
                .put("employee", new JSONObject().put("name", member.get("employee")))
                .put("registrations", company.optJSONArray("registrations")).put("branches", company.optJSONArray("branches"));
    }

    /** A stop's point: its pin, or the pin of its place id; {lat, lng, label}. */
    private JSONObject point(String address, String placeId, JSONObject pin) throws Exception {
        JSONObject at = pin != null ? pin : placeId.isEmpty() ? null : Places.pin(server.module(Places.class).known(placeId));
        if (at == null || !(Math.abs(at.optDouble("lat")) <= 90) || !(Math.abs(at.optDouble("lng")) <= 180))
            throw Call.fail(400, "Dralevik couldn't find " + address + " on the map. Choose it from the suggestions.");
        return new JSONObject().put("lat", at.getDouble("lat")).put("lng", at.getDouble("lng")).put("label", address);
    }

    private JSONObject point(JSONObject place) throws Exception {
        return point(place.optString("address"), place.optString("placeId"), place.optJSONObject("pin"));
    }

    private static int number(String text, String pattern, String error) {
        Matcher match = Pattern.compile(pattern).matcher(text);
        if (!match.matches()) throw Call.fail(400, error);
        return Integer.parseInt(match.group(1));
    }

    static Instant pickupAt(JSONObject body) {
        try {
            return LocalDate.parse(body.optString("date")).atTime(LocalTime.parse(body.optString("time"))).atZone(IST).toInstant();
        } catch (DateTimeException error) {
            throw Call.fail(400, "Choose a pickup date and time.");
        }
    }

    JSONObject fares(JSONObject body) throws Exception {
        String service = body.optString("tripType");
        if (!SERVICES.contains(service)) throw Call.fail(400, "Choose a service.");
        // The app offers the next 5-minute mark as the pickup, so one that passed within that step while the form was
        // being filled is still taken.
        if (!pickupAt(body).isAfter(now().minus(Duration.ofMinutes(5)))) throw Call.fail(400, "This pickup time has passed. Choose a future pickup time.");
        int passengers = number(body.optString("passengers"), "([0-9]{1,3})", "Choose the number of passengers.");
        List<JSONObject> points = new ArrayList<>();
        points.add(point(body.optString("pickup"), body.optString("pickupPlaceId"), body.optJSONObject("pickupPin")));
        long days = 1;
        if (service.equals("Multi day Taxi package")) {
            try {
                days = ChronoUnit.DAYS.between(LocalDate.parse(body.optString("date")), LocalDate.parse(body.optString("endDate"))) + 1;
            } catch (DateTimeException error) {
                days = 0;
            }
            if (days < 2 || days > 60) throw Call.fail(400, "Choose a drop date for a trip of 2 to 60 days.");
            JSONArray list = body.getJSONArray("days");
            for (int i = 0; i < list.length(); i++) {
                JSONArray stops = list.getJSONObject(i).getJSONArray("stops");
                for (int j = 0; j < stops.length(); j++) points.add(point(stops.getJSONObject(j)));
            }
        } else {
            JSONArray stops = body.optJSONArray("stops");
            for (int i = 0; stops != null && i < stops.length(); i++) points.add(point(stops.getJSONObject(i)));
            if (!service.equals("City Hourly")) points.add(point(body.optString("drop"), body.optString("dropPlaceId"), body.optJSONObject("dropPin")));
            if (service.equals("Out Station same day"))
                points.add(body.has("returnLocation") ? point(body.optString("returnLocation"), body.optString("returnPlaceId"), body.optJSONObject("returnPin")) : points.get(0));
        }
        double km = 0;
        for (int i = 1; i < points.size(); i++) km += km(points.get(i - 1), points.get(i)) * fares.getDouble("roadFactor");
        km = Math.round(km * 10) / 10.0;
        JSONArray options = new JSONArray(), vehicles = fares.getJSONArray("vehicles");
        for (int i = 0; i < vehicles.length(); i++)
            if (vehicles.getJSONObject(i).getInt("seats") >= passengers) options.put(option(vehicles.getJSONObject(i), service, body, km, days));
        JSONObject nearest = null;
        for (JSONObject place : server.module(Places.class).byId.values())
            if (nearest == null || km(points.get(0), place) < km(points.get(0), nearest)) nearest = place;
        JSONArray inclusions = body.optJSONArray("requestedInclusions");
        JSONObject response = new JSONObject().put("options", options).put("fareService", service)
                .put("operatingCity", nearest.get("city")).put("inclusionsPending", inclusions != null && inclusions.length() > 0);
        if (points.size() > 1)
            response.put("routeNote", "Distance and time are estimated along main roads.").put("route", new JSONObject().put("km", km)
                    .put("durationMinutes", Math.round(km / fares.getDouble("averageKmh") * 60))
                    .put("preview", new JSONObject().put("paths", new JSONArray().put(polyline(points))).put("pins", new JSONArray(points))));
        return response;
    }

    /** One vehicle's option: per-km services bill at least the service's minimum km; packages bill their base and extra km. */
    private JSONObject option(JSONObject vehicle, String service, JSONObject body, double km, long days) throws Exception {
        long perKm = vehicle.getJSONObject("perKmPaise").getLong(service), billed = (long) Math.ceil(km), subtotal;
        JSONObject rules = new JSONObject().put("perKmPaise", perKm), terms = new JSONObject().put("extraKmPaise", perKm);
        if (service.equals("City Hourly")) {
            int hours = number(body.optString("hourlyPackage"), "([0-9]+) hours? / [0-9]+ km", "Choose an hourly package.");
            int included = number(body.optString("hourlyPackage"), "[0-9]+ hours? / ([0-9]+) km", "Choose an hourly package.");
            long base = hours * vehicle.getLong("hourPaise");
            subtotal = base + Math.max(0, billed - included) * perKm;
            rules.put("model", "package").put("basePaise", base).put("unit", "trip");
            terms.put("maxPassengerKm", Math.max(included, billed)).put("extraHourPaise", vehicle.get("extraHourPaise")).put("includedDutyMinutes", hours * 60);
        } else if (service.equals("Multi day Taxi package")) {
            int daily = number(body.optString("dailyPackage"), "([0-9]+) km / day", "Choose a daily kilometre package.");
            long perDay = daily * perKm + vehicle.getLong("driverDayPaise");
            subtotal = days * perDay + Math.max(0, billed - days * daily) * perKm;
            rules.put("model", "package").put("basePaise", perDay).put("unit", "day");
            terms.put("maxPassengerKm", Math.max(days * daily, billed)).put("extraHourPaise", vehicle.get("extraHourPaise"))
                    .put("extraHourIncludedKm", 10).put("includedDutyMinutesPerDay", 720);
        } else {
            long covered = Math.max(billed, fares.getJSONObject("minimumKm").getLong(service));
            String waiting = body.optString("waitingMinutes");
            subtotal = covered * perKm + (waiting.isEmpty() ? 0 : number(waiting, "([0-9]{1,3})", "Choose the waiting time.")) * vehicle.getLong("extraMinutePaise");
            rules.put("model", "per_km");
            terms.put("maxPassengerKm", covered);
            if (service.equals("Out Station same day")) terms.put("extraHourPaise", vehicle.get("extraHourPaise"));
            else terms.put("extraMinutePaise", vehicle.get("extraMinutePaise"));
        }
        long tax = Math.round(subtotal * fares.getDouble("taxPercent") / 100);
        boolean quoteOnly = vehicle.optBoolean("quoteOnly");
        JSONObject quote = new JSONObject().put("available", !quoteOnly).put(quoteOnly ? "estimatedTotalPaise" : "totalPaise", subtotal + tax)
                .put("subtotalPaise", subtotal).put("taxPaise", tax).put("taxPercent", fares.get("taxPercent")).put("fareTerms", terms);
        if (quoteOnly) quote.put("reason", "Dralevik confirms this vehicle's fare and availability with a quote.");
        return new JSONObject().put("vehicle", vehicle.get("vehicle")).put("quoteOnly", quoteOnly).put("quote", quote)
                .put("rules", rules).put("conditions", fares.getJSONObject("conditions").getJSONArray(service));
    }

    /** Google's encoded polyline of the points, 1e-5 degrees. */
    static String polyline(List<JSONObject> points) {
        StringBuilder out = new StringBuilder();
        long lat = 0, lng = 0;
        for (JSONObject point : points) {
            long nextLat = Math.round(point.optDouble("lat") * 1e5), nextLng = Math.round(point.optDouble("lng") * 1e5);
            for (long value : new long[] {nextLat - lat, nextLng - lng}) {
                value = value < 0 ? ~(value << 1) : value << 1;
                for (; value >= 0x20; value >>= 5) out.append((char) ((0x20 | (value & 0x1f)) + 63));
                out.append((char) (value + 63));
            }
            lat = nextLat;
            lng = nextLng;
        }
        return out.toString();
    }

    /** booking-requests (booking true) and enquiries; a repeated Idempotency-Key gets the first reply again. */
    private JSONObject book(Call call, boolean booking) throws Exception {
        Accounts accounts = server.module(Accounts.class);
        Accounts.Account account = accounts.account(call);
        String key = call.header("Idempotency-Key"), request = account.id + " " + call.path + " " + new String(call.bytes(), StandardCharsets.UTF_8);
        if (key != null && requests.containsKey(key)) {
            if (!requests.get(key)[0].equals(request)) throw Call.fail(409, "This request was already sent with other details. Search again.");
            return new JSONObject(requests.get(key)[1]);
        }
        JSONObject body = call.body(), workspace;
        boolean agent = "agent".equals(body.optString("account")), credit = false;
        String name = account.name, terms = null;
        if ("corporate".equals(body.optString("account"))) {
            JSONObject member = accounts.corporate(account);
            if (member == null || "accountant".equals(member.optString("role"))) throw Call.fail(403, "This account can't book company trips.");
            JSONObject company = member.getJSONObject("details");
            if (body.has("billingRegistrationId") && !listed(company.optJSONArray("registrations"), body.optString("billingRegistrationId"))
                    || body.has("branchId") && !listed(company.optJSONArray("branches"), body.optString("branchId")))
                throw Call.fail(400, "Choose one of your company's billing addresses.");
            workspace = new JSONObject().put("kind", "corporate").put("companyId", member.get("companyId"));
            credit = booking && company.optBoolean("credit");
            terms = credit ? company.optString("paymentTerms") : null;
            name = member.optString("employee");
        } else if (agent) {
            JSONObject agency = accounts.agencies.get(account.id);
            if (agency == null || !agency.optBoolean("active")) throw Call.fail(403, "Only an active travel agency can book for its customers.");
            workspace = new JSONObject().put("kind", "agent").put("agency", account.id);
        } else throw Call.fail(400, "Book from your company or travel agency workspace.");
        boolean other = "other".equals(body.optString("contactMode"));
        JSONObject traveller = new JSONObject().put("name", other ? body.optString("customer").trim() : name)
                .put("phone", other ? body.optString("phone").trim() : account.contact.isEmpty() ? account.phone : account.contact).put("email", other ? body.optString("email").trim() : account.email);
        int digits = traveller.getString("phone").replaceAll("[^0-9]", "").length();
        if (traveller.getString("name").length() < 2 || digits < 8 || digits > 15) throw Call.fail(400, "Enter the passenger's name and mobile number.");
        JSONObject priced = fares(body), option = null;
        JSONArray options = priced.getJSONArray("options");
        for (int i = 0; i < options.length(); i++)
            if (options.getJSONObject(i).getString("vehicle").equals(body.optString("vehicle"))) option = options.getJSONObject(i);
        if (option == null) throw Call.fail(400, "This cab is not offered for this trip. Search again.");
        JSONObject quote = option.getJSONObject("quote");
        if (booking && !quote.optBoolean("available")) throw Call.fail(400, "This cab needs a quote. Send an enquiry instead.");
        long total = quote.has("totalPaise") ? quote.getLong("totalPaise") : quote.getLong("estimatedTotalPaise");
        long due = booking && !credit ? (total * fares.getLong("advancePercent") / 100 + 99) / 100 * 100 : 0;
        Instant reserveEnd = now().plus(Duration.ofMinutes(fares.getLong("reserveMinutes")));
        if (reserveEnd.isAfter(pickupAt(body))) reserveEnd = pickupAt(body);
        JSONObject trip = new JSONObject(body.toString()).put("id", UUID.randomUUID().toString()).put("reference", "DV" + server.digits(6))
                .put("status", credit ? "confirmed" : "enquiry").put("service", priced.get("fareService")).put("createdAt", now().toString())
                .put("routeNote", priced.optString("routeNote")).put("quote", quote).put("fareTerms", quote.get("fareTerms"))
                .put("conditions", option.get("conditions")).put("farePaise", total).put("advance", new JSONObject().put("duePaise", due))
                .put("paidPaise", 0).put("reservedUntil", due > 0 ? reserveEnd.toString() : JSONObject.NULL).put("onlinePaymentAvailable", due > 0)
                .put("corporateCredit", credit).put("corporatePaymentTerms", terms == null ? JSONObject.NULL : terms).put("travelAgent", agent)
                .put("traveller", traveller).put("payments", new JSONArray()).put("owner", account.id).put("workspace", workspace);
        JSONObject route = priced.optJSONObject("route");
        for (Iterator<String> keys = route == null ? null : route.keys(); keys != null && keys.hasNext(); ) {
            String field = keys.next();
            trip.put(field, route.get(field));
        }
        trips.put(trip.getString("id"), trip);
        JSONObject reply = new JSONObject();
        for (String field : REPLY) reply.put(field, trip.get(field));
        if (key != null) requests.put(key, new String[] {request, reply.toString()});
        return reply;
    }

    private static boolean listed(JSONArray items, String id) throws Exception {
        for (int i = 0; items != null && i < items.length(); i++) if (items.getJSONObject(i).getString("id").equals(id)) return true;
        return false;
    }

    /** The trip with this id for a signed-in member of its workspace, asked for with ?account= of that kind; else 404. */
    JSONObject visible(Call call, String id) throws Exception {
        Accounts accounts = server.module(Accounts.class);
        Accounts.Account account = accounts.account(call);
        JSONObject trip = trips.get(id), workspace = trip == null ? null : trip.getJSONObject("workspace");
        if (workspace == null || !workspace.getString("kind").equals(call.query.get("account"))) throw Call.fail(404, "This booking was not found.");
        JSONObject member = accounts.corporate(account);
        boolean allowed = "agent".equals(workspace.getString("kind")) ? account.id.equals(workspace.getString("agency"))
                : member != null && member.getString("companyId").equals(workspace.getString("companyId"));
        if (!allowed) throw Call.fail(404, "This booking was not found.");
        return trip;
    }
}
