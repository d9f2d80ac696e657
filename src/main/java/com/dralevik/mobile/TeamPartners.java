/*
 * Builds the partner screens for wallet, settlement balance, payout bank details, settlement
 * statements, fee invoices, police clearance, requests, the owner's vehicle roster and
 * registration applications. Each screen method asks TeamScreen for a page, shows it with a
 * loading note, then calls team.get on one endpoint and fills the page from the JSON in the
 * callback. Writes go through team.save with a JSON body, and the callback reloads a screen by
 * calling its method again. The only fields are the shared team, app and ui references and the
 * DOCUMENTS list; screens keep no state between calls. File uploads pass through document(), which
 * checks the chosen file's content type before reading and sending it off the main thread.
 */
package com.dralevik.mobile;

import android.content.Intent;
import android.net.Uri;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

final class TeamPartners {
    private final TeamScreen team;
    /**
     * Used for intents, file export, the file chooser, the content resolver and background work.
     */
    private final MainActivity app;
    private final AppUi ui;
    /**
     * MIME types offered to the file chooser and checked again in document() against the type the
     * resolver reports, so one list controls both steps.
     */
    private static final String[] DOCUMENTS = {
        "application/pdf", "image/jpeg", "image/png", "image/webp"
    };

    /**
     * app and ui are read from the team once, here, so TeamScreen must have set both before this
     * object is built.
     */
    TeamPartners(TeamScreen team) {
        this.team = team;
        app = team.app;
        ui = team.ui;
    }

    /**
     * Shows payout bank details, open statements and payout history, with the settlement balance
     * card above them for owners with fleet access.
     */
    void wallet() {
        LinearLayout view = team.page("Wallet", null);
        TextView status = team.note(view, "Loading your payments…");
        team.show(view, "wallet", null);
        // The balance card is added now, before the wallet callback adds its cards, so it sits
        // nearest the top.
        if (team.ownFleetAccess()) {
            balance(view, true);
        }
        team.get(view, status, "mobile/wallet", object -> {
            JSONObject bank = object.optJSONObject("bank");
            LinearLayout panel = ui.card();
            ui.add(panel, ui.heading("Payout bank account", 18), 0);
            // A missing bank object switches the card to the add prompt and the add label, and
            // bank(null) then sends version 0.
            if (bank == null) {
                ui.line(panel, "Add your account for Roadwise approval.");
            } else {
                // Only the holder name and the last four digits are shown; the full account number
                // never comes back in this response.
                ui.line(panel, bank.optString("accountHolder") + " · •••• "
                    + bank.optString("accountLast4"));
                ui.line(panel, bank.optString("ifsc") + " · "
                    + TeamScreen.human(bank.optString("status")));
            }
            ui.add(panel, ui.button(bank == null ? "Add bank account" : "Change bank account",
                false, () -> bank(bank)), 9);
            ui.add(view, panel, 10);
            ui.add(view, ui.heading("Open statements", 20), 16);
            List<JSONObject> statements = TeamScreen.rows(object, "statements");
            if (statements.isEmpty()) {
                ui.line(view, "No open statements.");
            }
            for (JSONObject statement : statements) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(statement.optString("fromDate") + " to "
                    + statement.optString("toDate"), 16), 0);
                // A negative remaining amount means the partner owes; any other value, zero
                // included, takes the second label. For -25000 the card shows the owing label with
                // money(25000).
                ui.line(card, (statement.optLong("remainingPaise") < 0
                    ? "You owe Roadwise" : "Roadwise owes you") + " · "
                    + AppUi.money(Math.abs(statement.optLong("remainingPaise"))));
                ui.add(view, card, 7);
            }
            ui.add(view, ui.heading("Bank payouts", 20), 16);
            List<JSONObject> payouts = TeamScreen.rows(object, "payouts");
            if (payouts.isEmpty()) {
                ui.line(view, "No bank payouts recorded.");
            }
            for (JSONObject payout : payouts) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(AppUi.money(payout.optLong("amountPaise"))
                    + " · " + TeamScreen.human(payout.optString("status")), 17), 0);
                ui.line(card, payout.optString("cycleDate") + " · •••• "
                    + payout.optString("bankLast4"));
                // isNull is true for both a missing key and JSON null, so the reference line
                // appears only when a value is present.
                if (!payout.isNull("bankReference")) {
                    ui.line(card, "Bank reference · " + payout.optString("bankReference"));
                }
                ui.add(view, card, 8);
            }
        });
    }

    /**
     * Builds the balance card in an existing page. With canPay false it shows the balance and a
     * link to the wallet; with canPay true it adds one pay button per payable statement plus the
     * receipts list.
     */
    void balance(LinearLayout page, boolean canPay) {
        LinearLayout panel = ui.card();
        ui.add(page, panel, 10);
        ui.add(panel, ui.heading("Settlement balance", 18), 0);
        TextView status = team.note(panel, "Loading your balance…");
        team.get(page, status, "mobile/wallet/settlement", object -> {
            long balance = object.optLong("balancePaise");
            // Three-way label: below zero the partner owes, above zero they are owed, zero is
            // settled; the amount is always shown as a positive value.
            ui.line(panel, (balance < 0 ? "You owe Roadwise"
                : balance > 0 ? "Roadwise owes you" : "Settled")
                + " · " + AppUi.money(Math.abs(balance)));
            if (!canPay) {
                ui.add(panel, ui.button("Open wallet", false, this::wallet), 8);
                return;
            }
            // Payable candidates are statements still owed by the partner, with no estimated part,
            // whose end date is today or earlier.
            List<JSONObject> receivable = new ArrayList<>();
            for (JSONObject value : TeamScreen.rows(object, "statements")) {
                if (value.optLong("remainingPaise") < 0
                    && value.optLong("estimatedPaise") == 0
                    && value.optString("to").compareTo(TeamScreen.today()) <= 0) {
                    receivable.add(value);
                }
            }
            // If no statement qualifies but at least 100 paise is owed and the balance is not
            // estimated, a single row with id current stands in for the whole balance.
            if (receivable.isEmpty() && balance <= -100 && !object.optBoolean("estimated")) {
                receivable.add(DralevikApi.object("id", "current",
                    "remainingPaise", balance));
            }
            boolean payable = false;
            for (JSONObject row : receivable) {
                // The amount is the smallest of three values: a ceiling of 100,000,000 paise, the
                // total owed (-balance) and what this statement still owes. Balance -50000 with a
                // row at -80000 gives 50000. With a positive balance, -balance is negative, so the
                // amount falls below 100 and the row is skipped.
                long amount = Math.min(100_000_000L,
                    Math.min(-balance, -row.optLong("remainingPaise")));
                // The synthetic current row has no estimatedPaise, so optLong returns 0 and it
                // passes this check.
                if (amount < 100 || row.optLong("estimatedPaise") != 0) {
                    continue;
                }
                payable = true;
                // The button starts with an empty action and gets its real listener afterwards,
                // because Java won't let the lambda use pay inside pay's own initializer.
                Button pay = ui.button("Pay Roadwise · " + AppUi.money(amount)
                    + (row.has("to") ? " · " + row.optString("to") : ""),
                    true, () -> {
                });
                // The statement id is sent as it is, so the synthetic row asks the server to
                // collect against current.
                pay.setOnClickListener(clicked -> team.save(pay, status, "mobile/wallet/pay",
                    DralevikApi.object("statementId", row.optString("id")), result -> {
                        // A paid result means nothing more is due, so the wallet is rebuilt at
                        // once without opening a checkout.
                        if (result.optString("status").equals("paid")) {
                            wallet();
                            return;
                        }
                        String session = result.optString("paymentSessionId");
                        // Without a session id no checkout can be opened, and the user is asked to
                        // come back to the wallet later.
                        if (session.isEmpty()) {
                            status.setText("Reopen Wallet to check the payment.");
                            return;
                        }
                        // The session id is percent-encoded with Uri.encode, placed in the URL
                        // fragment, and opened through an ACTION_VIEW intent.
                        Uri checkout = Uri.parse("https://www.roadwise.example/partner-checkout/")
                            .buildUpon()
                            .encodedFragment("session=" + Uri.encode(session)).build();
                        app.open(new Intent(Intent.ACTION_VIEW, checkout));
                    }));
                ui.add(panel, pay, 8);
            }
            // Shown only when the partner owes, no button was added, and the server marks the
            // balance as estimated.
            if (balance < 0 && !payable && object.optBoolean("estimated")) {
                ui.line(panel, "The office must verify the estimate before payment.");
            }
            for (JSONObject payment : TeamScreen.rows(object, "receipts")) {
                String paymentStatus = payment.optString("status");
                // Open payments show Pending or the time of the last attempt; every other status
                // is humanised as it is.
                String statusText = "open".equals(paymentStatus)
                    ? (payment.isNull("lastAttempt") ? "Pending"
                    : "Last attempt " + payment.optString("lastAttempt"))
                    : TeamScreen.human(paymentStatus);
                ui.line(panel, AppUi.money(payment.optLong("amountPaise")) + " · "
                    + statusText
                    + (payment.isNull("reference") ? "" : " · Receipt "
                    + payment.optString("reference")));
                // Open payments and those under check get a button that fetches the payment and
                // then rebuilds the wallet, whatever the response holds.
                if ("open".equals(paymentStatus) || "review".equals(paymentStatus)) {
                    ui.add(panel, ui.button("Check payment status", false,
                        () -> team.get(page, status,
                            "mobile/wallet/payments/" + payment.optString("id"),
                            updated -> wallet())), 6);
                }
            }
        });
    }

    /**
     * Form to add or replace the payout account; current is null when no account exists.
     */
    private void bank(JSONObject current) {
        LinearLayout page = team.page("Payout bank account", this::wallet);
        ui.line(page, "Roadwise reviews new bank details before payouts can use them.");
        EditText holder = team.edit(page, "Account holder", "Name as shown at the bank",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 100);
        // The number variation of password input masks the account digits as they are typed.
        EditText account = team.edit(page, "Account number", "Bank account number",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 26);
        EditText confirm = team.edit(page, "Confirm account number", "Re-enter the number",
            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD, 26);
        EditText ifsc = team.edit(page, "IFSC", "Bank branch IFSC",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS, 11);
        // With saving disabled, the account numbers are left out of the view's saved instance
        // state, so they do not survive a process restart.
        account.setSaveEnabled(false);
        confirm.setSaveEnabled(false);
        TextView status = team.note(page, "");
        // Empty action at first; the real listener is set below so it can pass this same button to
        // team.save.
        Button save = ui.button("Send for verification", true, () -> {
        });
        save.setOnClickListener(view -> {
            // The only client-side checks are that both numbers match and are at least six
            // characters long; the holder and IFSC are sent as typed.
            if (!AppUi.value(account).equals(AppUi.value(confirm))
                || AppUi.value(account).length() < 6) {
                status.setText("Enter matching account numbers.");
                return;
            }
            // The version sent back is the one read with the current details, or 0 when there were
            // none.
            team.save(save, status, "mobile/wallet/bank", DralevikApi.object(
                "version", current == null ? 0 : current.optInt("version"),
                "accountHolder", AppUi.value(holder),
                "accountNumber", AppUi.value(account),
                "confirmAccountNumber", AppUi.value(confirm),
                "ifsc", AppUi.value(ifsc)), result -> wallet());
        });
        ui.add(page, save, 10);
        team.show(page, "wallet", this::wallet);
    }

    /**
     * The default period runs from the first of the current month to today; a today of YYYY-MM-DD
     * gives YYYY-MM-01 through YYYY-MM-DD.
     */
    void settlements() {
        String today = TeamScreen.today();
        settlements(today.substring(0, 7) + "-01", today);
    }

    /**
     * Each period change rebuilds the whole page by calling this method with the texts of the two
     * date buttons.
     */
    private void settlements(String initialFrom, String initialTo) {
        LinearLayout page = team.page("Settlement account", team::workspaceMenu);
        Button start = team.dateField(page, "From", initialFrom);
        Button end = team.dateField(page, "To", initialTo);
        ui.add(page, ui.button("Show period", false, () -> settlements(
            start.getText().toString(), end.getText().toString())), 8);
        TextView status = team.note(page, "Loading settlement account…");
        team.show(page, "account", team::workspaceMenu);
        // The period goes into the from and to query parameters exactly as the date strings read.
        team.get(page, status, "mobile/accounts?from=" + initialFrom + "&to=" + initialTo,
            object -> {
                JSONObject account = object.optJSONObject("account");
                ui.add(page, ui.heading("Trips in this period", 19), 11);
                for (JSONObject trip : TeamScreen.rows(account, "trips")) {
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading(trip.optString("reference"), 16), 0);
                    ui.line(card, trip.optString("date") + " · " + trip.optString("vehicle"));
                    // While a trip awaits its invoice, the pending notice takes the place of the
                    // earnings line; held customer funds are shown either way.
                    if (trip.optBoolean("awaitingInvoice")) {
                        ui.line(card, "GST invoice pending.");
                    } else {
                        team.trips.moneyLine(card, "Trip earnings", trip, "agreedPaise");
                    }
                    team.trips.moneyLine(card, "Customer funds held", trip, "customerFundsPaise");
                    ui.add(page, card, 7);
                }
                ui.add(page, ui.heading("Issued statements", 20), 14);
                for (JSONObject statement : TeamScreen.rows(object, "statements")) {
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading(statement.optString("from") + " to "
                        + statement.optString("to"), 16), 0);
                    ui.line(card, TeamScreen.human(statement.optString("status"))
                        + " · " + AppUi.money(statement.optLong("remainingPaise")));
                    String id = statement.optString("id");
                    // The PDF button appears only for ids that pass validId, because the id is
                    // inserted straight into the export path.
                    if (TeamTrips.validId(id)) {
                        ui.add(card, ui.button("Save PDF", false, () -> app.exportFile(
                            "mobile/statements/" + id + ".pdf",
                            "Roadwise-statement.pdf", "application/pdf")), 8);
                    }
                    ui.add(page, card, 8);
                }
            });
    }

    /**
     * Shows one page of fee invoices; page is the number sent to the server.
     */
    void feeInvoices(int page) {
        LinearLayout layout = team.page("Fee invoices", team::workspaceMenu);
        TextView status = team.note(layout, "Loading invoices…");
        team.show(layout, "account", team::workspaceMenu);
        team.get(layout, status, "mobile/fee-invoices?page=" + page, object -> {
            List<JSONObject> rows = TeamScreen.rows(object, "invoices");
            if (rows.isEmpty()) {
                // The empty message replaces the loading note rather than adding a new line.
                status.setText("No fee invoices issued.");
            }
            for (JSONObject invoice : rows) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(invoice.optString("number"), 18), 0);
                team.trips.moneyLine(card, "Total", invoice, "totalPaise");
                String id = invoice.optString("id");
                if (TeamTrips.validId(id)) {
                    ui.add(card, ui.button("Save invoice PDF", false, () -> app.exportFile(
                        "mobile/fee-invoices/" + id + ".pdf",
                        "Roadwise-fee-invoice.pdf", "application/pdf")), 8);
                }
                ui.add(layout, card, 8);
            }
            // Next page builds a new screen for page + 1 instead of adding rows to this one.
            if (object.optBoolean("hasMore")) {
                ui.add(layout, ui.button("Next page", false, () -> feeInvoices(page + 1)), 10);
            }
        });
    }

    /**
     * Police clearance status, past certificates and an upload form that is offered only when no
     * certificate is waiting.
     */
    void pcc() {
        LinearLayout page = team.page("Police clearance", team::workspaceMenu);
        TextView status = team.note(page, "Loading your certificate status…");
        team.show(page, "account", team::workspaceMenu);
        team.get(page, status, "mobile/driver-pcc", object -> {
            ui.line(page, object.optBoolean("expired")
                ? "A new certificate is overdue." : "Renew every six months.");
            if (!object.isNull("dueOn")) {
                ui.line(page, "Due · " + object.optString("dueOn"));
            }
            boolean hasPending = false;
            for (JSONObject document : TeamScreen.rows(object, "documents")) {
                LinearLayout card = ui.card();
                String review = document.optString("status");
                // The |= keeps hasPending true once any document reads pending.
                hasPending |= "pending".equals(review);
                ui.add(card, ui.heading(TeamScreen.human(review), 17), 0);
                ui.line(card, "Issued " + document.optString("issuedOn")
                    + " · valid through " + document.optString("validThrough"));
                if (!document.isNull("reviewNote")) {
                    ui.line(card, document.optString("reviewNote"));
                }
                ui.add(page, card, 7);
            }
            if (!hasPending) {
                Button issued = team.dateField(page, "Certificate issue date",
                    TeamScreen.today());
                ui.add(page, ui.button("Upload certificate", true, () -> {
                    Map<String, String> headers = new HashMap<>();
                    // The chosen issue date and a fixed file name travel as request headers,
                    // because the upload body carries only the file bytes.
                    headers.put("X-PCC-Issued-On", issued.getText().toString());
                    headers.put("X-Filename", "police-clearance-certificate");
                    document("mobile/driver-pcc", headers, status, this::pcc);
                }), 9);
            }
        });
    }

    /**
     * MainActivity.OFFICE switches this screen between an office view that resolves requests and a
     * partner view that can create them.
     */
    void requests() {
        LinearLayout page = team.page(MainActivity.OFFICE
            ? "Team requests" : "Support requests", team::workspaceMenu);
        TextView status = team.note(page, "Loading requests…");
        team.show(page, "account", team::workspaceMenu);
        team.get(page, status, "mobile/requests", object -> {
            if (!MainActivity.OFFICE) {
                ui.add(page, ui.button("New request", true, this::requestForm), 8);
            }
            List<JSONObject> rows = TeamScreen.rows(object, "requests");
            if (rows.isEmpty()) {
                ui.line(page, "No requests submitted.");
            }
            for (JSONObject request : rows) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(TeamScreen.human(request.optString("kind"))
                    + " · " + TeamScreen.human(request.optString("status")), 17), 0);
                JSONObject body = request.optJSONObject("body");
                if (body != null) {
                    if (MainActivity.OFFICE) {
                        ui.line(card, body.optString("name"));
                    }
                    ui.line(card, body.optString("note"));
                    // Only trip amendments link to a booking, and only in the office view.
                    if (MainActivity.OFFICE
                        && "trip-amendment".equals(request.optString("kind"))) {
                        ui.add(card, ui.button("Open booked trip", false,
                            () -> team.trips.detail(body.optString("bookingId"))), 7);
                    }
                }
                // Pending requests get one button for each resolution status; each is confirmed
                // first, then posted, then the list reloads.
                if (MainActivity.OFFICE && "pending".equals(request.optString("status"))) {
                    for (String next : Arrays.asList("reviewed", "declined")) {
                        // label and next are new per loop pass, so each lambda captures its own
                        // pair.
                        String label = "reviewed".equals(next)
                            ? "Mark reviewed" : "Decline";
                        ui.add(card, ui.button(label, false, () -> team.confirm(label,
                            "Update this request?", label, () -> team.save(null, status,
                                "mobile/requests/" + request.optString("id") + "/resolve",
                                DralevikApi.object("status", next), result -> requests()))),
                            7);
                    }
                }
                ui.add(page, card, 8);
            }
        });
    }

    /**
     * Form for a new request; the choices depend on whether the user drives.
     */
    private void requestForm() {
        LinearLayout page = team.page("New request", this::requests);
        List<String> kinds = team.drives()
            ? Arrays.asList("Replacement", "Payment")
            : Arrays.asList("Leave", "Payment");
        Spinner kind = team.picker(page, "Request type", kinds);
        EditText note = team.edit(page, "Details", "Dates, trip reference, or payment details",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 1_000);
        note.setSingleLine(false);
        note.setMinLines(3);
        TextView status = team.note(page, "");
        Button send = ui.button("Send to Roadwise", true, () -> {
        });
        // Made once when the form is built, so every tap of Send on this form carries the same
        // key.
        String requestKey = team.uuid();
        send.setOnClickListener(view -> team.save(send, status, "mobile/requests",
            DralevikApi.object("kind", TeamScreen.pick(kind).toLowerCase(Locale.ROOT),
                "note", AppUi.value(note), "requestKey", requestKey), result -> requests()));
        ui.add(page, send, 9);
        team.show(page, "account", this::requests);
    }

    /**
     * Owner roster: one card per vehicle with driver, cover and photo actions, plus links to the
     * vehicle and driver application lists.
     */
    void roster() {
        LinearLayout page = team.page("Your vehicles", null);
        TextView status = team.note(page, "Loading your roster…");
        team.show(page, "fleet", null);
        team.get(page, status, "mobile/owner-roster", object -> {
            ui.add(page, ui.button("Apply to add a vehicle", false,
                () -> applications("owner", true)), 7);
            ui.add(page, ui.button("Apply to add a driver", false,
                () -> applications("owner-driver", false)), 7);
            List<JSONObject> vehicles = TeamScreen.rows(object, "vehicles");
            List<JSONObject> drivers = TeamScreen.rows(object, "drivers");
            JSONObject owner = object.optJSONObject("owner");
            // Driving actions need both driving access and an owner record in the response.
            boolean driver = team.ownDrivingAccess() && owner != null;
            // Counts vehicles that list the owner as usual driver; the card label below depends on
            // this count.
            long driven = vehicles.stream().filter(vehicle -> owner != null
                && owner.optString("id").equals(vehicle.optString("usualDriverId")))
                .count();
            if (vehicles.isEmpty()) {
                ui.line(page, "Approved vehicles will appear here.");
            }
            for (JSONObject vehicle : vehicles) {
                LinearLayout card = ui.card();
                String id = vehicle.optString("id");
                ui.add(card, ui.heading(vehicle.optString("name"), 19), 0);
                // Make is shown only when the key is present, not JSON null and not empty.
                if (!vehicle.isNull("make") && !vehicle.optString("make").isEmpty()) {
                    ui.line(card, "Make · " + vehicle.optString("make"));
                }
                ui.line(card, vehicle.optString("model"));
                ui.line(card, "Usual driver · "
                    + text(vehicle, "usualDriver", "Unassigned"));
                // The owner sees You drive this vehicle only when they drive exactly this one
                // vehicle. If they are usual driver of two, driven is 2, and both cards show the
                // button instead.
                if (driver) {
                    if (owner.optString("id").equals(vehicle.optString("usualDriverId"))
                        && driven == 1) {
                        ui.line(card, "You drive this vehicle");
                    } else {
                        ui.add(card, ui.button("Drive this vehicle", false, () -> team.confirm(
                            "Change your driving vehicle",
                            "You will be the usual driver of "
                                + vehicle.optString("name")
                                + ". Assign a driver to your previous vehicle.",
                            "Drive this vehicle", () -> team.save(null, status,
                                "mobile/owner-roster", DralevikApi.object(
                                    "action", "drive-vehicle", "vehicleId", id,
                                    "version", vehicle.optInt("version"),
                                    "ownerVersion", owner.optInt("version")),
                                result -> roster()))), 8);
                    }
                }
                // Fleet access controls every change to the roster on these cards: photos, driver
                // changes, removals and answers to requests.
                if (team.ownFleetAccess()) {
                    addPhotoEditor(card, id);
                }
                if (team.ownFleetAccess() && !drivers.isEmpty()) {
                    ui.add(card, ui.button("Change usual driver", false,
                        () -> rosterForm(vehicle, drivers, false)), 8);
                    ui.add(card, ui.button("Schedule a cover driver", false,
                        () -> rosterForm(vehicle, drivers, true)), 8);
                }
                if (team.ownFleetAccess() && !vehicle.isNull("usualDriverId")) {
                    ui.add(card, ui.button("Remove permanent driver", false,
                        () -> team.confirm("Remove permanent driver",
                            "Remove this driver from " + vehicle.optString("name") + "?",
                            "Remove", () -> team.save(null, status, "mobile/owner-roster",
                                DralevikApi.object("action", "remove-usual", "vehicleId", id,
                                    "version", vehicle.optInt("version")),
                                result -> roster()))), 7);
                }
                // Requests and cover rows come as flat lists and are matched to this card by
                // vehicleId, so each card scans them in full.
                for (JSONObject request : TeamScreen.rows(object, "requests")) {
                    if (!id.equals(request.optString("vehicleId"))) {
                        continue;
                    }
                    ui.line(card, "Dispatch requests a change · " + request.optString("note"));
                    if (team.ownFleetAccess()) {
                        for (String next : Arrays.asList("reviewed", "declined")) {
                            ui.add(card, ui.button("reviewed".equals(next)
                                    ? "Mark reviewed" : "Decline", false,
                                () -> team.save(null, status, "mobile/owner-roster",
                                    DralevikApi.object("action", "answer-request",
                                        "requestId", request.optString("id"), "status", next),
                                    result -> roster())), 6);
                        }
                    }
                }
                for (JSONObject cover : TeamScreen.rows(object, "cover")) {
                    if (!id.equals(cover.optString("vehicleId"))) {
                        continue;
                    }
                    ui.line(card, cover.optString("driver") + " · "
                        + cover.optString("beginsOn") + " to "
                        + cover.optString("endsOn"));
                    if (team.ownFleetAccess()) {
                        ui.add(card, ui.button("Remove cover", false, () -> team.confirm(
                            "Remove cover", "Cancel this scheduled replacement?",
                            "Remove", () -> team.save(null, status, "mobile/owner-roster",
                                DralevikApi.object("action", "remove-cover",
                                    "vehicleId", id, "coverId", cover.optString("id")),
                                result -> roster()))), 7);
                    }
                }
                ui.add(page, card, 9);
            }
            // Added once after all cards; on success team.enter runs instead of reloading the
            // roster, since driver access ends.
            if (driver) {
                ui.add(page, ui.button("Retire from driving", false, () -> team.confirm(
                    "Continue as fleet owner?",
                    "You will keep your vehicles, accounts and trip history. "
                        + "Your driver access will end. Assign drivers for future "
                        + "trips.",
                    "Retire from driving", () -> team.save(null, status,
                        "mobile/owner-roster", DralevikApi.object("action",
                            "retire-driving", "ownerVersion",
                            owner.optInt("version")),
                        result -> team.enter()))), 12);
            }
        });
    }

    /**
     * Adds a button that, when tapped, hides itself and lets ProfilePhotos build the photo editor
     * inside the given card.
     */
    private void addPhotoEditor(LinearLayout view, String vehicleId) {
        Button open = ui.button("Vehicle photo", false, () -> {
        });
        ui.add(view, open, 7);
        // The listener is set after creation because the lambda has to hide this same button.
        open.setOnClickListener(clicked -> {
            open.setVisibility(View.GONE);
            ProfilePhotos.vehicle(app, view, vehicleId);
        });
    }

    /**
     * Office screen that sends driver-change requests to owners and blocks or allows drivers for
     * new dispatch.
     */
    void officeRoster() {
        LinearLayout page = team.page("Driver changes & blocks", team::workspaceMenu);
        TextView status = team.note(page, "Loading roster…");
        team.show(page, "account", team::workspaceMenu);
        team.get(page, status, "mobile/office/roster-changes", object -> {
            List<JSONObject> vehicles = TeamScreen.rows(object, "vehicles");
            List<JSONObject> drivers = TeamScreen.rows(object, "drivers");
            if (!vehicles.isEmpty()) {
                List<String> labels = new ArrayList<>();
                for (JSONObject vehicle : vehicles) {
                    labels.add(vehicle.optString("name") + " · "
                        + vehicle.optString("owner"));
                }
                // The picker position indexes vehicles directly, because labels were built in the
                // same order.
                Spinner choice = team.picker(page, "Owner's vehicle", labels);
                EditText note = ui.edit("Requested change",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 500);
                ui.field(page, "Request a driver change", note);
                // One key per page load, so repeated sends before a reload carry the same key.
                String requestKey = UUID.randomUUID().toString();
                ui.add(page, ui.button("Send request to owner", true, () -> team.save(null,
                    status, "mobile/office/roster-changes",
                    DralevikApi.object("action", "request", "vehicleId",
                        vehicles.get(choice.getSelectedItemPosition()).optString("id"),
                        "note", AppUi.value(note), "requestKey", requestKey),
                    result -> officeRoster())), 6);
            }
            if (!drivers.isEmpty()) {
                List<String> labels = new ArrayList<>();
                for (JSONObject driver : drivers) {
                    // Only a held value of exactly 1 is marked Blocked; the toggle below treats
                    // only 0 as unblocked.
                    labels.add(driver.optString("name")
                        + (driver.optInt("held") == 1 ? " · Blocked" : ""));
                }
                Spinner choice = team.picker(page, "Driver availability", labels);
                EditText note = ui.edit("Reason",
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 500);
                ui.field(page, "Reason for changing dispatch availability", note);
                ui.add(page, ui.button("Change dispatch availability", false, () -> {
                    JSONObject driver = drivers.get(choice.getSelectedItemPosition());
                    // The action toggles the current state: held 0 sends held true, and any other
                    // value sends held false to allow dispatch again.
                    boolean block = driver.optInt("held") == 0;
                    String actionName = block
                        ? "Block new dispatch" : "Allow new dispatch";
                    team.confirm(actionName, driver.optString("name"), actionName,
                        () -> team.save(null, status, "mobile/office/roster-changes",
                            DralevikApi.object("action", "driving-hold",
                                "driverId", driver.optString("id"), "held", block,
                                "version", driver.optInt("version"),
                                "note", AppUi.value(note)), result -> officeRoster()));
                }), 6);
            }
            // Conflicts and requests are shown as text lines only, with no actions.
            for (JSONObject conflict : TeamScreen.rows(object, "conflicts")) {
                ui.line(page, "Needs replacement · " + conflict.optString("reference") + " · "
                    + conflict.optString("date") + " · "
                    + conflict.optString("driver"));
            }
            for (JSONObject request : TeamScreen.rows(object, "requests")) {
                ui.line(page, request.optString("vehicle") + " · "
                    + request.optString("note") + " · " + request.optString("status"));
            }
        });
    }

    /**
     * Office list of vehicles; every card gets the photo editor, with no fleet-access check.
     */
    void officeVehicles() {
        LinearLayout page = team.page("Vehicle photos", team::workspaceMenu);
        TextView status = team.note(page, "Loading vehicles…");
        team.show(page, "account", team::workspaceMenu);
        team.get(page, status, "mobile/office/vehicles", object -> {
            List<JSONObject> vehicles = TeamScreen.rows(object, "vehicles");
            if (vehicles.isEmpty()) {
                status.setText("No vehicles available.");
            }
            for (JSONObject vehicle : vehicles) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(vehicle.optString("name"), 18), 0);
                if (!vehicle.isNull("make") && !vehicle.optString("make").isEmpty()) {
                    ui.line(card, "Make · " + vehicle.optString("make"));
                }
                ui.line(card, vehicle.optString("model"));
                addPhotoEditor(card, vehicle.optString("id"));
                ui.add(page, card, 8);
            }
        });
    }

    /**
     * Form for setting the usual driver or, when cover is true, scheduling a cover driver for a
     * date range.
     */
    private void rosterForm(JSONObject vehicle, List<JSONObject> drivers, boolean cover) {
        LinearLayout page = team.page(cover
            ? "Schedule a cover driver" : "Choose the usual driver", this::roster);
        ui.line(page, vehicle.optString("name") + " · " + vehicle.optString("model"));
        List<String> labels = new ArrayList<>();
        for (JSONObject driver : drivers) {
            labels.add(driver.optString("name"));
        }
        Spinner choice = team.picker(page, "Approved driver", labels);
        // The date buttons exist only in cover mode and are read only under the same flag below.
        Button beginning = cover ? team.dateField(page, "Start date", TeamScreen.today()) : null;
        Button ending = cover ? team.dateField(page, "End date", TeamScreen.today()) : null;
        TextView status = team.note(page, "");
        Button save = ui.button("Save driver", true, () -> {
        });
        save.setOnClickListener(view -> {
            JSONObject body = DralevikApi.object("action", cover ? "cover" : "usual-driver",
                "vehicleId", vehicle.optString("id"),
                "version", vehicle.optInt("version"),
                "driverId", drivers.get(choice.getSelectedItemPosition()).optString("id"));
            // JSONObject.put declares a checked JSONException, so a failure is shown in the status
            // note and nothing is sent.
            try {
                if (cover) {
                    body.put("beginsOn", beginning.getText().toString())
                        .put("endsOn", ending.getText().toString());
                }
            } catch (Exception error) {
                status.setText(MainActivity.message(error));
                return;
            }
            team.save(save, status, "mobile/owner-roster", body, result -> roster());
        });
        ui.add(page, save, 9);
        team.show(page, "fleet", this::roster);
    }

    /**
     * Entry point for the user's own account application.
     */
    void application() {
        applications("customer", false);
    }

    /**
     * kind and vehicle choose the list: owner with vehicle true lists vehicle applications,
     * owner-driver lists driver applications, customer lists the account application.
     */
    private void applications(String kind, boolean vehicle) {
        boolean driver = "owner-driver".equals(kind);
        Runnable back = driver || vehicle ? this::roster : team::enter;
        String title = driver ? "Driver applications"
            : vehicle ? "Vehicle applications" : "Roadwise application";
        LinearLayout page = team.page(title, back);
        TextView status = team.note(page, "Loading applications…");
        team.show(page, driver || vehicle ? "fleet" : "account", back);
        String path = "registration/" + kind;
        team.get(page, status, path, object -> {
            // An approved account application hides the list and offers only the access check; the
            // fleet lists ignore approval.
            if (object.optBoolean("approved") && !driver && !vehicle) {
                ui.line(page, "Your account has been approved.");
                ui.add(page, ui.button("Check access", true, team::enter), 8);
                return;
            }
            boolean pending = false;
            for (JSONObject request : TeamScreen.rows(object, "applications")) {
                JSONObject body = request.optJSONObject("body");
                // && binds tighter than ||, so a row is skipped when it has no body, or when it is
                // an owner application whose additionalVehicle flag differs from vehicle.
                if (body == null || "owner".equals(kind)
                    && body.optBoolean("additionalVehicle") != vehicle) {
                    continue;
                }
                String value = request.optString("status");
                pending |= "draft".equals(value) || "pending".equals(value);
                applicationCard(page, request, status, () -> applications(kind, vehicle));
            }
            // New applications are blocked while one is in draft or pending, except driver
            // applications, which can always start another.
            if (!pending || driver) {
                ui.add(page, ui.button("Start application", true,
                    () -> applicationForm(kind, vehicle, object)), 10);
            }
        });
    }

    /**
     * Adds a card for one application; only drafts get upload, submit and discard actions.
     */
    private void applicationCard(LinearLayout page, JSONObject request,
            TextView status, Runnable refresh) {
        JSONObject body = request.optJSONObject("body");
        String value = request.optString("status");
        String id = request.optString("id");
        // Cards with no body, or with an id that fails validId, are left out because the id builds
        // the request paths.
        if (body == null || !TeamTrips.validId(id)) {
            return;
        }
        String path = "registration/requests/" + id;
        LinearLayout card = ui.card();
        ui.add(card, ui.heading(body.optString("name"), 18), 0);
        ui.line(card, "pending".equals(value)
            ? "Awaiting Roadwise approval" : TeamScreen.human(value));
        if (!request.isNull("reviewNote")) {
            ui.line(card, request.optString("reviewNote"));
        }
        if ("draft".equals(value)) {
            JSONArray requirements = request.optJSONArray("requiredDocuments");
            List<JSONObject> uploaded = TeamScreen.rows(request, "documents");
            // ready starts true only when requirements exist, and each known requirement without
            // an upload clears it. With licence and registration required and only licence
            // uploaded, ready ends false and Submit stays disabled.
            boolean ready = requirements != null;
            if (requirements != null) {
                for (int index = 0; index < requirements.length(); index++) {
                    String kind = requirements.optString(index);
                    // Unknown requirement kinds get no button and do not affect ready.
                    if (!kind.matches("licence|registration|company|authorization")) {
                        continue;
                    }
                    boolean has = uploaded.stream().anyMatch(document ->
                        kind.equals(document.optString("kind")));
                    ready &= has;
                    String label = "licence".equals(kind) ? "Driving licence"
                        : "registration".equals(kind) ? "Vehicle registration certificate"
                        : "company".equals(kind) ? "Company document" : "Authorization document";
                    ui.add(card, ui.button((has ? "Replace " : "Upload ")
                        + label.toLowerCase(Locale.ROOT), false, () -> document(
                        path + "/documents/" + kind, Collections.emptyMap(),
                        status, refresh)), 7);
                }
            }
            Button submit = ui.button("Submit for approval", true, () -> {
            });
            submit.setEnabled(ready);
            // Submit sends an empty JSON object; the server already holds the draft and its
            // documents.
            submit.setOnClickListener(view -> team.save(submit, status,
                path + "/submit", new JSONObject(), result -> refresh.run()));
            ui.add(card, submit, 7);
            ui.add(card, ui.button("Discard draft", false, () -> team.confirm(
                "Discard application draft",
                "Remove this draft and its uploaded documents?", "Discard",
                () -> team.save(null, status, path + "/withdraw",
                    new JSONObject(), result -> refresh.run()))), 7);
        }
        ui.add(page, card, 8);
    }

    /**
     * owner is true for owner applications and adds the vehicle fields. driver
     * adds driver, vehicle and trip fields.
     */
    private void applicationForm(String kind, boolean vehicle, JSONObject context) {
        // kind picks the field sets; vehicle is passed back to applications() and recorded as
        // additionalVehicle.
        boolean owner = "owner".equals(kind);
        boolean driver = "owner-driver".equals(kind);
        Runnable back = () -> applications(kind, vehicle);
        LinearLayout page = team.page(driver ? "Add a driver"
            : vehicle ? "Add a vehicle" : "Apply for Roadwise access",
            back);
        EditText name = team.edit(page, driver ? "Driver’s full name" : "Full name",
            "Name", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 100);
        EditText phone = team.edit(page, "Contact number", "+91",
            InputType.TYPE_CLASS_PHONE, 24);
        List<JSONObject> vehicles = TeamScreen.rows(context, "vehicles");
        // A driver application needs a vehicle to attach to, so without one the page shows only
        // the notice and returns.
        if (driver && vehicles.isEmpty()) {
            ui.line(page, "Add and verify a vehicle before applying for a driver.");
            team.show(page, "fleet", back);
            return;
        }
        // tripIds runs parallel to the trip labels: index 0 is an empty id for future trips, so
        // choosing Add for future trips sends bookingId "".
        List<String> tripIds = new ArrayList<>();
        EditText email = null;
        Spinner fleetVehicle = null;
        Spinner trip = null;
        EditText reason = null;
        // Created for every form so the click lambda can capture it; it is shown and read only for
        // driver applications.
        CheckBox consent = new CheckBox(app);
        if (driver) {
            email = team.edit(page, "Driver’s sign-in email", "Email",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                254);
            List<String> labels = new ArrayList<>();
            for (JSONObject item : vehicles) {
                labels.add(item.optString("name") + " · " + item.optString("model"));
            }
            fleetVehicle = team.picker(page, "Your vehicle", labels);
            labels = new ArrayList<>();
            labels.add("Add for future trips");
            tripIds.add("");
            for (JSONObject item : TeamScreen.rows(context, "trips")) {
                labels.add(item.optString("reference") + " · "
                    + item.optString("date"));
                tripIds.add(item.optString("id"));
            }
            trip = team.picker(page, "Replace driver on a trip", labels);
            reason = team.edit(page, "Reason", "Example: usual driver on leave",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 500);
            consent.setText("The driver gave permission to share their details with Roadwise.");
            ui.add(page, consent, 7);
        }
        // Owner-only fields stay null for other kinds and are read only under the owner flag.
        EditText registration = owner
            ? team.edit(page, "Vehicle registration", "Registration number",
                InputType.TYPE_CLASS_TEXT
                    | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 20) : null;
        EditText make = owner ? team.edit(page, "Vehicle make (optional)",
            "e.g. Toyota", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80) : null;
        EditText model = owner ? team.edit(page, "Model",
            "Vehicle model", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80) : null;
        Spinner type = owner ? team.picker(page, "Category",
            strings(context.optJSONArray("vehicleTypes"))) : null;
        Spinner city = owner ? team.picker(page, "Home city",
            strings(context.optJSONArray("cities"))) : null;
        CheckBox drive = new CheckBox(app);
        // The box is shown for a first owner application, or for an extra vehicle when the server
        // allows it; if hidden it stays unchecked, so drives is sent as false.
        if (owner && (!vehicle || context.optBoolean("canDriveAdditional"))) {
            drive.setText("I drive this vehicle");
            ui.add(page, drive, 7);
        }
        EditText licence = team.edit(page, "Driving licence number",
            owner ? "Required if you drive" : "Licence number",
            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80);
        TextView status = team.note(page, "");
        Button continueButton = ui.button("Continue to documents", true, () -> {
        });
        // One key per form, sent as the body's id, so repeated taps of Continue describe the same
        // application.
        String requestKey = team.uuid();
        // Copies that can be captured, because Java lambdas need effectively final locals and
        // these were assigned after being declared null.
        EditText finalEmail = email;
        Spinner finalVehicle = fleetVehicle;
        Spinner finalTrip = trip;
        EditText finalReason = reason;
        continueButton.setOnClickListener(view -> {
            try {
                JSONObject body = DralevikApi.object("id", requestKey,
                    "name", AppUi.value(name),
                    "phone", AppUi.value(phone),
                    "licence", AppUi.value(licence));
                if (owner) {
                    body.put("drives", drive.isChecked())
                        .put("registration", AppUi.value(registration))
                        .put("make", AppUi.value(make))
                        .put("model", AppUi.value(model))
                        .put("vehicleType", TeamScreen.pick(type))
                        .put("city", TeamScreen.pick(city))
                        .put("additionalVehicle", vehicle);
                }
                if (driver) {
                    body.put("vehicleId", vehicles.get(finalVehicle.getSelectedItemPosition())
                            .optString("id"))
                        .put("bookingId", tripIds.get(finalTrip.getSelectedItemPosition()))
                        .put("driverEmail", AppUi.value(finalEmail))
                        .put("reason", AppUi.value(finalReason))
                        .put("consent", consent.isChecked());
                }
                // On success the form returns to the matching application list, where the draft
                // card offers the document uploads.
                team.save(continueButton, status, "registration/" + kind, body,
                    result -> back.run());
            } catch (Exception error) {
                status.setText(MainActivity.message(error));
            }
        });
        ui.add(page, continueButton, 10);
        team.show(page, driver || vehicle ? "fleet" : "account", back);
    }

    /**
     * Picks a file, checks its type, uploads it to path with the extra headers, and runs refresh
     * only if the screen is still showing.
     */
    void document(String path, Map<String, String> headers, TextView status,
            Runnable refresh) {
        app.chooseFile(DOCUMENTS, uri -> {
            String type = app.getContentResolver().getType(uri);
            // The resolver may report null or another type; contains then returns false and the
            // upload stops with a message.
            if (!Arrays.asList(DOCUMENTS).contains(type)) {
                status.setText("Choose a PDF, JPG, PNG or WebP document.");
                return;
            }
            status.setText("Uploading document…");
            app.async(() -> app.api.upload(path, type,
                app.readFile(uri, 5 * 1024 * 1024), headers), result -> {
                // When the status note is no longer attached, the user has moved on, so the old
                // screen is not rebuilt.
                if (status.isAttachedToWindow()) {
                    refresh.run();
                }
            }, error -> team.fail(status, status, error));
        });
    }

    /**
     * Turns a JSON array into strings for pickers; a null array yields an empty list, and each
     * item goes through optString.
     */
    static List<String> strings(JSONArray values) {
        List<String> out = new ArrayList<>();
        if (values != null) {
            for (int index = 0; index < values.length(); index++) {
                out.add(values.optString(index));
            }
        }
        return out;
    }

    /**
     * Returns fallback for a missing key or JSON null, so a null usualDriver shows Unassigned
     * instead of the text null.
     */
    private static String text(JSONObject object, String key, String fallback) {
        return object.isNull(key) ? fallback : object.optString(key, fallback);
    }
}
