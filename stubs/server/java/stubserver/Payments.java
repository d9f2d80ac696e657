// Replacement API server: online payments for reserved bookings; the card checkout's stand-in answers unpaid.
package stubserver;

import java.time.Instant;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Payments {
    private final ApiServer server;
    /** Checkout session id -> {trip, order}; orders also sit in their trip's payments. */
    private final Map<String, JSONObject[]> sessions = new HashMap<>();

    Payments(ApiServer server) {
        this.server = server;
        server.route("POST", "customer/trips/{id}/payment", this::start);
        server.route("GET", "customer/trips/{id}/payment/{orderId}", call -> {
            JSONArray orders = server.module(Booking.class).visible(call, call.param("id")).getJSONArray("payments");
            for (int i = 0; i < orders.length(); i++)
                if (orders.getJSONObject(i).getString("orderId").equals(call.param("orderId"))) {
                    JSONObject order = orders.getJSONObject(i);
                    return new JSONObject().put("orderId", order.get("orderId")).put("status", order.get("status")).put("amountPaise", order.get("amountPaise"));
                }
            throw Call.fail(404, "This payment was not found.");
        });
    }

    /** A new checkout for the amount due (or partPaise of it) on a reservation that hasn't expired. */
    private JSONObject start(Call call) throws Exception {
        Booking booking = server.module(Booking.class);
        JSONObject trip = booking.visible(call, call.param("id"));
        long due = trip.getJSONObject("advance").getLong("duePaise"), amount = due;
        if (due <= 0) throw Call.fail(409, "Nothing is due on this booking.");
        if (!trip.isNull("reservedUntil") && !Instant.parse(trip.getString("reservedUntil")).isAfter(booking.now()))
            throw Call.fail(409, "This reservation has expired. Search again to book.");
        if (call.query.containsKey("partPaise")) {
            amount = call.query.get("partPaise").matches("[0-9]{1,12}") ? Long.parseLong(call.query.get("partPaise")) : 0;
            if (amount < 100 || amount > due) throw Call.fail(400, "Choose an amount from ₹1 up to the amount due.");
        }
        JSONObject order = new JSONObject().put("orderId", UUID.randomUUID().toString()).put("paymentSessionId", "session_" + server.hex(16))
                .put("amountPaise", amount).put("status", "pending").put("createdAt", booking.now().toString());
        trip.getJSONArray("payments").put(order);
        sessions.put(order.getString("paymentSessionId"), new JSONObject[] {trip, order});
        return new JSONObject(order.toString()).put("mode", "production");
    }

    /**
     * The billing service's report that the payer completed this checkout session: only a test's own call may
     * make it. Returns the payment-return link that the checkout then sends the payer to.
     */
    public String markPaid(String paymentSessionId) throws Exception {
        synchronized (server) {
            JSONObject trip = sessions.get(paymentSessionId)[0], order = sessions.get(paymentSessionId)[1];
            // A checkout whose reservation was released meanwhile is expired: it is not paid.
            if ("pending".equals(order.getString("status"))) {
                order.put("status", "paid");
                JSONObject advance = trip.getJSONObject("advance");
                advance.put("duePaise", Math.max(0, advance.getLong("duePaise") - order.getLong("amountPaise")));
                trip.put("paidPaise", trip.getLong("paidPaise") + order.getLong("amountPaise"));
                if (advance.getLong("duePaise") == 0) trip.put("status", "confirmed").put("reservedUntil", JSONObject.NULL);
            }
            return "https://www.cabs-app.example/mobile/business/payment-return/?trip=" + trip.getString("id") + "&payment="
                    + order.getString("orderId") + "&account=" + trip.getJSONObject("workspace").getString("kind");
        }
    }
}
