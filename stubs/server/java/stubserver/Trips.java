// Replacement API server: the trip store of the business workspaces, their lists and details, routes, invoices and the
// server's own clock-driven upkeep (reservations that run out, cabs dispatched from data/fleet.json, trips that end).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A trip is the booking request as the app sent it (tripType, pickup, pickupPin, drop, dropPin, stops [Place JSON],
 * date, time, endDate, vehicle, passengers, customer, phone, invoiceTraveller, ...) plus what the server keeps:
 * id, reference, status ("enquiry" | "confirmed" | "completed" | "cancelled"), farePaise, fareTerms, km,
 * durationMinutes, advance {duePaise}, reservedUntil, corporateCredit, receivedPaise, owner (account id),
 * account ("corporate" | "agent" | ""), workspace (see workspace()), version, and once dispatched cab (registration).
 */
public final class Trips {
    static final ZoneId IST = ZoneId.of("Asia/Kolkata");
    private final ApiServer server;
    final Map<String, JSONObject> trips = new LinkedHashMap<>();
    final List<JSONObject> fleet = new ArrayList<>();

    Trips(ApiServer server) throws Exception {
        this.server = server;
        JSONArray cabs = server.data("fleet.json").getJSONArray("cabs");
        for (int i = 0; i < cabs.length(); i++) fleet.add(cabs.getJSONObject(i));
        server.route("GET", "customer/trips", this::list);
        server.route("GET", "customer/trips/{id}", call -> view(trip(call), true));
        server.route("GET", "customer/trips/{id}/route", call -> route(trip(call)));
        server.route("GET", "customer/trips/{id}/invoice.pdf", call -> invoice(trip(call)));
    }

    /** Stores a booked trip of owner (account id or email) in its "corporate", "agent" or "" (personal) account and alerts its workspace. */
    public synchronized JSONObject add(JSONObject trip, String owner, String account) throws Exception {
        if (owner.contains("@")) owner = accounts().byEmail(owner).id;
        trip.put("id", trip.optString("id", UUID.randomUUID().toString()))
                .put("reference", trip.optString("reference", "DRV-" + server.digits(6)))
                .put("owner", owner).put("account", account).put("workspace", workspace(accounts().accounts.get(owner), account))
                .put("version", 1).put("receivedPaise", trip.optLong("receivedPaise"));
        trips.put(trip.getString("id"), trip);
        String status = trip.getString("status");
        alerts().add(trip.getString("workspace"), "business-booking", trip.getString("id"),
                ("confirmed".equals(status) ? "Booking confirmed · " : "enquiry".equals(status) && !trip.isNull("reservedUntil")
                        ? "Cab reserved · " : "Booking request received · ") + trip.getString("reference"),
                trip.optString("pickup") + " · " + trip.optString("date") + " " + trip.optString("time") + " IST", trip.getString("id"));
        return trip;
    }

    /** Records a payment received for the trip; a reserved trip whose advance is covered is confirmed. */
    synchronized void paid(JSONObject trip, long paise) throws Exception {
        long received = trip.optLong("receivedPaise") + paise;
        trip.put("receivedPaise", received);
        JSONObject advance = trip.optJSONObject("advance");
        if ("enquiry".equals(trip.optString("status")) && received >= (advance == null ? 0 : advance.optLong("duePaise"))) trip.put("status", "confirmed");
        alerts().add(trip.getString("workspace"), "business-booking", server.hex(32), "Payment received · " + trip.getString("reference"),
                money(paise) + " received. Booking " + trip.getString("status") + ".", trip.getString("id"));
    }

    private Accounts accounts() { return server.module(Accounts.class); }

    private Alerts alerts() { return server.module(Alerts.class); }

    /** The caller's workspace for ?account=: "corporate:<company id>", "agent:<account id>" or "customer:<account id>". */
    String workspace(Call call) throws Exception {
        return workspace(accounts().account(call), call.query.getOrDefault("account", ""));
    }

    private String workspace(Accounts.Account account, String kind) throws Exception {
        if ("corporate".equals(kind)) {
            JSONObject member = accounts().corporate(account);
            if (member == null) throw Call.fail(403, "This account is not a member of a company.");
            return "corporate:" + member.getString("companyId");
        }
        if ("agent".equals(kind)) {
            JSONObject agency = accounts().agencies.get(account.id);
            if (agency == null || !agency.optBoolean("active")) throw Call.fail(403, "This account has no active travel agency.");
            return "agent:" + account.id;
        }
        if (kind.isEmpty()) return "customer:" + account.id;
        throw Call.fail(400, "Choose the company or agency account.");
    }

    /** The trip in the path, only within the caller's workspace: any other trip is not found. */
    JSONObject trip(Call call) throws Exception {
        String workspace = workspace(call);
        tick();
        JSONObject trip = trips.get(call.param("id"));
        if (trip == null || !workspace.equals(trip.getString("workspace"))) throw Call.fail(404, "This trip was not found.");
        return trip;
    }

    private JSONObject list(Call call) throws Exception {
        String workspace = workspace(call);
        tick();
        List<JSONObject> rows = new ArrayList<>();
        long outstanding = 0;
        for (JSONObject trip : trips.values())
            if (workspace.equals(trip.getString("workspace"))) {
                rows.add(0, view(trip, false));
                if (trip.optBoolean("corporateCredit") && !"cancelled".equals(trip.getString("status"))) outstanding += balance(trip);
            }
        JSONObject result = new JSONObject().put("trips", new JSONArray(rows));
        Accounts.Account account = accounts().account(call);
        if (workspace.startsWith("corporate:")) {
            JSONObject member = accounts().corporate(account);
            result.put("company", new JSONObject().put("name", member.get("company")).put("role", member.get("role"))
                    .put("outstandingPaise", outstanding));
        } else if (workspace.startsWith("agent:")) result.put("agency", new JSONObject().put("name", accounts().agencies.get(account.id).get("name")));
        return result;
    }

    static Instant pickupAt(JSONObject trip) {
        return LocalDateTime.parse(trip.optString("date") + "T" + trip.optString("time")).atZone(IST).toInstant();
    }

    static Instant endsAt(JSONObject trip) {
        Instant end = pickupAt(trip).plus(Duration.ofMinutes(10 + trip.optInt("durationMinutes", 60)));
        return trip.has("endDate") ? LocalDate.parse(trip.optString("endDate")).atTime(20, 0).atZone(IST).toInstant() : end;
    }

    static long balance(JSONObject trip) { return Math.max(0, trip.optLong("farePaise") - trip.optLong("receivedPaise")); }

    JSONObject cab(JSONObject trip) {
        for (JSONObject cab : fleet) if (cab.optString("registration").equals(trip.optString("cab"))) return cab;
        return null;
    }

    /**
     * The server's own upkeep, run before trips are read: a reservation past its time without its advance is
     * cancelled; a confirmed trip within 3 hours of pickup gets a free cab of its class; a trip past its end is completed.
     */
    synchronized void tick() throws Exception {
        Instant now = Instant.now();
        for (JSONObject trip : trips.values()) {
            String status = trip.getString("status"), id = trip.getString("id"), workspace = trip.getString("workspace");
            if ("enquiry".equals(status) && !trip.isNull("reservedUntil") && trip.has("reservedUntil")
                    && Instant.parse(trip.getString("reservedUntil")).isBefore(now)) {
                long paid = trip.optLong("receivedPaise");
                trip.put("status", "cancelled").put("refund", new JSONObject().put("status", paid > 0 ? "awaiting" : "no_payment")
                        .put("paidPaise", paid).put("refundablePaise", paid).put("chargePaise", 0).put("destination", "original")
                        .put("updatedAt", now.truncatedTo(ChronoUnit.SECONDS).toString()));
                alerts().add(workspace, "business-booking", id, "Reservation expired · " + trip.getString("reference"),
                        "The advance was not received in time, so the reserved cab was released.", id);
            } else if ("confirmed".equals(status) && !trip.has("cab") && pickupAt(trip).minus(Duration.ofHours(3)).isBefore(now)
                    && endsAt(trip).isAfter(now)) {
                JSONObject cab = freeCab(trip);
                if (cab == null) continue;
                trip.put("cab", cab.getString("registration")).put("pickupCode", String.valueOf(server.digits(4)));
                alerts().add(workspace, "business-booking", id, "Cab assigned · " + trip.getString("reference"),
                        cab.getString("make") + " " + cab.getString("model") + " · " + cab.getString("registration") + " · driver "
                                + cab.getString("driver").split(" ")[0], id);
            } else if ("confirmed".equals(status) && endsAt(trip).isBefore(now)) {
                trip.put("status", "completed");
                if (trip.optBoolean("corporateCredit"))
                    alerts().add(workspace, "company-statement", "billing-company-" + workspace.substring(10) + "-all-" + LocalDate.now(IST),
                            "Company statement updated", trip.getString("reference") + " · " + money(trip.optLong("farePaise"))
                                    + " added to your company statement.", "");
            }
        }
    }

    /** The first cab of the trip's vehicle class that no other running trip holds, else any free cab. */
    private JSONObject freeCab(JSONObject trip) {
        String kind = trip.optString("vehicle").split("[ -]")[0];
        JSONObject any = null;
        for (JSONObject cab : fleet) {
            boolean busy = false;
            for (JSONObject other : trips.values())
                busy |= "confirmed".equals(other.optString("status")) && cab.optString("registration").equals(other.optString("cab"));
            if (busy) continue;
            if (cab.optString("class").equalsIgnoreCase(kind)) return cab;
            if (any == null) any = cab;
        }
        return any;
    }

    private static final String[] SUMMARY = {"id", "reference", "status", "tripType", "pickup", "drop", "finalDrop", "date", "time",
            "endDate", "vehicle", "passengers", "customer", "invoiceTraveller", "farePaise", "receivedPaise", "corporateCredit",
            "reservedUntil", "advance"};
    private static final String[] DETAIL = {"fareTerms", "includedPassengerKm", "km", "durationMinutes", "refund", "stops", "phone"};

    /** The trip as the app reads it: a list row, or with detail its fare terms, payment, refund, change and invoice state. */
    JSONObject view(JSONObject trip, boolean detail) throws Exception {
        JSONObject view = new JSONObject();
        for (String key : SUMMARY) if (trip.has(key)) view.put(key, trip.get(key));
        view.put("service", trip.optString("tripType")).put("balancePaise", balance(trip));
        JSONObject cab = cab(trip);
        if (cab != null && "confirmed".equals(trip.getString("status"))) {
            String phase = server.module(Journeys.class).phase(trip);
            view.put("phase", phase).put("vehicleMake", cab.get("make")).put("vehicleModel", cab.get("model"))
                    .put("vehicleRegistration", cab.get("registration")).put("driver", cab.get("driver")).put("driverPhone", cab.get("phone"));
            if ("arrived".equals(phase) || "running".equals(phase)) view.put("arrivedAt", pickupAt(trip).toString());
        }
        if (!detail) return view;
        for (String key : DETAIL) if (trip.has(key)) view.put(key, trip.get(key));
        String status = trip.getString("status");
        view.put("invoice", "confirmed".equals(status) || "completed".equals(status));
        return view;
    }

    /** The planned road route: the booked route when the booking kept one, else straight legs between the trip's pins. */
    private JSONObject route(JSONObject trip) throws Exception {
        if (trip.has("route")) return trip.getJSONObject("route");
        List<JSONObject> pins = new ArrayList<>();
        pin(pins, trip.optJSONObject("pickupPin"), "Pickup · " + trip.optString("pickup"));
        JSONArray stops = trip.optJSONArray("stops");
        for (int i = 0; stops != null && i < stops.length(); i++) pin(pins, stops.getJSONObject(i).optJSONObject("pin"), stops.getJSONObject(i).optString("address"));
        pin(pins, trip.optJSONObject("dropPin"), "Drop · " + trip.optString("drop"));
        JSONObject result = new JSONObject().put("km", trip.opt("km")).put("durationMinutes", trip.opt("durationMinutes"));
        if (pins.size() < 2) return result.put("routeNote", "Dralevik will confirm the road route for this trip.");
        return result.put("preview", new JSONObject().put("paths", new JSONArray().put(polyline(pins))).put("pins", new JSONArray(pins)));
    }

    private static void pin(List<JSONObject> pins, JSONObject pin, String label) throws Exception {
        if (pin != null) pins.add(new JSONObject().put("lat", pin.getDouble("lat")).put("lng", pin.getDouble("lng")).put("label", label));
    }

    /** Google's encoded polyline of the points at 1e5 precision. */
    static String polyline(List<JSONObject> points) throws Exception {
        StringBuilder out = new StringBuilder();
        long lat = 0, lng = 0;
        for (JSONObject point : points) {
            long nextLat = Math.round(point.getDouble("lat") * 1e5), nextLng = Math.round(point.getDouble("lng") * 1e5);
            for (long value : new long[]{nextLat - lat, nextLng - lng}) {
                value = value < 0 ? ~(value << 1) : value << 1;
                for (; value >= 0x20; value >>= 5) out.append((char) ((0x20 | (value & 0x1f)) + 63));
                out.append((char) (value + 63));
            }
            lat = nextLat;
            lng = nextLng;
        }
        return out.toString();
    }

    static String money(long paise) { return String.format("₹%,d.%02d", paise / 100, paise % 100).replace(".00", ""); }

    /** The trip's tax invoice as a one-page PDF; a cancelled or unconfirmed trip has none. */
    private Reply invoice(JSONObject trip) throws Exception {
        String status = trip.getString("status");
        if (!"confirmed".equals(status) && !"completed".equals(status)) throw Call.fail(409, "An invoice is issued only for a confirmed trip.");
        long total = trip.optLong("farePaise"), base = Math.round(total / 1.05);
        JSONObject company = "corporate".equals(trip.getString("account")) ? accounts().corporate(accounts().accounts.get(trip.getString("owner"))) : null;
        return new Reply(200, "application/pdf", pdf(List.of("Dralevik Cabs - Tax invoice", "Invoice " + trip.getString("reference"),
                "Billed to " + (company != null ? company.getString("company") : trip.optString("customer", accounts().accounts.get(trip.getString("owner")).name)),
                "Traveller " + trip.optString("invoiceTraveller", trip.optString("customer")),
                trip.optString("tripType") + " on " + trip.optString("date") + " " + trip.optString("time") + " IST",
                "From " + trip.optString("pickup") + " to " + trip.optString("drop", trip.optString("finalDrop")), trip.optString("vehicle"),
                "Fare before GST  Rs " + rupees(base), "GST 5%  Rs " + rupees(total - base), "Total  Rs " + rupees(total),
                "Received  Rs " + rupees(trip.optLong("receivedPaise")))));
    }

    private static String rupees(long paise) { return String.format("%d.%02d", paise / 100, paise % 100); }

    /** A minimal PDF 1.4: one A4 page of Helvetica text lines, with a correct cross-reference table. */
    static byte[] pdf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 56 780 Td 16 TL");
        for (String line : lines) text.append(" (").append(line.replaceAll("[^\\x20-\\x7e]", "-").replaceAll("([()\\\\])", "\\\\$1")).append(") '");
        text.append(" ET");
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Resources << /Font << /F1 4 0 R >> >> /Contents 5 0 R >>",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
                "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream"};
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        StringBuilder xref = new StringBuilder("xref\n0 " + (objects.length + 1) + "\n0000000000 65535 f \n");
        out.writeBytes("%PDF-1.4\n".getBytes(StandardCharsets.US_ASCII));
        for (int i = 0; i < objects.length; i++) {
            xref.append(String.format("%010d 00000 n \n", out.size()));
            out.writeBytes(((i + 1) + " 0 obj\n" + objects[i] + "\nendobj\n").getBytes(StandardCharsets.US_ASCII));
        }
        int start = out.size();
        out.writeBytes((xref + "trailer\n<< /Size " + (objects.length + 1) + " /Root 1 0 R >>\nstartxref\n" + start + "\n%%EOF\n")
                .getBytes(StandardCharsets.US_ASCII));
        return out.toByteArray();
    }
}
