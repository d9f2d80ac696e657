// Replacement API server: the business workspaces' trips, their lists and details, routes and invoices, and the server's
// own clock-driven upkeep (reservations that run out, cabs dispatched from data/fleet.json, trips that end).
package stubserver;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The trips are Booking's trip store (see its shape there). Kept on them here: status "completed" | "cancelled", refund,
 * version (of the changes, 1 when absent), cab (a fleet registration), pickupCode, rating, sos.
 */
final class Trips {
    private final ApiServer server;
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

    private Accounts accounts() { return server.module(Accounts.class); }

    private Map<String, JSONObject> trips() { return server.module(Booking.class).trips; }

    private Instant now() { return server.module(Booking.class).now(); }

    /** The workspace that ?account= names for the caller; 403 when the caller has none of that kind. */
    JSONObject workspace(Call call) throws Exception {
        Accounts.Account account = accounts().account(call);
        String kind = call.query.getOrDefault("account", "");
        if ("corporate".equals(kind)) {
            JSONObject member = accounts().corporate(account);
            if (member == null) throw Call.fail(403, "This account is not linked to a company.");
            return new JSONObject().put("kind", kind).put("companyId", member.get("companyId")).put("member", member);
        }
        JSONObject agency = accounts().agencies.get(account.id);
        if (!"agent".equals(kind)) throw Call.fail(400, "Open your company or travel agency workspace.");
        if (agency == null || !agency.optBoolean("active")) throw Call.fail(403, "This account has no active travel agency.");
        return new JSONObject().put("kind", kind).put("agency", account.id).put("name", agency.get("name"));
    }

    /** One key per workspace: "corporate:<company id>" or "agent:<agency owner id>". */
    static String key(JSONObject workspace) {
        return workspace.optString("kind") + ":" + workspace.optString("companyId", workspace.optString("agency"));
    }

    /** The trip in the path, only within the caller's workspace: any other trip is not found. */
    JSONObject trip(Call call) throws Exception {
        tick();
        return server.module(Booking.class).visible(call, call.param("id"));
    }

    /** The workspace's trips; without ?account=, the caller's own trips that belong to no workspace. */
    private JSONObject list(Call call) throws Exception {
        String owner = accounts().account(call).id;
        JSONObject workspace = call.query.getOrDefault("account", "").isEmpty() ? null : workspace(call);
        tick();
        List<JSONObject> rows = new ArrayList<>();
        long outstanding = 0;
        for (JSONObject trip : trips().values())
            if (workspace == null ? !trip.has("workspace") && owner.equals(trip.optString("owner")) : key(workspace).equals(key(trip.getJSONObject("workspace")))) {
                rows.add(0, view(trip, false));
                if (trip.optBoolean("corporateCredit") && !"cancelled".equals(trip.getString("status"))) outstanding += balance(trip);
            }
        JSONObject result = new JSONObject().put("trips", new JSONArray(rows));
        JSONObject member = workspace == null ? null : workspace.optJSONObject("member");
        if (member != null) result.put("company", new JSONObject().put("name", member.get("company")).put("role", member.get("role"))
                .put("outstandingPaise", outstanding));
        else if (workspace != null) result.put("agency", new JSONObject().put("name", workspace.get("name")));
        return result;
    }

    /** 10 minutes at pickup, then the route's time or an hourly package's duty; a multi-day trip ends on its last day at 20:00. */
    static Instant endsAt(JSONObject trip) {
        if (trip.has("endDate")) return LocalDate.parse(trip.optString("endDate")).atTime(20, 0).atZone(Booking.IST).toInstant();
        JSONObject terms = trip.optJSONObject("fareTerms");
        return Booking.pickupAt(trip).plus(Duration.ofMinutes(10 + trip.optInt("durationMinutes", terms == null ? 60 : terms.optInt("includedDutyMinutes", 60))));
    }

    static long balance(JSONObject trip) { return Math.max(0, trip.optLong("farePaise") - trip.optLong("paidPaise")); }

    /** The trip's pickup (first) or last point: its pin, else its route's first or last pin; null when unknown. */
    static JSONObject point(JSONObject trip, boolean pickup) {
        if (pickup && trip.has("pickupPin")) return trip.optJSONObject("pickupPin");
        JSONArray pins = trip.has("preview") ? trip.optJSONObject("preview").optJSONArray("pins") : null;
        return pins == null || pins.length() < 2 ? null : pins.optJSONObject(pickup ? 0 : pins.length() - 1);
    }

    JSONObject cab(JSONObject trip) {
        for (JSONObject cab : fleet) if (cab.optString("registration").equals(trip.optString("cab"))) return cab;
        return null;
    }

    /**
     * The server's own upkeep, run before trips are read: a reservation past its time is cancelled with its refund; a
     * confirmed trip within 3 hours of pickup gets a free cab of its class; a trip past its end is completed. Each
     * event is told to the trip's workspace once.
     */
    synchronized void tick() throws Exception {
        Instant now = now();
        Alerts alerts = server.module(Alerts.class);
        for (JSONObject trip : trips().values()) {
            String status = trip.getString("status"), id = trip.getString("id"), reference = trip.getString("reference");
            String workspace = key(trip.getJSONObject("workspace"));
            alerts.once("booked:" + id, workspace, "business-booking", id, ("confirmed".equals(status) ? "Booking confirmed · "
                    : trip.isNull("reservedUntil") ? "Enquiry received · " : "Cab reserved · ") + reference,
                    trip.optString("pickup") + " · " + trip.optString("date") + " " + trip.optString("time") + " IST", id);
            JSONArray payments = trip.optJSONArray("payments");
            for (int i = 0; payments != null && i < payments.length(); i++)
                if ("paid".equals(payments.getJSONObject(i).optString("status")))
                    alerts.once("paid:" + payments.getJSONObject(i).getString("orderId"), workspace, "business-booking",
                            id, "Payment received · " + reference, money(payments.getJSONObject(i).optLong("amountPaise"))
                                    + " received for the trip on " + trip.optString("date") + ".", id);
            if ("enquiry".equals(status) && !trip.isNull("reservedUntil") && Instant.parse(trip.getString("reservedUntil")).isBefore(now)) {
                long paid = trip.optLong("paidPaise");
                for (int i = 0; payments != null && i < payments.length(); i++)
                    if ("pending".equals(payments.getJSONObject(i).optString("status"))) payments.getJSONObject(i).put("status", "expired");
                trip.put("status", "cancelled").put("refund", new JSONObject().put("status", paid > 0 ? "awaiting" : "no_payment")
                        .put("paidPaise", paid).put("refundablePaise", paid).put("chargePaise", 0).put("destination", "original")
                        .put("timingText", paid > 0 ? "The refund reaches the original payment method in 5 to 7 working days." : JSONObject.NULL)
                        .put("updatedAt", now.truncatedTo(ChronoUnit.SECONDS).toString()));
                alerts.once("expired:" + id, workspace, "business-booking", id, "Reservation expired · " + reference,
                        "The advance was not received in time, so the reserved cab was released.", id);
            } else if ("confirmed".equals(status) && !trip.has("cab") && Booking.pickupAt(trip).minus(Duration.ofHours(3)).isBefore(now)
                    && endsAt(trip).isAfter(now)) {
                JSONObject cab = freeCab(trip);
                if (cab == null) continue;
                trip.put("cab", cab.getString("registration")).put("pickupCode", String.valueOf(server.digits(4)));
                alerts.once("cab:" + id, workspace, "business-booking", id, "Cab assigned · " + reference, cab.getString("make") + " "
                        + cab.getString("model") + " · " + cab.getString("registration") + " · driver " + cab.getString("driver").split(" ")[0], id);
            } else if ("confirmed".equals(status) && endsAt(trip).isBefore(now)) {
                trip.put("status", "completed");
                if (trip.optBoolean("corporateCredit"))
                    alerts.once("statement:" + id, workspace, "company-statement", "billing-company-" + trip.getJSONObject("workspace")
                            .getString("companyId") + "-all-" + LocalDate.ofInstant(now, Booking.IST), "Company statement updated",
                            reference + " · " + money(trip.optLong("farePaise")) + " added to your company statement.", "");
            }
        }
    }

    /** The first cab of the trip's vehicle class that no other confirmed trip holds, else any free cab. */
    private JSONObject freeCab(JSONObject trip) {
        String kind = trip.optString("vehicle").split(" - ")[0];
        JSONObject any = null;
        for (JSONObject cab : fleet) {
            boolean busy = false;
            for (JSONObject other : trips().values())
                busy |= "confirmed".equals(other.optString("status")) && cab.optString("registration").equals(other.optString("cab"));
            if (busy) continue;
            if (cab.optString("class").equalsIgnoreCase(kind)) return cab;
            if (any == null) any = cab;
        }
        return any;
    }

    private static final String[] SUMMARY = {"id", "reference", "status", "service", "pickup", "drop", "finalDrop", "date", "time",
            "endDate", "vehicle", "passengers", "farePaise", "paidPaise", "corporateCredit", "reservedUntil"};
    private static final String[] DETAIL = {"fareTerms", "km", "durationMinutes", "refund"};

    /** The trip as the app reads it: a list row, or with detail its fare terms, payment, refund and invoice state. */
    JSONObject view(JSONObject trip, boolean detail) throws Exception {
        JSONObject view = new JSONObject();
        for (String key : SUMMARY) if (trip.has(key)) view.put(key, trip.get(key));
        JSONObject traveller = trip.optJSONObject("traveller"), cab = cab(trip);
        view.put("traveller", traveller == null ? "" : traveller.optString("name")).put("balancePaise", balance(trip));
        String status = trip.getString("status"), phase = "";
        if (cab != null && ("confirmed".equals(status) || "completed".equals(status))) {
            phase = server.module(Journeys.class).phase(trip);
            view.put("phase", phase).put("vehicleMake", cab.get("make")).put("vehicleModel", cab.get("model"))
                    .put("vehicleRegistration", cab.get("registration")).put("driver", cab.get("driver")).put("driverPhone", cab.get("phone"));
            if ("arrived".equals(phase) || "running".equals(phase)) view.put("arrivedAt", Booking.pickupAt(trip).toString());
        }
        if (!detail) return view;
        for (String key : DETAIL) if (trip.has(key)) view.put(key, trip.get(key));
        view.put("invoice", "confirmed".equals(status) || "completed".equals(status)).put("amendment", server.module(Amendments.class).offer(trip));
        long due = trip.has("advance") ? trip.getJSONObject("advance").optLong("duePaise") : 0;
        if ("enquiry".equals(status) && due > 0 && !trip.isNull("reservedUntil") && trip.optBoolean("onlinePaymentAvailable")) {
            JSONObject payment = new JSONObject().put("label", "Pay advance · " + money(due)).put("partLimitPaise", due);
            JSONArray orders = trip.getJSONArray("payments");
            if (orders.length() > 0 && "pending".equals(orders.getJSONObject(orders.length() - 1).optString("status")))
                payment.put("orderId", orders.getJSONObject(orders.length() - 1).get("orderId"));
            view.put("payment", payment);
        }
        if (cab != null && ("running".equals(phase) || "completed".equals(phase)) && !trip.optBoolean("corporateCredit") && balance(trip) > 0)
            view.put("driverPayment", new JSONObject().put("amountPaise", balance(trip)).put("methods", new JSONArray()
                    .put(new JSONObject().put("label", "UPI").put("detail", "Pay " + cab.getString("upi") + " (" + cab.getString("driver") + ")."))
                    .put(new JSONObject().put("label", "Cash").put("detail", "Pay " + cab.getString("driver").split(" ")[0] + " in cash at the drop."))));
        return view;
    }

    /** The planned road route as booked; an hourly trip has no road route to show. */
    private JSONObject route(JSONObject trip) throws Exception {
        JSONObject result = new JSONObject().put("km", trip.opt("km")).put("durationMinutes", trip.opt("durationMinutes"));
        if (trip.has("preview")) return result.put("routeNote", trip.optString("routeNote")).put("preview", trip.get("preview"));
        return result.put("routeNote", "Dralevik will confirm the road route for this trip.");
    }

    /** Rupees as the app writes them (en-IN grouping: ₹1,00,000). */
    static String money(long paise) {
        NumberFormat format = NumberFormat.getCurrencyInstance(new Locale("en", "IN"));
        format.setMinimumFractionDigits(paise % 100 == 0 ? 0 : 2);
        return format.format(paise / 100.0);
    }

    private static String rupees(long paise) { return String.format("Rs %d.%02d", paise / 100, paise % 100); }

    /** The trip's tax invoice as a one-page PDF; a trip that is not (or no longer) confirmed has none. */
    private Reply invoice(JSONObject trip) throws Exception {
        String status = trip.getString("status");
        if (!"confirmed".equals(status) && !"completed".equals(status)) throw Call.fail(409, "An invoice is issued only for a confirmed trip.");
        JSONObject quote = trip.getJSONObject("quote"), workspace = trip.getJSONObject("workspace");
        long total = trip.optLong("farePaise"), tax = quote.optLong("taxPaise");
        JSONObject agency = accounts().agencies.get(workspace.optString("agency"));
        JSONObject traveller = trip.optJSONObject("traveller");
        return new Reply(200, "application/pdf", pdf(List.of("Dralevik Cabs - Tax invoice", "Invoice " + trip.getString("reference"),
                "Billed to " + ("corporate".equals(workspace.optString("kind")) ? accounts().companyName(workspace.getString("companyId"))
                        : agency == null ? "" : agency.optString("name")),
                "Traveller " + (traveller == null ? "" : traveller.optString("name")),
                trip.optString("service") + " on " + trip.optString("date") + " at " + trip.optString("time") + " IST",
                "From " + trip.optString("pickup"), "To " + trip.optString("drop", trip.optString("finalDrop")), trip.optString("vehicle"),
                "Fare before GST  " + rupees(total - tax), "GST " + quote.opt("taxPercent") + "%  " + rupees(tax), "Total  " + rupees(total),
                "Paid  " + rupees(trip.optLong("paidPaise")))));
    }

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
