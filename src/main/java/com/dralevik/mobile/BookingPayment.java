/*
 * Runs online payment for one booking. open() asks the server for a checkout order: the customer
 * trip endpoint when there is no share token, the guest checkout endpoint when there is one. It
 * then opens checkout in the browser and keeps the returned orderId. check() polls that order's
 * status, and received() ends the flow. For guests it also loads a receipt or the final trip
 * balance. The busy, paid and orderId fields are shared by these paths, and check() does nothing
 * until open() or resumeReceipt() has set an orderId. Guest order changes are mirrored into local
 * storage by record().
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds the payment controls added to one actions layout, plus the request state for a single
 * booking id.
 */
final class BookingPayment {
    private final MainActivity app;
    private final LinearLayout actions;
    private final String id;
    private final String scope;
    private final String token;
    private final TextView note;
    private final Button pay;
    private final Button check;
    private EditText amountInput;
    private long partLimit;
    private Button balanceCheck;
    private LinearLayout finalDetails;
    /**
     * Starts empty so check() and the receipt request have no order until a server response or a
     * saved booking supplies one.
     */
    private String orderId = "";
    private boolean paid;
    /**
     * Set only by resumeHistory; it makes received() load the trip balance instead of the payment
     * receipt.
     */
    private boolean history;
    private boolean busy;

    BookingPayment(MainActivity app, LinearLayout actions, String id, String kind,
            String shareToken, String label) {
        this.app = app;
        this.actions = actions;
        this.id = id;
        // Only "agent" and "corporate" produce a query string. Every other kind leaves scope
        // empty, which later URLs test to choose between "?" and "&".
        scope = "agent".equals(kind) || "corporate".equals(kind) ? "?account=" + kind : "";
        token = shareToken;
        note = app.ui.text("", 15, AppUi.MUTED, false);
        app.ui.add(actions, note, 6);
        app.ui.line(actions, "Available UPI, card and net banking options appear at secure checkout.");
        pay = app.ui.button(label, true, this::open);
        app.ui.add(actions, pay, 6);
        check = app.ui.button("Check payment status", false, this::check);
        app.ui.add(actions, check, 6);
        check.setVisibility(View.GONE);
        // A non-empty share token marks a guest booking, so the guest journey controls are added
        // below the payment buttons.
        if (!shareToken.isEmpty()) JourneyUi.guest(app, actions, id, shareToken);
    }

    /**
     * Adds nothing when state is null, the amount is zero or negative, or no methods are listed.
     * Otherwise one button opens a list of method labels, and picking one shows that method's
     * detail text.
     */
    static void addDriverPayment(MainActivity app, LinearLayout container, JSONObject state) {
        if (state == null || state.optLong("amountPaise") <= 0) return;
        JSONArray options = state.optJSONArray("methods");
        if (options == null || options.length() == 0) return;
        String[] labels = new String[options.length()];
        for (int i = 0; i < labels.length; i += 1) {
            labels[i] = options.optJSONObject(i).optString("label");
        }
        String amount = AppUi.money(state.optLong("amountPaise"));
        app.ui.add(container, app.ui.button("Pay the driver directly · " + amount, false, () ->
                new AlertDialog.Builder(app).setTitle("Pay your driver · " + amount)
                        .setItems(labels, (dialog, selected) -> new AlertDialog.Builder(app)
                                .setTitle(labels[selected] + " · " + amount)
                                .setMessage(options.optJSONObject(selected).optString("detail")
                                        + "\n\nYour driver confirms receipt on this trip. The payment then appears in your balance.")
                                .setPositiveButton("Done", null).show())
                        .setNegativeButton("Back", null).show()), 8);
    }

    /**
     * Inserting at pay's current index puts the amount field directly above the pay button. Once
     * the field exists, open() requires a valid part amount of at most limit paise.
     */
    void choosePartAmount(long limit) {
        partLimit = limit;
        amountInput = new EditText(app);
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        amountInput.setHint("Amount to pay in rupees");
        amountInput.setContentDescription("Amount to pay in rupees");
        actions.addView(amountInput, actions.indexOfChild(pay));
    }

    void unavailable() {
        note.setText("Online payment is temporarily unavailable. Retry here for this booking.");
    }

    /**
     * Disabling both buttons while a request runs, together with the busy flag, keeps a second
     * open or check from starting.
     */
    private void setBusy(boolean active) {
        busy = active;
        pay.setEnabled(!active);
        check.setEnabled(!active);
    }

    void open() {
        if (busy || paid) return;
        long amount = 0;
        if (amountInput != null) {
            try {
                // Rupees become paise: "250.5" moves to 25050. "1.234" gives 123.4, so
                // longValueExact throws; non-numeric text throws NumberFormatException. Both are
                // caught below, as is any value under 100 paise (₹1) or above partLimit.
                amount = new BigDecimal(amountInput.getText().toString()).movePointRight(2)
                        .longValueExact();
                if (amount < 100 || amount > partLimit) throw new ArithmeticException();
            } catch (RuntimeException error) {
                amountInput.setError("Enter ₹1 up to " + AppUi.money(partLimit));
                return;
            }
        }
        // Only sent when the part-amount field exists, so a full payment carries no part value.
        String amountQuery = amountInput == null ? "" : "&partPaise=" + amount;
        setBusy(true);
        note.setText("Opening secure checkout…");
        app.async(() -> {
            JSONObject receipt;
            // With scope "?account=agent" the path becomes
            // ".../payment?account=agent&surface=..."; with an empty scope it becomes
            // ".../payment?surface=...". The business build reports its own surface value.
            if (token.isEmpty()) receipt = app.api.post("customer/trips/" + id + "/payment" + scope
                            + (scope.isEmpty() ? "?" : "&") + "surface="
                            + (MainActivity.BUSINESS ? "android-business" : "android") + amountQuery,
                    DralevikApi.object());
            else receipt = app.api.post("guest-checkout/" + id,
                    DralevikApi.object("token", token, "surface", "android"));
            // Recorded before returning, so the guest's saved booking learns of a new order even
            // if the screen has gone by the time the response is handled.
            record(receipt);
            return receipt;
        }, receipt -> {
            setBusy(false);
            // Buttons are re-enabled first; a detached screen then gets no further updates.
            if (!actions.isAttachedToWindow()) return;
            orderId = receipt.optString("orderId");
            if ("paid".equals(receipt.optString("status"))) {
                received();
                return;
            }
            String session = receipt.optString("paymentSessionId");
            // Checkout opens only when the server sends both a session and production mode; any
            // other non-paid answer is treated as unavailable.
            if (!session.isEmpty() && "production".equals(receipt.optString("mode"))) {
                // The session goes in the URI fragment, which browsers do not send to the server
                // in the page request.
                Uri checkout = Uri.parse("https://www.dralevik.com/booking-payment/").buildUpon()
                        .appendQueryParameter("trip", id)
                        .encodedFragment("session=" + Uri.encode(session))
                        .build();
                check.setVisibility(View.VISIBLE);
                pay.setText("Reopen checkout");
                note.setText("Return here after checkout to check your payment.");
                app.open(new Intent(Intent.ACTION_VIEW, checkout));
                return;
            }
            unavailable();
        }, error -> {
            setBusy(false);
            note.setText(MainActivity.message(error));
            // A guest token payment never asks for sign-in. For a signed-in path, the pay button's
            // click handler is replaced so that after signing in the same trip reopens under its
            // agency, corporate or personal account.
            if (token.isEmpty() && MainActivity.unauthorized(error)) {
                pay.setText("Sign in to pay");
                pay.setOnClickListener(view -> app.signInForBooking(() -> {
                    if ("?account=agent".equals(scope)) app.agencyTrip(id);
                    else app.customerTrip(id, "?account=corporate".equals(scope));
                }));
            } else pay.setText("Retry payment");
        });
    }

    /**
     * Needs an orderId from open() or resumeReceipt(); without one there is nothing to poll.
     */
    private void check() {
        if (busy || paid || orderId.isEmpty()) return;
        setBusy(true);
        note.setText("Checking payment…");
        app.async(() -> {
            JSONObject receipt;
            if (token.isEmpty()) {
                receipt = app.api.get("customer/trips/" + id + "/payment/" + orderId + scope);
            } else {
                receipt = app.api.post("guest-checkout/" + id + "/status",
                        DralevikApi.object("token", token, "orderId", orderId));
            }
            record(receipt);
            return receipt;
        }, receipt -> {
            setBusy(false);
            String state = receipt.optString("status");
            if ("paid".equals(state)) {
                received();
            } else if ("review".equals(state)) {
                note.setText("Dralevik is checking this payment.");
                // A payment under review hides the pay button so a second payment cannot be
                // started, while the check button stays usable.
                pay.setVisibility(View.GONE);
            } else if ("expired".equals(state)) {
                note.setText("Payment session expired. Retry payment to check availability for this booking.");
            } else {
                note.setText("Awaiting payment confirmation. Check again here.");
            }
        }, error -> {
            setBusy(false);
            note.setText(MainActivity.message(error));
        });
    }

    // Keeps the locally stored guest booking in step with the latest order and payment state.
    private void record(JSONObject receipt) throws JSONException {
        // Signed-in bookings have no local guest record to update.
        if (token.isEmpty()) return;
        JSONObject current = app.api.guestBooking(id);
        if (current == null) return;
        // A changed orderId means a new checkout, so the paid flag is reset. A paid status in the
        // same receipt then sets it back to true.
        if (receipt.has("orderId") && !receipt.optString("orderId")
                .equals(current.optString("orderId"))) {
            current.put("orderId", receipt.optString("orderId"));
            current.put("paid", false);
        }
        if ("paid".equals(receipt.optString("status"))) current.put("paid", true);
        app.api.saveGuestBooking(id, current);
    }

    /**
     * Marks a booking opened from history, so a paid result loads the balance rather than the
     * receipt.
     */
    void resumeHistory(JSONObject booking) {
        history = true;
        resumeReceipt(booking);
    }

    /**
     * A saved paid flag finishes at once. A saved unpaid order shows the check button and polls
     * immediately, and with neither nothing changes.
     */
    void resumeReceipt(JSONObject receipt) {
        orderId = receipt.optString("orderId");
        if (receipt.optBoolean("paid")) {
            received();
        } else if (!orderId.isEmpty()) {
            check.setVisibility(View.VISIBLE);
            check();
        }
    }

    /**
     * Guests only. The balance button is created once and calls this method again when tapped.
     */
    private void refreshBalance() {
        if (token.isEmpty()) return;
        if (balanceCheck == null) {
            balanceCheck = app.ui.button("Check trip balance", false, this::refreshBalance);
            app.ui.add(actions, balanceCheck, 6);
        }
        app.async(() -> app.api.post("guest-checkout/" + id + "/balance",
                DralevikApi.object("token", token)), booking -> {
            // Until the server reports the final balance as ready, the note and buttons are left
            // as they are.
            if (!actions.isAttachedToWindow() || !booking.optBoolean("finalBalanceReady")) return;
            long debt = booking.optLong("balancePaise");
            note.setText("Final fare " + AppUi.money(booking.optLong("farePaise"))
                    + " · Advance " + AppUi.money(booking.optLong("advancePaidPaise"))
                    + " · Balance " + AppUi.money(debt));
            if (finalDetails == null) {
                finalDetails = new LinearLayout(app);
                finalDetails.setOrientation(LinearLayout.VERTICAL);
                app.ui.add(actions, finalDetails, 8);
            }
            // Cleared on each refresh so repeated checks replace the fare rows instead of adding
            // to them.
            finalDetails.removeAllViews();
            JSONObject fare = booking.optJSONObject("finalFare");
            JSONArray rows = fare == null ? null : fare.optJSONArray("rows");
            if (rows != null) {
                app.ui.add(finalDetails, app.ui.heading("Final fare calculation", 18), 0);
                for (int index = 0; index < rows.length(); index += 1) {
                    JSONObject row = rows.optJSONObject(index);
                    if (row != null) app.ui.line(finalDetails,
                            row.optString("label") + " · " + row.optString("value"));
                }
            }
            addDriverPayment(app, finalDetails, booking.optJSONObject("driverPayment"));
            // A zero balance counts as fully paid and hides the balance button as well.
            paid = debt == 0;
            pay.setVisibility(View.GONE);
            if (paid) {
                pay.setVisibility(View.GONE);
                balanceCheck.setVisibility(View.GONE);
            }
            // For example, a fare of 150000 paise with 50000 paid in advance leaves 100000. If the
            // booking allows online payment, the pay button returns for that balance. Clearing
            // orderId keeps check() idle until open() creates a new order.
            if (debt > 0 && booking.optBoolean("online")) {
                orderId = "";
                pay.setText("Pay balance to Dralevik · " + AppUi.money(debt));
                pay.setVisibility(View.VISIBLE);
            }
        }, error -> note.setText(MainActivity.message(error)));
    }

    /**
     * The current orderId is added to the request body when known. A JSONException from that put
     * is rethrown unchecked.
     */
    private void showVerifiedReceipt() {
        final JSONObject body = DralevikApi.object("token", token, "surface", "android");
        if (!orderId.isEmpty()) try {
            body.put("orderId", orderId);
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
        app.async(() -> app.api.post("guest-checkout/" + id + "/receipt", body), receipt -> {
            if (!actions.isAttachedToWindow()) return;
            String state = receipt.optString("receiptState");
            if ("available".equals(state)) {
                GuestPaymentReceipt.open(app, receipt);
            } else if ("account".equals(state)) {
                note.setText("Payment received. Sign in to see your booking and payment history.");
                app.ui.add(actions, app.ui.button("Sign in to view booking", true,
                        app::signInForTrips), 8);
            } else {
                note.setText("Your payment is being confirmed. Check its status again shortly.");
            }
        }, error -> {
            if (!actions.isAttachedToWindow()) return;
            note.setText(MainActivity.message(error));
            // Created with an empty action and then given a listener that can refer to the button
            // itself. Each retry removes its own button first, so failures do not pile up buttons.
            Button retry = app.ui.button("Load payment confirmation", false, () -> {});
            retry.setOnClickListener(view -> {
                actions.removeView(retry);
                showVerifiedReceipt();
            });
            app.ui.add(actions, retry, 8);
        });
    }

    /**
     * A live guest screen outside history loads the verified receipt; other guest cases load the
     * balance. Signed-in bookings only update the note. A later receipt or balance response may
     * replace this note text.
     */
    private void received() {
        paid = true;
        if (!token.isEmpty() && !history && actions.isAttachedToWindow()) showVerifiedReceipt();
        else if (!token.isEmpty()) refreshBalance();
        note.setText("Payment received.");
        pay.setVisibility(View.GONE);
        check.setVisibility(View.GONE);
    }
}
