/*
 * Builds the customer's booking pages: the company account, agency and personal trip lists, a
 * wallet of unpaid balances, and one trip's detail page. Each page is built, shown, then filled by
 * load when the server answers, and load skips the page if it has left the screen by then.
 * Navigation rebuilds pages through bookings and open, passing the kind along so every request
 * keeps the same account query. Two pieces of state outlive a page: the invoice path waiting for
 * the document picker, and the approach watcher, which polls trips every 30 s to show the cab on
 * its way and may open the live journey by itself.
 */
package com.dralevik.mobile;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Bookings: the company account with its trips, the agency's bookings, personal trips, and one trip's details with
 * its route, fare terms, payment, refund, change of trip, invoice PDF and live journey. A trip's kind is "corporate",
 * "agent" or "" (personal), and its requests carry "?account=" + kind unless the kind is empty.
 */
final class TripsScreen {
    private final MainActivity app;
    private final AppUi ui;
    /** The invoice waiting for the document picker (request 301). It is kept in saved state. */
    private String pendingInvoice;
    /** The planner page whose account slot the approach watcher fills; null stops the watcher. */
    private View approach;
    /** The arrival (trip id and time) that the watcher last opened by itself, so it opens each arrival once. */
    private String arrivalOpened;

    TripsScreen(MainActivity app, Bundle saved) {
        this.app = app;
        ui = app.ui;
        // Restores a picker request that was pending when the activity was recreated, so
        // saveInvoice still knows what to download.
        pendingInvoice = saved == null ? null : saved.getString("tripsInvoicePath");
    }

    void saveState(Bundle state) { state.putString("tripsInvoicePath", pendingInvoice); }

    /** The company workspace's home: its account, its trips and, except for accountants, "Book a company trip". */
    void company() {
        LinearLayout page = ui.column();
        TextView heading = ui.heading(app.accountName().isEmpty() ? "Company" : app.accountName(), 27);
        ui.add(page, heading, 0);
        app.show(page, "book", null);
        // The retry rebuilds the whole page, so a second attempt starts from a fresh layout.
        load(page, "customer/trips?account=corporate", this::company, result -> {
            JSONObject company = result.optJSONObject("company");
            heading.setText(company.optString("name"));
            ui.line(page, TeamScreen.human(company.optString("role")) + " · company account");
            ui.line(page, "Outstanding on company credit · " + AppUi.money(company.optLong("outstandingPaise")));
            // Every role except accountant, including an empty one, gets the booking button.
            if (!"accountant".equals(company.optString("role")))
                ui.add(page, ui.button("Book a company trip", true, app::newCompanyTrip), 14);
            ui.add(page, ui.heading("Company trips", 20), 18);
            rows(page, result, "corporate", "No company trips yet.");
        });
    }

    void agencyList() {
        LinearLayout page = ui.column();
        ui.add(page, ui.heading("Agency bookings", 27), 0);
        app.show(page, "trips", app::showAgencyAccount);
        load(page, "customer/trips?account=agent", this::agencyList, result -> {
            String name = result.optJSONObject("agency").optString("name");
            ui.line(page, name);
            ui.add(page, ui.button("Book for a customer", true, () -> app.newAgencyTrip(name)), 14);
            rows(page, result, "agent", "No agency bookings yet.");
        });
    }

    void list() {
        LinearLayout page = ui.column();
        ui.add(page, ui.heading("My trips", 27), 0);
        app.show(page, "trips", null);
        load(page, "customer/trips", this::list, result -> rows(page, result, "", "No trips yet."));
    }

    /** What is still due on personal trips, each opening its trip to pay. */
    void wallet() {
        LinearLayout page = ui.column();
        ui.add(page, ui.heading("Balance and payments", 27), 0);
        app.show(page, "account", app::showAccount);
        load(page, "customer/trips", this::wallet, result -> {
            // Only positive balances on trips that are not cancelled are listed and summed.
            // Example: balances of 5000, 0 and 2500 paise with none cancelled give two rows and a
            // total of 7500.
            long due = 0;
            for (JSONObject trip : TeamScreen.rows(result, "trips")) {
                if (trip.optLong("balancePaise") <= 0 || "cancelled".equals(trip.optString("status"))) continue;
                due += trip.optLong("balancePaise");
                String id = trip.optString("id");
                ui.add(page, ui.iconLabel("wallet", trip.optString("reference") + " · " + AppUi.money(trip.optLong("balancePaise")),
                        trip.optString("date") + " · " + trip.optString("pickup"), () -> open(id, "", 0)), 8);
            }
            ui.add(page, ui.text("Balance due · " + AppUi.money(due), 17, AppUi.INK, true), 12);
        });
    }

    void alerts(boolean company) { app.inbox.show(company, 0); }

    void details(String id, boolean corporate) { open(id, corporate ? "corporate" : "", 0); }

    void agencyDetails(String id) { open(id, "agent", 0); }

    private Runnable bookings(String kind) {
        // Maps a kind back to its list page; any other kind, including "", returns to personal
        // trips.
        return "agent".equals(kind) ? app::showAgencyBookings : "corporate".equals(kind) ? app::showCompanyAccount : this::list;
    }

    /** Shows a loading line, then runs show on the result; a 401 offers sign-in that comes back here, other errors a retry. */
    private void load(LinearLayout page, String path, Runnable retry, Consumer<JSONObject> show) {
        TextView loading = ui.text("Loading…", 15, AppUi.MUTED, false);
        ui.add(page, loading, 12);
        app.async(() -> app.api.get(path), result -> {
            // Both callbacks give up once the page has been replaced, so late answers never touch
            // a page that is gone.
            if (!page.isAttachedToWindow()) return;
            page.removeView(loading);
            show.accept(result);
        }, error -> {
            if (!page.isAttachedToWindow()) return;
            loading.setText(MainActivity.message(error));
            // On a 401 the retry is passed to sign-in, so the same page is rebuilt after signing
            // in.
            if (MainActivity.unauthorized(error)) ui.add(page, ui.button("Sign in", true, () -> app.signInForBooking(retry)), 8);
            else ui.add(page, ui.button("Try again", false, retry), 8);
        });
    }

    private static String status(JSONObject trip) {
        // A live phase wins over the booking status. Otherwise an enquiry with a non-null
        // reservedUntil reads as reserved, and any other status is humanised.
        switch (trip.optString("phase")) {
            case "assigned": return "Cab assigned";
            case "approaching": return "Driver on the way";
            case "arrived": return "Driver at pickup";
            case "running": return "Trip in progress";
            case "completed": return "Completed";
            default:
        }
        if ("enquiry".equals(trip.optString("status")) && !trip.isNull("reservedUntil") && trip.has("reservedUntil")) return "Reserved · awaiting advance";
        return TeamScreen.human(trip.optString("status"));
    }

    private void rows(LinearLayout page, JSONObject result, String kind, String empty) {
        List<JSONObject> trips = TeamScreen.rows(result, "trips");
        if (trips.isEmpty()) ui.line(page, empty);
        for (JSONObject trip : trips) {
            LinearLayout card = ui.card();
            ui.add(card, ui.text(status(trip), 13, AppUi.TEAL, true), 0);
            ui.add(card, ui.heading(trip.optString("reference"), 18), 6);
            summary(card, trip);
            // Each card captures its own id, so View trip opens that trip with the list's kind.
            String id = trip.optString("id");
            ui.add(card, ui.button("View trip", false, () -> open(id, kind, 0)), 10);
            ui.add(page, card, 9);
        }
    }

    private void summary(LinearLayout parent, JSONObject trip) {
        ui.line(parent, trip.optString("date") + " · " + trip.optString("time") + " IST");
        if (!trip.optString("traveller").isEmpty()) ui.line(parent, "Traveller · " + trip.optString("traveller"));
        ui.routeStop(parent, "Pickup", trip.optString("pickup"), true);
        // Drop-off falls back to finalDrop when drop is absent.
        ui.routeStop(parent, "Drop-off", trip.optString("drop", trip.optString("finalDrop")), false);
        ui.line(parent, trip.optString("vehicle"));
    }

    /** One trip. The page is shown in place of the current one at scroll, so a return from the live trip keeps its place. */
    private void open(String id, String kind, int scroll) {
        // A missing or invalid id returns to the list for its kind instead of requesting a bad
        // path.
        if (id == null || !TeamTrips.validId(id)) {
            bookings(kind).run();
            return;
        }
        // Example: id 42 with kind corporate loads customer/trips/42?account=corporate; the
        // sub-paths add /route, /amendment or /invoice.pdf before the same query.
        String path = "customer/trips/" + id, scope = kind.isEmpty() ? "" : "?account=" + kind;
        // Always reopens at scroll 0. It serves as load's retry and is also handed to the route
        // preview and the trip amendment.
        Runnable reopen = () -> open(id, kind, 0);
        LinearLayout page = ui.column();
        ui.add(page, ui.button("Back to bookings", false, bookings(kind)), 0);
        TextView heading = ui.heading("Trip", 24);
        ui.add(page, heading, 12);
        // Shown before loading, so the back button works while the request is pending.
        app.show(page, 1, scroll);
        load(page, path + scope, reopen, trip -> {
            String reference = trip.optString("reference");
            heading.setText(reference);
            ui.add(page, ui.text(status(trip), 14, AppUi.TEAL, true), 6);
            ui.line(page, trip.optString("service"));
            summary(page, trip);
            LinearLayout fare = ui.card();
            ui.add(fare, ui.heading("Fare", 18), 0);
            ui.line(fare, "Trip fare · " + AppUi.money(trip.optLong("farePaise")));
            ui.line(fare, "Paid · " + AppUi.money(trip.optLong("paidPaise")));
            // Trips billed to company credit show no balance line.
            ui.line(fare, trip.optBoolean("corporateCredit") ? "Billed to your company credit account."
                    : "Balance · " + AppUi.money(trip.optLong("balancePaise")));
            List<String> terms = BookingFareTerms.forSavedTrip(trip);
            if (!terms.isEmpty()) ui.add(fare, ui.heading("Fare terms", 16), 12);
            for (String term : terms) ui.line(fare, term);
            ui.add(page, fare, 12);
            LinearLayout route = ui.column();
            ui.add(page, route, 6);
            RoutePreview.loadForTrip(app, route, path + "/route" + scope, "trips", reopen);
            JSONObject refund = trip.optJSONObject("refund");
            if (refund != null) RefundStatus.show(ui, page, refund, true);
            // The tracking button appears only when AssignedCabCard.update returns true; once the
            // phase is completed it is labelled as rating instead.
            if (new AssignedCabCard(app, page).update(trip))
                ui.add(page, ui.button("completed".equals(trip.optString("phase")) ? "Trip rating" : "Track your cab", true,
                        () -> live(id, kind, trip)), 8);
            LinearLayout actions = ui.column();
            ui.add(page, actions, 4);
            JSONObject payment = trip.optJSONObject("payment");
            if (payment != null) {
                BookingPayment pay = new BookingPayment(app, actions, id, kind, "", payment.optString("label"));
                // A positive part limit lets the payer choose a part amount up to that limit.
                if (payment.optLong("partLimitPaise") > 0) pay.choosePartAmount(payment.optLong("partLimitPaise"));
                pay.resumeReceipt(payment);
            }
            BookingPayment.addDriverPayment(app, actions, trip.optJSONObject("driverPayment"));
            JSONObject amendment = trip.optJSONObject("amendment");
            if (amendment != null)
                ui.add(actions, ui.button("Change trip", false, () -> new TripAmendment(app, path + "/amendment" + scope, amendment, reopen)), 8);
            if (trip.optBoolean("invoice"))
                ui.add(actions, ui.button("Download invoice PDF", false, () -> invoice(path + "/invoice.pdf" + scope, reference)), 8);
        });
    }

    /** The live journey on the full screen; Back returns to the trip where it was left. */
    private void live(String id, String kind, JSONObject trip) {
        // The trip page's scroll is captured before it is replaced, so Back reopens the trip at
        // the same position.
        int scroll = app.drivingViewport().getScrollY();
        Runnable back = () -> open(id, kind, scroll);
        LinearLayout page = ui.column(), bar = ui.row();
        bar.addView(ui.button("Back to trip", false, back));
        ui.add(page, bar, 0);
        app.show(page, "trips", back);
        JourneyUi.customer(app, page, "customer/trips/" + id + "/journey" + (kind.isEmpty() ? "" : "?account=" + kind), trip, bar);
    }

    private void invoice(String path, String reference) {
        // Held until the picker answers; saveInvoice reads it and clears it.
        pendingInvoice = path;
        try {
            app.startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                    .setType("application/pdf").putExtra(Intent.EXTRA_TITLE, "Dralevik-invoice-" + reference + ".pdf"), 301);
        } catch (ActivityNotFoundException error) {
            // With no picker available, the pending path is forgotten so no later result can use
            // it.
            pendingInvoice = null;
            app.toast("No app is available for that action.");
        }
    }

    /** The picker's answer to invoice(): a cancelled picker saves nothing, a chosen file receives the server's PDF. */
    void saveInvoice(int result, Intent response) {
        String path = pendingInvoice;
        // Cleared before the answer is checked, so each picker result is consumed once.
        pendingInvoice = null;
        Uri target = result == Activity.RESULT_OK && response != null ? response.getData() : null;
        if (path == null || target == null) return;
        app.async(() -> {
            // Both streams close through try-with-resources even when the copy fails. A null
            // output stream becomes an IOException, which the error toast reports.
            try (InputStream input = app.api.openPdf(path); OutputStream output = app.getContentResolver().openOutputStream(target)) {
                if (output == null) throw new IOException("Could not save file.");
                byte[] block = new byte[8192];
                // Copies in 8 KB blocks until the end of the stream.
                for (int read; (read = input.read(block)) != -1; ) output.write(block, 0, read);
            }
            return true;
        }, saved -> app.toast("Invoice saved."), error -> app.toast(MainActivity.message(error)));
    }

    /**
     * Fills the planner's account slot with the trip whose cab is on its way (company trips when company, else personal
     * ones), and looks again every 30 s while page stays. When the driver has arrived and nobody has touched the screen
     * since the watch began, autoOpen opens the live trip unless that arrival was handled already; a manual (freshly
     * opened) planner is never left on the first look. A new watch replaces the last.
     */
    void watchApproach(View page, boolean autoOpen, boolean company, LinearLayout slot, boolean manual) {
        // Setting approach replaces any earlier watcher: that watcher's next look sees a different
        // page and stops.
        approach = page;
        // Baseline of user interactions. Any touch after this turns auto-opening off for the rest
        // of this watch.
        long touches = app.interactionCount();
        String kind = company ? "corporate" : "";
        // Single-element arrays let the lambda update first and refer to itself when rescheduling.
        boolean[] first = {true};
        Runnable[] look = new Runnable[1];
        look[0] = () -> {
            if (approach != page || !page.isAttachedToWindow()) return;
            // While the app is in the background no request is made, and the look is retried in 30
            // s.
            if (!app.isForeground()) { page.postDelayed(look[0], 30000); return; }
            app.async(() -> app.api.get("customer/trips" + (company ? "?account=corporate" : "")), result -> {
                if (approach != page || !page.isAttachedToWindow()) return;
                // Auto-open needs autoOpen, no touches since the watch began, and not the first
                // look of a manual planner. Example: manual true gives false on the first look,
                // then true 30 s later if nothing was touched.
                boolean mayOpen = autoOpen && (!first[0] || !manual) && app.interactionCount() == touches;
                first[0] = false;
                // The slot is rebuilt on each look, so a trip that is no longer active disappears.
                slot.removeAllViews();
                for (JSONObject trip : TeamScreen.rows(result, "trips")) {
                    // Only trips in a live phase count; the first one found fills the slot and the
                    // loop stops.
                    if (!List.of("assigned", "approaching", "arrived", "running").contains(trip.optString("phase"))) continue;
                    String id = trip.optString("id");
                    // The key joins the id and the arrival time, so a later arrival on the same
                    // trip can open again.
                    String arrival = id + "@" + trip.optString("arrivedAt");
                    if (mayOpen && "arrived".equals(trip.optString("phase")) && !arrival.equals(arrivalOpened)
                            && !PickupArrivalNotice.handled(app, id, trip.optString("arrivedAt"))) {
                        // Recorded before opening so the next look won't open the same arrival.
                        // The return skips the reschedule, because live replaces the page.
                        arrivalOpened = arrival;
                        live(id, kind, trip);
                        return;
                    }
                    LinearLayout card = ui.card();
                    ui.add(card, ui.text(status(trip), 13, AppUi.TEAL, true), 0);
                    ui.add(card, ui.heading(trip.optString("reference"), 18), 6);
                    ui.routeStop(card, "Pickup", trip.optString("pickup"), true);
                    new AssignedCabCard(app, card).update(trip);
                    ui.add(card, ui.button("Track your cab", true, () -> live(id, kind, trip)), 8);
                    ui.add(slot, card, 8);
                    break;
                }
                page.postDelayed(look[0], 30000);
            }, error -> { if (approach == page && page.isAttachedToWindow()) page.postDelayed(look[0], 30000); });
        };
        look[0].run();
    }

    /**
     * The watcher stops at its next look.
     */
    void clearApproach() { approach = null; }
}
