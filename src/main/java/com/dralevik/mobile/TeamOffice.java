/*
 * Builds the office screens of the team app: a dashboard, a dispatch view with a driver filter and
 * trip list, a directory search with customer and partner profiles, partner access and payout
 * controls, corporate payment terms, finance and GST reports, and staff accounts. Entry methods
 * such as dashboard, dispatch, directory and staff ask the owning TeamScreen for a page, show it,
 * and fill it from the callbacks of screen.get. After a successful screen.save, the page is
 * usually rebuilt by calling an entry method again. Payout changes go through verifyPayout, which
 * sends one payload twice: first to request an SMS challenge, then with the challenge and the
 * six-digit code. Permission checks on the screen decide which sections and buttons appear, and
 * the driver status filter is the only mutable field.
 */
package com.dralevik.mobile;

import android.app.AlertDialog;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Office screens: dashboard, dispatch, directory, finance reports and staff access. */
final class TeamOffice {
    private final TeamScreen screen;
    private final MainActivity app;
    private final AppUi ui;
    /**
     * Driver filter for the dispatch map: "all", "online", or a status value compared with each
     * driver's status. It is a field, so the choice survives when dispatch() rebuilds the page.
     */
    private String fleetFilter = "all";

    /**
     * Takes the activity and the UI helper from the owning screen, so every page built here uses
     * the same ones.
     */
    TeamOffice(TeamScreen owner) {
        screen = owner;
        app = owner.app;
        ui = owner.ui;
    }

    /**
     * Each section is added only when its permission check passes, and the office menu entry is
     * always added. After the page is shown, dashboard itself is passed as the callback for the
     * desk-overview resource watch.
     */
    void dashboard() {
        LinearLayout page = screen.page("Dashboard", null);
        if (screen.allowed("dispatch")) addDashboardCounts(page);
        if (screen.allowedTrips()) {
            screen.addMenu(page, "calendar", "Upcoming bookings", screen.trips::bookings);
        }
        if (screen.allowed("finance")) {
            screen.addMenu(page, "wallet", "Finance reports", () -> reports(false));
        }
        if (screen.allowed("gst")) screen.addMenu(page, "list", "GST and invoices", () -> reports(true));
        screen.addMenu(page, "menu", "Office menu", screen.officeNavigation::menu);
        screen.show(page, "dashboard", null);
        app.inbox.watchResource(page, this::dashboard, "mobile/desk-overview");
    }

    private void addDashboardCounts(LinearLayout page) {
        final TextView[] note = new TextView[1];
        note[0] = screen.note(page, "Loading dispatch counts…");
        // Pickups today, running and enquiries come from the counts object, while tomorrow's
        // pickups come from the top level of the response, with a dash as the fallback. The
        // response is also handed to the inbox under the same resource name that dashboard()
        // watches.
        screen.get(page, note[0], "mobile/desk-overview", object -> {
            app.inbox.receivedResource(page, "mobile/desk-overview", object);
            // The loading note is removed as soon as data arrives, and if counts is missing
            // nothing else is added.
            page.removeView(note[0]);
            JSONObject counts = object.optJSONObject("counts");
            if (counts != null) {
                LinearLayout row = ui.row();
                ui.wide(row, metric("Pickups today", counts.optString("pickups")), 0);
                ui.wide(row, metric(
                        "Pickups tomorrow", object.optString("tomorrowPickups", "—")), 7);
                ui.add(page, row, 0);
                LinearLayout lower = ui.row();
                ui.wide(lower, metric("Running", counts.optString("running")), 0);
                LinearLayout enquiries = metric("Enquiries",
                        counts.optString("enquiries"));
                // Enquiries is the only tappable metric. It is made focusable, and its content
                // description includes the count so that screen readers announce it as an action.
                enquiries.setOnClickListener(view -> screen.trips.enquiries());
                enquiries.setFocusable(true);
                enquiries.setContentDescription("Open enquiries, "
                        + counts.optString("enquiries"));
                ui.wide(lower, enquiries, 7);
                ui.add(page, lower, 7);
                JSONObject money = object.optJSONObject("money");
                // The payments card needs appliedPaise to appear, and every other line is added
                // only when its key is present. A money object holding only appliedPaise gives a
                // card with a single line.
                if (money != null && money.has("appliedPaise")) {
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading("Customer payments", 18), 0);
                    String[][] rows = {{"Gross received", "grossReceivedPaise"},
                            {"Applied to trips", "appliedPaise"},
                            {"Under review", "underReviewPaise"},
                            {"Refund due", "refundDuePaise"},
                            {"Returned", "returnedPaise"},
                            {"Credited to wallet", "walletCreditPaise"}};
                    for (String[] r : rows) {
                        if (money.has(r[1])) {
                            ui.line(card, r[0] + "  " + AppUi.money(money.optLong(r[1])));
                        }
                    }
                    ui.add(page, card, 10);
                }
            }
        });
    }

    void dispatch() {
        LinearLayout page = screen.page("Dispatch", null);
        // Only team managers see the assignment toggle. Its label shows the current state, and a
        // tap sends the opposite value with the revision from the response, then rebuilds the
        // whole dispatch page.
        if (screen.managesTeam()) {
            final TextView[] automatic = new TextView[1];
            automatic[0] = screen.note(page, "Loading assignment setting…");
            screen.get(page, automatic[0], "mobile/dispatch/setting", object -> {
                boolean automaticOn = object.optBoolean("autoAssign");
                // The button starts with an empty action because the real listener needs the
                // toggle variable, which cannot be named inside its own initializer. The
                // setOnClickListener call that follows replaces that action.
                Button toggle = ui.button("Automatic driver assignment "
                        + (automaticOn ? "on" : "off"), false, () -> { });
                toggle.setOnClickListener(view -> screen.save(toggle, automatic[0],
                        "mobile/dispatch/setting", DralevikApi.object(
                                "revision", object.optInt("revision"), "autoAssign", !automaticOn),
                        changed -> dispatch()));
                ui.add(page, toggle, 8);
            });
        }
        // Headings and empty columns are shown first. The driver request and the trip request each
        // fill only their own column.
        final LinearLayout drivers = ui.column();
        final LinearLayout trips = ui.column();
        ui.add(page, ui.heading("Driver map", 22), 15);
        ui.add(page, drivers, 0);
        ui.add(page, ui.heading("Scheduled and running", 20), 16);
        ui.add(page, trips, 0);
        screen.show(page, "dispatch", null);
        app.inbox.watch(page, this::dispatch);
        final TextView[] driverNote = new TextView[1];
        driverNote[0] = screen.note(drivers, "Loading driver status…");
        screen.get(drivers, driverNote[0], "mobile/dispatch/drivers", object ->
                showDrivers(drivers, TeamScreen.rows(object, "drivers")));
        final TextView[] tripNote = new TextView[1];
        tripNote[0] = screen.note(trips, "Loading trips…");
        // At most ten trips are listed. The link to the full list appears when more than ten rows
        // came back or the response sets hasMore, so ten rows with hasMore true still get the
        // link.
        screen.get(trips, tripNote[0],
                "mobile/trips?status=active&view=dispatch", object -> {
            List<JSONObject> rows = TeamScreen.rows(object, "trips");
            if (rows.isEmpty()) tripNote[0].setText("No scheduled or running trips.");
            int limit = Math.min(10, rows.size());
            for (int i = 0; i < limit; i++) screen.trips.addTrip(trips, rows.get(i));
            if (rows.size() > 10 || object.optBoolean("hasMore")) {
                ui.add(trips, ui.button("Open all trips", false,
                        screen.trips::list), 8);
            }
        });
    }

    /**
     * Builds a card with a 26 by 3 dp teal accent bar that is hidden from accessibility, then the
     * title in muted text and the value as a large heading. Callers pass the value already
     * formatted as text.
     */
    private LinearLayout metric(String title, String value) {
        LinearLayout card = ui.card();
        View accent = new View(app);
        accent.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        accent.setBackground(ui.rounded(AppUi.TEAL, 0, 2));
        card.addView(accent, new LinearLayout.LayoutParams(
                ui.dp(26), ui.dp(3)));
        ui.add(card, ui.text(title, 14, AppUi.MUTED, true), 8);
        ui.add(card, ui.heading(value, 25), 4);
        return card;
    }

    /**
     * Clears and redraws the driver section from the full list it was given, so changing the
     * filter re-filters the same rows without a new request.
     */
    private void showDrivers(LinearLayout page, List<JSONObject> all) {
        page.removeAllViews();
        String title = "all".equals(fleetFilter) ? "All drivers"
                : "online".equals(fleetFilter) ? "Online drivers"
                : FleetMap.stateLabel(fleetFilter);
        ui.add(page, ui.button(title + " · Filter", false, () -> {
            String[] filters = {"all", "online", "free", "on_trip", "leave", "reserved"};
            String[] labels = {"All drivers", "Online", "Free", "On trip", "On leave", "Reserved"};
            new AlertDialog.Builder(app).setTitle("Driver status")
                    .setItems(labels, (filterDialog, index) -> {
                        // The filter and label arrays are index-aligned. The tapped index picks
                        // the filter value, and the section is redrawn with the same unfiltered
                        // list.
                        fleetFilter = filters[index];
                        showDrivers(page, all);
                    }).show();
        }), 8);
        List<JSONObject> rows = new ArrayList<>();
        int sharing = 0;
        // For "online" the driver's online flag decides. For any other filter except "all", the
        // status string must equal the filter. Among the included drivers, only those with a
        // location object count as sharing.
        for (JSONObject row : all) {
            boolean include = "all".equals(fleetFilter)
                    || (!"online".equals(fleetFilter)
                    ? fleetFilter.equals(row.optString("status"))
                    : row.optBoolean("online"));
            if (!include) continue;
            rows.add(row);
            if (row.optJSONObject("location") != null) sharing++;
        }
        // Tapping a driver on the map opens the partner profile when booking is allowed. Otherwise
        // it only shows a toast with the driver's name and status label.
        FleetMap.add(app, page, rows, row -> {
            if (screen.canBook()) profile("partner", row.optString("id"));
            else app.toast(row.optString("name") + " · "
                    + FleetMap.stateLabel(row.optString("status")));
        });
        ui.line(page, sharing + " sharing locations · " + rows.size()
                + " drivers shown");
        if (rows.isEmpty()) ui.line(page, "No drivers match this status.");
        LinearLayout list = ui.column();
        ui.add(page, list, 4);
        driverRows(list, rows, 0);
    }

    /**
     * Adds up to twelve rows starting at offset, then a "Show more drivers" button that removes
     * itself and appends the next twelve to the same parent. With 30 rows this gives rows 0–11 and
     * a button, then rows 12–23 and a button, then rows 24–29 and no button, because 30 is not
     * more than the limit of 30.
     */
    private void driverRows(LinearLayout parent, List<JSONObject> rows, int offset) {
        int limit = Math.min(rows.size(), offset + 12);
        for (int i = offset; i < limit; i++) {
            JSONObject row = rows.get(i);
            String subtitle = FleetMap.stateLabel(row.optString("status"))
                    + (row.optBoolean("online") ? " · Online" : " · Offline");
            ui.add(parent, ui.iconLabel("user", row.optString("name"), subtitle,
                    screen.canBook() ? () -> profile("partner", row.optString("id")) : null), 6);
        }
        if (rows.size() > limit) {
            final Button[] button = new Button[1];
            button[0] = ui.button("Show more drivers", false, () -> { });
            button[0].setOnClickListener(view -> {
                parent.removeView(button[0]);
                driverRows(parent, rows, offset + 12);
            });
            ui.add(parent, button[0], 8);
        }
    }

    void directory() {
        // Builds nothing unless the user can book.
        if (!screen.canBook()) return;
        LinearLayout page = screen.page("Search Dralevik", screen::workspaceMenu);
        EditText query = screen.edit(page, "Customer phone, driver or owner name or ID",
                "Search directory", InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80);
        TextView status = screen.note(page, "Enter a phone number, partner name or ID.");
        LinearLayout results = ui.column();
        ui.add(page, results, 5);
        final Handler handler = new Handler(Looper.getMainLooper());
        final Runnable[] search = new Runnable[1];
        final int[] version = {0};
        // Debounced search; only the latest request's results are shown.
        ui.changed(query, () -> {
            // Each keystroke cancels the pending search and takes a new request number. Suppose
            // "ab" is typed and then "abc" within 290 ms: the first search is cancelled. If it had
            // already been sent, its reply compares request 1 with version 2 and is dropped.
            if (search[0] != null) handler.removeCallbacks(search[0]);
            String q = AppUi.value(query);
            final int request = ++version[0];
            results.removeAllViews();
            // Fewer than two characters clears the results and still raises the version, so any
            // reply already in flight is ignored.
            if (q.length() < 2) {
                status.setText("Enter at least two characters.");
                return;
            }
            status.setText("Searching Dralevik…");
            search[0] = () -> {
                // The page may have been replaced during the delay or while the request ran, so
                // both the timer and the reply check that it is still attached.
                if (!page.isAttachedToWindow()) return;
                app.async(() -> app.api.get(
                        "mobile/office/directory?q=" + Uri.encode(q)), object -> {
                    if (!page.isAttachedToWindow() || request != version[0]) return;
                    List<JSONObject> rows = TeamScreen.rows(object, "results");
                    status.setText(rows.isEmpty() ? "No matching records." : "");
                    for (JSONObject row : rows) {
                        String kind = row.optString("kind");
                        ui.add(results, ui.iconLabel("user", row.optString("name"),
                                "customer".equals(kind) ? row.optString("phone")
                                        : TeamScreen.human(kind), () -> profile(
                                        "customer".equals(kind) ? "customer" : "partner",
                                        row.optString("id"))), 7);
                    }
                }, error -> {
                    // Errors from superseded requests are ignored too, so an old failure cannot
                    // overwrite the status of a newer search.
                    if (request == version[0]) screen.fail(page, status, error);
                });
            };
            handler.postDelayed(search[0], 290);
        });
        screen.show(page, "dispatch", screen::workspaceMenu);
        app.focus(query);
    }

    /**
     * Opens a profile at page zero of both the past and upcoming trip lists.
     */
    void profile(String type, String id) {
        profile(type, id, 0, 0);
    }

    private void profile(String type, String id, int past, int upcoming) {
        boolean customer = "customer".equals(type);
        // Nothing is shown unless booking is allowed and the id is valid. A customer id must be a
        // plus sign followed by 8 to 15 digits with a nonzero first digit, and a partner id must
        // pass TeamTrips.validId. Invalid input returns silently and leaves the current screen in
        // place.
        if (!screen.canBook()
                || (customer ? !id.matches("\\+[1-9][0-9]{7,14}")
                        : !TeamTrips.validId(id))) return;
        String path = "mobile/office/directory/" + type + "/" + Uri.encode(id);
        LinearLayout page = screen.page(customer ? "Customer profile" : "Partner profile",
                this::directory);
        TextView note = screen.note(page, "Loading profile…");
        screen.show(page, "dispatch", this::directory);
        // Only customer profiles are paged. The past and upcoming page numbers go in the query,
        // and partner paths have no query.
        screen.get(page, note, path + (customer
                ? "?pastPage=" + past + "&upcomingPage=" + upcoming : ""),
                object -> {
            ui.add(page, ui.heading(object.optString("name"), 22), 8);
            ui.line(page, object.optString("phone"));
            if (!object.isNull("email")) ui.line(page, object.optString("email"));
            if (customer) {
                ui.add(page, ui.button("New trip for this customer", true,
                        () -> app.newTripFor(object)), 12);
                profileTrips(page, object, "upcoming", "Upcoming trips",
                        object.optBoolean("hasMoreUpcoming"), () -> profile(type, id, past, upcoming + 1));
                profileTrips(page, object, "past", "Past trips",
                        object.optBoolean("hasMorePast"), () -> profile(type, id, past + 1, upcoming));
            } else {
                partnerProfile(page, note, object);
            }
            // If the bank key holds JSON null, optJSONObject gives null and the no-account line is
            // shown. If the key is missing, there is no bank section at all.
            if (object.has("bank")) {
                ui.add(page, ui.heading("Bank details", 18), 15);
                JSONObject bank = object.optJSONObject("bank");
                ui.line(page, bank == null ? "No bank account recorded." :
                        bank.optString("accountHolder") + " · •••• "
                        + bank.optString("accountLast4") + " · " + bank.optString("ifsc")
                        + (bank.has("status") ? " · " + TeamScreen.human(bank.optString("status")) : ""));
            }
        });
    }

    /**
     * Adds the partner-only rows: kind and id, access state, cancellation counts, vehicles and
     * police clearance renewal. Access management, settlements and the payout mode button are
     * limited to super admins, and the last two also need a payoutMode object.
     */
    private void partnerProfile(LinearLayout page, TextView note, JSONObject profile) {
        String partyId = profile.optString("id");
        ui.line(page, TeamScreen.human(profile.optString("kind")) + " · " + partyId);
        JSONObject access = profile.optJSONObject("access");
        JSONObject cancellations = profile.optJSONObject("cancellations");
        if (access != null) {
            // The block end date is appended only when untilDate is not null.
            String until = access.isNull("untilDate") ? ""
                    : " · " + access.optString("untilDate");
            ui.line(page, (access.optBoolean("blocked") ? "Access blocked" : "App access active")
                    + until);
            if (screen.isSuperAdmin()) {
                ui.add(page, ui.button("Manage app access", false,
                        () -> partnerAccess(profile, access)), 8);
            }
        }
        if (cancellations != null) {
            ui.line(page, cancellations.optInt("last30Days") + " released trips in 30 days"
                    + " · " + cancellations.optInt("total") + " total");
        }
        for (JSONObject vehicle : TeamScreen.rows(profile, "vehicles")) {
            ui.line(page, vehicle.optString("name") + " · " + vehicle.optString("model"));
        }
        JSONObject pcc = profile.optJSONObject("pcc");
        if (pcc != null) ui.line(page, "Police clearance renews · "
                + pcc.optString("dueOn"));
        JSONObject payoutMode = profile.optJSONObject("payoutMode");
        // Everyone except super admins returns here, and so does any profile without a payoutMode
        // object. They see neither settlements nor the payout mode button.
        if (payoutMode == null || !screen.isSuperAdmin()) return;
        settlements(page, note, profile);
        boolean automatic = payoutMode.optBoolean("automatic");
        JSONObject bank = profile.optJSONObject("bank");
        Button mode = ui.button(automatic ? "Use manual payouts"
                : "Enable automatic payouts", false, () -> { });
        // Switching to manual is always enabled, but switching to automatic needs an approved bank
        // account.
        mode.setEnabled(automatic || (bank != null
                && "approved".equals(bank.optString("status"))));
        // After confirmation the change goes through the SMS approval flow with the version read
        // from the profile. A successful save reloads the partner profile.
        mode.setOnClickListener(view -> screen.confirm("Update payout preference",
                automatic ? "Future eligible payments can be recorded manually."
                        : "Eligible payments can use Saturday payouts when the scheduler is active.",
                "Save preference", () -> verifyPayout(mode, note,
                        "admin/directory/partner/" + partyId + "/payout-mode", DralevikApi.object(
                                "version", payoutMode.optInt("version"), "automatic", !automatic),
                        "Change payout mode for " + profile.optString("name"),
                        changed -> profile("partner", partyId))));
        ui.add(page, mode, 9);
    }

    // Two-step approval: request an SMS challenge, then resend the payload with the code.
    void verifyPayout(Button button, TextView message, String path,
            JSONObject payload, String label, Consumer<JSONObject> after) {
        // The payload is changed in place. approvalStep is added here and removed later when the
        // challenge and code are added, so the second save sends the same fields plus the proof.
        // If the first put throws, the user is told to reopen the action.
        try {
            payload.put("approvalStep", "request");
        } catch (JSONException error) {
            message.setText("Reopen this action.");
            return;
        }
        screen.save(button, message, path, payload, challengeResponse -> {
            String challenge = challengeResponse.optString("challenge");
            // A response without a challenge stops the flow with a message and opens no dialog.
            if (challenge.isEmpty()) {
                message.setText("Approval could not be requested.");
                return;
            }
            final EditText code = new EditText(app);
            code.setInputType(InputType.TYPE_CLASS_NUMBER);
            code.setHint("6-digit SMS code");
            final AlertDialog dialog = new AlertDialog.Builder(app)
                    .setTitle(label)
                    .setMessage("Enter the code sent to the Super Admin’s phone.")
                    .setView(code).setNegativeButton("Cancel", null)
                    .setPositiveButton("Verify and approve", null)
                    .create();
            // The positive button's listener is replaced after the dialog is shown, because the
            // default AlertDialog handler would close the dialog even for an invalid code. A wrong
            // entry now keeps the dialog open and shows an error on the field.
            dialog.setOnShowListener(shown -> dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                    .setOnClickListener(click -> {
                        // Only exactly six digits pass; the number keyboard by itself does not
                        // limit the length.
                        if (!AppUi.value(code).matches("[0-9]{6}")) {
                            code.setError("Enter six digits");
                            return;
                        }
                        payload.remove("approvalStep");
                        try {
                            payload.put("challenge", challenge);
                            payload.put("code", AppUi.value(code));
                        } catch (JSONException error) {
                            return;
                        }
                        // The dialog closes before the second save, and the final response goes to
                        // the caller's after callback.
                        dialog.dismiss();
                        screen.save(button, message, path, payload, after);
                    }));
            dialog.show();
        });
    }

    /**
     * Shows the settlement balance, then one card for each statement plus the current release if
     * one exists. Nothing is shown when the profile has no settlement object. A card with a
     * pending transfer offers only a transfer check; otherwise a release form appears when the
     * conditions below hold.
     */
    private void settlements(LinearLayout page, TextView note, JSONObject profile) {
        JSONObject ledger = profile.optJSONObject("settlement");
        JSONObject bank = profile.optJSONObject("bank");
        if (ledger == null) return;
        String partyId = profile.optString("id");
        long balance = ledger.optLong("balancePaise");
        ui.add(page, ui.heading("Settlement balance", 18), 14);
        // The sign of the balance gives the direction of the debt, and the amount is shown without
        // a sign. For example, -5000 shows "Partner owes Dralevik · " with the amount for 5000
        // paise.
        ui.line(page, (balance < 0 ? "Partner owes Dralevik"
                : balance > 0 ? "Dralevik owes partner" : "Settled") + " · "
                + AppUi.money(Math.abs(balance)));
        // The statements list is copied, so adding the current release does not change the
        // ledger's own rows.
        List<JSONObject> choices = new ArrayList<>(TeamScreen.rows(ledger, "statements"));
        if (ledger.optJSONObject("currentRelease") != null) {
            choices.add(ledger.optJSONObject("currentRelease"));
        }
        for (JSONObject statement : choices) {
            LinearLayout card = ui.card();
            ui.add(page, card, 7);
            // The entry whose id is "current" gets an extra line marking it as the release for
            // current earnings.
            if ("current".equals(statement.optString("id"))) {
                ui.line(card, "Issue a statement for current earnings");
            }
            ui.line(card, statement.optString("from") + " to "
                    + statement.optString("to"));
            // The paid amount is shown without a sign, so a negative paidPaise displays as a
            // positive amount.
            ui.line(card, "Statement " + AppUi.money(statement.optLong("totalPaise"))
                    + " · Already paid "
                    + AppUi.money(Math.abs(statement.optLong("paidPaise"))));
            ui.line(card, "Remaining " + AppUi.money(statement.optLong("remainingPaise"))
                    + " · In progress "
                    + AppUi.money(statement.optLong("pendingPaise")));
            if (!statement.isNull("pendingId")) {
                Button check = ui.button("Check transfer", false, () -> { });
                // The check posts an empty object to the pending payout's check path and reloads
                // the partner profile on success.
                check.setOnClickListener(view -> screen.save(check, note,
                        "admin/payouts/" + statement.optString("pendingId") + "/check",
                        DralevikApi.object(), response -> profile("partner", partyId)));
                ui.add(card, check, 8);
            } else {
                // The releasable amount is the smallest of 100,000,000 paise (₹10,00,000), the
                // partner balance and what remains on the statement. If the partner owes Dralevik,
                // the balance is zero or below, so no release form is shown.
                long maxPaise = Math.min(100_000_000L, Math.min(
                        balance, statement.optLong("remainingPaise")));
                // The form also needs a zero estimatedPaise on the statement and an approved bank
                // account. For example, a balance of 250000 and a remaining amount of 120000 give
                // a limit of 120000 paise, while a limit of 99 or less shows no form.
                if (maxPaise >= 100 && statement.optLong("estimatedPaise") == 0
                        && bank != null && "approved".equals(bank.optString("status"))) {
                    EditText amount = screen.edit(card, "Release now (₹)", "Up to "
                            + AppUi.money(maxPaise), InputType.TYPE_CLASS_NUMBER
                            | InputType.TYPE_NUMBER_FLAG_DECIMAL, 12);
                    Button release = ui.button("Request payout approval", true, () -> { });
                    release.setOnClickListener(view -> {
                        long paise;
                        try {
                            // Rupees become paise exactly: "1250.5" gives 125050. "12.345" gives
                            // 1234.5 paise, which longValueExact rejects with ArithmeticException,
                            // and empty or non-numeric text throws NumberFormatException. Both
                            // cases show the rupee error.
                            paise = new BigDecimal(AppUi.value(amount))
                                    .movePointRight(2).longValueExact();
                        } catch (ArithmeticException | NumberFormatException error) {
                            amount.setError("Enter an amount in rupees.");
                            return;
                        }
                        // The accepted range is 100 paise up to the computed limit, with both ends
                        // included.
                        if (paise < 100 || paise > maxPaise) {
                            amount.setError("Enter ₹1 to " + AppUi.money(maxPaise));
                            return;
                        }
                        // The release carries the statement and bank version numbers read when the
                        // card was drawn, together with the amount in paise. The SMS approval and
                        // the profile reload work as they do for the payout mode change.
                        verifyPayout(release, note, "admin/payouts/release",
                                DralevikApi.object(
                                        "partyId", partyId,
                                        "statementId", statement.optString("id"),
                                        "version", statement.optInt("version"),
                                        "bankVersion", bank.optInt("version"),
                                        "amountPaise", paise),
                                "Release " + AppUi.money(paise) + " to "
                                        + profile.optString("name"),
                                changed -> profile("partner", partyId));
                    });
                    ui.add(card, release, 8);
                }
            }
        }
    }

    /**
     * Adds a heading and one row per trip under the given key, or a "No … trips." line when the
     * list is empty. A row opens the trip detail only when its id passes validId.
     */
    private void profileTrips(LinearLayout page, JSONObject object, String key,
            String title, boolean more, Runnable next) {
        ui.add(page, ui.heading(title, 19), 18);
        List<JSONObject> trips = TeamScreen.rows(object, key);
        if (trips.isEmpty()) ui.line(page, "No " + key + " trips.");
        for (JSONObject trip : trips) {
            String id = trip.optString("id");
            ui.add(page, ui.iconLabel("calendar", trip.optString("date") + " · "
                    + TeamScreen.human(trip.optString("status")),
                    trip.optString("pickup") + "  →  " + trip.optString("drop"),
                    TeamTrips.validId(id)
                            ? () -> screen.trips.detail(id) : null), 7);
        }
        // The more button appears only when the flag passed in is set. next is supplied by the
        // caller and reopens the profile with a raised page counter.
        if (more) ui.add(page, ui.button("More " + key + " trips", false, next), 8);
    }

    /**
     * Edit form for a partner's app access. Back and a successful save both return to the partner
     * profile, which is loaded fresh.
     */
    private void partnerAccess(JSONObject profile, JSONObject access) {
        String partyId = profile.optString("id");
        Runnable back = () -> profile("partner", partyId);
        LinearLayout page = screen.page("Partner app access", back);
        ui.line(page, profile.optString("name"));
        List<String> modes = Arrays.asList("open", "temporary", "permanent");
        Spinner mode = screen.picker(page, "Access", Arrays.asList(
                "Active", "Temporary block", "Permanent block"));
        // The spinner labels line up with modes by index. An unknown or missing mode gives index
        // -1, which Math.max turns into Active.
        mode.setSelection(Math.max(0, modes.indexOf(access.optString("mode"))));
        // The date defaults to today when no block end is stored. It is sent with every save,
        // whatever mode is chosen.
        Button until = screen.dateField(page, "Temporary block through",
                access.isNull("untilDate") ? TeamScreen.today()
                        : access.optString("untilDate"));
        EditText reasonField = screen.edit(page, "Reason", "Why access is changing",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 500);
        TextView note = screen.note(page, "");
        Button save = ui.button("Save access", true, () -> { });
        save.setOnClickListener(view -> {
            // The mode is read when Save is tapped; the reason and date are read when the
            // confirmation is accepted, because the payload is built inside the confirm action.
            String selected = modes.get(mode.getSelectedItemPosition());
            String path = "admin/directory/partner/" + partyId + "/access";
            screen.confirm("Update partner access", profile.optString("name") + " · "
                    + TeamScreen.pick(mode), "Save access", () -> screen.save(
                    save, note, path, DralevikApi.object(
                    "mode", selected, "reason", AppUi.value(reasonField),
                    "untilDate", until.getText().toString(),
                    "version", access.optInt("version")), response -> back.run()));
        });
        ui.add(page, save, 10);
        screen.show(page, "dispatch", back);
    }

    /**
     * Lists active company accounts with their current terms. Tapping one opens its edit form, and
     * saving that form returns here and reloads the list.
     */
    void corporateTerms() {
        LinearLayout page = screen.page("Corporate payment terms", screen::workspaceMenu);
        TextView note = screen.note(page, "Loading companies…");
        screen.show(page, "reports", screen::workspaceMenu);
        screen.get(page, note, "mobile/office/company-terms", object -> {
            List<JSONObject> companies = TeamScreen.rows(object, "companies");
            note.setText(companies.isEmpty() ? "No active company accounts."
                    : "Choose a company to change terms for new bookings.");
            for (JSONObject company : companies) {
                // Any paymentTerms other than "immediate" is shown as company credit with its day
                // count.
                String terms = "immediate".equals(company.optString("paymentTerms"))
                        ? "Cash / pay at trip end"
                        : "Company credit · " + company.optInt("creditDays")
                        + " days after invoice";
                ui.add(page, ui.iconLabel("wallet", company.optString("name"), terms,
                        () -> companyTermsForm(company)), 8);
            }
        });
    }

    /**
     * Edit form for one company's payment terms. The credit days field is visible only while the
     * credit option is checked.
     */
    private void companyTermsForm(JSONObject company) {
        LinearLayout page = screen.page(company.optString("name"), this::corporateTerms);
        RadioGroup choice = new RadioGroup(app);
        RadioButton immediate = new RadioButton(app);
        RadioButton credit = new RadioButton(app);
        // The radio buttons get generated ids so that RadioGroup.check and the checked-change
        // callback can find them.
        immediate.setId(View.generateViewId());
        credit.setId(View.generateViewId());
        immediate.setText("Cash / pay at trip end");
        credit.setText("Company credit after invoice");
        choice.addView(immediate);
        choice.addView(credit);
        ui.add(page, choice, 8);
        LinearLayout creditRow = ui.column();
        EditText days = screen.edit(creditRow, "Credit days after invoice", "1 to 365",
                InputType.TYPE_CLASS_NUMBER, 3);
        // The days field starts at the stored credit days, or 30 when absent, and never below 1,
        // so switching a cash company to credit shows a valid default.
        days.setText(String.valueOf(Math.max(1, company.optInt("creditDays", 30))));
        ui.add(page, creditRow, 8);
        // The listener is attached before the first check, so checking the stored option also sets
        // the visibility of the credit row.
        choice.setOnCheckedChangeListener((group, checked) -> creditRow
                .setVisibility(checked == credit.getId() ? View.VISIBLE : View.GONE));
        choice.check("immediate".equals(company.optString("paymentTerms"))
                ? immediate.getId() : credit.getId());
        TextView note = screen.note(page, "");
        Button save = ui.button("Save payment terms", true, () -> { });
        save.setOnClickListener(view -> {
            // Cash terms send zero credit days. For credit, text that is empty or not a number
            // leaves zero, which then fails the 1 to 365 range check.
            int creditDays = 0;
            if (credit.isChecked()) {
                try {
                    creditDays = Integer.parseInt(AppUi.value(days));
                } catch (NumberFormatException ignored) { }
                if (creditDays < 1 || creditDays > 365) {
                    days.setError("Enter 1 to 365 days");
                    return;
                }
            }
            // The company id and version come from the list row that opened this form.
            screen.save(save, note, "mobile/office/company-terms/"
                            + company.optString("id"), DralevikApi.object(
                            "version", company.optInt("version"), "paymentTerms",
                            credit.isChecked() ? "credit" : "immediate",
                            "creditDays", creditDays),
                    response -> corporateTerms());
        });
        ui.add(page, save, 10);
        screen.show(page, "reports", this::corporateTerms);
    }

    /**
     * The default period runs from the first of the current month to today. It takes the first
     * seven characters of today's date and adds "-01", which assumes TeamScreen.today() returns a
     * year-month-day string.
     */
    void reports(boolean gst) {
        if (!screen.allowed(gst ? "gst" : "finance")) return;
        String today = TeamScreen.today();
        reports(today.substring(0, 7) + "-01", today, gst, 0);
    }

    /**
     * Rebuilds the report page for a period and page number. The gst flag picks either the invoice
     * list with paging or the finance summary with partner statements.
     */
    private void reports(String from, String to, boolean gst, int page) {
        LinearLayout layout = screen.page(gst ? "GST and invoices" : "Finance reports",
                screen::workspaceMenu);
        if (screen.allowed("finance")) {
            screen.addMenu(layout, "wallet", "Corporate payment terms", this::corporateTerms);
        }
        if (screen.allowed("finance") && screen.allowed("gst")) {
            // Users with both permissions get a button that switches the report type for the same
            // period and starts again at page zero.
            ui.add(layout, ui.button(gst ? "Finance reports" : "GST and invoices", false,
                    () -> reports(from, to, !gst, 0)), 8);
        }
        LinearLayout row = ui.row();
        LinearLayout fromColumn = ui.column();
        LinearLayout toColumn = ui.column();
        Button fromButton = screen.dateField(fromColumn, "From", from);
        Button toButton = screen.dateField(toColumn, "To", to);
        ui.wide(row, fromColumn, 0);
        ui.wide(row, toColumn, 7);
        ui.add(layout, row, 0);
        // "Show period" reads the chosen dates from the text of the date buttons and rebuilds the
        // page from page zero.
        ui.add(layout, ui.button("Show period", false, () -> reports(
                fromButton.getText().toString(), toButton.getText().toString(), gst, 0)), 8);
        TextView note = screen.note(layout, "Loading report…");
        screen.show(layout, "reports", screen::workspaceMenu);
        String period = "?from=" + from + "&to=" + to;
        // GST requests add the invoice page number; the finance request has no paging.
        screen.get(layout, note, "mobile/office/" + (gst ? "invoices" : "finance")
                + period + (gst ? "&page=" + page : ""), object -> {
            if (gst) {
                for (JSONObject invoice : TeamScreen.rows(object, "invoices")) {
                    String id = invoice.optString("id");
                    LinearLayout card = ui.card();
                    ui.add(card, ui.heading(invoice.optString("number"), 17), 0);
                    ui.line(card, invoice.optString("date"));
                    screen.trips.moneyLine(card, "Total", invoice, "totalPaise");
                    // An invoice PDF button is added only for ids that pass validId.
                    if (TeamTrips.validId(id)) pdf(card, "Save invoice PDF",
                            "mobile/office/invoices/" + id + ".pdf");
                    ui.add(layout, card, 7);
                }
                if (object.optBoolean("hasMore")) {
                    ui.add(layout, ui.button("Next page", false, () -> reports(
                            from, to, true, page + 1)), 8);
                }
                pdf(layout, "Save GST register PDF",
                        "mobile/office/invoices.pdf" + period);
                // The GST branch ends here, so the finance metrics below are never drawn for GST.
                return;
            }
            JSONObject summary = object.optJSONObject("summary");
            JSONObject profit = object.optJSONObject("profit");
            // Each metric group appears only if its object came back, and every amount is read in
            // paise.
            if (summary != null) {
                ui.add(layout, metric("Customer payments", AppUi.money(
                        summary.optLong("cashReceivedPaise"))), 9);
                ui.add(layout, metric("Expenses paid", AppUi.money(
                        summary.optLong("expensePaidPaise"))), 7);
                ui.add(layout, metric("Customer balance due", AppUi.money(
                        summary.optLong("customerDuePaise"))), 7);
            }
            if (profit != null) {
                ui.add(layout, metric("Net profit", AppUi.money(
                        profit.optLong("netProfitPaise"))), 7);
            }
            pdf(layout, "Save collections PDF",
                    "mobile/office/finance/collections.pdf" + period);
            // Each partner statement becomes a card showing its period and remaining balance. A
            // PDF button is added only when the statement id is valid.
            for (JSONObject statement : TeamScreen.rows(object, "statements")) {
                LinearLayout card = ui.card();
                ui.add(card, ui.heading(statement.optString("partner"), 17), 0);
                ui.line(card, statement.optString("from") + " to "
                        + statement.optString("to"));
                screen.trips.moneyLine(card, "Balance", statement, "remainingPaise");
                if (TeamTrips.validId(statement.optString("id"))) {
                    pdf(card, "Save statement PDF", "mobile/office/statements/"
                            + statement.optString("id") + ".pdf");
                }
                ui.add(layout, card, 8);
            }
        });
    }

    /**
     * Adds a button that exports the path under a fixed file name with the PDF content type.
     */
    private void pdf(LinearLayout page, String label, String path) {
        ui.add(page, ui.button(label, false,
                () -> app.exportFile(path, "Dralevik-report.pdf", "application/pdf")), 8);
    }

    /**
     * Lists approved office staff and offers a form to approve a new account. Both the new form
     * and the edit form return here after a save.
     */
    void staff() {
        LinearLayout page = screen.page("Staff access", screen::workspaceMenu);
        TextView note = screen.note(page, "Loading approved staff…");
        screen.show(page, "account", screen::workspaceMenu);
        screen.get(page, note, "mobile/office/team", object -> {
            ui.add(page, ui.button("Approve staff account", true,
                    () -> staffEdit(null)), 8);
            for (JSONObject member : TeamScreen.rows(object, "members")) {
                // Only members whose roles are exactly the single entry "office" and who have no
                // party_id are listed; all others are skipped.
                if (!TeamScreen.contains(member.optJSONArray("roles"), "office")
                        || member.optJSONArray("roles").length() != 1
                        || !member.isNull("party_id")) continue;
                // The row title falls back to the email when the name is absent, and the subtitle
                // shows the humanized office role and whether the member is active.
                ui.add(page, ui.iconLabel("shield", member.optString("name",
                        member.optString("email")), TeamScreen.human(
                        member.optString("office_role")) + (member.optInt("active") == 1
                        ? " · Active" : " · Disabled"), () -> staffEdit(member)), 8);
            }
        });
    }

    private void staffEdit(JSONObject member) {
        LinearLayout page = screen.page(member == null ? "Approve staff account"
                : "Edit staff account", this::staff);
        EditText name = screen.edit(page, "Name", "Employee name",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, 80);
        EditText email = screen.edit(page, "Work email", "Email",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, 254);
        List<String> roles = new ArrayList<>(Arrays.asList(
                "telecaller", "operations", "accounts", "gst"));
        // Only super admins can grant office_admin.
        if (screen.isSuperAdmin()) roles.add("office_admin");
        String current = member == null ? "" : member.optString("office_role", "staff");
        // An existing role outside the list is added so that opening the form does not change it.
        if (!roles.contains(current) && !current.isEmpty()) {
            roles.add(current);
        }
        List<String> labels = new ArrayList<>();
        for (String role : roles) labels.add(TeamScreen.human(role));
        Spinner role = screen.picker(page, "Role", labels);
        CheckBox active = new CheckBox(app);
        active.setText("Allow sign-in");
        // New accounts default to sign-in allowed; existing accounts mirror their active flag.
        active.setChecked(member == null || member.optInt("active") == 1);
        if (member != null) {
            // Positions in roles match positions in labels. An empty current role has no entry,
            // gives -1, and falls back to the first role.
            role.setSelection(Math.max(0, roles.indexOf(current)));
            name.setText(member.optString("name"));
            email.setText(member.optString("email"));
        }
        ui.add(page, active, 10);
        TextView note = screen.note(page, "");
        Button save = ui.button("Save account access", true, () -> { });
        save.setOnClickListener(view -> {
            String selectedRole = roles.get(role.getSelectedItemPosition());
            // Existing permissions are kept only when an existing member stays on the "staff"
            // role. Any other role, or a new account, sends an empty permission list.
            JSONArray permissions = member != null && "staff".equals(selectedRole)
                    ? member.optJSONArray("permissions") : new JSONArray();
            // Field values are read when Save is tapped, before the confirmation appears. New
            // accounts send a null id and version 0, and roles is always the single value
            // "office".
            JSONObject payload = DralevikApi.object(
                    "roles", new JSONArray().put("office"),
                    "permissions", permissions, "officeRole", selectedRole,
                    "email", AppUi.value(email), "name", AppUi.value(name),
                    "active", active.isChecked(),
                    "id", member == null ? null : member.optString("id"),
                    "version", member == null ? 0 : member.optInt("version"));
            screen.confirm("Save staff account", AppUi.value(email) + " · "
                    + TeamScreen.human(selectedRole), "Save", () -> screen.save(
                    save, note, "mobile/office/team", payload, response -> staff()));
        });
        ui.add(page, save, 9);
        screen.show(page, "account", this::staff);
    }

}
